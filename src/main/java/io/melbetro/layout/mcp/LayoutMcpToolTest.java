package io.melbetro.layout.mcp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyBoolean;
import static org.mockito.ArgumentMatchers.anyLong;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.ArgumentMatchers.isNull;
import static org.mockito.Mockito.lenient;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.read.ListAppender;
import io.melbetro.layout.model.ImageConsumption;
import io.melbetro.layout.model.NavigationItemDescription;
import io.melbetro.layout.model.NodeLabel;
import io.melbetro.layout.model.SiteDescription;
import io.melbetro.layout.model.SiteSummary;
import io.melbetro.layout.service.ApplicationDraftService;
import io.melbetro.layout.service.ApplicationSettingsService;
import io.melbetro.layout.service.LayoutAclService;
import io.melbetro.layout.service.LayoutDescriptionService;
import io.melbetro.layout.service.LayoutDraftService;
import io.melbetro.layout.service.LayoutImageService;
import io.melbetro.layout.service.NavigationLayoutService;
import io.melbetro.layout.service.PageLayoutService;
import io.melbetro.layout.service.PageTemplateService;
import io.melbetro.layout.service.SiteLayoutService;
import io.melbetro.layout.service.SiteTemplateService;

import java.time.Instant;
import java.util.List;
import org.exoplatform.commons.exception.ObjectNotFoundException;
import org.exoplatform.portal.config.model.Container;
import org.exoplatform.portal.config.model.Page;
import org.exoplatform.portal.config.model.PortalConfig;
import org.exoplatform.portal.mop.SiteKey;
import org.exoplatform.portal.mop.page.PageKey;
import org.exoplatform.portal.mop.service.LayoutService;
import org.exoplatform.services.organization.OrganizationService;
import org.exoplatform.services.resources.LocaleConfigService;
import org.exoplatform.services.security.ConversationState;
import org.exoplatform.services.security.Identity;
import org.exoplatform.upload.UploadService;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.mockito.junit.jupiter.MockitoExtension;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.context.ActiveProfiles;
import org.springframework.test.context.bean.override.mockito.MockitoBean;

@SpringBootTest(classes = { LayoutMcpTool.class, ApplicationDraftService.class })
@ActiveProfiles("mcp-server")
@ExtendWith(MockitoExtension.class)
public class LayoutMcpToolTest {

  private static final String   USER              = "john";

  private static final long     SITE_ID           = 5L;

  private static final SiteKey  SITE_KEY          = SiteKey.portal("test");

  private static final PageKey  PAGE_KEY          = PageKey.parse("portal::test::home");

  // The ref contains "_draft_" and ends with USER, so the isDraftNode stub treats it as the
  // current user's draft page.
  private static final PageKey  DRAFT_KEY         = PageKey.parse("portal::test::home_draft_john");

  private static final long     LIVE_NODE         = 11L;

  private static final long     NODE_ID           = 12L;

  // Both instants are computed once, when the class loads, so LATER stays one hour after FUTURE in
  // every test.
  private static final String   FUTURE            = Instant.now().plusSeconds(3600).toString();

  private static final String   LATER             = Instant.now().plusSeconds(7200).toString();

  @MockitoBean
  private LayoutService         layoutService;

  @MockitoBean
  private LayoutAclService      aclService;

  @MockitoBean
  private SiteLayoutService     siteLayoutService;

  @MockitoBean
  private PageLayoutService     pageLayoutService;

  @MockitoBean
  private LayoutDescriptionService descriptionService;

  @MockitoBean
  private LayoutDraftService    draftService;

  @MockitoBean
  private SiteTemplateService   siteTemplateService;

  @MockitoBean
  private OrganizationService   organizationService;

  @MockitoBean
  private UploadService         uploadService;

  @MockitoBean
  private NavigationLayoutService navigationLayoutService;

  @MockitoBean
  private PageTemplateService   pageTemplateService;

  @MockitoBean
  private LocaleConfigService   localeConfigService;

  @MockitoBean
  private ApplicationSettingsService applicationSettingsService;

  @MockitoBean
  private LayoutImageService    layoutImageService;

  @Autowired
  private LayoutMcpTool        tool;

  private ConversationState     conversationState;

  private ListAppender<ILoggingEvent> logged;

  // A one pixel PNG image, base64 encoded
  private static final String   PNG_BASE64        =
                                           "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNkYPhfDwAChwGA60e6kgAAAABJRU5ErkJggg==";

  @BeforeEach
  public void setUp() {
    // The appender collects whatever the tool logs during a test; it must be started before it
    // receives events.
    logged = new ListAppender<>();
    logged.start();
    ((Logger) LoggerFactory.getLogger(LayoutMcpTool.class.getName())).addAppender(logged);
    Identity identity = mock(Identity.class);
    // Stubs made in setUp are lenient because the strict stubbing of MockitoExtension would fail
    // every test that leaves one of them unused.
    lenient().when(identity.getUserId()).thenReturn(USER);
    conversationState = mock(ConversationState.class);
    lenient().when(conversationState.getIdentity()).thenReturn(identity);
    // A name counts as a draft exactly when it is non-null and contains "_draft_":
    // "home_draft_john" and "home_draft_bob" are drafts, "home" is not, and null gives false
    // instead of throwing.
    lenient().when(draftService.isDraftNode(any()))
             .thenAnswer(invocation -> invocation.getArgument(0) != null
                                       && invocation.<String> getArgument(0)
                                                    .contains("_draft_"));
    // Whether an upload id is consumable follows the upload service alone, so a test controls both
    // image stubs by stubbing getUploadResource.
    lenient().when(layoutImageService.isConsumable(any(), any()))
             .thenAnswer(invocation -> uploadService.getUploadResource(invocation.getArgument(0)) != null);
    lenient().when(layoutImageService.consumption(any(), any()))
             .thenAnswer(invocation -> new ImageConsumption(invocation.getArgument(0),
                                                            id -> uploadService.getUploadResource(id) != null));
    // The draft page is named "draft" so a result built from it can be told apart from the live
    // page.
    lenient().when(pageLayoutService.getPageLayout(DRAFT_KEY))
             .thenReturn(new Page("draft"));
  }

  // The appender is detached after each test, otherwise appenders would pile up on the shared
  // logger and keep events from earlier tests.
  @AfterEach
  public void tearDown() {
    ((Logger) LoggerFactory.getLogger(LayoutMcpTool.class.getName())).detachAppender(logged);
  }

  @Test
  public void listSitesIsDescribedAsTheCurrentUser() {
    List<SiteSummary> expected = List.of(new SiteSummary(1L, "portal", "test", "Test", null, true));
    when(descriptionService.describeSites(USER, "te")).thenReturn(expected);
    assertEquals(expected, asUser(() -> tool.listSites("te")));
  }

  // A refusal keeps the exception type but replaces the service message with a fixed text, so
  // "internal detail" never reaches the caller; a null or zero site id gets the same argument
  // text.
  @Test
  public void siteRefusalsCarryTheFixedTexts() throws Exception {
    when(siteLayoutService.getSite(1L, USER)).thenThrow(new ObjectNotFoundException("internal detail"));
    when(siteLayoutService.getSite(2L, USER)).thenThrow(new IllegalAccessException("internal detail"));
    assertEquals("does not exist: site",
                 assertThrows(ObjectNotFoundException.class,
                              () -> asUser(() -> tool.getSite(1L, null))).getMessage());
    assertEquals("not allowed: site",
                 assertThrows(IllegalAccessException.class,
                              () -> asUser(() -> tool.getSite(2L, null))).getMessage());
    assertEquals("does not exist: site",
                 assertThrows(ObjectNotFoundException.class,
                              () -> asUser(() -> tool.listSitePages(1L, null))).getMessage());
    assertEquals("value is not accepted for site_id",
                 assertThrows(IllegalArgumentException.class,
                              () -> asUser(() -> tool.getSite(null, null))).getMessage());
    assertEquals("value is not accepted for site_id",
                 assertThrows(IllegalArgumentException.class,
                              () -> asUser(() -> tool.listSitePages(0L, true))).getMessage());
  }

  // A draft site asked for by its own id is reported with the same text as a missing one, and no
  // description is built for it.
  @Test
  public void draftSiteIsNotReachableByItsOwnId() throws Exception {
    PortalConfig draftSite = new PortalConfig(PortalConfig.DRAFT, "portal_test_draft_bob", "draft_9");
    when(siteLayoutService.getSite(9L, USER)).thenReturn(draftSite);
    assertEquals("does not exist: site",
                 assertThrows(ObjectNotFoundException.class,
                              () -> asUser(() -> tool.getSite(9L, null))).getMessage());
    assertEquals("does not exist: site",
                 assertThrows(ObjectNotFoundException.class,
                              () -> asUser(() -> tool.listSitePages(9L, null))).getMessage());
    verify(descriptionService, never()).toSiteDescription(any(),
                                                          any(),
                                                          any(),
                                                          any(),
                                                          any(),
                                                          anyBoolean(),
                                                          any());
  }

  // Without a version the user's own draft is preferred: its layout is filtered and described with
  // the draft key and the draft flag set, and the live site is never read a second time through
  // LayoutService.
  @Test
  public void getSiteReadsTheUserDraftUnderTheOwnerRule() throws Exception {
    PortalConfig site = site("portal", "test", "Test");
    site.setPortalLayout(new Container("live"));
    PortalConfig draftSite = new PortalConfig(PortalConfig.DRAFT, "portal_test_draft_john", "draft_9");
    draftSite.setPortalLayout(new Container("draft"));
    SiteDescription expected = mock(SiteDescription.class);
    when(siteLayoutService.getSite(SITE_ID, USER)).thenReturn(site);
    when(siteLayoutService.getSiteLabels(SITE_ID, USER)).thenReturn(label("Site label"));
    when(siteLayoutService.getSiteDescriptions(SITE_ID, USER)).thenReturn(label("Site description"));
    when(draftService.getDraftSiteKey(SITE_ID, USER)).thenReturn(draftSite.getSiteKey());
    when(siteLayoutService.getSite(draftSite.getSiteKey(), USER)).thenReturn(draftSite);
    // The filter passes layouts through unchanged, so the assertions see exactly the layout the
    // tool chose.
    when(descriptionService.filterAccessible(any(), eq(USER))).thenAnswer(invocation -> invocation.getArgument(0));
    when(descriptionService.toSiteDescription(eq(site),
                                              eq(draftSite.getPortalLayout()),
                                              eq("Site label"),
                                              eq("Site description"),
                                              eq(draftSite.getSiteKey()),
                                              eq(true),
                                              eq(USER))).thenReturn(expected);
    assertEquals(expected, asUser(() -> tool.getSite(SITE_ID, null)));
    verify(descriptionService).filterAccessible(draftSite.getPortalLayout(), USER);
    verify(layoutService, never()).getPortalConfig(any(SiteKey.class));
  }

  // When the draft key belongs to another user and reading it is refused, the tool quietly falls
  // back to the live layout with the draft flag cleared instead of failing.
  @Test
  public void draftSiteTheUserMayNotReadIsNotADraft() throws Exception {
    PortalConfig site = site("portal", "test", null);
    site.setPortalLayout(new Container("live"));
    SiteKey foreignDraft = SiteKey.draft("portal_test_draft_bob");
    SiteDescription expected = mock(SiteDescription.class);
    when(siteLayoutService.getSite(SITE_ID, USER)).thenReturn(site);
    // Empty labels fall back to the site name "test", and missing descriptions are passed on as
    // null.
    when(siteLayoutService.getSiteLabels(SITE_ID, USER)).thenReturn(new NodeLabel());
    when(siteLayoutService.getSiteDescriptions(SITE_ID, USER)).thenReturn(null);
    when(draftService.getDraftSiteKey(SITE_ID, USER)).thenReturn(foreignDraft);
    when(siteLayoutService.getSite(foreignDraft, USER)).thenThrow(new IllegalAccessException("owner only"));
    when(descriptionService.filterAccessible(site.getPortalLayout(), USER)).thenReturn(site.getPortalLayout());
    when(descriptionService.toSiteDescription(eq(site),
                                              eq(site.getPortalLayout()),
                                              eq("test"),
                                              isNull(),
                                              eq(site.getSiteKey()),
                                              eq(false),
                                              eq(USER))).thenReturn(expected);
    assertEquals(expected, asUser(() -> tool.getSite(SITE_ID, null)));
  }

  // "published" always describes the live layout, and "draft" the layout of the revision the draft
  // key names.
  @Test
  public void siteVersionSelectsThePublishedLayoutOrTheDraftTheRevisionNames() throws Exception {
    PortalConfig site = site("portal", "test", "Test");
    site.setPortalLayout(new Container("live"));
    PortalConfig draftSite = new PortalConfig(PortalConfig.DRAFT, "portal_test_draft_john", "draft_9");
    draftSite.setPortalLayout(new Container("draft"));
    SiteDescription published = mock(SiteDescription.class);
    SiteDescription draft = mock(SiteDescription.class);
    when(siteLayoutService.getSite(SITE_ID, USER)).thenReturn(site);
    when(siteLayoutService.getSiteLabels(SITE_ID, USER)).thenReturn(label("Site label"));
    when(siteLayoutService.getSiteDescriptions(SITE_ID, USER)).thenReturn(label("Site description"));
    when(draftService.getDraftSiteKey(SITE_ID, USER)).thenReturn(draftSite.getSiteKey());
    when(siteLayoutService.getSite(draftSite.getSiteKey(), USER)).thenReturn(draftSite);
    when(descriptionService.filterAccessible(any(), eq(USER))).thenAnswer(invocation -> invocation.getArgument(0));
    when(descriptionService.toSiteDescription(eq(site),
                                              eq(site.getPortalLayout()),
                                              eq("Site label"),
                                              eq("Site description"),
                                              eq(site.getSiteKey()),
                                              eq(false),
                                              eq(USER))).thenReturn(published);
    when(descriptionService.toSiteDescription(eq(site),
                                              eq(draftSite.getPortalLayout()),
                                              eq("Site label"),
                                              eq("Site description"),
                                              eq(draftSite.getSiteKey()),
                                              eq(true),
                                              eq(USER))).thenReturn(draft);
    assertEquals(published, asUser(() -> tool.getSite(SITE_ID, "published")));
    // This check must come before the "draft" call, which does look up the draft key; "published"
    // must not look it up at all.
    verify(draftService, never()).getDraftSiteKey(anyLong(), any());
    assertEquals(draft, asUser(() -> tool.getSite(SITE_ID, "draft")));
  }

  // Asking for "draft" explicitly when the user has no revision is refused with its own text,
  // whereas without a version the tool falls back to the live site.
  @Test
  public void explicitDraftSiteWithoutARevisionDoesNotExist() throws Exception {
    PortalConfig site = site("portal", "test", "Test");
    site.setPortalLayout(new Container("live"));
    when(siteLayoutService.getSite(SITE_ID, USER)).thenReturn(site);
    when(draftService.getDraftSiteKey(SITE_ID, USER)).thenReturn(null);
    assertEquals("does not exist: draft",
                 assertThrows(ObjectNotFoundException.class,
                              () -> asUser(() -> tool.getSite(SITE_ID, "draft"))).getMessage());
    verify(descriptionService, never()).toSiteDescription(any(),
                                                          any(),
                                                          any(),
                                                          any(),
                                                          any(),
                                                          anyBoolean(),
                                                          any());
  }

  // A version outside the accepted words is rejected before any site is read.
  @Test
  public void siteVersionOutsideTheVocabularyIsRefusedBeforeAnyRead() throws Exception {
    assertEquals("value is not accepted for version",
                 assertThrows(IllegalArgumentException.class,
                              () -> asUser(() -> tool.getSite(SITE_ID, "live"))).getMessage());
    verify(siteLayoutService, never()).getSite(anyLong(), any());
  }

  // Group sites take their label and description from the PortalConfig itself, so the label and
  // description services are never asked.
  @Test
  public void groupSiteLabelsAreReadFromTheSiteItself() throws Exception {
    PortalConfig site = site("group", "/spaces/marketing", "Marketing");
    site.setDescription("The marketing space");
    site.setPortalLayout(new Container("live"));
    SiteDescription expected = mock(SiteDescription.class);
    when(siteLayoutService.getSite(SITE_ID, USER)).thenReturn(site);
    when(draftService.getDraftSiteKey(SITE_ID, USER)).thenReturn(null);
    when(descriptionService.filterAccessible(site.getPortalLayout(), USER)).thenReturn(site.getPortalLayout());
    when(descriptionService.toSiteDescription(eq(site),
                                              eq(site.getPortalLayout()),
                                              eq("Marketing"),
                                              eq("The marketing space"),
                                              eq(site.getSiteKey()),
                                              eq(false),
                                              eq(USER))).thenReturn(expected);
    assertEquals(expected, asUser(() -> tool.getSite(SITE_ID, null)));
    verify(siteLayoutService, never()).getSiteLabels(anyLong(), any());
    verify(siteLayoutService, never()).getSiteDescriptions(anyLong(), any());
  }

  @Test
  public void listSitePagesIsDescribedForTheSiteKey() throws Exception {
    PortalConfig site = site("portal", "test", null);
    List<NavigationItemDescription> expected = List.of();
    when(siteLayoutService.getSite(SITE_ID, USER)).thenReturn(site);
    when(descriptionService.describeNavigation(SITE_KEY, true, USER)).thenReturn(expected);
    // Only the false query returns an item, which tells the call with null apart from the call
    // with true and shows null is read as false.
    when(descriptionService.describeNavigation(SITE_KEY, false, USER))
                                                                      .thenReturn(List.of(mock(NavigationItemDescription.class)));
    assertEquals(expected, asUser(() -> tool.listSitePages(SITE_ID, true)));
    assertEquals(1, asUser(() -> tool.listSitePages(SITE_ID, null)).size());
    assertEquals(1, asUser(() -> tool.listSitePages(SITE_ID, false)).size());
  }

  // Every page refusal has a fixed text; a blank ref, a ref that does not parse, and an unknown
  // version are rejected as arguments, and no page layout is read in any of these cases.
  @Test
  public void pageRefusalsCarryTheFixedTexts() throws Exception {
    when(layoutService.getPage(PAGE_KEY)).thenReturn(null);
    assertEquals("does not exist: page",
                 assertThrows(ObjectNotFoundException.class,
                              () -> asUser(() -> tool.getPageLayout(PAGE_KEY.format(), null))).getMessage());
    // The page now exists, so the only reason left for refusal is the failed view check.
    when(layoutService.getPage(PAGE_KEY)).thenReturn(new Page());
    when(aclService.canViewPage(PAGE_KEY, USER)).thenReturn(false);
    assertEquals("not allowed: page",
                 assertThrows(IllegalAccessException.class,
                              () -> asUser(() -> tool.getPageLayout(PAGE_KEY.format(), null))).getMessage());
    assertEquals("value is not accepted for page_ref",
                 assertThrows(IllegalArgumentException.class,
                              () -> asUser(() -> tool.getPageLayout(" ", null))).getMessage());
    assertEquals("value is not accepted for page_ref",
                 assertThrows(IllegalArgumentException.class,
                              () -> asUser(() -> tool.getPageLayout("not-a-ref", null))).getMessage());
    assertEquals("value is not accepted for version",
                 assertThrows(IllegalArgumentException.class,
                              () -> asUser(() -> tool.getPageLayout(PAGE_KEY.format(), "live"))).getMessage());
    verify(pageLayoutService, never()).getPageLayout(any(PageKey.class), any());
  }

  // A draft page addressed by its own ref is reported as missing before any page is looked up,
  // just as a draft site is.
  @Test
  public void draftPageAddressedByItsOwnRefDoesNotExist() throws Exception {
    when(draftService.isDraftNode("home_draft_bob")).thenReturn(true);
    assertEquals("does not exist: page",
                 assertThrows(ObjectNotFoundException.class,
                              () -> asUser(() -> tool.getPageLayout("portal::test::home_draft_bob", null))).getMessage());
    verify(layoutService, never()).getPage(any(PageKey.class));
  }

}
