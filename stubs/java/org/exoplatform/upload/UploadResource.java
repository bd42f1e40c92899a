// Stand-in for the platform's UploadResource: one uploaded file, its metadata and (here) its bytes.
package org.exoplatform.upload;

public class UploadResource {

  private String uploadId;

  private String fileName;

  private String mimeType;

  private String owner;

  // 1 = fully uploaded
  private int    status;

  /**
   * The platform class holds no bytes; its file lives at storeLocation. Nothing here ties these
   * bytes to storeLocation or uploadedSize.
   */
  private byte[] data;

  private String storeLocation;

  private long   uploadedSize;

  public UploadResource(String uploadId) {
    this.uploadId = uploadId;
  }

  public String getUploadId() {
    return uploadId;
  }

  public void setUploadId(String uploadId) {
    this.uploadId = uploadId;
  }

  public String getFileName() {
    return fileName;
  }

  public void setFileName(String fileName) {
    this.fileName = fileName;
  }

  public String getMimeType() {
    return mimeType;
  }

  public void setMimeType(String mimeType) {
    this.mimeType = mimeType;
  }

  public String getOwner() {
    return owner;
  }

  public void setOwner(String owner) {
    this.owner = owner;
  }

  public int getStatus() {
    return status;
  }

  public void setStatus(int status) {
    this.status = status;
  }

  public byte[] getData() {
    return data;
  }

  public void setData(byte[] data) {
    this.data = data;
  }

  public String getStoreLocation() {
    return storeLocation;
  }

  public void setStoreLocation(String storeLocation) {
    this.storeLocation = storeLocation;
  }

  public long getUploadedSize() {
    return uploadedSize;
  }

  public void setUploadedSize(long uploadedSize) {
    this.uploadedSize = uploadedSize;
  }

}
