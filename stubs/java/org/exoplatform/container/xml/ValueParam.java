// Stand-in for the portal platform's ValueParam: a named single-valued parameter.
package org.exoplatform.container.xml;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class ValueParam {

  private String name;

  private String value;

}
