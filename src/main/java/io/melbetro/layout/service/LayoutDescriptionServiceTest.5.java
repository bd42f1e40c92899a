package io.melbetro.layout.service;
import static java.lang.Boolean.FALSE;
import static java.lang.Boolean.TRUE;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.Mockito.when;

import io.melbetro.layout.constant.BackgroundMode;
import io.melbetro.layout.constant.DisplayMode;
import io.melbetro.layout.constant.HeightPreset;
import io.melbetro.layout.constant.LayoutVersion;
import io.melbetro.layout.model.ApplicationDescription;
import io.melbetro.layout.model.BackgroundBlock;
import io.melbetro.layout.model.LayoutModel;
import io.melbetro.layout.model.SiteContainerDescription;
import io.melbetro.layout.model.SiteContainerOptions;
import io.melbetro.layout.model.SiteDescription;
import io.melbetro.layout.model.SiteLayoutUpdate;
import java.util.List;
import java.util.Locale;
import org.exoplatform.portal.config.model.Application;
import org.exoplatform.portal.config.model.Container;
import org.exoplatform.portal.config.model.ModelObject;
import org.exoplatform.portal.config.model.ModelStyle;
import org.exoplatform.portal.config.model.PageBody;
import org.exoplatform.portal.config.model.PersistentApplicationState;
import org.exoplatform.portal.config.model.PortalConfig;
import org.exoplatform.portal.mop.service.LayoutService;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.mockito.junit.jupiter.MockitoExtension;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.context.bean.override.mockito.MockitoBean;

/**
 * Only the two services under test are built. Their collaborators are the mocked beans below.
 */
@SpringBootTest(classes = { LayoutDescriptionService.class,
                            LayoutStylingService.class })
@ExtendWith(MockitoExtension.class)
public class LayoutDescriptionServiceTest {

  @MockitoBean
  private LayoutService          layoutService;

  @MockitoBean
  private PortletInstanceService portletInstanceService;

  @MockitoBean
  private LayoutAclService       aclService;

  @Autowired
  private LayoutDescriptionService descriptionService;

  @Test
  public void applicationCarriesItsIdentifiersAndStyling() {
    ModelStyle style = new ModelStyle();
    style.setBorderColor("#000000");
    style.setBorderSize("2");
    style.setBoxShadow("true");
    style.setRadiusTopLeft(8);
    style.setRadiusTopRight(8);
    style.setRadiusBottomRight(8);
    style.setRadiusBottomLeft(8);
    style.setBackgroundColor("#FFFFFF");
    style.setTextTitleColor("#123456");
    style.setTextTitleFontSize("18px");
    style.setTextTitleFontWeight("bold");
    style.setTextFontStyle("italic");
    style.setIconColor("#ABCDEF");

    Application application = application("42", null, style);
    application.setHeight("300px");
    application.setTitle("News");

    // The instance id is looked up from the numeric application id, 42 to 7.
    when(portletInstanceService.getApplicationPortletInstanceId(42L)).thenReturn(7L);
    // The content id comes from the layout service, keyed by the application state.
    when(layoutService.getId(application.getState())).thenReturn("content/NewsListView");

    ApplicationDescription description = firstApplication(application);
    assertEquals("42", description.applicationId());
    assertEquals("content/NewsListView", description.contentId());
    assertEquals(7L, description.instanceId());
    assertEquals("News", description.title());
    // Without settings or widget code, the application is not configurable.
    assertFalse(description.configurable());
    assertNull(description.settings());
    assertNull(description.widgetCode());

    assertTrue(description.styling().border().enabled());
    // The border size is stored as the string "2" and read back as the number 2.
    assertEquals(2, description.styling().border().size());
    assertEquals(TRUE, description.styling().border().shadow());
    // All four radii are equal (8), so they collapse into a single "all" value.
    assertEquals(8, description.styling().corners().all());
    assertEquals(BackgroundMode.SOLID, description.styling().background().mode());
    assertEquals("#FFFFFF", description.styling().background().color());
    // "300px" matches a preset, so it is reported as MEDIUM with no custom pixel value.
    assertEquals(HeightPreset.MEDIUM, description.styling().height().fixed());
    assertNull(description.styling().height().customPx());
    // "18px" is read back as the number 18.
    assertEquals(18, description.styling().text().title().size());
    assertEquals(TRUE, description.styling().text().title().bold());
    assertEquals(TRUE, description.styling().text().content().italic());
    assertEquals("#ABCDEF", description.styling().text().iconColor());
    // No subtitle styling was set, so the subtitle block is null.
    assertNull(description.styling().text().subtitle());
  }

  @Test
  public void customHeightReadsItsPixels() {
    Application application = application("42", null, null);
    application.setHeight("420");

    // "420" matches no preset, so it is reported as CUSTOM and its pixels are kept as 420.
    assertEquals(HeightPreset.CUSTOM, firstApplication(application).styling().height().fixed());
    assertEquals(420, firstApplication(application).styling().height().customPx());
    // With no height at all, the height block is disabled.
    assertFalse(firstApplication(application("43",
                                             null,
                                             null)).styling().height().enabled());
  }

  @Test
  public void gradientBackgroundsAreReadBack() {
    BackgroundBlock linear = background("linear-gradient(to right, #FF0000FF 0%, #FF0000FF 30%, #0000FFFF 100%)");
    assertEquals(BackgroundMode.LINEAR, linear.mode());
    // Spaces in the CSS direction become underscores.
    assertEquals("to_right", linear.direction());
    assertEquals("#FF0000FF", linear.from());
    assertEquals("#0000FFFF", linear.to());
    // The first colour is held from 0% to 30%, and that hold length is what is read back as the
    // ratio.
    assertEquals(30, linear.ratio());
    assertNull(linear.color());

    BackgroundBlock vertical = background("linear-gradient(#FF0000FF 0%, #FF0000FF 50%, #0000FFFF 100%)");
    // A linear gradient with no direction is read as "to_bottom", the CSS default.
    assertEquals("to_bottom", vertical.direction());

    BackgroundBlock radial = background("radial-gradient(#AAAAAAFF 0%, #AAAAAAFF 50%, #BBBBBBFF 100%)");
    assertEquals(BackgroundMode.RADIAL, radial.mode());
    // A radial gradient has no direction.
    assertNull(radial.direction());

    BackgroundBlock angular = background("conic-gradient(from 90deg at top left, #AAAAAAFF 0deg, #AAAAAAFF 22.50deg, #BBBBBBFF 90deg)");
    assertEquals(BackgroundMode.ANGULAR, angular.mode());
    assertEquals("top_left", angular.direction());
    assertEquals("#AAAAAAFF", angular.from());
    assertEquals("#BBBBBBFF", angular.to());
    // The first colour is held until 22.50deg of a 90deg sweep, so the ratio is 22.5 / 90 = 25
    // percent; the "from 90deg" rotation does not enter the ratio.
    assertEquals(25, angular.ratio());

    BackgroundBlock reversed = background("conic-gradient(from 180deg at top right, #BBBBBBFF 0deg, "
        + "#AAAAAAFF 67.50deg, #AAAAAAFF 90deg)");
    assertEquals(BackgroundMode.ANGULAR, reversed.mode());
    assertEquals("top_right", reversed.direction());
    assertEquals("#AAAAAAFF", reversed.from());
    assertEquals("#BBBBBBFF", reversed.to());
    // The stops run from the second colour to the first, so from and to come back swapped, and the
    // ratio is counted from the end: 90 - 67.5 = 22.5deg of 90deg, which is 25 percent.
    assertEquals(25, reversed.ratio());

    BackgroundBlock bottomLeft = background("conic-gradient(from 0deg at bottom left, #BBBBBBFF 0deg, "
        + "#AAAAAAFF 45.00deg, #AAAAAAFF 90deg)");
    assertEquals("bottom_left", bottomLeft.direction());
    assertEquals("#AAAAAAFF", bottomLeft.from());
    // Also reversed: 90 - 45 = 45deg of 90deg gives 50 percent.
    assertEquals(50, bottomLeft.ratio());

    // conic values that are not in the expected form are kept verbatim
    BackgroundBlock malformedConic = background("conic-gradient(from 0deg at bottom left, #BBBBBBFF 0%, #AAAAAAFF 100%)");
    // Conic stops are only parsed in degrees; with percent stops no mode is set and the raw value
    // stays in effect.
    assertNull(malformedConic.mode());
    assertEquals("conic-gradient(from 0deg at bottom left, #BBBBBBFF 0%, #AAAAAAFF 100%)", malformedConic.effect());

    // an unknown background stays enabled and is kept as its effect
    BackgroundBlock unknown = background("url(/image.png)");
    // A value that matches no gradient form stays enabled, with no mode, and is kept verbatim as
    // its effect.
    assertTrue(unknown.enabled());
    assertNull(unknown.mode());
    assertEquals("url(/image.png)", unknown.effect());
  }

  @Test
  public void imageBackgroundReadsItsUrlAndTokens() {
    ModelStyle style = new ModelStyle();
    style.setBackgroundImage("/portal/rest/v1/social/attachments/containerBackground/page_1_42/9");
    style.setBackgroundSize("cover");
    style.setBackgroundRepeat("no-repeat");

    // Margins and image corners come from the layout-bg-* CSS classes. Sides without a class stay
    // null.
    Application application = application("42", "layout-bg-margin-top-10 layout-bg-radius-tl-4 layout-bg-radius-tr-4", style);
    BackgroundBlock background = firstApplication(application).styling().background();
    assertTrue(background.enabled());
    // An image background still reports SOLID as its mode.
    assertEquals(BackgroundMode.SOLID, background.mode());
    assertEquals("/portal/rest/v1/social/attachments/containerBackground/page_1_42/9", background.image().url());
    assertEquals("cover", background.image().size());
    assertEquals("no-repeat", background.image().repeat());
    assertEquals(10, background.image().margins().top());
    assertNull(background.image().margins().left());
    assertEquals(4, background.image().corners().topLeft());
    assertNull(background.image().corners().bottomLeft());
  }

  @Test
  public void filterDropsWhatTheUserCannotAccess() {
    Application visible = application("1", null, null);
    Application hidden = application("2", null, null);
    hidden.setAccessPermissions(new String[] { "*:/platform/administrators" });
    // Only the hidden application is stubbed to be denied for "john".
    when(aclService.hasAccessPermission(hidden, "john")).thenReturn(false);

    Container section = container("FlexContainer",
                                  "d-flex flex-column d-md-grid layout-sticky-application "
                                      + "grid-cols grid-cols-md-12 grid-cols-lg-12 grid-cols-xl-12");
    Container cell = cell("flex-cell");
    children(cell, visible, hidden);
    children(section, cell);
    Container page = page(section);

    ModelObject filtered = descriptionService.filterAccessible(page, "john");
    // Reads the applications in the first column of the first section.
    List<ApplicationDescription> applications = descriptionService.toPageDescription(filtered,
                                                                                    "portal::test::home",
                                                                                    LayoutVersion.PUBLISHED)
                                                                 .sections()
                                                                 .get(0)
                                                                 .columnsContent()
                                                                 .get(0);
    assertEquals(1, applications.size());
    assertEquals("1", applications.get(0).applicationId());

    // an inaccessible application is dropped entirely
    assertNull(descriptionService.filterAccessible(hidden, "john"));
  }

  @Test
  public void siteLayoutIsDescribedByItsSidebars() {
    SiteDescription description = describedSite();

    // The site id 5 matches the numeric suffix of the "portal_5" storage id.
    assertEquals(5L, description.siteId());
    assertEquals("Test site", description.label());
    // The banner counts as present because a banner file id (3) is set.
    assertTrue(description.bannerPresent());
    assertTrue(description.draft());
    assertEquals(List.of("Everyone"), description.accessPermissions());

    // The left side comes from the outer sidebar, which holds an application, so it is full
    // height.
    assertEquals(TRUE, description.leftSidebar().options().fullHeight());
    assertEquals(310, description.leftSidebar().options().width());
    // The hidden-sm-and-down class on the cell reads back as HIDE_MOBILE.
    assertEquals(DisplayMode.HIDE_MOBILE, description.leftSidebar().options().display());
    assertFalse(description.leftSidebar().options().sticky());
    assertNotNull(description.leftSidebar().containerId());
    assertEquals(1, description.leftSidebar().applications().size());

    assertEquals(FALSE, description.rightSidebar().options().fullHeight());
    // A width stored as "250px" is read without its unit.
    assertEquals(250, description.rightSidebar().options().width());
    // The outer right sidebar is empty, so the right side is described from the inner sidebar.
    // That is why fullHeight is FALSE, and the width and sticky flag come from innerRight.
    assertTrue(description.rightSidebar().options().sticky());
  }

  @Test
  public void siteLayoutIsDescribedByItsBanners() {
    SiteDescription description = describedSite();

    assertEquals(1, description.topbars().size());
    assertEquals(60, description.topbars().get(0).options().height());
    assertTrue(description.topbars().get(0).options().sticky());
    // With no hidden-* class, the banner shows on both mobile and desktop.
    assertEquals(DisplayMode.BOTH, description.topbars().get(0).options().display());
    // applications live inside columns, the banner holds none directly
    assertNull(description.topbars().get(0).applications());
    assertEquals(2, description.topbars().get(0).columns().size());
    assertEquals(List.of("2"),
                 description.topbars().get(0).columns().get(0).applications().stream()
                            .map(ApplicationDescription::applicationId)
                            .toList());
    assertNotNull(description.topbars().get(0).columns().get(0).columnId());
    assertEquals(180, description.topbars().get(0).columns().get(0).width());
    // empty columns are returned as well
    assertTrue(description.topbars().get(0).columns().get(1).applications().isEmpty());
    // A cell with no width reports null rather than a default.
    assertNull(description.topbars().get(0).columns().get(1).width());
    // the banner's own styling is returned too, scroll mode carries its scroll color
    assertEquals("#111111", description.topbars().get(0).styling().background().color());
    assertEquals("#222222", description.topbars().get(0).styling().background().scrollColor());
    // With no border set, border is null, but text is always filled in.
    assertNull(description.topbars().get(0).styling().border());
    assertNotNull(description.topbars().get(0).styling().text());

    assertEquals(1, description.bottomBars().size());
    // The bottom banner has no cells, so its column list is empty rather than null.
    assertEquals(DisplayMode.HIDE_MOBILE, description.bottomBars().get(0).options().display());
    assertTrue(description.bottomBars().get(0).columns().isEmpty());
  }

  /**
   * Describes the stored site layout built by {@link #storedSiteLayout()}.
   */
  private SiteDescription describedSite() {
    return descriptionService.toSiteDescription(describedPortalSite(), storedSiteLayout(), "Test site", "A site", true);
  }

  private PortalConfig describedPortalSite() {
    PortalConfig site = new PortalConfig("portal", "test", "portal_5");
    site.setAccessPermissions(new String[] { "Everyone" });
    site.setEditPermission("*:/platform/administrators");
    site.setBannerFileId(3L);
    site.setDisplayed(true);
    return site;
  }

  /**
   * Stored site layout: outer sidebars at the top level, banners and inner
   * sidebars inside the middle body.
   */
  private Container storedSiteLayout() {
    // <- outer left: full height, fixed width, hidden on mobile
    Container outerLeftCell = container("SidebarCell", "hidden-sm-and-down");
    outerLeftCell.setWidth("310");
    children(outerLeftCell, application("1", null, null));
    Container outerLeft = container("Sidebar", null);
    children(outerLeft, outerLeftCell);
    // <- outer right: empty sidebar
    Container outerRight = container("Sidebar", null);
    // top banner: sticky, two columns
    Container topCell = container("BannerCell", null);
    topCell.setWidth("180");
    children(topCell, application("2", null, null));
    Container top = container("Banner", "layout-banner-top-section layout-sticky-section");
    // Height is given as a bare number, and 60 is expected back.
    top.setHeight("60");
    ModelStyle topStyle = new ModelStyle();
    // '@' separates the plain background colour from the scroll colour.
    topStyle.setBackgroundColor("#111111@#222222");
    top.setCssStyle(topStyle);
    children(top, topCell, container("BannerCell", null));
    // bottom banner: classes but no height
    Container bottom = container("Banner", "layout-banner-bottom-section hidden-sm-and-down");
    // <- inner right: fixed width, sticky
    Container innerRightCell = container("SidebarCell", null);
    innerRightCell.setWidth("250px");
    Container innerRight = container("Sidebar", "layout-sticky-section");
    children(innerRight, innerRightCell);
    // center body: empty inner left sidebar, page body and inner right sidebar
    Container center = container("SiteMiddleCenterBody", null);
    // The PageBody sits between the inner left sidebar and the inner right sidebar, in that order.
    children(center, container("Sidebar", null), new PageBody(), innerRight);
    Container middle = container("SiteMiddleBody", null);
    // Banners are stored inside the middle body, above and below the center body.
    children(middle, top, center, bottom);
    Container root = container("system:/groovy/portal/webui/container/UISiteLayout.gtmpl", null);
    // The outer sidebars sit at the top level, either side of the middle body.
    children(root, outerLeft, middle, outerRight);
    return root;
  }

  @Test
  public void siteLayoutIsRebuiltInTheEditorsShape() throws Exception {
    PortalConfig site = storedSite();
    Container stored = site.getPortalLayout();
    Container outerLeftCell = findContainer(stored, "SidebarCell", 0);
    Container topBanner = findContainer(stored, "Banner", 0);
    instance(10L, "content/NewsListView", "News");

    // Options are height, width, sticky, display and a last null. Width 250, sticky true and
    // HIDE_MOBILE should come back as a width and classes on the cell and on the sidebar.
    SiteContainerDescription left = new SiteContainerDescription(outerLeftCell.getStorageId(),
                                                                 new SiteContainerOptions(null,
                                                                                          250,
                                                                                          true,
                                                                                          DisplayMode.HIDE_MOBILE,
                                                                                          null),
                                                                 null,
                                                                 List.of(new ApplicationDescription("1",
                                                                                                    null,
                                                                                                    null,
                                                                                                    "Menu",
                                                                                                    null,
                                                                                                    null,
                                                                                                    null,
                                                                                                    false,
                                                                                                    null)));

    String firstColumnId = ((Container) topBanner.getChildren().get(0)).getStorageId();
    String secondColumnId = ((Container) topBanner.getChildren().get(1)).getStorageId();
    // Sticky is false here, so the stored layout-sticky-section class must be dropped from the
    // banner.
    SiteContainerDescription top = banner(topBanner.getStorageId(),
                                          new SiteContainerOptions(60, null, false, null, null),
                                          null,
                                          column(firstColumnId,
                                                 200,
                                                 new ApplicationDescription("2",
                                                                            null,
                                                                            null,
                                                                            null,
                                                                            null,
                                                                            null,
                                                                            null,
                                                                            false,
                                                                            null)),
                                          column(secondColumnId,
                                                 null,
                                                 new ApplicationDescription(null,
                                                                            null,
                                                                            10L,
                                                                            null,
                                                                            null,
                                                                            DisplayMode.HIDE_DESKTOP,
                                                                            null,
                                                                            false,
                                                                            null)),
                                          column(null, null));
    // A banner with no id and no options is created new; the bottom position is given by the list
    // it sits in.
    SiteContainerDescription bottom = banner(null, null, null, column(null, null));

    // The right sidebar is null, so both right sidebars come out empty.
    LayoutModel result = descriptionService.toSiteLayout(new SiteLayoutUpdate(left, null, List.of(top), List.of(bottom)),
                                                         site,
                                                         false,
                                                         "john",
                                                         Locale.ENGLISH);
    List<LayoutModel> rootChildren = result.getChildren();
    assertEquals(3, rootChildren.size());

    LayoutModel outerLeft = rootChildren.get(0);
    assertEquals("Sidebar", outerLeft.getTemplate());
    // The sticky flag is written on the Sidebar itself, while the display class goes on its cell.
    assertEquals("layout-sticky-section", outerLeft.getCssClass());
    LayoutModel cell = outerLeft.getChildren().get(0);
    // the wrapper keeps its id
    assertEquals(outerLeftCell.getStorageId(), cell.getStorageId());
    assertEquals("250", cell.getWidth());
    assertEquals("hidden-sm-and-down", cell.getCssClass());
    assertEquals(1, cell.getChildren().size());
    // An application that has an id keeps that id and takes the title sent from the editor.
    assertEquals("1", cell.getChildren().get(0).getStorageId());
    assertEquals("Menu", cell.getChildren().get(0).getTitle());
    // the empty right sidebar is kept
    LayoutModel outerRight = rootChildren.get(2);
    assertEquals("Sidebar", outerRight.getTemplate());
    assertTrue(outerRight.getChildren().isEmpty());
    assertNull(outerRight.getCssClass());

    LayoutModel middle = rootChildren.get(1);
    assertEquals(3, middle.getChildren().size());
    // the top banner keeps its id and gets its height
    LayoutModel writtenTop = middle.getChildren().get(0);
    assertEquals(topBanner.getStorageId(), writtenTop.getStorageId());
    assertEquals("60", writtenTop.getHeight());
    assertEquals("layout-banner-top-section", writtenTop.getCssClass());
    assertEquals(3, writtenTop.getChildren().size());
    // each column keeps its id
    LayoutModel firstColumn = writtenTop.getChildren().get(0);
    assertEquals(firstColumnId, firstColumn.getStorageId());
    assertEquals("200", firstColumn.getWidth());
    assertEquals(List.of("2"),
                 firstColumn.getChildren().stream()
                            .map(LayoutModel::getStorageId)
                            .toList());
    // a new application is created from its portlet instance
    LayoutModel secondColumn = writtenTop.getChildren().get(1);
    assertEquals(secondColumnId, secondColumn.getStorageId());
    assertNull(secondColumn.getWidth());
    assertEquals(1, secondColumn.getChildren().size());
    // An application sent with only an instance id has no storage id. Its content id and title
    // come from instance 10.
    assertNull(secondColumn.getChildren().get(0).getStorageId());
    assertEquals("content/NewsListView", secondColumn.getChildren().get(0).getContentId());
    assertEquals("News", secondColumn.getChildren().get(0).getTitle());
    // HIDE_DESKTOP is written as the hidden-md-and-up class.
    assertEquals("hidden-md-and-up", secondColumn.getChildren().get(0).getCssClass());
    // a column added in the editor has no id yet
    LayoutModel thirdColumn = writtenTop.getChildren().get(2);
    assertNull(thirdColumn.getStorageId());
    assertEquals("BannerCell", thirdColumn.getTemplate());
    assertTrue(thirdColumn.getChildren().isEmpty());

    LayoutModel center = middle.getChildren().get(1);
    assertEquals("SiteMiddleCenterBody", center.getTemplate());
    assertEquals(3, center.getChildren().size());
    assertTrue(center.getChildren().get(0).getChildren().isEmpty());
    assertEquals("PageBody", center.getChildren().get(1).getTemplate());
    assertTrue(center.getChildren().get(2).getChildren().isEmpty());
    // the added bottom banner is created
    LayoutModel writtenBottom = middle.getChildren().get(2);
    assertNull(writtenBottom.getStorageId());
    assertEquals("layout-banner-bottom-section", writtenBottom.getCssClass());
    // A new banner with no height given gets "57".
    assertEquals("57", writtenBottom.getHeight());
    assertEquals(1, writtenBottom.getChildren().size());
    assertEquals("BannerCell", writtenBottom.getChildren().get(0).getTemplate());

    // a kept application stays persistent once saved
    Container saved = result.toSite().getPortalLayout();
    // The path runs root, then the outer left Sidebar, then its cell, then the kept application
    // "1".
    Application kept = (Application) ((Container) ((Container) saved.getChildren().get(0)).getChildren().get(0))
                                                                                                           .getChildren()
                                                                                                           .get(0);
    // Because it kept its id, the application is saved with a persistent state.
    assertTrue(kept.getState() instanceof PersistentApplicationState);
  }

}
