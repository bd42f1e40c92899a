// Stand-in for the portal platform's CloneApplicationState: a new window state copied from a stored window.
package org.exoplatform.portal.config.model;

public class CloneApplicationState extends ApplicationState {

  private final String storageId;

  public CloneApplicationState(String storageId) {
    this.storageId = storageId;
  }

  public String getStorageId() {
    return storageId;
  }

}
