/*
 * Checks uploaded images and attaches them to their target objects while a layout is saved,
 * sharing state through one ImageConsumption. consumption gives it a check that accepts an upload
 * only if it exists, is unowned or owned by the user, and has one of four image MIME types. attach
 * saves each target's upload as an attachment, keeping the files already attached, and records the
 * new file id and its URL. substitute rewrites the layout tree's image fields through
 * images.resolve. compensate deletes the recorded attachments, and release removes the uploads of
 * every target.
 */
package io.melbetro.layout.service;

import io.melbetro.layout.model.AttachedImage;
import io.melbetro.layout.model.ImageConsumption;
import io.melbetro.layout.model.ImageTarget;
import io.melbetro.layout.model.LayoutModel;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.exoplatform.commons.exception.ObjectNotFoundException;
import org.exoplatform.portal.config.UserACL;
import org.exoplatform.services.log.ExoLogger;
import org.exoplatform.services.log.Log;
import org.exoplatform.services.security.Identity;
import org.exoplatform.social.attachment.AttachmentService;
import org.exoplatform.social.attachment.model.FileAttachmentObject;
import org.exoplatform.social.attachment.model.FileAttachmentResourceList;
import org.exoplatform.social.attachment.model.ObjectAttachmentOperationReport;
import org.exoplatform.social.core.manager.IdentityManager;
import org.exoplatform.upload.UploadResource;
import org.exoplatform.upload.UploadService;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class LayoutImageService {

  /**
   * Every attach failure uses this one message; details go only to the debug log.
   */
  public static final String      IMAGE_NOT_SAVED = "could not be saved: image";                                  // NOSONAR

  // URL of an attached file, by object type, object id and file id
  public static final String      ATTACHMENT_URL  = "/portal/rest/v1/social/attachments/%s/%s/%s";

  /**
   * MIME types are matched exactly, so any other spelling or added parameters are rejected.
   */
  public static final Set<String> IMAGE_TYPES     = Set.of("image/png",
                                                           "image/jpeg",
                                                           "image/gif",
                                                           "image/webp");

  private static final Log      LOG             = ExoLogger.getLogger(LayoutImageService.class);

  @Autowired
  private UploadService         uploadService;

  @Autowired
  private IdentityManager       identityManager;

  @Autowired
  private AttachmentService     attachmentService;

  @Autowired
  private UserACL               userAcl;

  public ImageConsumption consumption(String keyPrefix, String username) {
    // The upload is fetched each time the check runs, not when the consumption is built.
    return new ImageConsumption(keyPrefix, id -> isConsumable(uploadService.getUploadResource(id), username));
  }

  public boolean isConsumable(String uploadId, String username) {
    return isConsumable(uploadService.getUploadResource(uploadId), username);
  }

  private static boolean isConsumable(UploadResource resource, String username) {
    // An upload with no owner is accepted for any user.
    return resource != null && (resource.getOwner() == null || resource.getOwner().equals(username))
           && resource.getMimeType() != null && IMAGE_TYPES.contains(resource.getMimeType());
  }

  /**
   * Attach every pending image to its target object and record each attached
   * image, so that the caller can undo the attachments.
   */
  public void attach(ImageConsumption images,
                     String username) throws ObjectNotFoundException, IllegalAccessException {
    // Returns before looking up the user identity when nothing is pending.
    if (images.isEmpty()) {
      return;
    }
    Identity identity = userAcl.getUserIdentity(username);
    for (Map.Entry<String, ImageTarget> entry : images.getTargets().entrySet()) {
      String uploadId = entry.getKey();
      ImageTarget target = entry.getValue();
      // Copied so that the later diff compares against a fixed snapshot.
      List<String> before = new ArrayList<>(attachmentService.getAttachmentFileIds(target.objectType(),
                                                                                   target.objectId()));

      // Save the upload along with the files already attached, so that these are kept
      FileAttachmentResourceList list = new FileAttachmentResourceList();
      list.setObjectType(target.objectType());
      list.setObjectId(target.objectId());
      list.setUserIdentityId(Long.parseLong(identityManager.getOrCreateUserIdentity(username).getId()));
      // The upload is referenced by its upload id alone; the file id stays null until saved.
      list.setUploadedFiles(new ArrayList<>(List.of(new FileAttachmentObject(null, uploadId, null, null, null, null))));
      list.setAttachedFiles(before.stream()
                                  .map(fileId -> new FileAttachmentObject(fileId, null, null, null, null, null))
                                  .toList());

      ObjectAttachmentOperationReport report;
      try {
        report = attachmentService.saveAttachments(list, identity);
      } catch (ObjectNotFoundException | IllegalAccessException e) {
        throw e;
      } catch (RuntimeException e) {
        LOG.debug("Image {} could not be attached to {} {}", uploadId, target.objectType(), target.objectId(), e);
        throw new IllegalStateException(IMAGE_NOT_SAVED);
      }

      // A refused upload is reported rather than thrown
      if (report != null && report.getErrorByUploadId() != null && report.getErrorByUploadId().containsKey(uploadId)) {
        throw new IllegalStateException(IMAGE_NOT_SAVED);
      }

      // Exactly one new file must result from the upload
      List<String> created = new ArrayList<>(attachmentService.getAttachmentFileIds(target.objectType(),
                                                                                    target.objectId()));
      // For example, before [a, b] and after [a, b, c] leave [c]. Zero or several new ids fail,
      // and targets attached earlier in the loop stay recorded for compensate.
      created.removeAll(before);
      if (created.size() != 1) {
        throw new IllegalStateException(IMAGE_NOT_SAVED);
      }
      String fileId = created.get(0);

      images.addAttached(new AttachedImage(target.objectType(), target.objectId(), fileId));
      // For example, object type "page", object id "7" and file "42" give
      // "/portal/rest/v1/social/attachments/page/7/42".
      images.setUrl(uploadId, String.format(ATTACHMENT_URL, target.objectType(), target.objectId(), fileId));
    }
  }

  /**
   * Replace the image references by their resolved URLs, in place, on the whole
   * layout tree.
   */
  public void substitute(LayoutModel root, ImageConsumption images) {
    if (root == null) {
      return;
    }
    // Only these three image fields are rewritten on each node before recursing into the children.
    root.setBackgroundImage(images.resolve(root.getBackgroundImage()));
    root.setTextTitleBackgroundImage(images.resolve(root.getTextTitleBackgroundImage()));
    root.setTextHeaderBackgroundImage(images.resolve(root.getTextHeaderBackgroundImage()));
    if (root.getChildren() != null) {
      root.getChildren().forEach(child -> substitute(child, images));
    }
  }

  /**
   * Delete the attachments recorded as attached.
   */
  public void compensate(ImageConsumption images) {
    // Deletes only the attachments recorded by attach, that is, those that succeeded before any
    // failure.
    for (AttachedImage image : images.getAttached()) {
      attachmentService.deleteAttachment(image.objectType(), image.objectId(), image.fileId());
    }
  }

  /**
   * Remove the uploads of the targeted images.
   */
  public void release(ImageConsumption images) {
    // Removes the uploads of all targets, whether or not they were attached.
    images.getTargets().keySet().forEach(uploadService::removeUploadResource);
  }

}
