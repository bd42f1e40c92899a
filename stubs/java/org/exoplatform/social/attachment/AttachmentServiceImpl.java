// Stand-in for the platform's AttachmentService: attachments and their file bytes kept in memory.
package org.exoplatform.social.attachment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.exoplatform.commons.exception.ObjectNotFoundException;
import org.exoplatform.services.security.Identity;
import org.exoplatform.social.attachment.model.FileAttachmentObject;
import org.exoplatform.social.attachment.model.FileAttachmentResourceList;
import org.exoplatform.social.attachment.model.ObjectAttachmentOperationReport;
import org.exoplatform.upload.UploadResource;
import org.exoplatform.upload.UploadService;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Keeps each object's files in a list under a "type/id" key, all under the instance lock. Saving
 * needs an object and an identity, drops the files whose ids are not listed as attached, then
 * stores each upload whose status is 1, with ids from one counter across all objects. Other
 * uploads go into the report as errors.
 */
@Component
public class AttachmentServiceImpl implements AttachmentService {

  private final UploadService                 uploadService;

  // files by "type/id" of the object
  private final Map<String, List<StoredFile>> files  = new HashMap<>();

  private long                                lastId = 0;

  @Autowired
  public AttachmentServiceImpl(UploadService uploadService) {
    this.uploadService = uploadService;
  }

  @Override
  public synchronized ObjectAttachmentOperationReport saveAttachments(FileAttachmentResourceList list,
                                                                      Identity identity) throws ObjectNotFoundException,
                                                                                         IllegalAccessException {
    if (list == null || list.getObjectType() == null || list.getObjectId() == null) {
      throw new ObjectNotFoundException("No object to attach files to");
    }
    if (identity == null) {
      throw new IllegalAccessException("No user to attach files as");
    }
    ObjectAttachmentOperationReport report = new ObjectAttachmentOperationReport();
    List<StoredFile> objectFiles = files.computeIfAbsent(key(list.getObjectType(), list.getObjectId()),
                                                         k -> new ArrayList<>());
    Set<String> kept = list.getAttachedFiles() == null ? Set.of()
                                                       : list.getAttachedFiles()
                                                             .stream()
                                                             .map(FileAttachmentObject::getId)
                                                             .filter(Objects::nonNull)
                                                             .collect(Collectors.toSet());
    objectFiles.removeIf(file -> !kept.contains(file.id()));
    if (list.getUploadedFiles() != null) {
      for (FileAttachmentObject uploaded : list.getUploadedFiles()) {
        UploadResource resource = uploadService.getUploadResource(uploaded.getUploadId());
        if (resource == null || resource.getStatus() != 1) {
          report.addError(uploaded.getUploadId(), "Upload not found");
        } else {
          objectFiles.add(new StoredFile(String.valueOf(++lastId),
                                         resource.getFileName(),
                                         resource.getMimeType(),
                                         resource.getData()));
        }
      }
    }
    return report;
  }

  @Override
  public synchronized List<String> getAttachmentFileIds(String objectType, String objectId) {
    return files.getOrDefault(key(objectType, objectId), List.of()).stream().map(StoredFile::id).toList();
  }

  @Override
  public synchronized void deleteAttachment(String objectType, String objectId, String fileId) {
    List<StoredFile> objectFiles = files.get(key(objectType, objectId));
    if (objectFiles != null) {
      objectFiles.removeIf(file -> file.id().equals(fileId));
    }
  }

  private static String key(String objectType, String objectId) {
    return objectType + "/" + objectId;
  }

  private record StoredFile(String id, String fileName, String mimeType, byte[] data) {
  }

}
