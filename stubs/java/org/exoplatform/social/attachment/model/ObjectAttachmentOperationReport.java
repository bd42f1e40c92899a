// Stand-in for the platform's ObjectAttachmentOperationReport: the errors of a save, by upload id.
package org.exoplatform.social.attachment.model;

import java.util.HashMap;
import java.util.Map;

public class ObjectAttachmentOperationReport {

  private final Map<String, String> errorByUploadId = new HashMap<>();

  public void addError(String uploadId, String error) {
    errorByUploadId.put(uploadId, error);
  }

  public Map<String, String> getErrorByUploadId() {
    return errorByUploadId;
  }

}
