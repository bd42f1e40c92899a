// Stand-in for the platform's UserHandler: user look-ups, removal and user event listeners.
package org.exoplatform.services.organization;

public interface UserHandler {

  void addUserEventListener(UserEventListener listener);

  /**
   * The user with the name, null when unknown.
   */
  User findUserByName(String userName);

  /**
   * Removes the user and its memberships, calling the listeners before and after
   * when broadcast is set; null when the user is unknown.
   */
  User removeUser(String userName, boolean broadcast);

}
