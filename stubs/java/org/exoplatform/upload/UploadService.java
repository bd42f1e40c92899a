// Stand-in for the platform's UploadService: uploaded resources kept in memory by upload id.
package org.exoplatform.upload;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.exoplatform.services.security.ConversationState;
import org.springframework.stereotype.Component;

@Component
public class UploadService {

  private static final UploadLimit          DEFAULT_LIMIT = new UploadLimit(10, UploadUnit.MB);

  private final Map<String, UploadResource> resources     = new ConcurrentHashMap<>();

  private final Map<String, UploadLimit>    limits        = new ConcurrentHashMap<>();

  /**
   * Stores the resource under its upload id; without an owner, the current user
   * becomes its owner.
   */
  public void createUploadResource(UploadResource resource) {
    if (resource == null || resource.getUploadId() == null) {
      throw new IllegalArgumentException("An upload resource needs an upload id");
    }
    ConversationState state = ConversationState.getCurrent();
    if (resource.getOwner() == null && state != null && state.getIdentity() != null) {
      resource.setOwner(state.getIdentity().getUserId());
    }
    if (resource.getData() != null) {
      resource.setUploadedSize(resource.getData().length);
    }
    resources.put(resource.getUploadId(), resource);
  }

  public UploadResource getUploadResource(String uploadId) {
    return uploadId == null ? null : resources.get(uploadId);
  }

  public void removeUploadResource(String uploadId) {
    if (uploadId != null) {
      resources.remove(uploadId);
      limits.remove(uploadId);
    }
  }

  /**
   * The name with the characters a file name cannot hold replaced by "_".
   */
  public String correctFileName(String fileName) {
    return fileName == null ? null : fileName.trim().replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}]", "_");
  }

  /**
   * The limit registered for the resource's upload id, 10 MB otherwise.
   */
  public UploadLimit getLimitForResource(UploadResource resource) {
    UploadLimit limit = resource == null || resource.getUploadId() == null ? null : limits.get(resource.getUploadId());
    return limit == null ? DEFAULT_LIMIT : limit;
  }

  public void addUploadLimit(String uploadId, UploadLimit limit) {
    limits.put(uploadId, limit);
  }

  public enum UploadUnit {
    KB, MB, GB
  }

  public static class UploadLimit {

    private final int        limit;

    private final UploadUnit unit;

    public UploadLimit(int limit, UploadUnit unit) {
      this.limit = limit;
      this.unit = unit;
    }

    public int getLimit() {
      return limit;
    }

    /**
     * The unit name, e.g. "MB".
     */
    public String getUnit() {
      return unit == null ? null : unit.name();
    }
  }

}
