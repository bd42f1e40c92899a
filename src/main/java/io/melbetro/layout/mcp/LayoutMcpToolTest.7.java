package io.melbetro.layout.mcp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyBoolean;
import static org.mockito.ArgumentMatchers.anyLong;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.doReturn;
import static org.mockito.Mockito.doThrow;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import io.melbetro.layout.constant.DisplayMode;
import io.melbetro.layout.constant.LayoutVersion;
import io.melbetro.layout.mcp.model.ApplicationPlacement;
import io.melbetro.layout.model.ApplicationPosition;
import io.melbetro.layout.model.ApplicationToPlace;
import io.melbetro.layout.model.ElementDisplay;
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
import org.mockito.junit.jupiter.MockitoExtension;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.context.ActiveProfiles;
import org.springframework.test.context.bean.override.mockito.MockitoBean;

/**
 * Only the tool and ApplicationDraftService are real beans here. Every other service is replaced
 * by a Mockito mock, so any call that is not stubbed answers null, false or an empty value, and
 * several refusals below depend on that.
 */
@SpringBootTest(classes = { LayoutMcpTool.class, ApplicationDraftService.class })
@ActiveProfiles("mcp-server")
@ExtendWith(MockitoExtension.class)
public class LayoutMcpToolTest {

  private static final SiteKey SITE_KEY        = SiteKey.portal("test");

  private static final PageKey PAGE_KEY        = PageKey.parse("portal::test::home");

  private static final PageKey DRAFT_KEY       = PageKey.parse("portal::test::home_draft_john");

  @MockitoBean
  private LayoutService           layoutService;

  @MockitoBean
  private LayoutAclService        aclService;

  @MockitoBean
  private SiteLayoutService       siteLayoutService;

  @MockitoBean
  private PageLayoutService       pageLayoutService;

  @MockitoBean
  private LayoutDescriptionService descriptionService;

  @MockitoBean
  private LayoutDraftService      draftService;

  @MockitoBean
  private ApplicationSettingsService applicationSettingsService;

  @Autowired
  private LayoutMcpTool           tool;

  @Test
  public void setLayoutVisibilityRefusalsCarryTheFixedTexts() throws Exception {
    List<ElementDisplay> elements = List.of(new ElementDisplay("12", DisplayMode.HIDE_DESKTOP, null));

    // A site id and a page ref together are refused, and the page_ref text is reported.
    assertEquals("value is not accepted for page_ref", refusal(() -> tool.setLayoutVisibility(5L, PAGE_KEY.format(), elements)));

    // If neither target is given, the refusal names site_id.
    assertEquals("value is not accepted for site_id", refusal(() -> tool.setLayoutVisibility(null, null, elements)));

    // A blank page ref is refused just like a missing one.
    assertEquals("value is not accepted for page_ref", refusal(() -> tool.setLayoutVisibility(null, " ", elements)));

    // The ACL is checked before the navigation node is looked up.
    when(layoutService.getPage(PAGE_KEY)).thenReturn(new Page());
    // The page exists, but canEditPage is not stubbed, so the mock answers false.
    assertEquals("not allowed: page", refusal(IllegalAccessException.class,
                                              () -> tool.setLayoutVisibility(null, PAGE_KEY.format(), elements)));

    // With edit rights granted, a null live node id now leads to the navigation refusal.
    when(aclService.canEditPage(PAGE_KEY, "john")).thenReturn(true);
    when(draftService.findLiveNodeId(PAGE_KEY, "john")).thenReturn(null);
    assertEquals("does not exist: navigation item",
                 refusal(ObjectNotFoundException.class, () -> tool.setLayoutVisibility(null, PAGE_KEY.format(), elements)));
    // The elements are not resolved when the navigation item is unknown.
    verify(descriptionService, never()).toDisplayedPage(any(), any(), any());

    when(draftService.findLiveNodeId(PAGE_KEY, "john")).thenReturn(11L);
    // The "live" name keeps the stored live page apart from a draft revision in these stubs.
    Page stored = new Page("live");
    when(pageLayoutService.getPageLayout(PAGE_KEY)).thenReturn(stored);
    // The two failures of the exception contract of the updater are rendered
    // apart, and the draft is never created for them.
    when(descriptionService.toDisplayedPage(elements, stored, "john")).thenThrow(new ObjectNotFoundException("does not exist: element"));
    assertEquals("does not exist: element",
                 refusal(ObjectNotFoundException.class, () -> tool.setLayoutVisibility(null, PAGE_KEY.format(), elements)));
    // doThrow replaces the stub that already throws. Wrapping the call in when(...) would raise
    // that earlier ObjectNotFoundException first.
    doThrow(new IllegalArgumentException("value is not accepted for display")).when(descriptionService)
                                                                              .toDisplayedPage(elements, stored, "john");
    assertEquals("value is not accepted for display",
                 refusal(IllegalArgumentException.class, () -> tool.setLayoutVisibility(null, PAGE_KEY.format(), elements)));
    // Neither validation failure may leave a draft or a saved layout behind.
    verify(draftService, never()).createDraftPage(anyLong(), any());
    verify(pageLayoutService, never()).updatePageLayout(any(), any(), anyBoolean(), any());

    // doReturn is needed here because the stub currently throws. when(...) would call the method
    // and raise the exception while the test is still stubbing.
    doReturn(pageLayout()).when(descriptionService).toDisplayedPage(elements, stored, "john");
    // The exception's own message never reaches the answer; only the fixed text does.
    when(draftService.createDraftPage(11L, "john")).thenThrow(new IllegalAccessException("internal detail"));
    assertEquals("not allowed: navigation",
                 refusal(IllegalAccessException.class, () -> tool.setLayoutVisibility(null, PAGE_KEY.format(), elements)));

    // createDraftPage is stubbed to throw at this point, so only doReturn can change its answer.
    doReturn(DRAFT_KEY).when(draftService).createDraftPage(11L, "john");
    // Only the "layout.pageOutdatedError" message maps to the re-read text. Any other
    // IllegalStateException gets the generic "could not be saved" or "could not be published"
    // text.
    doThrow(new IllegalStateException("layout.pageOutdatedError")).when(pageLayoutService).updatePageLayout(eq(DRAFT_KEY.format()),
                                                                                                           any(),
                                                                                                           eq(false),
                                                                                                           eq("john"));
    assertEquals("layout outdated, re-read it",
                 refusal(IllegalStateException.class, () -> tool.setLayoutVisibility(null, PAGE_KEY.format(), elements)));

    // The lookup's own message is replaced by the fixed site text.
    when(siteLayoutService.getSite(1L, "john")).thenThrow(new ObjectNotFoundException("internal detail"));
    assertEquals("does not exist: site", refusal(ObjectNotFoundException.class, () -> tool.setLayoutVisibility(1L, null, elements)));

    PortalConfig site = site("portal", "test", "Test");
    when(siteLayoutService.getSite(5L, "john")).thenReturn(site);
    when(aclService.canEditSite(SITE_KEY, "john")).thenReturn(false);
    assertEquals("not allowed: site", refusal(IllegalAccessException.class, () -> tool.setLayoutVisibility(5L, null, elements)));
    // Site rights are checked before the elements are resolved.
    verify(descriptionService, never()).toDisplayedSite(any(), any(), anyBoolean(), any());

    when(aclService.canEditSite(SITE_KEY, "john")).thenReturn(true);
    // With no draft site yet, display changes are computed against the live site.
    when(draftService.getDraftSiteKey(5L, "john")).thenReturn(null);
    when(descriptionService.toDisplayedSite(elements, site, true, "john")).thenThrow(new IllegalArgumentException("value is not accepted for display"));
    assertEquals("value is not accepted for display",
                 refusal(IllegalArgumentException.class, () -> tool.setLayoutVisibility(5L, null, elements)));
    // A rejected display value must not create a draft site or save a layout.
    verify(draftService, never()).createDraftSite(any(), any());
    verify(siteLayoutService, never()).updateSiteLayout(any(), any(), anyBoolean(), any());

    SiteKey draftKey = SiteKey.draft("portal_test_draft_john");
    // The stub throws until now, so doReturn replaces it without calling it.
    doReturn(siteLayout()).when(descriptionService).toDisplayedSite(elements, site, true, "john");
    when(draftService.createDraftSite(site, "john")).thenReturn(draftKey);
    doThrow(new IllegalStateException("engine detail")).when(siteLayoutService).updateSiteLayout(eq(draftKey),
                                                                                                 any(),
                                                                                                 eq(false),
                                                                                                 eq("john"));
    assertEquals("could not be saved: site layout",
                 refusal(IllegalStateException.class, () -> tool.setLayoutVisibility(5L, null, elements)));
  }

  @Test
  public void publishLayoutOnAPagePublishesTheRevisionsDraftAndAnswersThePublishedPage() throws Exception {
    assertEquals("value is not accepted for page_ref", refusal(() -> tool.publishLayout(5L, PAGE_KEY.format())));

    // getPage is not stubbed, so the page is unknown and the refusal comes before any rights
    // check.
    assertEquals("does not exist: page",
                 refusal(ObjectNotFoundException.class, () -> tool.publishLayout(null, PAGE_KEY.format())));

    editablePage();
    when(draftService.findLiveNodeId(PAGE_KEY, "john")).thenReturn(11L);
    // With no draft left after publishing, the answer describes the live page as PUBLISHED.
    when(draftService.getDraftPageKey(11L, "john")).thenReturn(null);
    ModelObject tree = new Container("published");
    PageDescription expected = mock(PageDescription.class);
    when(pageLayoutService.getPageLayout(PAGE_KEY, "john")).thenReturn(tree);
    when(descriptionService.toPageDescription(tree, PAGE_KEY.format(), LayoutVersion.PUBLISHED, "john")).thenReturn(expected);
    assertEquals(expected, asUser(() -> tool.publishLayout(null, PAGE_KEY.format())));
    verify(draftService).publishPage(PAGE_KEY, 11L, "john");
    verify(draftService, never()).publishSite(any(), any());

    // Every refusal of the publishing contract is rendered apart.
    doThrow(new ObjectNotFoundException("no draft")).when(draftService).publishPage(PAGE_KEY, 11L, "john");
    assertEquals("does not exist: draft",
                 refusal(ObjectNotFoundException.class, () -> tool.publishLayout(null, PAGE_KEY.format())));

    doThrow(new IllegalAccessException("internal detail")).when(draftService).publishPage(PAGE_KEY, 11L, "john");
    assertEquals("not allowed: page",
                 refusal(IllegalAccessException.class, () -> tool.publishLayout(null, PAGE_KEY.format())));

    doThrow(new IllegalArgumentException("internal detail")).when(draftService).publishPage(PAGE_KEY, 11L, "john");
    // An IllegalArgumentException from publishing is reported as a styling refusal.
    assertEquals("value is not accepted for styling",
                 refusal(IllegalArgumentException.class, () -> tool.publishLayout(null, PAGE_KEY.format())));

    doThrow(new IllegalStateException("layout.pageOutdatedError")).when(draftService).publishPage(PAGE_KEY, 11L, "john");
    assertEquals("layout outdated, re-read it",
                 refusal(IllegalStateException.class, () -> tool.publishLayout(null, PAGE_KEY.format())));

    // Any other IllegalStateException message gets the generic publish text.
    doThrow(new IllegalStateException("engine detail")).when(draftService).publishPage(PAGE_KEY, 11L, "john");
    assertEquals("could not be published: page layout",
                 refusal(IllegalStateException.class, () -> tool.publishLayout(null, PAGE_KEY.format())));

    // Once edit rights are withdrawn, the request is refused before publishing is attempted.
    when(aclService.canEditPage(PAGE_KEY, "john")).thenReturn(false);
    assertEquals("not allowed: page",
                 refusal(IllegalAccessException.class, () -> tool.publishLayout(null, PAGE_KEY.format())));

    // One successful publish plus five refused ones gives six calls. The ACL refusal above is
    // raised before publishPage, so it adds no call.
    verify(draftService, times(6)).publishPage(PAGE_KEY, 11L, "john");
  }

  @Test
  public void discardLayoutDraftOnAPageStartsAgainFromThePublishedPage() throws Exception {
    assertEquals("value is not accepted for page_ref", refusal(() -> tool.discardLayoutDraft(5L, PAGE_KEY.format())));

    editablePage();
    when(draftService.findLiveNodeId(PAGE_KEY, "john")).thenReturn(11L);
    // The discard hands back the draft key, and the answer describes that fresh draft.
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

    // One successful discard plus three refused ones gives four calls.
    verify(draftService, times(4)).discardDraftPage(PAGE_KEY, 11L, "john");
  }

  @Test
  public void moveLayoutApplicationOnAPageBuildsTheDraftAndAnswersTheWindowsIdInIt() throws Exception {
    editablePage();
    when(draftService.findLiveNodeId(PAGE_KEY, "john")).thenReturn(11L);
    // The answers come in order. The first lookup finds no draft, so the tool must create one. A
    // later lookup finds the new draft, which is then described in the answer.
    when(draftService.getDraftPageKey(11L, "john")).thenReturn(null, DRAFT_KEY);
    Page stored = new Page("live");
    when(pageLayoutService.getPageLayout(PAGE_KEY)).thenReturn(stored);

    ApplicationPosition position = new ApplicationPosition("20", null, 1, null, 1, null, null);
    List<Integer> path = List.of(0, 0, 0, 0);
    // The move starts from the live page because no draft exists yet. The returned path locates
    // the moved application in the new tree.
    when(descriptionService.toMovedPage("5", position, stored, "john")).thenReturn(new PlacedLayout(pageLayout(), path));
    when(draftService.createDraftPage(11L, "john")).thenReturn(DRAFT_KEY);
    Page draft = new Page("draft");
    // The draft is read back after saving. The answered id comes from the stored draft, not from
    // the computed layout.
    when(pageLayoutService.getPageLayout(DRAFT_KEY)).thenReturn(draft);
    // The identifier comes back from the draft revision, at the path of the move.
    when(applicationSettingsService.atPath(draft, path)).thenReturn(new Application("77"));

    PageDescription expected = describedDraft();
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
    // A draft already exists, so the placement works on it and no new draft is created.
    when(draftService.getDraftPageKey(11L, "john")).thenReturn(DRAFT_KEY);
    Page draft = new Page("draft");
    when(pageLayoutService.getPageLayout(DRAFT_KEY)).thenReturn(draft);

    ApplicationPosition position = new ApplicationPosition("30", null, 2, 1, null, null, null);
    ApplicationToPlace application = new ApplicationToPlace(10L, null);
    List<Integer> path = List.of(0, 1, 1, 0);
    when(descriptionService.toPlacedPage(eq(application), eq(position), eq(draft), eq("john"), any())).thenReturn(new PlacedLayout(pageLayout(),
                                                                                                                                  path));
    // The path (0, 1, 1, 0) from the placement is the same one used to read the id back.
    when(applicationSettingsService.atPath(draft, path)).thenReturn(new Application("78"));

    PageDescription expected = describedDraft();
    assertEquals(new ApplicationPlacement("78", expected), asUser(() -> tool.moveLayoutApplication(null,
                                                                                 PAGE_KEY.format(),
                                                                                 null,
                                                                                 application,
                                                                                 position)));
    // Placing a catalog application never goes through the move computation.
    verify(draftService, never()).createDraftPage(anyLong(), any());
    verify(descriptionService, never()).toMovedPage(any(), any(), any(), any());
  }

  @Test
  public void moveLayoutApplicationOnASiteBuildsTheDraftFromTheLiveLayout() throws Exception {
    PortalConfig site = editableSite();
    SiteKey draftKey = SiteKey.draft("portal_test_draft_john");
    // The first lookup finds no draft site, so the tool must create one. The later lookup returns
    // the created key.
    when(draftService.getDraftSiteKey(5L, "john")).thenReturn(null, draftKey);

    ApplicationPosition position = new ApplicationPosition(null, "12", null, null, null, null, "5");
    List<Integer> path = List.of(1, 0, 0, 1);
    // The move is computed on the live site because no draft site exists yet.
    when(descriptionService.toMovedSite("6", position, site, true, "john")).thenReturn(new PlacedLayout(siteLayout(), path));
    when(draftService.createDraftSite(site, "john")).thenReturn(draftKey);

    PortalConfig draftSite = new PortalConfig(PortalConfig.DRAFT, "portal_test_draft_john", "draft_9");
    draftSite.setPortalLayout(new Container("draft"));
    when(siteLayoutService.getSite(draftKey, "john")).thenReturn(draftSite);
    when(layoutService.getPortalConfig(draftKey)).thenReturn(draftSite);
    // The id is read from the draft site's portal layout at the path of the move.
    when(applicationSettingsService.atPath(draftSite.getPortalLayout(), path)).thenReturn(new Application("88"));

    SiteDescription expected = describedSite(site, draftSite);
    assertEquals(new ApplicationPlacement("88", expected), asUser(() -> tool.moveLayoutApplication(5L,
                                                                                 null,
                                                                                 "6",
                                                                                 null,
                                                                                 position)));
    // The computed layout is saved to the draft site key, never to the live site.
    verify(siteLayoutService).updateSiteLayout(eq(draftKey), any(PortalConfig.class), eq(false), eq("john"));
  }

}
