package io.melbetro.layout.mcp;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyBoolean;
import static org.mockito.ArgumentMatchers.anyLong;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.ArgumentMatchers.isNull;
import static org.mockito.Mockito.doCallRealMethod;
import static org.mockito.Mockito.doThrow;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import io.melbetro.layout.constant.LayoutVersion;
import io.melbetro.layout.constant.SectionType;
import io.melbetro.layout.mcp.model.ApplicationSettingsEntry;
import io.melbetro.layout.mcp.model.UploadedImage;
import io.melbetro.layout.model.ApplicationDescription;
import io.melbetro.layout.model.ApplicationSettingsContext;
import io.melbetro.layout.model.PageDescription;
import io.melbetro.layout.model.SectionDescription;
import io.melbetro.layout.model.SiteContainerDescription;
import io.melbetro.layout.model.SiteDescription;
import io.melbetro.layout.service.ApplicationDraftService;
import io.melbetro.layout.service.ApplicationSettingsService;
import io.melbetro.layout.service.LayoutDescriptionService;
import io.melbetro.layout.service.LayoutDraftService;
import io.melbetro.layout.service.PageLayoutService;
import io.melbetro.mcp.server.tool.util.UploadToolUtils;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.stream.IntStream;
import org.exoplatform.commons.exception.ObjectNotFoundException;
import org.exoplatform.portal.config.model.Application;
import org.exoplatform.portal.config.model.Container;
import org.exoplatform.portal.config.model.ModelObject;
import org.exoplatform.portal.config.model.Page;
import org.exoplatform.portal.config.model.PortalConfig;
import org.exoplatform.portal.mop.SiteKey;
import org.exoplatform.portal.mop.page.PageKey;
import org.exoplatform.portal.mop.service.LayoutService;
import org.exoplatform.upload.UploadResource;
import org.exoplatform.upload.UploadService;
import org.exoplatform.upload.UploadService.UploadLimit;
import org.exoplatform.upload.UploadService.UploadUnit;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.mockito.ArgumentCaptor;
import org.mockito.MockedStatic;
import org.mockito.Mockito;
import org.mockito.junit.jupiter.MockitoExtension;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.context.ActiveProfiles;
import org.springframework.test.context.bean.override.mockito.MockitoBean;
import org.springframework.test.util.ReflectionTestUtils;

/**
 * Only the tool and ApplicationDraftService are real beans; every other collaborator is a
 * MockitoBean below.
 */
@SpringBootTest(classes = { LayoutMcpTool.class, ApplicationDraftService.class })
@ActiveProfiles("mcp-server")
@ExtendWith(MockitoExtension.class)
public class LayoutMcpToolTest {

  private static final SiteKey   SITE_KEY = SiteKey.portal("test");

  private static final PageKey   PAGE_KEY = PageKey.parse("portal::test::home");

  @MockitoBean
  private LayoutService          layoutService;

  @MockitoBean
  private PageLayoutService      pageLayoutService;

  @MockitoBean
  private LayoutDescriptionService descriptionService;

  @MockitoBean
  private LayoutDraftService     draftService;

  @MockitoBean
  private UploadService          uploadService;

  @MockitoBean
  private ApplicationSettingsService applicationSettingsService;

  @Autowired
  private LayoutMcpTool          tool;

  @Test
  public void configureLayoutApplicationsRefusesAnUploadIdGivenToTwoApplicationsBeforeAnyWrite() throws Exception {
    editablePage();
    realSettingsHelpers();
    when(draftService.findLiveNodeId(PAGE_KEY, "john")).thenReturn(11L);
    // No draft exists yet, so any write would have to create one first.
    when(draftService.getDraftPageKey(11L, "john")).thenReturn(null);
    // The stored layout holds both applications, while the reading below is built from the user's
    // own layout.
    when(pageLayoutService.getPageLayout(PAGE_KEY)).thenReturn(pageHolding("20", "40"));
    ModelObject visible = new Container("visible");
    when(pageLayoutService.getPageLayout(PAGE_KEY, "john")).thenReturn(visible);
    List<ApplicationDescription> images = List.of(
                                                  new ApplicationDescription("20", "content/Image", null, null, null,
                                                                             null, null, true, null),
                                                  new ApplicationDescription("40", "content/Image", null, null, null,
                                                                             null, null, true, null));
    // Section 12 holds both images in one column.
    PageDescription reading = new PageDescription(PAGE_KEY.format(), LayoutVersion.PUBLISHED,
                                                  List.of(new SectionDescription("12", SectionType.DYNAMIC, 1, null,
                                                                                 List.of(images), null, null, null)),
                                                  null);
    when(descriptionService.toPageDescription(visible, PAGE_KEY.format(), LayoutVersion.PUBLISHED)).thenReturn(reading);
    // The second id differs only by surrounding spaces, so upload ids are compared after trimming.
    List<ApplicationSettingsEntry> sameUpload = List.of(
                                                        new ApplicationSettingsEntry("20", Map.of("image_upload_id", "77")),
                                                        new ApplicationSettingsEntry("40", Map.of("image_upload_id", " 77 ")));
    // The refusal comes before validation or any draft is created, as the verifications below
    // check.
    assertEquals("upload id used twice", refusal(() -> tool.configureLayoutApplications(null, PAGE_KEY.format(), sameUpload)));

    // The same rule applies on the site path: applications 30 and 32 in container 31 of site 5.
    PortalConfig site = editableSite();
    site.setPortalLayout(containerHolding("30", "32"));
    when(draftService.getDraftSiteKey(5L, "john")).thenReturn(null);
    when(layoutService.getPortalConfig(SITE_KEY)).thenReturn(site);
    // Accessibility filtering keeps everything here, so both applications stay visible.
    when(descriptionService.filterAccessible(any(), eq("john"))).thenAnswer(inv -> inv.getArgument(0));
    when(descriptionService.toSiteDescription(eq(site), any(), isNull(), isNull(), eq(false))).thenReturn(siteReading("31",
                                                                                                                     "30",
                                                                                                                     "32"));
    List<ApplicationSettingsEntry> sameSiteUpload = List.of(
                                                            new ApplicationSettingsEntry("30", Map.of("image_upload_id", "78")),
                                                            new ApplicationSettingsEntry("32", Map.of("image_upload_id", "78")));
    assertEquals("upload id used twice", refusal(() -> tool.configureLayoutApplications(5L, null, sameSiteUpload)));
    verify(applicationSettingsService, never()).validate(any(), any(), any());
    verify(applicationSettingsService, never()).apply(any(), any(), any());
    verify(draftService, never()).createDraftPage(anyLong(), any());
    verify(draftService, never()).createDraftSite(any(), any());

    // The plugin check is the plugin's own; a valid request reaches it
    List<ApplicationSettingsEntry> distinct = List.of(
                                                      new ApplicationSettingsEntry("30", Map.of("image_upload_id", "78")),
                                                      new ApplicationSettingsEntry("32", Map.of("image_upload_id", "79")));
    // Distinct upload ids pass the tool's own checks, and the text thrown by validation reaches
    // the caller unchanged.
    doThrow(new IllegalArgumentException("validated")).when(applicationSettingsService)
                                                      .validate(any(), any(), any());
    assertEquals("validated", refusal(() -> tool.configureLayoutApplications(5L, null, distinct)));
  }

  @Test
  public void configureLayoutApplicationsRefusalsCarryTheFixedTexts() throws Exception {
    List<ApplicationSettingsEntry> one = List.of(new ApplicationSettingsEntry("20", Map.of()));

    assertEquals("value is not accepted for applications",
                 refusal(() -> tool.configureLayoutApplications(null, PAGE_KEY.format(), null)));
    assertEquals("value is not accepted for applications",
                 refusal(() -> tool.configureLayoutApplications(null, PAGE_KEY.format(), List.of())));
    // This builds 201 entries (0 through 200 inclusive), which are refused as too many.
    List<ApplicationSettingsEntry> tooMany =
                                           IntStream.rangeClosed(0, 200)
                                                    .mapToObj(i -> new ApplicationSettingsEntry(String.valueOf(i),
                                                                                                null))
                                                    .toList();
    assertEquals("value is not accepted for applications",
                 refusal(() -> tool.configureLayoutApplications(null, PAGE_KEY.format(), tooMany)));
    // The same application id twice is refused.
    assertEquals("value is not accepted for application_id",
                 refusal(() -> tool.configureLayoutApplications(null, PAGE_KEY.format(),
                                                                List.of(new ApplicationSettingsEntry("20", null),
                                                                        new ApplicationSettingsEntry("20", null)))));
    // A blank application id is refused.
    assertEquals("value is not accepted for application_id",
                 refusal(() -> tool.configureLayoutApplications(null, PAGE_KEY.format(),
                                                                List.of(new ApplicationSettingsEntry(" ", null)))));
    // A site id and a page reference together are refused.
    assertEquals("value is not accepted for page_ref",
                 refusal(() -> tool.configureLayoutApplications(5L, PAGE_KEY.format(), one)));
    // When neither is given, the refusal names site_id.
    assertEquals("value is not accepted for site_id",
                 refusal(() -> tool.configureLayoutApplications(null, null, one)));

    // A declared layout id that is not an application: named, and nothing applied
    editablePage();
    realSettingsHelpers();
    when(draftService.findLiveNodeId(PAGE_KEY, "john")).thenReturn(11L);
    when(pageLayoutService.getPageLayout(PAGE_KEY)).thenReturn(pageHolding("20", "40"));
    ModelObject visible = new Container("visible");
    when(pageLayoutService.getPageLayout(PAGE_KEY, "john")).thenReturn(visible);
    when(descriptionService.toPageDescription(visible, PAGE_KEY.format(),
                                              LayoutVersion.PUBLISHED)).thenReturn(pageReading("12", "20"));
    // Here "12" is the section id, and a section is refused as an application.
    assertEquals("value is not accepted for application_id",
                 refusal(() -> tool.configureLayoutApplications(null, PAGE_KEY.format(),
                                                                List.of(new ApplicationSettingsEntry("12", null)))));
    // An id that is absent from the layout is reported as not found rather than as a bad value.
    assertEquals("does not exist: application",
                 refusal(ObjectNotFoundException.class,
                         () -> tool.configureLayoutApplications(null, PAGE_KEY.format(),
                                                                List.of(new ApplicationSettingsEntry("99", null)))));
    // An application of the layout that the description does not show is as
    // not found as an unknown id
    assertEquals("does not exist: application",
                 refusal(ObjectNotFoundException.class,
                         () -> tool.configureLayoutApplications(null, PAGE_KEY.format(),
                                                                List.of(new ApplicationSettingsEntry("40", null)))));
    verify(applicationSettingsService, never()).validate(any(), any(), any());
    verify(draftService, never()).createDraftPage(anyLong(), any());
  }

  // This runs the real entry and path helpers of the settings service and builds each context from
  // the window it is given. The context id is parsed from the window's storage id, so a
  // non-numeric id would throw NumberFormatException.
  private void realSettingsHelpers() throws Exception {
    doCallRealMethod().when(applicationSettingsService).dropNullEntries(any());
    doCallRealMethod().when(applicationSettingsService).pathOf(any(), any());
    doCallRealMethod().when(applicationSettingsService).atPath(any(), any());
    // Only calls made for "john" get a context.
    when(applicationSettingsService.newContext((Application) any(), any(), any(),
                                               any(), any(), anyBoolean(), eq("john")))
                                                                                       .thenAnswer(inv -> {
                                                                                         Application window = inv.getArgument(0);
                                                                                         return new ApplicationSettingsContext(Long.parseLong(window.getStorageId()),
                                                                                                                               "content/Links",
                                                                                                                               Map.of(),
                                                                                                                               inv.getArgument(1) == null,
                                                                                                                               inv.getArgument(5),
                                                                                                                               inv.getArgument(1),
                                                                                                                               inv.getArgument(2),
                                                                                                                               inv.getArgument(4),
                                                                                                                               0,
                                                                                                                               "john");
                                                                                       });

  }

  // The unchecked cast is needed because a class literal cannot carry the List element type.
  @SuppressWarnings("unchecked")
  private ArgumentCaptor<List<ApplicationSettingsContext>> contextsCaptor() {
    return ArgumentCaptor.forClass(List.class);
  }

  // Builds a page with one container whose applications carry the given storage ids.
  private Page pageHolding(String... storageIds) {
    Page page = new Page("stored");
    // The children are wrapped in ArrayList so they can be changed; a List.of list throws
    // UnsupportedOperationException on add or remove.
    page.setChildren(new ArrayList<>(List.of(containerHolding(storageIds))));
    return page;
  }

  private Container containerHolding(String... storageIds) {
    Container container = new Container("cell");
    // Each id becomes the storage id of an Application, which is the value the context id is
    // parsed from.
    container.setChildren(new ArrayList<>(Arrays.stream(storageIds)
                                                .map(Application::new)
                                                .toList()));
    return container;
  }

  // One dynamic section with a single column that holds one application.
  private PageDescription pageReading(String sectionId, String applicationId) {
    ApplicationDescription application = new ApplicationDescription(applicationId, "content/Links", null, null, null, null,
                                                                    null, true, null);
    return new PageDescription(PAGE_KEY.format(), LayoutVersion.PUBLISHED,
                               List.of(new SectionDescription(sectionId, SectionType.DYNAMIC, 1, null,
                                                              List.of(List.of(application)), null, null, null)),
                               null);
  }

  private SiteDescription siteReading(String containerId, String... applicationIds) {
    List<ApplicationDescription> applications = Arrays.stream(applicationIds)
                                                      .map(id -> new ApplicationDescription(id,
                                                                                            "app-center/AppCenterMyApplicationsPortlet",
                                                                                            null,
                                                                                            null,
                                                                                            null,
                                                                                            null,
                                                                                            null,
                                                                                            true,
                                                                                            null))
                                                      .toList();
    // The site id 5 matches the one passed to the tool in the site cases.
    return new SiteDescription(5L, "portal", "test", "Test", null, false, true, null, null, false, null, null,
                               List.of(new SiteContainerDescription(containerId, null, null, applications)),
                               List.of());
  }

  @Test
  public void uploadLayoutImageStagesThePngUnderTheGivenNameWithTheDetectedExtension() throws Exception {
    final Map<String, UploadResource> staged = stagedUploads();
    when(uploadService.getLimitForResource(any())).thenReturn(new UploadLimit(10, UploadUnit.MB));
    // The name correction returns the name unchanged, so only the extension can differ.
    when(uploadService.correctFileName("my logo")).thenReturn("my logo");

    // The declared name ends in .jpg, while the content is expected to be detected as image/png.
    UploadedImage uploaded = asUser(() -> tool.uploadLayoutImage("iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNkYPhfDwAChwGA60e6kgAAAABJRU5ErkJggg==",
                                                                 "my logo.jpg"));

    assertNotNull(uploaded.uploadId());
    UploadResource resource = staged.get(uploaded.uploadId());
    assertNotNull(resource);
    // The declared extension was wrong; the bytes decide
    assertEquals("my logo.png", resource.getFileName());
    assertEquals("image/png", resource.getMimeType());
    assertEquals(1, resource.getStatus());
  }

  @Test
  public void uploadLayoutImageAcceptsADataUriAndKeepsTheGeneratedNameWithoutAFileName() throws Exception {
    final Map<String, UploadResource> staged = stagedUploads();
    // A zero platform limit does not refuse the image; the helper default applies instead.
    when(uploadService.getLimitForResource(any())).thenReturn(new UploadLimit(0, UploadUnit.MB));

    UploadedImage uploaded = asUser(() -> tool.uploadLayoutImage("data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNkYPhfDwAChwGA60e6kgAAAABJRU5ErkJggg==",
                                                                 null));

    // Without a file name the generated base name is kept, with the detected extension.
    assertEquals("image.png", staged.get(uploaded.uploadId()).getFileName());
  }

  @Test
  public void uploadLayoutImageRefusesWhatIsNotAnImageWithTheFixedTextsAndStagesNothing() throws Exception {
    when(uploadService.getLimitForResource(any())).thenReturn(new UploadLimit(1, UploadUnit.MB));

    assertEquals("value is not accepted for image_base64",
                 refusal(IllegalArgumentException.class, () -> tool.uploadLayoutImage("not base64 !!", null)));
    assertEquals("value is not accepted for image_base64",
                 refusal(IllegalArgumentException.class, () -> tool.uploadLayoutImage("", null)));
    assertEquals("value is not accepted for image_base64",
                 refusal(IllegalArgumentException.class,
                         () -> tool.uploadLayoutImage(Base64.getEncoder().encodeToString("hello".getBytes()), null)));

    // A 2 MB buffer that starts with the same four bytes as a PNG, so type detection passes and
    // only the size check can refuse it against the 1 MB limit above.
    byte[] large = new byte[2 * 1024 * 1024];
    System.arraycopy(new byte[] { (byte) 0x89, 'P', 'N', 'G' }, 0, large, 0, 4);
    assertEquals(String.format("value is not accepted for image_base64: larger than %d MB", 1),
                 refusal(IllegalArgumentException.class,
                         () -> tool.uploadLayoutImage(Base64.getEncoder().encodeToString(large), null)));

    // Every refusal so far happens before anything is staged, and none of them logs a warning.
    verify(uploadService, never()).createUploadResource(any(UploadResource.class));
    assertEquals(List.of(), warnings());

    doThrow(new IllegalStateException("disk full")).when(uploadService)
                                                   .createUploadResource(any(UploadResource.class));

    assertEquals("could not be saved: image",
                 refusal(IllegalStateException.class,
                         () -> tool.uploadLayoutImage("iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNkYPhfDwAChwGA60e6kgAAAABJRU5ErkJggg==",
                                                      null)));
    // A staging failure surfaces as the fixed text and one warning; the underlying message is not
    // passed to the caller.
    assertEquals(List.of("Image could not be staged"), warnings());
  }

  @Test
  public void uploadLayoutImageHandsTheHelperNoUrl() throws Exception {
    when(uploadService.getLimitForResource(any())).thenReturn(new UploadLimit(10, UploadUnit.MB));
    // The static stub lives only inside this block; closing it gives later tests the real helper
    // back.
    try (MockedStatic<UploadToolUtils> helper = Mockito.mockStatic(UploadToolUtils.class)) {
      helper.when(() -> UploadToolUtils.decodeBase64(any())).thenCallRealMethod();
      // The URL argument must be null: the tool only ever hands over base64 content. With no
      // configured size, the 10 MB platform limit stubbed above becomes the cap of 10485760 bytes.
      helper.when(() -> UploadToolUtils.materializeFromUrlOrBase64(any(), isNull(),
                                                                   eq("iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNkYPhfDwAChwGA60e6kgAAAABJRU5ErkJggg=="),
                                                                   eq(10L * 1024 * 1024)))
            .thenReturn("u1");

      assertEquals("u1",
                   asUser(() -> tool.uploadLayoutImage("iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNkYPhfDwAChwGA60e6kgAAAABJRU5ErkJggg==",
                                                       null)).uploadId());
      helper.verify(() -> UploadToolUtils.materializeFromUrlOrBase64(any(), isNull(),
                                                                     eq("iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNkYPhfDwAChwGA60e6kgAAAABJRU5ErkJggg=="),
                                                                     eq(10L * 1024 * 1024)));
    }
  }

  @Test
  public void uploadLayoutImageCapsAtTheConfiguredSizeThenThePlatformLimitThenTheHelpersDefault() throws Exception {
    // The helper receives the configured size when it is positive and no larger than the platform
    // limit, otherwise the platform limit, and its own default when both are zero. For example, 2
    // configured under a 5 MB limit gives 2 * 1048576 = 2097152 bytes. Both -1 and Long.MAX_VALUE
    // fall back to 5 MB, so an oversized setting never lifts the platform cap. With 0 and 0 the
    // helper default is 10 * 1048576 = 10485760 bytes.
    long megabyte = 1024L * 1024L;
    // configured, platform limit, size handed to the helper
    Object[][] cases = {
                        { 2L, 5, 2 * megabyte },
                        { -1L, 5, 5 * megabyte },
                        { Long.MAX_VALUE, 5, 5 * megabyte },
                        { 0L, 0, 10 * megabyte } };
    try {
      for (Object[] c : cases) {
        ReflectionTestUtils.setField(tool, "imageMaxSizeMb", (long) c[0]);
        // The platform limit is given in MB, as in the cases table.
        when(uploadService.getLimitForResource(any())).thenReturn(new UploadLimit((int) c[1],
                                                                                  UploadUnit.MB));
        // A fresh static mock per case resets the call count, so times(1) checks only this case's
        // size.
        try (MockedStatic<UploadToolUtils> helper = Mockito.mockStatic(UploadToolUtils.class)) {
          // Decoding stays real so the image check runs on the actual bytes and only the staging
          // call is stubbed.
          helper.when(() -> UploadToolUtils.decodeBase64(any())).thenCallRealMethod();
          helper.when(() -> UploadToolUtils.materializeFromUrlOrBase64(any(), isNull(), any(), anyLong())).thenReturn("u1");
          asUser(() -> tool.uploadLayoutImage("iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNkYPhfDwAChwGA60e6kgAAAABJRU5ErkJggg==",
                                              null));
          helper.verify(() -> UploadToolUtils.materializeFromUrlOrBase64(any(), isNull(),
                                                                         eq("iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNkYPhfDwAChwGA60e6kgAAAABJRU5ErkJggg=="),
                                                                         eq((long) c[2])),
                        times(1));
        }
      }
    } finally {
      // The tool is a bean of a Spring context that later tests reuse, so the field goes back to 0
      // even when a case fails; a leftover cap would change the size every other upload test
      // expects.
      ReflectionTestUtils.setField(tool, "imageMaxSizeMb", 0L);
    }
  }

}
