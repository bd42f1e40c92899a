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

import io.melbetro.layout.model.ElementStyling;
import io.melbetro.layout.model.ImageConsumption;
import io.melbetro.layout.model.LayoutModel;
import io.melbetro.layout.model.PageDescription;
import io.melbetro.layout.model.SectionDescription;
import io.melbetro.layout.model.SiteDescription;
import io.melbetro.layout.service.ApplicationDraftService;
import io.melbetro.layout.service.LayoutAclService;
import io.melbetro.layout.service.LayoutDescriptionService;
import io.melbetro.layout.service.LayoutDraftService;
import io.melbetro.layout.service.PageLayoutService;
import io.melbetro.layout.service.SiteLayoutService;
import java.util.List;
import java.util.Locale;
import org.exoplatform.commons.exception.ObjectNotFoundException;
import org.exoplatform.portal.config.model.Application;
import org.exoplatform.portal.config.model.Container;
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
 * Only the tool and ApplicationDraftService are real beans. Every service they reach is a
 * MockitoBean, so each test stubs exactly the calls it expects, and unstubbed lookups return null
 * or false.
 */
@SpringBootTest(classes = { LayoutMcpTool.class, ApplicationDraftService.class })
@ActiveProfiles("mcp-server")
@ExtendWith(MockitoExtension.class)
public class LayoutMcpToolTest {

  private static final PageKey PAGE_KEY = PageKey.parse("portal::test::home");

  private static final PageKey DRAFT_KEY = PageKey.parse("portal::test::home_draft_john");

  @MockitoBean
  private LayoutService layoutService;

  @MockitoBean
  private LayoutAclService aclService;

  @MockitoBean
  private SiteLayoutService siteLayoutService;

  @MockitoBean
  private PageLayoutService pageLayoutService;

  @MockitoBean
  private LayoutDescriptionService descriptionService;

  @MockitoBean
  private LayoutDraftService draftService;

  @Autowired
  private LayoutMcpTool tool;

  // The refusals are checked in order: draft key, existence, permission, navigation item,
  // conversion, draft creation, write. Each step is stubbed to pass only after its refusal is
  // asserted, and no refusal passes an "internal detail" or "engine detail" message through.
  @Test
  public void setPageLayoutRefusalsCarryTheFixedTexts() throws Exception {
    // a draft page addressed directly is refused as nonexistent, before any permission check
    List<SectionDescription> sections = List.of();
    // The draft page is stubbed as existing, so the "does not exist" refusal must come from the
    // key alone.
    when(layoutService.getPage(DRAFT_KEY)).thenReturn(new Page());
    assertEquals("does not exist: page",
                 refusal(ObjectNotFoundException.class, () -> tool.setPageLayout(DRAFT_KEY.format(), sections)));
    assertEquals("does not exist: page",
                 refusal(ObjectNotFoundException.class, () -> tool.publishLayout(null, DRAFT_KEY.format())));
    assertEquals("does not exist: page",
                 refusal(ObjectNotFoundException.class, () -> tool.discardLayoutDraft(null, DRAFT_KEY.format())));
    verify(aclService, never()).canEditPage(DRAFT_KEY, "john");
    // PAGE_KEY has no stub yet, so the mocked lookup returns null.
    assertEquals("does not exist: page",
                 refusal(ObjectNotFoundException.class, () -> tool.setPageLayout(PAGE_KEY.format(), sections)));
    when(layoutService.getPage(PAGE_KEY)).thenReturn(new Page());
    // canEditPage is unstubbed here and answers false.
    assertEquals("not allowed: page",
                 refusal(IllegalAccessException.class, () -> tool.setPageLayout(PAGE_KEY.format(), sections)));
    when(aclService.canEditPage(PAGE_KEY, "john")).thenReturn(true);
    // the page exists but is not part of any navigation yet
    when(draftService.findLiveNodeId(PAGE_KEY, "john")).thenReturn(null);
    assertEquals("does not exist: navigation item",
                 refusal(ObjectNotFoundException.class, () -> tool.setPageLayout(PAGE_KEY.format(), sections)));
    verify(descriptionService, never()).toPageLayout(any(), any(), any(), any(), any());
    when(draftService.findLiveNodeId(PAGE_KEY, "john")).thenReturn(11L);
    Page stored = new Page("live");
    when(pageLayoutService.getPageLayout(PAGE_KEY)).thenReturn(stored);
    // Of the IllegalArgumentExceptions, only those from the description keep their own text. The
    // same exception from the write becomes a fixed text.
    when(descriptionService.toPageLayout(eq(sections), eq(stored), eq("john"), eq(Locale.FRENCH), any())) // the description's refusal text is kept
        .thenThrow(new IllegalArgumentException("value is not accepted for columns"));
    assertEquals("value is not accepted for columns",
                 refusalInFrench(IllegalArgumentException.class, () -> tool.setPageLayout(PAGE_KEY.format(), sections)));
    // Conversion runs before draft creation, so a rejected change leaves no draft behind.
    verify(draftService, never()).createDraftPage(anyLong(), any()); // the draft is not written before the change is known to fit
    verify(pageLayoutService, never()).updatePageLayout(any(), any(), anyBoolean(), any());
    doReturn(pageLayout()).when(descriptionService).toPageLayout(eq(sections), eq(stored), eq("john"), eq(Locale.FRENCH), any());
    // A refused draft creation is reported on the navigation, not on the page.
    when(draftService.createDraftPage(11L, "john")).thenThrow(new IllegalAccessException("internal detail"));
    assertEquals("not allowed: navigation", // a refused draft creation is reported on the navigation
                 refusalInFrench(IllegalAccessException.class, () -> tool.setPageLayout(PAGE_KEY.format(), sections)));
    verify(pageLayoutService, never()).updatePageLayout(any(), any(), anyBoolean(), any()); // nothing is written before the draft exists
    doReturn(DRAFT_KEY).when(draftService).createDraftPage(11L, "john");
    // Writes always target the draft key, never PAGE_KEY, with the flag false.
    when(pageLayoutService.updatePageLayout(eq(DRAFT_KEY.format()), any(), eq(false), eq("john")))
        .thenThrow(new IllegalArgumentException("internal detail")); // a styling value the engine refuses
    assertEquals("value is not accepted for styling",
                 refusalInFrench(IllegalArgumentException.class, () -> tool.setPageLayout(PAGE_KEY.format(), sections)));
    // Only this message key maps to the outdated refusal. Any other IllegalStateException from the
    // write is a failed save.
    doThrow(new IllegalStateException("layout.pageOutdatedError")) // a layout concurrently changed is a conflict, not a failed save
        .when(pageLayoutService).updatePageLayout(eq(DRAFT_KEY.format()), any(), eq(false), eq("john"));
    assertEquals("layout outdated, re-read it",
                 refusalInFrench(IllegalStateException.class, () -> tool.setPageLayout(PAGE_KEY.format(), sections)));
    // A later doThrow replaces the earlier stub, so each write failure is tried against the same
    // stubbing.
    doThrow(new IllegalStateException("engine detail")) // any other write failure, whatever it leaks
        .when(pageLayoutService).updatePageLayout(eq(DRAFT_KEY.format()), any(), eq(false), eq("john"));
    assertEquals("could not be saved: page layout",
                 refusalInFrench(IllegalStateException.class, () -> tool.setPageLayout(PAGE_KEY.format(), sections)));
    doThrow(new IllegalAccessException("internal detail")) // a refused write
        .when(pageLayoutService).updatePageLayout(eq(DRAFT_KEY.format()), any(), eq(false), eq("john"));
    assertEquals("not allowed: page",
                 refusalInFrench(IllegalAccessException.class, () -> tool.setPageLayout(PAGE_KEY.format(), sections)));
  }

  // Consecutive stubbing: the first lookup finds no draft, and the lookup after creation finds
  // DRAFT_KEY. The result is described from that draft.
  @Test
  public void setLayoutStylesOnAPageBuildsTheDraftFromTheLivePageOnTheFirstWrite() throws Exception {
    editablePage();
    when(draftService.findLiveNodeId(PAGE_KEY, "john")).thenReturn(11L);
    when(draftService.getDraftPageKey(11L, "john")).thenReturn(null, DRAFT_KEY); // no draft yet, then the one just created
    Page stored = new Page("live");
    when(pageLayoutService.getPageLayout(PAGE_KEY)).thenReturn(stored);
    List<ElementStyling> elements = List.of(new ElementStyling("12", null, null));
    when(descriptionService.toStyledPage(eq(elements), eq(stored), eq("john"), any())).thenReturn(pageLayout());
    when(draftService.createDraftPage(11L, "john")).thenReturn(DRAFT_KEY);
    PageDescription expected = describedDraft();

    assertEquals(expected, asUser(() -> tool.setLayoutStyles(null, PAGE_KEY.format(), elements)));

    ArgumentCaptor<Page> saved = ArgumentCaptor.forClass(Page.class);
    verify(pageLayoutService).updatePageLayout(eq(DRAFT_KEY.format()), saved.capture(), eq(false), eq("john"));
    // The first child of the saved page must carry the page layout template, even though the
    // styled model comes from a plain Page.
    assertEquals("system:/groovy/portal/webui/container/UIPageLayout.gtmpl", // the page's layout container, not a portal one
                 ((Container) saved.getValue().getChildren().get(0)).getTemplate());
    verify(draftService).createDraftPage(11L, "john");
  }

  // The styling addresses live ids (s1), but the saved page must carry the cloned draft's ids
  // (ds1, dw1). Otherwise the window preferences cloned into the draft would be replaced by the
  // live ones.
  @Test
  public void firstPageWriteKeepsTheWindowsTheEditorsDraftClonedWithTheirPreferences() throws Exception {
    editablePage();
    when(draftService.findLiveNodeId(PAGE_KEY, "john")).thenReturn(11L);
    when(draftService.getDraftPageKey(11L, "john")).thenReturn(null, DRAFT_KEY);
    Page stored = pageWithOneWindow("live", "s1", "w1");
    when(pageLayoutService.getPageLayout(PAGE_KEY)).thenReturn(stored);
    when(pageLayoutService.getPageLayout(DRAFT_KEY)).thenReturn(pageWithOneWindow("draft", "ds1", "dw1")); // the draft as cloned, with its own ids
    List<ElementStyling> elements = List.of(new ElementStyling("s1", null, null));
    when(descriptionService.toStyledPage(eq(elements), eq(stored), eq("john"), any()))
        .thenAnswer(i -> new LayoutModel(stored));
    when(draftService.createDraftPage(11L, "john")).thenReturn(DRAFT_KEY);

    describedDraft();
    asUser(() -> tool.setLayoutStyles(null, PAGE_KEY.format(), elements));

    ArgumentCaptor<Page> saved = ArgumentCaptor.forClass(Page.class);
    verify(pageLayoutService).updatePageLayout(eq(DRAFT_KEY.format()), saved.capture(), eq(false), eq("john"));
    Container section = (Container) saved.getValue().getChildren().get(0); // restyled on top of the draft's preferences
    assertEquals("ds1", section.getStorageId());
    Application window = (Application) section.getChildren().get(0); // both the window's and its state's ids
    assertEquals("dw1", window.getStorageId());
    // The application state's id must follow the window's id too, or the state would point back at
    // the live window.
    assertEquals("dw1", ((PersistentApplicationState) window.getState()).getStorageId());
  }

  // The live page is read twice. The first read is styled; the second, taken around cloning, shows
  // a different window (w2). The mismatch must refuse the write as outdated rather than save a
  // layout styled on stale ids.
  @Test
  public void firstPageWriteIsRefusedAsOutdatedWhenTheLivePageChangedBeforeTheDraftWasCloned() throws Exception {
    editablePage();
    when(draftService.findLiveNodeId(PAGE_KEY, "john")).thenReturn(11L);
    when(draftService.getDraftPageKey(11L, "john")).thenReturn(null);
    Page stored = pageWithOneWindow("live", "s1", "w1");
    // Consecutive stubbing: the first read returns stored, and later reads return the changed
    // page.
    when(pageLayoutService.getPageLayout(PAGE_KEY)).thenReturn(stored, pageWithOneWindow("live", "s1", "w2"));
    when(pageLayoutService.getPageLayout(DRAFT_KEY)).thenReturn(pageWithOneWindow("draft", "ds1", "dw2"));
    List<ElementStyling> elements = List.of(new ElementStyling("s1", null, null));
    when(descriptionService.toStyledPage(eq(elements), eq(stored), eq("john"), any()))
        .thenAnswer(i -> new LayoutModel(stored));
    when(draftService.createDraftPage(11L, "john")).thenReturn(DRAFT_KEY);

    assertEquals("layout outdated, re-read it",
                 refusal(IllegalStateException.class, () -> tool.setLayoutStyles(null, PAGE_KEY.format(), elements)));
    verify(pageLayoutService, never()).updatePageLayout(any(), any(), anyBoolean(), any());
  }

  // With an existing draft, the styling starts from the draft's layout. The live page is not read
  // and no draft is created.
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

    // Only the draft is written, not the live page.
    verify(pageLayoutService).updatePageLayout(eq(DRAFT_KEY.format()), any(Page.class), eq(false), eq("john")); // the draft, not the live page
    verify(draftService, never()).createDraftPage(anyLong(), any());
  }

  // A site id with a null page key selects the site path.
  @Test
  public void setLayoutStylesOnASiteBuildsTheDraftFromTheLiveLayoutOnTheFirstWrite() throws Exception {
    PortalConfig site = editableSite();
    SiteKey draftKey = SiteKey.draft("portal_test_draft_john");
    List<ElementStyling> elements = List.of(new ElementStyling("12", null, null));
    // Consecutive stubbing: no draft on the first lookup, then the created one.
    when(draftService.getDraftSiteKey(5L, "john")).thenReturn(null, draftKey);
    // On the first write the live site is styled with the flag true; when a draft exists the draft
    // is styled with it false.
    when(descriptionService.toStyledSite(eq(elements), eq(site), eq(true), eq("john"), any())).thenReturn(siteLayout());
    when(draftService.createDraftSite(site, "john")).thenReturn(draftKey);
    PortalConfig draftSite = new PortalConfig(PortalConfig.DRAFT, "portal_test_draft_john", "draft_9");
    draftSite.setPortalLayout(new Container("draft"));
    when(siteLayoutService.getSite(draftKey, "john")).thenReturn(draftSite);
    SiteDescription expected = describedSite(site, draftSite);

    assertEquals(expected, asUser(() -> tool.setLayoutStyles(5L, null, elements)));

    // The site write also targets only the draft key with the flag false.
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
    // The draft site, not the live one, is what gets styled here, so stubbing the live site would
    // not match.
    when(descriptionService.toStyledSite(eq(elements), eq(draftSite), eq(false), eq("john"), any())).thenReturn(siteLayout());
    SiteDescription expected = describedSite(site, draftSite);

    assertEquals(expected, asUser(() -> tool.setLayoutStyles(5L, null, elements)));

    verify(siteLayoutService).updateSiteLayout(eq(draftSite.getSiteKey()), any(PortalConfig.class), eq(false), eq("john"));
    verify(draftService, never()).createDraftSite(any(), any());
  }

}
