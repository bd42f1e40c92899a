// Stand-in for the platform's SpaceService: every known group under /spaces/ has a space, numbered in memory.
package org.exoplatform.social.core.space.spi;

import java.util.HashMap;
import java.util.Map;

import org.exoplatform.services.organization.OrganizationService;
import org.exoplatform.social.core.space.model.Space;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Unlike the platform, which reads stored spaces, ids here are handed out in memory in order of
 * first lookup. The first group asked for gets "1".
 */
@Component
public class SpaceServiceImpl implements SpaceService {

  private static final String       SPACES_PREFIX = "/spaces/";

  private final OrganizationService organizationService;

  // space ids by group id
  private final Map<String, String> spaceIds      = new HashMap<>();

  @Autowired
  public SpaceServiceImpl(OrganizationService organizationService) {
    this.organizationService = organizationService;
  }

  @Override
  public synchronized Space getSpaceByGroupId(String groupId) {
    if (groupId == null || !groupId.startsWith(SPACES_PREFIX) || !groupExists(groupId)) {
      return null;
    }
    Space space = new Space();
    space.setId(spaceIds.computeIfAbsent(groupId, id -> String.valueOf(spaceIds.size() + 1)));
    return space;
  }

  private boolean groupExists(String groupId) {
    try {
      return organizationService.getGroupHandler().findGroupById(groupId) != null;
    } catch (Exception e) {
      // A failed group lookup counts as no group, so getSpaceByGroupId gives null.
      return false;
    }
  }

}
