package io.melbetro.layout.service;
import io.melbetro.layout.constant.BackgroundMode;
import io.melbetro.layout.constant.DisplayMode;
import io.melbetro.layout.constant.LayoutVersion;
import io.melbetro.layout.constant.SectionType;
import io.melbetro.layout.model.ApplicationDescription;
import io.melbetro.layout.model.BackgroundBlock;
import io.melbetro.layout.model.BorderBlock;
import io.melbetro.layout.model.CellDescription;
import io.melbetro.layout.model.CornersBlock;
import io.melbetro.layout.model.LayoutModel;
import io.melbetro.layout.model.MarginsBlock;
import io.melbetro.layout.model.PageDescription;
import io.melbetro.layout.model.PortletInstance;
import io.melbetro.layout.model.SectionDescription;
import io.melbetro.layout.model.SiteColumnDescription;
import io.melbetro.layout.model.SiteContainerDescription;
import io.melbetro.layout.model.SiteContainerOptions;
import io.melbetro.layout.model.SiteDescription;
import io.melbetro.layout.model.SiteLayoutUpdate;
import io.melbetro.layout.model.StylingDescription;
import io.melbetro.layout.model.TextBlock;
import io.melbetro.layout.model.TextRoleBlock;
import io.melbetro.layout.util.EntityMapper;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import org.exoplatform.portal.config.model.Application;
import org.exoplatform.portal.config.model.Container;
import org.exoplatform.portal.config.model.ModelObject;
import org.exoplatform.portal.config.model.ModelStyle;
import org.exoplatform.portal.config.model.Page;
import org.exoplatform.portal.config.model.PageBody;
import org.exoplatform.portal.config.model.PortalConfig;
import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.junit.jupiter.api.function.Executable;
import org.mockito.ArgumentMatchers;
import org.mockito.Mockito;
import org.mockito.junit.jupiter.MockitoExtension;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.context.bean.override.mockito.MockitoBean;

import tools.jackson.databind.JsonNode;
import tools.jackson.databind.json.JsonMapper;

/**
 * Boots only the description and styling services; the two collaborators they need are replaced by
 * Mockito beans, so each test decides which portlet instances exist and who may see what.
 */
@SpringBootTest(classes = {
  LayoutDescriptionService.class,
  LayoutStylingService.class,
})
@ExtendWith(MockitoExtension.class)
public class LayoutDescriptionServiceTest {

  private static final JsonMapper JSON = JsonMapper.builder().build();

  // Mocked so each test decides which instances a lookup returns, throws on, or lists as
  // candidates for a content id.
  @MockitoBean
  private PortletInstanceService  portletInstanceService;

  // Mocked; storedSite() grants "john" access to any object, so refusals in these tests come from
  // instance checks, never from permissions.
  @MockitoBean
  private LayoutAclService        aclService;

  // The real service under test, built with the styling service and the two mocks.
  @Autowired
  private LayoutDescriptionService descriptionService;

  @Test
  public void anAddedApplicationComesFromTheCatalogTheUserMayPlace() throws Exception {
    // A lookup that fails with IllegalAccessException must reach the caller as an
    // IllegalArgumentException keyed on instance_id, not as the checked exception.
    PortalConfig site = storedSite();
    Mockito.when(portletInstanceService.getPortletInstance(10L, "john", Locale.ENGLISH, true))
           .thenThrow(new IllegalAccessException());
    // The third ApplicationDescription argument is the instance id, matching the 10L stubbed
    // above; no content id is given.
    SiteContainerDescription byInstance = new SiteContainerDescription(null,
                                                                       null,
                                                                       null,
                                                                       List.of(new ApplicationDescription(null,
                                                                                                          null,
                                                                                                          10L,
                                                                                                          null,
                                                                                                          null,
                                                                                                          null,
                                                                                                          null,
                                                                                                          false,
                                                                                                          null)));
    Assertions.assertEquals("value is not accepted for instance_id",
                            refused(() -> build(site, byInstance, null, null)));

    // An instance that resolves but is disabled is refused under the same instance_id key as one
    // that cannot be read.
    PortletInstance disabled = instance(11L, "content/NewsListView", "News");
    // Set after instance() stubbed the lookup; the stub hands back this same object, so the
    // service sees the flag.
    disabled.setDisabled(true);
    SiteContainerDescription byDisabledInstance = new SiteContainerDescription(null,
                                                                               null,
                                                                               null,
                                                                               List.of(new ApplicationDescription(null,
                                                                                                                  null,
                                                                                                                  11L,
                                                                                                                  null,
                                                                                                                  null,
                                                                                                                  null,
                                                                                                                  null,
                                                                                                                  false,
                                                                                                                  null)));
    Assertions.assertEquals("value is not accepted for instance_id",
                            refused(() -> build(site, byDisabledInstance, null, null)));

    // Instance 12 resolves with content "content/NewsListView", so a description naming
    // "other/Portlet" for it is refused on content_id.
    instance(12L, "content/NewsListView", "News");
    SiteContainerDescription mismatch = new SiteContainerDescription(null,
                                                                     null,
                                                                     null,
                                                                     List.of(new ApplicationDescription(null,
                                                                                                        "other/Portlet",
                                                                                                        12L,
                                                                                                        null,
                                                                                                        null,
                                                                                                        null,
                                                                                                        null,
                                                                                                        false,
                                                                                                        null)));
    Assertions.assertEquals("value is not accepted for content_id",
                            refused(() -> build(site, mismatch, null, null)));

    // Two enabled instances share the content id "social/Menu". A description giving only that
    // content id then has no single candidate and is refused on content_id.
    PortletInstance first = instance(13L, "social/Menu", "Menu");
    PortletInstance second = instance(14L, "social/Menu", "Other menu");
    Mockito.when(portletInstanceService.getPortletInstances(0L, "john", Locale.ENGLISH, true))
           .thenReturn(List.of(first, second));
    SiteContainerDescription byContent = new SiteContainerDescription(null,
                                                                      null,
                                                                      null,
                                                                      List.of(new ApplicationDescription(null,
                                                                                                         "social/Menu",
                                                                                                         null,
                                                                                                         null,
                                                                                                         null,
                                                                                                         null,
                                                                                                         null,
                                                                                                         false,
                                                                                                         null)));
    Assertions.assertEquals("value is not accepted for content_id",
                            refused(() -> build(site, byContent, null, null)));

    // With the second candidate disabled, exactly one enabled instance remains, so the same
    // description is now accepted.
    second.setDisabled(true);
    LayoutModel result = build(site, byContent, null, null);
    // Walks root, then the outer left sidebar (first child in storedSite()), then its cell, then
    // its first application. The left description holds only the added application, so it sits
    // first.
    LayoutModel added = result.getChildren()
                              .get(0)
                              .getChildren()
                              .get(0)
                              .getChildren()
                              .get(0);
    Assertions.assertEquals("social/Menu", added.getContentId());
    // The title comes from the chosen instance ("Menu"), not from the disabled one ("Other menu").
    Assertions.assertEquals("Menu", added.getTitle());
  }

  @Test
  public void writtenSiteReadsBackThroughTheSiteDescription() throws Exception {
    PortalConfig site = storedSite();
    instance(10L, "content/NewsListView", "News");
    // MarginsBlock takes enabled, all, then single sides. Here only top is set (4), so the
    // read-back below shows top 4 and right 0.
    StylingDescription bannerStyling =
                                     new StylingDescription(new MarginsBlock(true,
                                                                             null,
                                                                             4,
                                                                             null,
                                                                             null,
                                                                             null),
                                                            null,
                                                            null,
                                                            new BackgroundBlock(true,
                                                                                null,
                                                                                "#111111",
                                                                                null,
                                                                                null,
                                                                                null,
                                                                                null,
                                                                                "#222222",
                                                                                null,
                                                                                null),
                                                            new TextBlock(true,
                                                                          new TextRoleBlock("#333333",
                                                                                            18,
                                                                                            true,
                                                                                            null,
                                                                                            null),
                                                                          null,
                                                                          null,
                                                                          null,
                                                                          null),
                                                            null);
    // Here the margins use the all value (24). The background is a linear gradient from #555555 to
    // #666666 with ratio 30 and direction "to_right".
    StylingDescription applicationStyling =
                                          new StylingDescription(new MarginsBlock(true,
                                                                                  24,
                                                                                  null,
                                                                                  null,
                                                                                  null,
                                                                                  null),
                                                                 new BorderBlock(true, "#444444", 2, false),
                                                                 new CornersBlock(true, 8, null, null, null, null),
                                                                 new BackgroundBlock(true,
                                                                                     BackgroundMode.LINEAR,
                                                                                     null,
                                                                                     "#555555",
                                                                                     "#666666",
                                                                                     30,
                                                                                     "to_right",
                                                                                     null,
                                                                                     null,
                                                                                     null),
                                                                 null,
                                                                 null);
    // SiteContainerOptions takes height, width, sticky, display, fullHeight. This banner is 60
    // high, sticky and hidden on mobile. Its first column is 240 wide and holds instance 10; the
    // second column has neither width nor applications.
    SiteContainerDescription top = banner(null,
                                          new SiteContainerOptions(60, null, true, DisplayMode.HIDE_MOBILE, null),
                                          bannerStyling,
                                          column(null,
                                                 240,
                                                 new ApplicationDescription(null,
                                                                            null,
                                                                            10L,
                                                                            null,
                                                                            applicationStyling,
                                                                            DisplayMode.HIDE_DESKTOP,
                                                                            null,
                                                                            false,
                                                                            null)),
                                          column(null, null));

    // Only width 200 and fullHeight false are set for the left sidebar; no styling and no
    // applications.
    SiteContainerDescription left = new SiteContainerDescription(null,
                                                                 new SiteContainerOptions(null, 200, false, null, false),
                                                                 null,
                                                                 null);

    // No bottom bars and no right sidebar are described, while the stored site has a bottom banner
    // and an outer right sidebar. The assertions below show neither is read back as content.
    LayoutModel written = build(site, left, List.of(top), null);
    // Reads back from the written model's portal layout, not from the stored site's, so every
    // value below has made the full write-then-read round trip.
    SiteDescription description = descriptionService.toSiteDescription(site,
                                                                       written.toSite().getPortalLayout(),
                                                                       "Test",
                                                                       null,
                                                                       true);

    Assertions.assertEquals(200, description.leftSidebar().options().width());
    Assertions.assertEquals(false, description.leftSidebar().options().fullHeight());
    Assertions.assertNull(description.rightSidebar());

    Assertions.assertEquals(1, description.topbars().size());
    SiteContainerDescription readTop = description.topbars().get(0);
    Assertions.assertEquals(60, readTop.options().height());
    Assertions.assertTrue(readTop.options().sticky());
    Assertions.assertEquals(DisplayMode.HIDE_MOBILE, readTop.options().display());
    Assertions.assertEquals(4, readTop.styling().margins().top());
    // A side left null in an enabled margins block reads back as 0, not null.
    Assertions.assertEquals(0, readTop.styling().margins().right());
    Assertions.assertEquals("#111111", readTop.styling().background().color());
    Assertions.assertEquals("#222222", readTop.styling().background().scrollColor());
    Assertions.assertEquals("#333333", readTop.styling().text().title().color());
    Assertions.assertEquals(18, readTop.styling().text().title().size());
    Assertions.assertEquals(true, readTop.styling().text().title().bold());

    Assertions.assertEquals(2, readTop.columns().size());
    Assertions.assertEquals(240, readTop.columns().get(0).width());
    // Column width differs from margins: a null width stays null on the way back.
    Assertions.assertNull(readTop.columns().get(1).width());
    Assertions.assertTrue(readTop.columns().get(1).applications().isEmpty());

    ApplicationDescription readApplication = readTop.columns().get(0).applications().get(0);
    Assertions.assertEquals("content/NewsListView", readApplication.contentId());
    Assertions.assertEquals(DisplayMode.HIDE_DESKTOP, readApplication.display());
    // The all value survives as all, not spread into the four sides.
    Assertions.assertEquals(24, readApplication.styling().margins().all());
    Assertions.assertEquals("#444444", readApplication.styling().border().color());
    Assertions.assertEquals(2, readApplication.styling().border().size());
    Assertions.assertEquals(8, readApplication.styling().corners().all());
    Assertions.assertEquals(BackgroundMode.LINEAR, readApplication.styling().background().mode());
    Assertions.assertEquals("#555555", readApplication.styling().background().from());
    Assertions.assertEquals("#666666", readApplication.styling().background().to());
    Assertions.assertEquals(30, readApplication.styling().background().ratio());
    Assertions.assertEquals("to_right", readApplication.styling().background().direction());

    Assertions.assertTrue(description.bottomBars().isEmpty());
  }

  // Shorthand that leaves the right sidebar out.
  private LayoutModel build(PortalConfig site,
                            SiteContainerDescription left,
                            List<SiteContainerDescription> topbars,
                            List<SiteContainerDescription> bottomBars) throws Exception {
    return build(site, left, topbars, bottomBars, null);
  }

  private LayoutModel build(PortalConfig site,
                            SiteContainerDescription left,
                            List<SiteContainerDescription> topbars,
                            List<SiteContainerDescription> bottomBars,
                            SiteContainerDescription right) throws Exception {
    // SiteLayoutUpdate takes left, right, topbars, bottomBars, an order unlike this method's
    // parameters. The user "john" and Locale.ENGLISH must match the stubs in instance() and
    // storedSite(), or the lookups get no stubbed answer.
    return descriptionService.toSiteLayout(new SiteLayoutUpdate(left, right, topbars, bottomBars),
                                           site,
                                           false,
                                           "john",
                                           Locale.ENGLISH);
  }

  // Only IllegalArgumentException counts as a refusal here; any other exception fails the test.
  // The message is returned so callers can check which field was refused.
  private String refused(Executable call) {
    return Assertions.assertThrows(IllegalArgumentException.class, call).getMessage();
  }

  private SiteContainerDescription sidebar(SiteContainerOptions options) {
    return new SiteContainerDescription(null, options, null, null);
  }

  private SiteContainerDescription banner(String containerId,
                                          SiteContainerOptions options,
                                          StylingDescription styling,
                                          SiteColumnDescription... columns) {
    return new SiteContainerDescription(containerId, options, styling, null, List.of(columns));
  }

  // List.of rejects null elements, so a null application here throws at once. No applications
  // gives an empty list, which reads back as an empty column.
  private SiteColumnDescription column(String columnId,
                                       Integer width,
                                       ApplicationDescription... applications) {
    return new SiteColumnDescription(columnId, width, List.of(applications));
  }

  private SiteColumnDescription[] storedColumns(Container banner) {
    return banner.getChildren().stream()
                 .map(cell -> column(((Container) cell).getStorageId(), null))
                 .toArray(SiteColumnDescription[]::new);
  }

  // Stubs the single-instance lookup for the same user, locale and flag that build() uses. The
  // stub is lenient because not every test that stubs an instance reaches that lookup, and
  // MockitoExtension's strict stubbing would otherwise fail such a test for an unused stub.
  private PortletInstance instance(long id, String contentId, String name) throws Exception {
    // Returns the stubbed object itself, so callers may change it afterwards (for example disable
    // it) and the service sees the change.
    PortletInstance instance = instance(id, 1L, name, null, false);
    instance.setContentId(contentId);
    Mockito.lenient()
           .when(portletInstanceService.getPortletInstance(id, "john", Locale.ENGLISH, true))
           .thenReturn(instance);
    return instance;
  }

  // Builds root with three children in order: the outer left sidebar, the middle body and the
  // outer right sidebar. The left sidebar holds one 310-wide cell with application "1"; the right
  // sidebar is empty. The middle body holds the top banner (height 57; two cells, the first with
  // application "2"), the center body and the bottom banner. The center body holds an empty
  // sidebar, the page body and an inner right sidebar with one empty cell.
  private PortalConfig storedSite() {
    Container outerLeftCell = container("SidebarCell", null);
    outerLeftCell.setWidth("310");
    children(outerLeftCell, application("1", null, null));
    Container outerLeft = container("Sidebar", null);
    children(outerLeft, outerLeftCell);
    Container outerRight = container("Sidebar", null);
    Container topCell = container("BannerCell", null);
    children(topCell, application("2", null, null));
    Container top = container("Banner", "layout-banner-top-section");
    top.setHeight("57");
    children(top, topCell, container("BannerCell", null));
    Container bottom = container("Banner", "layout-banner-bottom-section");
    Container innerRightCell = container("SidebarCell", null);
    Container innerRight = container("Sidebar", null);
    children(innerRight, innerRightCell);
    Container center = container("SiteMiddleCenterBody", null);
    children(center, container("Sidebar", null), new PageBody(), innerRight);
    Container middle = container("SiteMiddleBody", null);
    children(middle, top, center, bottom);
    Container root = container("system:/groovy/portal/webui/container/UISiteLayout.gtmpl", null);
    children(root, outerLeft, middle, outerRight);
    PortalConfig site = new PortalConfig("portal", "test", "portal_5");
    site.setPortalLayout(root);
    // Grants "john" access to any object. Lenient because some paths never consult permissions,
    // and an unused stub would fail the test under strict stubbing.
    Mockito.lenient()
           .when(aclService.hasAccessPermission(ArgumentMatchers.any(), ArgumentMatchers.eq("john")))
           .thenReturn(true);
    return site;
  }

  private Container findContainer(Container parent, String template, int occurrence) {
    List<Container> matches = new ArrayList<>();
    collectContainers(parent, template, matches);
    return matches.get(occurrence);
  }

  private void collectContainers(ModelObject object, String template, List<Container> matches) {
    if (object instanceof Container container) {
      if (template.equals(container.getTemplate())) {
        matches.add(container);
      }
      if (container.getChildren() != null) {
        container.getChildren()
                 .forEach(child -> collectContainers(child, template, matches));
      }
    }
  }

  @Test
  public void siteWithoutSidebarsHasNone() {
    // A root whose only child is the middle body. The page body alone must yield no sidebars and
    // no bars rather than failing on the missing containers.
    Container middle = container("SiteMiddleBody", null);
    Container center = container("SiteMiddleCenterBody", null);
    children(center, new PageBody());
    children(middle, center);
    Container root = container("system:/groovy/portal/webui/container/UISiteLayout.gtmpl", null);
    children(root, middle);

    SiteDescription description = descriptionService.toSiteDescription(new PortalConfig("portal", "test", "portal_5"),
                                                                       root,
                                                                       null,
                                                                       null,
                                                                       false);

    Assertions.assertNull(description.leftSidebar());
    Assertions.assertNull(description.rightSidebar());
    Assertions.assertTrue(description.topbars().isEmpty());
    Assertions.assertTrue(description.bottomBars().isEmpty());
    // Passed false above, and the description reports not being a draft.
    Assertions.assertFalse(description.draft());
  }

  private BackgroundBlock background(String effect) {
    ModelStyle style = new ModelStyle();
    style.setBackgroundColor("#FFFFFF00");
    style.setBackgroundEffect(effect);
    return firstApplication(application("42", null, style)).styling().background();
  }

  private ApplicationDescription firstApplication(Application application) {
    Container section = container("FlexContainer",
                                  "d-flex flex-column d-md-grid layout-sticky-application grid-cols grid-cols-md-12 grid-cols-lg-12 grid-cols-xl-12");
    Container cell = cell("flex-cell");
    children(cell, application);
    children(section, cell);
    return descriptionService.toPageDescription(page(section), "portal::test::home", LayoutVersion.PUBLISHED)
                             .sections()
                             .get(0)
                             .columnsContent()
                             .get(0)
                             .get(0);
  }

  @Test
  public void anApplicationMovedAsReadIntoAGridCellIsPlaced() throws Exception {
    // A one-column, one-row grid section with a single one-by-one cell, stored after the flex
    // section.
    Container grid = container("GridContainer",
                               "d-flex flex-column d-md-grid grid-cols grid-cols-xl-1 grid-rows grid-rows-xl-1");
    children(grid,
             cell("grid-cell grid-cell-colspan grid-cell-colspan-xl-1 grid-cell-rowspan grid-cell-rowspan-xl-1"));
    // flexSection puts windows "5" and "6" in its middle cell, so on reading they appear as column
    // 1 of the dynamic section.
    Page stored = storedPage(flexSection("5", "6"), grid);

    PageDescription read = descriptionService.toPageDescription(stored, "portal::test::home", LayoutVersion.PUBLISHED);
    SectionDescription dynamicRead = read.sections().get(0);
    ApplicationDescription moved = dynamicRead.columnsContent().get(1).get(0);

    // Window "5" has no stored height, so height reads back as disabled (FALSE), not null.
    Assertions.assertEquals(Boolean.FALSE, moved.styling().height().enabled());

    // The dynamic section keeps three columns, but only window "6" stays in column 1. Window "5"
    // is listed nowhere else but in the grid cell below.
    SectionDescription dynamicKept = new SectionDescription(dynamicRead.sectionId(),
                                                            SectionType.DYNAMIC,
                                                            3,
                                                            null,
                                                            List.of(List.of(),
                                                                    List.of(dynamicRead.columnsContent().get(1).get(1)),
                                                                    List.of()),
                                                            null,
                                                            null,
                                                            null);
    SectionDescription gridRead = read.sections().get(1);
    // The grid section keeps its read ids and its one-by-one shape, and its cell now holds the
    // application as it was read.
    SectionDescription gridKept = new SectionDescription(gridRead.sectionId(),
                                                         SectionType.GRID,
                                                         1,
                                                         1,
                                                         null,
                                                         List.of(new CellDescription(gridRead.cells().get(0).cellId(),
                                                                                     1,
                                                                                     1,
                                                                                     null,
                                                                                     null,
                                                                                     moved)),
                                                         null,
                                                         null);

    LayoutModel result = toPageLayout(List.of(dynamicKept, gridKept), stored);

    // Walks the page, then the UIPageLayout container, then the second section (the grid), then
    // its only cell, then that cell's first application.
    LayoutModel placed =
                       result.getChildren()
                             .get(0)
                             .getChildren()
                             .get(1)
                             .getChildren()
                             .get(0)
                             .getChildren()
                             .get(0);
    // The moved window keeps storage id "5" rather than becoming a new window, and no height is
    // written for it.
    Assertions.assertEquals("5", placed.getStorageId());
    Assertions.assertNull(placed.getHeight());
  }

  @Test
  public void anApplicationMovedIntoAGridCellLeavesItsHeightBehind() throws Exception {
    Container grid = container("GridContainer",
                               "d-flex flex-column d-md-grid grid-cols grid-cols-xl-1 grid-rows grid-rows-xl-1");
    children(grid,
             cell("grid-cell grid-cell-colspan grid-cell-colspan-xl-1 grid-cell-rowspan grid-cell-rowspan-xl-1"));
    Container dynamic = flexSection("5", "6");
    ((Application) ((Container) dynamic.getChildren().get(1)).getChildren().get(0)).setHeight("300px");
    Page stored = storedPage(dynamic, grid);

    PageDescription read = descriptionService.toPageDescription(stored, "portal::test::home", LayoutVersion.PUBLISHED);
    ApplicationDescription withHeight = read.sections().get(0).columnsContent().get(1).get(0);

    // A stored height reads back as enabled (TRUE).
    Assertions.assertEquals(Boolean.TRUE, withHeight.styling().height().enabled());

    // Only the grid section is sent, and its cell names window "5" by storage id alone, with no
    // styling.
    SectionDescription gridKept = new SectionDescription(read.sections().get(1).sectionId(),
                                                         SectionType.GRID,
                                                         1,
                                                         1,
                                                         null,
                                                         List.of(new CellDescription(read.sections().get(1).cells().get(0).cellId(),
                                                                                     1,
                                                                                     1,
                                                                                     null,
                                                                                     null,
                                                                                     new ApplicationDescription("5",
                                                                                                                null,
                                                                                                                null,
                                                                                                                null,
                                                                                                                null,
                                                                                                                null,
                                                                                                                null,
                                                                                                                false,
                                                                                                                null))),
                                                         null,
                                                         null);

    LayoutModel result = toPageLayout(List.of(gridKept), stored);

    // The grid is now the only section, so it is child 0 of the UIPageLayout container.
    LayoutModel placed =
                       result.getChildren()
                             .get(0)
                             .getChildren()
                             .get(0)
                             .getChildren()
                             .get(0)
                             .getChildren()
                             .get(0);
    Assertions.assertEquals("5", placed.getStorageId());
    // Moved into the grid cell, window "5" keeps its storage id but not its 300px height.
    Assertions.assertNull(placed.getHeight());
  }

  // Same user and locale as build(), so the stubs in instance() and storedSite() apply here as
  // well.
  private LayoutModel toPageLayout(List<SectionDescription> sections, Page stored) throws Exception {
    return descriptionService.toPageLayout(sections, stored, "john", Locale.ENGLISH);
  }

  private void assertPageRefused(Class<? extends Exception> type, String refusal, List<SectionDescription> sections) {
    assertPageRefused(type, refusal, sections, storedPage());
  }

  private void assertPageRefused(Class<? extends Exception> type,
                                 String refusal,
                                 List<SectionDescription> sections,
                                 Page stored) {
    Assertions.assertEquals(refusal, Assertions.assertThrows(type, () -> toPageLayout(sections, stored)).getMessage());
  }

  private SectionDescription dynamic(Integer columns, List<List<ApplicationDescription>> content) {
    return new SectionDescription(null, SectionType.DYNAMIC, columns, null, content, null, null, null);
  }

  private SectionDescription grid(int columns, int rows, CellDescription... cells) {
    return new SectionDescription(null, SectionType.GRID, columns, rows, null, List.of(cells), null, null);
  }

  // Three cells whose classes each span 4 of the 12 xl grid columns (3 × 4 = 12). Only the middle
  // cell holds windows, so reading gives columns 0 and 2 empty and column 1 holding both windows
  // in order.
  private Container flexSection(String firstWindow, String secondWindow) {
    String cellClass = "flex-cell grid-cell-colspan grid-cell-colspan-xl-4 grid-cell-rowspan grid-cell-rowspan-xl-1";
    Container section = container("FlexContainer",
                                  "d-flex flex-column d-md-grid layout-sticky-application grid-cols grid-cols-md-12 grid-cols-lg-12 grid-cols-xl-12");
    Container middle = cell(cellClass);
    children(middle, application(firstWindow, null, null), application(secondWindow, null, null));
    children(section, cell(cellClass), middle, cell(cellClass));
    return section;
  }

  // Page, then the UIPageLayout container, then the sections in argument order. Results are walked
  // in that same order, so section indexes follow the arguments.
  private Page storedPage(Container... sections) {
    Container parent = container("system:/groovy/portal/webui/container/UIPageLayout.gtmpl", null);
    children(parent, sections);
    Page page = new Page("page");
    children(page, parent);
    return page;
  }

  /**
   * @return the page layout shipped as {@code nameId} in
   *         {@code section-templates.json}
   */
  private Container shippedSection(String nameId) {
    try {
      try (InputStream inputStream = getClass().getClassLoader().getResourceAsStream("section-templates.json")) {
        for (JsonNode descriptor : JSON.readTree(inputStream).get("descriptors")) {
          if (nameId.equals(descriptor.get("nameId").asString())) {
            LayoutModel model = JSON.readValue(descriptor.get("content").asString(), LayoutModel.class);
            return (Container) EntityMapper.toModelObject(model);
          }
        }
      }
      throw new IllegalStateException("No shipped section template named " + nameId);
    } catch (Throwable e) {
      throw rethrow$(e);
    }
  }

  private Container page(Container section) {
    Container parent = container("system:/groovy/portal/webui/container/UIPageLayout.gtmpl", null);
    children(parent, section);
    Container page = new Container("page");
    children(page, parent);
    return page;
  }

  // A CellContainer with the given classes; the class string alone carries the cell's span.
  private Container cell(String cssClass) {
    return container("CellContainer", cssClass);
  }

}
