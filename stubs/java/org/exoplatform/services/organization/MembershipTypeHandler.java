// Stand-in for the platform's MembershipTypeHandler: membership type look-ups of the OrganizationService.
package org.exoplatform.services.organization;

public interface MembershipTypeHandler {

  /**
   * The membership type with the name, null when unknown.
   */
  MembershipType findMembershipType(String name) throws Exception;

}
