// Stand-in for the portal platform's Container: a layout element holding child elements.
package org.exoplatform.portal.config.model;

import java.util.ArrayList;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class Container extends ModelObject {

  private String                 template;

  private String                 description;

  private String                 factoryId;

  private ArrayList<ModelObject> children = new ArrayList<>();

  public Container() {
  }

  public Container(String storageId) {
    super(storageId);
  }

}
