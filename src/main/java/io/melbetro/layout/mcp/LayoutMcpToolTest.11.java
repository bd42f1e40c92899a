package io.melbetro.layout.mcp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyBoolean;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.doAnswer;
import static org.mockito.Mockito.doThrow;
import static org.mockito.Mockito.inOrder;
import static org.mockito.Mockito.lenient;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.verifyNoInteractions;
import static org.mockito.Mockito.when;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.read.ListAppender;
import io.melbetro.layout.constant.LayoutVersion;
import io.melbetro.layout.constant.SectionType;
import io.melbetro.layout.model.ElementStyling;
import io.melbetro.layout.model.ImageConsumption;
import io.melbetro.layout.model.LayoutModel;
import io.melbetro.layout.model.PageDescription;
import io.melbetro.layout.model.SectionDescription;
import io.melbetro.layout.service.ApplicationDraftService;
import io.melbetro.layout.service.LayoutAclService;
import io.melbetro.layout.service.LayoutDescriptionService;
import io.melbetro.layout.service.LayoutDraftService;
import io.melbetro.layout.service.LayoutImageService;
import io.melbetro.layout.service.PageLayoutService;
import io.melbetro.layout.service.SiteLayoutService;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import org.exoplatform.commons.exception.ObjectNotFoundException;
import org.exoplatform.portal.config.model.Application;
import org.exoplatform.portal.config.model.Container;
import org.exoplatform.portal.config.model.ModelObject;
import org.exoplatform.portal.config.model.Page;
import org.exoplatform.portal.config.model.PersistentApplicationState;
import org.exoplatform.portal.config.model.PortalConfig;
import org.exoplatform.portal.mop.SiteKey;
import org.exoplatform.portal.mop.page.PageKey;
import org.exoplatform.portal.mop.service.LayoutService;
import org.exoplatform.upload.UploadResource;
import org.exoplatform.upload.UploadService;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.mockito.ArgumentCaptor;
import org.mockito.InOrder;
import org.mockito.junit.jupiter.MockitoExtension;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.context.ActiveProfiles;
import org.springframework.test.context.bean.override.mockito.MockitoBean;

@SpringBootTest(classes = { LayoutMcpTool.class, ApplicationDraftService.class })
@ActiveProfiles("mcp-server")
@ExtendWith(MockitoExtension.class)
public class LayoutMcpToolTest {

  private static final SiteKey SITE_KEY     = SiteKey.portal("test");

  private static final PageKey PAGE_KEY     = PageKey.parse("portal::test::home");

  // Draft keys are never derived by the tool in these tests. Each test stubs draftService to hand
  // this key back for the live node, so the name only has to differ from PAGE_KEY.
  private static final PageKey DRAFT_KEY    = PageKey.parse("portal::test::home_draft_john");

  @MockitoBean
  private LayoutService        layoutService;

  @MockitoBean
  private LayoutAclService     aclService;

  @MockitoBean
  private SiteLayoutService    siteLayoutService;

  @MockitoBean
  private PageLayoutService    pageLayoutService;

  @MockitoBean
  private LayoutDescriptionService descriptionService;

  @MockitoBean
  private LayoutDraftService   draftService;

  @MockitoBean
  private UploadService        uploadService;

  @MockitoBean
  private LayoutImageService   layoutImageService;

  @Autowired
  private LayoutMcpTool        tool;

  private ListAppender<ILoggingEvent> logged;

  @Test
  public void uploadLayoutImageReadsThePlatformLimitForAnIdNoClientCanHaveNamed() throws Exception {
    // Uploads created through the mocked service become readable by id, so the tool can stage a
    // resource and read it back.
    stagedUploads();
    ArgumentCaptor<UploadResource> probes = ArgumentCaptor.forClass(UploadResource.class);
    // Captures every resource whose limit is asked for. The 10 MB answer only has to let the
    // payload through.
    when(uploadService.getLimitForResource(probes.capture())).thenReturn(new UploadService.UploadLimit(10,
                                                                                                       UploadService.UploadUnit.MB));

    // The same payload is sent twice so that any difference between the two probed ids comes from
    // the tool, not from the input.
    asUser(() -> tool.uploadLayoutImage("iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNkYPhfDwAChwGA60e6kgAAAABJRU5ErkJggg==",
                                        null));
    asUser(() -> tool.uploadLayoutImage("iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNkYPhfDwAChwGA60e6kgAAAABJRU5ErkJggg==",
                                        null));

    // One limit lookup per upload. Two calls must give two probes with different ids.
    assertEquals(2, probes.getAllValues().size());
    String first = probes.getAllValues().get(0).getUploadId();
    String second = probes.getAllValues().get(1).getUploadId();
    assertNotEquals(first, second);
    // Parsing and reformatting a canonical UUID gives back the same text, e.g.
    // "123e4567-e89b-12d3-a456-426614174000". Braces, upper case or a missing hyphen would fail
    // here.
    assertEquals(first, UUID.fromString(first).toString());
    assertEquals(second, UUID.fromString(second).toString());
  }

  @Test
  public void setLayoutStylesOnAPageSavesTheImagesOnTheLivePageBeforeTheDraftWriteAndReleasesThem() throws Exception {
    when(layoutService.getPage(PAGE_KEY)).thenReturn(new Page("page_44"));
    when(aclService.canEditPage(PAGE_KEY, "john")).thenReturn(true);
    when(draftService.findLiveNodeId(PAGE_KEY, "john")).thenReturn(11L);
    when(draftService.getDraftPageKey(11L, "john")).thenReturn(DRAFT_KEY);
    Page stored = new Page("draft");
    when(pageLayoutService.getPageLayout(DRAFT_KEY)).thenReturn(stored);
    when(uploadService.getUploadResource("u1")).thenReturn(new UploadResource("u1"));

    List<ElementStyling> elements = List.of(new ElementStyling("12", null, null));
    LayoutModel layout = pageLayout();
    ArgumentCaptor<ImageConsumption> images = ArgumentCaptor.forClass(ImageConsumption.class);
    // The answer claims "u1" inside toStyledPage, as the description service would. The final
    // assertion then checks that the claim reached the consumption that the tool attaches.
    when(descriptionService.toStyledPage(eq(elements), eq(stored), eq("john"), images.capture())).thenAnswer(i -> {
      i.getArgument(3, ImageConsumption.class).claim("u1", "containerBackground", "12", "background.image");
      return layout;
    });

    asUser(() -> tool.setLayoutStyles(null, PAGE_KEY.format(), elements));

    // Images are keyed on the live page id "page_44", never on the draft, so they stay owned by
    // the page across draft rewrites.
    verify(layoutImageService).consumption("page_44", "john");
    // The required order is attach, then substitute into the layout, then write the draft, then
    // release. compensate must not run when the write succeeds.
    InOrder order = inOrder(layoutImageService, pageLayoutService);
    order.verify(layoutImageService).attach(images.getValue(), "john");
    order.verify(layoutImageService).substitute(layout, images.getValue());
    order.verify(pageLayoutService).updatePageLayout(eq(DRAFT_KEY.format()), any(Page.class), eq(false), eq("john"));
    order.verify(layoutImageService).release(images.getValue());
    verify(layoutImageService, never()).compensate(any());
    assertEquals("containerBackground", images.getValue().getTargets().get("u1").objectType());
  }

  @Test
  public void setLayoutStylesKeysTheImagesOnTheLivePageAndDeletesThemWhenTheDraftWriteFails() throws Exception {
    Page livePage = new Page("page_44");
    when(layoutService.getPage(PAGE_KEY)).thenReturn(livePage);
    when(aclService.canEditPage(PAGE_KEY, "john")).thenReturn(true);
    when(draftService.findLiveNodeId(PAGE_KEY, "john")).thenReturn(11L);
    when(draftService.getDraftPageKey(11L, "john")).thenReturn(DRAFT_KEY);
    Page stored = new Page("draft");
    when(pageLayoutService.getPageLayout(DRAFT_KEY)).thenReturn(stored);

    List<ElementStyling> elements = List.of(new ElementStyling("12", null, null));
    ArgumentCaptor<ImageConsumption> images = ArgumentCaptor.forClass(ImageConsumption.class);
    when(descriptionService.toStyledPage(eq(elements), eq(stored), eq("john"), images.capture())).thenReturn(pageLayout());
    doThrow(new IllegalStateException("storage")).when(pageLayoutService)
            .updatePageLayout(eq(DRAFT_KEY.format()), any(), eq(false), eq("john"));

    // The storage failure's own message ("storage") must not leak. Callers only get the fixed
    // "could not be saved" text.
    assertEquals("could not be saved: page layout",
                 refusal(IllegalStateException.class, () -> tool.setLayoutStyles(null, PAGE_KEY.format(), elements)));

    verify(layoutImageService).consumption("page_44", "john");
    // A failed draft write still leaves attached images behind, so they are compensated. They are
    // released either way.
    verify(layoutImageService).compensate(images.getValue());
    verify(layoutImageService).release(images.getValue());
  }

  @Test
  public void setLayoutStylesOnASiteKeysTheImagesOnTheLiveSiteAndCompensatesARefusedAttachment() throws Exception {
    PortalConfig site = editableSite();
    SiteKey draftKey = SiteKey.draft("portal_test_draft_john");
    PortalConfig draftSite = new PortalConfig(PortalConfig.DRAFT, "portal_test_draft_john", "draft_9");
    draftSite.setPortalLayout(new Container("draft"));
    when(draftService.getDraftSiteKey(5L, "john")).thenReturn(draftKey);
    when(siteLayoutService.getSite(draftKey, "john")).thenReturn(draftSite);
    List<ElementStyling> elements = List.of(new ElementStyling("12", null, null));
    ArgumentCaptor<ImageConsumption> images = ArgumentCaptor.forClass(ImageConsumption.class);
    when(descriptionService.toStyledSite(eq(elements), eq(draftSite), eq(false), eq("john"), images.capture())).thenReturn(siteLayout());
    // The refusal is raised by attach, before any site write.
    doThrow(new IllegalAccessException("internal detail")).when(layoutImageService).attach(any(), eq("john"));

    // "internal detail" stays hidden; a refused attachment surfaces only as "not allowed: site".
    assertEquals("not allowed: site",
                 refusal(IllegalAccessException.class, () -> tool.setLayoutStyles(5L, null, elements)));

    // Site images are keyed as "site_" followed by the live site id, not the draft site's id
    // "draft_9".
    verify(layoutImageService).consumption("site_" + site.getId(), "john");
    // Nothing is written when attachment fails, yet compensate and release still run on the same
    // consumption.
    verify(siteLayoutService, never()).updateSiteLayout(any(), any(), anyBoolean(), any());
    verify(layoutImageService).compensate(images.getValue());
    verify(layoutImageService).release(images.getValue());
  }

  @Test
  public void setPageLayoutAndSetSiteLayoutConsumeTheirImagesTheSameWay() throws Exception {
    Page livePage = new Page("page_44");
    when(layoutService.getPage(PAGE_KEY)).thenReturn(livePage);
    when(aclService.canEditPage(PAGE_KEY, "john")).thenReturn(true);
    when(draftService.findLiveNodeId(PAGE_KEY, "john")).thenReturn(11L);
    when(draftService.getDraftPageKey(11L, "john")).thenReturn(DRAFT_KEY);
    Page stored = new Page("draft");
    when(pageLayoutService.getPageLayout(DRAFT_KEY)).thenReturn(stored);

    List<SectionDescription> sections = List.of(new SectionDescription(null,
                                                                       SectionType.DYNAMIC,
                                                                       1,
                                                                       null,
                                                                       List.of(List.of()),
                                                                       null,
                                                                       null,
                                                                       null));
    ArgumentCaptor<ImageConsumption> pageImages = ArgumentCaptor.forClass(ImageConsumption.class);
    when(descriptionService.toPageLayout(eq(sections), eq(stored), eq("john"), any(), pageImages.capture())).thenReturn(pageLayout());
    asUser(() -> tool.setPageLayout(PAGE_KEY.format(), sections));
    // setPageLayout must follow the same attach, write, release order as setLayoutStyles.
    InOrder pageOrder = inOrder(layoutImageService, pageLayoutService);
    pageOrder.verify(layoutImageService).attach(pageImages.getValue(), "john");
    pageOrder.verify(pageLayoutService).updatePageLayout(eq(DRAFT_KEY.format()), any(Page.class), eq(false), eq("john"));
    pageOrder.verify(layoutImageService).release(pageImages.getValue());
    verify(layoutImageService).consumption("page_44", "john");

    PortalConfig site = editableSite();
    PortalConfig draftSite = new PortalConfig(PortalConfig.DRAFT, "portal_test_draft_john", "draft_9");
    draftSite.setPortalLayout(new Container("draft"));
    when(draftService.getDraftSiteKey(5L, "john")).thenReturn(draftSite.getSiteKey());
    when(siteLayoutService.getSite(draftSite.getSiteKey(), "john")).thenReturn(draftSite);
    ArgumentCaptor<ImageConsumption> siteImages = ArgumentCaptor.forClass(ImageConsumption.class);
    when(descriptionService.toSiteLayout(any(), eq(draftSite), eq(false), eq("john"), any(), siteImages.capture())).thenReturn(siteLayout());
    describedSite(site, draftSite);
    asUserInFrench(() -> tool.setSiteLayout(5L, null, null, List.of(), null));
    // setSiteLayout must follow that order too, writing to the draft site key returned by
    // draftService.
    InOrder siteOrder = inOrder(layoutImageService, siteLayoutService);
    siteOrder.verify(layoutImageService).attach(siteImages.getValue(), "john");
    siteOrder.verify(siteLayoutService).updateSiteLayout(eq(draftSite.getSiteKey()), any(PortalConfig.class), eq(false), eq("john"));
    siteOrder.verify(layoutImageService).release(siteImages.getValue());
    verify(layoutImageService).consumption("site_" + site.getId(), "john");
  }

  @Test
  public void createSiteRefusesABannerTheUserMayNotConsume() throws Exception {
    when(aclService.canAddSite("john")).thenReturn(true);
    templates(template(7L, "basic", false));
    // Lenient because the tool may refuse the banner without ever fetching the resource. Strict
    // stubbing would otherwise fail on an unused stub.
    lenient().when(uploadService.getUploadResource("marys")).thenReturn(new UploadResource("marys"));
    when(layoutImageService.isConsumable("marys", "john")).thenReturn(false);

    // A banner the user may not consume is reported as a missing upload, not as a permission
    // error.
    assertEquals("does not exist: upload",
                 refusal(ObjectNotFoundException.class,
                         () -> tool.createSite("marketing", "Marketing", null, "basic", "marys", null, null, null, null)));
    verify(layoutImageService).isConsumable("marys", "john");
    // The refusal comes before any site service call.
    verifyNoInteractions(siteLayoutService);
    // The refused upload is left in place and never removed on the requesting user's behalf.
    verify(uploadService, never()).removeUploadResource(any());
  }

  @Test
  public void updateSiteRefusesABannerTheUserMayNotConsume() throws Exception {
    editableSite();
    lenient().when(uploadService.getUploadResource("marys")).thenReturn(new UploadResource("marys"));
    when(layoutImageService.isConsumable("marys", "john")).thenReturn(false);

    assertEquals("does not exist: upload",
                 refusal(ObjectNotFoundException.class,
                         () -> tool.updateSite(5L, null, null, null, null, null, null, "marys", null)));
    verify(layoutImageService).isConsumable("marys", "john");
    // The refusal comes before any site or permission update.
    verify(siteLayoutService, never()).updateSiteAndPermissions(any(), any(), any(), any());
    verify(uploadService, never()).removeUploadResource(any());
  }

  private Map<String, UploadResource> stagedUploads() {
    Map<String, UploadResource> staged = new HashMap<>();
    // Stores each created resource under its own upload id, so a later lookup with that id returns
    // the same instance.
    doAnswer(i -> staged.put(i.getArgument(0, UploadResource.class).getUploadId(), i.getArgument(0, UploadResource.class))).when(uploadService)
                                                                                                             .createUploadResource(any(UploadResource.class));
    // Ids that were never staged return null, like an unknown upload.
    when(uploadService.getUploadResource(any())).thenAnswer(i -> staged.get(i.<String> getArgument(0)));
    return staged;
  }

  // Only WARN events are returned, and each one must carry a throwable, so a warning logged
  // without its exception fails the calling test.
  private List<String> warnings() {
    return logged.list.stream()
                      .filter(event -> event.getLevel() == Level.WARN)
                      .peek(event -> assertNotNull(event.getThrowableProxy()))
                      .map(ILoggingEvent::getFormattedMessage)
                      .toList();
  }

  private void editablePage() {
    when(layoutService.getPage(PAGE_KEY)).thenReturn(new Page());
    when(aclService.canEditPage(PAGE_KEY, "john")).thenReturn(true);
  }

  // Lenient because not every caller reads the draft. The mock stands in for whatever description
  // the tool returns for PAGE_KEY in its draft version.
  private PageDescription describedDraft() throws Exception {
    PageDescription expected = mock(PageDescription.class);
    ModelObject tree = new Container("draft");
    lenient().when(pageLayoutService.getPageLayout(DRAFT_KEY, "john")).thenReturn(tree);
    lenient().when(descriptionService.toPageDescription(tree, PAGE_KEY.format(), LayoutVersion.DRAFT, "john")).thenReturn(expected);
    return expected;
  }

  // The window's state id equals its window id. The section uses the page-layout template, so the
  // window sits in the page body.
  private Page pageWithOneWindow(String pageId, String sectionId, String windowId) {
    Application window = new Application(windowId);
    window.setState(new PersistentApplicationState(windowId));
    Container section = new Container(sectionId);
    section.setTemplate("system:/groovy/portal/webui/container/UIPageLayout.gtmpl");
    section.setChildren(new ArrayList<>(List.of(window)));
    Page page = new Page(pageId);
    page.setChildren(new ArrayList<>(List.of(section)));
    return page;
  }

  // A root holding one child with the page-layout template, returned wherever a test stubs the
  // description service's output.
  private LayoutModel pageLayout() {
    LayoutModel parent = new LayoutModel();
    parent.setTemplate("system:/groovy/portal/webui/container/UIPageLayout.gtmpl");
    parent.setChildren(new ArrayList<>());
    LayoutModel page = new LayoutModel();
    page.setChildren(new ArrayList<>(List.of(parent)));
    return page;
  }

  // Site 5 resolves to the live portal "test", and john may edit SITE_KEY. The returned site's id
  // forms the "site_" image key.
  private PortalConfig editableSite() throws Exception {
    PortalConfig site = site("portal", "test", "Test");
    site.setPortalLayout(new Container("live"));
    when(siteLayoutService.getSite(5L, "john")).thenReturn(site);
    when(aclService.canEditSite(SITE_KEY, "john")).thenReturn(true);
    return site;
  }

}
