// Stand-in for the platform's UserEventListener: notified around user removals.
package org.exoplatform.services.organization;

public abstract class UserEventListener {

  public void preDelete(User user) throws Exception {
    // nothing by default
  }

  public void postDelete(User user) throws Exception {
    // nothing by default
  }

}
