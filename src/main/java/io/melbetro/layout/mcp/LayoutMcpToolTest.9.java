package io.melbetro.layout.mcp;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyLong;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.ArgumentMatchers.isNull;
import static org.mockito.Mockito.doThrow;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import io.melbetro.layout.constant.LayoutVersion;
import io.melbetro.layout.mcp.model.ApplicationSettingsEntry;
import io.melbetro.layout.model.ApplicationSettingsContext;
import io.melbetro.layout.model.PageDescription;
import io.melbetro.layout.model.SiteDescription;
import io.melbetro.layout.service.ApplicationDraftService;
import io.melbetro.layout.service.ApplicationSettingsService;
import io.melbetro.layout.service.LayoutDescriptionService;
import io.melbetro.layout.service.LayoutDraftService;
import io.melbetro.layout.service.PageLayoutService;
import io.melbetro.layout.service.SiteLayoutService;
import java.util.List;
import java.util.Map;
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
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.mockito.ArgumentCaptor;
import org.mockito.junit.jupiter.MockitoExtension;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.context.ActiveProfiles;
import org.springframework.test.context.bean.override.mockito.MockitoBean;

/**
 * Only LayoutMcpTool and ApplicationDraftService are real beans. Every other service is a
 * MockitoBean, so each test stubs exactly the reads its path needs.
 */
@SpringBootTest(classes = { LayoutMcpTool.class,
    ApplicationDraftService.class })
@ActiveProfiles("mcp-server")
@ExtendWith(MockitoExtension.class)
public class LayoutMcpToolTest {

  private static final SiteKey       SITE_KEY     = SiteKey.portal("test");

  private static final PageKey       PAGE_KEY     = PageKey.parse("portal::test::home");

  // Draft key for john's copy of the home page, returned whenever a draft page is created or
  // already exists.
  private static final PageKey       DRAFT_KEY    = PageKey.parse("portal::test::home_draft_john");

  @MockitoBean
  private LayoutService              layoutService;

  @MockitoBean
  private SiteLayoutService          siteLayoutService;

  @MockitoBean
  private PageLayoutService          pageLayoutService;

  @MockitoBean
  private LayoutDescriptionService   descriptionService;

  @MockitoBean
  private LayoutDraftService         draftService;

  @MockitoBean
  private ApplicationSettingsService applicationSettingsService;

  @Autowired
  private LayoutMcpTool              tool;

  // A window at the same place in the new draft that holds another application must block applying
  // the settings.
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
    // The description comes from the tree filtered for john. It lists container 12 and window 20,
    // which are the ids the caller may send back.
    when(descriptionService.toPageDescription(visible,
                                              PAGE_KEY.format(),
                                              LayoutVersion.PUBLISHED)).thenReturn(pageReading("12", "20"));
    when(draftService.createDraftPage(11L, "john")).thenReturn(DRAFT_KEY);
    // The draft copy holds another application at the place of the live window.
    Page draft = pageHolding("120");
    when(pageLayoutService.getPageLayout(DRAFT_KEY)).thenReturn(draft);
    // Both windows sit at the same position in their trees. Only the application ids resolved from
    // their states differ, so a change of content at an unchanged place must also count as
    // outdated.
    Application liveWindow = (Application) ((Container) live.getChildren().get(0)).getChildren().get(0);
    Application draftWindow = (Application) ((Container) draft.getChildren().get(0)).getChildren().get(0);
    liveWindow.setState(new PersistentApplicationState("20"));
    draftWindow.setState(new PersistentApplicationState("120"));
    when(layoutService.getId(liveWindow.getState())).thenReturn("content/Links");
    when(layoutService.getId(draftWindow.getState())).thenReturn("content/Image");
    List<ApplicationSettingsEntry> applications = List.of(new ApplicationSettingsEntry("20", Map.of("type", "CARD")));
    // The refusal starts with the notice that a draft was created. The draft stays behind even
    // though nothing was applied, and its ids differ from the ones just read.
    assertEquals("draft created, read the layout again for its ids; layout outdated, re-read it",
                 refusal(IllegalStateException.class,
                         () -> tool.configureLayoutApplications(null, PAGE_KEY.format(), applications)));
    verify(applicationSettingsService, never()).apply(any(), any(), any());
  }

  // A republication between reading and cloning must be detected for pages, and no settings may be
  // applied.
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
    when(descriptionService.toPageDescription(visible,
                                              PAGE_KEY.format(),
                                              LayoutVersion.PUBLISHED)).thenReturn(pageReading("12", "20"));
    when(draftService.createDraftPage(11L, "john")).thenReturn(DRAFT_KEY);
    when(pageLayoutService.getPageLayout(DRAFT_KEY)).thenReturn(pageHolding("131", "130"));
    List<ApplicationSettingsEntry> applications = List.of(new ApplicationSettingsEntry("20", Map.of("type", "CARD")));
    assertEquals("draft created, read the layout again for its ids; layout outdated, re-read it",
                 refusal(IllegalStateException.class,
                         () -> tool.configureLayoutApplications(null, PAGE_KEY.format(), applications)));
    verify(applicationSettingsService, never()).apply(any(), any(), any());
  }

  // The same outdated check as for pages, applied to a site layout.
  @Test
  public void configureLayoutApplicationsOnASitePublishedBetweenTheReadAndTheCloneSaysTheLayoutIsOutdated() throws Exception {
    PortalConfig site = editableSite();
    realSettingsHelpers();
    // The site got published again between the read and the clone.
    site.setPortalLayout(containerHolding("30"));
    PortalConfig republished = site("portal", "test", "Test");
    republished.setPortalLayout(containerHolding("40"));
    SiteKey draftKey = SiteKey.draft("portal_test_draft_john");
    when(draftService.getDraftSiteKey(5L, "john")).thenReturn(null);
    // The first lookup returns the site the caller read and the later lookup returns the
    // republished one. The change between those two calls is what must be detected.
    when(layoutService.getPortalConfig(SITE_KEY)).thenReturn(site, republished);
    // The access filter passes the tree through unchanged, so every window of the site is visible.
    when(descriptionService.filterAccessible((ModelObject) any(), eq("john"))).thenAnswer(i -> i.getArgument(0));
    when(descriptionService.toSiteDescription(eq(site), (ModelObject) any(), isNull(), isNull(),
                                              eq(false))).thenReturn(siteReading("31", "30"));
    when(draftService.createDraftSite(site, "john")).thenReturn(draftKey);
    PortalConfig draftSite = new PortalConfig(PortalConfig.DRAFT, "portal_test_draft_john", "draft_9");
    draftSite.setPortalLayout(containerHolding("140"));
    when(layoutService.getPortalConfig(draftKey)).thenReturn(draftSite);
    List<ApplicationSettingsEntry> applications = List.of(new ApplicationSettingsEntry("30", Map.of("max_apps_to_list", 6)));
    assertEquals("draft created, read the layout again for its ids; layout outdated, re-read it",
                 refusal(IllegalStateException.class,
                         () -> tool.configureLayoutApplications(5L, null, applications)));
    verify(applicationSettingsService, never()).apply(any(), any(), any());
  }

  // Ids hidden from the user, or ids naming containers, are refused before anything is validated
  // or cloned.
  @Test
  public void configureLayoutApplicationsOnASiteRefusesAHiddenApplicationAndAContainerId() throws Exception {
    PortalConfig site = editableSite();
    realSettingsHelpers();
    Container layout = containerHolding("30", "40");
    site.setPortalLayout(layout);
    when(draftService.getDraftSiteKey(5L, "john")).thenReturn(null);
    when(layoutService.getPortalConfig(SITE_KEY)).thenReturn(site);
    // Only application 30 survives the access filter, so 40 exists in the stored layout but not in
    // what the user may see.
    when(descriptionService.filterAccessible((ModelObject) any(), eq("john"))).thenAnswer(i -> containerHolding("30"));
    // The reading is built from whichever tree is passed in. This shows that the description comes
    // from the filtered tree: it lists container 31 and only the visible applications.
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
    // Both refusals happen before validation and before any draft is cloned. A rejected id
    // therefore leaves no draft behind.
    verify(applicationSettingsService, never()).validate(any(), any(), any());
    verify(draftService, never()).createDraftSite(any(), any());
  }

  // An unexpected failure after cloning gives a fixed message and keeps the failure as its cause.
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
    // The failure happens only after the draft exists, so the answer must still tell the caller
    // that a draft was created.
    when(pageLayoutService.getPageLayout(DRAFT_KEY)).thenThrow(storageFailure);
    List<ApplicationSettingsEntry> applications = List.of(new ApplicationSettingsEntry("20", Map.of("type", "CARD")));
    IllegalStateException failure = assertThrows(IllegalStateException.class,
                                                 () -> asUser(() -> tool.configureLayoutApplications(null,
                                                                                                     PAGE_KEY.format(),
                                                                                                     applications)));
    // The message is fixed and does not carry the storage text. The original exception is kept
    // only as the cause.
    assertEquals("draft created, read the layout again for its ids; could not be saved: application", failure.getMessage());
    assertSame(storageFailure, failure.getCause());
  }

  // With an existing site draft, the caller's draft ids are applied directly and the response
  // describes the draft.
  @Test
  public void configureLayoutApplicationsOnASiteWritesTheExistingDraftTheRevisionNames() throws Exception {
    PortalConfig site = editableSite();
    realSettingsHelpers();
    PortalConfig draftSite = new PortalConfig(PortalConfig.DRAFT, "portal_test_draft_john", "draft_9");
    draftSite.setPortalLayout(containerHolding("130"));
    when(draftService.getDraftSiteKey(5L, "john")).thenReturn(draftSite.getSiteKey());
    when(siteLayoutService.getSite(draftSite.getSiteKey(), "john")).thenReturn(draftSite);
    when(layoutService.getPortalConfig(draftSite.getSiteKey())).thenReturn(draftSite);
    when(descriptionService.toSiteDescription(eq(site), (ModelObject) any(), isNull(), isNull(),
                                              eq(false))).thenReturn(siteReading("31", "130"));
    SiteDescription expected = describedSite(site, draftSite);
    List<ApplicationSettingsEntry> applications = List.of(new ApplicationSettingsEntry("130", Map.of("max_apps_to_list", 6)));
    assertEquals(expected,
                 asUser(() -> tool.configureLayoutApplications(5L, null, applications)));
    ArgumentCaptor<List<ApplicationSettingsContext>> applied = contextsCaptor();
    // The draft already existed, so the caller's ids are draft ids and pass through unchanged.
    verify(applicationSettingsService).apply(applied.capture(), any(), eq(List.of("130")));
    ApplicationSettingsContext window = applied.getValue().get(0);
    assertEquals(130L, window.getApplicationId());
    assertTrue(window.isDraft());
    assertTrue(window.isSiteContainer());
    assertEquals(draftSite.getSiteKey(), window.getSiteKey());
    verify(draftService, never()).createDraftSite(any(), any());
    // The same request is sent again, this time with the settings service refusing it.
    doThrow(new IllegalAccessException("not allowed: application"))
                                                                                   .when(applicationSettingsService)
                                                                                   .apply(any(), any(), any());
    // When the draft already existed, a refusal from the settings service comes back with its own
    // message and no draft-created prefix.
    assertEquals("not allowed: application",
                 refusal(IllegalAccessException.class,
                         () -> tool.configureLayoutApplications(5L, null, applications)));
  }

  // A refusal on an existing draft reaches the caller as is.
  @Test
  public void configureLayoutApplicationsFailingOnAnExistingDraftAnswersTheRefusalAsIs() throws Exception {
    editablePage();
    realSettingsHelpers();
    when(draftService.findLiveNodeId(PAGE_KEY, "john")).thenReturn(11L); //NOSONAR
    when(draftService.getDraftPageKey(11L, "john")).thenReturn(DRAFT_KEY);
    when(pageLayoutService.getPageLayout(DRAFT_KEY)).thenReturn(pageHolding("120"));
    ModelObject visible = new Container("visible");
    when(pageLayoutService.getPageLayout(DRAFT_KEY, "john")).thenReturn(visible);
    when(descriptionService.toPageDescription(visible,
                                              PAGE_KEY.format(),
                                              LayoutVersion.PUBLISHED)).thenReturn(pageReading("12", "120"));
    // The draft already exists, so nothing is cloned and the service's refusal is expected to come
    // back unchanged.
    doThrow(new IllegalAccessException("not allowed: application"))
                                                                   .when(applicationSettingsService)
                                                                   .apply(any(), any(), any());
    List<ApplicationSettingsEntry> applications = List.of(new ApplicationSettingsEntry("120", Map.of("type", "CARD")));
    assertEquals("not allowed: application",
                 refusal(IllegalAccessException.class,
                         () -> tool.configureLayoutApplications(null, PAGE_KEY.format(), applications)));
  }

  // With an existing page draft, the caller's ids are applied to that draft and the draft is
  // described.
  @Test
  public void configureLayoutApplicationsOnAPageWritesTheExistingDraftTheRevisionNames() throws Exception {
    editablePage();
    realSettingsHelpers();
    when(draftService.findLiveNodeId(PAGE_KEY, "john")).thenReturn(11L); //NOSONAR
    when(draftService.getDraftPageKey(11L, "john")).thenReturn(DRAFT_KEY);
    when(pageLayoutService.getPageLayout(DRAFT_KEY)).thenReturn(pageHolding("120"));
    PageDescription expected = describedDraft();
    // Any tree is accepted here because the user view of the draft page is not stubbed in this
    // test.
    when(descriptionService.toPageDescription((ModelObject) any(),
                                              eq(PAGE_KEY.format()),
                                              eq(LayoutVersion.PUBLISHED))).thenReturn(pageReading("12", "120"));
    List<ApplicationSettingsEntry> applications = List.of(new ApplicationSettingsEntry("120", null));
    assertEquals(expected,
                 asUser(() -> tool.configureLayoutApplications(null, PAGE_KEY.format(), applications)));
    // Missing settings are applied as an empty map.
    ArgumentCaptor<List<ApplicationSettingsContext>> applied = contextsCaptor();
    // A null settings entry reaches the service as an empty map, one per application and in the
    // same order as the ids.
    verify(applicationSettingsService).apply(applied.capture(), eq(List.of(Map.of())), eq(List.of("120")));
    assertEquals(120L, applied.getValue().get(0).getApplicationId());
    assertTrue(applied.getValue().get(0).isDraft());
    assertEquals(DRAFT_KEY, applied.getValue().get(0).getPageKey());
    // An existing draft is reused, so no second draft page may be created.
    verify(draftService, never()).createDraftPage(anyLong(), any());
  }

  // For a site without a draft, validation runs on the live window and applying runs on its draft
  // copy.
  @Test
  public void configureLayoutApplicationsOnASiteValidatesOnTheLiveWindowThenAppliesOnItsDraftCopy() throws Exception {
    PortalConfig site = editableSite();
    realSettingsHelpers();
    site.setPortalLayout(containerHolding("30"));
    SiteKey draftKey = SiteKey.draft("portal_test_draft_john");
    // No draft exists on the first lookup, so one is created. Later lookups must find the new
    // draft key so the answer is built from that draft.
    when(draftService.getDraftSiteKey(5L, "john")).thenReturn(null, draftKey);
    when(layoutService.getPortalConfig(SITE_KEY)).thenReturn(site);
    when(descriptionService.filterAccessible((ModelObject) any(), eq("john"))).thenAnswer(i -> i.getArgument(0));
    when(descriptionService.toSiteDescription(eq(site), (ModelObject) any(), isNull(), isNull(),
                                              eq(false))).thenReturn(siteReading("31", "30"));
    when(draftService.createDraftSite(site, "john")).thenReturn(draftKey);
    PortalConfig draftSite = new PortalConfig(PortalConfig.DRAFT, "portal_test_draft_john", "draft_9");
    draftSite.setPortalLayout(containerHolding("130"));
    when(layoutService.getPortalConfig(draftKey)).thenReturn(draftSite);
    when(siteLayoutService.getSite(draftKey, "john")).thenReturn(draftSite);
    SiteDescription expected = describedSite(site, draftSite);
    List<ApplicationSettingsEntry> applications = List.of(new ApplicationSettingsEntry("30", Map.of("max_apps_to_list", 6)));
    assertEquals(expected,
                 asUser(() -> tool.configureLayoutApplications(5L, null, applications)));
    // Validation runs on the live site window.
    ArgumentCaptor<List<ApplicationSettingsContext>> validated = contextsCaptor();
    // Validation receives the live window and the site key, together with the ids exactly as the
    // caller sent them.
    verify(applicationSettingsService).validate(validated.capture(), any(), eq(List.of("30")));
    assertTrue(validated.getValue().get(0).isSiteContainer());
    assertEquals(SITE_KEY, validated.getValue().get(0).getSiteKey());
    // Applying runs on the draft copy of that window.
    ArgumentCaptor<List<ApplicationSettingsContext>> applied = contextsCaptor();
    // Applying targets draft window 130, but the ids list still holds the caller's 30. The ids
    // passed along are those the caller named, not the draft ones.
    verify(applicationSettingsService).apply(applied.capture(), any(), eq(List.of("30")));
    assertEquals(130L, applied.getValue().get(0).getApplicationId());
    assertEquals(draftKey, applied.getValue().get(0).getSiteKey());
    assertTrue(applied.getValue().get(0).isDraft());
    // A window in the site layout belongs to no page, so it carries no page reference.
    assertNull(applied.getValue().get(0).getPageReference());
  }

}
