// Stand-in for the host's CoeditingService: the revision each user edits, per object.
package io.melbetro.social.coediting.service;

import io.melbetro.social.coediting.model.CoeditionObjectDraft;
import io.melbetro.social.coediting.model.CoeditionObjectKey;

public interface CoeditingService {

  /**
   * The user's revision of the object, null when none is set.
   */
  CoeditionObjectDraft getRevision(String userName, CoeditionObjectKey key);

  void setRevision(String userName, CoeditionObjectKey key, String revision);

  void removeRevision(String userName, CoeditionObjectKey key);

}
