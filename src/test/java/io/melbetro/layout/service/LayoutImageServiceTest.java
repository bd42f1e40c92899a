/*
 * Unit tests, run with Mockito, pin down how LayoutImageService turns staged uploads into page
 * attachments. A consumption made for a page and a user claims upload ids and hands back "upload_"
 * placeholders. attach then saves each claimed image as that user through the attachment service
 * and records the new file's URL. substitute writes those URLs over the placeholders in a layout
 * tree, and compensate and release delete the attachments made and drop the staged uploads. The
 * upload, attachment and identity services are all stubbed, so each step is checked on its own.
 */
package io.melbetro.layout.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.lenient;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.verifyNoInteractions;
import static org.mockito.Mockito.when;

import io.melbetro.layout.model.AttachedImage;
import io.melbetro.layout.model.ImageConsumption;
import io.melbetro.layout.model.LayoutModel;

import java.util.List;

import org.exoplatform.commons.exception.ObjectNotFoundException;
import org.exoplatform.portal.config.UserACL;
import org.exoplatform.services.security.Identity;
import org.exoplatform.social.attachment.AttachmentService;
import org.exoplatform.social.attachment.model.FileAttachmentResourceList;
import org.exoplatform.social.attachment.model.ObjectAttachmentOperationReport;
import org.exoplatform.social.core.manager.IdentityManager;
import org.exoplatform.upload.UploadResource;
import org.exoplatform.upload.UploadService;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.mockito.ArgumentCaptor;
import org.mockito.InjectMocks;
import org.mockito.Mock;
import org.mockito.junit.jupiter.MockitoExtension;

/**
 * The extension creates the mocks for each test and, with its strict stubbing, fails a test on any
 * stub it never uses unless that stub is marked lenient.
 */
@ExtendWith(MockitoExtension.class)
public class LayoutImageServiceTest {

  @Mock
  private UploadService           uploadService;

  @Mock
  private AttachmentService       attachmentService;

  @Mock
  private UserACL                 userAcl;

  /**
   * Security identity that userAcl returns for "john"; the eq matchers require the save to be made
   * with exactly this object.
   */
  @Mock
  private Identity                identity;

  /**
   * Supplies the social identity whose id, read as a number, becomes the user identity id of the
   * saved list.
   */
  @Mock
  private IdentityManager         identityManager;

  /**
   * Mockito builds the service with the mocks above injected, so every collaborator it reaches is
   * a stub.
   */
  @InjectMocks
  private LayoutImageService      service;

  @Test
  public void aConsumptionResolvesItsIdsAgainstTheStagedUploadsTheUserMayConsume() throws Exception {
    // Each id covers one rule: u1 has no owner, mine belongs to the consuming user, marys to
    // another user, pdf is not an image, untyped has no type, and u2 is not staged at all. The
    // stubs are lenient because the service need not look up every id.
    lenient().when(uploadService.getUploadResource("u1")).thenReturn(staged("u1", null, "image/png"));
    lenient().when(uploadService.getUploadResource("mine")).thenReturn(staged("mine", "john", "image/webp"));
    lenient().when(uploadService.getUploadResource("marys")).thenReturn(staged("marys", "mary", "image/png"));
    lenient().when(uploadService.getUploadResource("pdf")).thenReturn(staged("pdf", null, "application/pdf"));
    lenient().when(uploadService.getUploadResource("untyped")).thenReturn(staged("untyped", null, null));
    lenient().when(uploadService.getUploadResource("u2")).thenReturn(null);

    // Only the page id and user are given here, so each id is checked when it is claimed.
    ImageConsumption images = service.consumption("page_3", "john");

    // A granted claim answers "upload_" followed by the upload id, the placeholder that substitute
    // later swaps for a URL.
    assertEquals("upload_u1", images.claim("u1", "containerBackground", "12", "background.image"));
    assertEquals("upload_mine", images.claim("mine", "containerBackground", "13", "background.image"));
    for (String refused : List.of("u2", "marys", "pdf", "untyped")) {
      // The id is passed as the failure message, so a failing case names itself.
      assertThrows(ObjectNotFoundException.class,
                   () -> images.claim(refused, "containerBackground", "12", "background.image"),
                   refused);
    }
  }

  @Test
  public void aBannersIdIsConsumableOnTheSameRule() {
    lenient().when(uploadService.getUploadResource("u1")).thenReturn(staged("u1", null, "image/png"));
    lenient().when(uploadService.getUploadResource("mine")).thenReturn(staged("mine", "john", "image/gif"));
    lenient().when(uploadService.getUploadResource("marys")).thenReturn(staged("marys", "mary", "image/png"));
    lenient().when(uploadService.getUploadResource("pdf")).thenReturn(staged("pdf", null, "application/pdf"));
    lenient().when(uploadService.getUploadResource("untyped")).thenReturn(staged("untyped", null, null));
    lenient().when(uploadService.getUploadResource("missing")).thenReturn(null);

    // isConsumable applies the same owner and image-type rule to a single id, answering false
    // where claim would throw.
    assertTrue(service.isConsumable("u1", "john"));
    assertTrue(service.isConsumable("mine", "john"));
    for (String refused : List.of("marys", "pdf", "untyped", "missing")) {
      assertTrue(!service.isConsumable(refused, "john"), refused);
    }
  }

  @Test
  public void attachAnswersTheFixedTextWhenTheAttachmentServiceRefusesWithItsOwnText() throws Exception {
    // The attachment service's own refusal text is not passed on: a fixed text
    // is answered instead.
    when(userAcl.getUserIdentity("john")).thenReturn(identity);
    // Gives john the social identity id "41".
    userIdentity("john", "41");
    when(attachmentService.getAttachmentFileIds("containerBackground", "page_3_12")).thenReturn(List.of());
    when(attachmentService.saveAttachments(any(), eq(identity)))
                                                                .thenThrow(new IllegalArgumentException("User identity id is mandatory"));
    // A predicate that accepts every id skips the upload checks, so the attach tests look only at
    // the save step.
    ImageConsumption images = new ImageConsumption("page_3", id -> true);
    images.claim("u1", "containerBackground", "12", "background.image");
    IllegalStateException refusal = assertThrows(IllegalStateException.class, () -> service.attach(images, "john"));
    assertEquals("could not be saved: image", refusal.getMessage());
  }

  @Test
  public void attachSavesEachImageAsTheUserOnItsTargetAndRecordsItsUrl() throws Exception {
    when(userAcl.getUserIdentity("john")).thenReturn(identity);
    userIdentity("john", "41");
    // The existing file at first, with the uploaded file afterwards.
    when(attachmentService.getAttachmentFileIds("containerBackground", "page_3_12")).thenReturn(List.of("7"),
                                                                                                 List.of("7", "9"));
    // A report error that names no upload id is not a failure.
    ObjectAttachmentOperationReport keptFileReport = new ObjectAttachmentOperationReport();
    keptFileReport.addError(null, "attachment.uploadIdNotFound");
    when(attachmentService.saveAttachments(any(), eq(identity)))
                                                                .thenReturn(keptFileReport);
    ImageConsumption images = new ImageConsumption("page_3", id -> true);
    images.claim("u1", "containerBackground", "12", "background.image");

    service.attach(images, "john");

    // The captor exposes the single list passed to saveAttachments so that its fields can be
    // checked.
    ArgumentCaptor<FileAttachmentResourceList> saved = ArgumentCaptor.forClass(FileAttachmentResourceList.class);
    verify(attachmentService).saveAttachments(saved.capture(), eq(identity));
    assertEquals("containerBackground", saved.getValue().getObjectType());
    assertEquals("page_3_12", saved.getValue().getObjectId());
    // The string id "41" from the stubbed identity arrives as the long 41.
    assertEquals(41L, saved.getValue().getUserIdentityId());
    assertEquals("u1", saved.getValue().getUploadedFiles().get(0).getUploadId());
    // File "7", returned by the first lookup of the target, goes into the save as an already
    // attached file.
    assertEquals("7", saved.getValue().getAttachedFiles().get(0).getId());
    // Only the file created by the save is recorded; the URL is the
    // attachment service's own.
    saved.getValue().getUploadedFiles().addAll(saved.getValue().getAttachedFiles());
    // The URL joins the object type, the object id "page_3_12" (page id, underscore, claimed id
    // "12") and file id "9", the one missing from the first lookup.
    assertEquals("/portal/rest/v1/social/attachments/containerBackground/page_3_12/9",
                 images.resolve("upload_u1"));
    // The record holds the type, object id and file id that compensate later needs in order to
    // delete the attachment.
    assertEquals(List.of(new AttachedImage("containerBackground", "page_3_12", "9")), images.getAttached());
  }

  @Test
  public void attachRefusesAnImageTheServiceDidNotSave() throws Exception {
    when(userAcl.getUserIdentity("john")).thenReturn(identity);
    userIdentity("john", "41");
    when(attachmentService.getAttachmentFileIds("containerBackground", "page_3_12")).thenReturn(List.of());
    ObjectAttachmentOperationReport report = new ObjectAttachmentOperationReport();
    // Unlike the error in the previous test, this one names u1, so the save counts as failed.
    report.addError("u1", "attachment.uploadIdNotFound");
    when(attachmentService.saveAttachments(any(), eq(identity))).thenReturn(report);
    ImageConsumption images = new ImageConsumption("page_3", id -> true);
    images.claim("u1", "containerBackground", "12", "background.image");
    IllegalStateException refusal = assertThrows(IllegalStateException.class, () -> service.attach(images, "john"));
    assertEquals("could not be saved: image", refusal.getMessage());
    // Nothing is recorded as attached, which leaves compensate nothing to delete.
    assertTrue(images.getAttached().isEmpty());
  }

  @Test
  public void attachDoesNothingWithoutAnImage() throws Exception {
    // With nothing claimed, attach returns without resolving the user or calling the attachment
    // service.
    service.attach(ImageConsumption.none(), "john");
    verifyNoInteractions(attachmentService, userAcl);
  }

  @Test
  public void substituteReplacesEveryPlaceholderOfTheTreeWithItsUrl() {
    // URLs are set directly instead of through attach, so only the tree walk is tested.
    ImageConsumption images = new ImageConsumption("page_3", id -> true);
    images.setUrl("u1", "/url/1");
    images.setUrl("u2", "/url/2");
    LayoutModel root = new LayoutModel();
    LayoutModel child = new LayoutModel();
    child.setBackgroundImage("upload_u1");
    child.setTextTitleBackgroundImage("upload_u2");
    // A value without the placeholder prefix must be left as it is.
    child.setTextHeaderBackgroundImage("/stored");
    root.setChildren(List.of(child));
    root.setBackgroundImage("upload_u3");

    // Both the root and the child reached through its children list are rewritten.
    service.substitute(root, images);

    assertEquals("/url/1", child.getBackgroundImage());
    assertEquals("/url/2", child.getTextTitleBackgroundImage());
    assertEquals("/stored", child.getTextHeaderBackgroundImage());
    // No url was set for `u3`: its placeholder stays.
    assertEquals("upload_u3", root.getBackgroundImage());
  }

  @Test
  public void compensateDeletesTheAttachmentsCreatedAndReleaseRemovesEveryClaimedUpload() throws Exception {
    ImageConsumption images = new ImageConsumption("page_3", id -> true);
    images.claim("u1", "containerBackground", "12", "background.image");
    images.claim("u2", "containerTextTitleBackground", "12", "text.title.background");
    // Only u1's target is recorded as created, so u2's claim must not lead to a deletion.
    images.addAttached(new AttachedImage("containerBackground", "page_3_12", "9"));

    service.compensate(images);
    service.release(images);

    verify(attachmentService).deleteAttachment("containerBackground", "page_3_12", "9");
    verify(attachmentService, never()).deleteAttachment(eq("containerTextTitleBackground"), any(), any());
    // release removes every claimed upload, attached or not.
    verify(uploadService).removeUploadResource("u1");
    verify(uploadService).removeUploadResource("u2");
  }

  /**
   * Builds an upload the way the upload service would return it. A null owner is accepted for any
   * user, as u1 shows, and the MIME type decides whether the upload counts as an image.
   */
  private static UploadResource staged(String id, String owner, String mimeType) {
    UploadResource resource = new UploadResource(id);
    resource.setOwner(owner);
    resource.setMimeType(mimeType);
    return resource;
  }

  /**
   * Stubs the social identity lookup with an identity holding only its id, which becomes the user
   * identity id of the saved list.
   */
  private void userIdentity(String username, String identityId) {
    org.exoplatform.social.core.identity.model.Identity userIdentity =
                                                                     new org.exoplatform.social.core.identity.model.Identity(identityId);
    when(identityManager.getOrCreateUserIdentity(username)).thenReturn(userIdentity);
  }

}
