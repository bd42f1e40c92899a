// Stand-in for the platform's AttachmentService: files attached to objects (type, id).
package org.exoplatform.social.attachment;

import java.util.List;

import org.exoplatform.commons.exception.ObjectNotFoundException;
import org.exoplatform.services.security.Identity;
import org.exoplatform.social.attachment.model.FileAttachmentResourceList;
import org.exoplatform.social.attachment.model.ObjectAttachmentOperationReport;

public interface AttachmentService {

  /**
   * Keeps the listed attached files of the object, drops its other files and
   * adds one file per uploaded file.
   */
  ObjectAttachmentOperationReport saveAttachments(FileAttachmentResourceList list,
                                                  Identity identity) throws ObjectNotFoundException,
                                                                     IllegalAccessException;

  /**
   * The file ids attached to the object, in attachment order.
   */
  List<String> getAttachmentFileIds(String objectType, String objectId);

  void deleteAttachment(String objectType, String objectId, String fileId);

}
