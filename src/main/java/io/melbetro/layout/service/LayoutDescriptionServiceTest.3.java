package io.melbetro.layout.service;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyLong;
import static org.mockito.ArgumentMatchers.argThat;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.doAnswer;
import static org.mockito.Mockito.doReturn;
import static org.mockito.Mockito.lenient;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import io.melbetro.layout.constant.NavigationItemType;
import io.melbetro.layout.model.PortletInstanceCategory;
import io.melbetro.layout.model.SiteSummary;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.exoplatform.commons.exception.ObjectNotFoundException;
import org.exoplatform.portal.config.model.PortalConfig;
import org.exoplatform.portal.mop.SiteKey;
import org.exoplatform.portal.mop.SiteType;
import org.exoplatform.portal.mop.Visibility;
import org.exoplatform.portal.mop.navigation.NodeState;
import org.exoplatform.portal.mop.page.PageContext;
import org.exoplatform.portal.mop.page.PageKey;
import org.exoplatform.portal.mop.service.LayoutService;
import org.exoplatform.portal.mop.service.NavigationService;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.mockito.junit.jupiter.MockitoExtension;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.context.bean.override.mockito.MockitoBean;

/**
 * Unit tests of {@link LayoutDescriptionService}. Layout, navigation, ACL and
 * portlet services are mocked: the tests only drive the service logic
 * (filtering, nesting, count) and the serialized shape of the descriptions.
 */
@SpringBootTest(classes = {
  LayoutDescriptionService.class,
  LayoutStylingService.class
})
@ExtendWith(MockitoExtension.class)
public class LayoutDescriptionServiceTest {

  private static final SiteKey  SITE_KEY       = SiteKey.portal("test");

  // Unstubbed calls on these mocks return false, null or empty lists, and several expectations
  // below rely on that.
  @MockitoBean
  private LayoutService         layoutService;

  @MockitoBean
  private PortletInstanceService portletInstanceService;

  @MockitoBean
  private LayoutAclService      aclService;

  @MockitoBean
  private NavigationService     navigationService;

  @MockitoBean
  private NavigationLayoutService navigationLayoutService;

  @MockitoBean
  private LayoutDraftService    layoutDraftService;

  // Real LayoutDescriptionService and LayoutStylingService beans, wired to the mocks above.
  @Autowired
  private LayoutDescriptionService descriptionService;

  // Group sites are matched by their names: only the portal configs of the
  // matching names are loaded and checked against the user's view right
  @Test
  public void keywordAddsTheMatchingGroupSitesWithoutLoadingTheOthers() {
    var portal = new PortalConfig("portal", "intranet", "portal_1");
    portal.setLabel("Marketing portal");
    var otherPortal = new PortalConfig("portal", "public", "portal_2");
    when(layoutService.getSites(argThat(filter -> _lambda$keywordAddsTheMatchingGroupSitesWithoutLoadingTheOthers$0(filter))))
                                                                                                                            .thenReturn(List.of(portal,
                                                                                                                                                otherPortal));
    when(layoutService.getSiteNames(SiteType.SPACE, 0, 200))
                                                            .thenReturn(List.of("/spaces/marketing",
                                                                                "/spaces/sales",
                                                                                "/spaces/marketing_private"));
    when(layoutService.getSiteNames(SiteType.GROUP, 0, 200))
                                                            .thenReturn(List.of("/spaces/marketing",
                                                                                "/platform/marketing-team",
                                                                                "/platform/users"));
    var marketing = new PortalConfig("group", "/spaces/marketing", "group_3");
    var marketingPrivate = new PortalConfig("group", "/spaces/marketing_private", "group_4");
    var team = new PortalConfig("group", "/platform/marketing-team", "group_5");
    when(layoutService.getPortalConfig(SiteKey.group("/spaces/marketing"))).thenReturn(marketing);
    when(layoutService.getPortalConfig(SiteKey.group("/spaces/marketing_private"))).thenReturn(marketingPrivate);
    when(layoutService.getPortalConfig(SiteKey.group("/platform/marketing-team"))).thenReturn(team);
    // No view right is stubbed for "public", so the mock answers false for it.
    when(aclService.canViewSite(portal.getSiteKey(), "john")).thenReturn(true);
    when(aclService.canViewSite(marketing.getSiteKey(), "john")).thenReturn(true);
    // This config is loaded, matched and then dropped for the denied view right, leaving 3 sites
    // of the 4 matching ones.
    when(aclService.canViewSite(marketingPrivate.getSiteKey(), "john")).thenReturn(false);
    when(aclService.canViewSite(team.getSiteKey(), "john")).thenReturn(true);

    List<SiteSummary> sites = descriptionService.describeSites("john", "MARKET");
    assertEquals(3, sites.size());
    // Portal sites come first, then group sites in the order their names are listed.
    assertEquals("intranet", sites.get(0).name());
    assertEquals("/spaces/marketing", sites.get(1).name());
    assertEquals("group", sites.get(1).type());
    assertEquals("/platform/marketing-team", sites.get(2).name());
    // "MARKET" is matched ignoring case. Names without it never get their portal config loaded.
    verify(layoutService, never()).getPortalConfig(SiteKey.group("/spaces/sales"));
    verify(layoutService, never()).getPortalConfig(SiteKey.group("/platform/users"));
    // "/spaces/marketing" is listed both as a space and as a group name, yet its portal config is
    // loaded once.
    verify(layoutService, times(1)).getPortalConfig(SiteKey.group("/spaces/marketing"));

    // Every space name contains "spaces", yet no group site comes back, so the keyword is not
    // matched against the "/spaces/" path prefix.
    assertTrue(descriptionService.describeSites("john", "spaces")
                                 .stream()
                                 .noneMatch(site -> "group".equals(site.type())));
    verify(layoutService, never()).getSites(argThat(filter -> _lambda$keywordAddsTheMatchingGroupSitesWithoutLoadingTheOthers$2(filter)));
    // getSites is called once for each of the two describeSites calls.
    verify(layoutService, times(2)).getSites(argThat(filter -> _lambda$keywordAddsTheMatchingGroupSitesWithoutLoadingTheOthers$3(filter)));
  }

  // Groups narrowed by the keyword are found in the group names alone, paged
  // and capped, and only the group portal configs of those names are
  // ACL-filtered.
  @Test
  public void groupSiteLookupsAreCappedAndPagedWhateverTheUserMayView() {
    doReturn(List.of()).when(layoutService).getSites(any());
    var firstSpacePage = new ArrayList<String>();
    for (int i = 0; i < 200; i++) {
      firstSpacePage.add("/spaces/team" + i);
    }
    doReturn(firstSpacePage).when(layoutService).getSiteNames(SiteType.SPACE, 0, 200);
    // A full first page of 200 names makes the service ask for the next page at offset 200. The
    // shorter group page ends its own paging.
    doReturn(List.of("/spaces/team200")).when(layoutService).getSiteNames(SiteType.SPACE, 200, 200);
    // Both group names repeat space names, so they add no new site.
    doReturn(List.of("/spaces/team0", "/spaces/team1")).when(layoutService).getSiteNames(SiteType.GROUP, 0, 200);
    doAnswer(invocation -> new PortalConfig(
                                            "group",
                                            invocation.getArgument(0, SiteKey.class).getName(),
                                            "group_1"))
                                                         .when(layoutService)
                                                         .getPortalConfig(any(SiteKey.class));
    doReturn(true).when(aclService).canViewSite(any(), eq("john"));

    // Portal config lookups stop at 50 per call, whether or not the user may
    // view the matching sites
    assertEquals(50, descriptionService.describeSites("john", "team").size());
    // "team" matches 201 space names and 2 group names, yet only 50 portal configs are loaded.
    verify(layoutService, times(50)).getPortalConfig(any(SiteKey.class));

    doReturn(false).when(aclService).canViewSite(any(), eq("john"));
    assertTrue(descriptionService.describeSites("john", "team").isEmpty());

    // Fifty more lookups, 100 in all, though none of these sites could be viewed. The cap counts
    // portal config loads, not described sites.
    verify(layoutService, times(100)).getPortalConfig(any(SiteKey.class));

    doReturn(true).when(aclService).canViewSite(any(), eq("john"));

    // Site names are paged: the second page of space names is read too
    assertEquals(11, descriptionService.describeSites("john", "team19").size());
    // Mockito's verify defaults to exactly one call across all three describeSites calls. So the
    // second page of space names and the group names were read only for "team19". The two "team"
    // calls stopped reading names once 50 matches were collected.
    verify(layoutService).getSiteNames(SiteType.SPACE, 200, 200);
    verify(layoutService).getSiteNames(SiteType.GROUP, 0, 200);
  }

  @Test
  public void navigationIsDescribedAsTheViewerSeesIt() throws Exception { // NOSONAR
    var homePageKey = PageKey.parse("portal::test::home");
    var linkPageKey = PageKey.parse("portal::test::link");
    var secretPageKey = PageKey.parse("portal::test::secret");
    var childPageKey = PageKey.parse("portal::test::child");

    var root = node(0, "default", null, Visibility.DISPLAYED);
    var home = node(1, "home", homePageKey, Visibility.DISPLAYED);
    var child = node(2, "child", childPageKey, Visibility.TEMPORAL);
    // Only the child gets an explicit target. It is serialized lower-cased as "same_tab", while
    // home and link describe as "new_tab".
    NodeState childState = child.getState()
                                .builder()
                                .target("SAME_TAB")
                                .build();
    when(child.getState()).thenReturn(childState);
    var link = node(3, "link", linkPageKey, Visibility.DISPLAYED);
    var hidden = node(4, "hidden", homePageKey, Visibility.HIDDEN);
    var draft = node(5, "home_draft_john", homePageKey, Visibility.DISPLAYED);
    var hiddenPage = node(6, "secret", secretPageKey, Visibility.DISPLAYED);
    // Despite the variable name this node is not a draft, since its name has no "_draft_". With no
    // page key it describes as a GROUP.
    var groupDraft = node(7, "group", null, Visibility.DISPLAYED);
    nodes(root, home, link, hidden, draft, hiddenPage, groupDraft);
    nodes(home, child);

    doReturn(root).when(navigationService).loadNode(SITE_KEY);
    // Any node name containing "_draft_" counts as a draft.
    doAnswer(invocation -> invocation.<String> getArgument(0).contains("_draft_"))
                                                                                  .when(layoutDraftService)
                                                                                  .isDraftNode(any());
    doReturn(false).when(aclService).canEditNavigation(SITE_KEY, "john");
    doReturn(true).when(aclService).canViewNavigation(eq(SITE_KEY), any(), eq("john"));
    // More specific than the stub above, so only the secret page is denied.
    doReturn(false).when(aclService).canViewNavigation(SITE_KEY, secretPageKey, "john");

    when(navigationLayoutService.getNodeLabels(anyLong(), eq("john"))).thenReturn(nodeLabel("Label"));
    when(navigationLayoutService.getNodeLabels(1, "john")).thenReturn(nodeLabel("Home"));

    // A failing label lookup does not drop the item: it is described with null labels.
    when(navigationLayoutService.getNodeLabels(3, "john")).thenThrow(new ObjectNotFoundException("gone"));

    // Given these page states, "Everyone" comes back as the access permission and
    // "*:/platform/users" as the edit permission.
    var homePageContext = new PageContext(homePageKey,
                                          pageState("PAGE", null, "*:/platform/users", "Everyone"));
    var linkPageContext = new PageContext(linkPageKey,
                                          pageState("LINK",
                                                    "https://melbetro.io",
                                                    "*:/platform/administrators"));
    when(layoutService.getPageContext(homePageKey)).thenReturn(homePageContext);
    when(layoutService.getPageContext(linkPageKey)).thenReturn(linkPageContext);
    // Without a page context the child is still described, with null access permissions.
    when(layoutService.getPageContext(childPageKey)).thenReturn(null);

    var items = descriptionService.describeNavigation(SITE_KEY, true, "john");

    // Only home, link and the "group" node remain. "hidden" is HIDDEN to a user without the edit
    // right, "home_draft_john" is a draft, and "secret" has its page view denied.
    assertEquals(3, items.size());

    // PAGE node with its labels and permissions
    var first = items.get(0);
    assertEquals(1L, first.nodeId());
    assertEquals("Home", first.name());
    assertEquals(Map.of("en", "Home"), first.labels());
    assertEquals("home", first.urlName());
    assertEquals(NavigationItemType.PAGE, first.type());
    assertEquals("portal::test::home", first.pageRef());
    assertEquals("new_tab", first.target());
    assertTrue(first.visible());
    assertNull(first.scheduled());
    assertEquals(List.of("Everyone"), first.accessPermissions());
    assertEquals("*:/platform/users", first.editPermission());

    // Temporal child start and end are serialized as UTC ISO-8601 strings
    assertEquals(1, first.children().size());
    var scheduledChild = first.children().get(0);
    // One and two seconds after the epoch, in UTC.
    assertEquals("1970-01-01T00:00:01Z", scheduledChild.scheduled().start());
    assertEquals("1970-01-01T00:00:02Z", scheduledChild.scheduled().end());
    assertNull(scheduledChild.accessPermissions());

    // LINK node describes its url and target, its labels are not found
    var second = items.get(1);
    assertEquals(NavigationItemType.LINK, second.type());
    assertEquals("Label", second.name());
    assertNull(second.labels());
    assertEquals("https://melbetro.io", second.url());
    assertEquals("new_tab", second.target());
    assertEquals("same_tab", items.get(0).children().get(0).target());

    // GROUP node is a group of children without a linked page
    var third = items.get(2);
    assertEquals(NavigationItemType.GROUP, third.type());
    assertNull(third.pageRef());
    assertNull(third.target());
    assertTrue(third.children().isEmpty());
  }

  @Test
  public void oneItemIsDescribedToItsWriterWithItsChildrenAndWithoutTheViewFilter() throws Exception { // NOSONAR
    var pageKey = PageKey.parse("portal::test::team");

    var root = node(0, "default", null, Visibility.DISPLAYED);
    var item = node(5, "team", pageKey, Visibility.HIDDEN);
    var child = node(6, "child", null, Visibility.DISPLAYED);
    var draft = node(7, "team_draft_john", pageKey, Visibility.DRAFT);
    nodes(root, item, draft);
    nodes(item, child);

    doReturn(root).when(navigationService).loadNode(SITE_KEY);
    doReturn(true).when(layoutDraftService).isDraftNode("team_draft_john");
    lenient().when(navigationLayoutService.getNodeLabels(anyLong(), eq("john")))
             .thenReturn(nodeLabel("Label"));
    // The label lookup of the item itself throws, yet an editor still gets the item described with
    // null labels.
    when(navigationLayoutService.getNodeLabels(5, "john"))
                                                          .thenThrow(new IllegalAccessException("no view right after the write"));

    var pageContext = new PageContext(pageKey,
                                      pageState("PAGE",
                                                null,
                                                "*:/platform/users",
                                                "*:/platform/administrators"));
    when(layoutService.getPageContext(pageKey)).thenReturn(pageContext);

    // The view right on the item's page is denied, yet a navigation editor
    // still gets the item described
    doReturn(true).when(aclService).canViewNavigation(eq(SITE_KEY), any(), eq("john"));
    // The view right on the item's own page is denied, and with canEditNavigation true below the
    // item is described anyway.
    doReturn(false).when(aclService).canViewNavigation(SITE_KEY, pageKey, "john");

    doReturn(true).when(aclService).canEditNavigation(SITE_KEY, "john");

    var itemDescription = descriptionService.describeNavigationItem(SITE_KEY, 5L, "john");

    assertNotNull(itemDescription);
    assertEquals(5L, itemDescription.nodeId());
    assertEquals("team", itemDescription.urlName());
    assertEquals("Label", itemDescription.name());
    assertNull(itemDescription.labels());
    assertEquals("Label", itemDescription.children().get(0).name());
    assertFalse(itemDescription.visible());
    assertEquals(List.of("*:/platform/administrators"), itemDescription.accessPermissions());
    assertEquals(1, itemDescription.children().size());
    assertEquals(6L, itemDescription.children().get(0).nodeId());

    // A draft node is not described
    assertNull(descriptionService.describeNavigationItem(SITE_KEY, 7L, "john"));

    // An unknown id and a site without navigation give no description
    assertNull(descriptionService.describeNavigationItem(SITE_KEY, 8L, "john"));
    // The edit right is granted, so the null comes from the missing navigation: loadNode is not
    // stubbed for "empty" and the mock returns null.
    doReturn(true).when(aclService).canEditNavigation(SiteKey.portal("empty"), "john");
    assertNull(descriptionService.describeNavigationItem(SiteKey.portal("empty"), 5L, "john"));

    // Without the edit right, the hidden item is refused
    doReturn(false).when(aclService).canEditNavigation(SITE_KEY, "john");
    // Without the edit right the call throws instead of returning null.
    assertThrows(IllegalAccessException.class,
                 () -> descriptionService.describeNavigationItem(SITE_KEY, 5L, "john"));
  }

  @Test
  public void hiddenItemsAreDescribedToNavigationEditorsOnly() throws Exception { // NOSONAR
    var pageKey = PageKey.parse("portal::test::home");

    var root = node(0, "default", null, Visibility.DISPLAYED);
    var hidden = node(4, "hidden", pageKey, Visibility.HIDDEN);
    var system = node(8, "system", pageKey, Visibility.SYSTEM);
    nodes(root, hidden, system);

    doReturn(root).when(navigationService).loadNode(SITE_KEY);
    doReturn(true).when(aclService).canViewNavigation(eq(SITE_KEY), any(), eq("john"));
    lenient().when(navigationLayoutService.getNodeLabels(anyLong(), eq("john"))).thenReturn(nodeLabel("Label"));

    var pageContext = new PageContext(pageKey, pageState("PAGE", null, null));
    lenient().when(layoutService.getPageContext(pageKey)).thenReturn(pageContext);

    doReturn(false).when(aclService).canEditNavigation(SITE_KEY, "john");
    // Hidden and system items need both the flag and the edit right. Here the flag is set but the
    // edit right is denied.
    assertTrue(descriptionService.describeNavigation(SITE_KEY, true, "john").isEmpty());

    doReturn(true).when(aclService).canEditNavigation(SITE_KEY, "john");
    // The edit right is granted but the flag is cleared: still nothing.
    assertTrue(descriptionService.describeNavigation(SITE_KEY, false, "john").isEmpty());

    var items = descriptionService.describeNavigation(SITE_KEY, true, "john");
    assertEquals(2, items.size());
    items.forEach(item -> assertFalse(item.visible()));

    // A site whose navigation loads as null gives an empty list, not an error.
    assertTrue(descriptionService.describeNavigation(SiteKey.portal("empty"), true, "john").isEmpty());
  }

  @Test
  public void applicationsAreDescribedByKeywordAndCategory() {
    var category = new PortletInstanceCategory();
    category.setId(1L);
    category.setName("Content");

    var news = instance(10L, 1L, "News list", "Latest news", false);
    var orphaned = instance(11L, 1L, "News archive", null, true);
    var standalone = instance(12L, 2L, "Links", "Useful links", false);

    when(portletInstanceService.getPortletInstanceCategories("john", Locale.FRENCH, true)).thenReturn(List.of(category));
    when(portletInstanceService.getPortletInstances(0, "john", Locale.FRENCH, true))
                                                                                    .thenReturn(List.of(news,
                                                                                                        orphaned,
                                                                                                        standalone));
    // A null category id reaches the portlet instance service as 0, and 2L as 2.
    when(portletInstanceService.getPortletInstances(2, "john", Locale.FRENCH, true)).thenReturn(List.of(standalone));

    // The instance built with true as last argument is never described. "Links" keeps its entry
    // with a null category, since no listed category has id 2.
    var all = descriptionService.describeApplications(null, null, "john", Locale.FRENCH);
    assertEquals(2, all.size());
    assertEquals("Content", all.get(0).category());
    assertNull(all.get(1).category());
    assertFalse(all.get(0).configurable());

    // The keyword is trimmed and matched ignoring case. "News archive" would match, but it is not
    // described.
    var filtered = descriptionService.describeApplications(null, " NEWS ", "john", Locale.FRENCH);
    assertEquals(1, filtered.size());
    assertEquals(10L, filtered.get(0).instanceId());
    assertEquals("content/NewsListView", filtered.get(0).contentId());

    assertEquals(12L,
                 descriptionService.describeApplications(2L, null, "john", Locale.FRENCH).get(0).instanceId());
  }

}
