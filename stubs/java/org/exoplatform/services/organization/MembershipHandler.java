// Stand-in for the platform's MembershipHandler: membership look-ups of the OrganizationService.
package org.exoplatform.services.organization;

import java.util.List;

public interface MembershipHandler {

  /**
   * The memberships of the user, empty when it has none.
   */
  List<Membership> findMembershipsByUser(String userName);

}
