// Stand-in for the portal platform's ModelObject: the common fields of the layout elements (containers, windows).
package org.exoplatform.portal.config.model;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public abstract class ModelObject {

  private String     storageId;

  private String     id;

  private String     name;

  private String     title;

  private String     cssClass;

  private String     width;

  private String     height;

  private String[]   accessPermissions;

  private ModelStyle cssStyle;

  protected ModelObject() {
  }

  protected ModelObject(String storageId) {
    this.storageId = storageId;
  }

}
