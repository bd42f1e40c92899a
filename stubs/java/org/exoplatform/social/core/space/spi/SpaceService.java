// Stand-in for the platform's SpaceService: spaces by their group.
package org.exoplatform.social.core.space.spi;

import org.exoplatform.social.core.space.model.Space;

public interface SpaceService {

  /**
   * The space of the group, null when the group has none.
   */
  Space getSpaceByGroupId(String groupId);

}
