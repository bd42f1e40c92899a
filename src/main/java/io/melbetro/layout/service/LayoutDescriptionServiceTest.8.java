package io.melbetro.layout.service;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyBoolean;
import static org.mockito.ArgumentMatchers.anyLong;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import io.melbetro.layout.constant.DisplayMode;
import io.melbetro.layout.model.ApplicationDescription;
import io.melbetro.layout.model.LayoutModel;
import io.melbetro.layout.model.SidesBlock;
import io.melbetro.layout.model.SiteColumnDescription;
import io.melbetro.layout.model.SiteContainerDescription;
import io.melbetro.layout.model.SiteContainerOptions;
import io.melbetro.layout.model.SiteDescription;
import io.melbetro.layout.model.SiteLayoutUpdate;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.exoplatform.commons.exception.ObjectNotFoundException;
import org.exoplatform.portal.config.model.Application;
import org.exoplatform.portal.config.model.Container;
import org.exoplatform.portal.config.model.ModelObject;
import org.exoplatform.portal.config.model.ModelStyle;
import org.exoplatform.portal.config.model.PortalConfig;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.mockito.junit.jupiter.MockitoExtension;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.context.bean.override.mockito.MockitoBean;

/**
 * Only the description and styling services are real here. Portlet instances and access checks
 * come from Mockito beans, so each test stubs exactly what it resolves or hides.
 */
@SpringBootTest(classes = {
    LayoutDescriptionService.class,
    LayoutStylingService.class,
})
@ExtendWith(MockitoExtension.class)
public class LayoutDescriptionServiceTest { // NOSONAR

  // The tests verify this mock to prove that refused calls fail before any portlet instance is
  // read.
  @MockitoBean
  private PortletInstanceService portletInstanceService;

  // This is stubbed to false for the windows a test needs hidden from the reader "john".
  @MockitoBean
  private LayoutAclService       aclService;

  // This is the service under test, wired with the styling service and the two mocks.
  @Autowired
  private LayoutDescriptionService descriptionService;

  @Test
  public void aColumnHoldingAWindowTheUserCannotSeeTakesNoOtherApplication() throws Exception { // NOSONAR
    // A column holding a window the reader cannot see refuses a new
    // application, while windows already stored in it can be sent back.
    PortalConfig site = storedSite();
    // Portlet instance 10 resolves to content id "content/NewsListView" titled "News". An
    // application description that carries only this instance id becomes a new window of it.
    instance(10L, "content/NewsListView", "News");
    Container topbar = findContainer(site.getPortalLayout(), "Banner", 0);
    Container leftColumn = (Container) topbar.getChildren().get(0);
    Container rightColumn = (Container) topbar.getChildren().get(1);
    // The left column's first stored window (storage id "2") is hidden from john. From here on,
    // that column holds something he cannot see and cannot list back.
    when(aclService.hasAccessPermission((ModelObject) leftColumn.getChildren().get(0), "john")).thenReturn(false);

    // No storage id, only portlet instance id 10 in the third argument, so this stands for a new
    // window rather than a stored one.
    ApplicationDescription newsApplication = new ApplicationDescription(null, null,
                                                                        10l,
                                                                        null,
                                                                        null,
                                                                        null,
                                                                        null,
                                                                        false,
                                                                        null);
    // Adding a new window to the column that holds the hidden one is refused. This holds even
    // though the hidden window is not in the list sent, and the message names the field path.
    String merging =
                   refused(() -> build(site,
                                       null,
                                       List.of(banner(topbar.getStorageId(),
                                                      null, null,
                                                      column(leftColumn.getStorageId(),
                                                             null, newsApplication),
                                                      column(rightColumn.getStorageId(), null))),
                                       null));
    assertEquals("value is not accepted for columns.applications", merging);

    // The same new window placed in the right column is accepted. The left column is sent empty,
    // yet its hidden window "2" is kept, as the next assertion shows. Child 1 of the built layout
    // holds the topbars, and its first child is the banner row.
    LayoutModel leftLayout = build(site,
                                   null,
                                   List.of(banner(topbar.getStorageId(),
                                                  null, null,
                                                  column(leftColumn.getStorageId(),
                                                         null),
                                                  column(rightColumn.getStorageId(), null,
                                                         newsApplication))),
                                   null).getChildren().get(1);
    LayoutModel leftRow = leftLayout.getChildren().get(0);
    assertEquals(List.of("2"),
                 leftRow.getChildren().get(0).getChildren().stream().map(LayoutModel::getStorageId).toList());
    assertEquals("content/NewsListView",
                 leftRow.getChildren().get(1).getChildren().get(0).getContentId());

    // The left column now holds the hidden "2" followed by a visible "8". Sending back only "8" is
    // accepted, because it is not a new window.
    children(leftColumn, leftColumn.getChildren().get(0), application("8", null, null));
    ApplicationDescription visibleApplication = new ApplicationDescription("8", null, null, null, null,
                                                                           null, null, null, null);
    LayoutModel mergedLayout = build(site,
                                     null,
                                     List.of(banner(topbar.getStorageId(),
                                                    null, null,
                                                    column(leftColumn.getStorageId(),
                                                           null,
                                                           visibleApplication),
                                                    column(rightColumn.getStorageId(), null))),
                                     null).getChildren().get(1);
    LayoutModel mergedRow = mergedLayout.getChildren().get(0);
    // The hidden window keeps its place ahead of the visible one that was sent back.
    assertEquals(List.of("2", "8"),
                 mergedRow.getChildren().get(0).getChildren().stream().map(LayoutModel::getStorageId).toList());

    // Moving a window from the emptied left sidebar into that column is
    // refused as well.
    Container outerLeftBar = findContainer(site.getPortalLayout(), "SidebarCell", 0);
    // The left sidebar is sent empty, which releases its window "1" from there. Moving "1" into
    // the column that holds a hidden window is still refused, the same as a new window.
    SiteContainerDescription emptyLeftBar = new SiteContainerDescription(outerLeftBar.getStorageId(), null, null,
                                                                         List.of());
    ApplicationDescription invisibleApplication = new ApplicationDescription("1", null, null, null, null,
                                                                             null, null, null, null);
    String inSidebar =
                     refused(() -> build(site,
                                         emptyLeftBar,
                                         List.of(banner(topbar.getStorageId(),
                                                        null, null,
                                                        column(leftColumn.getStorageId(),
                                                               null, invisibleApplication),
                                                        column(rightColumn.getStorageId(), null))),
                                         null));
    assertEquals("value is not accepted for columns.applications", inSidebar);
  }

  @Test
  public void aStoredColumnWidthIsKeptWhenSentBackUnchanged() throws Exception { // NOSONAR
    // A stored column width is read back, and kept when sent back unchanged.
    PortalConfig site = storedSite();
    Container topbar = findContainer(site.getPortalLayout(), "Banner", 0);
    Container leftColumn = (Container) topbar.getChildren().get(0);
    Container rightColumn = (Container) topbar.getChildren().get(1);
    // The left width is stored as the string "1400" and read back as the int 1400. The right width
    // "30" is read back as 30.
    leftColumn.setWidth("1400");
    rightColumn.setWidth("30");

    // The width read here must match the one sent back below for the save to accept it unchanged.
    SiteDescription description = descriptionService.toSiteDescription(describedPortalSite(),
                                                                       site.getPortalLayout(),
                                                                       "Test", null, true);
    assertEquals(1400,
                 ((SiteColumnDescription) description.topbars()
                                                      .get(0)
                                                      .columns()
                                                      .get(0)).width());
    assertEquals(30,
                 ((SiteColumnDescription) description.topbars()
                                                      .get(0)
                                                      .columns()
                                                      .get(1)).width());

    // Sent back unchanged, the widths are written back unchanged.
    LayoutModel leftLayout = build(site,
                                   null,
                                   List.of(banner(topbar.getStorageId(),
                                                  null, null,
                                                  column(leftColumn.getStorageId(),
                                                         1400),
                                                  column(rightColumn.getStorageId(), 30))),
                                   null).getChildren().get(1);
    LayoutModel writtenTopbar = leftLayout.getChildren().get(0);
    // Widths sent back equal to the stored ones are written as the same strings, "1400" and "30".
    assertEquals(List.of("1400", "30"),
                 writtenTopbar.getChildren().stream().map(LayoutModel::getWidth).toList());

    // A width that differs from the stored one, or is sent for another
    // column, is refused.
    String tooSmall =
                    refused(() -> build(site,
                                        null,
                                        List.of(banner(topbar.getStorageId(),
                                                       null, null,
                                                       column(leftColumn.getStorageId(),
                                                              1401),
                                                       column(rightColumn.getStorageId(), null))),
                                        null));
    // 1401 is one more than the stored 1400. Any width that differs from the stored one is
    // refused, not clamped.
    assertEquals("value is not accepted for columns.width", tooSmall);

    // Here 1400 is sent for the right column, whose stored width is 30, with the right column
    // listed first. A width is checked against the stored width of the column whose id it carries,
    // not against its position in the list.
    String movedWidth =
                      refused(() -> build(site,
                                          null,
                                          List.of(banner(topbar.getStorageId(),
                                                         null, null,
                                                         column(rightColumn.getStorageId(),
                                                                1400),
                                                         column(leftColumn.getStorageId(), null))),
                                          null));
    assertEquals("value is not accepted for columns.width", movedWidth);

    // 31 differs from the right column's stored 30, so it is refused the same way.
    String notADigit =
                     refused(() -> build(site,
                                         null,
                                         List.of(banner(topbar.getStorageId(),
                                                        null, null,
                                                        column(leftColumn.getStorageId(),
                                                               null),
                                                        column(rightColumn.getStorageId(), 31))),
                                         null));
    assertEquals("value is not accepted for columns.width", notADigit);

    // Stored values outside the accepted bounds are read as unset.
    leftColumn.setWidth("99999999999");
    // The stored left width "99999999999" is above Integer.MAX_VALUE (2,147,483,647), so it cannot
    // be read as an int. The description gives it back as null, not as a clipped or wrapped
    // number. The same oversized value is placed below in a margin, a radius and a title padding,
    // to show each one is dropped on its own.
    ModelStyle overflowingBottomBar = new ModelStyle();
    overflowingBottomBar.setBackgroundImage("/portal/rest/v1/social/attachments/containerBackground/site_5_1/7");
    topbar.setCssStyle(overflowingBottomBar);
    ModelStyle overflowingTitle = new ModelStyle();
    overflowingTitle.setTextTitleBackgroundColor("#111111");
    // Padding sides are parsed one by one: the oversized top side becomes null while the three 8px
    // sides stay 8.
    overflowingTitle.setTextTitleBackgroundPadding("99999999999px 8px 8px 8px");
    ((Application) leftColumn.getChildren().get(0)).setCssStyle(overflowingTitle);
    // In these classes only the oversized tokens are lost. margin-top and radius-tl carry
    // 99999999999 and come back unset, while margin-left-4 still reads as 4. One bad token does
    // not void the rest of the class.
    topbar.setCssClass("layout-banner-top-section "
        + "layout-bg-margin-top-99999999999 layout-bg-margin-left-4 layout-bg-radius-tl-99999999999");

    SiteDescription underOverflowingStyling =
                                            descriptionService.toSiteDescription(describedPortalSite(),
                                                                                 site.getPortalLayout(),
                                                                                 "Test", null, true);
    assertNull(((SiteColumnDescription) underOverflowingStyling.topbars()
                                                               .get(0)
                                                               .columns()
                                                               .get(0)).width());
    assertNull(underOverflowingStyling.topbars().get(0).styling().background().image().margins().top());
    assertEquals(4, underOverflowingStyling.topbars().get(0).styling().background().image().margins().left());
    SidesBlock titlePadding = ((ApplicationDescription) underOverflowingStyling.topbars()
                                                                               .get(0)
                                                                               .columns()
                                                                               .get(0)
                                                                               .applications()
                                                                               .get(0)).styling()
                                                                                       .text()
                                                                                       .title()
                                                                                       .background()
                                                                                       .padding();
    assertNull(titlePadding.top());
    assertEquals(8, titlePadding.right());

    // Sending the left column back with no width writes no width at all. The unreadable stored
    // value is not carried into the saved layout.
    LayoutModel leftBottomBar = build(site,
                                      null,
                                      List.of(banner(topbar.getStorageId(),
                                                     null, null,
                                                     column(leftColumn.getStorageId(),
                                                            null),
                                                     column(rightColumn.getStorageId(), null))),
                                      null).getChildren().get(1);
    LayoutModel clearedTopbar = leftBottomBar.getChildren().get(0);
    // The cleared left width stays null in the written column.
    assertNull(clearedTopbar.getChildren().get(0).getWidth());
  }

  @Test
  public void aSideHoldingTwoSidebarsIsRefused() throws Exception { // NOSONAR
    // A left side holding a second sidebar with windows cannot be updated.
    PortalConfig site = storedSite();
    Container middle = findContainer(site.getPortalLayout(), "SiteMiddleCenterBody", 0);
    Container outerSidebar = (Container) middle.getChildren().get(0);
    // A second container with the sidebar name and window "3" is nested inside the outer left
    // sidebar, so the layout now holds two left sidebars.
    Container nestedSidebar = container("SidebarCell", null);
    children(nestedSidebar, application("3", null, null));
    children(outerSidebar, nestedSidebar);

    // Nothing is sent at all, yet the layout's shape is checked first and the update is refused.
    String twoSidebars = refused(() -> build(site, null, null, null));
    // The shape check runs before any portlet instance list is read, as the verify below proves.
    assertEquals("cannot be updated: site layout holds two left sidebars", twoSidebars);

    // Refused before any portlet instance list was read.
    verify(portletInstanceService, never()).getPortletInstances(anyLong(), any(), any(), anyBoolean());
  }

  @Test
  public void aStoredValueTheSaveWouldRefuseIsRefusedBeforeAnyWrite() throws Exception { // NOSONAR
    // A stored width the save would refuse makes the whole update refused.
    PortalConfig site = storedSite();
    Container outerSidebar = findContainer(site.getPortalLayout(), "SidebarCell", 0);
    Application leftApplication = (Application) outerSidebar.getChildren().get(0);
    // The stored width is not a plain size. Sending window "1" back unchanged would carry this
    // value into the save, so the whole update is refused with the styling field, before anything
    // is written.
    leftApplication.setWidth("100px; javascript:alert(1)");

    SiteContainerDescription leftSidebar = new SiteContainerDescription(outerSidebar.getStorageId(), null, null,
                                                                        List.of(new ApplicationDescription("1",
                                                                                                           null, null,
                                                                                                           null, null,
                                                                                                           null, null, null,
                                                                                                           null)));
    String rewriting = refused(() -> build(site, leftSidebar, null, null));
    assertEquals("value is not accepted for styling", rewriting);
  }

  @Test
  public void hiddenWindowsComeBackInTheirStoredOrder() throws Exception { // NOSONAR
    // Windows the reader cannot see are kept in their stored order.
    PortalConfig site = storedSite();
    Container topbar = findContainer(site.getPortalLayout(), "Banner", 0);
    Container leftColumn = (Container) topbar.getChildren().get(0);
    Application hiddenFirst = (Application) leftColumn.getChildren().get(0);
    Application hiddenSecond = application("4", null, null);
    Application visible = application("5", null, null);
    children(leftColumn, hiddenFirst, hiddenSecond, visible);
    // Two hidden windows, "2" and "4", come before the only visible one, "5". The expected result
    // checks that both hidden ones keep their stored order and stay ahead of what was sent.
    when(aclService.hasAccessPermission(hiddenFirst, "john")).thenReturn(false);
    when(aclService.hasAccessPermission(hiddenSecond, "john")).thenReturn(false);

    SiteContainerDescription topbarDescription = banner(topbar.getStorageId(),
                                                        null, null,
                                                        column(leftColumn.getStorageId(),
                                                               null,
                                                               new ApplicationDescription("5", null,
                                                                                          null, null, null,
                                                                                          null, null, null,
                                                                                          null)),
                                                        column(topbar.getChildren().get(1).getStorageId(),
                                                               null));

    LayoutModel leftLayout = build(site, null, List.of(topbarDescription), null);
    LayoutModel leftRowRemains = leftLayout.getChildren().get(1).getChildren().get(0);
    LayoutModel leftColumnLayout = leftRowRemains.getChildren().get(0);
    // This is the stored order "2", "4", "5": the hidden windows are not moved to the end or
    // re-sorted.
    assertEquals(List.of("2", "4", "5"),
                 leftColumnLayout.getChildren().stream().map(LayoutModel::getStorageId).toList());
  }

  @Test
  public void aCallOfMoreThanTwoHundredElementsIsRefused() throws Exception { // NOSONAR
    // Five banners of twenty columns, each holding one window, pass the
    // element limit.
    PortalConfig site = storedSite();
    // Collections.nCopies repeats one column reference 20 times, and that column holds one new
    // window of instance 10. The five banners below give 5 × 20 = 100 columns and 100 windows,
    // plus the 5 banners themselves.
    SiteColumnDescription[] fullRow = Collections.nCopies(20,
                                                          column(null,
                                                                 null,
                                                                 new ApplicationDescription(null, null,
                                                                                            10l, null, null,
                                                                                            null, null, null,
                                                                                            null)))
                                                 .toArray(SiteColumnDescription[]::new);
    List<SiteContainerDescription> fullPanel = Collections.nCopies(5, banner(null, null, null, fullRow));

    String tooLarge = refused(() -> build(site, null, fullPanel, null));
    // The size limit is checked on the whole call first, so none of the hundred windows is
    // resolved through the instance service.
    assertEquals("value is not accepted for layout: more than 200 elements", tooLarge);

    // Refused as a whole: not one of the hundred windows was resolved.
    verify(portletInstanceService, never()).getPortletInstance(anyLong(), any(), any(), anyBoolean());
  }

  @Test
  public void idsAreCheckedBeforeAnythingIsBuilt() throws Exception { // NOSONAR
    // Unknown, misplaced or repeated identifiers are refused before any
    // portlet instance is read.
    PortalConfig site = storedSite();
    Container outerSidebar = findContainer(site.getPortalLayout(), "SidebarCell", 0);
    Container topbar = findContainer(site.getPortalLayout(), "Banner", 0);

    // An unknown container id is reported as not found rather than as a refused value.
    SiteContainerDescription unknownSidebar = new SiteContainerDescription("nope", null, null, null);
    ObjectNotFoundException unknownContainer =
                                             assertThrows(ObjectNotFoundException.class,
                                                          () -> descriptionService.toSiteLayout(new SiteLayoutUpdate(unknownSidebar,
                                                                                                                     null,
                                                                                                                     null,
                                                                                                                     null),
                                                                                                site,
                                                                                                false,
                                                                                                "john",
                                                                                                Locale.ENGLISH));
    assertEquals("does not exist: container", unknownContainer.getMessage());

    // A topbar id sent as the left sidebar is refused: the id must belong to a container of the
    // expected kind.
    SiteContainerDescription barAsSidebar = new SiteContainerDescription(topbar.getStorageId(), null, null, null);
    String wrongKind =
                     refused(() -> descriptionService.toSiteLayout(new SiteLayoutUpdate(barAsSidebar,
                                                                                        null,
                                                                                        null,
                                                                                        null),
                                                                   site,
                                                                   false,
                                                                   "john",
                                                                   Locale.ENGLISH));
    assertEquals("value is not accepted for container_id", wrongKind);

    // The same sidebar id sent as both the left and the right sidebar is refused.
    SiteContainerDescription sideSidebar = new SiteContainerDescription(outerSidebar.getStorageId(), null, null,
                                                                        null);
    String sideAsSidebar =
                         refused(() -> descriptionService.toSiteLayout(new SiteLayoutUpdate(sideSidebar,
                                                                                            sideSidebar,
                                                                                            null,
                                                                                            null),
                                                                       site,
                                                                       false,
                                                                       "john",
                                                                       Locale.ENGLISH));
    assertEquals("value is not accepted for container_id", sideAsSidebar);

    // An application id that no stored window carries is reported as not found.
    SiteContainerDescription unknownApplication =
                                                new SiteContainerDescription(null, null, null,
                                                                             List.of(new ApplicationDescription("nope",
                                                                                                                null,
                                                                                                                null,
                                                                                                                null,
                                                                                                                null,
                                                                                                                null,
                                                                                                                null,
                                                                                                                false,
                                                                                                                null)));
    ObjectNotFoundException unknownWindow =
                                          assertThrows(ObjectNotFoundException.class,
                                                       () -> descriptionService.toSiteLayout(new SiteLayoutUpdate(unknownApplication,
                                                                                                                  null,
                                                                                                                  null,
                                                                                                                  null),
                                                                                             site,
                                                                                             false,
                                                                                             "john",
                                                                                             Locale.ENGLISH));
    assertEquals("does not exist: application", unknownWindow.getMessage());

    // A container's storage id sent as an application id does not match a window, so it is also
    // not found.
    SiteContainerDescription containerAsApplication =
                                                    new SiteContainerDescription(null, null, null,
                                                                                 List.of(new ApplicationDescription(outerSidebar.getStorageId(),
                                                                                                                    null,
                                                                                                                    null,
                                                                                                                    null,
                                                                                                                    null,
                                                                                                                    null,
                                                                                                                    null,
                                                                                                                    false,
                                                                                                                    null)));
    ObjectNotFoundException wrongWindowKind =
                                            assertThrows(ObjectNotFoundException.class,
                                                         () -> descriptionService.toSiteLayout(new SiteLayoutUpdate(containerAsApplication,
                                                                                                                    null,
                                                                                                                    null,
                                                                                                                    null),
                                                                                               site,
                                                                                               false,
                                                                                               "john",
                                                                                               Locale.ENGLISH));
    assertEquals("does not exist: application", wrongWindowKind.getMessage());

    // Listing the same window id twice in one call is refused as a duplicate.
    ApplicationDescription twin = new ApplicationDescription("1", null, null, null, null, null, null, false, null);
    SiteContainerDescription twinned = new SiteContainerDescription(null, null, null,
                                                                    List.of(twin, twin));
    String twice =
                 refused(() -> descriptionService.toSiteLayout(new SiteLayoutUpdate(twinned, null, null, null),
                                                               site,
                                                               false,
                                                               "john",
                                                               Locale.ENGLISH));
    assertEquals("value is not accepted for application_id", twice);

    // An application with neither a storage id nor a portlet instance id gives nothing to build a
    // window from, so it is refused.
    SiteContainerDescription unknownPage =
                                         new SiteContainerDescription(null, null, null,
                                                                      List.of(new ApplicationDescription(null,
                                                                                                         null,
                                                                                                         null,
                                                                                                         null,
                                                                                                         null,
                                                                                                         null,
                                                                                                         null,
                                                                                                         false,
                                                                                                         null)));
    String noWindow =
                    refused(() -> descriptionService.toSiteLayout(new SiteLayoutUpdate(unknownPage, null, null, null),
                                                                  site,
                                                                  false,
                                                                  "john",
                                                                  Locale.ENGLISH));
    // Every id check above fails before the instance service is read, as the verify below proves.
    assertEquals("value is not accepted for applications", noWindow);

    // Refused before anything was read from the service.
    verify(portletInstanceService, never()).getPortletInstance(anyLong(), any(), any(), anyBoolean());
  }

  @Test
  public void optionsAndBoundsAreChecked() throws Exception { // NOSONAR
    // Options, list sizes, titles and settings are checked against their
    // bounds.
    PortalConfig site = storedSite();

    // A sidebar width of 49 and one of 1001 are both refused.
    assertEquals("value is not accepted for options.width",
                 refused(() -> build(site,
                                     sidebar(new SiteContainerOptions(null, 49, false, null, null)),
                                     null,
                                     null)));
    assertEquals("value is not accepted for options.width",
                 refused(() -> build(site,
                                     sidebar(new SiteContainerOptions(null, 1001, false, null, null)),
                                     null,
                                     null)));
    // A height on a sidebar, here 60, is refused.
    assertEquals("value is not accepted for options.height",
                 refused(() -> build(site,
                                     sidebar(new SiteContainerOptions(60, null, false, null, null)),
                                     null,
                                     null)));
    // HIDE_DESKTOP is refused on a sidebar, and further down on a topbar too.
    assertEquals("value is not accepted for options.display",
                 refused(() -> build(site,
                                     sidebar(new SiteContainerOptions(null, null, false,
                                                                      DisplayMode.HIDE_DESKTOP, null)),
                                     null,
                                     null)));
    // On a topbar, a height of 1001 and a width of 300 are each refused under their own field.
    assertEquals("value is not accepted for options.height",
                 refused(() -> build(site,
                                     null,
                                     List.of(banner(null, new SiteContainerOptions(1001, null, false, null, null),
                                                    null, column(null, null))),
                                     null)));
    assertEquals("value is not accepted for options.width",
                 refused(() -> build(site,
                                     null,
                                     List.of(banner(null, new SiteContainerOptions(null, 300, false, null, null),
                                                    null, column(null, null))),
                                     null)));
    // The fourth argument holds the bottom bars, and full height is refused on a bottom bar.
    assertEquals("value is not accepted for options.full_height",
                 refused(() -> build(site,
                                     null,
                                     null,
                                     List.of(banner(null, new SiteContainerOptions(null, null, false, null, true),
                                                    null, column(null, null))))));
    assertEquals("value is not accepted for options.display",
                 refused(() -> build(site,
                                     null,
                                     List.of(banner(null, new SiteContainerOptions(null, null, false,
                                                                                   DisplayMode.HIDE_DESKTOP, null),
                                                    null, column(null, null))),
                                     null)));
    // There are eleven bars in each list. The count is refused for topbars and bottom bars alike,
    // before the content of any bar counts.
    List<SiteContainerDescription> tooManyBars = Collections.nCopies(11, sidebar(null));
    assertEquals("value is not accepted for topbars",
                 refused(() -> build(site, null, tooManyBars, null)));
    assertEquals("value is not accepted for bottom_bars",
                 refused(() -> build(site, null, null, tooManyBars)));

    // There are 51 applications in one sidebar, all new windows of instance 10, and the list size
    // is refused.
    List<ApplicationDescription> tooManyApplications = Collections.nCopies(51, new ApplicationDescription(null,
                                                                                                          null,
                                                                                                          10l,
                                                                                                          null,
                                                                                                          null,
                                                                                                          null,
                                                                                                          null,
                                                                                                          false,
                                                                                                          null));
    assertEquals("value is not accepted for applications",
                 refused(() -> build(site,
                                     new SiteContainerDescription(null, null, null, tooManyApplications),
                                     null,
                                     null)));

    // Instance 10 is registered so the application resolves, and the title check is what refuses
    // the 201-character title.
    instance(10L, "content/NewsListView", "News");
    SiteContainerDescription longTitle =
                                       new SiteContainerDescription(null, null, null,
                                                                    List.of(new ApplicationDescription(null,
                                                                                                       null,
                                                                                                       10l,
                                                                                                       "x".repeat(201),
                                                                                                       null,
                                                                                                       null,
                                                                                                       null,
                                                                                                       false,
                                                                                                       null)));
    assertEquals("value is not accepted for title",
                 refused(() -> build(site, longTitle, null, null)));

    // Settings sent with an application are refused.
    SiteContainerDescription leakedSettings =
                                            new SiteContainerDescription(null, null, null,
                                                                         List.of(new ApplicationDescription(null,
                                                                                                            null,
                                                                                                            10l,
                                                                                                            null,
                                                                                                            null,
                                                                                                            null,
                                                                                                            Map.of("a", "b"),
                                                                                                            false,
                                                                                                            null)));
    // Any settings map in the seventh argument of an application is refused, even a single entry.
    assertEquals("value is not accepted for applications",
                 refused(() -> build(site, leakedSettings, null, null)));

    // A site without a layout, or whose layout is not the expected one,
    // cannot be updated.
    assertEquals("cannot be updated: site layout",
                 refused(() -> build(new PortalConfig("portal", "test", "portal_5"), null, null, null)));

    // A site with no layout at all, and a site whose layout root holds no body, are both refused
    // as layouts that cannot be updated.
    PortalConfig siteWithoutBody = new PortalConfig("portal", "test", "portal_5");
    siteWithoutBody.setPortalLayout(container("SiteMiddleBody", null));
    assertEquals("cannot be updated: site layout", refused(() -> build(siteWithoutBody, null, null, null)));
  }

}
