// Stand-in for the portal platform's PersistentApplicationState: the state of a stored window, by its storage id.
package org.exoplatform.portal.config.model;

public class PersistentApplicationState extends ApplicationState {

  private final String storageId;

  public PersistentApplicationState(String storageId) {
    this.storageId = storageId;
  }

  public String getStorageId() {
    return storageId;
  }

}
