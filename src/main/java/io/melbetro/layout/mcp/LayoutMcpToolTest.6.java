package io.melbetro.layout.mcp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyBoolean;
import static org.mockito.ArgumentMatchers.anyLong;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.doReturn;
import static org.mockito.Mockito.doThrow;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import io.melbetro.layout.model.PageDescription;
import io.melbetro.layout.service.ApplicationDraftService;
import io.melbetro.layout.service.LayoutAclService;
import io.melbetro.layout.service.LayoutDescriptionService;
import io.melbetro.layout.service.LayoutDraftService;
import io.melbetro.layout.service.PageLayoutService;
import io.melbetro.layout.service.SiteLayoutService;
import java.util.List;
import org.exoplatform.commons.exception.ObjectNotFoundException;
import org.exoplatform.portal.config.model.Container;
import org.exoplatform.portal.config.model.Page;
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
 * Only the tool and ApplicationDraftService are real beans. Every other service below is replaced
 * by a Mockito mock.
 */
@SpringBootTest(classes = { LayoutMcpTool.class, ApplicationDraftService.class })
@ActiveProfiles("mcp-server")
@ExtendWith(MockitoExtension.class)
public class LayoutMcpToolTest {

  private static final SiteKey SITE_KEY   = SiteKey.portal("test");

  private static final PageKey PAGE_KEY  = PageKey.parse("portal::test::home");

  private static final PageKey DRAFT_KEY = PageKey.parse("portal::test::home_draft_john");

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

  @Autowired
  private LayoutMcpTool            tool;

  // The steps build on each other. Each stub stays in effect for the following calls, so every
  // refusal is reached only after the earlier checks pass. Reordering the steps changes which
  // refusal is hit.
  @Test
  public void setLayoutStylesRefusalsCarryTheFixedTexts() throws Exception {
    var elements = List.<io.melbetro.layout.model.ElementStyling> of(new io.melbetro.layout.model.ElementStyling("12", null, null));

    // Exactly one target
    assertEquals("value is not accepted for page_ref",
                 refusal(() -> tool.setLayoutStyles(5L, PAGE_KEY.format(), elements)));
    // Giving neither a site id nor a page reference is refused just like giving both.
    assertEquals("value is not accepted for site_id", refusal(() -> tool.setLayoutStyles(null, null, elements)));
    // A reference made only of spaces counts as absent
    assertEquals("value is not accepted for page_ref", refusal(() -> tool.setLayoutStyles(null, " ", elements)));

    // Not allowed: page
    when(layoutService.getPage(PAGE_KEY)).thenReturn(new org.exoplatform.portal.config.model.Page());
    // The page exists, but canEditPage is not stubbed yet, so the Mockito default of false makes
    // the tool refuse edit rights.
    assertEquals("not allowed: page",
                 refusal(IllegalAccessException.class, () -> tool.setLayoutStyles(null, PAGE_KEY.format(), elements)));

    // ... editable by John
    when(aclService.canEditPage(PAGE_KEY, "john")).thenReturn(true);
    // ... but without a live navigation node
    when(draftService.findLiveNodeId(PAGE_KEY, "john")).thenReturn(null);
    assertEquals("does not exist: navigation item",
                 refusal(ObjectNotFoundException.class, () -> tool.setLayoutStyles(null, PAGE_KEY.format(), elements)));
    // Without a live navigation node, the tool stops before any styling is computed.
    verify(descriptionService, never()).toStyledPage(any(), any(), any(), any());
    when(draftService.findLiveNodeId(PAGE_KEY, "john")).thenReturn(11L);

    // The live page is read from PAGE_KEY only because no draft exists yet. The existing-draft
    // test reads DRAFT_KEY instead.
    var page = new org.exoplatform.portal.config.model.Page("live");
    when(pageLayoutService.getPageLayout(PAGE_KEY)).thenReturn(page);

    // An element unknown on this page
    when(descriptionService.toStyledPage(eq(elements), eq(page), eq("john"), any()))
             .thenThrow(new ObjectNotFoundException("does not exist: element"));
    assertEquals("does not exist: element",
                 refusal(ObjectNotFoundException.class, () -> tool.setLayoutStyles(null, PAGE_KEY.format(), elements)));

    // A style value not accepted
    doThrow(new IllegalArgumentException("value is not accepted for styling.border"))
             .when(descriptionService)
             .toStyledPage(eq(elements), eq(page), eq("john"), any());
    assertEquals("value is not accepted for styling.border",
                 refusal(IllegalArgumentException.class, () -> tool.setLayoutStyles(null, PAGE_KEY.format(), elements)));
    // A rejected style value stops the write before a draft page is created or any layout is
    // saved.
    verify(draftService, never()).createDraftPage(anyLong(), any());
    verify(pageLayoutService, never()).updatePageLayout(any(), any(), anyBoolean(), any());

    // Draft page creation not allowed, its internal detail never conveyed
    doReturn(pageLayout()).when(descriptionService).toStyledPage(eq(elements), eq(page), eq("john"), any());
    // The message of the exception from draft creation must not reach the caller, only the fixed
    // "not allowed: navigation".
    when(draftService.createDraftPage(11L, "john")).thenThrow(new IllegalAccessException("internal detail"));
    assertEquals("not allowed: navigation",
                 refusal(IllegalAccessException.class, () -> tool.setLayoutStyles(null, PAGE_KEY.format(), elements)));

    // doReturn replaces the throwing stub. Calling when(createDraftPage(...)) here would run the
    // mock and throw during stubbing.
    doReturn(DRAFT_KEY).when(draftService).createDraftPage(11L, "john");
    // ... lost the race to a layout saved just before
    doThrow(new IllegalStateException("layout.pageOutdatedError"))
             .when(pageLayoutService)
             .updatePageLayout(eq(DRAFT_KEY.format()), any(), eq(false), eq("john"));
    // The service's outdated-layout key is turned into a readable instruction to fetch the layout
    // again.
    assertEquals("layout outdated, re-read it",
                 refusal(IllegalStateException.class, () -> tool.setLayoutStyles(null, PAGE_KEY.format(), elements)));

    // ---- KO : site ----
    // Unknown site id
    when(siteLayoutService.getSite(1L, "john")).thenThrow(new ObjectNotFoundException("internal detail"));
    assertEquals("does not exist: site", refusal(ObjectNotFoundException.class, () -> tool.setLayoutStyles(1L, null, elements)));
    var site = site("portal", "test", "Test");
    when(siteLayoutService.getSite(5L, "john")).thenReturn(site);

    // ... not editable by John
    when(aclService.canEditSite(SITE_KEY, "john")).thenReturn(false);
    assertEquals("not allowed: site", refusal(IllegalAccessException.class, () -> tool.setLayoutStyles(5L, null, elements)));
    // Refused edit rights on the site stop the tool before styles are applied.
    verify(descriptionService, never()).toStyledSite(any(), any(), anyBoolean(), any(), any());

    // ... editable by John, without a draft yet
    when(aclService.canEditSite(SITE_KEY, "john")).thenReturn(true);
    // With no draft, the styles are applied to the live site, which is why toStyledSite is matched
    // with true.
    when(draftService.getDraftSiteKey(5L, "john")).thenReturn(null);
    // A style value not accepted
    when(descriptionService.toStyledSite(eq(elements), eq(site), eq(true), eq("john"), any()))
             .thenThrow(new IllegalArgumentException("value is not accepted for styling.border"));
    assertEquals("value is not accepted for styling.border",
                 refusal(IllegalArgumentException.class, () -> tool.setLayoutStyles(5L, null, elements)));
    // The same holds for sites: no draft site is created and nothing is saved when a style value
    // is refused.
    verify(draftService, never()).createDraftSite(any(), any());
    verify(siteLayoutService, never()).updateSiteLayout(any(), any(), anyBoolean(), any());

    var draftKey = SiteKey.draft("portal_test_draft_john");
    doReturn(siteLayout()).when(descriptionService).toStyledSite(eq(elements), eq(site), eq(true), eq("john"), any());
    when(draftService.createDraftSite(site, "john")).thenReturn(draftKey);
    // The raw message echoes the rejected input. The caller must only get the fixed text below.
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
    assertEquals("could not be saved: site layout",
                 refusal(IllegalStateException.class, () -> tool.setLayoutStyles(5L, null, elements)));
  }

  @Test
  public void setLayoutVisibilityOnAPageBuildsTheDraftFromTheLivePageOnTheFirstWrite() throws Exception {
    editablePage();
    // ... without a draft yet
    when(draftService.findLiveNodeId(PAGE_KEY, "john")).thenReturn(11L);
    // The first call returns null, so the tool creates a draft. Every later call returns
    // DRAFT_KEY, so the draft just saved can be found and described.
    when(draftService.getDraftPageKey(11L, "john")).thenReturn(null, DRAFT_KEY);
    var page = new org.exoplatform.portal.config.model.Page("live");
    when(pageLayoutService.getPageLayout(PAGE_KEY)).thenReturn(page);

    // One element to hide on mobile
    var changes = List.<io.melbetro.layout.model.ElementDisplay> of(
                                                                 new io.melbetro.layout.model.ElementDisplay("12",
                                                                                 io.melbetro.layout.constant.DisplayMode.HIDE_MOBILE,
                                                                                 null));
    when(descriptionService.toDisplayedPage(changes, page, "john")).thenReturn(pageLayout());

    when(draftService.createDraftPage(11L, "john")).thenReturn(DRAFT_KEY);
    PageDescription feature = describedDraft();
    assertEquals(feature, asUser(() -> tool.setLayoutVisibility(null, PAGE_KEY.format(), changes)));
    // Saved to his draft, not to the live page
    var saved = ArgumentCaptor.forClass(Page.class);
    // The write must target the user's draft key, never PAGE_KEY, and it is matched with false and
    // "john".
    verify(pageLayoutService).updatePageLayout(eq(DRAFT_KEY.format()), saved.capture(), eq(false), eq("john"));
    // Checks the captured page is the layout returned by toDisplayedPage, not the live page read
    // earlier.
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
    // Named "draft" so the stubs below only match when the tool reads the existing draft rather
    // than the live page.
    var page = new org.exoplatform.portal.config.model.Page("draft");
    when(pageLayoutService.getPageLayout(DRAFT_KEY)).thenReturn(page);

    var changes = List.<io.melbetro.layout.model.ElementDisplay> of(
                                                                 new io.melbetro.layout.model.ElementDisplay("12",
                                                                                 io.melbetro.layout.constant.DisplayMode.BOTH,
                                                                                 null));
    when(descriptionService.toDisplayedPage(changes, page, "john")).thenReturn(pageLayout());

    PageDescription feature = describedDraft();
    assertEquals(feature, asUser(() -> tool.setLayoutVisibility(null, PAGE_KEY.format(), changes)));
    verify(pageLayoutService).updatePageLayout(eq(DRAFT_KEY.format()), any(Page.class), eq(false), eq("john"));
    // An existing draft is reused, so no second draft page is created.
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
    when(descriptionService.toDisplayedSite(changes, site, true, "john")).thenReturn(siteLayout());
    when(draftService.createDraftSite(site, "john")).thenReturn(draftKey);
    // The draft site gets its own layout so the described result can be told apart from the live
    // site.
    var draftSite = new PortalConfig(PortalConfig.DRAFT, "portal_test_draft_john", "draft_9");
    draftSite.setPortalLayout(new Container("draft"));
    when(siteLayoutService.getSite(draftKey, "john")).thenReturn(draftSite);
    var feature = describedSite(site, draftSite);
    assertEquals(feature, asUser(() -> tool.setLayoutVisibility(5L, null, changes)));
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
    // An existing draft is passed with false, whereas a live site starts a draft with true (see
    // toDisplayedSite in the first-write test).
    when(descriptionService.toDisplayedSite(changes, draftSite, false, "john")).thenReturn(siteLayout());
    var feature = describedSite(site, draftSite);
    assertEquals(feature, asUser(() -> tool.setLayoutVisibility(5L, null, changes)));
    verify(siteLayoutService).updateSiteLayout(eq(draftSite.getSiteKey()), any(PortalConfig.class), eq(false), eq("john"));
    // An existing draft site is written in place, without calling createDraftSite.
    verify(draftService, never()).createDraftSite(any(), any());
  }

}
