package io.melbetro.layout.mcp;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.ArgumentMatchers.isNull;
import static org.mockito.Mockito.lenient;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import io.melbetro.layout.model.LayoutModel;
import io.melbetro.layout.model.NavigationCreateModel;
import io.melbetro.layout.model.NavigationItemDescription;
import io.melbetro.layout.model.PageCreateModel;
import io.melbetro.layout.model.ScheduleDescription;
import io.melbetro.layout.model.SiteDescription;
import io.melbetro.layout.service.ApplicationDraftService;
import io.melbetro.layout.service.LayoutAclService;
import io.melbetro.layout.service.LayoutDescriptionService;
import io.melbetro.layout.service.NavigationLayoutService;
import io.melbetro.layout.service.SiteLayoutService;

import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.exoplatform.commons.exception.ObjectNotFoundException;
import org.exoplatform.portal.config.model.ModelObject;
import org.exoplatform.portal.config.model.PortalConfig;
import org.exoplatform.portal.mop.SiteKey;
import org.exoplatform.portal.mop.navigation.NodeData;
import org.exoplatform.portal.mop.page.PageContext;
import org.exoplatform.portal.mop.page.PageKey;
import org.exoplatform.portal.mop.service.LayoutService;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.mockito.ArgumentCaptor;
import org.mockito.ArgumentMatchers;
import org.mockito.junit.jupiter.MockitoExtension;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.context.ActiveProfiles;
import org.springframework.test.context.bean.override.mockito.MockitoBean;

/**
 * Only LayoutMcpTool and ApplicationDraftService are built for real. Every service below is a
 * Mockito bean, so the tool sees only what each test stubs.
 */
@SpringBootTest(classes = { LayoutMcpTool.class, ApplicationDraftService.class })
@ActiveProfiles("mcp-server")
@ExtendWith(MockitoExtension.class)
public class LayoutMcpToolTest {

  private static final SiteKey SITE_KEY = SiteKey.portal("test");

  // This key is in the same site as SITE_KEY, so the page belongs to the site under test.
  private static final PageKey PAGE_KEY = PageKey.parse("portal::test::home");

  // The _draft_john suffix marks a draft page for user john. The tool reports such a key as a page
  // that does not exist, and refuses the same suffix as a url name.
  private static final PageKey DRAFT_KEY = PageKey.parse("portal::test::home_draft_john");

  // These are computed once, when the class loads, so they stay in the future only while the run
  // takes less than an hour. LATER is always one hour after FUTURE, which gives a valid start and
  // end pair.
  private static final String FUTURE = Instant.now().plusSeconds(3600).toString();

  private static final String LATER = Instant.now().plusSeconds(7200).toString();

  @MockitoBean
  private LayoutService layoutService;

  @MockitoBean
  private LayoutAclService aclService;

  @MockitoBean
  private SiteLayoutService siteLayoutService;

  @MockitoBean
  private LayoutDescriptionService descriptionService;

  @MockitoBean
  private NavigationLayoutService navigationLayoutService;

  @Autowired
  private LayoutMcpTool tool;

  // The stubs are lenient because a test may use only some of them. MockitoExtension's strict
  // stubbing would fail on the unused ones. The description is matched on the draft's layout but
  // on the live site's label, with null site descriptions.
  private SiteDescription describedSite(PortalConfig site, PortalConfig draftSite) throws Exception {
    // The description of the site, built from the layout of its draft
    SiteDescription expected = mock(SiteDescription.class);
    lenient().when(layoutService.getPortalConfig(site.getSiteKey())).thenReturn(site);
    lenient().doReturn(label(site.getLabel())).when(siteLayoutService).getSiteLabels(site.getId(), "john");
    lenient().doReturn(null).when(siteLayoutService).getSiteDescriptions(site.getId(), "john");
    // This returns the model unchanged, so access filtering removes nothing here.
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
    root.setTemplate("system:/groovy/portal/webui/container/UISiteLayout.gtmpl");
    root.setChildren(new ArrayList<>());
    return root;
  }

  @Test
  public void createPageCreatesEachKindWithTheDrawersDefaults() throws Exception {
    editableNavigation();
    languages();
    // Template 1 is flagged true and gets skipped, so the first blank template the tool may use is
    // 2.
    templates(pageTemplate(1L, "blank", true), pageTemplate(2L, "blank", false), pageTemplate(3L, "default", false));
    NavigationItemDescription expected = mock(NavigationItemDescription.class);
    // The tool returns the description of the node it just created, which is id 12.
    when(descriptionService.describeNavigationItem(SITE_KEY, 12L, "john")).thenReturn(expected);
    NodeData createdOurTeam = node(12L, "ourteam");
    when(navigationLayoutService.createNodeWithPage(any(), any(), eq("john"))).thenReturn(createdOurTeam);

    // The captors keep every call, and getValue returns the latest one. That is why each later
    // verify raises times() by one.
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
    verify(navigationLayoutService).createNodeWithPage(nodes.capture(), pages.capture(), eq("john"));
    NavigationCreateModel node = nodes.getValue();
    assertEquals(11L, node.getParentNodeId()); // The site's default parent
    assertNull(node.getPreviousNodeId());
    // The node url is derived from the label
    assertEquals("ourteam", node.getNodeId());
    assertEquals("Our Team", node.getNodeLabel());
    // A single label is stored under "en".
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

    permissions();
    Map<String, String> labelsWithANull = new HashMap<>();
    labelsWithANull.put("fr", "Équipe");
    labelsWithANull.put("en", "Team");
    labelsWithANull.put("de", null); // A language without a value
    // The type and target are given in other cases than the tool's own ("LINK", "new_tab"), and
    // are expected back as "LINK" and "NEW_TAB".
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
    // The "de" entry with a null value is dropped rather than refused. The main label "Équipe"
    // replaces the "Team" given for "en".
    assertEquals(Map.of("fr", "Équipe", "en", "Équipe"), node.getLabels());
    assertFalse(node.isVisible());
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
    // Without this grant, the same request fails with "not allowed: page".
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
    assertFalse(nodes.getValue().isScheduled());
    // A null visible flag means visible.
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
    assertEquals("not allowed: navigation", refusal(IllegalAccessException.class, () -> createGroup(5L, "Docs", "docs")));
    when(aclService.canEditNavigation(SITE_KEY, "john")).thenReturn(true);
    // From here on, a default parent exists, so only the value under test is wrong in the cases
    // that follow.
    when(navigationLayoutService.getDefaultParentNodeId(SITE_KEY)).thenReturn(11L);
    assertEquals("value is not accepted for type",
                 refusal(() -> tool.createPage(5L, null, "Docs", null, null, "folder", null, null, null, null, null, null, null, null, null)));
    // A missing type is refused. No kind of item is assumed.
    assertEquals("value is not accepted for type",
                 refusal(() -> tool.createPage(5L, null, "Docs", null, null, null, null, null, null, null, null, null, null, null, null)));
    assertEquals("value is not accepted for label", refusal(() -> createGroup(5L, " ", "docs")));
    // The limit is 200 characters. A label of 201 characters is refused, and so is a url name of
    // 201 characters.
    assertEquals("value is not accepted for label", refusal(() -> createGroup(5L, "x".repeat(201), "docs")));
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
      // The schedule is passed as the message, so a failure names the case.
      assertEquals("value is not accepted for scheduled",
                   refusal(() -> tool.createPage(5L, null, "Docs", null, "docs", "group", null, null, null, null, null, null, schedule, null,
                                                 null)),
                   schedule.toString());
    }
    // A schedule on a hidden item is refused, even when both bounds are valid.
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
    // None of these passes, including a url with no scheme, a scheme with no host, a space, and an
    // empty string. Each failure names its url.
    for (String url : List.of("javascript:alert(1)", "//evil.example/x", "www.melbetro.io", "ftp://melbetro.io/x", "/\\\\evil", "https://", "https://melbetro.io/a b", "mailto:x@y.z", "")) {
      assertEquals("value is not accepted for url",
                   refusal(() -> tool.createPage(5L, null, "Docs", null, "docs", "link", null, null, url, null, null, null, null, null, null)),
                   url);
    }
    assertEquals("value is not accepted for target",
                 refusal(() -> tool.createPage(5L, null, "Docs", null, "docs", "link", null, null, "https://melbetro.io", "popup", null, null, null, null,
                                               null)));
    // Here no blank template is enabled, so a PAGE without a template has nothing to fall back on.
    // Template 1 is refused below, and so is the unknown id 9.
    assertEquals("value is not accepted for page_template_id",
                 refusal(() -> tool.createPage(5L, null, "Docs", null, "docs", "page", null, null, null, null, null, null, null, null, null)));
    assertEquals("value is not accepted for page_template_id",
                 refusal(() -> tool.createPage(5L, null, "Docs", null, "docs", "page", 1L, null, null, null, null, null, null, null, null)));
    assertEquals("value is not accepted for page_template_id",
                 refusal(() -> tool.createPage(5L, null, "Docs", null, "docs", "page", 9L, null, null, null, null, null, null, null, null)));
    // This permission names a group the stubs do not accept.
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
    // Once the page exists, the missing view grant turns the refusal into "not allowed: page".
    when(layoutService.getPageContext(PAGE_KEY)).thenReturn(new PageContext(PAGE_KEY, null));
    assertEquals("not allowed: page",
                 refusal(IllegalAccessException.class,
                         () -> tool.createPage(5L, null, "Docs", null, "docs", "existing_page", null, PAGE_KEY.format(), null, null, null, null, null,
                                               null, null)));
    assertEquals("value is not accepted for url",
                 refusal(() -> tool.createPage(5L, null, "Docs", null, "docs", "page", 2L, null, "https://melbetro.io", null, null, null, null, null,
                                               null)));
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
    // With the same page_ref as just above, this fails on access_permissions rather than on page
    // access. So the values are checked before the page's access.
    assertEquals("value is not accepted for access_permissions",
                 refusal(() -> tool.createPage(5L, null, "Docs", null, "docs", "existing_page", null, PAGE_KEY.format(), null, null, null, null, null,
                                               List.of("Everyone"), null)));
    // A group takes no target, and a PAGE refuses an unknown target. Edit permission is refused on
    // a group as well.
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
    // The service's own message never reaches the caller. Only the fixed refusal text is expected.
    when(navigationLayoutService.getEditableNode(20L, "john")).thenThrow(new ObjectNotFoundException("internal detail"));
    NodeData node21L = node(21L, "home_draft_john");
    // A draft parent and a parent in another site are reported as missing, the same way an absent
    // one is.
    when(navigationLayoutService.getEditableNode(21L, "john")).thenReturn(node21L); // A draft node
    NodeData elsewhere = node(22L, "home");
    when(elsewhere.getSiteKey()).thenReturn(SiteKey.portal("other"));
    when(navigationLayoutService.getEditableNode(22L, "john")).thenReturn(elsewhere);
    // A denied parent lookup is reported as a navigation access refusal.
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
    assertEquals("does not exist: parent navigation item",
                 refusal(ObjectNotFoundException.class, () -> createGroup(5L, "Docs", "docs")));

    // Every refusal above happens before a write, so no node or page was ever created.
    verify(navigationLayoutService, never()).createNodeWithPage(any(), any(), any());
  }

}
