// Stand-in for the platform's FileAttachmentObject: a file to attach, given by file id (kept) or upload id (new).
package org.exoplatform.social.attachment.model;

public class FileAttachmentObject {

  private final String id;

  private final String uploadId;

  /**
   * The last four values (name, MIME type, alternative text, description) are
   * not kept by this stand-in.
   */
  public FileAttachmentObject(String id,
                              String uploadId,
                              String name,
                              String mimeType,
                              String altText,
                              String description) {
    this.id = id;
    this.uploadId = uploadId;
  }

  public String getId() {
    return id;
  }

  public String getUploadId() {
    return uploadId;
  }

}
