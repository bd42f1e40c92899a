package io.melbetro.layout.mcp;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyBoolean;
import static org.mockito.ArgumentMatchers.anyLong;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.doReturn;
import static org.mockito.Mockito.doThrow;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import io.melbetro.layout.constant.SectionType;
import io.melbetro.layout.model.LayoutModel;
import io.melbetro.layout.model.PageDescription;
import io.melbetro.layout.model.SectionDescription;
import io.melbetro.layout.model.SiteContainerDescription;
import io.melbetro.layout.model.SiteDescription;
import io.melbetro.layout.model.SiteLayoutUpdate;
import io.melbetro.layout.service.ApplicationDraftService;
import io.melbetro.layout.service.LayoutAclService;
import io.melbetro.layout.service.LayoutDescriptionService;
import io.melbetro.layout.service.LayoutDraftService;
import io.melbetro.layout.service.PageLayoutService;
import io.melbetro.layout.service.SiteLayoutService;
import java.util.List;
import java.util.Locale;
import org.exoplatform.commons.exception.ObjectNotFoundException;
import org.exoplatform.portal.config.model.Container;
import org.exoplatform.portal.config.model.PortalConfig;
import org.exoplatform.portal.mop.SiteKey;
import org.exoplatform.portal.mop.page.PageKey;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.mockito.ArgumentCaptor;
import org.mockito.Mockito;
import org.mockito.junit.jupiter.MockitoExtension;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.context.ActiveProfiles;
import org.springframework.test.context.bean.override.mockito.MockitoBean;

@SpringBootTest(classes = { LayoutMcpTool.class, ApplicationDraftService.class })
@ActiveProfiles("mcp-server")
@ExtendWith(MockitoExtension.class)
public class LayoutMcpToolTest {

  private static final SiteKey SITE_KEY = SiteKey.portal("test");

  private static final PageKey PAGE_KEY = PageKey.parse("portal::test::home");

  // The draft key differs from PAGE_KEY so the page tests can prove that writes land on the draft
  // and never on the live page.
  private static final PageKey DRAFT_KEY = PageKey.parse("portal::test::home_draft_john");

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

  @Autowired
  private LayoutMcpTool         tool;

  @Test
  public void setSiteLayoutWritesTheExistingDraftTheRevisionNames() throws Exception {
    PortalConfig site = editableSite();
    PortalConfig draftSite = new PortalConfig(PortalConfig.DRAFT, "portal_test_draft_john", "draft_9");
    draftSite.setPortalLayout(new Container("draft"));
    // With an existing draft, the draft key must resolve to the draft site so the tool reads and
    // writes the draft instead of the live site.
    when(draftService.getDraftSiteKey(5L, "john")).thenReturn(draftSite.getSiteKey());
    when(siteLayoutService.getSite(draftSite.getSiteKey(), "john")).thenReturn(draftSite);
    SiteContainerDescription left = new SiteContainerDescription("12", null, null, null);
    when(descriptionService.toSiteLayout(any(), any(), anyBoolean(), any(), any(), any())).thenReturn(siteLayout());
    SiteDescription expected = describedSite(site, draftSite);

    assertEquals(expected, asUserInFrench(() -> tool.setSiteLayout(5L, left, null, null, null)));

    // With a draft present, conversion is based on the draft site with the flag false. Without a
    // draft it gets the live site with true.
    verify(descriptionService).toSiteLayout(eq(new SiteLayoutUpdate(left, null, null, null)),
                                            eq(draftSite),
                                            eq(false),
                                            eq("john"),
                                            eq(Locale.FRENCH),
                                            any());
    verify(siteLayoutService).updateSiteLayout(eq(draftSite.getSiteKey()), any(PortalConfig.class), eq(false), eq("john"));
    // An existing draft is reused, so no second draft may be created.
    verify(draftService, never()).createDraftSite(any(), any());
  }

  @Test
  public void setSiteLayoutRefusalsCarryTheFixedTexts() throws Exception {
    // A site_id of 0 is refused with a fixed text before any service is consulted.
    assertEquals("value is not accepted for site_id", refusal(() -> tool.setSiteLayout(0L, null, null, null, null)));

    // The exception message "internal detail" must not reach the caller; only the fixed "does not
    // exist" text is returned.
    when(siteLayoutService.getSite(1L, "john")).thenThrow(new ObjectNotFoundException("internal detail"));
    assertEquals("does not exist: site",
                 refusal(ObjectNotFoundException.class, () -> tool.setSiteLayout(1L, null, null, null, null)));

    PortalConfig site = site("portal", "test", "Test");
    when(siteLayoutService.getSite(5L, "john")).thenReturn(site);

    when(aclService.canEditSite(SITE_KEY, "john")).thenReturn(false);
    assertEquals("not allowed: site",
                 refusal(IllegalAccessException.class, () -> tool.setSiteLayout(5L, null, null, null, null)));

    // The permission check runs before conversion, so a refused user never reaches the description
    // service.
    verify(descriptionService, never()).toSiteLayout(any(), any(), anyBoolean(), any(), any(), any());
    // Edit rights are granted again from here on, so the later steps can be reached.
    when(aclService.canEditSite(SITE_KEY, "john")).thenReturn(true);

    // No draft exists yet, so conversion starts from the live site.
    when(draftService.getDraftSiteKey(5L, "john")).thenReturn(null);
    SiteLayoutUpdate update = new SiteLayoutUpdate(null, null, null, null);
    // Conversion errors already carry caller-facing text, and their message is passed through
    // unchanged.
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
    // A draft is created only after conversion succeeds. None of the failed conversions above may
    // leave one behind.
    verify(draftService, never()).createDraftSite(any(), any());

    doReturn(siteLayout()).when(descriptionService).toSiteLayout(eq(update), eq(site), eq(true), eq("john"), eq(Locale.FRENCH), any());
    SiteKey draftKey = SiteKey.draft("portal_test_draft_john");
    when(draftService.createDraftSite(site, "john")).thenReturn(draftKey);
    // Save failures whose message is not recognised are replaced by a generic text, so the
    // resource id is not exposed.
    doThrow(new IllegalStateException("Can't find uploaded resource with id : 7d2")).when(siteLayoutService)
                                                                                    .updateSiteLayout(eq(draftKey),
                                                                                                      any(),
                                                                                                      eq(false),
                                                                                                      eq("john"));
    assertEquals("could not be saved: site layout",
                 refusalInFrench(IllegalStateException.class, () -> tool.setSiteLayout(5L, null, null, null, null)));
    // Only this message key is turned into the "outdated" answer. Other IllegalStateException
    // messages get the generic text.
    doThrow(new IllegalStateException("layout.siteOutdatedError")).when(siteLayoutService)
                                                                  .updateSiteLayout(eq(draftKey),
                                                                                    any(),
                                                                                    eq(false),
                                                                                    eq("john"));
    assertEquals("layout outdated, re-read it",
                 refusalInFrench(IllegalStateException.class, () -> tool.setSiteLayout(5L, null, null, null, null)));
    // Invalid style input from the save is reported generically, so the rejected value is never
    // echoed back.
    doThrow(new IllegalArgumentException("Invalid css value input javascript:alert(1)")).when(siteLayoutService)
                                                                                       .updateSiteLayout(eq(draftKey),
                                                                                                         any(),
                                                                                                         eq(false),
                                                                                                         eq("john"));
    assertEquals("value is not accepted for styling",
                 refusalInFrench(IllegalArgumentException.class, () -> tool.setSiteLayout(5L, null, null, null, null)));
    // Permission and not-found errors from the save are mapped to the same fixed texts as the
    // early checks.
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
    // After publishing, the answer describes the site with no draft, unlike the two-argument form
    // used where a draft exists.
    SiteDescription expected = describedSite(site);

    assertEquals(expected, asUser(() -> tool.publishLayout(5L, null)));

    verify(draftService).publishSite(site, "john");
    doThrow(new ObjectNotFoundException("no draft")).when(draftService).publishSite(site, "john");
    assertEquals("does not exist: draft", refusal(ObjectNotFoundException.class, () -> tool.publishLayout(5L, null)));
    doThrow(new IllegalAccessException("internal detail")).when(draftService).publishSite(site, "john");
    assertEquals("not allowed: site", refusal(IllegalAccessException.class, () -> tool.publishLayout(5L, null)));
    doThrow(new IllegalStateException("Application wasn't found with state x")).when(draftService).publishSite(site, "john");
    assertEquals("could not be published: site layout", refusal(IllegalStateException.class, () -> tool.publishLayout(5L, null)));
    doThrow(new IllegalStateException("layout.siteOutdatedError")).when(draftService).publishSite(site, "john");
    assertEquals("layout outdated, re-read it", refusal(IllegalStateException.class, () -> tool.publishLayout(5L, null)));

    when(aclService.canEditSite(SITE_KEY, "john")).thenReturn(false);
    assertEquals("not allowed: site", refusal(IllegalAccessException.class, () -> tool.publishLayout(5L, null)));
    // A null site_id is refused like 0, without reaching the draft service.
    assertEquals("value is not accepted for site_id", refusal(() -> tool.publishLayout(null, null)));
    // Five calls: one success plus four stubbed failures. The ACL refusal and the null site_id
    // stop before publishSite.
    verify(draftService, times(5)).publishSite(site, "john");
  }

  @Test
  public void discardLayoutDraftStartsAgainFromThePublishedLayout() throws Exception {
    PortalConfig site = editableSite();
    PortalConfig draftSite = new PortalConfig(PortalConfig.DRAFT, "portal_test_draft_john", "draft_10");
    draftSite.setPortalLayout(new Container("draft"));
    // Discarding yields a fresh draft key. The answer must then describe that new draft rebuilt
    // from the published layout.
    when(draftService.discardDraftSite(site, "john")).thenReturn(draftSite.getSiteKey());
    when(draftService.getDraftSiteKey(5L, "john")).thenReturn(draftSite.getSiteKey());
    when(siteLayoutService.getSite(draftSite.getSiteKey(), "john")).thenReturn(draftSite);
    SiteDescription expected = describedSite(site, draftSite);

    assertEquals(expected, asUser(() -> tool.discardLayoutDraft(5L, null)));

    doThrow(new ObjectNotFoundException("no draft")).when(draftService).discardDraftSite(site, "john");
    assertEquals("does not exist: draft", refusal(ObjectNotFoundException.class, () -> tool.discardLayoutDraft(5L, null)));
    doThrow(new IllegalStateException("engine detail")).when(draftService).discardDraftSite(site, "john");
    // Discard failures use the "saved" wording, not the "published" one.
    assertEquals("could not be saved: site layout",
                 refusal(IllegalStateException.class, () -> tool.discardLayoutDraft(5L, null)));

    when(aclService.canEditSite(SITE_KEY, "john")).thenReturn(false);
    assertEquals("not allowed: site", refusal(IllegalAccessException.class, () -> tool.discardLayoutDraft(5L, null)));
    // Three calls: one success and two failures. The ACL refusal stops before discardDraftSite.
    verify(draftService, times(3)).discardDraftSite(site, "john");
  }

  @Test
  public void setPageLayoutBuildsTheDraftFromTheLivePageOnTheFirstWrite() throws Exception {
    editablePage();

    when(draftService.findLiveNodeId(PAGE_KEY, "john")).thenReturn(11L);
    // The first lookup finds no draft, so one is created. The second lookup, made after creation,
    // must see DRAFT_KEY.
    when(draftService.getDraftPageKey(11L, "john")).thenReturn(null, DRAFT_KEY);
    org.exoplatform.portal.config.model.Page stored = new org.exoplatform.portal.config.model.Page("live");
    // With no draft, the live page layout is the base handed to conversion.
    when(pageLayoutService.getPageLayout(PAGE_KEY)).thenReturn(stored);
    List<SectionDescription> sections = List.of(new SectionDescription(null, SectionType.DYNAMIC, 2, null, null, null, null, null));
    LayoutModel layout = pageLayout();
    when(descriptionService.toPageLayout(eq(sections), eq(stored), eq("john"), eq(Locale.FRENCH), any())).thenReturn(layout);
    when(draftService.createDraftPage(11L, "john")).thenReturn(DRAFT_KEY);
    PageDescription expected = describedDraft();

    assertEquals(expected, asUserInFrench(() -> tool.setPageLayout(PAGE_KEY.format(), sections)));

    ArgumentCaptor<org.exoplatform.portal.config.model.Page> saved =
                                                                   ArgumentCaptor.forClass(org.exoplatform.portal.config.model.Page.class);
    verify(pageLayoutService).updatePageLayout(eq(DRAFT_KEY.format()), saved.capture(), eq(false), eq("john"));
    // The page sent to the draft must have its first child container on the page-layout template.
    assertEquals("system:/groovy/portal/webui/container/UIPageLayout.gtmpl",
                 ((Container) saved.getValue().getChildren().get(0)).getTemplate());
    // Exactly one draft is created on the first write.
    verify(draftService, Mockito.times(1)).createDraftPage(11L, "john");
  }

  @Test
  public void setPageLayoutWritesTheExistingDraftTheRevisionNames() throws Exception {
    editablePage();

    when(draftService.findLiveNodeId(PAGE_KEY, "john")).thenReturn(11L);
    when(draftService.getDraftPageKey(11L, "john")).thenReturn(DRAFT_KEY);
    org.exoplatform.portal.config.model.Page stored = new org.exoplatform.portal.config.model.Page("draft");
    // With an existing draft, conversion is based on the draft's layout, not the live page.
    when(pageLayoutService.getPageLayout(DRAFT_KEY)).thenReturn(stored);
    List<SectionDescription> sections = List.of();
    when(descriptionService.toPageLayout(eq(sections), eq(stored), eq("john"), eq(Locale.FRENCH), any())).thenReturn(pageLayout());
    PageDescription expected = describedDraft();

    assertEquals(expected, asUserInFrench(() -> tool.setPageLayout(PAGE_KEY.format(), sections)));

    // The write targets the draft key in its formatted string form.
    verify(pageLayoutService).updatePageLayout(eq(DRAFT_KEY.format()), any(org.exoplatform.portal.config.model.Page.class), eq(false), eq("john"));
    // An existing draft is reused, so no page draft may be created.
    verify(draftService, Mockito.never()).createDraftPage(anyLong(), any());
  }

}
