/*
 * Drives the application-draft service against mocked collaborators, with the Spring context
 * limited to that service and the beans replaced below. setUp stubs one shared happy path: an
 * editable live page with a navigation node, whose published read shows application "20" inside
 * section "s1" and whose stored layouts hold that window at path [0, 0]. Each test overrides
 * single stubs to reach one refusal, or calls resolvePage or resolveSite first and passes the
 * returned DraftWindows to createDraft, the order that draft creation needs. Errors are checked by
 * their exact message texts, so a change of wording in the service must be mirrored here.
 */
package io.melbetro.layout.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.doThrow;
import static org.mockito.Mockito.lenient;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.read.ListAppender;

import io.melbetro.layout.constant.LayoutVersion;
import io.melbetro.layout.model.ApplicationDescription;
import io.melbetro.layout.model.ApplicationSettingsContext;
import io.melbetro.layout.model.DraftWindows;
import io.melbetro.layout.model.PageDescription;
import io.melbetro.layout.model.SectionDescription;
import io.melbetro.layout.model.SiteColumnDescription;
import io.melbetro.layout.model.SiteContainerDescription;
import io.melbetro.layout.model.SiteDescription;

import java.util.List;

import lombok.SneakyThrows;

import org.exoplatform.commons.exception.ObjectNotFoundException;
import org.exoplatform.portal.config.model.Application;
import org.exoplatform.portal.config.model.ApplicationState;
import org.exoplatform.portal.config.model.Container;
import org.exoplatform.portal.config.model.Page;
import org.exoplatform.portal.config.model.PortalConfig;
import org.exoplatform.portal.config.serialize.model.SiteLayout;
import org.exoplatform.portal.mop.SiteKey;
import org.exoplatform.portal.mop.page.PageKey;
import org.exoplatform.portal.mop.service.LayoutService;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.mockito.junit.jupiter.MockitoExtension;
import org.mockito.junit.jupiter.MockitoSettings;
import org.mockito.quality.Strictness;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.context.bean.override.mockito.MockitoBean;

/**
 * Tests of the application-draft service: resolving layout applications and
 * their settings contexts on a page or site draft, and creating the draft a
 * first write needs.
 */
@SpringBootTest(classes = ApplicationDraftService.class)
@ExtendWith(MockitoExtension.class)
@MockitoSettings(strictness = Strictness.LENIENT)
public class ApplicationDraftServiceTest {

  /**
   * User passed to every service call and matched exactly by every stub; a call with another user
   * finds no stub and gets Mockito's defaults, false or null.
   */
  private static final String USER             = "john";

  /**
   * Formatted reference of the live page; the published-read stub matches it with eq, and
   * newContext expects it as the page reference even when a draft is the one addressed.
   */
  private static final String PAGE_REF         = "portal::test::home";

  /**
   * Parsed from PAGE_REF, so the key and the reference name the same live page.
   */
  private static final PageKey PAGE_KEY        = PageKey.parse(PAGE_REF);

  /**
   * Draft key the service gets only from the getDraftPageKey or createDraftPage stubs, or, in the
   * draft-page refusal test, as the key under resolution.
   */
  private static final PageKey DRAFT_KEY       = PageKey.parse("portal::test::home_draft_john");

  /**
   * Site of the live page; newContext expects it both as the storing site and as the live site
   * whenever only the live page is involved.
   */
  private static final SiteKey SITE_KEY        = SiteKey.portal("test");

  /**
   * Draft site key; once a site draft exists, newContext expects it as the storing site while
   * SITE_KEY stays the live site.
   */
  private static final SiteKey DRAFT_SITE_KEY  = SiteKey.portal("portal_test_draft_john");

  /**
   * Numeric id passed to resolveSite; the getSite(SITE_ID, USER) stubs map it to the PortalConfig
   * each site test builds.
   */
  private static final long    SITE_ID         = 5l;

  /**
   * Navigation node id returned by findLiveNodeId; the draft lookup and createDraftPage stubs are
   * keyed on it, and resolved.liveNodeId() must echo it.
   */
  private static final long    LIVE_NODE       = 11l;

  /**
   * MockitoBean puts a mock of each collaborator into the context and resets it after each test,
   * so stubs set in one test do not answer in the next.
   */
  @MockitoBean
  private LayoutService            layoutService;

  @MockitoBean
  private LayoutAclService         aclService;

  @MockitoBean
  private SiteLayoutService        siteLayoutService;

  @MockitoBean
  private PageLayoutService        pageLayoutService;

  @MockitoBean
  private LayoutDescriptionService descriptionService;

  @MockitoBean
  private LayoutDraftService       draftService;

  @MockitoBean
  private ApplicationSettingsService settingsService;

  /**
   * Real service, wired by Spring with the mocks above.
   */
  @Autowired
  private ApplicationDraftService  service;

  /**
   * Identity matters for the two pages: tests compare storedLayout() with assertSame, so each must
   * be the very mock the layout stubs return.
   */
  private Page                     livePage;

  private Page                     draftPage;

  /**
   * Application "20" that atPath returns at [0, 0] on any layout unless a test stubs a particular
   * layout.
   */
  private Application              window;

  private Container                sectionContainer;

  /**
   * Rebuilds the shared happy path before each test; the class runs leniently, so stubs a test
   * does not reach do not fail it.
   */
  @SuppressWarnings("unchecked")
  @BeforeEach
  @SneakyThrows
  public void setUp() {
    livePage = mock(Page.class);
    draftPage = mock(Page.class);
    window = window("20", "ide/WidgetPortlet");
    sectionContainer = mock(Container.class);

    // the live page exists
    when(layoutService.getPage(PAGE_KEY)).thenReturn(livePage);

    // pages
    when(aclService.canEditPage(PAGE_KEY, USER)).thenReturn(true);
    // A non-null node means the page has a navigation item, which resolvePage requires before it
    // looks for a draft.
    when(draftService.findLiveNodeId(PAGE_KEY, USER)).thenReturn(LIVE_NODE);
    // Both getPageLayout overloads are stubbed for each key so that either lookup returns the same
    // page mock.
    when(pageLayoutService.getPageLayout(PAGE_KEY, USER)).thenReturn(livePage);
    when(pageLayoutService.getPageLayout(PAGE_KEY)).thenReturn(livePage);
    when(pageLayoutService.getPageLayout(DRAFT_KEY, USER)).thenReturn(draftPage);
    when(pageLayoutService.getPageLayout(DRAFT_KEY)).thenReturn(draftPage);
    // The read shows "20" as an application and "s1" as a section, which lets tests tell an
    // application id from a container id.
    PageDescription pageRead = pageRead("20", "s1");
    // Any layout is described the same way, but only for the published version.
    when(descriptionService.toPageDescription(any(), eq(PAGE_REF), eq(LayoutVersion.PUBLISHED)))
         .thenReturn(pageRead);
    // Only "20" has a place on the stored layout; any other id gets null from the mock's default,
    // the case a test forces for "20" by stubbing pathOf to null.
    when(settingsService.pathOf(any(), eq("20"))).thenReturn(List.of(0, 0));
    // Holds for every layout; a later, more specific stub on one layout wins for that layout,
    // since Mockito answers with the last stubbing that matches.
    when(settingsService.atPath(any(), eq(List.of(0, 0)))).thenReturn(window);
  }

  @Test
  public void unknownWriteFailureIsLoggedAsAWarningAndTheOutdatedLayoutIsNot() {
    // A ListAppender records events only once started.
    ListAppender<ILoggingEvent> logged = new ListAppender<>();
    logged.start();
    // The cast holds because logback is the SLF4J binding here; the service logs under its class
    // name, so attaching here captures its events.
    Logger logger = (Logger) LoggerFactory.getLogger(ApplicationDraftService.class.getName());
    logger.addAppender(logged);
    try {
      // the outdated layout is translated and kept out of the log
      RuntimeException outdated =
                                service.translateWriteFailure(new IllegalStateException("layout.pageOutdatedError"),
                                                              PAGE_KEY,
                                                              USER,
                                                              "could not be saved: page layout");
      // The outdated marker is turned into a fixed text and, as the empty list proves, nothing is
      // logged for it.
      assertEquals("layout outdated, re-read it", outdated.getMessage());
      assertTrue(logged.list.isEmpty());

      // an unknown failure is answered with the fixed text and leaves the technical
      // detail in the log, as a warning
      IllegalStateException failure = new IllegalStateException("engine detail");
      RuntimeException unknown =
                               service.translateWriteFailure(failure,
                                                             PAGE_KEY,
                                                             USER,
                                                             "could not be saved: page layout");
      // An unrecognised failure is answered with the fallback text the caller supplied.
      assertEquals("could not be saved: page layout", unknown.getMessage());
      assertEquals(1, logged.list.size());
      assertEquals(Level.WARN, logged.list.get(0).getLevel());
      // The throwable proxy carries the original message, so the technical detail survives only in
      // the log.
      assertEquals("engine detail", logged.list.get(0).getThrowableProxy().getMessage());
    } finally {
      // Detaching in finally keeps a failed assertion from leaving the appender on a shared
      // logger.
      logger.detachAppender(logged);
    }
  }

  @Test
  @SneakyThrows
  public void aPageTheUserCannotEditOrThatDoesNotExistIsRefusedBeforeAnyRead() {
    // the layout is only read once the page is resolved
    when(aclService.canEditPage(PAGE_KEY, USER)).thenReturn(false);
    // canEditPage returning false yields an IllegalAccessException with a fixed text.
    IllegalAccessException inaccessible = assertThrows(IllegalAccessException.class,
                                                       () -> service.resolvePage(PAGE_KEY,
                                                                                 PAGE_REF,
                                                                                 List.of("20"),
                                                                                 USER));
    assertEquals("not allowed: page", inaccessible.getMessage());

    // canEditPage still returns false here, yet the page is reported missing, so existence is
    // checked before the editing right.
    when(layoutService.getPage(PAGE_KEY)).thenReturn(null);
    ObjectNotFoundException missing = assertThrows(ObjectNotFoundException.class,
                                                   () -> service.resolvePage(PAGE_KEY,
                                                                             PAGE_REF,
                                                                             List.of("20"),
                                                                             USER));
    assertEquals("does not exist: page", missing.getMessage());

    // a draft page is not a live one : it cannot be resolved, let alone edited again
    when(layoutService.getPage(DRAFT_KEY)).thenReturn(draftPage);
    // getPage does find the draft page, but isDraftNode on its name makes it count as not
    // existing.
    when(draftService.isDraftNode(DRAFT_KEY.getName())).thenReturn(true);
    missing = assertThrows(ObjectNotFoundException.class,
                           () -> service.resolvePage(DRAFT_KEY,
                                                     DRAFT_KEY.format(),
                                                     List.of("20"),
                                                     USER));
    assertEquals("does not exist: page", missing.getMessage());
    // Across all three refusals the two-argument getPageLayout is never called, so each refusal
    // comes before the layout read.
    verify(pageLayoutService, never()).getPageLayout(any(), any()); // nothing loaded
  }

  @Test
  @SneakyThrows
  public void aPageWithNoNavigationItemHasNoDraftToAddress() {
    // without a navigation item there is no node to attach a draft to
    when(draftService.findLiveNodeId(PAGE_KEY, USER)).thenReturn(null);
    // A null node id from findLiveNodeId is refused even though the page exists and can be edited.
    ObjectNotFoundException missing = assertThrows(ObjectNotFoundException.class,
                                                   () -> service.resolvePage(PAGE_KEY,
                                                                             PAGE_REF,
                                                                             List.of("20"),
                                                                             USER));
    assertEquals("does not exist: navigation item", missing.getMessage());
  }

  @SuppressWarnings("unchecked")
  @Test
  @SneakyThrows
  public void theWindowsAreResolvedOnTheLiveLayoutWhenTheUserHasNoDraft() {
    ApplicationSettingsContext context = new ApplicationSettingsContext();
    // On the live layout newContext receives the live key, SITE_KEY as both sites, PAGE_REF and
    // false; the drafted case passes true in that place.
    when(settingsService.newContext(window, PAGE_KEY, SITE_KEY, SITE_KEY, PAGE_REF, false, USER))
            .thenReturn(context);

    DraftWindows resolved = service.resolvePage(PAGE_KEY, PAGE_REF, List.of("20"), USER);

    assertTrue(resolved.isPage());
    // createDraft true tells the caller a draft must be created before any write.
    assertTrue(resolved.createDraft());
    assertEquals(LIVE_NODE, resolved.liveNodeId());
    // No draft exists, so no draft key is set yet.
    assertNull(resolved.draftPageKey());
    assertSame(livePage, resolved.storedLayout());
    assertEquals(List.of(window), resolved.windows());
    assertEquals(List.of(context), resolved.contexts());

    // the draft layout is not even read when there is none
    verify(pageLayoutService, never()).getPageLayout(DRAFT_KEY, USER);
  }

  @SuppressWarnings("unchecked")
  @Test
  @SneakyThrows
  public void theWindowsAreResolvedOnTheDraftTheRevisionNames() {
    // A draft key returned for the node means the user already has a draft.
    when(draftService.getDraftPageKey(LIVE_NODE, USER)).thenReturn(DRAFT_KEY);
    ApplicationSettingsContext context = new ApplicationSettingsContext();
    // With a draft, the context gets the draft key and true, while the sites and page reference
    // stay those of the live page.
    when(settingsService.newContext(window, DRAFT_KEY, SITE_KEY, SITE_KEY, PAGE_REF, true, USER))
           .thenReturn(context);

    DraftWindows resolved = service.resolvePage(PAGE_KEY, PAGE_REF, List.of("20"), USER);

    assertFalse(resolved.createDraft());
    assertEquals(DRAFT_KEY, resolved.draftPageKey());
    assertSame(draftPage, resolved.storedLayout());
    // the context bears the site id and page reference of the live layout as well
    assertEquals(List.of(context), resolved.contexts());
    // the live layout is not read
    verify(pageLayoutService, never()).getPageLayout(PAGE_KEY, USER);

    // a draft that no longer exists behind a known node is reported missing
    doThrow(new ObjectNotFoundException("gone")).when(pageLayoutService).getPageLayout(DRAFT_KEY, USER);
    // The ObjectNotFoundException thrown by getPageLayout is replaced by the service's own text,
    // not passed on as "gone".
    ObjectNotFoundException missing = assertThrows(ObjectNotFoundException.class,
                                                   () -> service.resolvePage(PAGE_KEY,
                                                                             PAGE_REF,
                                                                             List.of("20"),
                                                                             USER));
    assertEquals("does not exist: draft", missing.getMessage());
  }

  @SuppressWarnings("unchecked")
  @Test
  @SneakyThrows
  public void aContainerIdIsRefusedAndAnIdTheReadDoesNotShowDoesNotExist() {
    // a container id is refused
    IllegalArgumentException container = assertThrows(IllegalArgumentException.class,
                                                      () -> service.resolvePage(PAGE_KEY,
                                                                                PAGE_REF,
                                                                                List.of("s1"),
                                                                                USER));
    // "s1" is the section id from the read, so it is recognised and refused as a container rather
    // than reported missing.
    assertEquals("value is not accepted for application_id", container.getMessage());

    // an id the read of the live layout does not show cannot be resolved either
    ObjectNotFoundException missing = assertThrows(ObjectNotFoundException.class,
                                                   () -> service.resolvePage(PAGE_KEY,
                                                                             PAGE_REF,
                                                                             List.of("99"),
                                                                             USER));
    assertEquals("does not exist: application", missing.getMessage());

    // an application the read shows though it is not on the stored layout
    when(settingsService.pathOf(any(), eq("20"))).thenReturn(null);
    // No place on the stored layout gives the same answer as an id the read does not show, so
    // callers cannot tell the two apart.
    missing = assertThrows(ObjectNotFoundException.class,
                           () -> service.resolvePage(PAGE_KEY, PAGE_REF, List.of("20"), USER));
    assertEquals("does not exist: application", missing.getMessage());
  }

  @SuppressWarnings("unchecked")
  @Test
  @SneakyThrows
  public void theDraftIsCreatedAndEachWindowFoundAgainAtItsPlace() {
    // Resolving first gives a DraftWindows that holds the live layout and asks for a draft.
    DraftWindows resolved = service.resolvePage(PAGE_KEY, PAGE_REF, List.of("20"), USER);
    // The draft key created for the node leads, through the setUp stubs, to draftPage.
    when(draftService.createDraftPage(LIVE_NODE, USER)).thenReturn(DRAFT_KEY);
    // The copy on the draft has a new storage id but the same content id, and the service accepts
    // it as the same window.
    Application draftWindow = window("31", "ide/WidgetPortlet");
    // Only the draft layout answers with the copy; the live layout still gives window "20" from
    // setUp.
    when(settingsService.atPath(draftPage, List.of(0, 0))).thenReturn(draftWindow);
    ApplicationSettingsContext context = new ApplicationSettingsContext();
    // The context is built on the draft's window and key, with true, since the draft now exists.
    when(settingsService.newContext(draftWindow, DRAFT_KEY, SITE_KEY, SITE_KEY, PAGE_REF, true, USER))
                                                                                                .thenReturn(context);

    List<ApplicationSettingsContext> contexts = service.createDraft(resolved, USER);

    assertEquals(List.of(context), contexts);
  }

  @Test
  @SneakyThrows
  public void aLayoutThatChangedBetweenTheReadAndTheCloneIsOutdatedAndNamesTheDraftCreated() {
    // the draft is cloned after the read : each window is found again on the draft
    // layout and checked against the one read
    DraftWindows resolved = service.resolvePage(PAGE_KEY, PAGE_REF, List.of("20"), USER);
    when(draftService.createDraftPage(LIVE_NODE, USER)).thenReturn(DRAFT_KEY);
    // At the same path the live layout now holds storage id "21" instead of the "20" read earlier,
    // so the re-check against the read fails.
    Application movedWindow = window("21", "ide/WidgetPortlet");
    Application draftWindow = window("31", "ide/WidgetPortlet");
    when(settingsService.atPath(livePage, List.of(0, 0))).thenReturn(movedWindow);
    when(settingsService.atPath(draftPage, List.of(0, 0))).thenReturn(draftWindow);

    // The failure arrives after the draft was created, so its message starts with the
    // draft-created prefix and then the outdated text.
    IllegalStateException outdated = assertThrows(IllegalStateException.class,
                                                  () -> service.createDraft(resolved, USER));
    assertEquals(String.format("draft created, read the layout again for its ids; %s", "layout outdated, re-read it"),
                 outdated.getMessage());

    // another application at the place of that window on the draft is outdated too
    when(settingsService.atPath(livePage, List.of(0, 0))).thenReturn(window);
    // Same place and storage id "31" as a valid copy, but a different content id, so the
    // application there is not the one read.
    Application otherApplication = window("31", "content/Links");
    when(settingsService.atPath(draftPage, List.of(0, 0))).thenReturn(otherApplication);
    outdated = assertThrows(IllegalStateException.class,
                            () -> service.createDraft(resolved, USER));
    assertEquals(String.format("draft created, read the layout again for its ids; %s", "layout outdated, re-read it"),
                 outdated.getMessage());
  }

  @Test
  @SneakyThrows
  public void aDraftCreationRefusalIsAnsweredWithTheFixedTexts() {
    // One resolved value serves all four failing createDraft calls below.
    DraftWindows resolved = service.resolvePage(PAGE_KEY, PAGE_REF, List.of("20"), USER);

    // The refusal's own text "no navigation right" is replaced by a fixed one.
    doThrow(new IllegalAccessException("no navigation right")).when(draftService)
                                                              .createDraftPage(LIVE_NODE, USER);
    IllegalAccessException access = assertThrows(IllegalAccessException.class,
                                                 () -> service.createDraft(resolved, USER));
    assertEquals("not allowed: navigation", access.getMessage());

    // a missing node behind the draft means the page does not exist
    doThrow(new ObjectNotFoundException("gone")).when(draftService)
                                                .createDraftPage(LIVE_NODE, USER);
    ObjectNotFoundException missing = assertThrows(ObjectNotFoundException.class,
                                                   () -> service.createDraft(resolved, USER));
    assertEquals("does not exist: page", missing.getMessage());

    // an outdated layout tells the caller to read it again
    doThrow(new IllegalStateException("layout.pageOutdatedError")).when(draftService)
                                                                 .createDraftPage(LIVE_NODE, USER);
    IllegalStateException outdated = assertThrows(IllegalStateException.class,
                                                  () -> service.createDraft(resolved, USER));
    assertEquals("layout outdated, re-read it", outdated.getMessage());

    // the engine's text never reaches the client
    doThrow(new IllegalStateException("engine text")).when(draftService)
                                                     .createDraftPage(LIVE_NODE, USER);
    // An unknown engine failure falls back to the page-layout text.
    IllegalStateException rejected = assertThrows(IllegalStateException.class,
                                                  () -> service.createDraft(resolved, USER));
    assertEquals("could not be saved: page layout", rejected.getMessage());
  }

  @Test
  @SneakyThrows
  public void aWriteOnTheDraftJustCreatedNamesTheDraftWhenItFails() {
    // a failed write on a draft just created names that draft
    assertEquals("done", service.onCreatedDraft(() -> "done"));

    // The checked IllegalAccessException comes back as an IllegalStateException: the draft-created
    // prefix followed by the original message.
    IllegalStateException access = assertThrows(IllegalStateException.class,
                                                () -> service.onCreatedDraft(() -> {
                                                  throw new IllegalAccessException("not allowed: application");
                                                }));
    assertEquals(String.format("draft created, read the layout again for its ids; %s",
                               "not allowed: application"),
                 access.getMessage());

    // A rejected argument keeps its own message behind the same prefix.
    IllegalStateException unknown = assertThrows(IllegalStateException.class,
                                                 () -> service.onCreatedDraft(() -> {
                                                   throw new IllegalArgumentException("value is not accepted for type");
                                                 }));
    assertEquals(String.format("draft created, read the layout again for its ids; %s",
                               "value is not accepted for type"),
                 unknown.getMessage());

    // a failure nobody recognises does not send the technical text back
    IllegalStateException failure = assertThrows(IllegalStateException.class,
                                                 () -> service.onCreatedDraft(() -> {
                                                   throw new NullPointerException("engine text");
                                                 }));
    // An unrecognised exception type gets the application fallback text behind the prefix, not its
    // own message.
    assertEquals(String.format("draft created, read the layout again for its ids; %s",
                               "could not be saved: application"),
                 failure.getMessage());
  }

  @SuppressWarnings("unchecked")
  @Test
  @SneakyThrows
  public void theWindowsOfASiteAreResolvedOnTheDraftSiteWhenOneExists() {
    // site() gives each config its own SiteLayout mock, so the live and draft layouts are distinct
    // objects.
    PortalConfig site = site(SITE_KEY, PortalConfig.PORTAL_TYPE);
    PortalConfig draftSite = site(DRAFT_SITE_KEY, PortalConfig.DRAFT);
    when(siteLayoutService.getSite(SITE_ID, USER)).thenReturn(site);
    when(aclService.canEditSite(SITE_KEY, USER)).thenReturn(true);
    // A draft site key for SITE_ID means the user already has a draft site.
    when(draftService.getDraftSiteKey(SITE_ID, USER)).thenReturn(DRAFT_SITE_KEY);
    when(siteLayoutService.getSite(DRAFT_SITE_KEY, USER)).thenReturn(draftSite);
    // The draft site's stored layout is reached through getPortalConfig on the draft key.
    when(layoutService.getPortalConfig(DRAFT_SITE_KEY)).thenReturn(draftSite);

    // The draft site's layout mock, read once here so the stubs below match it by identity.
    SiteLayout draftLayout = draftSite.getPortalLayout();
    // The access filter returns the layout unchanged, so the read below is stubbed on that same
    // mock.
    when(descriptionService.filterAccessible(draftLayout, USER)).thenReturn(draftLayout);
    SiteDescription siteRead = siteRead("20", "top");
    // The read takes the live site with the draft layout and shows "20" in container "top", whose
    // single column is "top-column".
    when(descriptionService.toSiteDescription(site, draftLayout, null, null, false))
                                                                                    .thenReturn(siteRead);

    ApplicationSettingsContext context = new ApplicationSettingsContext();
    // The home page reference is asked for with the live site key.
    when(settingsService.getSiteHomePageReference(SITE_KEY)).thenReturn(PAGE_REF);
    // A site application has no page key, so null is passed; the draft site is the storing site
    // and SITE_KEY the live one.
    when(settingsService.newContext(window, null, DRAFT_SITE_KEY, SITE_KEY, PAGE_REF, true, USER))
                                                                                               .thenReturn(context);

    DraftWindows resolved = service.resolveSite(SITE_ID, List.of("20"), USER);

    assertFalse(resolved.isPage());
    assertFalse(resolved.createDraft());
    assertSame(site, resolved.liveSite());
    assertSame(draftSite, resolved.draftSite());
    assertEquals(List.of(context), resolved.contexts());
    // the home page is the live site's
    assertEquals(PAGE_REF, resolved.homePageReference());
    verify(settingsService, times(1)).getSiteHomePageReference(SITE_KEY);

    // a container or column id is refused
    IllegalArgumentException container = assertThrows(IllegalArgumentException.class,
                                                      () -> service.resolveSite(SITE_ID,
                                                                                List.of("top"),
                                                                                USER));
    assertEquals("value is not accepted for application_id", container.getMessage());
    // A column id from the read is refused just like its container.
    container = assertThrows(IllegalArgumentException.class,
                             () -> service.resolveSite(SITE_ID, List.of("top-column"), USER));
    assertEquals("value is not accepted for application_id", container.getMessage());
  }

  @Test
  @SneakyThrows
  public void aDraftSiteOrASiteTheUserCannotEditIsRefused() {
    // a draft site is not a live one : it cannot be resolved, let alone edited again
    PortalConfig draftSite = site(DRAFT_SITE_KEY, PortalConfig.DRAFT);
    // A config of draft type from getSite is reported as a missing site.
    when(siteLayoutService.getSite(SITE_ID, USER)).thenReturn(draftSite);
    ObjectNotFoundException missing = assertThrows(ObjectNotFoundException.class,
                                                   () -> service.resolveSite(SITE_ID,
                                                                             List.of("20"),
                                                                             USER));
    assertEquals("does not exist: site", missing.getMessage());

    // a site the user cannot edit is refused
    PortalConfig site = site(SITE_KEY, PortalConfig.PORTAL_TYPE);
    // canEditSite is not stubbed in this test, so it returns false and the live site is refused.
    when(siteLayoutService.getSite(SITE_ID, USER)).thenReturn(site);
    IllegalAccessException inaccessible = assertThrows(IllegalAccessException.class,
                                                       () -> service.resolveSite(SITE_ID,
                                                                                 List.of("20"),
                                                                                 USER));
    assertEquals("not allowed: site", inaccessible.getMessage());

    // whoever cannot read the site cannot even be told whether it exists
    doThrow(new IllegalAccessException("hidden")).when(siteLayoutService).getSite(SITE_ID, USER);
    // The exception from getSite is replaced by the same fixed text as a plain refusal.
    inaccessible = assertThrows(IllegalAccessException.class,
                                () -> service.resolveSite(SITE_ID, List.of("20"), USER));
    assertEquals("not allowed: site", inaccessible.getMessage());
  }

  @SuppressWarnings("unchecked")
  @Test
  @SneakyThrows
  public void theDraftSiteIsCreatedAndTheWindowFoundAgainOnIt() {
    PortalConfig site = site(SITE_KEY, PortalConfig.PORTAL_TYPE);
    PortalConfig draftSite = site(DRAFT_SITE_KEY, PortalConfig.DRAFT);
    when(siteLayoutService.getSite(SITE_ID, USER)).thenReturn(site);
    when(aclService.canEditSite(SITE_KEY, USER)).thenReturn(true);
    // With no draft site, the live site's stored layout comes from getPortalConfig on the live
    // key.
    when(layoutService.getPortalConfig(SITE_KEY)).thenReturn(site);
    SiteLayout liveLayout = site.getPortalLayout();
    when(descriptionService.filterAccessible(liveLayout, USER)).thenReturn(liveLayout);
    SiteDescription siteRead = siteRead("20", "top");
    when(descriptionService.toSiteDescription(site, liveLayout, null, null, false))
                                                                                   .thenReturn(siteRead);
    when(settingsService.getSiteHomePageReference(SITE_KEY)).thenReturn(PAGE_REF);
    DraftWindows resolved = service.resolveSite(SITE_ID, List.of("20"), USER);
    assertTrue(resolved.createDraft()); // no draft site yet

    // The draft site is created from the live PortalConfig itself, not from its key.
    when(draftService.createDraftSite(site, USER)).thenReturn(DRAFT_SITE_KEY);
    when(layoutService.getPortalConfig(DRAFT_SITE_KEY)).thenReturn(draftSite);
    Application draftWindow = window("31", "ide/WidgetPortlet");
    SiteLayout draftLayout = draftSite.getPortalLayout();
    // pathOf from setUp gives [0, 0] on any layout, so the window is looked up on the draft layout
    // at that place.
    when(settingsService.atPath(draftLayout, List.of(0, 0))).thenReturn(draftWindow);
    ApplicationSettingsContext context = new ApplicationSettingsContext();
    // the context of a site application carries no page key : there is none
    when(settingsService.newContext(draftWindow, null, DRAFT_SITE_KEY, SITE_KEY, PAGE_REF, true, USER))
                                                                                               .thenReturn(context);

    assertEquals(List.of(context), service.createDraft(resolved, USER));
    // the home page reference is read only once
    verify(settingsService, times(1)).getSiteHomePageReference(SITE_KEY);

    // The same resolved value is reused; an unknown failure while creating the site draft falls
    // back to the site-layout text.
    doThrow(new IllegalStateException("engine text")).when(draftService)
                                                     .createDraftSite(site, USER);
    IllegalStateException rejected = assertThrows(IllegalStateException.class,
                                                  () -> service.createDraft(resolved, USER));
    assertEquals("could not be saved: site layout", rejected.getMessage());
  }

  /**
   * Builds an application whose storage id comes from the mock and whose content id comes from
   * layoutService.getId on its state; the tests vary these two values to make a window count as
   * the same one or a different one.
   */
  private Application window(String storageId, String contentId) {
    Application application = mock(Application.class);
    ApplicationState state = mock(ApplicationState.class);
    lenient().when(application.getStorageId()).thenReturn(storageId);
    lenient().when(application.getState()).thenReturn(state);
    lenient().when(layoutService.getId(state)).thenReturn(contentId);
    return application;
  }

  /**
   * Each call builds a fresh SiteLayout, so stubs on one site's layout never answer for another's.
   */
  private PortalConfig site(SiteKey siteKey, String type) {
    PortalConfig site = mock(PortalConfig.class);
    SiteLayout layout = mock(SiteLayout.class);
    lenient().when(site.getSiteKey()).thenReturn(siteKey);
    lenient().when(site.getType()).thenReturn(type);
    lenient().when(site.getPortalLayout()).thenReturn(layout);
    return site;
  }

  /**
   * Gives the read one section whose first column holds the single application and which has no
   * cells, so the only ids it shows are the section id and the application id.
   */
  @SuppressWarnings("unchecked")
  private PageDescription pageRead(String applicationId, String sectionId) {
    ApplicationDescription application = mock(ApplicationDescription.class);
    when(application.applicationId()).thenReturn(applicationId);
    SectionDescription section = mock(SectionDescription.class);
    when(section.sectionId()).thenReturn(sectionId);
    when(section.columnsContent()).thenReturn(List.of(List.of(application)));
    when(section.cells()).thenReturn(List.of());
    PageDescription page = mock(PageDescription.class);
    when(page.sections()).thenReturn(List.of(section));
    return page;
  }

  /**
   * Gives the read one top bar, whose single column is named containerId plus "-column" and holds
   * the application, and no bottom bars, so it shows exactly three ids.
   */
  private SiteDescription siteRead(String applicationId, String containerId) {
    ApplicationDescription application = mock(ApplicationDescription.class);
    when(application.applicationId()).thenReturn(applicationId);
    SiteContainerDescription container = new SiteContainerDescription(containerId,
                                                                      null,
                                                                      null,
                                                                      null,
                                                                      List.of(new SiteColumnDescription(containerId
                                                                          + "-column",
                                                                                                        null,
                                                                                                        List.of(application))));
    SiteDescription site = mock(SiteDescription.class);
    when(site.topbars()).thenReturn(List.of(container));
    when(site.bottomBars()).thenReturn(List.of());
    return site;
  }

}
