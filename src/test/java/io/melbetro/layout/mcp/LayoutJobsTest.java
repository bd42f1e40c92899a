/*
 * Exercises the layout and branding tool beans end to end inside the started Spring Boot program,
 * with its MCP server switched off and the mcp-server profile active. Every test runs as a
 * signed-in user: signIn puts a ConversationState on the current thread before each test and
 * signOut clears it afterwards, and the tools read the current user from that state. Read-only
 * tests look at the seeded intranet site and its home page. Tests that change a layout mostly
 * build their own site first with newSite or newHome, so their drafts and published changes stay
 * on that site. Assertions check the tool results and, where useful, the stored state read
 * directly through the layout service.
 */
package io.melbetro.layout.mcp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.melbetro.layout.constant.BackgroundMode;
import io.melbetro.layout.constant.DisplayMode;
import io.melbetro.layout.constant.LayoutVersion;
import io.melbetro.layout.constant.NavigationItemType;
import io.melbetro.layout.constant.SectionType;
import io.melbetro.layout.constant.ThemePart;
import io.melbetro.layout.mcp.model.ApplicationPlacement;
import io.melbetro.layout.mcp.model.ApplicationSettingsEntry;
import io.melbetro.layout.mcp.model.ThemeDescription;
import io.melbetro.layout.model.ApplicationDescription;
import io.melbetro.layout.model.ApplicationPosition;
import io.melbetro.layout.model.BackgroundBlock;
import io.melbetro.layout.model.ElementDisplay;
import io.melbetro.layout.model.ElementStyling;
import io.melbetro.layout.model.LayoutApplicationEntry;
import io.melbetro.layout.model.NavigationDisplayDescription;
import io.melbetro.layout.model.NavigationItemDescription;
import io.melbetro.layout.model.PageDescription;
import io.melbetro.layout.model.SectionDescription;
import io.melbetro.layout.model.SidebarDisplayOptions;
import io.melbetro.layout.model.SiteContainerDescription;
import io.melbetro.layout.model.SiteContainerOptions;
import io.melbetro.layout.model.SiteDescription;
import io.melbetro.layout.model.SiteSummary;
import io.melbetro.layout.model.StylingDescription;
import io.melbetro.layout.model.TopbarDisplayOptions;
import io.melbetro.mcp.server.McpServerApplication;

import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.exoplatform.commons.exception.ObjectNotFoundException;
import org.exoplatform.portal.config.UserACL;
import org.exoplatform.portal.config.model.Container;
import org.exoplatform.portal.mop.SiteKey;
import org.exoplatform.portal.mop.SiteType;
import org.exoplatform.portal.mop.page.PageContext;
import org.exoplatform.portal.mop.page.PageKey;
import org.exoplatform.portal.mop.page.PageState;
import org.exoplatform.portal.mop.service.LayoutService;
import org.exoplatform.services.listener.ListenerService;
import org.exoplatform.services.organization.OrganizationService;
import org.exoplatform.services.security.ConversationState;
import org.exoplatform.upload.UploadService;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.context.ActiveProfiles;

/**
 * One short test a job, through the tool beans of the started program on the seeded portal, each
 * call made as a signed-in user like the host does. Writes go to sites made by the test itself, so
 * the tests share the in-memory portal without depending on one another.
 */
@SpringBootTest(classes = McpServerApplication.class, properties = "spring.ai.mcp.server.enabled=false")
@ActiveProfiles("mcp-server")
public class LayoutJobsTest {

  /**
   * Page reference in site type, site name and page name form, the same form newHome builds and
   * PageKey.parse reads; here it names the seeded intranet home page.
   */
  private static final String HOME = "portal::intranet::home";

  /**
   * Tool under test for sites, pages, layouts and applications; every call runs as the user
   * currently set in ConversationState.
   */
  @Autowired
  private LayoutMcpTool       layoutTool;

  /**
   * Tool under test for the theme and the navigation display.
   */
  @Autowired
  private BrandingMcpTool     brandingTool;

  /**
   * Gives signIn the identity of a user name.
   */
  @Autowired
  private UserACL             userAcl;

  /**
   * Reads and writes stored portal state outside the tools, to find site ids and to check what the
   * tools left behind.
   */
  @Autowired
  private LayoutService       layoutService;

  /**
   * Reads back the resource staged by the image upload.
   */
  @Autowired
  private UploadService       uploadService;

  /**
   * Used only by the user deletion test, to remove the account.
   */
  @Autowired
  private OrganizationService organizationService;

  /**
   * Used only by the user deletion test, to send the account deletion event.
   */
  @Autowired
  private ListenerService     listenerService;

  @BeforeEach
  public void signIn() {
    // Tests run as root unless they call signIn again with another user.
    signIn("root");
  }

  @AfterEach
  public void signOut() {
    // Clears the thread state so the next test cannot run as the previous test's user.
    ConversationState.setCurrent(null);
  }

  @Test
  public void listSitesGivesPortalSitesAndSpaceSitesByKeyword() {
    // With no keyword only portal sites are expected, so space sites show up only through a
    // keyword. "MARKET" finding "/spaces/marketing" shows that the keyword match ignores letter
    // case.
    List<SiteSummary> sites = layoutTool.listSites(null);
    assertTrue(sites.stream().anyMatch(s -> s.siteId() == intranetId() && "Intranet".equals(s.label())));
    assertTrue(sites.stream().allMatch(s -> "portal".equals(s.type())));
    assertEquals(List.of("/spaces/marketing"), layoutTool.listSites("MARKET").stream().map(SiteSummary::name).toList());
  }

  @Test
  public void getSiteDescribesTheShell() throws Exception {
    // With no version given, the described layout is not the draft, as draft() being false shows.
    // The seeded shell is expected to have a 310 wide left sidebar opening with the menu, and a
    // first topbar column opening with the space list.
    SiteDescription site = layoutTool.getSite(intranetId(), null);
    assertEquals("intranet", site.name());
    assertFalse(site.draft());
    assertEquals(310, site.leftSidebar().options().width());
    assertEquals("social/Menu", site.leftSidebar().applications().get(0).contentId());
    assertEquals("social/SpaceList", site.topbars().get(0).columns().get(0).applications().get(0).contentId());
  }

  @Test
  public void listSitePagesGivesTheNavigation() throws Exception {
    // The seeded navigation is expected in order: the third node is a link with an external
    // address rather than a page.
    List<NavigationItemDescription> items = layoutTool.listSitePages(intranetId(), false);
    assertEquals(List.of("home", "news", "help"), items.stream().map(NavigationItemDescription::urlName).toList());
    assertEquals(HOME, items.get(0).pageRef());
    assertEquals(NavigationItemType.LINK, items.get(2).type());
    assertEquals("https://help.example.org", items.get(2).url());
  }

  @Test
  public void getPageLayoutGivesSectionsApplicationsAndSettings() throws Exception {
    // The version name "published" comes back as LayoutVersion.PUBLISHED. columnsContent is
    // indexed by column, then by position inside the column.
    PageDescription page = layoutTool.getPageLayout(HOME, "published");
    SectionDescription section = page.sections().get(0);
    assertEquals(LayoutVersion.PUBLISHED, page.version());
    assertEquals(SectionType.DYNAMIC, section.type());
    assertEquals(2, section.columns());
    assertEquals("Useful links", section.columnsContent().get(0).get(0).settings().get("title"));
    assertEquals("social/SpaceList", section.columnsContent().get(1).get(0).contentId());
  }

  @Test
  public void listLayoutApplicationsFiltersTheCatalog() {
    // The "links" filter is expected to leave exactly one catalog entry. Its settings schema keeps
    // the setting names as the keys of its "properties" map.
    List<LayoutApplicationEntry> entries = layoutTool.listLayoutApplications(null, "links");
    assertEquals(List.of("content/Links"), entries.stream().map(LayoutApplicationEntry::contentId).toList());
    assertTrue(entries.get(0).configurable());
    Map<?, ?> properties = (Map<?, ?>) entries.get(0).settingsSchema().get("properties");
    assertEquals(Set.of("title", "show_header", "layout"), properties.keySet());
  }

  @Test
  public void uploadLayoutImageStagesTheImageUnderTheGivenName() {
    // Eight given bytes are uploaded under a name ending in .jpg. The stored name is expected to
    // keep "Team logo" but end in .png.
    String png = Base64.getEncoder().encodeToString(new byte[] { (byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10 });
    String uploadId = layoutTool.uploadLayoutImage(png, "Team logo.jpg").uploadId();
    assertEquals("Team logo.png", uploadService.getUploadResource(uploadId).getFileName());
  }

  @Test
  public void siteIsCreatedUpdatedAndDeleted() throws Exception {
    // A site made from the "basic" template is expected to come back with its label and
    // permissions, and with the menu first in its left sidebar.
    SiteDescription created = layoutTool.createSite("jobs-crud", "Jobs", "Made by a job", "basic", null,
                                                    List.of("*:/platform/users"), null, true, null);
    assertEquals("Jobs", created.label());
    assertEquals(List.of("*:/platform/users"), created.accessPermissions());
    assertEquals("social/Menu", created.leftSidebar().applications().get(0).contentId());
    // Null arguments leave the matching values alone, so the description given at creation
    // survives the rename, while the false argument turns displayed off.
    SiteDescription updated = layoutTool.updateSite(created.siteId(), "Jobs renamed", null, null, null, false, null, null, null);
    assertEquals("Jobs renamed", updated.label());
    assertEquals("Made by a job", updated.description());
    assertFalse(updated.displayed());
    // After the delete, neither the layout service nor the tool finds the site; the tool throws
    // ObjectNotFoundException.
    layoutTool.deleteSite(created.siteId());
    assertNull(layoutService.getPortalConfig(SiteKey.portal("jobs-crud")));
    assertThrows(ObjectNotFoundException.class, () -> layoutTool.getSite(created.siteId(), null));
  }

  @Test
  public void siteLayoutGoesToADraftThatIsDiscarded() throws Exception {
    SiteDescription site = layoutTool.getSite(newSite("jobs-shell"), null);
    SiteContainerDescription sidebar = site.leftSidebar();
    // Only the width is changed; the other options stay null.
    SiteContainerOptions wider = new SiteContainerOptions(null, 420, null, null, true);
    // The sidebar keeps its container id and applications, and the topbars are replaced by an
    // empty list. The result is a draft holding width 420 and no topbar, while the published
    // version still reads 310. Discarding the draft returns the published shell: width 310 and one
    // topbar.
    SiteDescription draft = layoutTool.setSiteLayout(site.siteId(),
                                                     new SiteContainerDescription(sidebar.containerId(), wider, null, sidebar.applications()),
                                                     null, List.of(), null);
    assertTrue(draft.draft());
    assertEquals(420, draft.leftSidebar().options().width());
    assertEquals(List.of(), draft.topbars());
    assertEquals(310, layoutTool.getSite(site.siteId(), "published").leftSidebar().options().width());
    // The tool returns a general type, and for a site id with no page reference the result is
    // expected to be a SiteDescription.
    SiteDescription discarded = (SiteDescription) layoutTool.discardLayoutDraft(site.siteId(), null);
    assertEquals(310, discarded.leftSidebar().options().width());
    assertEquals(1, discarded.topbars().size());
  }

  @Test
  public void pageLayoutIsEditedPublishedAndReadBack() throws Exception {
    String pageRef = newHome("jobs-publish");
    // An application with only a content id and a title; the other values are left to the tool.
    ApplicationDescription links = new ApplicationDescription(null, "content/Links", null, "Team links", null, null, null, null, null);
    // One dynamic section with a single column holding that application.
    SectionDescription section = new SectionDescription(null, SectionType.DYNAMIC, 1, null, List.of(List.of(links)), null, null, null);
    // Writing a page layout creates a draft: the new title appears there while the published first
    // column stays empty. publishLayout with no site id and the page reference then makes the
    // draft the live version.
    PageDescription draft = layoutTool.setPageLayout(pageRef, List.of(section));
    assertEquals(LayoutVersion.DRAFT, draft.version());
    assertEquals("Team links", draft.sections().get(0).columnsContent().get(0).get(0).title());
    assertEquals(List.of(), layoutTool.getPageLayout(pageRef, "published").sections().get(0).columnsContent().get(0));
    PageDescription published = (PageDescription) layoutTool.publishLayout(null, pageRef);
    assertEquals(LayoutVersion.PUBLISHED, published.version());
    // With no version given, the read now returns the published application with its title.
    ApplicationDescription live = layoutTool.getPageLayout(pageRef, null).sections().get(0).columnsContent().get(0).get(0);
    assertEquals("content/Links", live.contentId());
    assertEquals("Team links", live.title());
  }

  @Test
  public void setLayoutStylesStylesAPageSection() throws Exception {
    String pageRef = newHome("jobs-styles");
    // The section id comes from the default layout of the new site's home page.
    String sectionId = layoutTool.getPageLayout(pageRef, null).sections().get(0).sectionId();
    // A solid background with one color; the other background values are left null.
    BackgroundBlock background = new BackgroundBlock(true, BackgroundMode.SOLID, "#336699", null, null, null, null, null, null, null);
    // Styles are addressed by element id, and the result is a draft whose section styling carries
    // the color.
    PageDescription page = (PageDescription) layoutTool.setLayoutStyles(null, pageRef, List.of(
        new ElementStyling(sectionId, new StylingDescription(null, null, null, background, null, null), null)));
    assertEquals(LayoutVersion.DRAFT, page.version());
    assertEquals("#336699", page.sections().get(0).styling().background().color());
  }

  @Test
  public void setLayoutVisibilityHidesABannerOnMobiles() throws Exception {
    SiteDescription site = layoutTool.getSite(newSite("jobs-visibility"), null);
    String topbarId = site.topbars().get(0).containerId();
    // The topbar is addressed by its container id, and hiding it on mobiles makes a site draft
    // whose topbar options record HIDE_MOBILE.
    SiteDescription draft = (SiteDescription) layoutTool.setLayoutVisibility(site.siteId(), null, List.of(
        new ElementDisplay(topbarId, DisplayMode.HIDE_MOBILE, null)));
    assertTrue(draft.draft());
    assertEquals(DisplayMode.HIDE_MOBILE, draft.topbars().get(0).options().display());
  }

  @Test
  public void configureLayoutApplicationsSetsTheLinksSettingsInTheDraft() throws Exception {
    // The links application id is read from the seeded intranet home page. Only title and layout
    // are sent, yet show_header is expected at true, so settings that are not sent keep their
    // value. The published title stays "Useful links" because only the draft changes.
    String linksId = layoutTool.getPageLayout(HOME, null).sections().get(0).columnsContent().get(0).get(0).applicationId();
    PageDescription draft = (PageDescription) layoutTool.configureLayoutApplications(null, HOME, List.of(
        new ApplicationSettingsEntry(linksId, Map.of("title", "Quick links", "layout", "CARD"))));
    assertEquals(LayoutVersion.DRAFT, draft.version());
    assertEquals(Map.of("title", "Quick links", "show_header", true, "layout", "CARD"),
                 draft.sections().get(0).columnsContent().get(0).get(0).settings());
    assertEquals("Useful links",
                 layoutTool.getPageLayout(HOME, "published").sections().get(0).columnsContent().get(0).get(0).settings().get("title"));
  }

  @Test
  public void moveLayoutApplicationMovesTheMenuToTheTopbar() throws Exception {
    SiteDescription site = layoutTool.getSite(newSite("jobs-move"), null);
    String menuId = site.leftSidebar().applications().get(0).applicationId();
    // The menu is moved by its application id to the first topbar of the same site. The draft must
    // show an empty sidebar and the menu opening the first topbar column, with the application id
    // the placement reports.
    ApplicationPlacement placement = layoutTool.moveLayoutApplication(site.siteId(), null, menuId, null,
        new ApplicationPosition(null, site.topbars().get(0).containerId(), 1, null, null, null, null));
    SiteDescription draft = (SiteDescription) placement.layout();
    assertEquals(List.of(), draft.leftSidebar().applications());
    ApplicationDescription moved = draft.topbars().get(0).columns().get(0).applications().get(0);
    assertEquals("social/Menu", moved.contentId());
    assertEquals(placement.applicationId(), moved.applicationId());
  }

  @Test
  public void removeLayoutApplicationRemovesTheMenu() throws Exception {
    SiteDescription site = layoutTool.getSite(newSite("jobs-remove"), null);
    String menuId = site.leftSidebar().applications().get(0).applicationId();
    // Removing the menu makes a draft whose left sidebar holds no application.
    SiteDescription draft = (SiteDescription) layoutTool.removeLayoutApplication(site.siteId(), null, menuId);
    assertTrue(draft.draft());
    assertEquals(List.of(), draft.leftSidebar().applications());
  }

  @Test
  public void navigationItemIsCreatedUpdatedAndDeleted() throws Exception {
    long siteId = newSite("jobs-nav");
    // The node name "Team FAQ" is expected to give the url name "teamfaq", lower case without the
    // space. The name also becomes the "en" label next to the given French label, and the new page
    // is published at once.
    NavigationItemDescription created = layoutTool.createPage(siteId, null, "Team FAQ", Map.of("fr", "FAQ de l'équipe"), null,
                                                              "page", null, null, null, null, null, null, null, null, null);
    assertEquals("teamfaq", created.urlName());
    assertEquals(Map.of("en", "Team FAQ", "fr", "FAQ de l'équipe"), created.labels());
    assertEquals("portal::jobs-nav::teamfaq", created.pageRef());
    assertEquals(LayoutVersion.PUBLISHED, layoutTool.getPageLayout(created.pageRef(), null).version());
    // Changes the name, target and visibility by node id; the null arguments leave the other
    // values alone.
    NavigationItemDescription updated = layoutTool.updatePage(created.nodeId(), "Help desk", null, null, null, null, null, null,
                                                              "new_tab", null, false, null, null, null);
    assertEquals("Help desk", updated.name());
    assertEquals("new_tab", updated.target());
    assertFalse(updated.visible());
    // After the delete, only the home node is listed for the site.
    layoutTool.deletePage(created.nodeId());
    assertEquals(List.of("home"), layoutTool.listSitePages(siteId, true).stream().map(NavigationItemDescription::urlName).toList());
  }

  @Test
  public void updatingAPagePermissionKeepsThePageSettings() throws Exception {
    long siteId = newSite("jobs-page-state");
    PageKey pageKey = PageKey.parse("portal::jobs-page-state::home");
    PageState state = layoutService.getPageContext(pageKey).getState();
    // Sets the page state directly so that it holds values the tool is not asked to change: the
    // three true flags, the "custom" factory id and the move permissions.
    layoutService.save(new PageContext(pageKey, new PageState(state.getDisplayName(), null, true, true, true, "custom",
                                                              List.of("*:/platform/users"), state.getAccessPermissions(),
                                                              state.getEditPermission(), state.getType(), null)),
                       layoutService.getPage(pageKey));
    // Only the edit permission, the last argument, is given; the assertions below check that the
    // other state values set above survive.
    layoutTool.updatePage(layoutTool.listSitePages(siteId, false).get(0).nodeId(), null, null, null, null, null, null, null,
                          null, null, null, null, null, "manager:/platform/administrators");
    PageState updated = layoutService.getPageContext(pageKey).getState();
    assertEquals("manager:/platform/administrators", updated.getEditPermission());
    assertTrue(updated.getShowMaxWindow() && updated.isHideSharedLayout() && updated.isHidden());
    assertEquals("custom", updated.getFactoryId());
    assertEquals(List.of("*:/platform/users"), updated.getMovePermissions());
  }

  @Test
  public void updateThemeStoresTheColor() throws Exception {
    // The part name "colors" comes back as ThemePart.COLORS, with the stored primary color.
    ThemeDescription theme = brandingTool.updateTheme("colors", Map.of("primaryColor", "#123456"), null);
    assertEquals(ThemePart.COLORS, theme.part());
    assertEquals("#123456", theme.options().get("primaryColor"));
  }

  @Test
  public void updateNavigationDisplayStoresTheModes() throws Exception {
    // The topbar stops showing the site name; the sidebar allows two modes, with icon as the
    // default.
    NavigationDisplayDescription display = brandingTool.updateNavigationDisplay(new TopbarDisplayOptions(null, false, null, null),
                                                       new SidebarDisplayOptions(null, List.of("icon", "sticky"), "icon"));
    assertFalse(display.topbar().displaySiteName());
    assertEquals(List.of("icon", "sticky"), display.sidebar().allowedModes());
    assertEquals("icon", display.sidebar().defaultMode());
  }

  @Test
  public void upgradeAtStartRemovedTheNewsPageBackground() {
    // Reads the stored news page directly: its first container is expected to have lost its
    // background color through the upgrade run at startup.
    Container container = (Container) layoutService.getPage(PageKey.parse("portal::intranet::news")).getChildren().get(0);
    assertNull(container.getCssStyle().getBackgroundColor());
  }

  @Test
  public void deletingAUserDropsTheirDraftSites() throws Exception {
    // Mary changes the marketing space site, which creates a draft site whose name ends with
    // "_draft_mary".
    signIn("mary");
    SiteDescription site = layoutTool.getSite(layoutService.getPortalConfig(SiteKey.group("/spaces/marketing")).getId(), null);
    layoutTool.setLayoutVisibility(site.siteId(), null, List.of(
        new ElementDisplay(site.topbars().get(0).containerId(), DisplayMode.HIDE_MOBILE, null)));
    // Mary's state is cleared before her account is removed and the deletion event is sent.
    signOut();
    assertTrue(hasDraftSite("mary"));
    organizationService.getUserHandler().removeUser("mary", true);
    listenerService.broadcast("social.account.deleted", "mary", null);
    // The drafts are expected to be dropped after the event, not during the broadcast, so the test
    // polls every 20 ms for up to 5000 ms before the last assertion.
    for (long end = System.currentTimeMillis() + 5000; hasDraftSite("mary") && System.currentTimeMillis() < end;) {
      Thread.sleep(20);
    }
    assertFalse(hasDraftSite("mary"));
  }

  private void signIn(String user) {
    // The identity comes from UserACL, so the user's groups and memberships come with it.
    ConversationState.setCurrent(new ConversationState(userAcl.getUserIdentity(user)));
  }

  private long intranetId() {
    // Id of the seeded intranet portal site, looked up through the layout service each time.
    return layoutService.getPortalConfig(SiteKey.portal("intranet")).getId();
  }

  private long newSite(String name) throws Exception {
    // Creates a portal site from the "basic" template with the name also used as label, as
    // siteIsCreatedUpdatedAndDeleted does.
    return layoutTool.createSite(name, name, null, "basic", null, null, null, true, null).siteId();
  }

  private String newHome(String name) throws Exception {
    newSite(name);
    // A new site is expected to have a "home" page, whose reference is built here.
    return "portal::" + name + "::home";
  }

  private boolean hasDraftSite(String user) {
    // Draft sites are matched by the "_draft_" plus user name suffix among the first 1000 draft
    // site names.
    return layoutService.getSiteNames(SiteType.DRAFT, 0, 1000).stream().anyMatch(name -> name.endsWith("_draft_" + user));
  }

}
