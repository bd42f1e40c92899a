// Stand-in for the portal platform's ValuesParam: a named multi-valued parameter.
package org.exoplatform.container.xml;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class ValuesParam {

  private String       name;

  private List<String> values = new ArrayList<>();

}
