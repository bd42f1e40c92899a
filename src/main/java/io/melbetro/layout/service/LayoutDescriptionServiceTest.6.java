package io.melbetro.layout.service;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.doAnswer;
import static org.mockito.Mockito.when;

import io.melbetro.layout.constant.DisplayMode;
import io.melbetro.layout.model.ApplicationDescription;
import io.melbetro.layout.model.BackgroundBlock;
import io.melbetro.layout.model.LayoutModel;
import io.melbetro.layout.model.SiteContainerDescription;
import io.melbetro.layout.model.SiteContainerOptions;
import io.melbetro.layout.model.SiteLayoutUpdate;
import io.melbetro.layout.model.StylingDescription;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.exoplatform.commons.exception.ObjectNotFoundException;
import org.exoplatform.portal.config.model.Application;
import org.exoplatform.portal.config.model.Container;
import org.exoplatform.portal.config.model.ModelStyle;
import org.exoplatform.portal.config.model.PortalConfig;
import org.exoplatform.portal.config.model.TransientApplicationState;
import org.exoplatform.portal.pom.spi.portlet.Portlet;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.mockito.junit.jupiter.MockitoExtension;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.context.bean.override.mockito.MockitoBean;

@SpringBootTest(classes = { LayoutDescriptionService.class, LayoutStylingService.class })
@ExtendWith(MockitoExtension.class)
public class LayoutDescriptionServiceTest { // NOSONAR

  @MockitoBean
  private PortletInstanceService portletInstanceService;

  @MockitoBean
  private LayoutAclService     aclService;

  @Autowired
  private LayoutDescriptionService descriptionService;

  @Test
  public void aSidebarApplicationKeepsTheHeightTheSiteEditorGaveIt() throws Exception {
    PortalConfig site = storedSite();
    Container outerLeft = findContainer(site.getPortalLayout(), "SidebarCell", 0);
    ((Application) outerLeft.getChildren().get(0)).setHeight("300px");

    SiteContainerDescription leftDescription = new SiteContainerDescription(
                                                                            outerLeft.getStorageId(),
                                                                            null,
                                                                            null,
                                                                            List.of(new ApplicationDescription("1",
                                                                                                               null,
                                                                                                               null,
                                                                                                               null,
                                                                                                               null,
                                                                                                               null,
                                                                                                               null,
                                                                                                               false,
                                                                                                               null)));

    LayoutModel result = descriptionService.toSiteLayout(new SiteLayoutUpdate(leftDescription, null, null, null),
                                                         site,
                                                         false,
                                                         "john",
                                                         Locale.ENGLISH);
    assertEquals("300px",
                 result.getChildren().get(0).getChildren().get(0).getChildren().get(0).getHeight());
  }

  @Test
  public void innerSidebarsSitBetweenTheBanners() throws Exception {
    PortalConfig site = storedSite();
    SiteContainerDescription rightDescription = new SiteContainerDescription(
                                                                             null,
                                                                             new SiteContainerOptions(null, null, false, null, false),
                                                                             null,
                                                                             null);
    LayoutModel result = descriptionService.toSiteLayout(new SiteLayoutUpdate(null, rightDescription, null, null),
                                                         site,
                                                         false,
                                                         "john",
                                                         Locale.ENGLISH);
    assertTrue(result.getChildren().get(0).getChildren().isEmpty());
    assertTrue(result.getChildren().get(2).getChildren().isEmpty());

    LayoutModel middleBanner = result.getChildren().get(1);
    assertEquals(1, middleBanner.getChildren().size());
    LayoutModel middle = middleBanner.getChildren().get(0);
    LayoutModel newRightSidebar = middle.getChildren().get(2);
    assertEquals(1, newRightSidebar.getChildren().size());
    LayoutModel newInnerRightContainer = newRightSidebar.getChildren().get(0);
    assertEquals("310", newInnerRightContainer.getWidth());
    assertNull(newInnerRightContainer.getStorageId());
  }

  @Test
  public void keptWindowsBecomeCopiesWithTheirPreferencesWhenTheDraftIsBuiltFromTheLiveLayout() throws Exception {
    PortalConfig site = storedSite();
    Container outerLeft = findContainer(site.getPortalLayout(), "SidebarCell", 0);
    doAnswer(invocation -> {
      Application application = invocation.getArgument(0);
      TransientApplicationState state = new TransientApplicationState("social/Menu");
      Portlet content = new Portlet();
      content.setValue("key", "value");
      state.setContentState(content);
      application.setState(state);
      return null;
    }).when(portletInstanceService).expandPortletPreferences(any(), any());

    SiteContainerDescription leftDescription = new SiteContainerDescription(
                                                                            outerLeft.getStorageId(),
                                                                            null,
                                                                            null,
                                                                            List.of(new ApplicationDescription("1",
                                                                                                               null,
                                                                                                               null,
                                                                                                               null,
                                                                                                               null,
                                                                                                               null,
                                                                                                               null,
                                                                                                               false,
                                                                                                               null)));

    LayoutModel result = descriptionService.toSiteLayout(new SiteLayoutUpdate(leftDescription, null, null, null),
                                                         site,
                                                         true,
                                                         "john",
                                                         Locale.ENGLISH);
    assertCopiedForADraft();

    LayoutModel cell = result.getChildren().get(0).getChildren().get(0);
    assertNull(cell.getStorageId());
    LayoutModel copiedApplication = cell.getChildren().get(0);
    assertNull(copiedApplication.getStorageId());
    assertEquals("social/Menu", copiedApplication.getContentId());
    assertEquals("value", copiedApplication.getPreferences().get(0).getValue());

    Container savedLayout = result.toSite().getPortalLayout();
    Application writtenApplication = (Application) ((Container) ((Container) savedLayout.getChildren().get(0))
                                                                                                              .getChildren()
                                                                                                              .get(0))
                                                                                                                      .getChildren()
                                                                                                                      .get(0);
    assertTrue(writtenApplication.getState() instanceof TransientApplicationState);
    assertEquals("social/Menu", ((TransientApplicationState) writtenApplication.getState()).getContentId());
  }

  @Test
  public void hiddenElementsStayInPlaceOrRefuseTheCall() throws Exception {
    PortalConfig site = storedSite();
    Container topBanner = findContainer(site.getPortalLayout(), "Banner", 0);
    Application hiddenApplication = (Application) ((Container) topBanner.getChildren().get(0)).getChildren().get(0);
    when(aclService.hasAccessPermission(hiddenApplication, "john")).thenReturn(false);
    instance(10, "content/NewsListView", "News");

    // The hidden application stays in its stored column, the new one is added to the second column.
    String storedFirstColumn = ((Container) topBanner.getChildren().get(0)).getStorageId();
    String storedSecondColumn = ((Container) topBanner.getChildren().get(1)).getStorageId();
    SiteContainerDescription keptBanner = banner(topBanner.getStorageId(),
                                                 null,
                                                 null,
                                                 column(storedFirstColumn, null),
                                                 column(storedSecondColumn,
                                                        null,
                                                        new ApplicationDescription(null,
                                                                                   null,
                                                                                   10L,
                                                                                   null,
                                                                                   null,
                                                                                   null,
                                                                                   null,
                                                                                   false,
                                                                                   null)));
    LayoutModel result = descriptionService.toSiteLayout(new SiteLayoutUpdate(null, null, List.of(keptBanner), null),
                                                         site,
                                                         false,
                                                         "john",
                                                         Locale.ENGLISH);
    List<LayoutModel> rebuiltColumns = result.getChildren().get(1).getChildren().get(0).getChildren();
    assertEquals(List.of("2"), rebuiltColumns.get(0).getChildren().stream().map(LayoutModel::getStorageId).toList());
    assertEquals("content/NewsListView", rebuiltColumns.get(1).getChildren().get(0).getContentId());

    // Leaving out the column that holds the hidden application is refused.
    SiteContainerDescription strippedBanner = banner(topBanner.getStorageId(),
                                                     null,
                                                     null,
                                                     column(storedSecondColumn, null));
    IllegalAccessException strippedRefusal = assertThrows(IllegalAccessException.class,
                                                          () -> descriptionService
                                                                                  .toSiteLayout(new SiteLayoutUpdate(null,
                                                                                                                     null,
                                                                                                                     List.of(strippedBanner),
                                                                                                                     null),
                                                                                                site,
                                                                                                false,
                                                                                                "john",
                                                                                                Locale.ENGLISH));
    assertEquals("not allowed: site layout holds elements you cannot see; adjust it with move_layout_application, set_layout_styles and set_layout_visibility",
                 strippedRefusal.getMessage());

    // Sending no top bar at all is refused too.
    IllegalAccessException missingRefusal = assertThrows(IllegalAccessException.class,
                                                         () -> descriptionService
                                                                                 .toSiteLayout(new SiteLayoutUpdate(null,
                                                                                                                    null,
                                                                                                                    null,
                                                                                                                    null),
                                                                                               site,
                                                                                               false,
                                                                                               "john",
                                                                                               Locale.ENGLISH));
    assertEquals("not allowed: site layout holds elements you cannot see; adjust it with move_layout_application, set_layout_styles and set_layout_visibility",
                 missingRefusal.getMessage());

    // Replacing the banner with a new one is refused as well.
    SiteContainerDescription freshColumn = banner(null, null, null, column(null, null));
    IllegalAccessException freshRefusal = assertThrows(IllegalAccessException.class,
                                                       () -> descriptionService
                                                                               .toSiteLayout(new SiteLayoutUpdate(null,
                                                                                                                  null,
                                                                                                                  List.of(freshColumn),
                                                                                                                  null),
                                                                                             site,
                                                                                             false,
                                                                                             "john",
                                                                                             Locale.ENGLISH));
    assertEquals("not allowed: site layout holds elements you cannot see; adjust it with move_layout_application, set_layout_styles and set_layout_visibility",
                 freshRefusal.getMessage());

    // Naming the hidden application to move it reports it as missing.
    SiteContainerDescription movedHidden = banner(topBanner.getStorageId(),
                                                  null,
                                                  null,
                                                  column(storedFirstColumn, null),
                                                  column(storedSecondColumn,
                                                         null,
                                                         new ApplicationDescription("2", null, null, null, null, null, null, null, null)));
    ObjectNotFoundException movedHiddenRefusal = assertThrows(ObjectNotFoundException.class,
                                                              () -> descriptionService
                                                                                      .toSiteLayout(new SiteLayoutUpdate(null,
                                                                                                                         null,
                                                                                                                         List.of(movedHidden),
                                                                                                                         null),
                                                                                                    site,
                                                                                                    false,
                                                                                                    "john",
                                                                                                    Locale.ENGLISH));
    assertEquals("does not exist: application", movedHiddenRefusal.getMessage());

    // A hidden column of the banner refuses the call as well.
    PortalConfig siteWithHiddenContainer = storedSite();
    Container zeroTotalColumn = findContainer(siteWithHiddenContainer.getPortalLayout(), "BannerCell", 1);
    when(aclService.hasAccessPermission(zeroTotalColumn, "john")).thenReturn(false);
    IllegalAccessException safetyNetRefusal = assertThrows(IllegalAccessException.class,
                                                           () -> descriptionService
                                                                                   .toSiteLayout(new SiteLayoutUpdate(null,
                                                                                                                      null,
                                                                                                                      List.of(keptBanner),
                                                                                                                      null),
                                                                                                 siteWithHiddenContainer,
                                                                                                 false,
                                                                                                 "john",
                                                                                                 Locale.ENGLISH));
    assertEquals("not allowed: site layout holds elements you cannot see; adjust it with move_layout_application, set_layout_styles and set_layout_visibility",
                 safetyNetRefusal.getMessage());
  }

  @Test
  public void aKeptContainerKeepsWhatTheCallLeavesNull() throws Exception {
    PortalConfig site = storedSite();
    Container topBanner = findContainer(site.getPortalLayout(), "Banner", 0);
    topBanner.setHeight("auto");
    topBanner.setCssClass("layout-banner-top-section layout-sticky-section hidden-sm-and-down");
    ModelStyle bannerStyle = new ModelStyle();
    bannerStyle.setBackgroundColor("#111111@#222222");
    bannerStyle.setTextTitleColor("#333333");
    topBanner.setCssStyle(bannerStyle);

    Container outerLeft = findContainer(site.getPortalLayout(), "SidebarCell", 0);
    Container leftSidebar = findContainer(site.getPortalLayout(), "Sidebar", 0);
    leftSidebar.setCssClass("layout-sticky-section");
    outerLeft.setWidth("250");

    Application kept = (Application) outerLeft.getChildren().get(0);
    ModelStyle applicationStyle = new ModelStyle();
    applicationStyle.setBorderColor("#444444");
    kept.setCssStyle(applicationStyle);
    kept.setCssClass("hidden-md-and-up");
    SiteContainerDescription topDescription = banner(topBanner.getStorageId(), null, null, storedColumns(topBanner));
    SiteContainerDescription leftDescription = new SiteContainerDescription(outerLeft.getStorageId(),
                                                                            null,
                                                                            null,
                                                                            List.of(new ApplicationDescription("1", null, null, null, null, null, null, null, null)));
    LayoutModel result = build(site, leftDescription, List.of(topDescription), null);

    // No options and no styling in the call -> the stored ones are kept.
    LayoutModel rebuiltTop = result.getChildren().get(1).getChildren().get(0);
    assertEquals("auto", rebuiltTop.getHeight());
    assertEquals(Set.of("layout-banner-top-section", "layout-sticky-section", "hidden-sm-and-down"),
                 Set.of(rebuiltTop.getCssClass().split(" ")));
    assertEquals("#111111@#222222", rebuiltTop.getBackgroundColor());
    assertEquals("#333333", rebuiltTop.getTextTitleColor());
    LayoutModel rebuiltLeft = result.getChildren().get(0);
    assertEquals("layout-sticky-section", rebuiltLeft.getCssClass());
    assertEquals("250", rebuiltLeft.getChildren().get(0).getWidth());
    LayoutModel keptApplication = rebuiltLeft.getChildren().get(0).getChildren().get(0);
    assertEquals("#444444", keptApplication.getBorderColor());
    assertEquals("hidden-md-and-up", keptApplication.getCssClass());

    // Options sent with sticky off and both display modes -> only the section class stays,
    // and the background keeps its first colour only.
    SiteContainerDescription stickyBanner = banner(topBanner.getStorageId(),
                                                   new SiteContainerOptions(null, null, false, DisplayMode.BOTH, null),
                                                   null,
                                                   storedColumns(topBanner));
    LayoutModel stuckResult = build(site, null, List.of(stickyBanner), null);
    LayoutModel unstuck = stuckResult.getChildren().get(1).getChildren().get(0);
    assertEquals("layout-banner-top-section", unstuck.getCssClass());
    assertEquals("#111111", unstuck.getBackgroundColor());

    // Blocks left null stay intact.
    bannerStyle.setBackgroundImage("/portal/rest/v1/social/attachments/containerBackground/site_5_1/7");
    bannerStyle.setBackgroundSize("cover");
    topBanner.setCssClass("layout-banner-top-section layout-bg-margin-top-4");
    SiteContainerDescription recolouredBanner = banner(topBanner.getStorageId(),
                                                       null,
                                                       new StylingDescription(null,
                                                                              null,
                                                                              null,
                                                                              new BackgroundBlock(true, null, "#777777", null, null, null, null, null, null, null),
                                                                              null,
                                                                              null),
                                                       storedColumns(topBanner));
    result = build(site, null, List.of(recolouredBanner), null);
    rebuiltTop = result.getChildren().get(1).getChildren().get(0);
    assertEquals("#777777", rebuiltTop.getBackgroundColor());
    assertEquals("/portal/rest/v1/social/attachments/containerBackground/site_5_1/7", rebuiltTop.getBackgroundImage());
    assertEquals("cover", rebuiltTop.getBackgroundSize());
    assertEquals(Set.of("layout-banner-top-section", "layout-bg-margin-top-4"),
                 Set.of(rebuiltTop.getCssClass().split(" ")));
    assertEquals("#333333", rebuiltTop.getTextTitleColor());
  }

  @Test
  public void aKeptElementTheCallDoesNotStyleIsNeitherRewrittenNorRevalidated() throws Exception {
    PortalConfig site = storedSite();
    Container outerLeft = findContainer(site.getPortalLayout(), "SidebarCell", 0);
    Application application = (Application) outerLeft.getChildren().get(0);

    // The call doesn't style this element: its stored style must stay as it is.
    ModelStyle applicationStyle = new ModelStyle();
    applicationStyle.setBackgroundImage("/portal/rest/v1/social/attachments/containerBackground/site_5_1/7");
    applicationStyle.setMarginTop(99);
    applicationStyle.setTextTitleBackgroundPadding("8px 8px 8px 8px");
    application.setCssStyle(applicationStyle);

    SiteContainerDescription leftDescription = new SiteContainerDescription(outerLeft.getStorageId(),
                                                                            null,
                                                                            null,
                                                                            List.of(new ApplicationDescription("1", null, null, null, null, null, null, null, null)));
    LayoutModel result = build(site, leftDescription, null, null);
    LayoutModel rebuilt = result.getChildren().get(0).getChildren().get(0).getChildren().get(0);
    assertNull(rebuilt.getBackgroundColor());
    assertEquals("/portal/rest/v1/social/attachments/containerBackground/site_5_1/7", rebuilt.getBackgroundImage());
    assertEquals(99, rebuilt.getMarginTop());
    assertEquals("8px 8px 8px 8px", rebuilt.getTextTitleBackgroundPadding());
  }

  @Test
  public void aKeptInnerSidebarStaysInItsSlot() throws Exception {
    PortalConfig site = storedSite();
    Container innerRight = findContainer(site.getPortalLayout(), "SidebarCell", 1);
    SiteContainerDescription rightDescription = new SiteContainerDescription(innerRight.getStorageId(), null, null, null);
    LayoutModel result = build(site, null, null, null, rightDescription);

    // The outer right slot stays empty and the inner sidebar stays between the banners.
    assertTrue(result.getChildren().get(2).getChildren().isEmpty());
    LayoutModel keptInnerRight = result.getChildren().get(1).getChildren().get(0).getChildren().get(2);
    assertEquals(innerRight.getStorageId(), keptInnerRight.getChildren().get(0).getStorageId());
  }

  @Test
  public void aStickySidebarMovedBetweenTheSlotsStaysSticky() throws Exception {
    PortalConfig site = storedSite();
    Container outerLeft = findContainer(site.getPortalLayout(), "SidebarCell", 0);
    Container leftSidebar = findContainer(site.getPortalLayout(), "Sidebar", 0);
    leftSidebar.setCssClass("layout-sticky-section");

    SiteContainerDescription rightDescription = new SiteContainerDescription(outerLeft.getStorageId(),
                                                                             new SiteContainerOptions(null, null, null, null, false),
                                                                             null,
                                                                             List.of(new ApplicationDescription("1",
                                                                                                                null,
                                                                                                                null,
                                                                                                                null,
                                                                                                                null,
                                                                                                                null,
                                                                                                                null,
                                                                                                                null,
                                                                                                                null)));
    LayoutModel result = build(site, rightDescription, null, null);

    assertTrue(result.getChildren().get(0).getChildren().isEmpty());
    assertNull(result.getChildren().get(0).getCssClass());
    LayoutModel movedSidebar = result.getChildren().get(1).getChildren().get(0).getChildren().get(0);
    assertEquals("layout-sticky-section", movedSidebar.getCssClass());
    assertEquals(outerLeft.getStorageId(), movedSidebar.getChildren().get(0).getStorageId());
  }

  @Test
  public void aBlockSentWithoutItsFlagIsOn() throws Exception {
    PortalConfig site = storedSite();
    Container topBanner = findContainer(site.getPortalLayout(), "Banner", 0);
    ModelStyle bannerStyle = new ModelStyle();
    bannerStyle.setBackgroundColor("#111111");
    bannerStyle.setBackgroundImage("/portal/rest/v1/social/attachments/containerBackground/site_5_1/7");
    topBanner.setCssStyle(bannerStyle);

    // A background block sent without its flag is applied, the stored image stays.
    SiteContainerDescription banner = banner(topBanner.getStorageId(), null,
                                             new StylingDescription(null,
                                                                    null,
                                                                    null,
                                                                    new BackgroundBlock(null, null, "#777777", null, null, null, null, null, null, null),
                                                                    null,
                                                                    null),
                                             storedColumns(topBanner));
    LayoutModel rebuilt = build(site, null, List.of(banner), null).getChildren().get(1).getChildren().get(0);
    assertEquals("#777777", rebuilt.getBackgroundColor());
    assertEquals("/portal/rest/v1/social/attachments/containerBackground/site_5_1/7", rebuilt.getBackgroundImage());
  }

  @Test
  public void onlyATopbarCanBeSticky() throws Exception {
    PortalConfig site = storedSite();
    // A sticky bottom bar is refused.
    SiteContainerDescription stickyBottom = banner(null, new SiteContainerOptions(null, null, true, null, null),
                                                   null, column(null, null));
    assertEquals("value is not accepted for options.sticky",
                 refused(() -> build(site, null, null, List.of(stickyBottom))));

    // The same bar sent as a top bar becomes sticky.
    LayoutModel rebuiltTop = build(site, null, List.of(stickyBottom), null)
                                                                           .getChildren().get(1)
                                                                           .getChildren().get(0);
    assertEquals(Set.of("layout-banner-top-section", "layout-sticky-section"),
                 Set.of(rebuiltTop.getCssClass().split(" ")));

    // A stored bottom bar loses its sticky class and its scroll colour,
    // whether the options are repeated or absent.
    Container storedBottom = findContainer(site.getPortalLayout(), "Banner", 1);
    storedBottom.setCssClass("layout-banner-bottom-section layout-sticky-section");
    ModelStyle bottomStyle = new ModelStyle();
    bottomStyle.setBackgroundColor("#111111@#222222");
    storedBottom.setCssStyle(bottomStyle);
    SiteContainerDescription echoedBottom = banner(storedBottom.getStorageId(),
                                                   new SiteContainerOptions(null, null, true, null, null),
                                                   new StylingDescription(null,
                                                                          null,
                                                                          null,
                                                                          new BackgroundBlock(true, null, "#111111", null, null, null, null, "#222222", null, null),
                                                                          null,
                                                                          null),
                                                   column(null, null));
    LayoutModel rebuiltBottom = build(site, null, null, List.of(echoedBottom))
                                                                              .getChildren().get(1)
                                                                              .getChildren().get(1);
    assertEquals("layout-banner-bottom-section", rebuiltBottom.getCssClass());
    assertEquals("#111111", rebuiltBottom.getBackgroundColor());

    SiteContainerDescription plainBottom = banner(storedBottom.getStorageId(), null, null, column(null, null));
    rebuiltBottom = build(site, null, null, List.of(plainBottom))
                                                                 .getChildren().get(1)
                                                                 .getChildren().get(1);
    assertEquals("layout-banner-bottom-section", rebuiltBottom.getCssClass());
    assertEquals("#111111", rebuiltBottom.getBackgroundColor());

    // A new scroll colour on a bottom bar is refused.
    SiteContainerDescription fixedBottom = banner(storedBottom.getStorageId(),
                                                  null,
                                                  new StylingDescription(null,
                                                                         null,
                                                                         null,
                                                                         new BackgroundBlock(true, null, "#111111", null, null, null, null, "#333333", null, null),
                                                                         null,
                                                                         null),
                                                  column(null, null));
    assertEquals("value is not accepted for styling.background.scroll_color",
                 refused(() -> build(site, null, null, List.of(fixedBottom))));
  }

}
