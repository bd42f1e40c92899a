// Stand-in for the host's CoeditingService: users' revisions kept in memory by (user, object).
package io.melbetro.social.coediting.service;

import io.melbetro.social.coediting.model.CoeditionObjectDraft;
import io.melbetro.social.coediting.model.CoeditionObjectKey;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.stereotype.Component;

@Component
public class CoeditingServiceImpl implements CoeditingService {

  private final Map<Entry, String> revisions = new ConcurrentHashMap<>();

  @Override
  public CoeditionObjectDraft getRevision(String userName, CoeditionObjectKey key) {
    String revision = revisions.get(new Entry(userName, key));
    if (revision == null) {
      return null;
    }
    CoeditionObjectDraft draft = new CoeditionObjectDraft();
    draft.setRevision(revision);
    return draft;
  }

  @Override
  public void setRevision(String userName, CoeditionObjectKey key, String revision) {
    if (revision == null) {
      removeRevision(userName, key);
    } else {
      revisions.put(new Entry(userName, key), revision);
    }
  }

  @Override
  public void removeRevision(String userName, CoeditionObjectKey key) {
    revisions.remove(new Entry(userName, key));
  }

  private record Entry(String userName, CoeditionObjectKey key) {
  }

}
