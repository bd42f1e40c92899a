/*
 * Exercises the move, place and remove operations of LayoutDescriptionService on page and site
 * trees built in memory. Each test checks the returned LayoutModel, the index path of the window
 * it placed, or the message of the exception a refused position raises. Every test first builds a
 * fresh tree with storedPage or storedSite, and these builders reassign the container fields that
 * the position helpers read, so they must run before dynamic, grid or any lookup of a section id.
 * Visibility comes from the mocked LayoutAclService: setUp grants every object to USER, and hide
 * withdraws access for a single object.
 */
package io.melbetro.layout.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyBoolean;
import static org.mockito.ArgumentMatchers.anyLong;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.lenient;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import io.melbetro.layout.model.ApplicationPosition;
import io.melbetro.layout.model.ApplicationToPlace;
import io.melbetro.layout.model.LayoutModel;
import io.melbetro.layout.model.PlacedLayout;
import io.melbetro.layout.model.PortletInstance;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

import org.exoplatform.commons.exception.ObjectNotFoundException;
import org.exoplatform.portal.config.model.Application;
import org.exoplatform.portal.config.model.Container;
import org.exoplatform.portal.config.model.ModelObject;
import org.exoplatform.portal.config.model.Page;
import org.exoplatform.portal.config.model.PageBody;
import org.exoplatform.portal.config.model.PersistentApplicationState;
import org.exoplatform.portal.config.model.PortalConfig;
import org.exoplatform.portal.mop.service.LayoutService;
import org.exoplatform.portal.mop.service.NavigationService;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.junit.jupiter.api.function.Executable;
import org.mockito.junit.jupiter.MockitoExtension;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.context.bean.override.mockito.MockitoBean;

/**
 * Tests how the LayoutDescriptionService moves, places and removes
 * applications in page and site layouts through an ApplicationPosition.
 */
@SpringBootTest(classes = { LayoutDescriptionService.class, LayoutStylingService.class })
@ExtendWith(MockitoExtension.class)
public class LayoutPlacementAssemblerTest {

  // The caller passed to every service call and matched with eq in the access stub. A call made
  // for any other user gets Mockito's default of false.
  private static final String                USER                              = "john";

  // Static, so it is shared by every test in the run, and storage ids keep rising across tests
  // without repeating. The first id handed out is 1001, so container ids never clash with
  // application ids such as "1" to "6", letters, or the unknown id "99".
  private static final AtomicInteger         CONTAINER_IDS                     = new AtomicInteger(1000);

  // Classes of the flexible and of the grid section
  private static final String                FLEX_CLASS                        =
                                                                               "d-flex flex-column d-md-grid layout-sticky-application "
                                                                                   + "grid-cols grid-cols-md-12 grid-cols-lg-12 grid-cols-xl-12";

  // The tests treat this class set as a two by two grid. grid(3, 1) and grid(1, 3) are refused.
  // With the cell classes of storedPage, the three cells cover row 1 column 1, row 1 column 2, and
  // row 2 across both columns.
  private static final String                GRID_CLASS                        =
                                                                               "d-flex flex-column d-md-grid "
                                                                                   + "grid-cols grid-cols-xl-2 grid-rows grid-rows-xl-2";

  // Stubbed in setUp to answer one fixed id for any object it is asked about.
  @MockitoBean
  private LayoutService                      layoutService;

  // Stubbed only in the catalog tests. aPlacementIsCheckedBeforeTheCatalogIsRead verifies that
  // refused placements never reach it.
  @MockitoBean
  private PortletInstanceService             portletInstanceService;

  // Decides which windows and columns the caller can see. setUp grants access to everything, and
  // hide overrides that for single objects.
  @MockitoBean
  private LayoutAclService                   aclService;

  // This mock and the ones below are registered in the Spring context of the two loaded classes
  // and are never stubbed here, so any call on them returns Mockito's default values.
  @MockitoBean
  private NavigationService                  navigationService;

  @MockitoBean
  private NavigationLayoutService            navigationLayoutService;

  @MockitoBean
  private LayoutDraftService                 layoutDraftService;

  @MockitoBean
  private ApplicationCodeService             applicationCodeService;

  @MockitoBean
  private ApplicationSettingsService         applicationSettingsService;

  // The real service under test, built by Spring with the mocks above wired in.
  @Autowired
  private LayoutDescriptionService           descriptionService;

  // Set by storedPage. dynamic sends its storage id as the section id of every flexible position.
  private Container                          flexSection;

  // Holds applications 1, 2 and 3. Tests change these children directly to set a height or a
  // class, or to hide one of them.
  private Container                          firstColumn;

  // Holds application 4 only, so moving 4 out leaves this column empty.
  private Container                          secondColumn;

  // Set by storedPage. grid sends its storage id as the section id of every grid position.
  private Container                          gridSection;

  // Holds application 5, which makes row 1 column 1 a taken cell.
  private Container                          firstGridCell;

  // Empty in the stored page, so grid(1, 2) is the free cell the grid tests move into.
  private Container                          secondGridCell;

  // Spans two columns, so it answers row 2 column 1, and row 2 column 2 counts as covered by its
  // span.
  private Container                          wideGridCell;

  // Set only by storedSite. It is the outer left sidebar cell that holds application c.
  private Container                          outerLeftCell;

  // The stubs are lenient because many tests never reach them. MockitoExtension's strict stubbing
  // would otherwise fail those tests for unused stubs.
  @BeforeEach
  public void setUp() {
    // Grants access to every object for USER. A later stub that hide makes for one exact object
    // takes priority for that object only, because Mockito uses the most recent matching stub.
    lenient().when(aclService.hasAccessPermission(any(), eq(USER))).thenReturn(true);
    // Every object gets the same layout id, so nothing here depends on which object is asked
    // about.
    lenient().when(layoutService.getId(any())).thenReturn("layout/Test");
  }

  @Test
  public void aDynamicIndexCountsFromOneAndTheResultNamesThePathOfTheMovedWindow() throws Exception {
    // A fresh page: column one holds 1, 2, 3, column two holds 4, and the grid cells hold 5,
    // nothing, and nothing.
    Page stored = storedPage();

    // Column 1 with index 1 means the top of the first column, so 3 is lifted out and put ahead of
    // 1 and 2.
    PlacedLayout placed = movePage(stored, "3", dynamic(1, 1, null, null));

    // Index 1 is the top of the column
    assertEquals(List.of("3", "1", "2"), ids(column(placed.layout(), 0)));

    // The path reads root child 0 (the page layout container), section 0 (the flexible one),
    // column 0, then position 0 at the top.
    assertEquals(List.of(0, 0, 0, 0), placed.path());
  }

  @Test
  public void beforeAndAfterNameAnApplicationOfTheTargetColumn() throws Exception {
    // After the last application of the column
    assertEquals(List.of("2", "3", "1"),
                 ids(column(movePage(storedPage(), "1", dynamic(1, null, null, "3")).layout(), 0)));

    // Before an application of the first column, leaving the second column empty
    PlacedLayout placed = movePage(storedPage(), "4", dynamic(1, null, "2", null));

    // Before 2 means between 1 and 2, so 4 lands at position 1 in the first column.
    assertEquals(List.of("1", "4", "2", "3"), ids(column(placed.layout(), 0)));
    // The second column survives its only occupant moving out; it is now empty, not dropped.
    assertEquals(List.of(), ids(column(placed.layout(), 1)));
    // Same section and column as the first test, but position 1, because 4 now sits after 1.
    assertEquals(List.of(0, 0, 0, 1), placed.path());
  }

  @Test
  public void withoutIndexTheApplicationGoesLastAndOneMoreThanTheCountIsTheEnd() throws Exception {
    // No index puts the application last
    assertEquals(List.of("4", "1"), ids(column(movePage(storedPage(), "1", dynamic(2, null, null, null)).layout(), 1)));

    // Putting in one more than the count is the end as well
    assertEquals(List.of("1", "2", "3", "4"),
                 ids(column(movePage(storedPage(), "4", dynamic(1, 4, null, null)).layout(), 0)));

    // Counting stops one past the number of occupants
    Page stored = storedPage();

    // The first column holds 1, 2 and 3, so index 4 is the end and index 5 is past it. Only one
    // step beyond the count is accepted.
    assertEquals("value is not accepted for position",
                 refused(() -> movePage(stored, "4", dynamic(1, 5, null, null))));

    // Indexes count from one, so zero is refused.
    assertEquals("value is not accepted for position",
                 refused(() -> movePage(stored, "4", dynamic(1, 0, null, null))));
  }

  @Test
  public void aPositionNotOfTheSectionsKindIsRefused() {
    Page stored = storedPage();
    // The ids are read after storedPage has run, because the builder reassigns flexSection and
    // gridSection. The lambdas below then capture these local copies.
    String flexId = flexSection.getStorageId();
    String gridId = gridSection.getStorageId();

    // No position at all
    assertEquals("value is not accepted for position", refused(() -> movePage(stored, "1", null)));

    // A column without a section
    assertEquals("value is not accepted for position",
                 refused(() -> movePage(stored,
                                        "1",
                                        new ApplicationPosition(null, null, 1, null, null, null, null))));

    // A section and a container at once
    assertEquals("value is not accepted for position",
                 refused(() -> movePage(stored,
                                        "1",
                                        new ApplicationPosition(flexId, "12", 1, null, null, null, null))));

    // A flexible section takes no row
    assertEquals("value is not accepted for position",
                 refused(() -> movePage(stored,
                                        "1",
                                        new ApplicationPosition(flexId, null, 1, 1, null, null, null))));

    // A flexible section needs a column
    assertEquals("value is not accepted for position",
                 refused(() -> movePage(stored,
                                        "1",
                                        new ApplicationPosition(flexId, null, null, null, null, null, null))));

    // A column the template does not offer
    assertEquals("value is not accepted for position",
                 refused(() -> movePage(stored, "1", dynamic(3, null, null, null))));

    // Columns count from one as well. The flexible section has two columns, so 0 and 3 are both
    // out of range.
    assertEquals("value is not accepted for position",
                 refused(() -> movePage(stored, "1", dynamic(0, null, null, null))));

    // A position naming two placements at once
    assertEquals("value is not accepted for position",
                 refused(() -> movePage(stored, "1", dynamic(1, 1, "2", null))));

    // An index with a neighbour, or before and after together, name two placements, and each pair
    // is refused.
    assertEquals("value is not accepted for position",
                 refused(() -> movePage(stored, "1", dynamic(1, null, "2", "3"))));

    // A grid cell names no index, and needs a row
    assertEquals("value is not accepted for position",
                 refused(() -> movePage(stored,
                                        "1",
                                        new ApplicationPosition(gridId, null, 1, 1, 1, null, null))));

    // A grid position needs both a row and a column; the previous case gave an index instead, and
    // this one omits the row.
    assertEquals("value is not accepted for position",
                 refused(() -> movePage(stored,
                                        "1",
                                        new ApplicationPosition(gridId, null, 1, null, null, null, null))));

    // A row or column beyond what the grid template declares
    assertEquals("value is not accepted for position", refused(() -> movePage(stored, "1", grid(3, 1))));

    // The grid declares two rows and two columns, so row 3 or column 3 is beyond it.
    assertEquals("value is not accepted for position", refused(() -> movePage(stored, "1", grid(1, 3))));

    // A section the page never had
    assertEquals("does not exist: section",
                 notFound(() -> movePage(stored,
                                         "1",
                                         new ApplicationPosition("99", null, 1, null, null, null, null))));

    // A container the page never had
    assertEquals("does not exist: container",
                 notFound(() -> movePage(stored,
                                         "1",
                                         new ApplicationPosition(null, "99", null, null, null, null, null))));
  }

  @Test
  public void aNeighbourOutsideTheColumnOrTheMovedApplicationItselfCannotBePlacedThere() {
    // All four cases below use one stored page, and each one is expected to fail.
    Page stored = storedPage();

    // Application 2 sits in the first column
    assertEquals("cannot be placed there", refused(() -> movePage(stored, "1", dynamic(2, null, "2", null))));

    // An application cannot drop beside itself
    assertEquals("cannot be placed there", refused(() -> movePage(stored, "1", dynamic(1, null, "1", null))));

    // A neighbour the page never had
    assertEquals("does not exist: application", notFound(() -> movePage(stored, "1", dynamic(1, null, "99", null))));

    // A blank anchor is a missing value, not an application id
    assertEquals("value is not accepted for position", refused(() -> movePage(stored, "1", dynamic(1, null, " ", null))));
  }

  @Test
  public void aGridCellHoldsOneApplicationAndIsNamedByTheRowAndColumnTheReadAnswers() throws Exception {
    // Application 1 is given a height first, so the test can check whether the height is carried
    // into the grid cell.
    Page stored = storedPage();

    // The height of the moved window is not carried into the grid cell
    ((Application) firstColumn.getChildren().get(0)).setHeight("300px");

    // Row one column two is the second cell
    PlacedLayout placed = movePage(stored, "1", grid(1, 2));

    // Section 1 is the grid. Its child 1 is secondGridCell, the cell that row 1 column 2 names.
    LayoutModel cell = sections(placed.layout()).get(1).getChildren().get(1);
    assertEquals(List.of("1"), ids(cell));
    // The moved window's own height of 300px is expected to be cleared once it sits in a grid
    // cell.
    assertNull(cell.getChildren().get(0).getHeight());

    // The first column now holds the two applications left behind in it
    assertEquals(List.of("2", "3"), ids(column(placed.layout(), 0)));

    // Root child 0, section 1 (the grid), cell 1, then position 0 inside that cell.
    assertEquals(List.of(0, 1, 1, 0), placed.path());

    // Row two column one is the wide third cell
    assertEquals(List.of("1"), ids(sections(movePage(stored, "1", grid(2, 1)).layout()).get(1).getChildren().get(2)));

    // Moving 5 onto its own cell is accepted, not refused as taken, because the occupant is the
    // moved application itself.
    assertEquals(List.of("5"), ids(sections(movePage(stored, "5", grid(1, 1)).layout()).get(1).getChildren().get(0)));
  }

  @Test
  public void aTakenCellIsRefusedAndAPositionCoveredByASpanCannotBePlaced() {
    // One stored page for both refusals, and later a check that it was not altered.
    Page stored = storedPage();

    // The first cell holds application 5
    assertEquals("cell already taken", refused(() -> movePage(stored, "1", grid(1, 1))));

    // Row two column two is covered by the span of the wide cell
    assertEquals("cannot be placed there", refused(() -> movePage(stored, "1", grid(2, 2))));

    // And the taken cell still names its occupant
    assertEquals(List.of("5"), ids(new LayoutModel(firstGridCell)));
  }

  // This test covers an application that exists in the column but that the caller has no access
  // to.
  @Test
  public void aWindowTheCallerCannotSeeKeepsItsPlaceAndCannotBeAddressed() throws Exception {
    // Application 2 is hidden from the caller right after the page is built.
    Page stored = storedPage();

    // Application 2 is there but the caller has no access to it
    hide(firstColumn.getChildren().get(1));

    // Its place keeps counting: index 1 is still the top of the column
    assertEquals(List.of("3", "1", "2"),
                 ids(column(movePage(stored, "3", dynamic(1, 1, null, null)).layout(), 0)));

    // With 1 lifted out, the expected result keeps the hidden 2 at the top and puts 1 after 3.
    assertEquals(List.of("2", "3", "1"),
                 ids(column(movePage(stored, "1", dynamic(1, 2, null, null)).layout(), 0)));

    // It cannot be moved, removed, or reached by a neighbour
    assertEquals("does not exist: application", notFound(() -> movePage(stored, "2", dynamic(2, null, null, null))));

    // A hidden window answers like an unknown one, whether it is moved, removed or used as a
    // neighbour.
    assertEquals("does not exist: application", notFound(() -> removePage(stored, "2")));

    assertEquals("does not exist: application", notFound(() -> movePage(stored, "1", dynamic(1, null, "2", null))));

    // And it is left in the tree, not cast out of it
    assertEquals(List.of("2", "3"), ids(column(removePage(stored, "1"), 0)));
  }

  @Test
  public void aGridCellHoldingAWindowTheCallerCannotSeeIsTaken() {
    // The grid cell that is free in the stored page receives an application the caller cannot see.
    Page stored = storedPage();

    // The new application is added straight into secondGridCell before it is hidden.
    Application hidden = application("6");
    secondGridCell.getChildren().add(hidden);
    hide(hidden);

    // secondGridCell looks empty to the caller, yet its hidden occupant still makes row 1 column 2
    // taken.
    assertEquals("cell already taken", refused(() -> movePage(stored, "1", grid(1, 2))));
  }

  @Test
  public void aContainerIdIsRefusedAsAnApplicationIdAndAnUnknownOneDoesNotExist() {
    // Container ids are passed where an application id is expected, along with a blank id and an
    // unknown one.
    Page stored = storedPage();

    // A container id is not an application id
    assertEquals("value is not accepted for application_id",
                 refused(() -> movePage(stored, flexSection.getStorageId(), dynamic(1, null, null, null))));

    // A grid cell's id is refused the same way as a section's, whether the call is a move or a
    // removal.
    assertEquals("value is not accepted for application_id",
                 refused(() -> removePage(stored, firstGridCell.getStorageId())));

    // A blank id is a missing value
    assertEquals("value is not accepted for application_id", refused(() -> removePage(stored, " ")));

    // An id the page does not hold is unknown
    assertEquals("does not exist: application", notFound(() -> removePage(stored, "99")));
  }

  @Test
  public void aRemovalLeavesItsColumnAndCellInPlace() throws Exception {
    // Application 4 was the second column's only occupant
    LayoutModel page = removePage(storedPage(), "4");

    // The flexible section still has two columns after its second column loses its only
    // application.
    assertEquals(2, sections(page).get(0).getChildren().size());
    assertEquals(List.of(), ids(column(page, 1)));

    // Removing 5 empties the first grid cell of the stored page.
    LayoutModel grid = sections(removePage(storedPage(), "5")).get(1);

    // The grid keeps all three cells; the first one is merely emptied.
    assertEquals(3, grid.getChildren().size());
    assertEquals(List.of(), ids(grid.getChildren().get(0)));
  }

  @Test
  public void aPlacedApplicationIsBuiltFromTheCatalogInstance() throws Exception {
    // The catalog entry returned for instance id 10, which supplies the content id and the title
    // of the new window.
    PortletInstance instance = new PortletInstance();
    instance.setId(10L);
    instance.setContentId("layout/Links");
    instance.setName("Links");
    // The stub matches these exact arguments only, including the locale and the flag true. Any
    // other call returns null.
    when(portletInstanceService.getPortletInstance(10L, USER, Locale.ENGLISH, true)).thenReturn(instance);

    Page stored = storedPage();

    // Index 1 is the top of the second column
    PlacedLayout placed = descriptionService.toPlacedPage(new ApplicationToPlace(10L, null),
                                                          dynamic(2, 1, null, null),
                                                          stored,
                                                          USER,
                                                          Locale.ENGLISH);

    // The new window is expected at the top of the second column.
    LayoutModel window = column(placed.layout(), 1).getChildren().get(0);
    assertEquals("layout/Links", window.getContentId());
    assertEquals("Links", window.getTitle());
    // The application 4 follows the new one
    assertEquals("4", column(placed.layout(), 1).getChildren().get(1).getStorageId());
    // Section 0, column 1, position 0: the new window sits ahead of 4.
    assertEquals(List.of(0, 0, 1, 0), placed.path());
  }

  @Test
  public void aPlacementIsCheckedBeforeTheCatalogIsRead() throws Exception {
    // Three placements that should each be refused before any catalog lookup happens.
    Page stored = storedPage();

    // No application at all
    assertEquals("value is not accepted for application",
                 refused(() -> placePage(stored, null, dynamic(1, null, null, null))));

    // Neither an instance id nor a usable content id
    assertEquals("value is not accepted for application",
                 refused(() -> placePage(stored, new ApplicationToPlace(null, " "), dynamic(1, null, null, null))));

    // A taken cell is refused before the instance is resolved
    assertEquals("cell already taken", refused(() -> placePage(stored, new ApplicationToPlace(10L, null), grid(1, 1))));

    // Nothing reached the catalog
    verify(portletInstanceService, never()).getPortletInstance(anyLong(), any(), any(), anyBoolean());
  }

  @Test
  public void everyVisibleApplicationIsSavedWithoutItsGeneratedTokens() throws Exception {
    // Application 2 is given a class list that mixes generated tokens with one class of its own.
    Page stored = storedPage();

    // Only the class that is not generated is kept
    ((Application) firstColumn.getChildren().get(1)).setCssClass("brtr-4 mt-n2 my-class");

    // Moving 4 to the end gives 1, 2, 3, 4, so child 1 is application 2. Of its classes only
    // my-class is expected back.
    assertEquals("my-class",
                 column(movePage(stored, "4", dynamic(1, null, null, null)).layout(), 0).getChildren().get(1).getCssClass());
  }

  @Test
  public void aSidebarTakesAnIndexOrANeighbour() throws Exception {
    // A fresh site tree: c sits in the outer left sidebar, a and b in the top banner, and the
    // bottom banner has one empty column.
    PortalConfig site = storedSite();

    // The outer left sidebar holds c
    LayoutModel after = descriptionService.toMovedSite("a",
                                                       container(outerLeftCell.getStorageId(),
                                                                 null,
                                                                 null,
                                                                 "c"),
                                                       site,
                                                       false,
                                                       USER)
                                       .layout();

    // The application lands after c
    assertEquals(List.of("c", "a"), ids(after.getChildren().get(0).getChildren().get(0)));

    // The top banner column a came from is left empty
    assertEquals(List.of(), ids(topCellOf(after, 0)));

    // Index 1 is the top of the sidebar
    LayoutModel first = descriptionService.toMovedSite("b",
                                                       container(outerLeftCell.getStorageId(), 1, null, null),
                                                       site,
                                                       false,
                                                       USER)
                                          .layout();

    // Root child 0 is the outer left sidebar and its child 0 is the cell. Index 1 puts b ahead of
    // c.
    assertEquals(List.of("b", "c"), ids(first.getChildren().get(0).getChildren().get(0)));
  }

  @Test
  public void aColumnOfATopbarOrABottomBarHoldsOneApplication() throws Exception {
    PortalConfig site = storedSite();
    // findContainer walks the tree depth first, so the top banner is met before the bottom one and
    // occurrence 0 is the top.
    String topId = findContainer(site.getPortalLayout(), "Banner", 0).getStorageId();
    String bottomId = findContainer(site.getPortalLayout(), "Banner", 1).getStorageId();

    // c moves from the outer left sidebar into the column of the bottom banner
    PlacedLayout placed = descriptionService.toMovedSite("c",
                                                         bannerColumn(bottomId, 1),
                                                         site,
                                                         false,
                                                         USER);

    // Root child 1 is the middle body, its child 2 is the bottom banner, then column 0 of that
    // banner.
    assertEquals(List.of("c"),
                 ids(placed.layout().getChildren().get(1).getChildren().get(2).getChildren().get(0)));

    // The sidebar c came from is left empty
    assertEquals(List.of(), ids(placed.layout().getChildren().get(0).getChildren().get(0)));

    // Middle body, bottom banner, column 0, and position 0 for c inside that column.
    assertEquals(List.of(1, 2, 0, 0), placed.path());

    // Moving a onto its own column leaves the top banner unchanged
    LayoutModel intoTop = descriptionService.toMovedSite("a", bannerColumn(topId, 1), site, false, USER).layout();

    // a is the only occupant of its column, so moving it onto that column leaves a and b where
    // they were.
    assertEquals(List.of("a"), ids(topCellOf(intoTop, 0)));
    assertEquals(List.of("b"), ids(topCellOf(intoTop, 1)));

    // Column two holds b
    assertEquals("cell already taken",
                 refused(() -> descriptionService.toMovedSite("a", bannerColumn(topId, 2), site, false, USER)));

    // Column one holds a
    assertEquals("cell already taken",
                 refused(() -> descriptionService.toMovedSite("c", bannerColumn(topId, 1), site, false, USER)));

    // The top banner has only two columns
    final String message = "value is not accepted for position";

    // The top banner has two columns, so column 3 is past the end and column 0 is below the first.
    assertEquals(message, refused(() -> descriptionService.toMovedSite("c", bannerColumn(topId, 3), site, false, USER)));
    assertEquals(message, refused(() -> descriptionService.toMovedSite("c", bannerColumn(topId, 0), site, false, USER)));

    // A banner needs a column, and a banner column takes neither an index, a
    // neighbour nor a row
    assertEquals(message,
                 refused(() -> descriptionService.toMovedSite("c", container(topId, null, null, null), site, false, USER)));
    // A banner column given an index is refused.
    assertEquals(message, refused(() -> descriptionService.toMovedSite("c",
                                                                       new ApplicationPosition(null, bottomId, 1, null, 1, null, null),
                                                                       site,
                                                                       false,
                                                                       USER)));
    // A banner column given a before neighbour is refused.
    assertEquals(message, refused(() -> descriptionService.toMovedSite("c",
                                                                       new ApplicationPosition(null, bottomId, 1, null, null, "a", null),
                                                                       site,
                                                                       false,
                                                                       USER)));
    // A banner column given an after neighbour is refused.
    assertEquals(message, refused(() -> descriptionService.toMovedSite("c",
                                                                       new ApplicationPosition(null, bottomId, 1, null, null, null, "a"),
                                                                       site,
                                                                       false,
                                                                       USER)));
    // A banner column given a row is refused, like the index and neighbours above.
    assertEquals(message, refused(() -> descriptionService.toMovedSite("c",
                                                                       new ApplicationPosition(null, bottomId, 1, 1, null, null, null),
                                                                       site,
                                                                       false,
                                                                       USER)));
  }

  @Test
  public void anApplicationAloneInAColumnMovesWithItsColumn() throws Exception {
    // A fresh site for the column moving cases.
    PortalConfig site = storedSite();
    // The top banner, found first in depth-first order.
    Container top = findContainer(site.getPortalLayout(), "Banner", 0);
    // The bottom banner, the second container with this template.
    Container bottom = findContainer(site.getPortalLayout(), "Banner", 1);
    // The top banner's first column, which holds a.
    Container firstTop = (Container) top.getChildren().get(0);
    // The top banner's second column, which holds b.
    Container secondTop = (Container) top.getChildren().get(1);

    // The top banner gains an empty third column
    Container thirdTop = container("BannerCell", null);
    // Added to the live top banner, so the site passed below already has three columns on top.
    top.getChildren().add(thirdTop);

    // Its first column carries classes and a width of its own
    firstTop.setCssClass("hidden-sm-and-down");
    // The classes and width given to a's column here let the test show that they travel with the
    // column.
    firstTop.setWidth("fit-content");

    // The only application of a column moves together with its column
    Container bottomColumn = (Container) bottom.getChildren().get(0);

    // Column 3 is the new empty one. Since a is alone in column 1, the whole column is expected to
    // move.
    PlacedLayout inSection = descriptionService.toMovedSite("a",
                                                            bannerColumn(top.getStorageId(), 3),
                                                            site,
                                                            false,
                                                            USER);

    // Middle body child 0 is the top banner; these are its columns after the move.
    List<LayoutModel> columns = inSection.layout().getChildren().get(1).getChildren().get(0).getChildren();

    // The first and third columns trade places: the empty third column takes slot 0, and a's
    // column takes slot 2.
    assertEquals(List.of(thirdTop.getStorageId(), secondTop.getStorageId(), firstTop.getStorageId()),
                 columns.stream().map(LayoutModel::getStorageId).toList());

    // The moved column keeps its classes and width
    assertEquals("hidden-sm-and-down", columns.get(2).getCssClass());
    // The width of a's column is kept too, along with its classes.
    assertEquals("fit-content", columns.get(2).getWidth());
    assertEquals(List.of("a"), ids(columns.get(2)));

    // Middle body, top banner, column 2, then position 0 for a.
    assertEquals(List.of(1, 0, 2, 0), inSection.path());

    // Into another banner the column moves as well, and the empty target column
    // takes its place
    PlacedLayout across = descriptionService.toMovedSite("a",
                                                         bannerColumn(bottom.getStorageId(), 1),
                                                         site,
                                                         false,
                                                         USER);

    // The middle body again, this time after a moves across into the bottom banner.
    LayoutModel middle = across.layout().getChildren().get(1);

    // Across banners the two columns also swap: the bottom banner's empty column takes a's old
    // slot in the top banner.
    assertEquals(List.of(bottomColumn.getStorageId(), secondTop.getStorageId(), thirdTop.getStorageId()),
                 middle.getChildren().get(0).getChildren().stream().map(LayoutModel::getStorageId).toList());

    // The bottom banner now holds a's original column, with its storage id kept.
    assertEquals(List.of(firstTop.getStorageId()),
                 middle.getChildren().get(2).getChildren().stream().map(LayoutModel::getStorageId).toList());

    // The moved column keeps its classes and a
    assertEquals("hidden-sm-and-down", middle.getChildren().get(2).getChildren().get(0).getCssClass());
    assertEquals(List.of("a"), ids(middle.getChildren().get(2).getChildren().get(0)));

    // Middle body, bottom banner, column 0, and position 0 for a.
    assertEquals(List.of(1, 2, 0, 0), across.path());
  }

  @Test
  public void anApplicationSharingItsColumnMovesAlone() throws Exception {
    // Another fresh site, this time for a column that a shares.
    PortalConfig site = storedSite();
    // The top banner, first in depth-first order.
    Container top = findContainer(site.getPortalLayout(), "Banner", 0);
    // The bottom banner, second in depth-first order.
    Container bottom = findContainer(site.getPortalLayout(), "Banner", 1);
    // The top banner's first column, holding a.
    Container firstTop = (Container) top.getChildren().get(0);

    // A second occupant in a's column, so a no longer moves together with its column.
    firstTop.getChildren().add(application("s"));

    // A column that keeps another application stays where it is
    PlacedLayout moved = descriptionService.toMovedSite("a",
                                                        bannerColumn(bottom.getStorageId(), 1),
                                                        site,
                                                        false,
                                                        USER);

    // The middle body of the layout after a moves alone.
    LayoutModel middle = moved.layout().getChildren().get(1);

    // The top banner's first column keeps its id and stays in place, holding only s.
    assertEquals(firstTop.getStorageId(), middle.getChildren().get(0).getChildren().get(0).getStorageId());
    assertEquals(List.of("s"), ids(middle.getChildren().get(0).getChildren().get(0)));

    // a joins the column of the bottom banner
    assertEquals(List.of("a"), ids(middle.getChildren().get(2).getChildren().get(0)));
    // a sits inside the bottom banner's own column, which keeps its id; no column was swapped.
    assertEquals(((Container) bottom.getChildren().get(0)).getStorageId(),
                 middle.getChildren().get(2).getChildren().get(0).getStorageId());
  }

  @Test
  public void aColumnHoldingAnApplicationTheUserCannotSeeIsTaken() throws Exception {
    // A fresh site for the hidden occupant case.
    PortalConfig site = storedSite();
    // The bottom banner, second in depth-first order.
    Container bottom = findContainer(site.getPortalLayout(), "Banner", 1);

    // The column keeps an application the caller has no access to
    Application hidden = application("h");
    ((Container) bottom.getChildren().get(0)).getChildren().add(hidden);
    // The bottom banner's column now looks empty to the caller but is not.
    hide(hidden);

    // What is not shown still takes the column
    assertEquals("cell already taken",
                 refused(() -> descriptionService.toMovedSite("c",
                                                              bannerColumn(bottom.getStorageId(), 1),
                                                              site,
                                                              false,
                                                              USER)));
  }

  @Test
  public void columnsAreNumberedOverTheOnesTheUserCanSee() throws Exception {
    // A fresh site for checking how columns are numbered.
    PortalConfig site = storedSite();
    // The bottom banner, second in depth-first order.
    Container bottom = findContainer(site.getPortalLayout(), "Banner", 1);

    // A column hidden from the caller comes first
    Container hiddenColumn = container("BannerCell", null);
    // The bottom banner's original column, which is empty.
    Container visibleColumn = (Container) bottom.getChildren().get(0);
    // children replaces the bottom banner's list, putting the new hidden column ahead of the
    // visible one.
    children(bottom, hiddenColumn, visibleColumn);
    // The first column is hidden from the caller once the list is in place.
    hide(hiddenColumn);

    PlacedLayout placed = descriptionService.toMovedSite("c",
                                                         bannerColumn(bottom.getStorageId(), 1),
                                                         site,
                                                         false,
                                                         USER);

    // Column one is the first column the caller can see
    List<LayoutModel> columns = placed.layout().getChildren().get(1).getChildren().get(2).getChildren();

    // The hidden column stays first and stays empty. Column 1 was counted from the visible column
    // instead.
    assertEquals(List.of(), ids(columns.get(0)));
    // c lands in the visible column, the second slot of the list.
    assertEquals(List.of("c"), ids(columns.get(1)));

    // The caller sees one column only
    assertEquals("value is not accepted for position",
                 refused(() -> descriptionService.toMovedSite("c",
                                                              bannerColumn(bottom.getStorageId(), 2),
                                                              site,
                                                              false,
                                                              USER)));
  }

  @Test
  public void aCatalogApplicationIsPlacedInASiteContainer() throws Exception {
    // The catalog entry returned for instance id 10.
    PortletInstance instance = new PortletInstance();
    instance.setId(10L);
    instance.setContentId("layout/Links");
    instance.setName("Links");
    // Exact arguments again, so a different user, locale or flag would get null.
    when(portletInstanceService.getPortletInstance(10L, USER, Locale.ENGLISH, true)).thenReturn(instance);

    // A fresh site; its bottom banner column is still empty.
    PortalConfig site = storedSite();
    // The bottom banner, the second Banner found depth first.
    String bottomId = findContainer(site.getPortalLayout(), "Banner", 1).getStorageId();

    // The application lands in the column of the bottom banner
    PlacedLayout placed = descriptionService.toPlacedSite(new ApplicationToPlace(10L, null),
                                                          bannerColumn(bottomId, 1),
                                                          site,
                                                          false,
                                                          USER,
                                                          Locale.ENGLISH);

    // Root, middle body (child 1), bottom banner (child 2), its column, then the new window.
    LayoutModel window = placed.layout().getChildren().get(1).getChildren().get(2).getChildren().get(0).getChildren().get(0);
    assertEquals("layout/Links", window.getContentId());
    assertEquals("Links", window.getTitle());
    // The same path as a moved window gets in the bottom banner column.
    assertEquals(List.of(1, 2, 0, 0), placed.path());

    // A column already holding an application is taken
    String topId = findContainer(site.getPortalLayout(), "Banner", 0).getStorageId();
    // The top banner's first column holds a, so a catalog placement there is refused before any
    // window is built.
    assertEquals("cell already taken",
                 refused(() -> descriptionService.toPlacedSite(new ApplicationToPlace(10L, null),
                                                               bannerColumn(topId, 1),
                                                               site,
                                                               false,
                                                               USER,
                                                               Locale.ENGLISH)));
  }

  @Test
  public void aSitePositionNamesAContainerTheReadAnswers() {
    // A fresh site for checking which containers a position may name.
    PortalConfig site = storedSite();
    // The top banner, found first in depth-first order.
    String topId = findContainer(site.getPortalLayout(), "Banner", 0).getStorageId();

    // A container the site tree does not hold
    assertEquals("does not exist: container",
                 notFound(() -> descriptionService.toMovedSite("a",
                                                               container("99", null, null, null),
                                                               site,
                                                               false,
                                                               USER)));

    // A section the site tree does not hold
    assertEquals("does not exist: section",
                 notFound(() -> descriptionService.toMovedSite("a",
                                                               new ApplicationPosition("99", null, 1, null, null, null, null),
                                                               site,
                                                               false,
                                                               USER)));

    // A sidebar takes no column
    assertEquals("value is not accepted for position",
                 refused(() -> descriptionService.toMovedSite("a",
                                                              new ApplicationPosition(null,
                                                                                      outerLeftCell.getStorageId(),
                                                                                      1,
                                                                                      null,
                                                                                      null,
                                                                                      null,
                                                                                      null),
                                                              site,
                                                              false,
                                                              USER)));

    // A banner takes no index
    assertEquals("value is not accepted for position",
                 refused(() -> descriptionService.toMovedSite("a",
                                                              container(topId, 4, null, null),
                                                              site,
                                                              false,
                                                              USER)));
  }

  @Test
  public void anInnerSidebarBesideAnOuterOneIsNeitherAddressedNorChanged() throws Exception {
    // A fresh site; the inner left sidebar is empty until the next steps.
    PortalConfig site = storedSite();

    // An application in the inner left sidebar
    Container innerCell = findContainer(site.getPortalLayout(), "SidebarCell", 1);
    // An application added to the inner left sidebar, beside the outer one.
    innerCell.getChildren().add(application("i"));

    // It cannot be addressed
    assertEquals("does not exist: application",
                 notFound(() -> descriptionService.toRemovedSite("i", site, false, USER)));

    // Nor can its sidebar
    assertEquals("does not exist: container",
                 notFound(() -> descriptionService.toMovedSite("a",
                                                               container(innerCell.getStorageId(), null, null, null),
                                                               site,
                                                               false,
                                                               USER)));

    // Removing c leaves the inner sidebar as it was
    LayoutModel result = descriptionService.toRemovedSite("c", site, false, USER);

    // Root, middle body (child 1), center body (child 1), inner left sidebar (child 0), then its
    // cell.
    LayoutModel inner = result.getChildren().get(1).getChildren().get(1).getChildren().get(0).getChildren().get(0);

    // The inner sidebar still holds i after c is removed from the outer one.
    assertEquals(List.of("i"), ids(inner));
  }

  // Moves an existing window of the stored page for USER and returns the new layout together with
  // the path of the moved window.
  private PlacedLayout movePage(Page stored, String applicationId, ApplicationPosition position) throws Exception {
    return descriptionService.toMovedPage(applicationId, position, stored, USER);
  }

  // Places a catalog application on the stored page for USER, with the English locale that the
  // catalog stubs expect.
  private PlacedLayout placePage(Page stored,
                                 ApplicationToPlace application,
                                 ApplicationPosition position) throws Exception {
    // The locale must match the one in the getPortletInstance stubs, or the stub returns null.
    return descriptionService.toPlacedPage(application, position, stored, USER, Locale.ENGLISH);
  }

  // Removes a window from the stored page and returns only the resulting layout, since no window
  // was placed.
  private LayoutModel removePage(Page stored, String applicationId) throws Exception {
    return descriptionService.toRemovedPage(applicationId, stored, USER);
  }

  // Reads flexSection, so it only works after storedPage has run. Any argument may be null, which
  // lets tests leave out the index or the neighbours.
  private ApplicationPosition dynamic(Integer column, Integer index, String before, String after) {
    return new ApplicationPosition(flexSection.getStorageId(), null, column, null, index, before, after);
  }

  // Takes the row first, but ApplicationPosition takes the column before the row. grid(1, 2) means
  // row 1, column 2.
  private ApplicationPosition grid(int row, int column) {
    return new ApplicationPosition(gridSection.getStorageId(), null, column, row, null, null, null);
  }

  // Names a container rather than a section, with only a column. This is the form a banner column
  // takes.
  private ApplicationPosition bannerColumn(String containerId, int column) {
    return new ApplicationPosition(null, containerId, column, null, null, null, null);
  }

  // Names a container with an index or neighbours but no column. This is the form a sidebar takes.
  private ApplicationPosition container(String containerId, Integer index, String before, String after) {
    return new ApplicationPosition(null, containerId, null, null, index, before, after);
  }

  // Not lenient, so MockitoExtension's strict stubbing fails the test if the service never checks
  // access for this exact object.
  private void hide(ModelObject object) {
    // Matched on the exact object, so only this one is withdrawn; everything else keeps setUp's
    // answer of true.
    when(aclService.hasAccessPermission(object, USER)).thenReturn(false);
  }

  // Asserts that the call throws IllegalArgumentException and returns its message, so tests can
  // compare the reason for a refusal.
  private String refused(Executable call) {
    return assertThrows(IllegalArgumentException.class, call).getMessage();
  }

  // Asserts that the call throws ObjectNotFoundException and returns its message, which names what
  // does not exist.
  private String notFound(Executable call) {
    return assertThrows(ObjectNotFoundException.class, call).getMessage();
  }

  // A node with null children reads as empty, so a cell that was never filled compares equal to
  // List.of().
  private List<String> ids(LayoutModel cell) {
    return cell.getChildren() == null ? List.of() : cell.getChildren().stream().map(LayoutModel::getStorageId).toList();
  }

  // A page's child 0 is the page layout container, and its children are the sections.
  private List<LayoutModel> sections(LayoutModel page) {
    return page.getChildren().get(0).getChildren();
  }

  // Only the first section, the flexible one, has columns this helper reaches.
  private LayoutModel column(LayoutModel page, int index) {
    return sections(page).get(0).getChildren().get(index);
  }

  // Root child 1 is the middle body, whose child 0 is the top banner; index picks one of its
  // columns.
  private LayoutModel topCellOf(LayoutModel site, int index) {
    return site.getChildren().get(1).getChildren().get(0).getChildren().get(index);
  }

  /**
   * A page whose layout holds two sections. The first is a flexible one whose
   * two columns hold three applications and one; the second is a grid of three
   * cells, the first holding one application and the last spanning two columns.
   */
  private Page storedPage() {
    // Each call builds a new column and reassigns the field, so a test sees only the tree from its
    // latest storedPage call.
    firstColumn = container("CellContainer", "flex-cell grid-cell-colspan grid-cell-colspan-xl-6");
    children(firstColumn, application("1"), application("2"), application("3"));

    // The second column carries the same classes as the first.
    secondColumn = container("CellContainer", "flex-cell grid-cell-colspan grid-cell-colspan-xl-6");
    children(secondColumn, application("4"));

    // The flexible section, using FLEX_CLASS.
    flexSection = container("FlexContainer", FLEX_CLASS);
    children(flexSection, firstColumn, secondColumn);

    // The first grid cell, which receives application 5.
    firstGridCell = container("CellContainer", "grid-cell");
    children(firstGridCell, application("5"));
    secondGridCell = container("CellContainer", "grid-cell");
    // The colspan classes make this third cell span both grid columns.
    wideGridCell = container("CellContainer", "grid-cell grid-cell-colspan grid-cell-colspan-xl-2");

    // The grid section, using GRID_CLASS.
    gridSection = container("GridContainer", GRID_CLASS);
    children(gridSection, firstGridCell, secondGridCell, wideGridCell);

    // The page layout container, whose children are the two sections in order: flexible first,
    // grid second.
    Container parent = container("system:/groovy/portal/webui/container/UIPageLayout.gtmpl", null);
    children(parent, flexSection, gridSection);

    // The stored page, with the layout container as its only child.
    Page page = new Page("page");
    children(page, parent);
    return page;
  }

  /**
   * A site tree with an outer and an inner sidebar on each side, a top banner
   * of two columns holding a and b, and a bottom banner of one empty column.
   * The outer left sidebar holds c.
   */
  private PortalConfig storedSite() {
    // Holds c, and is the only sidebar cell the tests expect to be addressable.
    outerLeftCell = container("SidebarCell", null);
    children(outerLeftCell, application("c"));
    // The outer left sidebar, wrapping its one cell.
    Container outerLeft = container("Sidebar", null);
    children(outerLeft, outerLeftCell);

    // The inner left sidebar cell; it stays unnamed here, and tests find it again with
    // findContainer.
    Container innerLeftCell = container("SidebarCell", null);
    // The inner left sidebar, wrapping that cell.
    Container innerLeft = container("Sidebar", null);
    children(innerLeft, innerLeftCell);

    // The top banner's first column, holding a.
    Container topCell = container("BannerCell", null);
    children(topCell, application("a"));
    // The top banner's second column, holding b.
    Container secondTopCell = container("BannerCell", null);
    children(secondTopCell, application("b"));

    // The top banner, whose class marks it as the top section.
    Container top = container("Banner", "layout-banner-top-section");
    children(top, topCell, secondTopCell);

    // The bottom banner, with a single empty column.
    Container bottom = container("Banner", "layout-banner-bottom-section");
    children(bottom, container("BannerCell", null));

    // The page body sits between the inner sidebars
    Container center = container("SiteMiddleCenterBody", null);
    // The right inner sidebar is an empty Sidebar with no cell.
    children(center, innerLeft, new PageBody(), container("Sidebar", null));

    // The middle body holds the top banner, the center body and the bottom banner in that order,
    // which gives the child indexes 0, 1 and 2 used in the paths.
    Container middle = container("SiteMiddleBody", null);
    children(middle, top, center, bottom);

    // The site layout root.
    Container root = container("system:/groovy/portal/webui/container/UISiteLayout.gtmpl", null);
    // The outer left sidebar is child 0, the middle body child 1, and the outer right sidebar
    // child 2, an empty Sidebar.
    children(root, outerLeft, middle, container("Sidebar", null));

    // The stored site, whose layout is the root built above.
    PortalConfig site = new PortalConfig("portal", "test", "portal_5");
    site.setPortalLayout(root);
    return site;
  }

  // Returns the match at the given position in depth-first, parent-before-child order. An
  // occurrence past the number of matches throws IndexOutOfBoundsException.
  private Container findContainer(Container parent, String template, int occurrence) {
    List<Container> matches = new ArrayList<>();
    collectContainers(parent, template, matches);
    return matches.get(occurrence);
  }

  // Objects that are not Container instances are skipped, along with anything below them.
  private void collectContainers(ModelObject object, String template, List<Container> matches) {
    if (object instanceof Container container) {
      if (template.equals(container.getTemplate())) {
        matches.add(container);
      }
      // Guards against containers whose children were never set.
      if (container.getChildren() != null) {
        container.getChildren().forEach(child -> collectContainers(child, template, matches));
      }
    }
  }

  // Each container gets the next counter value as its storage id and an empty mutable list, so
  // tests can add children later.
  private Container container(String template, String cssClass) {
    Container container = new Container(String.valueOf(CONTAINER_IDS.incrementAndGet()));
    container.setTemplate(template);
    container.setCssClass(cssClass);
    container.setChildren(new ArrayList<>());
    return container;
  }

  // Builds a window whose storage id is also the id of its persistent state.
  private org.exoplatform.portal.config.model.Application application(String storageId) {
    org.exoplatform.portal.config.model.Application application =
                                                                new org.exoplatform.portal.config.model.Application(storageId);
    // The state is keyed by the same id the window carries.
    application.setState(new PersistentApplicationState(storageId));
    return application;
  }

  // Copies into an ArrayList because List.of is immutable, and later getChildren().add calls in
  // the tests need a list they can change.
  private void children(Container container, ModelObject... children) {
    container.setChildren(new ArrayList<>(List.of(children)));
  }

}
