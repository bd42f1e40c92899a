// Stand-in for the platform's OrganizationService: access to users, groups, membership types and memberships.
package org.exoplatform.services.organization;

public interface OrganizationService {

  GroupHandler getGroupHandler();

  MembershipTypeHandler getMembershipTypeHandler();

  UserHandler getUserHandler();

  MembershipHandler getMembershipHandler();

}
