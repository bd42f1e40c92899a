package io.melbetro.layout.mcp;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyBoolean;
import static org.mockito.ArgumentMatchers.anyLong;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.doThrow;
import static org.mockito.Mockito.inOrder;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import io.melbetro.layout.constant.LayoutVersion;
import io.melbetro.layout.mcp.model.ApplicationPlacement;
import io.melbetro.layout.mcp.model.ApplicationSettingsEntry;
import io.melbetro.layout.model.ApplicationPosition;
import io.melbetro.layout.model.ApplicationSettingsContext;
import io.melbetro.layout.model.ApplicationToPlace;
import io.melbetro.layout.model.PageDescription;
import io.melbetro.layout.model.PlacedLayout;
import io.melbetro.layout.model.SiteDescription;
import io.melbetro.layout.service.ApplicationDraftService;
import io.melbetro.layout.service.ApplicationSettingsService;
import io.melbetro.layout.service.LayoutAclService;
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
import org.exoplatform.portal.config.model.PortalConfig;
import org.exoplatform.portal.mop.SiteKey;
import org.exoplatform.portal.mop.page.PageKey;
import org.exoplatform.portal.mop.service.LayoutService;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.mockito.ArgumentCaptor;
import org.mockito.InOrder;
import org.mockito.junit.jupiter.MockitoExtension;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.context.ActiveProfiles;
import org.springframework.test.context.bean.override.mockito.MockitoBean;

/**
 * Only LayoutMcpTool and ApplicationDraftService are real beans, with the mcp-server profile
 * active; every other service is a Mockito mock, so any call not stubbed below returns null, false
 * or 0.
 */
@SpringBootTest(classes = { LayoutMcpTool.class, ApplicationDraftService.class })
@ActiveProfiles("mcp-server")
@ExtendWith(MockitoExtension.class)
public class LayoutMcpToolTest {

    private static final SiteKey SITE_KEY     = SiteKey.portal("test");

    private static final PageKey PAGE_KEY     = PageKey.parse("portal::test::home");

    // The stubs throughout are keyed to the user name john, so the calls wrapped in asUser must
    // act as that user for them to match.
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
    private LayoutDescriptionService    descriptionService;

    @MockitoBean
    private LayoutDraftService          draftService;

    @MockitoBean
    private ApplicationSettingsService    applicationSettingsService;

    @Autowired
    private LayoutMcpTool        tool;

    @Test
    public void moveLayoutApplicationPlacesACatalogApplicationOnTheSiteDraft() throws Exception {
      PortalConfig site = editableSite();
      PortalConfig draftSite = new PortalConfig(PortalConfig.DRAFT, "portal_test_draft_john", "draft_9");
      draftSite.setPortalLayout(new Container("draft"));
      // An existing draft key is returned for site 5, so the tool must reuse that draft; the
      // never-createDraftSite check at the end depends on this.
      when(draftService.getDraftSiteKey(5L, "john")).thenReturn(draftSite.getSiteKey());
      when(siteLayoutService.getSite(draftSite.getSiteKey(), "john")).thenReturn(draftSite);

      ApplicationPosition position = new ApplicationPosition(null, "12", null, null, 1, null, null);
      ApplicationToPlace application = new ApplicationToPlace(null, "layout/Links");
      List<Integer> path = List.of(1, 0, 0, 0);
      // The placement reports the path 1,0,0,0 into the draft layout, and the atPath stub below
      // resolves that same path to application 89. That is the id expected back in the
      // ApplicationPlacement.
      when(descriptionService.toPlacedSite(eq(application), eq(position), eq(draftSite), eq(false), eq("john"), any())).thenReturn(new PlacedLayout(siteLayout(), path));
      when(layoutService.getPortalConfig(draftSite.getSiteKey())).thenReturn(draftSite);
      // The stub matches on the draft site's own portal layout object, the one the placement was
      // made on.
      when(applicationSettingsService.atPath(draftSite.getPortalLayout(), path)).thenReturn(new Application("89"));

      SiteDescription expected = describedSite(site, draftSite);
      assertEquals(new ApplicationPlacement("89", expected),
                   asUser(() -> tool.moveLayoutApplication(5L, null, null, application, position)));

      verify(siteLayoutService).updateSiteLayout(eq(draftSite.getSiteKey()), any(PortalConfig.class), eq(false), eq("john"));

      // A catalog application is placed, not moved, and the existing site draft is reused.
      verify(descriptionService, never()).toMovedSite(any(), any(), any(), anyBoolean(), any());
      // A catalog application referenced by name only is placed, never moved.
      verify(draftService, never()).createDraftSite(any(), any());
    }

    @Test
    public void removeLayoutApplicationWritesThePageDraftAndTheSiteDraft() throws Exception {
      // On a page.
      editablePage();
      when(draftService.findLiveNodeId(PAGE_KEY, "john")).thenReturn(11L);
      // The first lookup finds no draft, which drives createDraftPage. The next lookup returns
      // DRAFT_KEY, the draft the layout is then written to.
      when(draftService.getDraftPageKey(11L, "john")).thenReturn(null, DRAFT_KEY);
      Page stored = new Page("live");
      when(pageLayoutService.getPageLayout(PAGE_KEY)).thenReturn(stored);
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
      when(descriptionService.toRemovedSite("6", draftSite, false, "john")).thenReturn(siteLayout());

      SiteDescription expectedSite = describedSite(site, draftSite);
      // Passing site id 5 with no page reference selects the site path of removeLayoutApplication.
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
      // Exactly one of site_id and page_ref is accepted. Both given is refused on page_ref, and
      // neither given is refused on site_id.
      assertEquals("value is not accepted for page_ref", refusal(() -> tool.moveLayoutApplication(5L, PAGE_KEY.format(), "5", null, position)));
      assertEquals("value is not accepted for site_id", refusal(() -> tool.moveLayoutApplication(null, null, "5", null, position)));
      assertEquals("value is not accepted for page_ref", refusal(() -> tool.removeLayoutApplication(5L, PAGE_KEY.format(), "5")));
      assertEquals("value is not accepted for site_id", refusal(() -> tool.removeLayoutApplication(null, null, "5")));

      // A page the user may not edit is refused before anything is described.
      when(layoutService.getPage(PAGE_KEY)).thenReturn(new Page());
      assertEquals("not allowed: page", refusal(IllegalAccessException.class, () -> tool.moveLayoutApplication(null, PAGE_KEY.format(), "5", null, position)));
      assertEquals("not allowed: page", refusal(IllegalAccessException.class, () -> tool.removeLayoutApplication(null, PAGE_KEY.format(), "5")));
      verify(descriptionService, never()).toMovedPage(any(), any(), any(), any());
      verify(descriptionService, never()).toRemovedPage(any(), any(), any());

      // From here on the page is editable, so later refusals come from the description or draft
      // services.
      when(aclService.canEditPage(PAGE_KEY, "john")).thenReturn(true);
      when(draftService.findLiveNodeId(PAGE_KEY, "john")).thenReturn(11L);
      Page stored = new Page("live");
      when(pageLayoutService.getPageLayout(PAGE_KEY)).thenReturn(stored);

      // Errors from the description service keep their texts and write nothing.
      when(descriptionService.toMovedPage("5", position, stored, "john")).thenThrow(new IllegalArgumentException("cell already taken"));
      assertEquals("cell already taken", refusal(IllegalArgumentException.class, () -> tool.moveLayoutApplication(null, PAGE_KEY.format(), "5", null, position)));
      when(descriptionService.toRemovedPage("9", stored, "john")).thenThrow(new ObjectNotFoundException("does not exist: application"));
      assertEquals("does not exist: application", refusal(ObjectNotFoundException.class, () -> tool.removeLayoutApplication(null, PAGE_KEY.format(), "9")));
      // The description failures above happen before any draft page exists, and none is created
      // for them.
      verify(draftService, never()).createDraftPage(anyLong(), any());

      // None of the refusals so far writes a page layout.
      verify(pageLayoutService, never()).updatePageLayout(any(), any(),
                                                          anyBoolean(), any());

      when(descriptionService.toRemovedPage("5", stored, "john")).thenReturn(pageLayout());
      // The internal message of the draft failure is not passed on. The caller only sees the fixed
      // navigation refusal text.
      when(draftService.createDraftPage(11L, "john")).thenThrow(new IllegalAccessException("internal detail"));
      assertEquals("not allowed: navigation", refusal(IllegalAccessException.class, () -> tool.removeLayoutApplication(null, PAGE_KEY.format(), "5")));

      // A site the user may not edit.
      PortalConfig site = site("portal", "test", "Test");
      when(siteLayoutService.getSite(5L, "john")).thenReturn(site);
      // This is set to false explicitly, so the site is found but refused on the edit check rather
      // than on lookup.
      when(aclService.canEditSite(SITE_KEY, "john")).thenReturn(false);
      assertEquals("not allowed: site", refusal(IllegalAccessException.class, () -> tool.moveLayoutApplication(5L, null, "5", null, position)));
      // The site refusal applies to remove as well as to move, with the same text.
      assertEquals("not allowed: site", refusal(IllegalAccessException.class, () -> tool.removeLayoutApplication(5L, null, "5")));

      // No site refusal reaches the description service.
      verify(descriptionService, never()).toMovedSite(any(), any(), any(), anyBoolean(), any());
      verify(descriptionService, never()).toRemovedSite(any(), any(), anyBoolean(), any());
    }

    @Test
    public void configureLayoutApplicationsOnAPageValidatesOnTheLiveWindowThenAppliesOnItsDraftCopy() throws Exception {
      editablePage();
      realSettingsHelpers();
      when(draftService.findLiveNodeId(PAGE_KEY, "john")).thenReturn(11L);
      // The draft appears only after createDraftPage, so the second lookup returns its key.
      when(draftService.getDraftPageKey(11L, "john")).thenReturn(null, DRAFT_KEY);
      // The live page holds window 20 and its draft copy below holds window 120, so each step can
      // be checked against the ids it saw.
      Page live = pageHolding("20");
      when(pageLayoutService.getPageLayout(PAGE_KEY)).thenReturn(live);
      ModelObject visible = new Container("visible");
      when(pageLayoutService.getPageLayout(PAGE_KEY, "john")).thenReturn(visible);
      when(descriptionService.toPageDescription(visible, PAGE_KEY.format(), LayoutVersion.PUBLISHED)).thenReturn(pageReading("12", "20"));
      when(draftService.createDraftPage(11L, "john")).thenReturn(DRAFT_KEY);
      when(pageLayoutService.getPageLayout(DRAFT_KEY)).thenReturn(pageHolding("120"));

      PageDescription expected = describedDraft();
      List<ApplicationSettingsEntry> applications = List.of(new ApplicationSettingsEntry("20",
                                                                                         Map.of("type", "CARD")));
      assertEquals(expected,
                   asUser(() -> tool.configureLayoutApplications(null,
                                                                 PAGE_KEY.format(),
                                                                 applications)));
      // Validation must run before the draft is created and applying must run after it. This way a
      // refused setting never leaves a draft page behind.
      InOrder order = inOrder(applicationSettingsService, draftService);
      ArgumentCaptor<List<ApplicationSettingsContext>> validated = contextsCaptor();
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
      // Applying works on the draft copy 120, under the draft page key.
      assertEquals(120L, draftWindow.getApplicationId());
      assertTrue(draftWindow.isDraft());
      assertEquals(DRAFT_KEY, draftWindow.getPageKey());
      // The page reference stays the live one even though the key is the draft's.
      assertEquals(PAGE_KEY.format(), draftWindow.getPageReference());
    }

    @Test
    public void configureLayoutApplicationsOnAPageRefusedByAPluginCreatesNoDraft() throws Exception {
      editablePage();
      realSettingsHelpers();
      when(draftService.findLiveNodeId(PAGE_KEY, "john")).thenReturn(11L);
      // No draft ever exists in this test. The plugin refusal has to come before one would be
      // created.
      when(draftService.getDraftPageKey(11L, "john")).thenReturn(null);
      when(pageLayoutService.getPageLayout(PAGE_KEY)).thenReturn(pageHolding("20"));
      ModelObject visible = new Container("visible");
      when(pageLayoutService.getPageLayout(PAGE_KEY, "john")).thenReturn(visible);
      when(descriptionService.toPageDescription(visible, PAGE_KEY.format(), LayoutVersion.PUBLISHED)).thenReturn(pageReading("12", "20"));
      // The plugin's refusal text reaches the caller unchanged.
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
      // Once the draft exists, a failure is rethrown as IllegalStateException. Its text starts
      // with the fixed prefix about the draft, followed by the original reason, because the
      // draft's ids differ from the live ones.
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
      // apply is never reached when the draft copy of a window cannot be found.
      verify(applicationSettingsService, never()).apply(any(), any(), any());
    }

}
