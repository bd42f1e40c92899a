package io.melbetro.layout.service;

import static java.lang.Boolean.TRUE;
import static java.util.Arrays.asList;
import static java.util.Collections.nCopies;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyBoolean;
import static org.mockito.ArgumentMatchers.anyLong;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;

import io.melbetro.layout.constant.Alignment;
import io.melbetro.layout.model.ApplicationDescription;
import io.melbetro.layout.model.LayoutModel;
import io.melbetro.layout.model.SiteColumnDescription;
import io.melbetro.layout.model.SiteContainerDescription;
import io.melbetro.layout.model.SiteDescription;
import java.util.List;

import org.exoplatform.commons.exception.ObjectNotFoundException;
import org.exoplatform.portal.config.model.Container;
import org.exoplatform.portal.config.model.PortalConfig;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.mockito.junit.jupiter.MockitoExtension;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.context.bean.override.mockito.MockitoBean;

/**
 * Only the two services under test are started, and the portlet instance service is a mock, so no
 * test here reaches real application storage.
 */
@SpringBootTest(classes = { LayoutDescriptionService.class, LayoutStylingService.class })
@ExtendWith(MockitoExtension.class)
public class LayoutDescriptionServiceTest {

  @MockitoBean
  private PortletInstanceService portletInstanceService;

  @Autowired
  private LayoutDescriptionService descriptionService;

  @Test
  public void columnsOfATopbarOrABottomBarAreCheckedBeforeAnyWrite() throws Exception {
    PortalConfig site = storedSite();
    instance(10, "content/NewsListView", "News");
    Container topBanner = findContainer(site.getPortalLayout(), "Banner", 0);
    Container bottomBanner = findContainer(site.getPortalLayout(), "Banner", 1);
    children(bottomBanner, container("BannerCell", null));
    String topColumnId = topBanner.getChildren().get(0).getStorageId();
    String bottomColumnId = bottomBanner.getChildren().get(0).getStorageId();
    String sidebarCellId = findContainer(site.getPortalLayout(), "SidebarCell", 0).getStorageId();

    // Identified by the instance registered as 10 rather than by an application id, so it names a
    // new application to place, not one already on the site.
    ApplicationDescription news = new ApplicationDescription(null, null, 10L, null, null, null, null, false, null);
    // A topbar is made of columns; a container description that lists applications directly is
    // refused for a topbar.
    assertEquals("value is not accepted for applications",
                 refused(() -> build(site, null, List.of(new SiteContainerDescription(null, null, null, List.of(news))), null)));

    // A topbar or bottom bar must carry a columns list: a missing list is refused here, and an
    // empty bottom bar just after.
    SiteContainerDescription noColumns = new SiteContainerDescription(null, null, null, null, null);
    assertEquals("value is not accepted for columns",
                 refused(() -> build(site, null, List.of(noColumns), null)));
    assertEquals("value is not accepted for columns",
                 refused(() -> build(site, null, null, List.of(banner(null, null, null)))));

    // One column more than the 64 accepted further down.
    SiteColumnDescription[] sixtyFive = nCopies(65, column(null, null)).toArray(SiteColumnDescription[]::new);
    assertEquals("value is not accepted for columns",
                 refused(() -> build(site, null, List.of(banner(null, null, null, sixtyFive)), null)));

    // Every entry of the columns list is checked, so a single null among valid columns refuses the
    // whole request.
    SiteContainerDescription nullColumn = new SiteContainerDescription(null, null, null, null,
      asList(column(null, null), null));
    assertEquals("value is not accepted for columns",
                 refused(() -> build(site, null, List.of(nullColumn), null)));

    // A banner whose every column has a fixed width is refused, whether it has one column or two;
    // the width 200 itself is inside the accepted range.
    assertEquals("value is not accepted for columns.width",
                 refused(() -> build(site, null,
                                     List.of(banner(null, null, null, column(null, 200), column(null, 200))), null)));
    assertEquals("value is not accepted for columns.width",
                 refused(() -> build(site, null, List.of(banner(null, null, null, column(null, 200))), null)));
    // 49 and 1001 fall just outside the widths 50 and 1000 that are accepted further down.
    assertEquals("value is not accepted for columns.width",
                 refused(() -> build(site, null,
                                     List.of(banner(null, null, null, column(null, 49), column(null, null))), null)));
    assertEquals("value is not accepted for columns.width",
                 refused(() -> build(site, null,
                                     List.of(banner(null, null, null, column(null, 1001), column(null, null))), null)));

    // A new column may not be handed several applications, even the same one twice.
    assertEquals("value is not accepted for columns.applications",
                 refused(() -> build(site, null, List.of(banner(null, null, null, column(null, null, news, news))), null)));

    // An unknown column id is reported as not found, not as a refused value.
    assertEquals("does not exist: column", assertThrows(ObjectNotFoundException.class,
                                                        () -> build(site, null,
                                                                    List.of(banner(topBanner.getStorageId(), null, null,
                                                                                   column("nope", null))), null)).getMessage());

    // A column id must belong to the very banner being written: one taken from the other banner is
    // refused.
    assertEquals("value is not accepted for columns.column_id",
                 refused(() -> build(site, null,
                                     List.of(banner(topBanner.getStorageId(), null, null,
                                                    column(bottomColumnId, null))), null)));
    // A banner sent without its own id cannot take over an existing column.
    assertEquals("value is not accepted for columns.column_id",
                 refused(() -> build(site, null,
                                     List.of(banner(null, null, null, column(topColumnId, null))), null)));
    // A stored container that is not a banner column, such as a sidebar cell, is refused as a
    // column.
    assertEquals("value is not accepted for columns.column_id",
                 refused(() -> build(site, null,
                                     List.of(banner(topBanner.getStorageId(), null, null,
                                                    column(sidebarCellId, null))), null)));
    // The same stored column cannot be listed twice in one banner.
    assertEquals("value is not accepted for columns.column_id",
                 refused(() -> build(site, null,
                                     List.of(banner(topBanner.getStorageId(), null, null,
                                                    column(topColumnId, null), column(topColumnId, null))), null)));

    // Every refusal above happens before any portlet instance is looked up, so a bad request
    // resolves no application.
    verify(portletInstanceService, never()).getPortletInstance(anyLong(), any(), any(), anyBoolean());

    // 64 columns is the largest count accepted, one less than the refused case above.
    SiteColumnDescription[] sixtyFour = nCopies(64, column(null, null)).toArray(SiteColumnDescription[]::new);
    // Index 1 of the built layout holds the topbars, the first of them at index 0.
    LayoutModel widest = build(site, null, List.of(banner(null, null, null, sixtyFour)), null).getChildren()
            .get(1).getChildren().get(0);
    assertEquals(64, widest.getChildren().size());

    // 50 and 1000 are the bounds of the accepted width range, both inclusive; the last column has
    // no width, so not every column is fixed.
    LayoutModel bounds = build(site, null,
                               List.of(banner(null, null, null,
                                              column(null, 50), column(null, 1000), column(null, null))), null)
            .getChildren().get(1).getChildren().get(0);
    assertEquals(List.of("50", "1000"), bounds.getChildren().subList(0, 2).stream().map(LayoutModel::getWidth).toList());
  }

  @Test
  public void keptColumnsAreWrittenInTheOrderGivenAndALeftOutColumnIsRemoved() throws Exception {
    PortalConfig site = storedSite();
    Container topBanner = findContainer(site.getPortalLayout(), "Banner", 0);
    Container firstColumn = (Container) topBanner.getChildren().get(0);
    Container secondColumn = (Container) topBanner.getChildren().get(1);
    firstColumn.setWidth("300");
    secondColumn.setWidth("200");
    // A third stored column holding application 6, to check that leaving its application out
    // empties it.
    Container thirdColumn = container("BannerCell", null);
    children(thirdColumn, application("6", null, null));
    children(topBanner, firstColumn, secondColumn, thirdColumn);

    // An editor-set class, to check that it survives the rebuild
    firstColumn.setCssClass("hidden-sm-and-down");

    ApplicationDescription two = new ApplicationDescription("2", null, null, null, null, null, null, null, null);
    // Columns are sent in reverse of the stored order; the written order follows the request, and
    // the second stored column, left out, is removed.
    SiteContainerDescription top = banner(topBanner.getStorageId(), null, null,
                                          column(thirdColumn.getStorageId(), 120),
                                          column(firstColumn.getStorageId(), null, two));
    LayoutModel writtenTop = build(site, null, List.of(top), null).getChildren().get(1).getChildren().get(0);
    assertEquals(List.of(thirdColumn.getStorageId(), firstColumn.getStorageId()),
                 writtenTop.getChildren().stream().map(LayoutModel::getStorageId).toList());
    assertEquals("120", writtenTop.getChildren().get(0).getWidth());
    // Application 6 is not listed for its column, so the kept column is written with no
    // application.
    assertTrue(writtenTop.getChildren().get(0).getChildren().isEmpty());
    // A kept column sent without a width loses its stored width of 300 rather than keeping it.
    assertNull(writtenTop.getChildren().get(1).getWidth());
    assertEquals("hidden-sm-and-down", writtenTop.getChildren().get(1).getCssClass());
    assertEquals(List.of("2"),
                 writtenTop.getChildren().get(1).getChildren().stream().map(LayoutModel::getStorageId).toList());

    // A stored column cannot be handed an application taken from another column while the column
    // holding it is kept or dropped.
    assertEquals("value is not accepted for columns.applications",
                 refused(() -> build(site, null,
                                     List.of(banner(topBanner.getStorageId(), null, null,
                                                    column(thirdColumn.getStorageId(), 120, two),
                                                    column(firstColumn.getStorageId(), null))), null)));
    // A new column cannot take an application that already sits on the site here.
    assertEquals("value is not accepted for columns.applications",
                 refused(() -> build(site, null,
                                     List.of(banner(topBanner.getStorageId(), null, null,
                                                    column(null, null, two))), null)));

    // A moved application is kept where the left sidebar wants it
    Container outerLeftCell = findContainer(site.getPortalLayout(), "SidebarCell", 0);
    SiteContainerDescription left = new SiteContainerDescription(outerLeftCell.getStorageId(), null, null, List.of(two));
    // Application 2 goes to the left sidebar while its old topbar column is kept, and that column
    // is written empty with its CSS class.
    LayoutModel movedToSidebar = build(site, left,
                                       List.of(banner(topBanner.getStorageId(), null, null,
                                                      column(firstColumn.getStorageId(), null))), null);
    assertEquals(List.of("2"), movedToSidebar.getChildren().get(0).getChildren().get(0)
            .getChildren().stream().map(LayoutModel::getStorageId).toList());
    LayoutModel leftColumn = movedToSidebar.getChildren().get(1).getChildren().get(0).getChildren().get(0);
    assertEquals(firstColumn.getStorageId(), leftColumn.getStorageId());
    assertEquals("hidden-sm-and-down", leftColumn.getCssClass());
    assertTrue(leftColumn.getChildren().isEmpty());

    // The left sidebar list emptied out: the moved application comes back into the topbar
    SiteContainerDescription emptyLeft = new SiteContainerDescription(outerLeftCell.getStorageId(), null, null, List.of());
    ApplicationDescription one = new ApplicationDescription("1", null, null, null, null, null, null, null, null);
    // Application 1 may fill a new column here because the left sidebar that held it is sent empty
    // in the same request.
    LayoutModel movedFromSidebar = build(site, emptyLeft,
                                         List.of(banner(topBanner.getStorageId(), null, null,
                                                        column(firstColumn.getStorageId(), null, two),
                                                        column(null, null, one))), null);
    assertEquals(List.of("1"), movedFromSidebar.getChildren().get(1).getChildren().get(0)
            .getChildren().get(1).getChildren().stream().map(LayoutModel::getStorageId).toList());
  }

  @Test
  public void aColumnTakingTheWidthOfItsApplicationIsReadAndWrittenAsFitContent() throws Exception {
    PortalConfig site = storedSite();
    Container topBanner = findContainer(site.getPortalLayout(), "Banner", 0);
    Container firstColumn = (Container) topBanner.getChildren().get(0);
    Container secondColumn = (Container) topBanner.getChildren().get(1);
    firstColumn.setWidth("fit-content"); // the column takes its width from the application it holds

    // The last argument is passed as true in every read done by these tests.
    SiteDescription read = descriptionService.toSiteDescription(describedPortalSite(), site.getPortalLayout(), "Test",
                                                                null, true);
    SiteColumnDescription readColumn = read.topbars().get(0).columns().get(0);
    assertEquals(TRUE, readColumn.fitContent());
    // A fit-content column reads with no width, the two being exclusive.
    assertNull(readColumn.width());
    // A column with a plain width reads with fitContent null, not false.
    assertNull(read.topbars().get(0).columns().get(1).fitContent());

    // "fitContent": true is written as the width "fit-content"
    LayoutModel kept = build(site, null,
                             List.of(banner(topBanner.getStorageId(), null, null,
                                            readColumn, column(secondColumn.getStorageId(), null))), null)
            .getChildren().get(1).getChildren().get(0);
    assertEquals("fit-content", kept.getChildren().get(0).getWidth());

    LayoutModel shared = build(site, null,
                               List.of(banner(topBanner.getStorageId(), null, null,
                                              column(firstColumn.getStorageId(), null), column(secondColumn.getStorageId(), null))),
                               null).getChildren().get(1).getChildren().get(0);
    // Sending the column with neither width nor fitContent drops its stored "fit-content".
    assertNull(shared.getChildren().get(0).getWidth());

    // A new fit-content column counts as having no fixed width, so a banner whose other column has
    // a width is accepted.
    SiteColumnDescription lastFitting = new SiteColumnDescription(null, null, true, List.of());
    LayoutModel added = build(site, null,
                              List.of(banner(null, null, null, column(null, 200), lastFitting)), null)
            .getChildren().get(1).getChildren().get(0);
    assertEquals(List.of("200", "fit-content"), added.getChildren().stream().map(LayoutModel::getWidth).toList());

    // A column cannot carry both a width and fitContent.
    assertEquals("value is not accepted for columns.fit_content",
                 refused(() -> build(site, null,
                                     List.of(banner(null, null, null, new SiteColumnDescription(null, 200, true, List.of()),
                                                    column(null, null))), null)));
  }

  @Test
  public void aColumnAlignmentIsReadFromTheEditorsTokensAndWrittenAsTheEditorDoes() throws Exception {
    PortalConfig site = storedSite();
    Container topBanner = findContainer(site.getPortalLayout(), "Banner", 0);
    Container centered = (Container) topBanner.getChildren().get(0);
    Container plain = (Container) topBanner.getChildren().get(1);

    // A spacing class, and the alignment tokens
    centered.setCssClass("ms-5 application-align-v-center application-align-h-center");

    SiteContainerDescription read = descriptionService.toSiteDescription(describedPortalSite(), site.getPortalLayout(),
                                                                         "Test", null, true).topbars().get(0);
    assertEquals(Alignment.CENTER, read.columns().get(0).hAlign());
    assertEquals(Alignment.CENTER, read.columns().get(0).vAlign());
    // No alignment token, the column reads as the default one
    assertEquals(Alignment.START, read.columns().get(1).hAlign());
    assertEquals(Alignment.START, read.columns().get(1).vAlign());

    // Only hAlign is set: a null alignment leaves the matching stored token as it is, so v-center
    // and the spacing class stay.
    SiteColumnDescription toEnd = new SiteColumnDescription(centered.getStorageId(), null, null, Alignment.END,
                                                            null, List.of());
    SiteColumnDescription untouched = column(plain.getStorageId(), null);
    SiteColumnDescription added = new SiteColumnDescription(null, null, null, Alignment.CENTER, Alignment.END,
                                                            List.of());
    SiteColumnDescription left = new SiteColumnDescription(null, null, null, null, null, List.of());
    List<LayoutModel> written = build(site, null,
                                      List.of(banner(topBanner.getStorageId(), null, null,
                                                     toEnd, untouched, added, left)),
                                      null).getChildren().get(1).getChildren().get(0).getChildren();
    assertEquals("ms-5 application-align-v-center application-align-h-end", written.get(0).getCssClass());
    // The plain column had no class and is sent with no alignment, so no class is written for it.
    assertNull(written.get(1).getCssClass());
    // A new column gets the horizontal token before the vertical one.
    assertEquals("application-align-h-center application-align-v-end", written.get(2).getCssClass());
    // A new column with no alignment gets no class at all, not START tokens.
    assertNull(written.get(3).getCssClass());

    // What is read goes back in as such
    SiteColumnDescription sentBack = read.columns().get(0);
    // Reading then writing back gives the same class string, token order included.
    LayoutModel roundTrip = build(site, null,
                                  List.of(banner(topBanner.getStorageId(), null, null,
                                                 sentBack, read.columns().get(1))), null).getChildren().get(1)
            .getChildren().get(0);
    assertEquals("ms-5 application-align-v-center application-align-h-center",
                 roundTrip.getChildren().get(0).getCssClass());

    // Start alignments leave no token, only the spacing class stays
    SiteColumnDescription toStart = new SiteColumnDescription(centered.getStorageId(), null, null, Alignment.START,
                                                              Alignment.START, List.of());
    LayoutModel cleared = build(site, null,
                                List.of(banner(topBanner.getStorageId(), null, null, toStart, untouched)), null)
            .getChildren().get(1).getChildren().get(0);
    assertEquals("ms-5", cleared.getChildren().get(0).getCssClass());
  }

  @Test
  public void aColumnHoldingSeveralApplicationsIsKeptAsItIsAndTakesNoOther() throws Exception {
    PortalConfig site = storedSite();
    instance(10, "content/NewsListView", "News");
    Container topBanner = findContainer(site.getPortalLayout(), "Banner", 0);
    Container stacked = (Container) topBanner.getChildren().get(0);
    Container empty = (Container) topBanner.getChildren().get(1);
    // The first stored column now holds application 2 plus application 7.
    children(stacked, stacked.getChildren().get(0), application("7", null, null));
    ApplicationDescription two = new ApplicationDescription("2", null, null, null, null, null, null, null, null);
    ApplicationDescription seven = new ApplicationDescription("7", null, null, null, null, null, null, null, null);
    ApplicationDescription news = new ApplicationDescription(null, null, 10L, null, null, null, null, false, null);

    // Both applications are read in their stored order.
    SiteDescription read = descriptionService.toSiteDescription(describedPortalSite(), site.getPortalLayout(), "Test",
                                                                null, true);
    assertEquals(List.of("2", "7"),
                 read.topbars().get(0).columns().get(0).applications().stream().map(ApplicationDescription::applicationId).toList());

    // A column holding several applications can be written back with exactly those applications in
    // the same column.
    LayoutModel writtenTop = build(site, null,
                                   List.of(banner(topBanner.getStorageId(), null, null,
                                                  column(stacked.getStorageId(), null, two, seven),
                                                  column(empty.getStorageId(), null))), null)
            .getChildren().get(1).getChildren().get(0);
    assertEquals(List.of("2", "7"),
                 writtenTop.getChildren().get(0).getChildren().stream().map(LayoutModel::getStorageId).toList());

    // Such a column cannot take one more application, even a new one.
    assertEquals("value is not accepted for columns.applications",
                 refused(() -> build(site, null,
                                     List.of(banner(topBanner.getStorageId(), null, null,
                                                    column(stacked.getStorageId(), null, two, seven, news),
                                                    column(empty.getStorageId(), null))), null)));
    // Its applications cannot be split across columns either.
    assertEquals("value is not accepted for columns.applications",
                 refused(() -> build(site, null,
                                     List.of(banner(topBanner.getStorageId(), null, null,
                                                    column(stacked.getStorageId(), null, two),
                                                    column(empty.getStorageId(), null, seven, news))), null)));
    // Nor can they be moved together into another stored column.
    assertEquals("value is not accepted for columns.applications",
                 refused(() -> build(site, null,
                                     List.of(banner(topBanner.getStorageId(), null, null,
                                                    column(empty.getStorageId(), null, two, seven))), null)));
  }

}
