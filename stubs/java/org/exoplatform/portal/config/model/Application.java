// Stand-in for the portal platform's Application: a window of the layout, showing a portlet through its state.
package org.exoplatform.portal.config.model;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class Application extends ModelObject {

  private ApplicationState state;

  public Application() {
  }

  public Application(String storageId) {
    super(storageId);
  }

}
