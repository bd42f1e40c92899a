/*
 * Tests LayoutMcpTool against mocked services in a small Spring context: sites, pages, site and
 * page layouts, navigation items, application settings and uploaded images, each read or written
 * for the user of the current ConversationState. Each test stubs the services the tool calls, runs
 * the tool through asUser so ConversationState.getCurrent yields a mocked identity, then checks
 * the answer, the arguments captured from the services and the fixed text of any refusal. Layout
 * writes follow a draft pattern: the first write creates the user's draft from the live site or
 * page, later writes go to that draft, and the tests check that nothing is created or written
 * before the change is accepted. A ListAppender on the tool's logger collects warnings, so a test
 * can tell a logged failure from a plain refusal. The private helpers at the end build the sites,
 * pages, nodes, templates, permissions and uploads the tests share.
 */
package io.melbetro.layout.mcp;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.ArgumentCaptor.forClass;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyBoolean;
import static org.mockito.ArgumentMatchers.anyLong;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.ArgumentMatchers.isNull;
import static org.mockito.Mockito.doAnswer;
import static org.mockito.Mockito.doCallRealMethod;
import static org.mockito.Mockito.doReturn;
import static org.mockito.Mockito.doThrow;
import static org.mockito.Mockito.inOrder;
import static org.mockito.Mockito.lenient;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.mockStatic;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.verifyNoInteractions;
import static org.mockito.Mockito.when;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.read.ListAppender;
import io.melbetro.layout.constant.DisplayMode;
import io.melbetro.layout.constant.LayoutVersion;
import io.melbetro.layout.constant.SectionType;
import io.melbetro.layout.mcp.model.ApplicationPlacement;
import io.melbetro.layout.mcp.model.ApplicationSettingsEntry;
import io.melbetro.layout.mcp.model.UploadedImage;
import io.melbetro.layout.model.ApplicationDescription;
import io.melbetro.layout.model.ApplicationPosition;
import io.melbetro.layout.model.ApplicationSettingsContext;
import io.melbetro.layout.model.ApplicationToPlace;
import io.melbetro.layout.model.ElementDisplay;
import io.melbetro.layout.model.ElementStyling;
import io.melbetro.layout.model.ImageConsumption;
import io.melbetro.layout.model.LayoutApplicationEntry;
import io.melbetro.layout.model.LayoutModel;
import io.melbetro.layout.model.NavigationCreateModel;
import io.melbetro.layout.model.NavigationItemDescription;
import io.melbetro.layout.model.NavigationItemUpdate;
import io.melbetro.layout.model.NodeLabel;
import io.melbetro.layout.model.PageCreateModel;
import io.melbetro.layout.model.PageDescription;
import io.melbetro.layout.model.PageTemplate;
import io.melbetro.layout.model.PermissionUpdateModel;
import io.melbetro.layout.model.PlacedLayout;
import io.melbetro.layout.model.ScheduleDescription;
import io.melbetro.layout.model.SectionDescription;
import io.melbetro.layout.model.SiteContainerDescription;
import io.melbetro.layout.model.SiteCreateModel;
import io.melbetro.layout.model.SiteDescription;
import io.melbetro.layout.model.SiteLayoutUpdate;
import io.melbetro.layout.model.SitePropertiesUpdate;
import io.melbetro.layout.model.SiteSummary;
import io.melbetro.layout.model.SiteTemplate;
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
import io.melbetro.mcp.server.tool.util.UploadToolUtils;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.stream.IntStream;
import org.exoplatform.commons.ObjectAlreadyExistsException;
import org.exoplatform.commons.exception.ObjectNotFoundException;
import org.exoplatform.portal.config.model.Application;
import org.exoplatform.portal.config.model.Container;
import org.exoplatform.portal.config.model.ModelObject;
import org.exoplatform.portal.config.model.Page;
import org.exoplatform.portal.config.model.PersistentApplicationState;
import org.exoplatform.portal.config.model.PortalConfig;
import org.exoplatform.portal.localization.LocaleContextInfoUtils;
import org.exoplatform.portal.mop.SiteKey;
import org.exoplatform.portal.mop.Visibility;
import org.exoplatform.portal.mop.navigation.NodeData;
import org.exoplatform.portal.mop.navigation.NodeState;
import org.exoplatform.portal.mop.page.PageContext;
import org.exoplatform.portal.mop.page.PageKey;
import org.exoplatform.portal.mop.page.PageState;
import org.exoplatform.portal.mop.service.LayoutService;
import org.exoplatform.services.organization.Group;
import org.exoplatform.services.organization.GroupHandler;
import org.exoplatform.services.organization.MembershipType;
import org.exoplatform.services.organization.MembershipTypeHandler;
import org.exoplatform.services.organization.OrganizationService;
import org.exoplatform.services.resources.LocaleConfig;
import org.exoplatform.services.resources.LocaleConfigService;
import org.exoplatform.services.security.ConversationState;
import org.exoplatform.services.security.Identity;
import org.exoplatform.upload.UploadResource;
import org.exoplatform.upload.UploadService;
import org.exoplatform.upload.UploadService.UploadLimit;
import org.exoplatform.upload.UploadService.UploadUnit;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.mockito.ArgumentCaptor;
import org.mockito.ArgumentMatchers;
import org.mockito.InOrder;
import org.mockito.MockedStatic;
import org.mockito.Mockito;
import org.mockito.junit.jupiter.MockitoExtension;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.context.ActiveProfiles;
import org.springframework.test.context.bean.override.mockito.MockitoBean;
import org.springframework.test.util.ReflectionTestUtils;

@SpringBootTest(classes = { LayoutMcpTool.class, ApplicationDraftService.class })
@ActiveProfiles("mcp-server")
@ExtendWith(MockitoExtension.class)
public class LayoutMcpToolTest {

  // User id the mocked identity reports in setUp. Many stubs and verifications repeat the same
  // literal id rather than this constant, so a change to one has to be made to the other as well,
  // or stubs keyed on the user id stop matching.
  private static final String   USER              = "john";

  // Id used to address the test site. site() gives every PortalConfig the storage id type + "_5",
  // and most tests pass 5L straight to getSite, so this value and the helper must stay in step.
  private static final long     SITE_ID           = 5L;

  // Key of the portal site that site("portal", "test", ...) builds. ACL, navigation and
  // description stubs keyed on it match the key the tool derives from a site it looked up by id.
  private static final SiteKey  SITE_KEY          = SiteKey.portal("test");

  // Reference of the live page. format() gives back the same "portal::test::home" text the tests
  // pass as page_ref, so a stub keyed on the parsed key matches the key the tool parses from that
  // text.
  private static final PageKey  PAGE_KEY          = PageKey.parse("portal::test::home");

  // Draft revision of the live page. Its name holds "_draft_", which the isDraftNode stub in setUp
  // treats as a draft, so passing this reference directly must be answered as a missing page,
  // while the tool reaches it only through getDraftPageKey.
  private static final PageKey  DRAFT_KEY         = PageKey.parse("portal::test::home_draft_john");

  // Live navigation node id of the page. The stubs of findLiveNodeId, getDraftPageKey,
  // createDraftPage, publishPage and discardDraftPage repeat it as the literal 11L.
  private static final long     LIVE_NODE         = 11L;

  // Navigation item id the tests create, update or describe, written as the literal 12L in the
  // navigation stubs.
  private static final long     NODE_ID           = 12L;

  // One hour after the class loads, so a schedule starting here counts as being in the future for
  // the whole run of the tests.
  private static final String   FUTURE            = Instant.now().plusSeconds(3600).toString();

  // One hour after FUTURE: FUTURE to LATER is an ordered range the tool accepts, and LATER to
  // FUTURE an inverted one createPage must refuse.
  private static final String   LATER             = Instant.now().plusSeconds(7200).toString();

  // Read by the tool for page existence (getPage), page contexts, portal configs and the
  // application id of a window state. An unstubbed getPage answers null, which the tests use to
  // stand for a missing page.
  @MockitoBean
  private LayoutService         layoutService;

  // Decides whether the user may add sites, view or edit sites and pages, and edit navigation.
  // Unstubbed checks answer false, so each test grants exactly the rights its path needs and every
  // refusal test starts from no rights.
  @MockitoBean
  private LayoutAclService      aclService;

  @MockitoBean
  private SiteLayoutService     siteLayoutService;

  @MockitoBean
  private PageLayoutService     pageLayoutService;

  @MockitoBean
  private LayoutDescriptionService descriptionService;

  // Finds live nodes and draft keys and creates, publishes and discards drafts. setUp gives
  // isDraftNode a real rule, so draft names are recognized in every test without per test
  // stubbing.
  @MockitoBean
  private LayoutDraftService    draftService;

  // Answers the templates createSite may choose from; the templates(SiteTemplate...) helper stubs
  // the unfiltered list, getSiteTemplates(null).
  @MockitoBean
  private SiteTemplateService   siteTemplateService;

  // Used by the tool to check that the groups and membership types named in permissions exist;
  // permissions() registers the known ones, and any other lookup answers null and is refused.
  @MockitoBean
  private OrganizationService   organizationService;

  // Stands for the staged uploads. Whether an upload exists is read from getUploadResource, which
  // the layoutImageService stubs of setUp consult as well, so staging an upload here also makes it
  // consumable.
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

  // setUp links its consumability checks to uploadService, so an upload counts as consumable
  // exactly when getUploadResource finds it, unless a test overrides isConsumable with a false
  // answer.
  @MockitoBean
  private LayoutImageService    layoutImageService;

  // The real tool, wired with the mocks above. The same bean serves every test of the class, which
  // is why the size test resets imageMaxSizeMb in a finally block.
  @Autowired
  private LayoutMcpTool        tool;

  // Mocked conversation whose identity reports USER. asUser makes ConversationState.getCurrent
  // return it for the span of one tool call and no longer.
  private ConversationState     conversationState;

  // Collects every event the tool's logger emits during a test; warnings() reads it to tell a
  // logged failure from a refusal that is only rethrown.
  private ListAppender<ILoggingEvent> logged;

  // A one pixel PNG image, base64 encoded
  private static final String   PNG_BASE64        =
                                           "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNkYPhfDwAChwGA60e6kgAAAABJRU5ErkJggg==";

  // Runs before each test: captures the tool's logging and installs the lenient stubs most tests
  // rely on. Lenient keeps a stub that one test never reaches from being reported as unnecessary.
  @BeforeEach
  public void setUp() {
    // A ListAppender records only once started; events logged before start would be lost and
    // warnings() would see nothing.
    logged = new ListAppender<>();
    logged.start();
    ((Logger) LoggerFactory.getLogger(LayoutMcpTool.class.getName())).addAppender(logged);
    // The identity the tool reads the user id from. As a mock it answers getUserId only; any other
    // identity method answers a default.
    Identity identity = mock(Identity.class);
    lenient().when(identity.getUserId()).thenReturn(USER);
    conversationState = mock(ConversationState.class);
    lenient().when(conversationState.getIdentity()).thenReturn(identity);
    // Mirrors the naming rule of draft nodes: a name containing "_draft_" is a draft and null is
    // not. For example the name of DRAFT_KEY is recognized as a draft and the name of PAGE_KEY is
    // not, which is what makes a directly addressed draft page count as missing.
    lenient().when(draftService.isDraftNode(any()))
             .thenAnswer(invocation -> invocation.getArgument(0) != null
                                       && invocation.<String> getArgument(0)
                                                    .contains("_draft_"));
    // An upload is consumable whenever uploadService knows it. The tests of a banner staged by
    // someone else override this with false for that id.
    lenient().when(layoutImageService.isConsumable(any(), any()))
             .thenAnswer(invocation -> uploadService.getUploadResource(invocation.getArgument(0)) != null);
    // Builds a real ImageConsumption for the given key whose predicate asks uploadService again,
    // so uploads claimed by description stubs are checked against what is staged.
    lenient().when(layoutImageService.consumption(any(), any()))
             .thenAnswer(invocation -> new ImageConsumption(invocation.getArgument(0),
                                                            id -> uploadService.getUploadResource(id) != null));
    // The draft page exists by default, so flows that reread the draft after a write find a page
    // even in tests that do not stub it.
    lenient().when(pageLayoutService.getPageLayout(DRAFT_KEY))
             .thenReturn(new Page("draft"));
  }

  // Detaches the appender after each test. The logger outlives the test, and without this each
  // later test would feed every earlier appender too.
  @AfterEach
  public void tearDown() {
    ((Logger) LoggerFactory.getLogger(LayoutMcpTool.class.getName())).detachAppender(logged);
  }

  @Test
  public void listSitesIsDescribedAsTheCurrentUser() {
    // A single accessible site summary; listSites must answer exactly what describeSites returns
    // for the caller and the filter text, unchanged.
    List<SiteSummary> expected = List.of(new SiteSummary(1L, "portal", "test", "Test", null, true));
    when(descriptionService.describeSites(USER, "te")).thenReturn(expected);
    assertEquals(expected, asUser(() -> tool.listSites("te")));
  }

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
    // listSitePages looks the site up the same way as getSite and shares its refusals.
    assertEquals("does not exist: site",
                 assertThrows(ObjectNotFoundException.class,
                              () -> asUser(() -> tool.listSitePages(1L, null))).getMessage());
    // A null id and, below, a zero id are refused as argument errors before any lookup.
    assertEquals("value is not accepted for site_id",
                 assertThrows(IllegalArgumentException.class,
                              () -> asUser(() -> tool.getSite(null, null))).getMessage());
    assertEquals("value is not accepted for site_id",
                 assertThrows(IllegalArgumentException.class,
                              () -> asUser(() -> tool.listSitePages(0L, true))).getMessage());
  }

  @Test
  public void draftSiteIsNotReachableByItsOwnId() throws Exception {
    // A PortalConfig of the DRAFT type, as getSite could return when given the storage id of
    // someone's draft.
    PortalConfig draftSite = new PortalConfig(PortalConfig.DRAFT, "portal_test_draft_bob", "draft_9");
    when(siteLayoutService.getSite(9L, USER)).thenReturn(draftSite);
    // Answered as a missing site, so no draft can be read by its own id, whoever owns it.
    assertEquals("does not exist: site",
                 assertThrows(ObjectNotFoundException.class,
                              () -> asUser(() -> tool.getSite(9L, null))).getMessage());
    assertEquals("does not exist: site",
                 assertThrows(ObjectNotFoundException.class,
                              () -> asUser(() -> tool.listSitePages(9L, null))).getMessage());
    // The description is never built, so no part of the draft's layout or labels leaks through the
    // answer.
    verify(descriptionService, never()).toSiteDescription(any(),
                                                          any(),
                                                          any(),
                                                          any(),
                                                          any(),
                                                          anyBoolean(),
                                                          any());
  }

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
    // filterAccessible passes any layout through unchanged, so the test can pin exactly which
    // layout reaches toSiteDescription.
    when(descriptionService.filterAccessible(any(), eq(USER))).thenAnswer(invocation -> invocation.getArgument(0));
    // The live site supplies the config, the labels and the description; the draft supplies the
    // layout and the draft key, and the flag true marks the answer as a draft.
    when(descriptionService.toSiteDescription(eq(site),
                                              eq(draftSite.getPortalLayout()),
                                              eq("Site label"),
                                              eq("Site description"),
                                              eq(draftSite.getSiteKey()),
                                              eq(true),
                                              eq(USER))).thenReturn(expected);
    assertEquals(expected, asUser(() -> tool.getSite(SITE_ID, null)));
    // The draft's layout is filtered for the user before being described, as a published one is.
    verify(descriptionService).filterAccessible(draftSite.getPortalLayout(), USER);
    // No read bypasses the user checks through the raw layout service.
    verify(layoutService, never()).getPortalConfig(any(SiteKey.class));
  }

  @Test
  public void draftSiteTheUserMayNotReadIsNotADraft() throws Exception {
    PortalConfig site = site("portal", "test", null);
    site.setPortalLayout(new Container("live"));
    SiteKey foreignDraft = SiteKey.draft("portal_test_draft_bob");
    SiteDescription expected = mock(SiteDescription.class);
    when(siteLayoutService.getSite(SITE_ID, USER)).thenReturn(site);
    // An empty NodeLabel and a site without label make the tool use the site name, "test", as the
    // label of the answer.
    when(siteLayoutService.getSiteLabels(SITE_ID, USER)).thenReturn(new NodeLabel());
    when(siteLayoutService.getSiteDescriptions(SITE_ID, USER)).thenReturn(null);
    when(draftService.getDraftSiteKey(SITE_ID, USER)).thenReturn(foreignDraft);
    when(siteLayoutService.getSite(foreignDraft, USER)).thenThrow(new IllegalAccessException("owner only"));
    when(descriptionService.filterAccessible(site.getPortalLayout(), USER)).thenReturn(site.getPortalLayout());
    // The published answer: live layout, live key, flag false and a null description.
    when(descriptionService.toSiteDescription(eq(site),
                                              eq(site.getPortalLayout()),
                                              eq("test"),
                                              isNull(),
                                              eq(site.getSiteKey()),
                                              eq(false),
                                              eq(USER))).thenReturn(expected);
    assertEquals(expected, asUser(() -> tool.getSite(SITE_ID, null)));
  }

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
    // "published" never asks for a draft key, so reading the published version costs no draft
    // lookup at all.
    assertEquals(published, asUser(() -> tool.getSite(SITE_ID, "published")));
    verify(draftService, never()).getDraftSiteKey(anyLong(), any());
    // "draft" reads the revision exactly as the default does.
    assertEquals(draft, asUser(() -> tool.getSite(SITE_ID, "draft")));
  }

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

  @Test
  public void siteVersionOutsideTheVocabularyIsRefusedBeforeAnyRead() throws Exception {
    assertEquals("value is not accepted for version",
                 assertThrows(IllegalArgumentException.class,
                              () -> asUser(() -> tool.getSite(SITE_ID, "live"))).getMessage());
    verify(siteLayoutService, never()).getSite(anyLong(), any());
  }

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
    when(descriptionService.describeNavigation(SITE_KEY, false, USER))
                                                                      .thenReturn(List.of(mock(NavigationItemDescription.class)));
    assertEquals(expected, asUser(() -> tool.listSitePages(SITE_ID, true)));
    assertEquals(1, asUser(() -> tool.listSitePages(SITE_ID, null)).size());
    assertEquals(1, asUser(() -> tool.listSitePages(SITE_ID, false)).size());
  }

  @Test
  public void pageRefusalsCarryTheFixedTexts() throws Exception {
    // getPage answering null stands for a page that does not exist.
    when(layoutService.getPage(PAGE_KEY)).thenReturn(null);
    assertEquals("does not exist: page",
                 assertThrows(ObjectNotFoundException.class,
                              () -> asUser(() -> tool.getPageLayout(PAGE_KEY.format(), null))).getMessage());
    // An existing page the user cannot view is not allowed.
    when(layoutService.getPage(PAGE_KEY)).thenReturn(new Page());
    when(aclService.canViewPage(PAGE_KEY, USER)).thenReturn(false);
    assertEquals("not allowed: page",
                 assertThrows(IllegalAccessException.class,
                              () -> asUser(() -> tool.getPageLayout(PAGE_KEY.format(), null))).getMessage());
    // A blank reference and text that does not parse as a page key are argument refusals.
    assertEquals("value is not accepted for page_ref",
                 assertThrows(IllegalArgumentException.class,
                              () -> asUser(() -> tool.getPageLayout(" ", null))).getMessage());
    assertEquals("value is not accepted for page_ref",
                 assertThrows(IllegalArgumentException.class,
                              () -> asUser(() -> tool.getPageLayout("not-a-ref", null))).getMessage());
    // The page exists and cannot be viewed, yet the answer is the version refusal: the version is
    // checked before the view permission.
    assertEquals("value is not accepted for version",
                 assertThrows(IllegalArgumentException.class,
                              () -> asUser(() -> tool.getPageLayout(PAGE_KEY.format(), "live"))).getMessage());
    // None of these refusals reads a layout with the user filter.
    verify(pageLayoutService, never()).getPageLayout(any(PageKey.class), any());
  }

  @Test
  public void draftPageAddressedByItsOwnRefDoesNotExist() throws Exception {
    when(draftService.isDraftNode("home_draft_bob")).thenReturn(true);
    assertEquals("does not exist: page",
                 assertThrows(ObjectNotFoundException.class,
                              () -> asUser(() -> tool.getPageLayout("portal::test::home_draft_bob", null))).getMessage());
    verify(layoutService, never()).getPage(any(PageKey.class));
  }

  @Test
  public void draftIsReadByDefaultWhenTheRevisionNamesOne() throws Exception { // NOSONAR
    viewablePage();
    when(draftService.findLiveNodeId(PAGE_KEY, "john")).thenReturn(11L);
    when(draftService.getDraftPageKey(11L, "john")).thenReturn(DRAFT_KEY);
    ModelObject tree = new Container("draft");
    PageDescription expected = mock(PageDescription.class);
    when(pageLayoutService.getPageLayout(DRAFT_KEY, "john")).thenReturn(tree);
    when(descriptionService.toPageDescription(tree,
                                              PAGE_KEY.format(),
                                              LayoutVersion.DRAFT,
                                              "john")).thenReturn(expected);
    assertEquals(expected, asUser(() -> tool.getPageLayout(PAGE_KEY.format(), null)));
    assertEquals(expected, asUser(() -> tool.getPageLayout(PAGE_KEY.format(), "draft")));
  }

  @Test
  public void publishedIsReadWhenAskedForOrWhenNoRevisionNamesADraft() throws Exception { // NOSONAR
    viewablePage();
    ModelObject tree = new Container("live");
    PageDescription expected = mock(PageDescription.class);
    when(pageLayoutService.getPageLayout(PAGE_KEY, "john")).thenReturn(tree);
    when(descriptionService.toPageDescription(tree,
                                              PAGE_KEY.format(),
                                              LayoutVersion.PUBLISHED,
                                              "john")).thenReturn(expected);

    // Even with a draft available, "published" reads the live page.
    when(draftService.findLiveNodeId(PAGE_KEY, "john")).thenReturn(11L);
    when(draftService.getDraftPageKey(11L, "john")).thenReturn(DRAFT_KEY);
    assertEquals(expected, asUser(() -> tool.getPageLayout(PAGE_KEY.format(), "published")));

    // No draft revision for the live node: the default falls back to the published page.
    when(draftService.getDraftPageKey(11L, "john")).thenReturn(null);
    assertEquals(expected, asUser(() -> tool.getPageLayout(PAGE_KEY.format(), null)));

    // No live node for the user: no draft can exist, so the published page is read.
    when(draftService.findLiveNodeId(PAGE_KEY, "john")).thenReturn(null);
    assertEquals(expected, asUser(() -> tool.getPageLayout(PAGE_KEY.format(), null)));

    // The draft layout is never read in any of the three calls.
    verify(pageLayoutService, never()).getPageLayout(DRAFT_KEY, "john");
  }

  @Test
  public void explicitDraftWithoutARevisionDoesNotExist() throws Exception { // NOSONAR
    viewablePage();
    when(draftService.findLiveNodeId(PAGE_KEY, "john")).thenReturn(11L);
    when(draftService.getDraftPageKey(11L, "john")).thenReturn(null);

    assertEquals("does not exist: draft",
                 assertThrows(ObjectNotFoundException.class,
                              () -> asUser(() -> tool.getPageLayout(PAGE_KEY.format(), "draft")))
                                                                                                .getMessage());
    verify(pageLayoutService, never()).getPageLayout(any(PageKey.class), any());
  }

  @Test
  public void createSiteUsesTheSitesAdministrationDefaults() throws Exception { // NOSONAR
    when(aclService.canAddSite("john")).thenReturn(true);
    // Template 7, "basic", is enabled and 8, "public", disabled. getSiteTemplates answers both, so
    // the tool must itself skip the disabled one.
    templates(template(7, "basic", false), template(8, "public", true));
    PortalConfig created = site(PortalConfig.PORTAL_TYPE, "marketing", "Marketing");
    // Captures the model handed to createSite so the test can read the PortalConfig the tool
    // built.
    ArgumentCaptor<SiteCreateModel> model = ArgumentCaptor.forClass(SiteCreateModel.class);
    when(siteLayoutService.createSite(model.capture(), eq("john"))).thenReturn(created);
    SiteDescription expected = describedSite(created);

    // Name and label come padded and are trimmed; description, banner, permissions, displayed and
    // icon are left out to expose the defaults.
    assertEquals(expected,
                 asUser(() -> tool.createSite(" marketing ", " Marketing ", null, "basic", null, null, null, null, null)));
    // The template layout "basic" is resolved to the id of its template site, 7, which the model
    // carries as siteId.
    assertEquals(7L, model.getValue().getSiteId());
    PortalConfig config = model.getValue().getPortalConfig();
    assertEquals(PortalConfig.PORTAL_TYPE, config.getType());
    assertEquals("marketing", config.getName());
    assertEquals("Marketing", config.getLabel());
    assertNull(config.getDescription());
    // Defaults: the new site is not displayed, takes display order 0 and shows the fa-globe icon.
    assertFalse(config.isDisplayed());
    assertEquals(0, config.getDisplayOrder());
    assertEquals("fa-globe", config.getIcon());
    // No permission and no banner are set when none is given, leaving those to the service.
    assertNull(config.getAccessPermissions());
    assertNull(config.getEditPermission());
    assertNull(config.getBannerUploadId());
    // Without permissions or a banner the tool never looks up groups, membership types or uploads.
    verifyNoInteractions(uploadService, organizationService);
  }

  @Test
  public void createSiteCarriesEveryStatedOption() throws Exception { // NOSONAR
    when(aclService.canAddSite("john")).thenReturn(true);
    // Here "public" is enabled with id 9, so choosing it must set siteId 9.
    templates(template(7, "basic", false), template(9, "public", false));
    // Makes /platform/users and /spaces/marketing known groups and member and manager known
    // membership types.
    permissions();
    // Stages u1 so the banner resolves and is consumable.
    upload("u1");
    PortalConfig created = site(PortalConfig.PORTAL_TYPE, "marketing", "Marketing");
    ArgumentCaptor<SiteCreateModel> model = ArgumentCaptor.forClass(SiteCreateModel.class);
    when(siteLayoutService.createSite(model.capture(), eq("john"))).thenReturn(created);
    SiteDescription expected = describedSite(created);

    assertEquals(expected,
                 asUser(() -> tool.createSite("marketing",
                                              "Marketing",
                                              " About us ",
                                              "public",
                                              "u1",
                                              List.of(" Everyone ", "*:/platform/users", " member:/spaces/marketing"),
                                              "manager:/spaces/marketing",
                                              true,
                                              "fa-star")));
    assertEquals(9L, model.getValue().getSiteId());
    PortalConfig config = model.getValue().getPortalConfig();
    // The description is trimmed like the name and the label.
    assertEquals("About us", config.getDescription());
    assertTrue(config.isDisplayed());
    assertEquals(0, config.getDisplayOrder());
    assertEquals("fa-star", config.getIcon());
    // Each access entry is trimmed; "Everyone" and the wildcard membership "*" are kept as
    // written.
    assertArrayEquals(new String[] { "Everyone", "*:/platform/users", "member:/spaces/marketing" }, config.getAccessPermissions());
    assertEquals("manager:/spaces/marketing", config.getEditPermission());
    assertEquals("u1", config.getBannerUploadId());
    // A successful creation leaves the banner upload for the service to consume.
    verify(uploadService, never()).removeUploadResource(any());
  }

  @Test
  public void createSiteIsRefusedBeforeAnyLookupWhenTheUserMayNotAddASite() throws Exception { // NOSONAR
    when(aclService.canAddSite("john")).thenReturn(false);

    assertEquals("not allowed: create site",
                 refusal(IllegalAccessException.class,
                         () -> tool.createSite("marketing", "Marketing", null, "basic", "u1", null, null, null, null)));
    verifyNoInteractions(siteTemplateService, organizationService, uploadService);
    verify(siteLayoutService, never()).createSite(any(), any());
  }

  @Test
  public void createSiteRefusesEachValueOutsideTheVocabularyBeforeAnyWrite() throws Exception { // NOSONAR
    when(aclService.canAddSite("john")).thenReturn(true);
    templates(template(7, "basic", false), template(8, "public", true));
    permissions();

    // Names with a space, empty, blank, null, 201 characters or a slash are refused, so a name is
    // one word of at most 200 characters.
    for (String name : new String[] { "bad name", "", "  ", null, "a".repeat(201), "mark/eting" }) {
      assertEquals("value is not accepted for name",
                   refusal(() -> tool.createSite(name, "Marketing", null, "basic", null, null, null, null, null)),
                   name);
    }
    // Labels must be non blank and at most 200 characters.
    for (String label : new String[] { " ", "", null, "a".repeat(201) }) {
      assertEquals("value is not accepted for label",
                   refusal(() -> tool.createSite("marketing", label, null, "basic", null, null, null, null, null)),
                   label);
    }
    // Descriptions are capped at 2000 characters; 2001 fails.
    assertEquals("value is not accepted for description",
                 refusal(() -> tool.createSite("marketing", "Marketing", "a".repeat(2001), "basic", null, null, null, null, null)));
    // A disabled template and an unknown one are refused alike.
    for (String template : new String[] { "public", "nope" }) {
      assertEquals("value is not accepted for template",
                   refusal(() -> tool.createSite("marketing", "Marketing", null, template, null, null, null, null, null)),
                   template);
    }
    // Icons: a CSS declaration, capitals, blank, empty, a doubled space and an oversized value all
    // fail the icon pattern.
    for (String icon : new String[] { "fa-globe; color: red", "Fa-Globe", " ", "", "fa  globe", "fa-globe ".repeat(20000) + "!" }) {
      assertEquals("value is not accepted for icon",
                   refusal(() -> tool.createSite("marketing", "Marketing", null, "basic", null, null, null, null, icon)),
                   icon);
    }
    // An empty list, an unknown principal, an unknown group, an unknown membership type, a group
    // without membership type and a bare wildcard are each refused.
    for (List<String> access : List.<List<String>>of(List.of(),
                                       List.of("nope"),
                                       List.of("*:/nope"),
                                       List.of("admin:/platform/users"),
                                       List.of("/platform/users"),
                                       List.of("Everyone", "*"))) {
      assertEquals("value is not accepted for access_permissions",
                   refusal(() -> tool.createSite("marketing", "Marketing", null, "basic", null, access, null, null, null)),
                   access.toString());
    }
    // Everyone may read but not edit; the edit permission must be a known membership type on a
    // known group.
    for (String edit : new String[] { "Everyone", "*:/nope", "admin:/platform/users", "users" }) {
      assertEquals("value is not accepted for edit_permission",
                   refusal(() -> tool.createSite("marketing", "Marketing", null, "basic", null, null, edit, null, null)),
                   edit);
    }

    // Every refusal happens before createSite and before any upload lookup.
    verify(siteLayoutService, never()).createSite(any(), any());
    verifyNoInteractions(uploadService);
  }

  @Test
  public void createSiteRefusesAMissingTemplateInsteadOfTakingTheBasicOne() throws Exception { // NOSONAR
    when(aclService.canAddSite("john")).thenReturn(true);
    templates(template(7, "basic", false));
    PortalConfig created = site(PortalConfig.PORTAL_TYPE, "marketing", "Marketing");
    // Lenient because createSite must never be reached; the stubs only let an accidental call
    // succeed, so the test fails on the verify below rather than on a null answer.
    lenient().when(siteLayoutService.createSite(any(), eq("john"))).thenReturn(created);
    describedSite(created);

    // Null, empty and blank choices all fail; String.valueOf turns null into a printable failure
    // message.
    for (String template : new String[] { null, "", " " }) {
      assertEquals("value is not accepted for template",
                   refusal(() -> tool.createSite("marketing", "Marketing", null, template, null, null, null, null, null)),
                   String.valueOf(template));
    }
    verify(siteLayoutService, never()).createSite(any(), any());
  }

  @Test
  public void createSiteAcceptsTheLongestLabelAndDescriptionTheSiteStores() throws Exception { // NOSONAR
    when(aclService.canAddSite("john")).thenReturn(true);
    templates(template(7, "basic", false));
    PortalConfig created = site(PortalConfig.PORTAL_TYPE, "marketing", "Marketing");
    ArgumentCaptor<SiteCreateModel> model = ArgumentCaptor.forClass(SiteCreateModel.class);
    when(siteLayoutService.createSite(model.capture(), eq("john"))).thenReturn(created);
    describedSite(created);

    asUser(() -> tool.createSite("marketing", "l".repeat(200), "d".repeat(2000), "basic", null, null, null, null, null));

    assertEquals("l".repeat(200), model.getValue().getPortalConfig().getLabel());
    assertEquals("d".repeat(2000), model.getValue().getPortalConfig().getDescription());
  }

  @Test
  public void writesAnswerTheStoredSiteEvenWhenTheCallerMayNoLongerViewIt() throws Exception { // NOSONAR
    when(aclService.canAddSite("john")).thenReturn(true);
    templates(template(7, "basic", false));
    PortalConfig created = site(PortalConfig.PORTAL_TYPE, "marketing", "Marketing");
    when(siteLayoutService.createSite(any(), eq("john"))).thenReturn(created);
    SiteDescription createdDescription = describedSite(created);

    // After creation every getSite call is refused, as for a user who lost sight of the site; the
    // answer must still be built from the created config.
    when(siteLayoutService.getSite(anyLong(), eq("john"))).thenThrow(new IllegalAccessException("not viewable any more"));
    // The label lookup is refused too; the expected description carries the config's own label, so
    // the tool falls back to it.
    doThrow(new IllegalAccessException("not viewable any more")).when(siteLayoutService).getSiteLabels(5L, "john");
    assertEquals(createdDescription, asUser(() -> tool.createSite("marketing", "Marketing", null, "basic", null, null, null, null, null)));

    PortalConfig site = site(PortalConfig.PORTAL_TYPE, SITE_KEY.getName(), "Test");
    // getSite answers once, for the edit check, then refuses; the times(1) check below shows the
    // answer is not built from a second getSite.
    doReturn(site).doThrow(new IllegalAccessException("not viewable any more")).when(siteLayoutService).getSite(5L, "john");
    when(aclService.canEditSite(SITE_KEY, "john")).thenReturn(true);
    SiteDescription updatedDescription = describedSite(site);
    doThrow(new IllegalAccessException("not viewable any more")).when(siteLayoutService).getSiteLabels(5L, "john");
    assertEquals(updatedDescription, asUser(() -> tool.updateSite(5L, null, null, null, null, false, null, null, null)));

    // One getSite in total, the read before the update; creation never calls getSite by id.
    verify(siteLayoutService, times(1)).getSite(5L, "john");
    // With the label lookup refused, the description lookup is skipped in both writes and null is
    // described.
    verify(siteLayoutService, never()).getSiteDescriptions(anyLong(), any());
  }

  @Test
  public void writesResolveTheLabelAsGetSiteDoes() throws Exception { // NOSONAR
    PortalConfig site = site(PortalConfig.PORTAL_TYPE, SITE_KEY.getName(), "#{portal.test.label}");
    when(siteLayoutService.getSite(5L, "john")).thenReturn(site);
    when(aclService.canEditSite(SITE_KEY, "john")).thenReturn(true);
    when(layoutService.getPortalConfig(SITE_KEY)).thenReturn(site);
    when(siteLayoutService.getSiteLabels(5L, "john")).thenReturn(label("Test site"));
    when(siteLayoutService.getSiteDescriptions(5L, "john")).thenReturn(label("The test site"));
    when(descriptionService.filterAccessible(any(), eq("john"))).thenAnswer(i -> i.getArgument(0));
    SiteDescription expected = mock(SiteDescription.class);
    when(descriptionService.toSiteDescription(eq(site),
                                              any(),
                                              eq("Test site"),
                                              eq("The test site"),
                                              any(),
                                              eq(false),
                                              eq("john"))).thenReturn(expected);

    assertEquals(expected, asUser(() -> tool.updateSite(5L, null, null, null, null, true, null, null, null)));
  }

  @Test
  public void createSiteResolvesTheBannerBeforeAnyWriteAndReleasesItOnFailure() throws Exception { // NOSONAR
    when(aclService.canAddSite("john")).thenReturn(true);
    templates(template(7, "basic", false));
    upload("u1");

    // u0 is not staged: refused before the site is written, and nothing is removed since nothing
    // was consumed.
    assertEquals("does not exist: upload",
                 refusal(ObjectNotFoundException.class,
                         () -> tool.createSite("marketing", "Marketing", null, "basic", "u0", null, null, null, null)));
    verify(siteLayoutService, never()).createSite(any(), any());
    verify(uploadService, never()).removeUploadResource(any());

    // Every failure of createSite removes the staged banner; the count grows by one for each
    // failing call below.
    when(siteLayoutService.createSite(any(), eq("john"))).thenThrow(new IllegalAccessException("internal detail"));
    assertEquals("not allowed: create site",
                 refusal(IllegalAccessException.class,
                         () -> tool.createSite("marketing", "Marketing", null, "basic", "u1", null, null, null, null)));
    verify(uploadService, times(1)).removeUploadResource("u1");

    // A duplicate site maps to a fixed already-exists text, thrown as IllegalArgumentException.
    when(siteLayoutService.createSite(any(), eq("john"))).thenThrow(new ObjectAlreadyExistsException("internal detail"));
    assertEquals("already exists: site",
                 refusal(() -> tool.createSite("marketing", "Marketing", null, "basic", "u1", null, null, null, null)));
    verify(uploadService, times(2)).removeUploadResource("u1");

    // The service reports the template site itself as missing; the tool turns that into a template
    // refusal, the option the user chose.
    when(siteLayoutService.createSite(any(), eq("john"))).thenAnswer(i -> {
      throw new ObjectNotFoundException("Site with id 7 doesn't exist");
    });

    assertEquals("value is not accepted for template",
                 refusal(() -> tool.createSite("marketing", "Marketing", null, "basic", "u1", null, null, null, null)));
    verify(uploadService, times(3)).removeUploadResource("u1");

    // None of the refusals so far logged a warning.
    assertEquals(List.of(), warnings());
    // An unexpected failure is the one case logged, with the site name and the user id.
    when(siteLayoutService.createSite(any(), eq("john"))).thenThrow(new IllegalStateException("Error while saving site image file"));
    assertEquals("could not be saved: site",
                 refusal(IllegalStateException.class,
                         () -> tool.createSite("marketing", "Marketing", null, "basic", "u1", null, null, null, null)));
    assertEquals(List.of("Site marketing could not be created by john"), warnings());
    verify(uploadService, times(4)).removeUploadResource("u1");
  }

  /**
   * Only the options given to updateSite reach the service; the absent ones
   * stay null.
   */
  @Test
  public void updateSiteStatesOnlyTheGivenOptions() throws Exception {
    // A portal site named "test", so its key is SITE_KEY and edit rights stubbed on that key
    // apply.
    PortalConfig site = site(PortalConfig.PORTAL_TYPE, "test", "Test");
    when(siteLayoutService.getSite(5L, "john")).thenReturn(site);
    when(aclService.canEditSite(SITE_KEY, "john")).thenReturn(true);
    permissions();
    upload("u1");
    SiteDescription expected = describedSite(site);

    // Captures both arguments of each update call; captors keep every value, and getValue reads
    // the latest.
    ArgumentCaptor<SitePropertiesUpdate> properties = forClass(SitePropertiesUpdate.class);
    ArgumentCaptor<PermissionUpdateModel> permissions = forClass(PermissionUpdateModel.class);

    // Only the displaying is given: no permission update is prepared.
    assertEquals(expected,
                 asUser(() -> tool.updateSite(5L, null, null, null, null, true, null, null, null)));
    // The permission model is null when neither permission option is given, so permissions stay
    // untouched.
    verify(siteLayoutService).updateSiteAndPermissions(eq(SITE_KEY),
                                                       properties.capture(),
                                                       permissions.capture(),
                                                       eq("john"));
    assertEquals(new SitePropertiesUpdate(null, null, null, true, null, null),
                 properties.getValue(),
                 "an absent option must be ignored, not nulled");
    assertNull(permissions.getValue());

    // Values are trimmed and the upload id is forwarded to the service.
    assertEquals(expected,
                 asUser(() -> tool.updateSite(5L, " New ", "", List.of("Everyone "), " *:/platform/users ", null, "fa-star", "u1", null)));
    verify(siteLayoutService, times(2)).updateSiteAndPermissions(eq(SITE_KEY),
                                                                 properties.capture(),
                                                                 permissions.capture(),
                                                                 eq("john"));
    // An empty description is forwarded as "" rather than dropped, and the icon and the upload id
    // go into the properties.
    assertEquals(new SitePropertiesUpdate("New", "", "fa-star", null, "u1", null),
                 properties.getValue());
    // Trimmed permissions travel in a model naming the site type and name.
    assertEquals(new PermissionUpdateModel(PortalConfig.PORTAL_TYPE, "test", List.of("Everyone"), "*:/platform/users"),
                 permissions.getValue());

    // removeBanner is handed to the service as is.
    assertEquals(expected,
                 asUser(() -> tool.updateSite(5L, null, null, null, "member:/spaces/marketing", null, null, null, true)));
    verify(siteLayoutService, times(3)).updateSiteAndPermissions(eq(SITE_KEY),
                                                                 properties.capture(),
                                                                 permissions.capture(),
                                                                 eq("john"));
    assertEquals(new SitePropertiesUpdate(null, null, null, null, null, true),
                 properties.getValue());
    // Only the edit permission is given, so the access list of the model is null.
    assertEquals(new PermissionUpdateModel(PortalConfig.PORTAL_TYPE, "test", null, "member:/spaces/marketing"),
                 permissions.getValue());

    // On success, the tool never removes the upload.
    verify(uploadService, never()).removeUploadResource(any());
  }

  /**
   * Every refusal carries a fixed text, never the engine's, and the banner
   * upload is removed whenever the service fails.
   */
  @Test
  public void updateSiteRefusalsCarryTheFixedTextsAndReleaseTheBanner() throws Exception {
    PortalConfig site = site(PortalConfig.PORTAL_TYPE, "test", "Test");
    // The order of the checks below matters: site id, existence, draft, edit right, values,
    // banner, then the service.
    when(siteLayoutService.getSite(5L, "john")).thenReturn(site);
    // A draft site is reported as a missing site.
    when(siteLayoutService.getSite(9L, "john"))
                                               .thenReturn(new PortalConfig(PortalConfig.DRAFT, "portal_test_draft_john", "draft_9"));
    // Unknown site, with an engine text that must not surface.
    when(siteLayoutService.getSite(1L, "john")).thenThrow(new ObjectNotFoundException("internal detail"));
    permissions();
    upload("u1");

    assertEquals("does not exist: site",
                 refusal(ObjectNotFoundException.class,
                         () -> tool.updateSite(1L, "New", null, null, null, null, null, null, null)));
    assertEquals("does not exist: site",
                 refusal(ObjectNotFoundException.class,
                         () -> tool.updateSite(9L, "New", null, null, null, null, null, null, null)));
    // Zero is refused as an argument before any lookup, like null.
    assertEquals("value is not accepted for site_id",
                 refusal(() -> tool.updateSite(0L, "New", null, null, null, null, null, null, null)));
    // Without edit rights, the upload service is not reached.
    assertEquals("not allowed: site",
                 refusal(IllegalAccessException.class,
                         () -> tool.updateSite(5L, "New", null, null, null, null, null, "u1", null)));
    verifyNoInteractions(uploadService);
    // Edit right granted from here, so each later refusal comes from the values.
    when(aclService.canEditSite(SITE_KEY, "john")).thenReturn(true);

    // One character over the length limits is refused.
    assertEquals("value is not accepted for label",
                 refusal(() -> tool.updateSite(5L, " ", null, null, null, null, null, null, null)),
                 "the stored name cannot be the empty word");
    // 201 characters, one over the label limit.
    assertEquals("value is not accepted for label",
                 refusal(() -> tool.updateSite(5L, "a".repeat(201), null, null, null, null, null, null, null)));
    assertEquals("value is not accepted for description",
                 refusal(() -> tool.updateSite(5L, null, "a".repeat(2001), null, null, null, null, null, null)));
    // A semicolon breaks the icon pattern.
    assertEquals("value is not accepted for icon",
                 refusal(() -> tool.updateSite(5L, null, null, null, null, null, "x;y", null, null)));
    assertEquals("value is not accepted for access_permissions",
                 refusal(() -> tool.updateSite(5L, null, null, List.of("*:/nope"), null, null, null, null, null)));
    assertEquals("value is not accepted for edit_permission",
                 refusal(() -> tool.updateSite(5L, null, null, null, "Everyone", null, null, null, null)));
    // An upload and removeBanner together contradict each other.
    assertEquals("value is not accepted for remove_banner",
                 refusal(() -> tool.updateSite(5L, null, null, null, null, null, null, "u1", true)));

    // An unknown upload id is refused.
    assertEquals("does not exist: upload",
                 refusal(ObjectNotFoundException.class,
                         () -> tool.updateSite(5L, null, null, null, null, null, null, "u0", null)));

    // None of these refusals reaches the service or removes the upload.
    verify(siteLayoutService, never()).updateSiteAndPermissions(any(), any(), any(), any());
    verify(uploadService, never()).removeUploadResource(any());

    // When the service fails, the upload is removed and the refusal keeps a
    // fixed text.
    doThrow(new ObjectNotFoundException("internal detail")).when(siteLayoutService)
            .updateSiteAndPermissions(eq(SITE_KEY), any(), any(), eq("john"));
    assertEquals("does not exist: site",
                 refusal(ObjectNotFoundException.class,
                         () -> tool.updateSite(5L, "New", null, null, null, null, null, "u1", null)));
    // The first failing call removes u1 once; each later failure adds one.
    verify(uploadService, times(1)).removeUploadResource("u1");
    doThrow(new IllegalAccessException("internal detail")).when(siteLayoutService)
            .updateSiteAndPermissions(eq(SITE_KEY), any(), any(), eq("john"));
    assertEquals("not allowed: site",
                 refusal(IllegalAccessException.class,
                         () -> tool.updateSite(5L, "New", null, null, null, null, null, "u1", null)));
    verify(uploadService, times(2)).removeUploadResource("u1");

    // An unexpected failure is reported as a save failure and warned.
    int warned = warnings().size();
    // An IllegalStateException is a save failure whatever its text.
    doThrow(new IllegalStateException("Can't find uploaded resource with id : u1")).when(siteLayoutService)
            .updateSiteAndPermissions(eq(SITE_KEY), any(), any(), eq("john"));
    assertEquals("could not be saved: site",
                 refusal(IllegalStateException.class,
                         () -> tool.updateSite(5L, "New", null, null, null, null, null, "u1", null)));
    verify(uploadService, times(3)).removeUploadResource("u1");
    assertEquals(warned + 1, warnings().size());

    // A value refused by the service is passed on without a warning.
    doThrow(new IllegalArgumentException("value is not accepted for displayed")).when(siteLayoutService)
            .updateSiteAndPermissions(eq(SITE_KEY), any(), any(), eq("john"));
    // An argument failure whose text names a tool option is passed on word for word.
    assertEquals("value is not accepted for displayed",
                 refusal(() -> tool.updateSite(5L, null, null, null, null, false, null, "u1", null)));
    assertEquals(warned + 1, warnings().size(), "a refused value adds no warning");
    // The single new warning is the one of the save failure above, naming the site key and the
    // user.
    assertEquals("Site " + SITE_KEY + " could not be updated by john", warnings().get(warned));
    verify(uploadService, times(4)).removeUploadResource("u1");
    // A service argument failure that names no tool option is a save failure.
    doThrow(new IllegalArgumentException("uploadId is mandatory")).when(siteLayoutService)
            .updateSiteAndPermissions(eq(SITE_KEY), any(), any(), eq("john"));
    // Rethrown as IllegalStateException, so the exception class changes along with the text.
    assertEquals("could not be saved: site",
                 refusal(IllegalStateException.class,
                         () -> tool.updateSite(5L, "New", null, null, null, null, null, "u1", null)));
    verify(uploadService, times(5)).removeUploadResource("u1");
  }

  /**
   * Space, user, template and space public sites are refused for update and
   * deletion, even to a caller who can edit them.
   */
  @Test
  public void updateAndDeleteRefuseTheSitesTheAdministrationDoesNotList() throws Exception {
    PortalConfig spaceSite = site(PortalConfig.GROUP_TYPE, "/spaces/marketing", "Marketing");
    PortalConfig userSite = site(PortalConfig.USER_TYPE, "john", "John");
    PortalConfig templateSite = site("portal_template", "basic", "Basic");
    PortalConfig publicSite = site(PortalConfig.PORTAL_TYPE, "marketing-public", "Marketing");
    // The property alone turns an ordinary portal site into a space public site for the tool.
    publicSite.setProperty("IS_SPACE_PUBLIC_SITE", "true");

    when(siteLayoutService.getSite(1L, "john")).thenReturn(spaceSite);
    when(siteLayoutService.getSite(2L, "john")).thenReturn(userSite);
    when(siteLayoutService.getSite(3L, "john")).thenReturn(templateSite);
    when(siteLayoutService.getSite(4L, "john")).thenReturn(publicSite);
    // Edit rights are granted on every key, so the site kind alone can cause the refusal.
    when(aclService.canEditSite(any(SiteKey.class), eq("john"))).thenReturn(true);

    // Each id is tried for update and delete; the third assertEquals argument reports the failing
    // id.
    for (long id : new long[] { 1L, 2L, 3L, 4L }) {
      assertEquals("cannot be updated: site",
                   refusal(() -> tool.updateSite(id, "New", null, null, null, null, null, null, null)),
                   String.valueOf(id));
      assertEquals("cannot be deleted: site",
                   refusal(() -> {
                     tool.deleteSite(id);
                     return null;
                   }),
                   String.valueOf(id));
    }

    verify(siteLayoutService, never()).updateSiteAndPermissions(any(), any(), any(), any());
    verify(siteLayoutService, never()).deleteSite(any(), any());
  }

  /**
   * Missing, unreadable, uneditable, draft and non removable sites are
   * refused; only an unexpected failure of the service is warned.
   */
  @Test
  public void deleteSiteRefusesWhatTheSitesAdministrationNeverOffers() throws Exception {
    PortalConfig site = site(PortalConfig.PORTAL_TYPE, "test", "Test");
    PortalConfig platformSite = site(PortalConfig.PORTAL_TYPE, "test", "Test");
    // Same key as the removable site but not removable.
    platformSite.setRemovable(false);

    when(siteLayoutService.getSite(5L, "john")).thenReturn(site);
    when(siteLayoutService.getSite(6L, "john")).thenReturn(platformSite);
    // A draft site is reported as a missing site.
    when(siteLayoutService.getSite(9L, "john"))
                                               .thenReturn(new PortalConfig(PortalConfig.DRAFT, "portal_test_draft_john", "draft_9"));
    when(siteLayoutService.getSite(1L, "john")).thenThrow(new ObjectNotFoundException("internal detail"));
    when(siteLayoutService.getSite(2L, "john")).thenThrow(new IllegalAccessException("internal detail"));

    // A missing site id is refused.
    assertEquals("value is not accepted for site_id", refusal(() -> {
      // A null id is refused as an argument before any lookup.
      tool.deleteSite(null);
      return null;
    }));

    assertEquals("does not exist: site", refusal(ObjectNotFoundException.class, () -> {
      tool.deleteSite(1L);
      return null;
    }));
    // A site the caller cannot read is not allowed.
    assertEquals("not allowed: site", refusal(IllegalAccessException.class, () -> {
      tool.deleteSite(2L);
      return null;
    }));
    assertEquals("does not exist: site", refusal(ObjectNotFoundException.class, () -> {
      tool.deleteSite(9L);
      return null;
    }));
    // A readable site the caller cannot edit is not allowed.
    assertEquals("not allowed: site", refusal(IllegalAccessException.class, () -> {
      tool.deleteSite(5L);
      return null;
    }));
    when(aclService.canEditSite(SITE_KEY, "john")).thenReturn(true);
    // A site that is not removable cannot be deleted.
    assertEquals("cannot be deleted: site", refusal(() -> {
      tool.deleteSite(6L);
      return null;
    }));

    // None of the refusals above reached deleteSite.
    verify(siteLayoutService, never()).deleteSite(any(), any());
    // The accepted delete passes the site key and the user id.
    asUser(() -> {
      tool.deleteSite(5L);
      return null;
    });
    verify(siteLayoutService).deleteSite(SITE_KEY, "john");

    // Refusals of the service itself are passed on without a warning.
    doThrow(new IllegalAccessException("internal detail")).when(siteLayoutService)
            .deleteSite(SITE_KEY, "john");
    assertEquals("not allowed: site", refusal(IllegalAccessException.class, () -> {
      tool.deleteSite(5L);
      return null;
    }));
    doThrow(new ObjectNotFoundException("internal detail")).when(siteLayoutService)
            .deleteSite(SITE_KEY, "john");
    assertEquals("does not exist: site", refusal(ObjectNotFoundException.class, () -> {
      tool.deleteSite(5L);
      return null;
    }));
    assertEquals(List.of(), warnings());

    // An engine failure is the service complaining, and is logged.
    doThrow(new IllegalStateException("engine detail")).when(siteLayoutService)
            .deleteSite(SITE_KEY, "john");
    assertEquals("could not be deleted: site", refusal(IllegalStateException.class, () -> {
      tool.deleteSite(5L);
      return null;
    }));
    // The engine failure is the one warning, with the key and the user.
    assertEquals(List.of("Site " + SITE_KEY + " could not be deleted by john"), warnings());
  }

  @Test
  public void listLayoutApplicationsIsDescribedInTheUserLanguage() {
    // One catalog entry returned by the description service, expected back unchanged.
    List<LayoutApplicationEntry> expected = List.of(new LayoutApplicationEntry(10L,
                                                                               "content/NewsListView",
                                                                               "News",
                                                                               null,
                                                                               "Content",
                                                                               false,
                                                                               null));
    // mockStatic is scoped to the try, so the user locale stub ends with this block.
    try (MockedStatic<LocaleContextInfoUtils> locales = mockStatic(LocaleContextInfoUtils.class)) {
      locales.when(() -> LocaleContextInfoUtils.getUserLocale("john")).thenReturn(Locale.FRENCH);
      // The language comes from the user's locale, not the server default.
      when(descriptionService.describeApplications(2L, "news", "john", Locale.FRENCH)).thenReturn(expected);
      assertEquals(expected, asUser(() -> tool.listLayoutApplications(2L, "news")));
    }
  }

  @Test
  public void setSiteLayoutBuildsTheDraftFromTheLiveLayoutOnTheFirstWrite() throws Exception {
    PortalConfig site = editableSite();
    SiteKey draftKey = SiteKey.draft("portal_test_draft_john");
    LayoutModel layout = siteLayout();
    // An empty topbar; it is the third layout part given to setSiteLayout below.
    SiteContainerDescription topbar = new SiteContainerDescription(null, null, null, null);

    // No draft exists on the first read; the second read finds the one just
    // created.
    when(draftService.getDraftSiteKey(5L, "john")).thenReturn(null, draftKey);
    // The four layout parts are grouped in one update. With no draft yet, the change is computed
    // on the live site with the true flag, the user's French locale and an image consumption.
    when(descriptionService.toSiteLayout(eq(new SiteLayoutUpdate(null, null, List.of(topbar), null)),
                                         eq(site),
                                         eq(true),
                                         eq("john"),
                                         eq(Locale.FRENCH),
                                         any()))
                                                 .thenReturn(layout);
    // The draft is created for the user only once the change is computed.
    when(draftService.createDraftSite(site, "john")).thenReturn(draftKey);
    PortalConfig draftSite = new PortalConfig(PortalConfig.DRAFT, "portal_test_draft_john", "draft_9");
    draftSite.setPortalLayout(new Container("draft"));
    when(siteLayoutService.getSite(draftKey, "john")).thenReturn(draftSite);
    // The answer is built from the draft just written.
    SiteDescription expected = describedSite(site, draftSite);

    // asUserInFrench makes LocaleContextInfoUtils answer French for the user.
    assertEquals(expected, asUserInFrench(() -> tool.setSiteLayout(5L, null, null, List.of(topbar), null)));

    // The draft is saved with the portal's site layout template.
    ArgumentCaptor<PortalConfig> saved = forClass(PortalConfig.class);
    // The draft is written with false as third argument, as for every draft write in these tests.
    verify(siteLayoutService).updateSiteLayout(eq(draftKey), saved.capture(), eq(false), eq("john"));
    assertEquals("system:/groovy/portal/webui/container/UISiteLayout.gtmpl",
                 saved.getValue().getPortalLayout().getTemplate());
    // The draft is created for the caller.
    verify(draftService).createDraftSite(site, "john");
  }

  @Test
  public void setSiteLayoutWritesTheExistingDraftTheRevisionNames() throws Exception {
    PortalConfig site = editableSite();
    PortalConfig draftSite = new PortalConfig(PortalConfig.DRAFT, "portal_test_draft_john", "draft_9");
    draftSite.setPortalLayout(new Container("draft"));
    when(draftService.getDraftSiteKey(5L, "john")).thenReturn(draftSite.getSiteKey());
    when(siteLayoutService.getSite(draftSite.getSiteKey(), "john")).thenReturn(draftSite);
    SiteContainerDescription left = new SiteContainerDescription("12", null, null, null);
    when(descriptionService.toSiteLayout(any(), any(), anyBoolean(), any(), any(), any())).thenReturn(siteLayout());
    SiteDescription expected = describedSite(site, draftSite);

    assertEquals(expected, asUserInFrench(() -> tool.setSiteLayout(5L, left, null, null, null)));

    // The update is computed on the draft site itself, with the false flag.
    verify(descriptionService).toSiteLayout(eq(new SiteLayoutUpdate(left, null, null, null)),
                                            eq(draftSite),
                                            eq(false),
                                            eq("john"),
                                            eq(Locale.FRENCH),
                                            any());
    verify(siteLayoutService).updateSiteLayout(eq(draftSite.getSiteKey()), any(PortalConfig.class), eq(false), eq("john"));
    verify(draftService, never()).createDraftSite(any(), any());
  }

  @Test
  public void setSiteLayoutRefusalsCarryTheFixedTexts() throws Exception {
    assertEquals("value is not accepted for site_id", refusal(() -> tool.setSiteLayout(0L, null, null, null, null)));

    when(siteLayoutService.getSite(1L, "john")).thenThrow(new ObjectNotFoundException("internal detail"));
    assertEquals("does not exist: site",
                 refusal(ObjectNotFoundException.class, () -> tool.setSiteLayout(1L, null, null, null, null)));

    PortalConfig site = site("portal", "test", "Test");
    when(siteLayoutService.getSite(5L, "john")).thenReturn(site);

    when(aclService.canEditSite(SITE_KEY, "john")).thenReturn(false);
    assertEquals("not allowed: site",
                 refusal(IllegalAccessException.class, () -> tool.setSiteLayout(5L, null, null, null, null)));

    // Refused before the update is computed.
    verify(descriptionService, never()).toSiteLayout(any(), any(), anyBoolean(), any(), any(), any());
    when(aclService.canEditSite(SITE_KEY, "john")).thenReturn(true);

    when(draftService.getDraftSiteKey(5L, "john")).thenReturn(null);
    SiteLayoutUpdate update = new SiteLayoutUpdate(null, null, null, null);
    // Refusal texts of the description service are already fixed texts and pass through unchanged.
    when(descriptionService.toSiteLayout(eq(update), eq(site), eq(true), eq("john"), eq(Locale.FRENCH), any()))
                                                                                                                 .thenThrow(new IllegalArgumentException("value is not accepted for options.width"));
    assertEquals("value is not accepted for options.width",
                 refusalInFrench(IllegalArgumentException.class, () -> tool.setSiteLayout(5L, null, null, null, null)));
    doThrow(new IllegalAccessException("not allowed: site layout holds elements you cannot see; adjust it with "
        + "move_layout_application, set_layout_styles and set_layout_visibility")).when(descriptionService).toSiteLayout(eq(update),
                                                                                                                         eq(site),
                                                                                                                         eq(true),
                                                                                                                         eq("john"),
                                                                                                                         eq(Locale.FRENCH),
                                                                                                                         any());
    assertEquals("not allowed: site layout holds elements you cannot see; adjust it with "
        + "move_layout_application, set_layout_styles and set_layout_visibility",
                 refusalInFrench(IllegalAccessException.class, () -> tool.setSiteLayout(5L, null, null, null, null)));
    // No draft is created while the change itself is refused.
    verify(draftService, never()).createDraftSite(any(), any());

    doReturn(siteLayout()).when(descriptionService).toSiteLayout(eq(update), eq(site), eq(true), eq("john"), eq(Locale.FRENCH), any());
    SiteKey draftKey = SiteKey.draft("portal_test_draft_john");
    when(draftService.createDraftSite(site, "john")).thenReturn(draftKey);
    // Save failures are mapped by their text: an unknown text is a save failure, the outdated code
    // below a conflict.
    doThrow(new IllegalStateException("Can't find uploaded resource with id : 7d2")).when(siteLayoutService)
                                                                                    .updateSiteLayout(eq(draftKey),
                                                                                                      any(),
                                                                                                      eq(false),
                                                                                                      eq("john"));
    assertEquals("could not be saved: site layout",
                 refusalInFrench(IllegalStateException.class, () -> tool.setSiteLayout(5L, null, null, null, null)));
    doThrow(new IllegalStateException("layout.siteOutdatedError")).when(siteLayoutService)
                                                                  .updateSiteLayout(eq(draftKey),
                                                                                    any(),
                                                                                    eq(false),
                                                                                    eq("john"));
    assertEquals("layout outdated, re-read it",
                 refusalInFrench(IllegalStateException.class, () -> tool.setSiteLayout(5L, null, null, null, null)));
    // A style validator failure, whose text starts with "Invalid css value input" as in
    // LayoutStyleValidator, becomes a fixed styling refusal that drops the offending value.
    doThrow(new IllegalArgumentException("Invalid css value input javascript:alert(1)")).when(siteLayoutService)
                                                                                       .updateSiteLayout(eq(draftKey),
                                                                                                         any(),
                                                                                                         eq(false),
                                                                                                         eq("john"));
    assertEquals("value is not accepted for styling",
                 refusalInFrench(IllegalArgumentException.class, () -> tool.setSiteLayout(5L, null, null, null, null)));
    doThrow(new IllegalAccessException("internal detail")).when(siteLayoutService).updateSiteLayout(eq(draftKey),
                                                                                                    any(),
                                                                                                    eq(false),
                                                                                                    eq("john"));
    assertEquals("not allowed: site",
                 refusalInFrench(IllegalAccessException.class, () -> tool.setSiteLayout(5L, null, null, null, null)));
    doThrow(new ObjectNotFoundException("internal detail")).when(siteLayoutService).updateSiteLayout(eq(draftKey),
                                                                                                     any(),
                                                                                                     eq(false),
                                                                                                     eq("john"));
    assertEquals("does not exist: site",
                 refusalInFrench(ObjectNotFoundException.class, () -> tool.setSiteLayout(5L, null, null, null, null)));
  }

  @Test
  public void publishLayoutPublishesTheDraftAndAnswersThePublishedSite() throws Exception {
    PortalConfig site = editableSite();
    SiteDescription expected = describedSite(site);

    assertEquals(expected, asUser(() -> tool.publishLayout(5L, null)));

    verify(draftService).publishSite(site, "john");
    // Each failure of publishSite below maps to its own text.
    doThrow(new ObjectNotFoundException("no draft")).when(draftService).publishSite(site, "john");
    assertEquals("does not exist: draft", refusal(ObjectNotFoundException.class, () -> tool.publishLayout(5L, null)));
    doThrow(new IllegalAccessException("internal detail")).when(draftService).publishSite(site, "john");
    assertEquals("not allowed: site", refusal(IllegalAccessException.class, () -> tool.publishLayout(5L, null)));
    doThrow(new IllegalStateException("Application wasn't found with state x")).when(draftService).publishSite(site, "john");
    assertEquals("could not be published: site layout", refusal(IllegalStateException.class, () -> tool.publishLayout(5L, null)));
    doThrow(new IllegalStateException("layout.siteOutdatedError")).when(draftService).publishSite(site, "john");
    assertEquals("layout outdated, re-read it", refusal(IllegalStateException.class, () -> tool.publishLayout(5L, null)));

    // Edit rights are checked before publishSite, so the count below stays at one success plus
    // four failures.
    when(aclService.canEditSite(SITE_KEY, "john")).thenReturn(false);
    assertEquals("not allowed: site", refusal(IllegalAccessException.class, () -> tool.publishLayout(5L, null)));
    assertEquals("value is not accepted for site_id", refusal(() -> tool.publishLayout(null, null)));
    verify(draftService, times(5)).publishSite(site, "john");
  }

  @Test
  public void discardLayoutDraftStartsAgainFromThePublishedLayout() throws Exception {
    PortalConfig site = editableSite();
    PortalConfig draftSite = new PortalConfig(PortalConfig.DRAFT, "portal_test_draft_john", "draft_10");
    draftSite.setPortalLayout(new Container("draft"));
    // Discarding answers the key of the fresh draft, which the answer then describes.
    when(draftService.discardDraftSite(site, "john")).thenReturn(draftSite.getSiteKey());
    when(draftService.getDraftSiteKey(5L, "john")).thenReturn(draftSite.getSiteKey());
    when(siteLayoutService.getSite(draftSite.getSiteKey(), "john")).thenReturn(draftSite);
    SiteDescription expected = describedSite(site, draftSite);

    assertEquals(expected, asUser(() -> tool.discardLayoutDraft(5L, null)));

    doThrow(new ObjectNotFoundException("no draft")).when(draftService).discardDraftSite(site, "john");
    assertEquals("does not exist: draft", refusal(ObjectNotFoundException.class, () -> tool.discardLayoutDraft(5L, null)));
    doThrow(new IllegalStateException("engine detail")).when(draftService).discardDraftSite(site, "john");
    assertEquals("could not be saved: site layout",
                 refusal(IllegalStateException.class, () -> tool.discardLayoutDraft(5L, null)));

    when(aclService.canEditSite(SITE_KEY, "john")).thenReturn(false);
    assertEquals("not allowed: site", refusal(IllegalAccessException.class, () -> tool.discardLayoutDraft(5L, null)));
    // One success and two failures; the refused user never reaches discardDraftSite.
    verify(draftService, times(3)).discardDraftSite(site, "john");
  }

  @Test
  public void setPageLayoutBuildsTheDraftFromTheLivePageOnTheFirstWrite() throws Exception {
    editablePage();

    when(draftService.findLiveNodeId(PAGE_KEY, "john")).thenReturn(11L);
    // No draft on the first lookup; the created one on the second, when the answer is described.
    when(draftService.getDraftPageKey(11L, "john")).thenReturn(null, DRAFT_KEY);
    org.exoplatform.portal.config.model.Page stored = new org.exoplatform.portal.config.model.Page("live");
    // Without a draft, the live page is read through the one argument getPageLayout, with no user
    // filter.
    when(pageLayoutService.getPageLayout(PAGE_KEY)).thenReturn(stored);
    List<SectionDescription> sections = List.of(new SectionDescription(null, SectionType.DYNAMIC, 2, null, null, null, null, null));
    LayoutModel layout = pageLayout();
    // The change is computed on that live page with the user's locale and an image consumption.
    when(descriptionService.toPageLayout(eq(sections), eq(stored), eq("john"), eq(Locale.FRENCH), any())).thenReturn(layout);
    when(draftService.createDraftPage(11L, "john")).thenReturn(DRAFT_KEY);
    PageDescription expected = describedDraft();

    assertEquals(expected, asUserInFrench(() -> tool.setPageLayout(PAGE_KEY.format(), sections)));

    ArgumentCaptor<org.exoplatform.portal.config.model.Page> saved =
                                                                   ArgumentCaptor.forClass(org.exoplatform.portal.config.model.Page.class);
    // The draft is written by its formatted key; the first child of the saved page carries the
    // template from pageLayout().
    verify(pageLayoutService).updatePageLayout(eq(DRAFT_KEY.format()), saved.capture(), eq(false), eq("john"));
    assertEquals("system:/groovy/portal/webui/container/UIPageLayout.gtmpl",
                 ((Container) saved.getValue().getChildren().get(0)).getTemplate());
    // Exactly one draft is created for the live node and the user.
    verify(draftService, Mockito.times(1)).createDraftPage(11L, "john");
  }

  @Test
  public void setPageLayoutWritesTheExistingDraftTheRevisionNames() throws Exception {
    editablePage();

    when(draftService.findLiveNodeId(PAGE_KEY, "john")).thenReturn(11L);
    when(draftService.getDraftPageKey(11L, "john")).thenReturn(DRAFT_KEY);
    org.exoplatform.portal.config.model.Page stored = new org.exoplatform.portal.config.model.Page("draft");
    when(pageLayoutService.getPageLayout(DRAFT_KEY)).thenReturn(stored);
    List<SectionDescription> sections = List.of();
    when(descriptionService.toPageLayout(eq(sections), eq(stored), eq("john"), eq(Locale.FRENCH), any())).thenReturn(pageLayout());
    PageDescription expected = describedDraft();

    assertEquals(expected, asUserInFrench(() -> tool.setPageLayout(PAGE_KEY.format(), sections)));

    verify(pageLayoutService).updatePageLayout(eq(DRAFT_KEY.format()), any(org.exoplatform.portal.config.model.Page.class), eq(false), eq("john"));
    verify(draftService, Mockito.never()).createDraftPage(anyLong(), any());
  }

  @Test
  public void setPageLayoutRefusalsCarryTheFixedTexts() throws Exception {
    // a draft page addressed directly is refused as nonexistent, before any permission check
    List<SectionDescription> sections = List.of();
    // The draft page exists, so only its draft name can explain the refusals below.
    when(layoutService.getPage(DRAFT_KEY)).thenReturn(new Page());
    assertEquals("does not exist: page",
                 refusal(ObjectNotFoundException.class, () -> tool.setPageLayout(DRAFT_KEY.format(), sections)));
    assertEquals("does not exist: page",
                 refusal(ObjectNotFoundException.class, () -> tool.publishLayout(null, DRAFT_KEY.format())));
    assertEquals("does not exist: page",
                 refusal(ObjectNotFoundException.class, () -> tool.discardLayoutDraft(null, DRAFT_KEY.format())));
    verify(aclService, never()).canEditPage(DRAFT_KEY, "john");
    // getPage is not stubbed for the live page yet, so it answers null.
    assertEquals("does not exist: page",
                 refusal(ObjectNotFoundException.class, () -> tool.setPageLayout(PAGE_KEY.format(), sections)));
    when(layoutService.getPage(PAGE_KEY)).thenReturn(new Page());
    assertEquals("not allowed: page",
                 refusal(IllegalAccessException.class, () -> tool.setPageLayout(PAGE_KEY.format(), sections)));
    when(aclService.canEditPage(PAGE_KEY, "john")).thenReturn(true);
    // the page exists but is not part of any navigation yet
    when(draftService.findLiveNodeId(PAGE_KEY, "john")).thenReturn(null);
    // Editable but with no live node: there is no navigation item to hang a draft on.
    assertEquals("does not exist: navigation item",
                 refusal(ObjectNotFoundException.class, () -> tool.setPageLayout(PAGE_KEY.format(), sections)));
    verify(descriptionService, never()).toPageLayout(any(), any(), any(), any(), any());
    when(draftService.findLiveNodeId(PAGE_KEY, "john")).thenReturn(11L);
    Page stored = new Page("live");
    when(pageLayoutService.getPageLayout(PAGE_KEY)).thenReturn(stored);
    when(descriptionService.toPageLayout(eq(sections), eq(stored), eq("john"), eq(Locale.FRENCH), any())) // the description's refusal text is kept
        .thenThrow(new IllegalArgumentException("value is not accepted for columns"));
    assertEquals("value is not accepted for columns",
                 refusalInFrench(IllegalArgumentException.class, () -> tool.setPageLayout(PAGE_KEY.format(), sections)));
    verify(draftService, never()).createDraftPage(anyLong(), any()); // the draft is not written before the change is known to fit
    verify(pageLayoutService, never()).updatePageLayout(any(), any(), anyBoolean(), any());
    doReturn(pageLayout()).when(descriptionService).toPageLayout(eq(sections), eq(stored), eq("john"), eq(Locale.FRENCH), any());
    when(draftService.createDraftPage(11L, "john")).thenThrow(new IllegalAccessException("internal detail"));
    assertEquals("not allowed: navigation", // a refused draft creation is reported on the navigation
                 refusalInFrench(IllegalAccessException.class, () -> tool.setPageLayout(PAGE_KEY.format(), sections)));
    verify(pageLayoutService, never()).updatePageLayout(any(), any(), anyBoolean(), any()); // nothing is written before the draft exists
    doReturn(DRAFT_KEY).when(draftService).createDraftPage(11L, "john");
    // An argument failure from the engine becomes a fixed styling refusal.
    when(pageLayoutService.updatePageLayout(eq(DRAFT_KEY.format()), any(), eq(false), eq("john")))
        .thenThrow(new IllegalArgumentException("internal detail")); // a styling value the engine refuses
    assertEquals("value is not accepted for styling",
                 refusalInFrench(IllegalArgumentException.class, () -> tool.setPageLayout(PAGE_KEY.format(), sections)));
    doThrow(new IllegalStateException("layout.pageOutdatedError")) // a layout concurrently changed is a conflict, not a failed save
        .when(pageLayoutService).updatePageLayout(eq(DRAFT_KEY.format()), any(), eq(false), eq("john"));
    assertEquals("layout outdated, re-read it",
                 refusalInFrench(IllegalStateException.class, () -> tool.setPageLayout(PAGE_KEY.format(), sections)));
    doThrow(new IllegalStateException("engine detail")) // any other write failure, whatever it leaks
        .when(pageLayoutService).updatePageLayout(eq(DRAFT_KEY.format()), any(), eq(false), eq("john"));
    assertEquals("could not be saved: page layout",
                 refusalInFrench(IllegalStateException.class, () -> tool.setPageLayout(PAGE_KEY.format(), sections)));
    doThrow(new IllegalAccessException("internal detail")) // a refused write
        .when(pageLayoutService).updatePageLayout(eq(DRAFT_KEY.format()), any(), eq(false), eq("john"));
    assertEquals("not allowed: page",
                 refusalInFrench(IllegalAccessException.class, () -> tool.setPageLayout(PAGE_KEY.format(), sections)));
  }

  @Test
  public void setLayoutStylesOnAPageBuildsTheDraftFromTheLivePageOnTheFirstWrite() throws Exception {
    editablePage();
    when(draftService.findLiveNodeId(PAGE_KEY, "john")).thenReturn(11L);
    when(draftService.getDraftPageKey(11L, "john")).thenReturn(null, DRAFT_KEY); // no draft yet, then the one just created
    Page stored = new Page("live");
    when(pageLayoutService.getPageLayout(PAGE_KEY)).thenReturn(stored);
    List<ElementStyling> elements = List.of(new ElementStyling("12", null, null));
    // Styles are computed on the live page, with an image consumption as fourth argument.
    when(descriptionService.toStyledPage(eq(elements), eq(stored), eq("john"), any())).thenReturn(pageLayout());
    when(draftService.createDraftPage(11L, "john")).thenReturn(DRAFT_KEY);
    PageDescription expected = describedDraft();

    assertEquals(expected, asUser(() -> tool.setLayoutStyles(null, PAGE_KEY.format(), elements)));

    ArgumentCaptor<Page> saved = ArgumentCaptor.forClass(Page.class);
    verify(pageLayoutService).updatePageLayout(eq(DRAFT_KEY.format()), saved.capture(), eq(false), eq("john"));
    assertEquals("system:/groovy/portal/webui/container/UIPageLayout.gtmpl", // the page's layout container, not a portal one
                 ((Container) saved.getValue().getChildren().get(0)).getTemplate());
    verify(draftService).createDraftPage(11L, "john");
  }

  @Test
  public void firstPageWriteKeepsTheWindowsTheEditorsDraftClonedWithTheirPreferences() throws Exception {
    editablePage();
    when(draftService.findLiveNodeId(PAGE_KEY, "john")).thenReturn(11L);
    when(draftService.getDraftPageKey(11L, "john")).thenReturn(null, DRAFT_KEY);
    // The live page holds section s1 with window w1.
    Page stored = pageWithOneWindow("live", "s1", "w1");
    when(pageLayoutService.getPageLayout(PAGE_KEY)).thenReturn(stored);
    when(pageLayoutService.getPageLayout(DRAFT_KEY)).thenReturn(pageWithOneWindow("draft", "ds1", "dw1")); // the draft as cloned, with its own ids
    List<ElementStyling> elements = List.of(new ElementStyling("s1", null, null));
    // The restyled layout is the live page itself, still carrying the live ids s1 and w1.
    when(descriptionService.toStyledPage(eq(elements), eq(stored), eq("john"), any()))
        .thenAnswer(i -> new LayoutModel(stored));
    when(draftService.createDraftPage(11L, "john")).thenReturn(DRAFT_KEY);

    describedDraft();
    asUser(() -> tool.setLayoutStyles(null, PAGE_KEY.format(), elements));

    ArgumentCaptor<Page> saved = ArgumentCaptor.forClass(Page.class);
    verify(pageLayoutService).updatePageLayout(eq(DRAFT_KEY.format()), saved.capture(), eq(false), eq("john"));
    Container section = (Container) saved.getValue().getChildren().get(0); // restyled on top of the draft's preferences
    // The saved section carries the draft's id ds1, not the live s1.
    assertEquals("ds1", section.getStorageId());
    Application window = (Application) section.getChildren().get(0); // both the window's and its state's ids
    assertEquals("dw1", window.getStorageId());
    // The application state carries the draft's id too, so the draft window keeps its preferences.
    assertEquals("dw1", ((PersistentApplicationState) window.getState()).getStorageId());
  }

  @Test
  public void firstPageWriteIsRefusedAsOutdatedWhenTheLivePageChangedBeforeTheDraftWasCloned() throws Exception {
    editablePage();
    when(draftService.findLiveNodeId(PAGE_KEY, "john")).thenReturn(11L);
    when(draftService.getDraftPageKey(11L, "john")).thenReturn(null);
    Page stored = pageWithOneWindow("live", "s1", "w1");
    // The first read of the live page shows w1; every later read shows w2, as if the page had been
    // republished during the write.
    when(pageLayoutService.getPageLayout(PAGE_KEY)).thenReturn(stored, pageWithOneWindow("live", "s1", "w2"));
    // The draft was cloned from that newer page.
    when(pageLayoutService.getPageLayout(DRAFT_KEY)).thenReturn(pageWithOneWindow("draft", "ds1", "dw2"));
    List<ElementStyling> elements = List.of(new ElementStyling("s1", null, null));
    when(descriptionService.toStyledPage(eq(elements), eq(stored), eq("john"), any()))
        .thenAnswer(i -> new LayoutModel(stored));
    when(draftService.createDraftPage(11L, "john")).thenReturn(DRAFT_KEY);

    assertEquals("layout outdated, re-read it",
                 refusal(IllegalStateException.class, () -> tool.setLayoutStyles(null, PAGE_KEY.format(), elements)));
    // Refused before any write.
    verify(pageLayoutService, never()).updatePageLayout(any(), any(), anyBoolean(), any());
  }

  @Test
  public void setLayoutStylesOnAPageWritesTheExistingDraftTheRevisionNames() throws Exception {
    editablePage();
    when(draftService.findLiveNodeId(PAGE_KEY, "john")).thenReturn(11L);
    when(draftService.getDraftPageKey(11L, "john")).thenReturn(DRAFT_KEY); // the editor already has one
    Page stored = new Page("draft");
    when(pageLayoutService.getPageLayout(DRAFT_KEY)).thenReturn(stored);
    List<ElementStyling> elements = List.of(new ElementStyling("12", null, null));
    when(descriptionService.toStyledPage(eq(elements), eq(stored), eq("john"), any())).thenReturn(pageLayout());
    PageDescription expected = describedDraft();

    assertEquals(expected, asUser(() -> tool.setLayoutStyles(null, PAGE_KEY.format(), elements)));

    verify(pageLayoutService).updatePageLayout(eq(DRAFT_KEY.format()), any(Page.class), eq(false), eq("john")); // the draft, not the live page
    verify(draftService, never()).createDraftPage(anyLong(), any());
  }

  @Test
  public void setLayoutStylesOnASiteBuildsTheDraftFromTheLiveLayoutOnTheFirstWrite() throws Exception {
    PortalConfig site = editableSite();
    SiteKey draftKey = SiteKey.draft("portal_test_draft_john");
    List<ElementStyling> elements = List.of(new ElementStyling("12", null, null));
    when(draftService.getDraftSiteKey(5L, "john")).thenReturn(null, draftKey);
    // The live site is styled with the true flag, since no draft exists yet.
    when(descriptionService.toStyledSite(eq(elements), eq(site), eq(true), eq("john"), any())).thenReturn(siteLayout());
    when(draftService.createDraftSite(site, "john")).thenReturn(draftKey);
    PortalConfig draftSite = new PortalConfig(PortalConfig.DRAFT, "portal_test_draft_john", "draft_9");
    draftSite.setPortalLayout(new Container("draft"));
    when(siteLayoutService.getSite(draftKey, "john")).thenReturn(draftSite);
    SiteDescription expected = describedSite(site, draftSite);

    assertEquals(expected, asUser(() -> tool.setLayoutStyles(5L, null, elements)));

    verify(siteLayoutService).updateSiteLayout(eq(draftKey), any(PortalConfig.class), eq(false), eq("john"));
    verify(draftService).createDraftSite(site, "john");
  }

  @Test
  public void setLayoutStylesOnASiteWritesTheExistingDraftTheRevisionNames() throws Exception {
    PortalConfig site = editableSite();
    PortalConfig draftSite = new PortalConfig(PortalConfig.DRAFT, "portal_test_draft_john", "draft_9");
    draftSite.setPortalLayout(new Container("draft"));
    when(draftService.getDraftSiteKey(5L, "john")).thenReturn(draftSite.getSiteKey());
    when(siteLayoutService.getSite(draftSite.getSiteKey(), "john")).thenReturn(draftSite);
    List<ElementStyling> elements = List.of(new ElementStyling("12", null, null));
    when(descriptionService.toStyledSite(eq(elements), eq(draftSite), eq(false), eq("john"), any())).thenReturn(siteLayout());
    SiteDescription expected = describedSite(site, draftSite);

    assertEquals(expected, asUser(() -> tool.setLayoutStyles(5L, null, elements)));

    verify(siteLayoutService).updateSiteLayout(eq(draftSite.getSiteKey()), any(PortalConfig.class), eq(false), eq("john"));
    verify(draftService, never()).createDraftSite(any(), any());
  }

  @Test
  public void setLayoutStylesRefusalsCarryTheFixedTexts() throws Exception {
    // The same ElementStyling type as imported, written with its full name.
    var elements = List.<io.melbetro.layout.model.ElementStyling> of(new io.melbetro.layout.model.ElementStyling("12", null, null));

    // Exactly one target
    assertEquals("value is not accepted for page_ref",
                 refusal(() -> tool.setLayoutStyles(5L, PAGE_KEY.format(), elements)));
    // Neither a site nor a page: refused for site_id.
    assertEquals("value is not accepted for site_id", refusal(() -> tool.setLayoutStyles(null, null, elements)));
    // A reference made only of spaces counts as absent
    assertEquals("value is not accepted for page_ref", refusal(() -> tool.setLayoutStyles(null, " ", elements)));

    // Not allowed: page
    when(layoutService.getPage(PAGE_KEY)).thenReturn(new org.exoplatform.portal.config.model.Page());
    assertEquals("not allowed: page",
                 refusal(IllegalAccessException.class, () -> tool.setLayoutStyles(null, PAGE_KEY.format(), elements)));

    // ... editable by John
    when(aclService.canEditPage(PAGE_KEY, "john")).thenReturn(true);
    // ... but without a live navigation node
    when(draftService.findLiveNodeId(PAGE_KEY, "john")).thenReturn(null);
    assertEquals("does not exist: navigation item",
                 refusal(ObjectNotFoundException.class, () -> tool.setLayoutStyles(null, PAGE_KEY.format(), elements)));
    // The elements are not resolved when the navigation item is unknown.
    verify(descriptionService, never()).toStyledPage(any(), any(), any(), any());
    when(draftService.findLiveNodeId(PAGE_KEY, "john")).thenReturn(11L);

    var page = new org.exoplatform.portal.config.model.Page("live");
    when(pageLayoutService.getPageLayout(PAGE_KEY)).thenReturn(page);

    // An element unknown on this page
    when(descriptionService.toStyledPage(eq(elements), eq(page), eq("john"), any()))
             .thenThrow(new ObjectNotFoundException("does not exist: element"));
    // The description's own refusal text passes through.
    assertEquals("does not exist: element",
                 refusal(ObjectNotFoundException.class, () -> tool.setLayoutStyles(null, PAGE_KEY.format(), elements)));

    // A style value not accepted
    doThrow(new IllegalArgumentException("value is not accepted for styling.border"))
             .when(descriptionService)
             .toStyledPage(eq(elements), eq(page), eq("john"), any());
    assertEquals("value is not accepted for styling.border",
                 refusal(IllegalArgumentException.class, () -> tool.setLayoutStyles(null, PAGE_KEY.format(), elements)));
    // Refused changes create no draft and write nothing.
    verify(draftService, never()).createDraftPage(anyLong(), any());
    verify(pageLayoutService, never()).updatePageLayout(any(), any(), anyBoolean(), any());

    // Draft page creation not allowed, its internal detail never conveyed
    doReturn(pageLayout()).when(descriptionService).toStyledPage(eq(elements), eq(page), eq("john"), any());
    when(draftService.createDraftPage(11L, "john")).thenThrow(new IllegalAccessException("internal detail"));
    // A refused draft creation is reported on the navigation, with a fixed text.
    assertEquals("not allowed: navigation",
                 refusal(IllegalAccessException.class, () -> tool.setLayoutStyles(null, PAGE_KEY.format(), elements)));

    doReturn(DRAFT_KEY).when(draftService).createDraftPage(11L, "john");
    // ... lost the race to a layout saved just before
    doThrow(new IllegalStateException("layout.pageOutdatedError"))
             .when(pageLayoutService)
             .updatePageLayout(eq(DRAFT_KEY.format()), any(), eq(false), eq("john"));
    assertEquals("layout outdated, re-read it",
                 refusal(IllegalStateException.class, () -> tool.setLayoutStyles(null, PAGE_KEY.format(), elements)));

    // ---- KO : site ----
    // Unknown site id
    when(siteLayoutService.getSite(1L, "john")).thenThrow(new ObjectNotFoundException("internal detail"));
    // The site branch starts with an unknown site id.
    assertEquals("does not exist: site", refusal(ObjectNotFoundException.class, () -> tool.setLayoutStyles(1L, null, elements)));
    var site = site("portal", "test", "Test");
    when(siteLayoutService.getSite(5L, "john")).thenReturn(site);

    // ... not editable by John
    when(aclService.canEditSite(SITE_KEY, "john")).thenReturn(false);
    assertEquals("not allowed: site", refusal(IllegalAccessException.class, () -> tool.setLayoutStyles(5L, null, elements)));
    // Refused before the elements are resolved.
    verify(descriptionService, never()).toStyledSite(any(), any(), anyBoolean(), any(), any());

    // ... editable by John, without a draft yet
    when(aclService.canEditSite(SITE_KEY, "john")).thenReturn(true);
    when(draftService.getDraftSiteKey(5L, "john")).thenReturn(null);
    // A style value not accepted
    when(descriptionService.toStyledSite(eq(elements), eq(site), eq(true), eq("john"), any()))
             .thenThrow(new IllegalArgumentException("value is not accepted for styling.border"));
    assertEquals("value is not accepted for styling.border",
                 refusal(IllegalArgumentException.class, () -> tool.setLayoutStyles(5L, null, elements)));
    // A refused style creates no site draft and writes nothing.
    verify(draftService, never()).createDraftSite(any(), any());
    verify(siteLayoutService, never()).updateSiteLayout(any(), any(), anyBoolean(), any());

    var draftKey = SiteKey.draft("portal_test_draft_john");
    doReturn(siteLayout()).when(descriptionService).toStyledSite(eq(elements), eq(site), eq(true), eq("john"), any());
    when(draftService.createDraftSite(site, "john")).thenReturn(draftKey);
    doThrow(new IllegalArgumentException("Invalid css value input javascript:alert(1)"))
             .when(siteLayoutService)
             .updateSiteLayout(eq(draftKey), any(), eq(false), eq("john"));
    // The raw validation message is replaced by a fixed text
    assertEquals("value is not accepted for styling",
                 refusal(IllegalArgumentException.class, () -> tool.setLayoutStyles(5L, null, elements)));

    // A save failure, its internal detail never conveyed to the caller
    doThrow(new IllegalStateException("engine detail"))
              .when(siteLayoutService)
              .updateSiteLayout(eq(draftKey), any(), eq(false), eq("john"));
    // Any other write failure is a save failure.
    assertEquals("could not be saved: site layout",
                 refusal(IllegalStateException.class, () -> tool.setLayoutStyles(5L, null, elements)));
  }

  @Test
  public void setLayoutVisibilityOnAPageBuildsTheDraftFromTheLivePageOnTheFirstWrite() throws Exception {
    editablePage();
    // ... without a draft yet
    when(draftService.findLiveNodeId(PAGE_KEY, "john")).thenReturn(11L);
    when(draftService.getDraftPageKey(11L, "john")).thenReturn(null, DRAFT_KEY);
    var page = new org.exoplatform.portal.config.model.Page("live");
    when(pageLayoutService.getPageLayout(PAGE_KEY)).thenReturn(page);

    // One element to hide on mobile
    var changes = List.<io.melbetro.layout.model.ElementDisplay> of(
                                                                 new io.melbetro.layout.model.ElementDisplay("12",
                                                                                 io.melbetro.layout.constant.DisplayMode.HIDE_MOBILE,
                                                                                 null));
    // toDisplayedPage takes only the changes, the stored page and the user.
    when(descriptionService.toDisplayedPage(changes, page, "john")).thenReturn(pageLayout());

    when(draftService.createDraftPage(11L, "john")).thenReturn(DRAFT_KEY);
    PageDescription expected = describedDraft();
    assertEquals(expected, asUser(() -> tool.setLayoutVisibility(null, PAGE_KEY.format(), changes)));
    // Saved to his draft, not to the live page
    var saved = ArgumentCaptor.forClass(Page.class);
    verify(pageLayoutService).updatePageLayout(eq(DRAFT_KEY.format()), saved.capture(), eq(false), eq("john"));
    assertEquals("system:/groovy/portal/webui/container/UIPageLayout.gtmpl",
                 ((Container) saved.getValue().getChildren().get(0)).getTemplate());
    verify(draftService).createDraftPage(11L, "john");
  }

  @Test
  public void setLayoutVisibilityOnAPageWritesTheExistingDraftTheRevisionNames() throws Exception {
    editablePage();
    when(draftService.findLiveNodeId(PAGE_KEY, "john")).thenReturn(11L);
    // ... with an existing draft
    when(draftService.getDraftPageKey(11L, "john")).thenReturn(DRAFT_KEY);
    var page = new org.exoplatform.portal.config.model.Page("draft");
    when(pageLayoutService.getPageLayout(DRAFT_KEY)).thenReturn(page);

    var changes = List.<io.melbetro.layout.model.ElementDisplay> of(
                                                                 new io.melbetro.layout.model.ElementDisplay("12",
                                                                                 io.melbetro.layout.constant.DisplayMode.BOTH,
                                                                                 null));
    when(descriptionService.toDisplayedPage(changes, page, "john")).thenReturn(pageLayout());

    PageDescription expected = describedDraft();
    assertEquals(expected, asUser(() -> tool.setLayoutVisibility(null, PAGE_KEY.format(), changes)));
    verify(pageLayoutService).updatePageLayout(eq(DRAFT_KEY.format()), any(Page.class), eq(false), eq("john"));
    verify(draftService, never()).createDraftPage(anyLong(), any());
  }

  @Test
  public void setLayoutVisibilityOnASiteBuildsTheDraftFromTheLiveLayoutOnTheFirstWrite() throws Exception {
    var site = editableSite();
    var draftKey = SiteKey.draft("portal_test_draft_john");
    var changes = List.<io.melbetro.layout.model.ElementDisplay> of(
                                                                 new io.melbetro.layout.model.ElementDisplay("12",
                                                                                 io.melbetro.layout.constant.DisplayMode.HIDE_MOBILE,
                                                                                 null));
    // ... without a draft yet
    when(draftService.getDraftSiteKey(5L, "john")).thenReturn(null, draftKey);
    // No draft: the live site, with the true flag.
    when(descriptionService.toDisplayedSite(changes, site, true, "john")).thenReturn(siteLayout());
    when(draftService.createDraftSite(site, "john")).thenReturn(draftKey);
    var draftSite = new PortalConfig(PortalConfig.DRAFT, "portal_test_draft_john", "draft_9");
    draftSite.setPortalLayout(new Container("draft"));
    when(siteLayoutService.getSite(draftKey, "john")).thenReturn(draftSite);
    var expected = describedSite(site, draftSite);
    assertEquals(expected, asUser(() -> tool.setLayoutVisibility(5L, null, changes)));
    verify(siteLayoutService).updateSiteLayout(eq(draftKey), any(PortalConfig.class), eq(false), eq("john"));
    verify(draftService).createDraftSite(site, "john");
  }

  @Test
  public void setLayoutVisibilityOnASiteWritesTheExistingDraftTheRevisionNames() throws Exception {
    var site = editableSite();
    var draftSite = new PortalConfig(PortalConfig.DRAFT, "portal_test_draft_john", "draft_9");
    draftSite.setPortalLayout(new Container("draft"));
    when(draftService.getDraftSiteKey(5L, "john")).thenReturn(draftSite.getSiteKey());
    when(siteLayoutService.getSite(draftSite.getSiteKey(), "john")).thenReturn(draftSite);
    var changes = List.<io.melbetro.layout.model.ElementDisplay> of(
                                                                 new io.melbetro.layout.model.ElementDisplay("12",
                                                                                 io.melbetro.layout.constant.DisplayMode.BOTH,
                                                                                 null));
    // The change is computed on the draft site.
    when(descriptionService.toDisplayedSite(changes, draftSite, false, "john")).thenReturn(siteLayout());
    var expected = describedSite(site, draftSite);
    assertEquals(expected, asUser(() -> tool.setLayoutVisibility(5L, null, changes)));
    verify(siteLayoutService).updateSiteLayout(eq(draftSite.getSiteKey()), any(PortalConfig.class), eq(false), eq("john"));
    verify(draftService, never()).createDraftSite(any(), any());
  }

  @Test
  public void setLayoutVisibilityRefusalsCarryTheFixedTexts() throws Exception {
    List<ElementDisplay> elements = List.of(new ElementDisplay("12", DisplayMode.HIDE_DESKTOP, null));

    // Both a site and a page: refused for page_ref.
    assertEquals("value is not accepted for page_ref", refusal(() -> tool.setLayoutVisibility(5L, PAGE_KEY.format(), elements)));

    assertEquals("value is not accepted for site_id", refusal(() -> tool.setLayoutVisibility(null, null, elements)));

    assertEquals("value is not accepted for page_ref", refusal(() -> tool.setLayoutVisibility(null, " ", elements)));

    // The ACL is checked before the navigation node is looked up.
    when(layoutService.getPage(PAGE_KEY)).thenReturn(new Page());
    assertEquals("not allowed: page", refusal(IllegalAccessException.class,
                                              () -> tool.setLayoutVisibility(null, PAGE_KEY.format(), elements)));

    when(aclService.canEditPage(PAGE_KEY, "john")).thenReturn(true);
    when(draftService.findLiveNodeId(PAGE_KEY, "john")).thenReturn(null);
    assertEquals("does not exist: navigation item",
                 refusal(ObjectNotFoundException.class, () -> tool.setLayoutVisibility(null, PAGE_KEY.format(), elements)));
    // The elements are not resolved when the navigation item is unknown.
    verify(descriptionService, never()).toDisplayedPage(any(), any(), any());

    when(draftService.findLiveNodeId(PAGE_KEY, "john")).thenReturn(11L);
    Page stored = new Page("live");
    when(pageLayoutService.getPageLayout(PAGE_KEY)).thenReturn(stored);
    // The two failures of the exception contract of the updater are rendered
    // apart, and the draft is never created for them.
    when(descriptionService.toDisplayedPage(elements, stored, "john")).thenThrow(new ObjectNotFoundException("does not exist: element"));
    // The description's element refusal passes through unchanged.
    assertEquals("does not exist: element",
                 refusal(ObjectNotFoundException.class, () -> tool.setLayoutVisibility(null, PAGE_KEY.format(), elements)));
    doThrow(new IllegalArgumentException("value is not accepted for display")).when(descriptionService)
                                                                              .toDisplayedPage(elements, stored, "john");
    assertEquals("value is not accepted for display",
                 refusal(IllegalArgumentException.class, () -> tool.setLayoutVisibility(null, PAGE_KEY.format(), elements)));
    // Neither refusal creates a draft or writes a layout.
    verify(draftService, never()).createDraftPage(anyLong(), any());
    verify(pageLayoutService, never()).updatePageLayout(any(), any(), anyBoolean(), any());

    doReturn(pageLayout()).when(descriptionService).toDisplayedPage(elements, stored, "john");
    when(draftService.createDraftPage(11L, "john")).thenThrow(new IllegalAccessException("internal detail"));
    // A refused draft creation is reported on the navigation.
    assertEquals("not allowed: navigation",
                 refusal(IllegalAccessException.class, () -> tool.setLayoutVisibility(null, PAGE_KEY.format(), elements)));

    doReturn(DRAFT_KEY).when(draftService).createDraftPage(11L, "john");
    doThrow(new IllegalStateException("layout.pageOutdatedError")).when(pageLayoutService).updatePageLayout(eq(DRAFT_KEY.format()),
                                                                                                           any(),
                                                                                                           eq(false),
                                                                                                           eq("john"));
    // A concurrent change is a conflict, not a failed save.
    assertEquals("layout outdated, re-read it",
                 refusal(IllegalStateException.class, () -> tool.setLayoutVisibility(null, PAGE_KEY.format(), elements)));

    when(siteLayoutService.getSite(1L, "john")).thenThrow(new ObjectNotFoundException("internal detail"));
    // The site branch: an unknown id first.
    assertEquals("does not exist: site", refusal(ObjectNotFoundException.class, () -> tool.setLayoutVisibility(1L, null, elements)));

    PortalConfig site = site("portal", "test", "Test");
    when(siteLayoutService.getSite(5L, "john")).thenReturn(site);
    when(aclService.canEditSite(SITE_KEY, "john")).thenReturn(false);
    // A site the user may not edit is refused before the elements are resolved.
    assertEquals("not allowed: site", refusal(IllegalAccessException.class, () -> tool.setLayoutVisibility(5L, null, elements)));
    verify(descriptionService, never()).toDisplayedSite(any(), any(), anyBoolean(), any());

    when(aclService.canEditSite(SITE_KEY, "john")).thenReturn(true);
    when(draftService.getDraftSiteKey(5L, "john")).thenReturn(null);
    when(descriptionService.toDisplayedSite(elements, site, true, "john")).thenThrow(new IllegalArgumentException("value is not accepted for display"));
    // The site refusal passes through and creates no draft.
    assertEquals("value is not accepted for display",
                 refusal(IllegalArgumentException.class, () -> tool.setLayoutVisibility(5L, null, elements)));
    verify(draftService, never()).createDraftSite(any(), any());
    verify(siteLayoutService, never()).updateSiteLayout(any(), any(), anyBoolean(), any());

    SiteKey draftKey = SiteKey.draft("portal_test_draft_john");
    doReturn(siteLayout()).when(descriptionService).toDisplayedSite(elements, site, true, "john");
    when(draftService.createDraftSite(site, "john")).thenReturn(draftKey);
    doThrow(new IllegalStateException("engine detail")).when(siteLayoutService).updateSiteLayout(eq(draftKey),
                                                                                                 any(),
                                                                                                 eq(false),
                                                                                                 eq("john"));
    // Any other write failure is a save failure.
    assertEquals("could not be saved: site layout",
                 refusal(IllegalStateException.class, () -> tool.setLayoutVisibility(5L, null, elements)));
  }

  @Test
  public void publishLayoutOnAPagePublishesTheRevisionsDraftAndAnswersThePublishedPage() throws Exception {
    // Both targets: refused for page_ref before anything is read.
    assertEquals("value is not accepted for page_ref", refusal(() -> tool.publishLayout(5L, PAGE_KEY.format())));

    // getPage is unstubbed, so the page is missing.
    assertEquals("does not exist: page",
                 refusal(ObjectNotFoundException.class, () -> tool.publishLayout(null, PAGE_KEY.format())));

    editablePage();
    when(draftService.findLiveNodeId(PAGE_KEY, "john")).thenReturn(11L);
    // No draft key, so the answer is the published page read with the user filter.
    when(draftService.getDraftPageKey(11L, "john")).thenReturn(null);
    ModelObject tree = new Container("published");
    PageDescription expected = mock(PageDescription.class);
    when(pageLayoutService.getPageLayout(PAGE_KEY, "john")).thenReturn(tree);
    when(descriptionService.toPageDescription(tree, PAGE_KEY.format(), LayoutVersion.PUBLISHED, "john")).thenReturn(expected);
    assertEquals(expected, asUser(() -> tool.publishLayout(null, PAGE_KEY.format())));
    // publishPage gets the live key, the live node id and the user.
    verify(draftService).publishPage(PAGE_KEY, 11L, "john");
    verify(draftService, never()).publishSite(any(), any());

    // Every refusal of the publishing contract is rendered apart.
    doThrow(new ObjectNotFoundException("no draft")).when(draftService).publishPage(PAGE_KEY, 11L, "john");
    assertEquals("does not exist: draft",
                 refusal(ObjectNotFoundException.class, () -> tool.publishLayout(null, PAGE_KEY.format())));

    doThrow(new IllegalAccessException("internal detail")).when(draftService).publishPage(PAGE_KEY, 11L, "john");
    assertEquals("not allowed: page",
                 refusal(IllegalAccessException.class, () -> tool.publishLayout(null, PAGE_KEY.format())));

    // An argument failure on publishing is a styling refusal.
    doThrow(new IllegalArgumentException("internal detail")).when(draftService).publishPage(PAGE_KEY, 11L, "john");
    assertEquals("value is not accepted for styling",
                 refusal(IllegalArgumentException.class, () -> tool.publishLayout(null, PAGE_KEY.format())));

    doThrow(new IllegalStateException("layout.pageOutdatedError")).when(draftService).publishPage(PAGE_KEY, 11L, "john");
    assertEquals("layout outdated, re-read it",
                 refusal(IllegalStateException.class, () -> tool.publishLayout(null, PAGE_KEY.format())));

    doThrow(new IllegalStateException("engine detail")).when(draftService).publishPage(PAGE_KEY, 11L, "john");
    assertEquals("could not be published: page layout",
                 refusal(IllegalStateException.class, () -> tool.publishLayout(null, PAGE_KEY.format())));

    // Edit right checked first: the count stays at one success plus five failures.
    when(aclService.canEditPage(PAGE_KEY, "john")).thenReturn(false);
    assertEquals("not allowed: page",
                 refusal(IllegalAccessException.class, () -> tool.publishLayout(null, PAGE_KEY.format())));

    verify(draftService, times(6)).publishPage(PAGE_KEY, 11L, "john");
  }

  @Test
  public void discardLayoutDraftOnAPageStartsAgainFromThePublishedPage() throws Exception {
    // Both targets: refused for page_ref.
    assertEquals("value is not accepted for page_ref", refusal(() -> tool.discardLayoutDraft(5L, PAGE_KEY.format())));

    editablePage();
    when(draftService.findLiveNodeId(PAGE_KEY, "john")).thenReturn(11L);
    // Discarding answers the fresh draft's key, and the answer describes it.
    when(draftService.discardDraftPage(PAGE_KEY, 11L, "john")).thenReturn(DRAFT_KEY);
    when(draftService.getDraftPageKey(11L, "john")).thenReturn(DRAFT_KEY);
    PageDescription expected = describedDraft();
    assertEquals(expected, asUser(() -> tool.discardLayoutDraft(null, PAGE_KEY.format())));
    verify(draftService, never()).discardDraftSite(any(), any());

    doThrow(new ObjectNotFoundException("no draft")).when(draftService).discardDraftPage(PAGE_KEY, 11L, "john");
    assertEquals("does not exist: draft",
                 refusal(ObjectNotFoundException.class, () -> tool.discardLayoutDraft(null, PAGE_KEY.format())));

    doThrow(new IllegalAccessException("internal detail")).when(draftService).discardDraftPage(PAGE_KEY, 11L, "john");
    assertEquals("not allowed: page",
                 refusal(IllegalAccessException.class, () -> tool.discardLayoutDraft(null, PAGE_KEY.format())));

    doThrow(new IllegalStateException("engine detail")).when(draftService).discardDraftPage(PAGE_KEY, 11L, "john");
    assertEquals("could not be saved: page layout",
                 refusal(IllegalStateException.class, () -> tool.discardLayoutDraft(null, PAGE_KEY.format())));

    // One success and three failures.
    verify(draftService, times(4)).discardDraftPage(PAGE_KEY, 11L, "john");
  }

  @Test
  public void moveLayoutApplicationOnAPageBuildsTheDraftAndAnswersTheWindowsIdInIt() throws Exception {
    editablePage();
    when(draftService.findLiveNodeId(PAGE_KEY, "john")).thenReturn(11L);
    when(draftService.getDraftPageKey(11L, "john")).thenReturn(null, DRAFT_KEY);
    Page stored = new Page("live");
    when(pageLayoutService.getPageLayout(PAGE_KEY)).thenReturn(stored);

    // The position is passed to toMovedPage untouched.
    ApplicationPosition position = new ApplicationPosition("20", null, 1, null, 1, null, null);
    // Indexes from the root of the written layout to the moved window.
    List<Integer> path = List.of(0, 0, 0, 0);
    when(descriptionService.toMovedPage("5", position, stored, "john")).thenReturn(new PlacedLayout(pageLayout(), path));
    when(draftService.createDraftPage(11L, "john")).thenReturn(DRAFT_KEY);
    Page draft = new Page("draft");
    when(pageLayoutService.getPageLayout(DRAFT_KEY)).thenReturn(draft);
    // The identifier comes back from the draft revision, at the path of the move.
    when(applicationSettingsService.atPath(draft, path)).thenReturn(new Application("77"));

    PageDescription expected = describedDraft();
    // The answer pairs the window's id in the draft, 77, with the draft's description.
    assertEquals(new ApplicationPlacement("77", expected), asUser(() -> tool.moveLayoutApplication(null,
                                                                                 PAGE_KEY.format(),
                                                                                 "5",
                                                                                 null,
                                                                                 position)));
    verify(draftService).createDraftPage(11L, "john");
    verify(pageLayoutService).updatePageLayout(eq(DRAFT_KEY.format()), any(Page.class), eq(false), eq("john"));
  }

  @Test
  public void moveLayoutApplicationPlacesACatalogApplicationOnTheExistingDraft() throws Exception {
    editablePage();
    when(draftService.findLiveNodeId(PAGE_KEY, "john")).thenReturn(11L);
    when(draftService.getDraftPageKey(11L, "john")).thenReturn(DRAFT_KEY);
    Page draft = new Page("draft");
    when(pageLayoutService.getPageLayout(DRAFT_KEY)).thenReturn(draft);

    ApplicationPosition position = new ApplicationPosition("30", null, 2, 1, null, null, null);
    // A catalog application given by its id, 10.
    ApplicationToPlace application = new ApplicationToPlace(10L, null);
    List<Integer> path = List.of(0, 1, 1, 0);
    // Placement is computed on the draft page directly, with an image consumption.
    when(descriptionService.toPlacedPage(eq(application), eq(position), eq(draft), eq("john"), any())).thenReturn(new PlacedLayout(pageLayout(),
                                                                                                                                  path));
    when(applicationSettingsService.atPath(draft, path)).thenReturn(new Application("78"));

    PageDescription expected = describedDraft();
    assertEquals(new ApplicationPlacement("78", expected), asUser(() -> tool.moveLayoutApplication(null,
                                                                                 PAGE_KEY.format(),
                                                                                 null,
                                                                                 application,
                                                                                 position)));
    verify(draftService, never()).createDraftPage(anyLong(), any());
    // Placing never goes through the move path.
    verify(descriptionService, never()).toMovedPage(any(), any(), any(), any());
  }

  @Test
  public void moveLayoutApplicationOnASiteBuildsTheDraftFromTheLiveLayout() throws Exception {
    PortalConfig site = editableSite();
    SiteKey draftKey = SiteKey.draft("portal_test_draft_john");
    when(draftService.getDraftSiteKey(5L, "john")).thenReturn(null, draftKey);

    ApplicationPosition position = new ApplicationPosition(null, "12", null, null, null, null, "5");
    List<Integer> path = List.of(1, 0, 0, 1);
    // Moving window 6 on the live site, with the true flag as no draft exists yet.
    when(descriptionService.toMovedSite("6", position, site, true, "john")).thenReturn(new PlacedLayout(siteLayout(), path));
    when(draftService.createDraftSite(site, "john")).thenReturn(draftKey);

    PortalConfig draftSite = new PortalConfig(PortalConfig.DRAFT, "portal_test_draft_john", "draft_9");
    draftSite.setPortalLayout(new Container("draft"));
    when(siteLayoutService.getSite(draftKey, "john")).thenReturn(draftSite);
    // After the write the tool reads the draft config directly to find the window at the path.
    when(layoutService.getPortalConfig(draftKey)).thenReturn(draftSite);
    when(applicationSettingsService.atPath(draftSite.getPortalLayout(), path)).thenReturn(new Application("88"));

    SiteDescription expected = describedSite(site, draftSite);
    assertEquals(new ApplicationPlacement("88", expected), asUser(() -> tool.moveLayoutApplication(5L,
                                                                                 null,
                                                                                 "6",
                                                                                 null,
                                                                                 position)));
    verify(siteLayoutService).updateSiteLayout(eq(draftKey), any(PortalConfig.class), eq(false), eq("john"));
  }

    @Test
    public void moveLayoutApplicationPlacesACatalogApplicationOnTheSiteDraft() throws Exception {
      PortalConfig site = editableSite();
      PortalConfig draftSite = new PortalConfig(PortalConfig.DRAFT, "portal_test_draft_john", "draft_9");
      draftSite.setPortalLayout(new Container("draft"));
      when(draftService.getDraftSiteKey(5L, "john")).thenReturn(draftSite.getSiteKey());
      when(siteLayoutService.getSite(draftSite.getSiteKey(), "john")).thenReturn(draftSite);

      ApplicationPosition position = new ApplicationPosition(null, "12", null, null, 1, null, null);
      // A catalog application given by name rather than by id.
      ApplicationToPlace application = new ApplicationToPlace(null, "layout/Links");
      List<Integer> path = List.of(1, 0, 0, 0);
      // Placement on the existing site draft, with the false flag.
      when(descriptionService.toPlacedSite(eq(application), eq(position), eq(draftSite), eq(false), eq("john"), any())).thenReturn(new PlacedLayout(siteLayout(), path));
      when(layoutService.getPortalConfig(draftSite.getSiteKey())).thenReturn(draftSite);
      when(applicationSettingsService.atPath(draftSite.getPortalLayout(), path)).thenReturn(new Application("89"));

      SiteDescription expected = describedSite(site, draftSite);
      assertEquals(new ApplicationPlacement("89", expected),
                   asUser(() -> tool.moveLayoutApplication(5L, null, null, application, position)));

      verify(siteLayoutService).updateSiteLayout(eq(draftSite.getSiteKey()), any(PortalConfig.class), eq(false), eq("john"));

      // A catalog application is placed, not moved, and the existing site draft is reused.
      verify(descriptionService, never()).toMovedSite(any(), any(), any(), anyBoolean(), any());
      verify(draftService, never()).createDraftSite(any(), any());
    }

    @Test
    public void removeLayoutApplicationWritesThePageDraftAndTheSiteDraft() throws Exception {
      // On a page.
      editablePage();
      when(draftService.findLiveNodeId(PAGE_KEY, "john")).thenReturn(11L);
      when(draftService.getDraftPageKey(11L, "john")).thenReturn(null, DRAFT_KEY);
      Page stored = new Page("live");
      when(pageLayoutService.getPageLayout(PAGE_KEY)).thenReturn(stored);
      // Removal of window 5 is computed on the live page.
      when(descriptionService.toRemovedPage("5", stored, "john")).thenReturn(pageLayout());
      when(draftService.createDraftPage(11L, "john")).thenReturn(DRAFT_KEY);

      PageDescription expectedPage = describedDraft();
      assertEquals(expectedPage, asUser(() -> tool.removeLayoutApplication(null, PAGE_KEY.format(), "5")));
      verify(pageLayoutService).updatePageLayout(eq(DRAFT_KEY.format()), any(Page.class), eq(false), eq("john"));

      // On a site, against its existing draft.
      PortalConfig site = editableSite();
      PortalConfig draftSite = new PortalConfig(PortalConfig.DRAFT, "portal_test_draft_john", "draft_9");
      draftSite.setPortalLayout(new Container("draft"));
      when(draftService.getDraftSiteKey(5L, "john")).thenReturn(draftSite.getSiteKey());
      when(siteLayoutService.getSite(draftSite.getSiteKey(), "john")).thenReturn(draftSite);
      // The existing site draft is the layout the removal works on, with the false flag.
      when(descriptionService.toRemovedSite("6", draftSite, false, "john")).thenReturn(siteLayout());

      SiteDescription expectedSite = describedSite(site, draftSite);
      assertEquals(expectedSite, asUser(() -> tool.removeLayoutApplication(5L, null, "6")));
      verify(siteLayoutService).updateSiteLayout(eq(draftSite.getSiteKey()), any(PortalConfig.class), eq(false), eq("john"));
      verify(draftService, never()).createDraftSite(any(), any());
    }

    @Test
    public void moveAndRemoveLayoutApplicationRefusalsCarryTheFixedTexts() throws Exception {
      ApplicationPosition position = new ApplicationPosition("20", null, 1, null, null, null, null);
      ApplicationToPlace application = new ApplicationToPlace(10L, null);

      // The page/site selectors and the remove targets.
      assertEquals("value is not accepted for application_id", refusal(() -> tool.moveLayoutApplication(null, PAGE_KEY.format(), "5", application, position)));
      assertEquals("value is not accepted for application_id", refusal(() -> tool.moveLayoutApplication(null, PAGE_KEY.format(), null, null, position)));
      // A site id with a page reference, then no target at all.
      assertEquals("value is not accepted for page_ref", refusal(() -> tool.moveLayoutApplication(5L, PAGE_KEY.format(), "5", null, position)));
      assertEquals("value is not accepted for site_id", refusal(() -> tool.moveLayoutApplication(null, null, "5", null, position)));
      assertEquals("value is not accepted for page_ref", refusal(() -> tool.removeLayoutApplication(5L, PAGE_KEY.format(), "5")));
      assertEquals("value is not accepted for site_id", refusal(() -> tool.removeLayoutApplication(null, null, "5")));

      // A page the user may not edit is refused before anything is described.
      when(layoutService.getPage(PAGE_KEY)).thenReturn(new Page());
      assertEquals("not allowed: page", refusal(IllegalAccessException.class, () -> tool.moveLayoutApplication(null, PAGE_KEY.format(), "5", null, position)));
      assertEquals("not allowed: page", refusal(IllegalAccessException.class, () -> tool.removeLayoutApplication(null, PAGE_KEY.format(), "5")));
      // Refused before any move or removal is computed.
      verify(descriptionService, never()).toMovedPage(any(), any(), any(), any());
      verify(descriptionService, never()).toRemovedPage(any(), any(), any());

      when(aclService.canEditPage(PAGE_KEY, "john")).thenReturn(true);
      when(draftService.findLiveNodeId(PAGE_KEY, "john")).thenReturn(11L);
      Page stored = new Page("live");
      when(pageLayoutService.getPageLayout(PAGE_KEY)).thenReturn(stored);

      // Errors from the description service keep their texts and write nothing.
      when(descriptionService.toMovedPage("5", position, stored, "john")).thenThrow(new IllegalArgumentException("cell already taken"));
      assertEquals("cell already taken", refusal(IllegalArgumentException.class, () -> tool.moveLayoutApplication(null, PAGE_KEY.format(), "5", null, position)));
      when(descriptionService.toRemovedPage("9", stored, "john")).thenThrow(new ObjectNotFoundException("does not exist: application"));
      assertEquals("does not exist: application", refusal(ObjectNotFoundException.class, () -> tool.removeLayoutApplication(null, PAGE_KEY.format(), "9")));
      // No draft is created for a refused change.
      verify(draftService, never()).createDraftPage(anyLong(), any());

      verify(pageLayoutService, never()).updatePageLayout(any(), any(),
                                                          anyBoolean(), any());

      when(descriptionService.toRemovedPage("5", stored, "john")).thenReturn(pageLayout());
      // Removal computed, but the draft creation is refused.
      when(draftService.createDraftPage(11L, "john")).thenThrow(new IllegalAccessException("internal detail"));
      assertEquals("not allowed: navigation", refusal(IllegalAccessException.class, () -> tool.removeLayoutApplication(null, PAGE_KEY.format(), "5")));

      // A site the user may not edit.
      PortalConfig site = site("portal", "test", "Test");
      when(siteLayoutService.getSite(5L, "john")).thenReturn(site);
      when(aclService.canEditSite(SITE_KEY, "john")).thenReturn(false);
      // A site the user cannot edit.
      assertEquals("not allowed: site", refusal(IllegalAccessException.class, () -> tool.moveLayoutApplication(5L, null, "5", null, position)));
      assertEquals("not allowed: site", refusal(IllegalAccessException.class, () -> tool.removeLayoutApplication(5L, null, "5")));

      // No site refusal reaches the description service.
      verify(descriptionService, never()).toMovedSite(any(), any(), any(), anyBoolean(), any());
      verify(descriptionService, never()).toRemovedSite(any(), any(), anyBoolean(), any());
    }

    @Test
    public void configureLayoutApplicationsOnAPageValidatesOnTheLiveWindowThenAppliesOnItsDraftCopy() throws Exception {
      editablePage();
      // Real path helpers, and a newContext that records its arguments so contexts can be
      // inspected.
      realSettingsHelpers();
      when(draftService.findLiveNodeId(PAGE_KEY, "john")).thenReturn(11L);
      when(draftService.getDraftPageKey(11L, "john")).thenReturn(null, DRAFT_KEY);
      // The live page holds window 20 in its first cell.
      Page live = pageHolding("20");
      when(pageLayoutService.getPageLayout(PAGE_KEY)).thenReturn(live);
      ModelObject visible = new Container("visible");
      // The user's filtered view of the live page.
      when(pageLayoutService.getPageLayout(PAGE_KEY, "john")).thenReturn(visible);
      // Its description lists section 12 holding application 20; requested ids are checked against
      // it.
      when(descriptionService.toPageDescription(visible, PAGE_KEY.format(), LayoutVersion.PUBLISHED)).thenReturn(pageReading("12", "20"));
      when(draftService.createDraftPage(11L, "john")).thenReturn(DRAFT_KEY);
      // The clone holds window 120 at the place of 20.
      when(pageLayoutService.getPageLayout(DRAFT_KEY)).thenReturn(pageHolding("120"));

      PageDescription expected = describedDraft();
      List<ApplicationSettingsEntry> applications = List.of(new ApplicationSettingsEntry("20",
                                                                                         Map.of("type", "CARD")));
      assertEquals(expected,
                   asUser(() -> tool.configureLayoutApplications(null,
                                                                 PAGE_KEY.format(),
                                                                 applications)));
      // validate, then createDraftPage, then apply: a refused configuration creates nothing.
      InOrder order = inOrder(applicationSettingsService, draftService);
      ArgumentCaptor<List<ApplicationSettingsContext>> validated = contextsCaptor();
      // Settings and ids are passed as parallel lists, one entry per application.
      order.verify(applicationSettingsService)
           .validate(validated.capture(), eq(List.of(Map.of("type", "CARD"))), eq(List.of("20")));
      order.verify(draftService).createDraftPage(11L, "john");
      ArgumentCaptor<List<ApplicationSettingsContext>> applied = contextsCaptor();
      order.verify(applicationSettingsService)
           .apply(applied.capture(), eq(List.of(Map.of("type", "CARD"))), eq(List.of("20")));

      // Validation targets the live window.
      assertEquals(20L, validated.getValue().get(0).getApplicationId());
      assertFalse(validated.getValue().get(0).isDraft());
      // The apply call targets the draft copy of the window.
      ApplicationSettingsContext draftWindow = applied.getValue().get(0);
      assertEquals(120L, draftWindow.getApplicationId());
      assertTrue(draftWindow.isDraft());
      assertEquals(DRAFT_KEY, draftWindow.getPageKey());
      assertEquals(PAGE_KEY.format(), draftWindow.getPageReference());
    }

    @Test
    public void configureLayoutApplicationsOnAPageRefusedByAPluginCreatesNoDraft() throws Exception {
      editablePage();
      realSettingsHelpers();
      when(draftService.findLiveNodeId(PAGE_KEY, "john")).thenReturn(11L);
      when(draftService.getDraftPageKey(11L, "john")).thenReturn(null);
      when(pageLayoutService.getPageLayout(PAGE_KEY)).thenReturn(pageHolding("20"));
      ModelObject visible = new Container("visible");
      when(pageLayoutService.getPageLayout(PAGE_KEY, "john")).thenReturn(visible);
      when(descriptionService.toPageDescription(visible, PAGE_KEY.format(), LayoutVersion.PUBLISHED)).thenReturn(pageReading("12", "20"));
      // The plugin's refusal, passed through with its text.
      doThrow(new IllegalArgumentException("not configurable through tools: 20")).when(applicationSettingsService)
                                                                                  .validate(any(), any(), any());

      List<ApplicationSettingsEntry> applications = List.of(
                                                            new ApplicationSettingsEntry("20", Map.of("limit", 4)));
      assertEquals("not configurable through tools: 20",
                   refusal(() -> tool.configureLayoutApplications(null,
                                                                  PAGE_KEY.format(),
                                                                  applications)));

      // Refused before any draft is created, nothing applied.
      verify(draftService, never()).createDraftPage(anyLong(), any());
      verify(applicationSettingsService, never()).apply(any(), any(), any());
    }

    @Test
    public void configureLayoutApplicationsFailingAfterCreatingTheDraftSaysTheDraftStays() throws Exception {
      editablePage();
      realSettingsHelpers();
      when(draftService.findLiveNodeId(PAGE_KEY, "john")).thenReturn(11L);
      when(draftService.getDraftPageKey(11L, "john")).thenReturn(null);
      when(pageLayoutService.getPageLayout(PAGE_KEY)).thenReturn(pageHolding("20"));
      ModelObject visible = new Container("visible");
      when(pageLayoutService.getPageLayout(PAGE_KEY, "john")).thenReturn(visible);
      when(descriptionService.toPageDescription(visible, PAGE_KEY.format(), LayoutVersion.PUBLISHED)).thenReturn(pageReading("12", "20"));
      when(draftService.createDraftPage(11L, "john")).thenReturn(DRAFT_KEY);
      when(pageLayoutService.getPageLayout(DRAFT_KEY)).thenReturn(pageHolding("120"));
      // apply fails after the draft already exists.
      doThrow(new IllegalAccessException("not allowed: application")).when(applicationSettingsService)
                                                                      .apply(any(), any(), any());

      List<ApplicationSettingsEntry> applications = List.of(
                                                            new ApplicationSettingsEntry("20", Map.of("type", "CARD")));
      // The class becomes IllegalStateException and the text gains a prefix saying a draft now
      // exists with new ids.
      assertEquals("draft created, read the layout again for its ids; not allowed: application",
                   refusal(IllegalStateException.class,
                           () -> tool.configureLayoutApplications(null,
                                                                  PAGE_KEY.format(),
                                                                  applications)));
    }

    @Test
    public void configureLayoutApplicationsNotFindingTheDraftCopyOfAWindowSaysTheDraftStays() throws Exception {
      editablePage();
      realSettingsHelpers();
      when(draftService.findLiveNodeId(PAGE_KEY, "john")).thenReturn(11L);
      when(draftService.getDraftPageKey(11L, "john")).thenReturn(null);
      when(pageLayoutService.getPageLayout(PAGE_KEY)).thenReturn(pageHolding("20"));
      ModelObject visible = new Container("visible");
      when(pageLayoutService.getPageLayout(PAGE_KEY, "john")).thenReturn(visible);
      when(descriptionService.toPageDescription(visible, PAGE_KEY.format(), LayoutVersion.PUBLISHED)).thenReturn(pageReading("12", "20"));
      when(draftService.createDraftPage(11L, "john")).thenReturn(DRAFT_KEY);
      // The draft copy no longer holds the window: nothing is applied.
      when(pageLayoutService.getPageLayout(DRAFT_KEY)).thenReturn(new Page("draft"));

      List<ApplicationSettingsEntry> applications = List.of(
                                                            new ApplicationSettingsEntry("20", Map.of("type", "CARD")));
      assertEquals("draft created, read the layout again for its ids; " + "layout outdated, re-read it",
                   refusal(IllegalStateException.class,
                           () -> tool.configureLayoutApplications(null,
                                                                  PAGE_KEY.format(),
                                                                  applications)));
      verify(applicationSettingsService, never()).apply(any(), any(), any());
    }

  @Test
  public void configureLayoutApplicationsFindingAnotherApplicationAtTheDraftPlaceSaysTheLayoutIsOutdated() throws Exception {
    editablePage();
    realSettingsHelpers();
    when(draftService.findLiveNodeId(PAGE_KEY, "john")).thenReturn(11L); //NOSONAR
    when(draftService.getDraftPageKey(11L, "john")).thenReturn(null);
    Page live = pageHolding("20");
    when(pageLayoutService.getPageLayout(PAGE_KEY)).thenReturn(live);
    ModelObject visible = new Container("visible");
    when(pageLayoutService.getPageLayout(PAGE_KEY, "john")).thenReturn(visible);
    when(descriptionService.toPageDescription(visible,
                                              PAGE_KEY.format(),
                                              LayoutVersion.PUBLISHED)).thenReturn(pageReading("12", "20"));
    when(draftService.createDraftPage(11L, "john")).thenReturn(DRAFT_KEY);
    // The draft copy holds another application at the place of the live window.
    Page draft = pageHolding("120");
    when(pageLayoutService.getPageLayout(DRAFT_KEY)).thenReturn(draft);
    // The first window of the first cell in each page.
    Application liveWindow = (Application) ((Container) live.getChildren().get(0)).getChildren().get(0);
    Application draftWindow = (Application) ((Container) draft.getChildren().get(0)).getChildren().get(0);
    // States give the windows their application ids through layoutService.getId.
    liveWindow.setState(new PersistentApplicationState("20"));
    draftWindow.setState(new PersistentApplicationState("120"));
    // Two different applications at the same place: the draft is not a clone of the version the
    // ids were checked on.
    when(layoutService.getId(liveWindow.getState())).thenReturn("content/Links");
    when(layoutService.getId(draftWindow.getState())).thenReturn("content/Image");
    List<ApplicationSettingsEntry> applications = List.of(new ApplicationSettingsEntry("20", Map.of("type", "CARD")));
    assertEquals("draft created, read the layout again for its ids; layout outdated, re-read it",
                 refusal(IllegalStateException.class,
                         () -> tool.configureLayoutApplications(null, PAGE_KEY.format(), applications)));
    verify(applicationSettingsService, never()).apply(any(), any(), any());
  }

  @Test
  public void configureLayoutApplicationsAfterAPublicationBetweenTheReadAndTheCloneSaysTheLayoutIsOutdated() throws Exception {
    editablePage();
    realSettingsHelpers();
    when(draftService.findLiveNodeId(PAGE_KEY, "john")).thenReturn(11L); //NOSONAR
    when(draftService.getDraftPageKey(11L, "john")).thenReturn(null);
    // The page got published again between the read and the clone.
    when(pageLayoutService.getPageLayout(PAGE_KEY)).thenReturn(pageHolding("20", "21"), pageHolding("31", "30"));
    ModelObject visible = new Container("visible");
    when(pageLayoutService.getPageLayout(PAGE_KEY, "john")).thenReturn(visible);
    // The description matches the first read: section 12 with window 20.
    when(descriptionService.toPageDescription(visible,
                                              PAGE_KEY.format(),
                                              LayoutVersion.PUBLISHED)).thenReturn(pageReading("12", "20"));
    when(draftService.createDraftPage(11L, "john")).thenReturn(DRAFT_KEY);
    // The draft was cloned from the second read.
    when(pageLayoutService.getPageLayout(DRAFT_KEY)).thenReturn(pageHolding("131", "130"));
    List<ApplicationSettingsEntry> applications = List.of(new ApplicationSettingsEntry("20", Map.of("type", "CARD")));
    assertEquals("draft created, read the layout again for its ids; layout outdated, re-read it",
                 refusal(IllegalStateException.class,
                         () -> tool.configureLayoutApplications(null, PAGE_KEY.format(), applications)));
    verify(applicationSettingsService, never()).apply(any(), any(), any());
  }

  @Test
  public void configureLayoutApplicationsOnASitePublishedBetweenTheReadAndTheCloneSaysTheLayoutIsOutdated() throws Exception {
    PortalConfig site = editableSite();
    realSettingsHelpers();
    // The site got published again between the read and the clone.
    site.setPortalLayout(containerHolding("30"));
    // What the second read of the live site answers: window 40 in place of 30.
    PortalConfig republished = site("portal", "test", "Test");
    republished.setPortalLayout(containerHolding("40"));
    SiteKey draftKey = SiteKey.draft("portal_test_draft_john");
    when(draftService.getDraftSiteKey(5L, "john")).thenReturn(null);
    // The first read gives the site holding 30, every later one the republished one.
    when(layoutService.getPortalConfig(SITE_KEY)).thenReturn(site, republished);
    when(descriptionService.filterAccessible((ModelObject) any(), eq("john"))).thenAnswer(i -> i.getArgument(0));
    // The five argument toSiteDescription, with null labels and the false flag, serves to check
    // the ids.
    when(descriptionService.toSiteDescription(eq(site), (ModelObject) any(), isNull(), isNull(),
                                              eq(false))).thenReturn(siteReading("31", "30"));
    when(draftService.createDraftSite(site, "john")).thenReturn(draftKey);
    PortalConfig draftSite = new PortalConfig(PortalConfig.DRAFT, "portal_test_draft_john", "draft_9");
    // The draft was cloned from the republished layout.
    draftSite.setPortalLayout(containerHolding("140"));
    when(layoutService.getPortalConfig(draftKey)).thenReturn(draftSite);
    List<ApplicationSettingsEntry> applications = List.of(new ApplicationSettingsEntry("30", Map.of("max_apps_to_list", 6)));
    assertEquals("draft created, read the layout again for its ids; layout outdated, re-read it",
                 refusal(IllegalStateException.class,
                         () -> tool.configureLayoutApplications(5L, null, applications)));
    verify(applicationSettingsService, never()).apply(any(), any(), any());
  }

  @Test
  public void configureLayoutApplicationsOnASiteRefusesAHiddenApplicationAndAContainerId() throws Exception {
    PortalConfig site = editableSite();
    realSettingsHelpers();
    Container layout = containerHolding("30", "40");
    site.setPortalLayout(layout);
    when(draftService.getDraftSiteKey(5L, "john")).thenReturn(null);
    when(layoutService.getPortalConfig(SITE_KEY)).thenReturn(site);
    // The user's view holds only 30, so 40 is unknown to the tool.
    when(descriptionService.filterAccessible((ModelObject) any(), eq("john"))).thenAnswer(i -> containerHolding("30"));
    // The description lists container 31 holding the visible windows.
    when(descriptionService.toSiteDescription(eq(site), (ModelObject) any(), isNull(), isNull(),
                                              eq(false))).thenAnswer(i -> siteReading("31",
                                                                                      ((Container) i.getArgument(1)).getChildren()
                                                                                                                    .stream()
                                                                                                                    .map(ModelObject::getStorageId)
                                                                                                                    .toArray(String[]::new)));
    // Application 40 is hidden from the user.
    assertEquals("does not exist: application",
                 refusal(ObjectNotFoundException.class,
                         () -> tool.configureLayoutApplications(5L, null,
                                                                List.of(new ApplicationSettingsEntry("40", null)))));
    // 31 is the id of a container, not of an application.
    assertEquals("value is not accepted for application_id",
                 refusal(() -> tool.configureLayoutApplications(5L, null,
                                                                List.of(new ApplicationSettingsEntry("31", null)))));
    // Both refusals come before validation and before any draft.
    verify(applicationSettingsService, never()).validate(any(), any(), any());
    verify(draftService, never()).createDraftSite(any(), any());
  }

  @Test
  public void configureLayoutApplicationsFailingUnexpectedlyAfterCreatingTheDraftAnswersAFixedTextWithItsCause() throws Exception {
    editablePage();
    realSettingsHelpers();
    when(draftService.findLiveNodeId(PAGE_KEY, "john")).thenReturn(11L); //NOSONAR
    when(draftService.getDraftPageKey(11L, "john")).thenReturn(null);
    when(pageLayoutService.getPageLayout(PAGE_KEY)).thenReturn(pageHolding("20"));
    ModelObject visible = new Container("visible");
    when(pageLayoutService.getPageLayout(PAGE_KEY, "john")).thenReturn(visible);
    when(descriptionService.toPageDescription(visible,
                                              PAGE_KEY.format(),
                                              LayoutVersion.PUBLISHED)).thenReturn(pageReading("12", "20"));
    when(draftService.createDraftPage(11L, "john")).thenReturn(DRAFT_KEY);
    // Reading the newly created draft fails in the storage.
    RuntimeException storageFailure = new RuntimeException("SQL error on JDBC connection");
    // Reading the draft just created fails with a plain RuntimeException.
    when(pageLayoutService.getPageLayout(DRAFT_KEY)).thenThrow(storageFailure);
    List<ApplicationSettingsEntry> applications = List.of(new ApplicationSettingsEntry("20", Map.of("type", "CARD")));
    IllegalStateException failure = assertThrows(IllegalStateException.class,
                                                 () -> asUser(() -> tool.configureLayoutApplications(null,
                                                                                                     PAGE_KEY.format(),
                                                                                                     applications)));
    assertEquals("draft created, read the layout again for its ids; could not be saved: application", failure.getMessage());
    // The storage failure stays attached as the cause, while the text stays fixed.
    assertSame(storageFailure, failure.getCause());
  }

  @Test
  public void configureLayoutApplicationsOnASiteWritesTheExistingDraftTheRevisionNames() throws Exception {
    PortalConfig site = editableSite();
    realSettingsHelpers();
    PortalConfig draftSite = new PortalConfig(PortalConfig.DRAFT, "portal_test_draft_john", "draft_9");
    // The draft holds window 130.
    draftSite.setPortalLayout(containerHolding("130"));
    when(draftService.getDraftSiteKey(5L, "john")).thenReturn(draftSite.getSiteKey());
    when(siteLayoutService.getSite(draftSite.getSiteKey(), "john")).thenReturn(draftSite);
    when(layoutService.getPortalConfig(draftSite.getSiteKey())).thenReturn(draftSite);
    // The description shows 130 in container 31.
    when(descriptionService.toSiteDescription(eq(site), (ModelObject) any(), isNull(), isNull(),
                                              eq(false))).thenReturn(siteReading("31", "130"));
    SiteDescription expected = describedSite(site, draftSite);
    List<ApplicationSettingsEntry> applications = List.of(new ApplicationSettingsEntry("130", Map.of("max_apps_to_list", 6)));
    assertEquals(expected,
                 asUser(() -> tool.configureLayoutApplications(5L, null, applications)));
    ArgumentCaptor<List<ApplicationSettingsContext>> applied = contextsCaptor();
    verify(applicationSettingsService).apply(applied.capture(), any(), eq(List.of("130")));
    ApplicationSettingsContext window = applied.getValue().get(0);
    assertEquals(130L, window.getApplicationId());
    assertTrue(window.isDraft());
    // The context marks a site container window of the draft site.
    assertTrue(window.isSiteContainer());
    assertEquals(draftSite.getSiteKey(), window.getSiteKey());
    verify(draftService, never()).createDraftSite(any(), any());
    // On an existing draft the refusal passes through unchanged: no draft was created, so there is
    // no prefix.
    doThrow(new IllegalAccessException("not allowed: application"))
                                                                                   .when(applicationSettingsService)
                                                                                   .apply(any(), any(), any());
    assertEquals("not allowed: application",
                 refusal(IllegalAccessException.class,
                         () -> tool.configureLayoutApplications(5L, null, applications)));
  }

  @Test
  public void configureLayoutApplicationsFailingOnAnExistingDraftAnswersTheRefusalAsIs() throws Exception {
    editablePage();
    realSettingsHelpers();
    when(draftService.findLiveNodeId(PAGE_KEY, "john")).thenReturn(11L); //NOSONAR
    when(draftService.getDraftPageKey(11L, "john")).thenReturn(DRAFT_KEY);
    when(pageLayoutService.getPageLayout(DRAFT_KEY)).thenReturn(pageHolding("120"));
    ModelObject visible = new Container("visible");
    // With a draft, the visible layout is read from the draft with the user filter.
    when(pageLayoutService.getPageLayout(DRAFT_KEY, "john")).thenReturn(visible);
    when(descriptionService.toPageDescription(visible,
                                              PAGE_KEY.format(),
                                              LayoutVersion.PUBLISHED)).thenReturn(pageReading("12", "120"));
    doThrow(new IllegalAccessException("not allowed: application"))
                                                                   .when(applicationSettingsService)
                                                                   .apply(any(), any(), any());
    List<ApplicationSettingsEntry> applications = List.of(new ApplicationSettingsEntry("120", Map.of("type", "CARD")));
    assertEquals("not allowed: application",
                 refusal(IllegalAccessException.class,
                         () -> tool.configureLayoutApplications(null, PAGE_KEY.format(), applications)));
  }

  @Test
  public void configureLayoutApplicationsOnAPageWritesTheExistingDraftTheRevisionNames() throws Exception {
    editablePage();
    realSettingsHelpers();
    when(draftService.findLiveNodeId(PAGE_KEY, "john")).thenReturn(11L); //NOSONAR
    when(draftService.getDraftPageKey(11L, "john")).thenReturn(DRAFT_KEY);
    when(pageLayoutService.getPageLayout(DRAFT_KEY)).thenReturn(pageHolding("120"));
    PageDescription expected = describedDraft();
    // Any layout is described as holding 120 in section 12.
    when(descriptionService.toPageDescription((ModelObject) any(),
                                              eq(PAGE_KEY.format()),
                                              eq(LayoutVersion.PUBLISHED))).thenReturn(pageReading("12", "120"));
    List<ApplicationSettingsEntry> applications = List.of(new ApplicationSettingsEntry("120", null));
    assertEquals(expected,
                 asUser(() -> tool.configureLayoutApplications(null, PAGE_KEY.format(), applications)));
    // Missing settings are applied as an empty map.
    ArgumentCaptor<List<ApplicationSettingsContext>> applied = contextsCaptor();
    verify(applicationSettingsService).apply(applied.capture(), eq(List.of(Map.of())), eq(List.of("120")));
    assertEquals(120L, applied.getValue().get(0).getApplicationId());
    assertTrue(applied.getValue().get(0).isDraft());
    assertEquals(DRAFT_KEY, applied.getValue().get(0).getPageKey());
    verify(draftService, never()).createDraftPage(anyLong(), any());
  }

  @Test
  public void configureLayoutApplicationsOnASiteValidatesOnTheLiveWindowThenAppliesOnItsDraftCopy() throws Exception {
    PortalConfig site = editableSite();
    realSettingsHelpers();
    site.setPortalLayout(containerHolding("30"));
    SiteKey draftKey = SiteKey.draft("portal_test_draft_john");
    // No draft, then the created one.
    when(draftService.getDraftSiteKey(5L, "john")).thenReturn(null, draftKey);
    when(layoutService.getPortalConfig(SITE_KEY)).thenReturn(site);
    when(descriptionService.filterAccessible((ModelObject) any(), eq("john"))).thenAnswer(i -> i.getArgument(0));
    when(descriptionService.toSiteDescription(eq(site), (ModelObject) any(), isNull(), isNull(),
                                              eq(false))).thenReturn(siteReading("31", "30"));
    when(draftService.createDraftSite(site, "john")).thenReturn(draftKey);
    PortalConfig draftSite = new PortalConfig(PortalConfig.DRAFT, "portal_test_draft_john", "draft_9");
    draftSite.setPortalLayout(containerHolding("130"));
    // The draft holds 130 at the place of 30.
    when(layoutService.getPortalConfig(draftKey)).thenReturn(draftSite);
    when(siteLayoutService.getSite(draftKey, "john")).thenReturn(draftSite);
    SiteDescription expected = describedSite(site, draftSite);
    List<ApplicationSettingsEntry> applications = List.of(new ApplicationSettingsEntry("30", Map.of("max_apps_to_list", 6)));
    assertEquals(expected,
                 asUser(() -> tool.configureLayoutApplications(5L, null, applications)));
    // Validation runs on the live site window.
    ArgumentCaptor<List<ApplicationSettingsContext>> validated = contextsCaptor();
    // Validation runs on live window 30.
    verify(applicationSettingsService).validate(validated.capture(), any(), eq(List.of("30")));
    assertTrue(validated.getValue().get(0).isSiteContainer());
    assertEquals(SITE_KEY, validated.getValue().get(0).getSiteKey());
    // Applying runs on the draft copy of that window.
    ArgumentCaptor<List<ApplicationSettingsContext>> applied = contextsCaptor();
    // Applying keeps the requested id list and targets 130 in the draft.
    verify(applicationSettingsService).apply(applied.capture(), any(), eq(List.of("30")));
    assertEquals(130L, applied.getValue().get(0).getApplicationId());
    assertEquals(draftKey, applied.getValue().get(0).getSiteKey());
    assertTrue(applied.getValue().get(0).isDraft());
    // A site window has no page reference.
    assertNull(applied.getValue().get(0).getPageReference());
  }

  @Test
  public void configureLayoutApplicationsRefusesAnUploadIdGivenToTwoApplicationsBeforeAnyWrite() throws Exception {
    editablePage();
    realSettingsHelpers();
    when(draftService.findLiveNodeId(PAGE_KEY, "john")).thenReturn(11L);
    when(draftService.getDraftPageKey(11L, "john")).thenReturn(null);
    // Two windows, 20 and 40.
    when(pageLayoutService.getPageLayout(PAGE_KEY)).thenReturn(pageHolding("20", "40"));
    ModelObject visible = new Container("visible");
    when(pageLayoutService.getPageLayout(PAGE_KEY, "john")).thenReturn(visible);
    // Both are image applications.
    List<ApplicationDescription> images = List.of(
                                                  new ApplicationDescription("20", "content/Image", null, null, null,
                                                                             null, null, true, null),
                                                  new ApplicationDescription("40", "content/Image", null, null, null,
                                                                             null, null, true, null));
    PageDescription reading = new PageDescription(PAGE_KEY.format(), LayoutVersion.PUBLISHED,
                                                  List.of(new SectionDescription("12", SectionType.DYNAMIC, 1, null,
                                                                                 List.of(images), null, null, null)),
                                                  null);
    when(descriptionService.toPageDescription(visible, PAGE_KEY.format(), LayoutVersion.PUBLISHED)).thenReturn(reading);
    // The same upload id, the second padded with spaces: compared after trimming.
    List<ApplicationSettingsEntry> sameUpload = List.of(
                                                        new ApplicationSettingsEntry("20", Map.of("image_upload_id", "77")),
                                                        new ApplicationSettingsEntry("40", Map.of("image_upload_id", " 77 ")));
    assertEquals("upload id used twice", refusal(() -> tool.configureLayoutApplications(null, PAGE_KEY.format(), sameUpload)));

    // The same check on a site.
    PortalConfig site = editableSite();
    site.setPortalLayout(containerHolding("30", "32"));
    when(draftService.getDraftSiteKey(5L, "john")).thenReturn(null);
    when(layoutService.getPortalConfig(SITE_KEY)).thenReturn(site);
    when(descriptionService.filterAccessible(any(), eq("john"))).thenAnswer(inv -> inv.getArgument(0));
    when(descriptionService.toSiteDescription(eq(site), any(), isNull(), isNull(), eq(false))).thenReturn(siteReading("31",
                                                                                                                     "30",
                                                                                                                     "32"));
    List<ApplicationSettingsEntry> sameSiteUpload = List.of(
                                                            new ApplicationSettingsEntry("30", Map.of("image_upload_id", "78")),
                                                            new ApplicationSettingsEntry("32", Map.of("image_upload_id", "78")));
    assertEquals("upload id used twice", refusal(() -> tool.configureLayoutApplications(5L, null, sameSiteUpload)));
    // Refused before validation, apply and any draft.
    verify(applicationSettingsService, never()).validate(any(), any(), any());
    verify(applicationSettingsService, never()).apply(any(), any(), any());
    verify(draftService, never()).createDraftPage(anyLong(), any());
    verify(draftService, never()).createDraftSite(any(), any());

    // The plugin check is the plugin's own; a valid request reaches it
    List<ApplicationSettingsEntry> distinct = List.of(
                                                      new ApplicationSettingsEntry("30", Map.of("image_upload_id", "78")),
                                                      new ApplicationSettingsEntry("32", Map.of("image_upload_id", "79")));
    // validate throws to prove it was reached with distinct ids.
    doThrow(new IllegalArgumentException("validated")).when(applicationSettingsService)
                                                      .validate(any(), any(), any());
    assertEquals("validated", refusal(() -> tool.configureLayoutApplications(5L, null, distinct)));
  }

  @Test
  public void configureLayoutApplicationsRefusalsCarryTheFixedTexts() throws Exception {
    List<ApplicationSettingsEntry> one = List.of(new ApplicationSettingsEntry("20", Map.of()));

    // A null list and, below, an empty one both fail.
    assertEquals("value is not accepted for applications",
                 refusal(() -> tool.configureLayoutApplications(null, PAGE_KEY.format(), null)));
    assertEquals("value is not accepted for applications",
                 refusal(() -> tool.configureLayoutApplications(null, PAGE_KEY.format(), List.of())));
    // 201 entries, one over the cap of 200.
    List<ApplicationSettingsEntry> tooMany =
                                           IntStream.rangeClosed(0, 200)
                                                    .mapToObj(i -> new ApplicationSettingsEntry(String.valueOf(i),
                                                                                                null))
                                                    .toList();
    assertEquals("value is not accepted for applications",
                 refusal(() -> tool.configureLayoutApplications(null, PAGE_KEY.format(), tooMany)));
    // Duplicate ids.
    assertEquals("value is not accepted for application_id",
                 refusal(() -> tool.configureLayoutApplications(null, PAGE_KEY.format(),
                                                                List.of(new ApplicationSettingsEntry("20", null),
                                                                        new ApplicationSettingsEntry("20", null)))));
    // A blank id.
    assertEquals("value is not accepted for application_id",
                 refusal(() -> tool.configureLayoutApplications(null, PAGE_KEY.format(),
                                                                List.of(new ApplicationSettingsEntry(" ", null)))));
    assertEquals("value is not accepted for page_ref",
                 refusal(() -> tool.configureLayoutApplications(5L, PAGE_KEY.format(), one)));
    assertEquals("value is not accepted for site_id",
                 refusal(() -> tool.configureLayoutApplications(null, null, one)));

    // A declared layout id that is not an application: named, and nothing applied
    editablePage();
    realSettingsHelpers();
    when(draftService.findLiveNodeId(PAGE_KEY, "john")).thenReturn(11L);
    // The layout holds 20 and 40, but the description shows only 20.
    when(pageLayoutService.getPageLayout(PAGE_KEY)).thenReturn(pageHolding("20", "40"));
    ModelObject visible = new Container("visible");
    when(pageLayoutService.getPageLayout(PAGE_KEY, "john")).thenReturn(visible);
    when(descriptionService.toPageDescription(visible, PAGE_KEY.format(),
                                              LayoutVersion.PUBLISHED)).thenReturn(pageReading("12", "20"));
    // 12 is the section's id, not an application's.
    assertEquals("value is not accepted for application_id",
                 refusal(() -> tool.configureLayoutApplications(null, PAGE_KEY.format(),
                                                                List.of(new ApplicationSettingsEntry("12", null)))));
    // 99 is nowhere in the layout.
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
    // None of these reached validation or created a draft.
    verify(applicationSettingsService, never()).validate(any(), any(), any());
    verify(draftService, never()).createDraftPage(anyLong(), any());
  }

  // Lets the tool use the real dropNullEntries, pathOf and atPath of the mocked service, so path
  // lookups run on the test pages.
  private void realSettingsHelpers() throws Exception {
    doCallRealMethod().when(applicationSettingsService).dropNullEntries(any());
    doCallRealMethod().when(applicationSettingsService).pathOf(any(), any());
    doCallRealMethod().when(applicationSettingsService).atPath(any(), any());
    // newContext builds a real ApplicationSettingsContext from its arguments, taking the
    // application id from the window's storage id and the user id last, so captured contexts show
    // which window, keys and draft flag the tool used.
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

  // forClass needs a raw List class; the unchecked cast gives the generic captor type.
  @SuppressWarnings("unchecked")
  private ArgumentCaptor<List<ApplicationSettingsContext>> contextsCaptor() {
    return ArgumentCaptor.forClass(List.class);
  }

  // A page whose single child is a cell holding one Application per storage id, in order.
  private Page pageHolding(String... storageIds) {
    Page page = new Page("stored");
    // Mutable lists, so code under test may change the children.
    page.setChildren(new ArrayList<>(List.of(containerHolding(storageIds))));
    return page;
  }

  private Container containerHolding(String... storageIds) {
    Container container = new Container("cell");
    container.setChildren(new ArrayList<>(Arrays.stream(storageIds)
                                                .map(Application::new)
                                                .toList()));
    return container;
  }

  // Published description with one section of one cell holding one visible Links application; the
  // ids decide what configureLayoutApplications accepts.
  private PageDescription pageReading(String sectionId, String applicationId) {
    ApplicationDescription application = new ApplicationDescription(applicationId, "content/Links", null, null, null, null,
                                                                    null, true, null);
    return new PageDescription(PAGE_KEY.format(), LayoutVersion.PUBLISHED,
                               List.of(new SectionDescription(sectionId, SectionType.DYNAMIC, 1, null,
                                                              List.of(List.of(application)), null, null, null)),
                               null);
  }

  // Site description with one container holding the given applications; the other fields are
  // fixed.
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
    return new SiteDescription(5L, "portal", "test", "Test", null, false, true, null, null, false, null, null,
                               List.of(new SiteContainerDescription(containerId, null, null, applications)),
                               List.of());
  }

  @Test
  public void uploadLayoutImageStagesThePngUnderTheGivenNameWithTheDetectedExtension() throws Exception {
    // Collects whatever the tool stages, keyed by upload id.
    final Map<String, UploadResource> staged = stagedUploads();
    when(uploadService.getLimitForResource(any())).thenReturn(new UploadLimit(10, UploadUnit.MB));
    // correctFileName passes the name through.
    when(uploadService.correctFileName("my logo")).thenReturn("my logo");

    UploadedImage uploaded = asUser(() -> tool.uploadLayoutImage("iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNkYPhfDwAChwGA60e6kgAAAABJRU5ErkJggg==",
                                                                 "my logo.jpg"));

    assertNotNull(uploaded.uploadId());
    UploadResource resource = staged.get(uploaded.uploadId());
    assertNotNull(resource);
    // The declared extension was wrong; the bytes decide
    assertEquals("my logo.png", resource.getFileName());
    assertEquals("image/png", resource.getMimeType());
    // The staged resource's status, set by the tool.
    assertEquals(1, resource.getStatus());
  }

  @Test
  public void uploadLayoutImageAcceptsADataUriAndKeepsTheGeneratedNameWithoutAFileName() throws Exception {
    final Map<String, UploadResource> staged = stagedUploads();
    // A zero platform limit, so the size falls back to the tool's default.
    when(uploadService.getLimitForResource(any())).thenReturn(new UploadLimit(0, UploadUnit.MB));

    UploadedImage uploaded = asUser(() -> tool.uploadLayoutImage("data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNkYPhfDwAChwGA60e6kgAAAABJRU5ErkJggg==",
                                                                 null));

    // Without a file name the tool uses "image" with the detected extension.
    assertEquals("image.png", staged.get(uploaded.uploadId()).getFileName());
  }

  @Test
  public void uploadLayoutImageRefusesWhatIsNotAnImageWithTheFixedTextsAndStagesNothing() throws Exception {
    when(uploadService.getLimitForResource(any())).thenReturn(new UploadLimit(1, UploadUnit.MB));

    // Not base64, empty, and base64 of plain text that is no image.
    assertEquals("value is not accepted for image_base64",
                 refusal(IllegalArgumentException.class, () -> tool.uploadLayoutImage("not base64 !!", null)));
    assertEquals("value is not accepted for image_base64",
                 refusal(IllegalArgumentException.class, () -> tool.uploadLayoutImage("", null)));
    assertEquals("value is not accepted for image_base64",
                 refusal(IllegalArgumentException.class,
                         () -> tool.uploadLayoutImage(Base64.getEncoder().encodeToString("hello".getBytes()), null)));

    // 2 MB starting with the PNG signature bytes, so it passes the type check and fails the 1 MB
    // limit.
    byte[] large = new byte[2 * 1024 * 1024];
    System.arraycopy(new byte[] { (byte) 0x89, 'P', 'N', 'G' }, 0, large, 0, 4);
    assertEquals(String.format("value is not accepted for image_base64: larger than %d MB", 1),
                 refusal(IllegalArgumentException.class,
                         () -> tool.uploadLayoutImage(Base64.getEncoder().encodeToString(large), null)));

    // Nothing was staged and nothing warned.
    verify(uploadService, never()).createUploadResource(any(UploadResource.class));
    assertEquals(List.of(), warnings());

    doThrow(new IllegalStateException("disk full")).when(uploadService)
                                                   .createUploadResource(any(UploadResource.class));

    assertEquals("could not be saved: image",
                 refusal(IllegalStateException.class,
                         () -> tool.uploadLayoutImage("iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNkYPhfDwAChwGA60e6kgAAAABJRU5ErkJggg==",
                                                      null)));
    // The staging failure is logged once, with the exception attached.
    assertEquals(List.of("Image could not be staged"), warnings());
  }

  @Test
  public void uploadLayoutImageHandsTheHelperNoUrl() throws Exception {
    when(uploadService.getLimitForResource(any())).thenReturn(new UploadLimit(10, UploadUnit.MB));
    // The helper is mocked statically so the test can see its arguments; decodeBase64 keeps its
    // real behavior.
    try (MockedStatic<UploadToolUtils> helper = Mockito.mockStatic(UploadToolUtils.class)) {
      helper.when(() -> UploadToolUtils.decodeBase64(any())).thenCallRealMethod();
      // URL argument null; the base64 text and a 10 MB limit in bytes are handed over.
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
    long megabyte = 1024L * 1024L;
    // configured, platform limit, size handed to the helper
    Object[][] cases = {
                        { 2L, 5, 2 * megabyte },
                        { -1L, 5, 5 * megabyte },
                        { Long.MAX_VALUE, 5, 5 * megabyte },
                        { 0L, 0, 10 * megabyte } };
    try {
      for (Object[] c : cases) {
        // imageMaxSizeMb is the tool's configured cap.
        ReflectionTestUtils.setField(tool, "imageMaxSizeMb", (long) c[0]);
        when(uploadService.getLimitForResource(any())).thenReturn(new UploadLimit((int) c[1],
                                                                                  UploadUnit.MB));
        try (MockedStatic<UploadToolUtils> helper = Mockito.mockStatic(UploadToolUtils.class)) {
          helper.when(() -> UploadToolUtils.decodeBase64(any())).thenCallRealMethod();
          helper.when(() -> UploadToolUtils.materializeFromUrlOrBase64(any(), isNull(), any(), anyLong())).thenReturn("u1");
          asUser(() -> tool.uploadLayoutImage("iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNkYPhfDwAChwGA60e6kgAAAABJRU5ErkJggg==",
                                              null));
          // Configured 2 below platform 5 gives 2 MB; -1 gives the platform's 5 MB; an oversized
          // cap is cut to the platform's 5 MB; 0 and 0 give the 10 MB default.
          helper.verify(() -> UploadToolUtils.materializeFromUrlOrBase64(any(), isNull(),
                                                                         eq("iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNkYPhfDwAChwGA60e6kgAAAABJRU5ErkJggg=="),
                                                                         eq((long) c[2])),
                        times(1));
        }
      }
    } finally {
      // Restores the default, since the tool bean is shared by the other tests.
      ReflectionTestUtils.setField(tool, "imageMaxSizeMb", 0L);
    }
  }

  @Test
  public void uploadLayoutImageReadsThePlatformLimitForAnIdNoClientCanHaveNamed() throws Exception {
    stagedUploads();
    // Captures the resource passed to each limit lookup.
    ArgumentCaptor<UploadResource> probes = ArgumentCaptor.forClass(UploadResource.class);
    when(uploadService.getLimitForResource(probes.capture())).thenReturn(new UploadService.UploadLimit(10,
                                                                                                       UploadService.UploadUnit.MB));

    asUser(() -> tool.uploadLayoutImage("iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNkYPhfDwAChwGA60e6kgAAAABJRU5ErkJggg==",
                                        null));
    asUser(() -> tool.uploadLayoutImage("iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNkYPhfDwAChwGA60e6kgAAAABJRU5ErkJggg==",
                                        null));

    // Two uploads, two fresh canonical UUIDs, so no client chosen id can pick another limit.
    assertEquals(2, probes.getAllValues().size());
    String first = probes.getAllValues().get(0).getUploadId();
    String second = probes.getAllValues().get(1).getUploadId();
    assertNotEquals(first, second);
    assertEquals(first, UUID.fromString(first).toString());
    assertEquals(second, UUID.fromString(second).toString());
  }

  @Test
  public void setLayoutStylesOnAPageSavesTheImagesOnTheLivePageBeforeTheDraftWriteAndReleasesThem() throws Exception {
    // The live page's storage id page_44 keys the consumption, even though the draft is written.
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
    // The stub claims u1 through the consumption it was handed.
    when(descriptionService.toStyledPage(eq(elements), eq(stored), eq("john"), images.capture())).thenAnswer(i -> {
      i.getArgument(3, ImageConsumption.class).claim("u1", "containerBackground", "12", "background.image");
      return layout;
    });

    asUser(() -> tool.setLayoutStyles(null, PAGE_KEY.format(), elements));

    // Keyed on the live page and the user.
    verify(layoutImageService).consumption("page_44", "john");
    // attach, substitute, write, release, in that order.
    InOrder order = inOrder(layoutImageService, pageLayoutService);
    order.verify(layoutImageService).attach(images.getValue(), "john");
    order.verify(layoutImageService).substitute(layout, images.getValue());
    order.verify(pageLayoutService).updatePageLayout(eq(DRAFT_KEY.format()), any(Page.class), eq(false), eq("john"));
    order.verify(layoutImageService).release(images.getValue());
    // A successful write compensates nothing.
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

    assertEquals("could not be saved: page layout",
                 refusal(IllegalStateException.class, () -> tool.setLayoutStyles(null, PAGE_KEY.format(), elements)));

    verify(layoutImageService).consumption("page_44", "john");
    // The failed write compensates, then releases.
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
    // Attaching is refused before any write.
    doThrow(new IllegalAccessException("internal detail")).when(layoutImageService).attach(any(), eq("john"));

    assertEquals("not allowed: site",
                 refusal(IllegalAccessException.class, () -> tool.setLayoutStyles(5L, null, elements)));

    // Site consumptions are keyed "site_" plus the site id.
    verify(layoutImageService).consumption("site_" + site.getId(), "john");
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
    // The page layout consumption is the fifth argument.
    when(descriptionService.toPageLayout(eq(sections), eq(stored), eq("john"), any(), pageImages.capture())).thenReturn(pageLayout());
    asUser(() -> tool.setPageLayout(PAGE_KEY.format(), sections));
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
    // asUserInFrench, since setSiteLayout reads the user locale.
    asUserInFrench(() -> tool.setSiteLayout(5L, null, null, List.of(), null));
    InOrder siteOrder = inOrder(layoutImageService, siteLayoutService);
    siteOrder.verify(layoutImageService).attach(siteImages.getValue(), "john");
    siteOrder.verify(siteLayoutService).updateSiteLayout(eq(draftSite.getSiteKey()), any(PortalConfig.class), eq(false), eq("john"));
    siteOrder.verify(layoutImageService).release(siteImages.getValue());
    // Keyed on the live site.
    verify(layoutImageService).consumption("site_" + site.getId(), "john");
  }

  @Test
  public void createSiteRefusesABannerTheUserMayNotConsume() throws Exception {
    when(aclService.canAddSite("john")).thenReturn(true);
    templates(template(7L, "basic", false));
    // The upload exists but isConsumable answers false for the user.
    lenient().when(uploadService.getUploadResource("marys")).thenReturn(new UploadResource("marys"));
    when(layoutImageService.isConsumable("marys", "john")).thenReturn(false);

    assertEquals("does not exist: upload",
                 refusal(ObjectNotFoundException.class,
                         () -> tool.createSite("marketing", "Marketing", null, "basic", "marys", null, null, null, null)));
    verify(layoutImageService).isConsumable("marys", "john");
    // No site lookup or creation.
    verifyNoInteractions(siteLayoutService);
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
    verify(siteLayoutService, never()).updateSiteAndPermissions(any(), any(), any(), any());
    verify(uploadService, never()).removeUploadResource(any());
  }

  // Makes uploadService act like a store: createUploadResource keeps the resource and
  // getUploadResource finds it by id.
  private Map<String, UploadResource> stagedUploads() {
    Map<String, UploadResource> staged = new HashMap<>();
    doAnswer(i -> staged.put(i.getArgument(0, UploadResource.class).getUploadId(), i.getArgument(0, UploadResource.class))).when(uploadService)
                                                                                                             .createUploadResource(any(UploadResource.class));
    when(uploadService.getUploadResource(any())).thenAnswer(i -> staged.get(i.<String> getArgument(0)));
    return staged;
  }

  // Formatted WARN messages in order; each must carry a throwable, so a warning without its
  // exception fails the test.
  private List<String> warnings() {
    return logged.list.stream()
                      .filter(event -> event.getLevel() == Level.WARN)
                      .peek(event -> assertNotNull(event.getThrowableProxy()))
                      .map(ILoggingEvent::getFormattedMessage)
                      .toList();
  }

  // The live page exists and the user may edit it.
  private void editablePage() {
    when(layoutService.getPage(PAGE_KEY)).thenReturn(new Page());
    when(aclService.canEditPage(PAGE_KEY, "john")).thenReturn(true);
  }

  // Stubs the answer read after a page draft write: the draft layout read with the user filter,
  // described under the live reference as DRAFT.
  private PageDescription describedDraft() throws Exception {
    PageDescription expected = mock(PageDescription.class);
    ModelObject tree = new Container("draft");
    lenient().when(pageLayoutService.getPageLayout(DRAFT_KEY, "john")).thenReturn(tree);
    lenient().when(descriptionService.toPageDescription(tree, PAGE_KEY.format(), LayoutVersion.DRAFT, "john")).thenReturn(expected);
    return expected;
  }

  // Page > section with the page layout template > one window whose state has the same id as the
  // window.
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

  // LayoutModel of a page whose only child carries the page layout template, which tests find
  // again on the saved page.
  private LayoutModel pageLayout() {
    LayoutModel parent = new LayoutModel();
    parent.setTemplate("system:/groovy/portal/webui/container/UIPageLayout.gtmpl");
    parent.setChildren(new ArrayList<>());
    LayoutModel page = new LayoutModel();
    page.setChildren(new ArrayList<>(List.of(parent)));
    return page;
  }

  // The live site with a live layout, readable by id 5 and editable by the user.
  private PortalConfig editableSite() throws Exception {
    PortalConfig site = site("portal", "test", "Test");
    site.setPortalLayout(new Container("live"));
    when(siteLayoutService.getSite(5L, "john")).thenReturn(site);
    when(aclService.canEditSite(SITE_KEY, "john")).thenReturn(true);
    return site;
  }

  // Stubs the answer read after a site draft write: the live site's config and labels with the
  // draft's layout and the true flag.
  private SiteDescription describedSite(PortalConfig site, PortalConfig draftSite) throws Exception {
    // The description of the site, built from the layout of its draft
    SiteDescription expected = mock(SiteDescription.class);
    lenient().when(layoutService.getPortalConfig(site.getSiteKey())).thenReturn(site);
    lenient().doReturn(label(site.getLabel())).when(siteLayoutService).getSiteLabels(site.getId(), "john");
    lenient().doReturn(null).when(siteLayoutService).getSiteDescriptions(site.getId(), "john");
    lenient().when(descriptionService.filterAccessible(ArgumentMatchers.<ModelObject> any(), eq("john")))
             .thenAnswer(i -> i.getArgument(0));
    lenient().when(descriptionService.toSiteDescription(eq(site),
                                                        eq(draftSite.getPortalLayout()),
                                                        eq(site.getLabel()),
                                                        isNull(),
                                                        any(),
                                                        eq(true),
                                                        eq("john")))
             .thenReturn(expected);
    return expected;
  }

  private LayoutModel siteLayout() {
    // A root site layout container with no children
    LayoutModel root = new LayoutModel();
    // The template saved site drafts are checked against.
    root.setTemplate("system:/groovy/portal/webui/container/UISiteLayout.gtmpl");
    root.setChildren(new ArrayList<>());
    return root;
  }

  @Test
  public void createPageCreatesEachKindWithTheDrawersDefaults() throws Exception {
    editableNavigation();
    languages();
    // Template 1 is a disabled blank one, 2 the first enabled blank one, 3 another category.
    templates(pageTemplate(1L, "blank", true), pageTemplate(2L, "blank", false), pageTemplate(3L, "default", false));
    NavigationItemDescription expected = mock(NavigationItemDescription.class);
    // Item 12 is described after creation.
    when(descriptionService.describeNavigationItem(SITE_KEY, 12L, "john")).thenReturn(expected);
    NodeData createdOurTeam = node(12L, "ourteam");
    when(navigationLayoutService.createNodeWithPage(any(), any(), eq("john"))).thenReturn(createdOurTeam);

    ArgumentCaptor<NavigationCreateModel> nodes = ArgumentCaptor.forClass(NavigationCreateModel.class);
    ArgumentCaptor<PageCreateModel> pages = ArgumentCaptor.forClass(PageCreateModel.class);

    // A PAGE with nothing set: the first enabled blank page template is attached,
    // everything else falls back to the drawer's defaults
    assertEquals(expected,
                 asUser(() -> tool.createPage(5L,
                                              null,
                                              "Our Team",
                                              null,
                                              null,
                                              "page",
                                              null,
                                              null,
                                              null,
                                              null,
                                              null,
                                              null,
                                              null,
                                              null,
                                              null)));
    // Captures node and page models.
    verify(navigationLayoutService).createNodeWithPage(nodes.capture(), pages.capture(), eq("john"));
    NavigationCreateModel node = nodes.getValue();
    assertEquals(11L, node.getParentNodeId()); // The site's default parent
    assertNull(node.getPreviousNodeId());
    // The node url is derived from the label
    assertEquals("ourteam", node.getNodeId());
    assertEquals("Our Team", node.getNodeLabel());
    // The default language, en, holds the label.
    assertEquals(Map.of("en", "Our Team"), node.getLabels());
    assertTrue(node.isVisible());
    assertFalse(node.isScheduled());
    assertFalse(node.isDraft());
    assertFalse(node.isPasteMode());
    assertNull(node.getPageRef());
    // The drawer's defaults
    assertEquals("SAME_TAB", node.getTarget());
    assertNull(node.getIcon());
    PageCreateModel page = pages.getValue();
    assertEquals("ourteam", page.getPageName());
    assertEquals("Our Team", page.getPageTitle());
    assertEquals("PAGE", page.getPageType());
    assertEquals(2L, page.getPageTemplateId()); // First enabled blank template
    assertNull(page.getLink());
    assertNull(page.getAccessPermissions());
    // No edit permission was asked
    assertNull(page.getEditPermission());

    // Second call: an explicit parent, a null translation, a link, a target and permissions.
    permissions();
    Map<String, String> labelsWithANull = new HashMap<>();
    labelsWithANull.put("fr", "Équipe");
    labelsWithANull.put("en", "Team");
    labelsWithANull.put("de", null); // A language without a value
    asUser(() -> tool.createPage(5L,
                                 11L,
                                 "Équipe",
                                 labelsWithANull,
                                 "team",
                                 "LINK",
                                 null,
                                 null,
                                 "https://melbetro.io/team?x=1#top",
                                 "new_tab",
                                 "fas fa-users",
                                 false,
                                 null,
                                 List.of("*:/platform/users"),
                                 "member:/spaces/marketing"));
    verify(navigationLayoutService, times(2)).createNodeWithPage(nodes.capture(), pages.capture(), eq("john"));
    node = nodes.getValue();
    assertEquals(11L, node.getParentNodeId());
    assertEquals("team", node.getNodeId());
    // The null de translation is dropped and the label replaces the en entry, so en reads the
    // label, not "Team".
    assertEquals(Map.of("fr", "Équipe", "en", "Équipe"), node.getLabels());
    assertFalse(node.isVisible());
    // Targets are accepted in lower case and stored in upper case.
    assertEquals("NEW_TAB", node.getTarget());
    assertEquals("fas fa-users", node.getIcon());
    page = pages.getValue();
    assertEquals("LINK", page.getPageType());
    assertEquals("https://melbetro.io/team?x=1#top", page.getLink());
    assertNull(page.getPageTemplateId()); // A LINK page holds no render template
    assertArrayEquals(new String[] { "*:/platform/users" }, page.getAccessPermissions());
    assertEquals("member:/spaces/marketing", page.getEditPermission());

    // An EXISTING_PAGE: the url is derived from the label,
    // the node references that page
    page(PAGE_KEY, "PAGE", null);
    // The existing page is viewable.
    when(aclService.canViewPage(PAGE_KEY, "john")).thenReturn(true);
    asUser(() -> tool.createPage(5L,
                                 null,
                                 "Home again",
                                 null,
                                 null,
                                 "existing_page",
                                 null,
                                 PAGE_KEY.format(),
                                 null,
                                 null,
                                 null,
                                 true,
                                 new ScheduleDescription(FUTURE, LATER),
                                 null,
                                 null));
    verify(navigationLayoutService, times(3)).createNodeWithPage(nodes.capture(), pages.capture(), eq("john"));
    node = nodes.getValue();
    assertNull(pages.getValue()); // The page exists, nothing is created
    assertEquals(PAGE_KEY.format(), node.getPageRef());
    assertEquals("SAME_TAB", node.getTarget());
    assertEquals("homeagain", node.getNodeId());
    assertTrue(node.isScheduled());
    // Schedule bounds are stored as epoch milliseconds.
    assertEquals(Instant.parse(FUTURE).toEpochMilli(), node.getStartScheduleDate());
    assertEquals(Instant.parse(LATER).toEpochMilli(), node.getEndScheduleDate());

    // A group: no page, no page reference, no target,
    // and a schedule without bounds is no schedule
    asUser(() -> tool.createPage(5L,
                                 null,
                                 "Docs",
                                 null,
                                 "docs",
                                 "group",
                                 null,
                                 null,
                                 null,
                                 null,
                                 null,
                                 null,
                                 new ScheduleDescription(null, null),
                                 null,
                                 null));
    verify(navigationLayoutService, times(4)).createNodeWithPage(nodes.capture(), pages.capture(), eq("john"));
    assertNull(pages.getValue());
    assertNull(nodes.getValue().getPageRef());
    assertNull(nodes.getValue().getTarget());
    // Visible defaults to true when not given.
    assertFalse(nodes.getValue().isScheduled());
    assertTrue(nodes.getValue().isVisible());
  }

  @Test
  public void createPageRefusesEachValueOutsideTheVocabularyBeforeAnyWrite() throws Exception {
    languages();
    permissions();
    templates(pageTemplate(1L, "blank", true), pageTemplate(2L, "default", false));
    PortalConfig site = site("portal", "test", "Test");
    when(siteLayoutService.getSite(5L, "john")).thenReturn(site);

    // Fuzzy values are refused, never inferred
    assertEquals("value is not accepted for site_id", refusal(() -> createGroup(0L, "Docs", "docs")));
    // No navigation edit right yet.
    assertEquals("not allowed: navigation", refusal(IllegalAccessException.class, () -> createGroup(5L, "Docs", "docs")));
    when(aclService.canEditNavigation(SITE_KEY, "john")).thenReturn(true);
    when(navigationLayoutService.getDefaultParentNodeId(SITE_KEY)).thenReturn(11L);
    // Unknown and missing types.
    assertEquals("value is not accepted for type",
                 refusal(() -> tool.createPage(5L, null, "Docs", null, null, "folder", null, null, null, null, null, null, null, null, null)));
    assertEquals("value is not accepted for type",
                 refusal(() -> tool.createPage(5L, null, "Docs", null, null, null, null, null, null, null, null, null, null, null, null)));
    assertEquals("value is not accepted for label", refusal(() -> createGroup(5L, " ", "docs")));
    assertEquals("value is not accepted for label", refusal(() -> createGroup(5L, "x".repeat(201), "docs")));
    // A space, the draft marker, 201 characters.
    assertEquals("value is not accepted for url_name", refusal(() -> createGroup(5L, "Docs", "our docs")));
    assertEquals("value is not accepted for url_name", refusal(() -> createGroup(5L, "Docs", "docs_draft_john")));
    assertEquals("value is not accepted for url_name", refusal(() -> createGroup(5L, "Docs", "d".repeat(201))));
    // Nothing to derive the url from
    assertEquals("value is not accepted for url_name", refusal(() -> createGroup(5L, "日本語", null)));
    // A language the site does not accept, a blank translation
    assertEquals("value is not accepted for labels",
                 refusal(() -> tool.createPage(5L, null, "Docs", Map.of("de", "Dokumente"), "docs", "group", null, null, null, null, null, null, null,
                                               null, null)));
    assertEquals("value is not accepted for labels",
                 refusal(() -> tool.createPage(5L, null, "Docs", Map.of("fr", " "), "docs", "group", null, null, null, null, null, null, null, null,
                                               null)));
    assertEquals("value is not accepted for icon",
                 refusal(() -> tool.createPage(5L, null, "Docs", null, "docs", "group", null, null, null, null, "<svg>", null, null, null, null)));
    // Schedule: the two bounds together, end after start, ISO-8601, not in the past
    for (ScheduleDescription schedule : List.of(new ScheduleDescription(FUTURE, null),
                                                new ScheduleDescription(null, LATER),
                                                new ScheduleDescription(LATER, FUTURE),
                                                new ScheduleDescription(FUTURE, FUTURE),
                                                new ScheduleDescription("2020-01-01T00:00:00Z", LATER),
                                                // A date or a time without an offset
                                                new ScheduleDescription("2030-01-01", LATER),
                                                new ScheduleDescription("2030-01-01T10:00:00", LATER))) {
      assertEquals("value is not accepted for scheduled",
                   refusal(() -> tool.createPage(5L, null, "Docs", null, "docs", "group", null, null, null, null, null, null, schedule, null,
                                                 null)),
                   schedule.toString());
    }
    // A schedule on a hidden item is refused.
    assertEquals("value is not accepted for scheduled",
                 refusal(() -> tool.createPage(5L,
                                               null,
                                               "Docs",
                                               null,
                                               "docs",
                                               "group",
                                               null,
                                               null,
                                               null,
                                               null,
                                               null,
                                               false,
                                               new ScheduleDescription(FUTURE, LATER),
                                               null,
                                               null)));
    // Scripts, scheme-relative, schemeless, other schemes, backslashes, a bare scheme, a space,
    // mailto and empty.
    for (String url : List.of("javascript:alert(1)", "//evil.example/x", "www.melbetro.io", "ftp://melbetro.io/x", "/\\\\evil", "https://", "https://melbetro.io/a b", "mailto:x@y.z", "")) {
      assertEquals("value is not accepted for url",
                   refusal(() -> tool.createPage(5L, null, "Docs", null, "docs", "link", null, null, url, null, null, null, null, null, null)),
                   url);
    }
    // A target outside the vocabulary.
    assertEquals("value is not accepted for target",
                 refusal(() -> tool.createPage(5L, null, "Docs", null, "docs", "link", null, null, "https://melbetro.io", "popup", null, null, null, null,
                                               null)));
    // No template given and no enabled blank one here: template 1 is disabled.
    assertEquals("value is not accepted for page_template_id",
                 refusal(() -> tool.createPage(5L, null, "Docs", null, "docs", "page", null, null, null, null, null, null, null, null, null)));
    // 1 disabled; below, 9 unknown.
    assertEquals("value is not accepted for page_template_id",
                 refusal(() -> tool.createPage(5L, null, "Docs", null, "docs", "page", 1L, null, null, null, null, null, null, null, null)));
    assertEquals("value is not accepted for page_template_id",
                 refusal(() -> tool.createPage(5L, null, "Docs", null, "docs", "page", 9L, null, null, null, null, null, null, null, null)));
    assertEquals("value is not accepted for access_permissions",
                 refusal(() -> tool.createPage(5L, null, "Docs", null, "docs", "page", 2L, null, null, null, null, null, null, List.of("*:/nowhere"),
                                               null)));
    assertEquals("value is not accepted for page_ref",
                 refusal(() -> tool.createPage(5L, null, "Docs", null, "docs", "existing_page", null, "not a ref", null, null, null, null, null, null,
                                               null)));
    // A draft page and a missing page both do not exist
    assertEquals("does not exist: page",
                 refusal(ObjectNotFoundException.class,
                         () -> tool.createPage(5L, null, "Docs", null, "docs", "existing_page", null, DRAFT_KEY.format(), null, null, null, null, null,
                                               null, null)));
    assertEquals("does not exist: page",
                 refusal(ObjectNotFoundException.class,
                         () -> tool.createPage(5L, null, "Docs", null, "docs", "existing_page", null, PAGE_KEY.format(), null, null, null, null, null,
                                               null, null)));
    // The page exists now, but canViewPage is unstubbed and answers false.
    when(layoutService.getPageContext(PAGE_KEY)).thenReturn(new PageContext(PAGE_KEY, null));
    assertEquals("not allowed: page",
                 refusal(IllegalAccessException.class,
                         () -> tool.createPage(5L, null, "Docs", null, "docs", "existing_page", null, PAGE_KEY.format(), null, null, null, null, null,
                                               null, null)));
    // A url does not belong to a page kind.
    assertEquals("value is not accepted for url",
                 refusal(() -> tool.createPage(5L, null, "Docs", null, "docs", "page", 2L, null, "https://melbetro.io", null, null, null, null, null,
                                               null)));
    // A page reference does not belong to a link.
    assertEquals("value is not accepted for page_ref",
                 refusal(() -> tool.createPage(5L,
                                               null,
                                               "Docs",
                                               null,
                                               "docs",
                                               "link",
                                               null,
                                               PAGE_KEY.format(),
                                               "https://melbetro.io",
                                               null,
                                               null,
                                               null,
                                               null,
                                               null,
                                               null)));
    // An existing page keeps its own permissions.
    assertEquals("value is not accepted for access_permissions",
                 refusal(() -> tool.createPage(5L, null, "Docs", null, "docs", "existing_page", null, PAGE_KEY.format(), null, null, null, null, null,
                                               List.of("Everyone"), null)));
    // A group has no target.
    assertEquals("value is not accepted for target",
                 refusal(() -> tool.createPage(5L, null, "Docs", null, "docs", "group", null, null, null, "new_tab", null, null, null, null, null)));
    assertEquals("value is not accepted for target",
                 refusal(() -> tool.createPage(5L, null, "Docs", null, "docs", "page", 2L, null, null, "popup", null, null, null, null, null)));
    assertEquals("value is not accepted for edit_permission",
                 refusal(() -> tool.createPage(5L, null, "Docs", null, "docs", "group", null, null, null, null, null, null, null, null,
                                               "*:/platform/users")));

    // The parent navigation item must exist in the site and not be a draft
    assertEquals("value is not accepted for parent_node_id",
                 refusal(() -> tool.createPage(5L, 0L, "Docs", null, "docs", "group", null, null, null, null, null, null, null, null, null)));
    // 20 missing, 21 a draft node, 22 in another site, 23 refused: the first three are all
    // answered as a missing parent.
    when(navigationLayoutService.getEditableNode(20L, "john")).thenThrow(new ObjectNotFoundException("internal detail"));
    NodeData draftParent = node(21L, "home_draft_john");
    when(navigationLayoutService.getEditableNode(21L, "john")).thenReturn(draftParent); // A draft node
    NodeData elsewhere = node(22L, "home");
    when(elsewhere.getSiteKey()).thenReturn(SiteKey.portal("other"));
    when(navigationLayoutService.getEditableNode(22L, "john")).thenReturn(elsewhere);
    when(navigationLayoutService.getEditableNode(23L, "john")).thenThrow(new IllegalAccessException("internal detail"));
    assertEquals("does not exist: parent navigation item",
                 refusal(ObjectNotFoundException.class,
                         () -> tool.createPage(5L, 20L, "Docs", null, "docs", "group", null, null, null, null, null, null, null, null, null)));
    assertEquals("does not exist: parent navigation item",
                 refusal(ObjectNotFoundException.class,
                         () -> tool.createPage(5L, 21L, "Docs", null, "docs", "group", null, null, null, null, null, null, null, null, null)));
    assertEquals("does not exist: parent navigation item",
                 refusal(ObjectNotFoundException.class,
                         () -> tool.createPage(5L, 22L, "Docs", null, "docs", "group", null, null, null, null, null, null, null, null, null)));
    assertEquals("not allowed: navigation",
                 refusal(IllegalAccessException.class,
                         () -> tool.createPage(5L, 23L, "Docs", null, "docs", "group", null, null, null, null, null, null, null, null, null)));
    // A default parent that is gone
    when(navigationLayoutService.getDefaultParentNodeId(SITE_KEY)).thenReturn(null);
    // No default parent.
    assertEquals("does not exist: parent navigation item",
                 refusal(ObjectNotFoundException.class, () -> createGroup(5L, "Docs", "docs")));

    // No refusal reached the service.
    verify(navigationLayoutService, never()).createNodeWithPage(any(), any(), any());
  }

  @Test
  public void createPageAnswersTheFixedTextsOnServiceRefusals() throws Exception {
    editableNavigation();
    languages();

    // Each createNodeWithPage call throws the next failure of the chain.
    when(navigationLayoutService.createNodeWithPage(any(), any(), eq("john")))
                                                                                                                              .thenThrow(new ObjectNotFoundException(String.format("Parent node with id %s doesn't exist",
                                                                                                                                                                                   11L)))
                                                                                                                              .thenThrow(new IllegalAccessException("internal detail"))
                                                                                                                              .thenThrow(new IllegalArgumentException("navigation.nodeName.notAccepted"))
                                                                                                                              .thenThrow(new IllegalArgumentException("start schedule date must be after current date"))
                                                                                                                              .thenThrow(new IllegalArgumentException("pageTemplate with designated Id is disabled"))
                                                                                                                              .thenThrow(new IllegalStateException("db down"));
    assertEquals("does not exist: parent navigation item",
                 refusal(ObjectNotFoundException.class, () -> createGroup(5L, "Docs", "docs")));

    page(PAGE_KEY, "PAGE", null);
    when(aclService.canViewPage(PAGE_KEY, "john")).thenReturn(true);
    // Restubbed: the existing page calls meet a missing parent, then a missing page; the group
    // calls meet the rest.
    when(navigationLayoutService.createNodeWithPage(any(), any(), eq("john")))
                                                                                                                              .thenThrow(new ObjectNotFoundException(String.format("Parent node with id %s doesn't exist",
                                                                                                                                                                                   11L)))
                                                                                                                              .thenThrow(new ObjectNotFoundException("Page with key x doesn't exist"))
                                                                                                                              .thenThrow(new IllegalAccessException("internal detail"))
                                                                                                                              .thenThrow(new IllegalArgumentException("navigation.nodeName.notAccepted"))
                                                                                                                              .thenThrow(new IllegalArgumentException("navigation.schedule.incomplete"))
                                                                                                                              .thenThrow(new IllegalArgumentException("pageTemplate with designated Id is disabled"))
                                                                                                                              .thenThrow(new IllegalStateException("db down"));
    assertEquals("does not exist: parent navigation item",
                 refusal(ObjectNotFoundException.class,
                         () -> tool.createPage(5L,
                                               null,
                                               "Docs",
                                               null,
                                               "docs",
                                               "existing_page",
                                               null,
                                               PAGE_KEY.format(),
                                               null,
                                               null,
                                               null,
                                               null,
                                               null,
                                               null,
                                               null)));
    // A missing page is a missing page, not a missing parent.
    assertEquals("does not exist: page",
                 refusal(ObjectNotFoundException.class,
                         () -> tool.createPage(5L,
                                               null,
                                               "Docs",
                                               null,
                                               "docs",
                                               "existing_page",
                                               null,
                                               PAGE_KEY.format(),
                                               null,
                                               null,
                                               null,
                                               null,
                                               null,
                                               null,
                                               null)));
    assertEquals("not allowed: navigation",
                 refusal(IllegalAccessException.class, () -> createGroup(5L, "Docs", "docs")));
    // The node name code maps to url_name.
    assertEquals("value is not accepted for url_name",
                 refusal(() -> createGroup(5L, "Docs", "docs")));
    // A schedule code maps to scheduled.
    assertEquals("value is not accepted for scheduled",
                 refusal(() -> createGroup(5L, "Docs", "docs")));
    int warned = warnings().size();
    // The disabled template text names no option: a save failure, like the database failure.
    assertEquals("could not be saved: navigation item",
                 refusal(IllegalStateException.class, () -> createGroup(5L, "Docs", "docs")));
    assertEquals("could not be saved: navigation item",
                 refusal(IllegalStateException.class, () -> createGroup(5L, "Docs", "docs")));
    // Both save failures are warned.
    assertEquals(List.of("Navigation item could not be written by john",
                         "Navigation item could not be written by john"),
                 warnings().subList(warned, warnings().size()));

    // Creation succeeds, but describeNavigationItem is unstubbed: the item is reported missing.
    NodeData createddocs = node(12L, "docs");
    when(navigationLayoutService.createNodeWithPage(any(), any(), eq("john")))
                                                                                                                              .thenReturn(createddocs);
    assertEquals("does not exist: navigation item",
                 refusal(ObjectNotFoundException.class, () -> createGroup(5L, "Docs", "docs")));

    // A refused description is a navigation refusal.
    when(descriptionService.describeNavigationItem(SITE_KEY, 12L, "john")).thenThrow(new IllegalAccessException("internal detail"));
    assertEquals("not allowed: navigation",
                 refusal(IllegalAccessException.class, () -> createGroup(5L, "Docs", "docs")));
  }

  @Test
  public void updatePageRefusesAChangedUrlNameAndAcceptsTheEcho() throws Exception {
    // Node named team, no page, displayed.
    NodeData node = editableNode(12L, "team", null, Visibility.DISPLAYED);

    // A different url_name is refused.
    assertEquals("cannot be changed: url_name",
                 refusal(() -> tool.updatePage(12L, null, null, "our-team", null, null, null, null, null, null, null, null, null, null)));

    verify(navigationLayoutService, never()).updateNodeAndPagePermissions(anyLong(), any(), any());

    describedItem(node);

    // The echoed name, padded, counts as no change.
    asUser(() -> tool.updatePage(12L, null, null, " team ", null, null, null, null, null, "fa-users", null, null, null, null));

    verify(navigationLayoutService).updateNodeAndPagePermissions(eq(12L), any(), eq("john"));
  }

  @Test
  public void updatePageStatesOnlyTheGivenOptions() throws Exception {
    languages();

    // A scheduled node with a page.
    NodeData node = editableNode(12L, "team", PAGE_KEY, Visibility.TEMPORAL);
    page(PAGE_KEY, "PAGE", null);
    NavigationItemDescription expected = describedItem(node);

    ArgumentCaptor<NavigationItemUpdate> updates = ArgumentCaptor.forClass(NavigationItemUpdate.class);
    assertEquals(expected,
                 asUser(() -> tool.updatePage(12L, null, null, null, null, null, null, null, null, "fa-users", null, null, null, null)));
    verify(navigationLayoutService).updateNodeAndPagePermissions(eq(12L), updates.capture(), eq("john"));
    NavigationItemUpdate update = updates.getValue();
    assertEquals("fa-users", update.getIcon());
    assertNull(update.getLabel());
    assertNull(update.getLabels());
    assertNull(update.getVisible());
    assertNull(update.getSchedule());
    assertNull(update.getPageRef());
    assertFalse(update.isDetachPage());
    assertNull(update.getNewPage());
    assertNull(update.getLink());
    assertNull(update.getTarget());
    assertNull(update.getAccessPermissions());
    assertNull(update.getEditPermission());
    // No permission change, so no page edit right is checked.
    verify(aclService, never()).canEditPage(any(), any());

    Map<String, String> labelsWithANull = new HashMap<>();
    labelsWithANull.put("fr", "Équipe");
    labelsWithANull.put("en", null);
    asUser(() -> tool.updatePage(12L,
                                 "Team",
                                 labelsWithANull,
                                 null,
                                 null,
                                 null,
                                 null,
                                 null,
                                 "new_tab",
                                 null,
                                 true,
                                 new ScheduleDescription(FUTURE, LATER),
                                 null,
                                 null));
    verify(navigationLayoutService, times(2)).updateNodeAndPagePermissions(eq(12L), updates.capture(), eq("john"));
    update = updates.getValue();
    assertEquals("Team", update.getLabel());
    // Null translations are dropped.
    assertEquals(Map.of("fr", "Équipe"), update.getLabels());
    assertEquals("NEW_TAB", update.getTarget());
    assertTrue(update.getVisible());
    assertEquals(Instant.parse(FUTURE).toEpochMilli(), update.getSchedule().start());
    assertEquals(Instant.parse(LATER).toEpochMilli(), update.getSchedule().end());

    asUser(() -> tool.updatePage(12L,
                                 null,
                                 null,
                                 null,
                                 null,
                                 null,
                                 null,
                                 null,
                                 null,
                                 null,
                                 null,
                                 new ScheduleDescription(null, null),
                                 null,
                                 null));
    verify(navigationLayoutService, times(3)).updateNodeAndPagePermissions(eq(12L), updates.capture(), eq("john"));
    // Both bounds null clears the schedule.
    assertTrue(updates.getValue().getSchedule().isCleared());

    // Hidden with a schedule is refused.
    assertEquals("value is not accepted for scheduled",
                 refusal(() -> tool.updatePage(12L,
                                               null,
                                               null,
                                               null,
                                               null,
                                               null,
                                               null,
                                               null,
                                               null,
                                               null,
                                               false,
                                               new ScheduleDescription(FUTURE, LATER),
                                               null,
                                               null)));

    permissions();
    // Permission changes need the page edit right.
    when(aclService.canEditPage(PAGE_KEY, "john")).thenReturn(false);
    assertEquals("not allowed: page",
                 refusal(IllegalAccessException.class,
                         () -> tool.updatePage(12L, null, null, null, null, null, null, null, null, null, null, null, List.of("Everyone"), null)));

    when(aclService.canEditPage(PAGE_KEY, "john")).thenReturn(true);
    asUser(() -> tool.updatePage(12L,
                                 null,
                                 null,
                                 null,
                                 null,
                                 null,
                                 null,
                                 null,
                                 null,
                                 null,
                                 null,
                                 null,
                                 List.of("Everyone"),
                                 "*:/platform/users"));
    // Permissions are forwarded; no page is rebuilt.
    verify(navigationLayoutService, times(4)).updateNodeAndPagePermissions(eq(12L), updates.capture(), eq("john"));
    assertEquals(List.of("Everyone"), updates.getValue().getAccessPermissions());
    assertEquals("*:/platform/users", updates.getValue().getEditPermission());
    assertNull(updates.getValue().getNewPage());
  }

  @Test
  public void updatePageChangesTheKindAsTheDrawersEditDoes() throws Exception {
    // Given
    languages();
    permissions();
    // Template 2 is the enabled blank one.
    templates(pageTemplate(2L, "blank", false));
    NodeData node = editableNode(12L, "team", PAGE_KEY, Visibility.DISPLAYED);
    describedItem(node);
    page(PAGE_KEY, "PAGE", null);
    ArgumentCaptor<NavigationItemUpdate> updates = ArgumentCaptor.forClass(NavigationItemUpdate.class);

    // When / Then : url alone cannot decide which kind to switch to
    assertEquals("value is not accepted for url", refusal(
                                                          () -> tool.updatePage(12L, null, null, null,
                                                                                null, null, null, "https://portal.example",
                                                                                null, null, null, null, null, null)));
    // And page_template_id requires the target kind
    assertEquals("value is not accepted for page_template_id",
                 refusal(() -> tool.updatePage(12L, null, null, null, null, 2L,
                                               null, null, null, null, null,
                                               null, null, null)));
    // And a link kind requires a url
    assertEquals("value is not accepted for url",
                 refusal(() -> tool.updatePage(12L, null, null, null, "link",
                                               null, null, null, null, null,
                                               null, null, null, null)));

    // When the page becomes a link, opened in a new tab, everyone granted
    asUser(() -> tool.updatePage(12L, null, null, null, "link", null, null,
                                 "/portal/public", "new_tab", null, null,
                                 null, List.of("Everyone"), null));
    // Then
    verify(navigationLayoutService, times(1)).updateNodeAndPagePermissions(eq(12L),
                                                                           updates.capture(),
                                                                           eq("john"));
    // The link kind is sent as a new LINK page named after the node and titled with its stored
    // label; the url rides on the new page.
    NavigationItemUpdate update = updates.getValue();
    assertEquals("LINK", update.getNewPage().getPageType());
    assertEquals("/portal/public", update.getNewPage().getLink());
    assertEquals("team", update.getNewPage().getPageName());
    assertEquals("Label", update.getNewPage().getPageTitle());
    assertNull(update.getLink());
    assertEquals("NEW_TAB", update.getTarget());
    assertEquals(List.of("Everyone"), update.getAccessPermissions());

    // And a link's permissions are not restricted to its page's editors
    verify(aclService, never()).canEditPage(any(), any());

    // When no target is sent
    asUser(() -> tool.updatePage(12L, null, null, null, "link", null, null,
                                 "/portal/public", null, null, null,
                                 null, null, null));
    // Then : null means the service keeps the node's current target
    verify(navigationLayoutService, times(2)).updateNodeAndPagePermissions(eq(12L),
                                                                           updates.capture(),
                                                                           eq("john"));
    // No target sent: the service keeps the stored one.
    assertNull(updates.getValue().getTarget());

    // When the page becomes a page without naming a template
    asUser(() -> tool.updatePage(12L, "Team 2", null, null, "page", null, null,
                                 null, null, null, null,
                                 null, null, null));
    // Then : no new page is sent
    verify(navigationLayoutService, times(3)).updateNodeAndPagePermissions(eq(12L),
                                                                           updates.capture(),
                                                                           eq("john"));
    // Same kind without a template: nothing to rebuild.
    assertNull(updates.getValue().getNewPage());
    assertFalse(updates.getValue().isDetachPage());

    // When the same kind is given a template
    asUser(() -> tool.updatePage(12L, "Team 2", null, null, "page", 2L, null,
                                 null, null, null, null,
                                 null, null, null));
    // Then : the page is rebuilt from the template, title included
    verify(navigationLayoutService, times(4)).updateNodeAndPagePermissions(eq(12L),
                                                                           updates.capture(),
                                                                           eq("john"));
    // Rebuilt from template 2, titled with the new label.
    assertEquals("PAGE", updates.getValue().getNewPage().getPageType());
    assertEquals(2L, updates.getValue().getNewPage().getPageTemplateId());
    assertEquals("Team 2", updates.getValue().getNewPage().getPageTitle());

    // When the node is pointed at another existing page
    PageKey otherKey = PageKey.parse("portal::test::about");
    page(otherKey, "PAGE", null);
    // The other page is viewable.
    when(aclService.canViewPage(otherKey, "john")).thenReturn(true);
    asUser(() -> tool.updatePage(12L, null, null, null, null, null,
                                 otherKey.format(), null, null, null, null,
                                 null, null, null));
    // Then : only the page reference changes
    verify(navigationLayoutService, times(5)).updateNodeAndPagePermissions(eq(12L),
                                                                           updates.capture(),
                                                                           eq("john"));
    // Only the page reference changes.
    assertEquals(otherKey.format(), updates.getValue().getPageRef());
    assertNull(updates.getValue().getNewPage());
    assertFalse(updates.getValue().isDetachPage());

    // When the page becomes an existing page, a page reference is required
    assertEquals("value is not accepted for page_ref",
                 refusal(() -> tool.updatePage(12L, null, null, null,
                                               "existing_page", null, null,
                                               null, null, null, null,
                                               null, null, null)));
    asUser(() -> tool.updatePage(12L, null, null, null, "existing_page", null,
                                 otherKey.format(), null, "new_tab", null,
                                 null, null, null, null));
    // Then
    verify(navigationLayoutService, times(6)).updateNodeAndPagePermissions(eq(12L),
                                                                           updates.capture(),
                                                                           eq("john"));
    // The reference and the target are sent.
    assertEquals(otherKey.format(), updates.getValue().getPageRef());
    assertEquals("NEW_TAB", updates.getValue().getTarget());
    // A page reference cannot go with the page kind.
    assertEquals("value is not accepted for page_ref",
                 refusal(() -> tool.updatePage(12L, null, null, null, "page",
                                               null, otherKey.format(), null,
                                               null, null, null,
                                               null, null, null)));

    // And permissions cannot be given together with a page reference
    assertEquals("value is not accepted for access_permissions",
                 refusal(() -> tool.updatePage(12L, null, null, null, null,
                                               null, otherKey.format(), null,
                                               null, null, null,
                                               null, List.of("Everyone"), null)));
    // Nor an edit permission.
    assertEquals("value is not accepted for edit_permission",
                 refusal(() -> tool.updatePage(12L, null, null, null,
                                               "existing_page", null,
                                               otherKey.format(), null,
                                               null, null, null,
                                               null, null,
                                               "*:/platform/users")));
    asUser(() -> tool.updatePage(12L, null, null, null, "group", null,
                                 null, null, null, null, null,
                                 null, null, null));
    // Then : a group always detaches its page
    verify(navigationLayoutService, times(7)).updateNodeAndPagePermissions(eq(12L),
                                                                           updates.capture(),
                                                                           eq("john"));
    assertTrue(updates.getValue().isDetachPage());
    // A group takes no target.
    assertEquals("value is not accepted for target",
                 refusal(() -> tool.updatePage(12L, null, null, null, "group",
                                               null, null, null, "new_tab",
                                               null, null, null, null, null)));
    // Nor permissions.
    assertEquals("value is not accepted for access_permissions",
                 refusal(() -> tool.updatePage(12L, null, null, null, "group",
                                               null, null, null, null,
                                               null, null, null,
                                               List.of("Everyone"), null)));

    // When a link node's url is edited
    NodeData linkNode = editableNode(13L, "site", PAGE_KEY,
                                     Visibility.DISPLAYED);
    // The page behind node 13 is now a LINK with an old address.
    page(PAGE_KEY, "LINK", "https://old.example");
    describedItem(linkNode);
    when(aclService.canEditPage(PAGE_KEY, "john")).thenReturn(true);
    asUser(() -> tool.updatePage(13L, null, null, null, null, null, null,
                                 "https://portal.example", null, null, null,
                                 null, null, null));
    verify(navigationLayoutService).updateNodeAndPagePermissions(eq(13L),
                                                                 updates.capture(),
                                                                 eq("john"));
    // The url is a link change on the existing page, not a rebuild.
    assertEquals("https://portal.example", updates.getValue().getLink());
    assertNull(updates.getValue().getNewPage());

    // And when the same kind is given again with only a target, the link stays absent
    asUser(() -> tool.updatePage(13L, null, null, null, "link", null,
                                 null, null, "same_tab", null,
                                 null, null, null, null));
    verify(navigationLayoutService, times(2)).updateNodeAndPagePermissions(eq(13L),
                                                                           updates.capture(),
                                                                           eq("john"));
    // Same kind with only a target: no link change.
    assertNull(updates.getValue().getLink());
    assertEquals("SAME_TAB", updates.getValue().getTarget());

    // And an icon change sends no target
    asUser(() -> tool.updatePage(13L, null, null, null, null, null, null,
                                 null, null, "fa-link", null, null, null, null));
    verify(navigationLayoutService, times(3)).updateNodeAndPagePermissions(eq(13L),
                                                                           updates.capture(),
                                                                           eq("john"));
    // The stored NEW_TAB target is not resent for an icon change.
    assertNull(updates.getValue().getTarget());

    // And a page reference change sends no target
    asUser(() -> tool.updatePage(13L, null, null, null, null, null,
                                 otherKey.format(), null, null, null,
                                 null, null, null, null));
    verify(navigationLayoutService, times(4)).updateNodeAndPagePermissions(eq(13L),
                                                                           updates.capture(),
                                                                           eq("john"));
    // Nor for a page reference change.
    assertNull(updates.getValue().getTarget());

    // When the link becomes a page with a template and a target
    asUser(() -> tool.updatePage(13L, null, null, null, "page", 2L,
                                 null, null, "new_tab", null, null,
                                 null, null, null));
    verify(navigationLayoutService, times(5)).updateNodeAndPagePermissions(eq(13L),
                                                                           updates.capture(),
                                                                           eq("john"));
    // Link to page with a template and a target.
    assertEquals("NEW_TAB", updates.getValue().getTarget());
    assertEquals("PAGE", updates.getValue().getNewPage().getPageType());

    // When the link becomes a page without a template, the blank one applies
    asUser(() -> tool.updatePage(13L, null, null, null, "page", null,
                                 null, null, null, null, null,
                                 null, null, null));
    verify(navigationLayoutService, times(6)).updateNodeAndPagePermissions(eq(13L),
                                                                           updates.capture(),
                                                                           eq("john"));
    assertEquals("PAGE", updates.getValue().getNewPage().getPageType());
    // Without a template, the enabled blank one, 2, is used.
    assertEquals(2L, updates.getValue().getNewPage().getPageTemplateId());

    // When the node references a page that no longer exists
    NodeData dangling = editableNode(15L, "gone", PageKey.parse("portal::deleted::home"),
                                     Visibility.DISPLAYED);
    // Node 15 points at a page with no context stub: the page is gone.
    describedItem(dangling);
    asUser(() -> tool.updatePage(15L, null, null, null, null, null,
                                 null, null, "new_tab", "fa-link",
                                 null, null, null, null));
    verify(navigationLayoutService).updateNodeAndPagePermissions(eq(15L),
                                                                 updates.capture(),
                                                                 eq("john"));
    // No detach and no rebuild; the target is sent.
    assertFalse(updates.getValue().isDetachPage());
    assertNull(updates.getValue().getNewPage());
    assertEquals("NEW_TAB", updates.getValue().getTarget());

    // And its permissions cannot be changed
    assertEquals("not allowed: page",
                 refusal(IllegalAccessException.class,
                         () -> tool.updatePage(15L, null, null, null, null,
                                               null, null, null,
                                               null, null, null,
                                               null, List.of("Everyone"), null)));
    // And picking the page kind again sends no rebuild
    asUser(() -> tool.updatePage(15L, null, null, null, "page", null,
                                 null, null, null, null, null,
                                 null, null, null));
    verify(navigationLayoutService, times(2)).updateNodeAndPagePermissions(eq(15L),
                                                                           updates.capture(),
                                                                           eq("john"));
    // Picking the page kind again rebuilds nothing.
    assertNull(updates.getValue().getNewPage());
    assertFalse(updates.getValue().isDetachPage());

    // And it can still become a group
    asUser(() -> tool.updatePage(15L, null, null, null, "group", null,
                                 null, null, null, null, null,
                                 null, null, null));
    verify(navigationLayoutService, times(3)).updateNodeAndPagePermissions(eq(15L),
                                                                           updates.capture(),
                                                                           eq("john"));
    // It can still become a group.
    assertTrue(updates.getValue().isDetachPage());

    // And it can be pointed at another existing page
    asUser(() -> tool.updatePage(15L, null, null, null, null, null,
                                 otherKey.format(), null, null, null,
                                 null, null, null, null));
    verify(navigationLayoutService, times(4)).updateNodeAndPagePermissions(eq(15L),
                                                                           updates.capture(),
                                                                           eq("john"));
    // And be pointed at another page.
    assertEquals(otherKey.format(), updates.getValue().getPageRef());

    // When a group node becomes a link
    NodeData groupNode = editableNode(14L, "docs", null,
                                      Visibility.DISPLAYED);
    // Node 14 has no page.
    describedItem(groupNode);
    asUser(() -> tool.updatePage(14L, null, null, null, "link", null,
                                 null, "https://portal.example", null, null,
                                 null, null, null, null));
    verify(navigationLayoutService).updateNodeAndPagePermissions(eq(14L),
                                                                 updates.capture(),
                                                                 eq("john"));
    // A group becoming a link sends no target.
    assertNull(updates.getValue().getTarget());

    // When a group node becomes a page, the blank template applies
    asUser(() -> tool.updatePage(14L, null, null, null, "page", null,
                                 null, null, null, null, null,
                                 null, null, null));
    verify(navigationLayoutService, times(2)).updateNodeAndPagePermissions(eq(14L),
                                                                           updates.capture(),
                                                                           eq("john"));
    assertEquals("PAGE", updates.getValue().getNewPage().getPageType());
    // A group becoming a page uses template 2.
    assertEquals(2L, updates.getValue().getNewPage().getPageTemplateId());

    // And a group node accepts neither an edit permission nor a url
    assertEquals("value is not accepted for edit_permission",
                 refusal(() -> tool.updatePage(14L, null, null, null, null,
                                               null, null, null, null,
                                               null, null,
                                               null, null,
                                               "*:/platform/users")));
    // A url without a kind is refused on a group node.
    assertEquals("value is not accepted for url",
                 refusal(() -> tool.updatePage(14L, null, null, null, null,
                                               null, null,
                                               "https://portal.example", null, null,
                                               null, null, null, null)));

    // When the service fails, its errors are turned into refusals
    when(navigationLayoutService.updateNodeAndPagePermissions(eq(12L),
                                                              any(),
                                                              eq("john")))
                                                                          .thenThrow(new ObjectNotFoundException(String.format("Node with id %s doesn't exist",
                                                                                                                               12L)))
                                                                          .thenThrow(new ObjectNotFoundException("Page with key x doesn't exist"))
                                                                          .thenThrow(new IllegalAccessException("internal detail"))
                                                                          .thenThrow(new IllegalArgumentException("navigation.schedule.hiddenNode"))
                                                                          .thenThrow(new IllegalStateException("db down"));
    // Node missing, page missing, refused, schedule code, other failure, in turn.
    assertEquals("does not exist: navigation item",
                 refusal(ObjectNotFoundException.class,
                         () -> tool.updatePage(12L, null, null, null, null,
                                               null, null, null,
                                               null, "fa-users", null,
                                               null, null, null)));
    assertEquals("does not exist: page",
                 refusal(ObjectNotFoundException.class,
                         () -> tool.updatePage(12L, null, null, null, null,
                                               null, null, null,
                                               null, "fa-users", null,
                                               null, null, null)));
    assertEquals("not allowed: page",
                 refusal(IllegalAccessException.class,
                         () -> tool.updatePage(12L, null, null, null, null,
                                               null, null, null,
                                               null, "fa-users", null,
                                               null, null, null)));
    // "navigation.schedule.hiddenNode" maps to scheduled.
    assertEquals("value is not accepted for scheduled",
                 refusal(() -> tool.updatePage(12L, null, null, null, null,
                                               null, null, null,
                                               null, "fa-users", null,
                                               null, null, null)));
    assertEquals("could not be saved: navigation item",
                 refusal(IllegalStateException.class,
                         () -> tool.updatePage(12L, null, null, null, null,
                                               null, null, null,
                                               null, "fa-users", null,
                                               null, null, null)));

    // When the update succeeds but describing the item afterwards is refused
    doReturn(null).when(navigationLayoutService)
                  .updateNodeAndPagePermissions(eq(12L),
                                                any(),
                                                eq("john"));
    when(descriptionService.describeNavigationItem(SITE_KEY, 12L, "john"))
                                                                          .thenThrow(new IllegalAccessException("internal detail"));
    // A refused description after a successful update is a navigation refusal.
    assertEquals("not allowed: navigation",
                 refusal(IllegalAccessException.class,
                         () -> tool.updatePage(12L, null, null, null, null,
                                               null, null, null,
                                               null, "fa-users", null,
                                               null, null, null)));
  }

  @Test
  public void deletePageRefusalsAndThePlainDelete() throws Exception { // NOSONAR
    // A missing or negative node id is refused.
    assertEquals("value is not accepted for node_id",
                 refusal(() -> {
                   tool.deletePage(null);
                   return null;
                 }));
    assertEquals("value is not accepted for node_id",
                 refusal(() -> {
                   tool.deletePage(-1L);
                   return null;
                 }));

    // The tool maps each lookup failure to a refusal of the same class
    when(navigationLayoutService.getEditableNode(20L, "john"))
                                                             .thenThrow(new ObjectNotFoundException("internal detail"));
    when(navigationLayoutService.getEditableNode(21L, "john")).thenThrow(new IllegalAccessException("internal detail"));
    // A draft copy of a node is refused as missing
    NodeData ghost = node(22L, "home_draft_john");
    // A draft copy of a node, by its name.
    when(navigationLayoutService.getEditableNode(22L, "john")).thenReturn(ghost);

    assertEquals("does not exist: navigation item",
                 refusal(ObjectNotFoundException.class, () -> {
                   tool.deletePage(20L);
                   return null;
                 }));
    assertEquals("not allowed: navigation",
                 refusal(IllegalAccessException.class, () -> {
                   tool.deletePage(21L);
                   return null;
                 }));
    assertEquals("does not exist: navigation item",
                 refusal(ObjectNotFoundException.class, () -> {
                   tool.deletePage(22L);
                   return null;
                 }));
    // None of the refusals reaches the delete service
    verify(navigationLayoutService, never()).deleteNode(anyLong(), anyLong(), any());

    // A refusal from the service logs no warning; a failure logs one
    NodeData nodeToDelete = node(12L, "team");
    when(navigationLayoutService.getEditableNode(12L, "john")).thenReturn(nodeToDelete);
    // First call refused, second failing, third passing.
    doThrow(new IllegalAccessException("system node")).doThrow(new IllegalStateException("db down"))
                                                      .doNothing()
                                                      .when(navigationLayoutService)
                                                      .deleteNode(12L, 0L, "john");
    assertEquals("not allowed: navigation",
                 refusal(IllegalAccessException.class, () -> {
                   tool.deletePage(12L);
                   return null;
                 }));
    // A refusal warns nothing.
    assertEquals(List.of(), warnings());
    assertEquals("could not be deleted: navigation item",
                 refusal(IllegalStateException.class, () -> {
                   tool.deletePage(12L);
                   return null;
                 }));
    // The failure is warned with the node id and the user.
    assertEquals(List.of("Navigation item 12 could not be deleted by john"), warnings());

    // The third call goes through
    asUser(() -> {
      tool.deletePage(12L);
      return null;
    });
    // Three calls, one per branch.
    verify(navigationLayoutService, times(3)).deleteNode(12L, 0L, "john");
  }

  // A group item with only a label and a url name.
  private NavigationItemDescription createGroup(long siteId,
                                                String label,
                                                String urlName) throws Exception { // NOSONAR
    return tool.createPage(siteId, null, label, null, urlName, "group", null, null, null, null, null, null, null, null,
                           null);
  }

  // The site is readable and its navigation editable; default parent 11 named home.
  private void editableNavigation() throws Exception {
    when(siteLayoutService.getSite(5L, "john")).thenReturn(site("portal", "test", "Test"));
    when(aclService.canEditNavigation(SITE_KEY, "john")).thenReturn(true);
    lenient().when(navigationLayoutService.getDefaultParentNodeId(SITE_KEY)).thenReturn(11L);
    NodeData parent = node(11L, "home");
    lenient().when(navigationLayoutService.getEditableNode(11L, "john")).thenReturn(parent);
  }

  // An editable node with a stored state: label "Label", and the given page and visibility.
  private NodeData editableNode(long id, String name, PageKey pageRef, Visibility visibility) throws Exception { // NOSONAR
    NodeData node = node(id, name);
    NodeState.Builder state = new NodeState.Builder().label("Label").pageRef(pageRef).visibility(visibility);
    if (pageRef != null) {
      // Nodes with a page open it in a new tab, so tests can see whether the target is resent.
      state.target("NEW_TAB");
    }
    if (visibility == Visibility.TEMPORAL) {
      // Scheduled nodes carry publication times.
      state.startPublicationTime(1000L).endPublicationTime(2000L);
    }
    lenient().when(node.getState()).thenReturn(state.build());
    when(navigationLayoutService.getEditableNode(id, "john")).thenReturn(node);
    return node;
  }

  // describeNavigationItem declares checked exceptions, hence the try and sneakyThrow.
  private NavigationItemDescription describedItem(NodeData node) {
    try {
      NavigationItemDescription description = mock(NavigationItemDescription.class);
      lenient().when(descriptionService.describeNavigationItem(SITE_KEY, Long.parseLong(node.getId()), "john"))
               .thenReturn(description);
      return description;
    } catch (Exception e) {
      throw sneakyThrow(e);
    }
  }

  // Page state with access Everyone and edit *:/platform/users; the type and link are given.
  private void page(PageKey pageKey, String type, String link) {
    PageState state = new PageState(pageKey.getName(),
                                    null,
                                    false,
                                    false,
                                    false,
                                    null,
                                    null,
                                    List.of("Everyone"),
                                    "*:/platform/users",
                                    type,
                                    link);
    lenient().when(layoutService.getPageContext(pageKey)).thenReturn(new PageContext(pageKey, state));
  }

  // A mocked node of the test site.
  private NodeData node(long id, String name) {
    NodeData node = mock(NodeData.class);
    lenient().when(node.getId()).thenReturn(String.valueOf(id));
    lenient().when(node.getName()).thenReturn(name);
    lenient().when(node.getSiteKey()).thenReturn(SITE_KEY);
    return node;
  }

  // The site accepts en and fr; en is the default.
  private void languages() {
    LocaleConfig en = mock(LocaleConfig.class);
    LocaleConfig fr = mock(LocaleConfig.class);
    lenient().when(en.getLocale()).thenReturn(Locale.ENGLISH);
    lenient().when(fr.getLocale()).thenReturn(Locale.FRENCH);
    lenient().when(localeConfigService.getLocalConfigs()).thenReturn(List.of(en, fr));
    lenient().when(localeConfigService.getDefaultLocaleConfig()).thenReturn(en);
  }

  // Stubs the page template list and each template by id.
  private void templates(PageTemplate... templates) {
    lenient().when(pageTemplateService.getPageTemplates()).thenReturn(List.of(templates));
    for (PageTemplate template : templates) {
      lenient().when(pageTemplateService.getPageTemplate(template.getId())).thenReturn(template);
    }
  }

  private PageTemplate pageTemplate(long id, String category, boolean disabled) {
    return new PageTemplate(id, disabled, true, category, null);
  }

  // Expects the class and returns the refusal text, run with the French locale.
  private String refusalInFrench(Class<? extends Exception> refusal, Callable<?> call) {
    return assertThrows(refusal,
                        () -> asUserInFrench(call)).getMessage();
  }

  // Runs the call as the user with the French locale.
  private <T> T asUserInFrench(Callable<T> call) {
    try (MockedStatic<LocaleContextInfoUtils> locales = mockStatic(LocaleContextInfoUtils.class)) {
      locales.when(() -> LocaleContextInfoUtils.getUserLocale("john")).thenReturn(Locale.FRENCH);
      return asUser(call);
    }
  }

  // An IllegalArgumentException refusal's text.
  private String refusal(Callable<?> call) {
    return refusal(IllegalArgumentException.class, call);
  }

  // Expects the class and returns its text.
  private String refusal(Class<? extends Exception> expected, Callable<?> call) {
    return assertThrows(expected, () -> asUser(call)).getMessage();
  }

  // Stubs the answer after a site write without draft: labels, no descriptions, flag false.
  private SiteDescription describedSite(PortalConfig site) throws Exception { // NOSONAR
    SiteDescription description = mock(SiteDescription.class);
    lenient().when(layoutService.getPortalConfig(site.getSiteKey())).thenReturn(site);
    lenient().doReturn(label(site.getLabel())).when(siteLayoutService).getSiteLabels(site.getId(), "john");
    lenient().doReturn(null).when(siteLayoutService).getSiteDescriptions(site.getId(), "john");
    lenient().when(draftService.getDraftSiteKey(site.getId(), "john")).thenReturn(null);
    lenient().when(descriptionService.filterAccessible(any(), eq("john")))
             .thenAnswer(invocation -> invocation.getArgument(0));
    lenient().when(descriptionService.toSiteDescription(eq(site),
                                                        any(),
                                                        eq(site.getLabel()),
                                                        isNull(),
                                                        any(),
                                                        eq(false),
                                                        eq("john")))
             .thenReturn(description);
    return description;
  }

  // Stubs the unfiltered template list.
  private void templates(SiteTemplate... templates) {
    lenient().when(siteTemplateService.getSiteTemplates(null)).thenReturn(List.of(templates));
  }

  // A SiteTemplate with the given id, layout and disabled flag.
  private SiteTemplate template(long id, String layout, boolean disabled) {
    SiteTemplate template = new SiteTemplate();
    template.setId(id);
    template.setLayout(layout);
    template.setDisabled(disabled);
    return template;
  }

  // Known groups and membership types for permission checks.
  private void permissions() throws Exception {
    GroupHandler groupHandler = mock(GroupHandler.class);
    MembershipTypeHandler membershipTypeHandler = mock(MembershipTypeHandler.class);
    lenient().when(organizationService.getGroupHandler()).thenReturn(groupHandler);
    lenient().when(organizationService.getMembershipTypeHandler()).thenReturn(membershipTypeHandler);
    lenient().when(groupHandler.findGroupById("/platform/users")).thenReturn(mock(Group.class));
    lenient().when(groupHandler.findGroupById("/spaces/marketing")).thenReturn(mock(Group.class));
    lenient().when(membershipTypeHandler.findMembershipType("member")).thenReturn(mock(MembershipType.class));
    lenient().when(membershipTypeHandler.findMembershipType("manager")).thenReturn(mock(MembershipType.class));
  }

  // Stages an upload by id.
  private void upload(String uploadId) {
    lenient().when(uploadService.getUploadResource(uploadId)).thenReturn(mock(UploadResource.class));
  }

  // The live page and site are viewable.
  private void viewablePage() {
    when(layoutService.getPage(PAGE_KEY)).thenReturn(new Page());
    when(aclService.canViewPage(PAGE_KEY, "john")).thenReturn(true);
    when(aclService.canViewSite(SITE_KEY, "john")).thenReturn(true);
  }

  // Runs the call with ConversationState.getCurrent answering the mocked conversation.
  private <T> T asUser(Callable<T> call) {
    try (MockedStatic<ConversationState> conversationStates = mockStatic(ConversationState.class)) {
      conversationStates.when(ConversationState::getCurrent).thenReturn(conversationState);
      return call.call();
    } catch (Throwable thrown) {
      // Rethrows anything unchanged so assertThrows sees the original class.
      throw sneakyThrow(thrown);
    }
  }

  // A displayed site of the given type, name and label, storage id type + "_5".
  private PortalConfig site(String type, String name, String label) {
    PortalConfig config = new PortalConfig(type, name, type + "_5");
    config.setLabel(label);
    config.setDisplayed(true);
    return config;
  }

  // A label in en only.
  private NodeLabel label(String value) {
    NodeLabel label = new NodeLabel();
    label.setDefaultLanguage("en");
    label.setLabels(Map.of("en", value));
    return label;
  }

  // Rethrows any throwable without declaring it
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    // The erased cast lets checked exceptions pass undeclared.
    throw (T) thrown;
  }
}
