// Stand-in for the platform's organization Membership: a user holding a membership type in a group.
package org.exoplatform.services.organization;

public interface Membership {

  String getUserName();

  String getGroupId();

  String getMembershipType();

}
