// Stand-in for the platform's FileAttachmentResourceList: the files to keep and to add on one object.
package org.exoplatform.social.attachment.model;

import java.util.List;

/**
 * Mutable holder of an object's type and id, a user identity id, and two file lists, attached and
 * uploaded, each stored and returned as given.
 */
public class FileAttachmentResourceList {

  private String                     objectType;

  private String                     objectId;

  private long                       userIdentityId;

  private List<FileAttachmentObject> uploadedFiles;

  private List<FileAttachmentObject> attachedFiles;

  public String getObjectType() {
    return objectType;
  }

  public void setObjectType(String objectType) {
    this.objectType = objectType;
  }

  public String getObjectId() {
    return objectId;
  }

  public void setObjectId(String objectId) {
    this.objectId = objectId;
  }

  public long getUserIdentityId() {
    return userIdentityId;
  }

  public void setUserIdentityId(long userIdentityId) {
    this.userIdentityId = userIdentityId;
  }

  public List<FileAttachmentObject> getUploadedFiles() {
    return uploadedFiles;
  }

  public void setUploadedFiles(List<FileAttachmentObject> uploadedFiles) {
    this.uploadedFiles = uploadedFiles;
  }

  public List<FileAttachmentObject> getAttachedFiles() {
    return attachedFiles;
  }

  public void setAttachedFiles(List<FileAttachmentObject> attachedFiles) {
    this.attachedFiles = attachedFiles;
  }

}
