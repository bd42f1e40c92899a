// Stand-in for the platform's GroupHandler: group look-ups of the OrganizationService.
package org.exoplatform.services.organization;

public interface GroupHandler {

  /**
   * The group with the id, null when unknown.
   */
  Group findGroupById(String groupId) throws Exception;

}
