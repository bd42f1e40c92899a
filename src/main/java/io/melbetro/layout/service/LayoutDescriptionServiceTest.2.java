package io.melbetro.layout.service;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyInt;
import static org.mockito.ArgumentMatchers.argThat;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import io.melbetro.layout.constant.LayoutVersion;
import io.melbetro.layout.constant.SectionType;
import io.melbetro.layout.model.ApplicationDescription;
import io.melbetro.layout.model.CellDescription;
import io.melbetro.layout.model.LayoutModel;
import io.melbetro.layout.model.SectionDescription;
import io.melbetro.layout.model.SiteSummary;
import java.util.List;

import org.exoplatform.commons.exception.ObjectNotFoundException;
import org.exoplatform.portal.config.model.Application;
import org.exoplatform.portal.config.model.Container;
import org.exoplatform.portal.config.model.Page;
import org.exoplatform.portal.config.model.PersistentApplicationState;
import org.exoplatform.portal.config.model.PortalConfig;
import org.exoplatform.portal.mop.SiteType;
import org.exoplatform.portal.mop.service.LayoutService;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.mockito.junit.jupiter.MockitoExtension;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.context.bean.override.mockito.MockitoBean;

@SpringBootTest(classes = { LayoutDescriptionService.class, LayoutStylingService.class })
@ExtendWith(MockitoExtension.class)
public class LayoutDescriptionServiceTest {

  // @MockitoBean mocks are reset after each test, so every test sets up its own stubs.
  @MockitoBean
  private LayoutService                layoutService;

  // Access stubs are keyed on the very Application or Container instance placed in the stored
  // page, together with the user "john".
  @MockitoBean
  private LayoutAclService             aclService;

  @Autowired
  private LayoutDescriptionService     descriptionService;

  // Hidden content is pinned: a kept section or cell keeps it, and any write that would drop it,
  // narrow it or reuse its slot is refused with a message saying what to keep.
  @Test
  public void keptSectionKeepsItsCellsAndHiddenWindowsStayPinnedOrRefuseTheCall() throws Exception {
    Container section = flexSection("7", "8");
    Container hiddenCell = (Container) section.getChildren().get(1);
    Application hidden = (Application) hiddenCell.getChildren().get(0);
    // the second column holds a window the user cannot see: keeping the
    // section keeps that window in its column, before the shown one
    when(aclService.hasAccessPermission(hidden, "john")).thenReturn(false);
    // Only the id is set, so the window is matched to the stored one by storage id alone.
    ApplicationDescription shown = new ApplicationDescription("8", null, null, null, null, null, null, null, null);
    // One inner list per column, in column order; the three lists match the three columns.
    SectionDescription kept = new SectionDescription(section.getStorageId(),
                                                     SectionType.DYNAMIC,
                                                     3,
                                                     null,
                                                     List.of(List.of(), List.of(shown), List.of()),
                                                     null,
                                                     null,
                                                     null);
    LayoutModel result = toPageLayout(List.of(kept), storedPage(section));
    // The path is page, editor parent, section.
    LayoutModel written = result.getChildren().get(0).getChildren().get(0);
    // The same storage id shows that the section is updated in place and not recreated.
    assertEquals(section.getStorageId(), written.getStorageId());
    // The column holding the hidden window keeps its stored id as well.
    assertEquals(hiddenCell.getStorageId(), written.getChildren().get(1).getStorageId());
    List<LayoutModel> column = written.getChildren().get(1).getChildren();
    assertEquals(2, column.size());
    assertEquals("7", column.get(0).getStorageId());
    assertEquals("8", column.get(1).getStorageId());
    // the first column was answered empty and stays empty
    assertTrue(written.getChildren().get(0).getChildren().isEmpty());

    // narrowing the section holding a hidden window is refused, and the
    // refusal names the section and its column count to keep
    section = flexSection("7", "8");
    hidden = (Application) ((Container) section.getChildren().get(1)).getChildren().get(0);
    when(aclService.hasAccessPermission(hidden, "john")).thenReturn(false);
    SectionDescription narrowed = new SectionDescription(section.getStorageId(),
                                                         SectionType.DYNAMIC,
                                                         2,
                                                         null,
                                                         null,
                                                         null,
                                                         null,
                                                         null);
    // The count in the message is the stored one (3), not the 2 the caller asked for, so the
    // caller learns what to send back.
    String keepSection = String.format("not allowed: page holds elements you cannot see; keep section_id %s with %d columns; adjust it with move_layout_application, set_layout_styles and set_layout_visibility",
                                       section.getStorageId(),
                                       3);
    assertPageRefused(IllegalAccessException.class, keepSection, List.of(narrowed), storedPage(section));
    // leaving the section out means removing it, which is refused the same way
    assertPageRefused(IllegalAccessException.class, keepSection, List.of(), storedPage(section));
    // a stored dynamic section cannot be sent back as a grid
    assertPageRefused(IllegalArgumentException.class,
                      "value is not accepted for section_id",
                      List.of(new SectionDescription(section.getStorageId(),
                                                    SectionType.GRID,
                                                    1,
                                                    1,
                                                    null,
                                                    null,
                                                    null,
                                                    null)),
                      storedPage(section));
    // naming the hidden window in a new section reports it as missing
    assertPageRefused(ObjectNotFoundException.class,
                      "does not exist: application",
                      List.of(dynamic(1,
                                      List.of(List.of(new ApplicationDescription("7", null, null, null, null, null, null, null, null)))))
                                                                                                                                         ,
                      storedPage(section));
    // a hidden cell as well: the refusal names nothing to keep
    when(aclService.hasAccessPermission(section.getChildren().get(0), "john")).thenReturn(false);
    // With a cell itself hidden there is no section or column count to offer, so the message
    // carries no keep clause.
    assertPageRefused(IllegalAccessException.class,
                      "not allowed: page holds elements you cannot see; adjust it with move_layout_application, set_layout_styles and set_layout_visibility",
                      List.of(kept),
                      storedPage(section));
    // a grid cell holding a hidden window cannot receive another window,
    // and dropping it is refused with the cell to keep
    Container grid = container("GridContainer",
                               "d-flex flex-column d-md-grid grid-cols grid-cols-xl-2 grid-rows grid-rows-xl-1");
    Container pinnedCell = cell("grid-cell");
    Application pinned = application("9", null, null);
    children(pinnedCell, pinned);
    children(grid, pinnedCell, cell("grid-cell"));
    when(aclService.hasAccessPermission(pinned, "john")).thenReturn(false);
    SectionDescription taken = grid(2, 1, new CellDescription(pinnedCell.getStorageId(),
                                                              Integer.valueOf(1),
                                                              Integer.valueOf(1),
                                                              null,
                                                              null,
                                                              shown));
    // Only the window is sent into the cell holding the hidden window, and that is rejected as an
    // argument error rather than an access error.
    assertPageRefused(IllegalArgumentException.class, "cell already taken", List.of(taken), storedPage(grid));
    // A grid sent with no cells would drop the cell holding the hidden window; the refusal names
    // that cell instead of a section.
    assertPageRefused(IllegalAccessException.class,
                      String.format("not allowed: page holds elements you cannot see; keep cell_id %s; adjust it with move_layout_application, set_layout_styles and set_layout_visibility",
                                    pinnedCell.getStorageId()),
                      List.of(grid(2, 1)),
                      storedPage(grid));
    // keeping the cell without content keeps its hidden window
    SectionDescription keptCell = grid(2, 1, new CellDescription(pinnedCell.getStorageId(),
                                                                 Integer.valueOf(1),
                                                                 Integer.valueOf(1),
                                                                 null,
                                                                 null,
                                                                 null));
    // Content left null means "keep what is there", not "empty the cell".
    LayoutModel gridResult = toPageLayout(List.of(keptCell), storedPage(grid));
    // The path is page, editor parent, grid section, cell.
    LayoutModel writtenCell = gridResult.getChildren().get(0).getChildren().get(0).getChildren().get(0);
    assertEquals(pinnedCell.getStorageId(), writtenCell.getStorageId());
    assertEquals("9", writtenCell.getChildren().get(0).getStorageId());
  }

  // Hidden windows keep their relative stored order and stay ahead of the shown ones however those
  // are reordered.
  @Test
  public void hiddenWindowsOfOneColumnKeepTheirStoredOrder() throws Exception {
    // A single cell spanning all 12 tracks at xl, so the section has exactly one column.
    String cellClass = "flex-cell grid-cell-colspan grid-cell-colspan-xl-12 grid-cell-rowspan grid-cell-rowspan-xl-1";
    Container section = container("FlexContainer",
                                  "d-flex flex-column d-md-grid layout-sticky-application grid-cols grid-cols-md-12 grid-cols-lg-12 grid-cols-xl-12");
    Container column = cell(cellClass);
    Application firstHidden = application("9", null, null);
    Application secondHidden = application("8", null, null);
    // two hidden windows sit at the top of the column; the shown ones are
    // reordered and the hidden ones stay first, in their stored order
    children(column,
             firstHidden,
             secondHidden,
             application("5", null, null),
             application("6", null, null));
    children(section, column);
    when(aclService.hasAccessPermission(firstHidden, "john")).thenReturn(false);
    when(aclService.hasAccessPermission(secondHidden, "john")).thenReturn(false);
    SectionDescription kept = new SectionDescription(section.getStorageId(),
                                                     SectionType.DYNAMIC,
                                                     1,
                                                     null,
                                                     List.of(List.of(new ApplicationDescription("6", null, null, null, null, null, null, null, null),
                                                                     new ApplicationDescription("5",
                                                                                                null,
                                                                                                null,
                                                                                                null,
                                                                                                null,
                                                                                                null,
                                                                                                null,
                                                                                                null,
                                                                                                null))),
                                                     null,
                                                     null,
                                                     null);
    LayoutModel result = toPageLayout(List.of(kept), storedPage(section));
    LayoutModel written = result.getChildren().get(0).getChildren().get(0).getChildren().get(0);
    // The description lists 6 before 5, and the result follows it for the shown windows, while 9
    // and 8 keep their stored places ahead of them.
    assertEquals(List.of("9", "8", "6", "5"), written.getChildren().stream().map(LayoutModel::getStorageId).toList());
  }

  // A stored dynamic section read and written back unchanged keeps each cell's width and its
  // sticky class; only a change in column count resets the widths.
  @Test
  public void keptDynamicSectionKeepsItsColumnWidthsAndItsStickyChoice() throws Exception {
    // a stored dynamic section with unequal columns, read and written back
    Container section = container("FlexContainer",
                                  "d-flex flex-column d-md-grid grid-cols grid-cols-md-12 grid-cols-lg-12 grid-cols-xl-12");
    // The two stored widths add up to the section's 12 tracks: 8 + 4 = 12.
    String wide = "flex-cell grid-cell-colspan grid-cell-colspan-md-8 grid-cell-colspan-lg-8 grid-cell-colspan-xl-8 grid-cell-rowspan grid-cell-rowspan-md-1 grid-cell-rowspan-lg-1 grid-cell-rowspan-xl-1";
    String narrow = "flex-cell grid-cell-colspan grid-cell-colspan-md-4 grid-cell-colspan-lg-4 grid-cell-colspan-xl-4 grid-cell-rowspan grid-cell-rowspan-md-1 grid-cell-rowspan-lg-1 grid-cell-rowspan-xl-1";
    children(section, cell(wide), cell(narrow));
    // Reading first and sending the result back checks that the read and write sides agree on the
    // same stored classes.
    SectionDescription read = descriptionService.toPageDescription(storedPage(section), "portal::test::home", LayoutVersion.DRAFT)
                                                .sections()
                                                .get(0);
    // The column count is derived from the two stored cells.
    assertEquals(2, read.columns());

    LayoutModel result = toPageLayout(List.of(read), storedPage(section));
    // each cell keeps its own widths
    LayoutModel written = result.getChildren().get(0).getChildren().get(0);
    assertEquals("d-flex flex-column d-md-grid grid-cols grid-cols-md-12 grid-cols-lg-12 grid-cols-xl-12",
                 written.getCssClass());
    assertEquals(wide, written.getChildren().get(0).getCssClass());
    assertEquals(narrow, written.getChildren().get(1).getCssClass());

    // a new dynamic section is sticky and splits the width evenly
    LayoutModel fresh = toPageLayout(List.of(dynamic(2, null)), storedPage()).getChildren().get(0).getChildren().get(0);
    assertEquals("d-flex flex-column d-md-grid layout-sticky-application grid-cols grid-cols-md-12 grid-cols-lg-12 grid-cols-xl-12",
                 fresh.getCssClass());
    // Two fresh columns over 12 tracks give 12 / 2 = 6 each.
    assertEquals(6, descriptionService.breakpointValue(fresh.getChildren().get(0).getCssClass(), "grid-cell-colspan"));

    // widening a kept sticky section keeps its classes and splits the width
    // in three
    Container stickySection = container("FlexContainer",
                                        "d-flex flex-column d-md-grid layout-sticky-application grid-cols grid-cols-md-12 grid-cols-lg-12 grid-cols-xl-12 hidden-sm-and-down");
    children(stickySection, cell(wide), cell(narrow));
    SectionDescription widened = new SectionDescription(stickySection.getStorageId(),
                                                        SectionType.DYNAMIC,
                                                        3,
                                                        null,
                                                        null,
                                                        null,
                                                        null,
                                                        null);
    LayoutModel keptSticky = toPageLayout(List.of(widened), storedPage(stickySection)).getChildren().get(0).getChildren().get(0);
    assertEquals("d-flex flex-column d-md-grid layout-sticky-application grid-cols grid-cols-md-12 grid-cols-lg-12 grid-cols-xl-12 hidden-sm-and-down",
                 keptSticky.getCssClass());
    assertEquals(3, keptSticky.getChildren().size());
    // Widening to three columns drops the stored 8/4 split and shares the 12 tracks evenly: 12 / 3
    // = 4 per cell.
    assertEquals(4, descriptionService.breakpointValue(keptSticky.getChildren().get(0).getCssClass(), "grid-cell-colspan"));

    // a kept section that was not sticky stays so
    Container emptySection = container("FlexContainer",
                                       "d-flex flex-column d-md-grid grid-cols grid-cols-md-12 grid-cols-lg-12 grid-cols-xl-12");
    // The stored section has no cells at all, yet one column is asked for.
    SectionDescription keptEmpty = new SectionDescription(emptySection.getStorageId(),
                                                          SectionType.DYNAMIC,
                                                          1,
                                                          null,
                                                          null,
                                                          null,
                                                          null,
                                                          null);
    LayoutModel stillNotSticky = toPageLayout(List.of(keptEmpty), storedPage(emptySection)).getChildren().get(0).getChildren().get(0);
    assertEquals("d-flex flex-column d-md-grid grid-cols grid-cols-md-12 grid-cols-lg-12 grid-cols-xl-12",
                 stillNotSticky.getCssClass());
    // One cell is created to match the single requested column.
    assertEquals(1, stillNotSticky.getChildren().size());
  }

  // A window named again by id keeps both its storage id and its persistent state, so a page write
  // does not replace it with new content.
  @Test
  public void aPageWriteKeepsTheKeptWindowsIdsAndTheirPersistentState() throws Exception {
    // Only this description's type, columns and content are reused below; its null section id is
    // never written on its own.
    SectionDescription kept = new SectionDescription(null,
                                                     SectionType.DYNAMIC,
                                                     3,
                                                     null,
                                                     List.of(List.of(new ApplicationDescription("1", null, null, null, null, null, null, null, null)),
                                                             List.of(),
                                                             List.of()),
                                                     null,
                                                     null,
                                                     null);
    // the stored page holding that window
    Container section = flexSection("1", "2");

    // the kept window keeps its id and its persistent state
    SectionDescription keptAgain = new SectionDescription(section.getStorageId(),
                                                          kept.type(),
                                                          kept.columns(),
                                                          null,
                                                          kept.columnsContent(),
                                                          null,
                                                          null,
                                                          null);
    LayoutModel later = toPageLayout(List.of(keptAgain), storedPage(section));
    // The path is page, editor parent, section, first column, first window.
    LayoutModel keptWindow = later.getChildren().get(0).getChildren().get(0).getChildren().get(0).getChildren().get(0);
    assertEquals("1", keptWindow.getStorageId());
    // After converting back with toPage, the kept window must still carry a persistent state,
    // which ties the write to the stored window rather than to fresh content.
    Application persistent = (Application) ((Container) ((Container) ((Container) later.toPage()
                                                                                       .getChildren()
                                                                                       .get(0)).getChildren()
                                                                                               .get(0)).getChildren()
                                                                                                       .get(0)).getChildren()
                                                                                                               .get(0);
    assertTrue(persistent.getState() instanceof PersistentApplicationState);
  }

  // Every write leaves the page with the editor's UIPageLayout parent first; legacy containers are
  // replaced or emptied of moved content, and hidden content still blocks removal.
  @Test
  public void emptySectionsEmptyThePageAndAPageWithoutTheEditorsParentIsRebuilt() throws Exception {
    // a legacy page answered with no section becomes one empty editor parent
    Container legacy = container("system:/groovy/portal/webui/container/UIContainer.gtmpl", null);
    children(legacy, application("9", null, null));
    Page stored = new Page("page");
    children(stored, legacy);
    // No sections asked for, and the only window is not hidden, so the legacy container and its
    // window go away.
    LayoutModel result = toPageLayout(List.of(), stored);
    assertEquals(1, result.getChildren().size());
    assertEquals("system:/groovy/portal/webui/container/UIPageLayout.gtmpl", result.getChildren().get(0).getTemplate());
    assertTrue(result.getChildren().get(0).getChildren().isEmpty());

    // the same page placing the window is rebuilt into the one parent the
    // editor renders
    stored = new Page("page");
    legacy = container("system:/groovy/portal/webui/container/UIContainer.gtmpl", null);
    children(legacy, application("9", null, null));
    children(stored, legacy);
    SectionDescription placed = dynamic(1,
                                        List.of(List.of(new ApplicationDescription("9", null, null, null, null, null, null, null, null))));
    LayoutModel rebuilt = toPageLayout(List.of(placed), stored);
    assertEquals("9",
                 rebuilt.getChildren()
                        .get(0)
                        .getChildren()
                        .get(0)
                        .getChildren()
                        .get(0)
                        .getChildren()
                        .get(0)
                        .getStorageId());
    // the legacy container is gone
    assertEquals(1, rebuilt.getChildren().size());

    // a page whose first container already carries the editor's template is
    // filled in place; its other container stays, without the moved window
    stored = new Page("page");
    Container footer = container("system:/groovy/portal/webui/container/UIContainer.gtmpl", null);
    children(footer, application("9", null, null));
    Container parent = container("system:/groovy/portal/webui/container/UIPageLayout.gtmpl", null);
    // The editor parent comes first and the legacy footer second; the order matters because only
    // the first container is taken as the editor's parent.
    children(stored, parent, footer);
    LayoutModel moved = toPageLayout(List.of(placed), stored);
    assertEquals(2, moved.getChildren().size());
    assertEquals("9",
                 moved.getChildren()
                      .get(0)
                      .getChildren()
                      .get(0)
                      .getChildren()
                      .get(0)
                      .getChildren()
                      .get(0)
                      .getStorageId());
    // The footer survives but loses window 9, which now lives in the editor's section.
    assertTrue(moved.getChildren().get(1).getChildren().isEmpty());

    // sections kept from another container move into the editor's parent,
    // and the container they left stays with its other content
    stored = new Page("page");
    Container section = flexSection("1", "2");
    Container gridCell = cell("grid-cell");
    Container legacyGrid = container("GridContainer",
                                     "d-flex flex-column d-md-grid grid-cols grid-cols-xl-1 grid-rows grid-rows-xl-1");
    children(legacyGrid, gridCell);
    footer = container("system:/groovy/portal/webui/container/UIContainer.gtmpl", null);
    children(footer, section, legacyGrid);
    // The editor parent starts empty; both kept sections live in the footer.
    children(stored, container("system:/groovy/portal/webui/container/UIPageLayout.gtmpl", null), footer);
    SectionDescription keptSection = new SectionDescription(section.getStorageId(),
                                                            SectionType.DYNAMIC,
                                                            3,
                                                            null,
                                                            null,
                                                            null,
                                                            null,
                                                            null);
    // Only the cell is named by id; the assertion below checks where that cell ends up, not the
    // grid container around it.
    SectionDescription keptCell = grid(1, 1, new CellDescription(gridCell.getStorageId(), 1, 1, null, null, null));
    LayoutModel movedContainers = toPageLayout(List.of(keptSection, keptCell), stored);
    List<LayoutModel> sections = movedContainers.getChildren().get(0).getChildren();
    assertEquals(section.getStorageId(), sections.get(0).getStorageId());
    assertEquals(gridCell.getStorageId(), sections.get(1).getChildren().get(0).getStorageId());
    // The footer keeps a single child, and that child is empty once its content has moved.
    assertEquals(1, movedContainers.getChildren().get(1).getChildren().size());
    assertTrue(movedContainers.getChildren().get(1).getChildren().get(0).getChildren().isEmpty());

    // emptying a legacy page that holds a hidden window is refused
    stored = new Page("page");
    legacy = container("system:/groovy/portal/webui/container/UIContainer.gtmpl", null);
    Application hidden = application("9", null, null);
    children(legacy, hidden);
    children(stored, legacy);
    when(aclService.hasAccessPermission(hidden, "john")).thenReturn(false);
    assertPageRefused(IllegalAccessException.class,
                      "not allowed: page holds elements you cannot see; adjust it with move_layout_application, set_layout_styles and set_layout_visibility",
                      List.of(),
                      stored);

    // a parent mixing an editor section holding a hidden window with another
    // container: dropping the section is refused, keeping it writes the page
    // back without the other container
    Container editorSection = flexSection("7", "8");
    Application hiddenInSection = (Application) ((Container) editorSection.getChildren().get(1)).getChildren().get(0);
    when(aclService.hasAccessPermission(hiddenInSection, "john")).thenReturn(false);
    Container foreign = container("system:/groovy/portal/webui/container/UIContainer.gtmpl", null);
    Container mixedParent = container("system:/groovy/portal/webui/container/UIPageLayout.gtmpl", null);
    children(mixedParent, editorSection, foreign);
    Page mixed = new Page("page");
    children(mixed, mixedParent);
    // A parent mixing an editor section with a foreign container is reported as not editor
    // compatible.
    assertFalse(descriptionService.toPageDescription(mixed, "portal::test::home", LayoutVersion.DRAFT).editorCompatible());
    assertPageRefused(IllegalAccessException.class,
                      String.format("not allowed: page holds elements you cannot see; keep section_id %s with %d columns; adjust it with move_layout_application, set_layout_styles and set_layout_visibility",
                                    editorSection.getStorageId(),
                                    3),
                      List.of(),
                      mixed);
    SectionDescription keptEditorSection = new SectionDescription(editorSection.getStorageId(),
                                                                  SectionType.DYNAMIC,
                                                                  3,
                                                                  null,
                                                                  null,
                                                                  null,
                                                                  null,
                                                                  null);
    LayoutModel resent = toPageLayout(List.of(keptEditorSection), mixed);
    // Sending the section back writes the parent with that section only; the foreign container is
    // dropped.
    assertEquals(1, resent.getChildren().get(0).getChildren().size());
    assertEquals("7",
                 resent.getChildren().get(0).getChildren().get(0).getChildren().get(1).getChildren().get(0).getStorageId());
  }

  // Only portal sites the user can view are listed, sorted by display order.
  @Test
  public void sitesAreThePortalSitesWithoutAKeyword() {
    PortalConfig visible = new PortalConfig("portal", "visible", "portal_1");
    visible.setLabel("Visible");
    visible.setDisplayOrder(2);
    PortalConfig forbidden = new PortalConfig("portal", "forbidden", "portal_2");
    PortalConfig first = new PortalConfig("portal", "first", "portal_3");
    first.setDisplayOrder(1);
    PortalConfig alpha = new PortalConfig("portal", "alpha", "portal_4");
    alpha.setLabel("Alpha");
    alpha.setDisplayOrder(2);
    // The sites come back deliberately out of order, so the assertion below can only pass if the
    // service sorts them itself.
    when(layoutService.getSites(argThat(filter -> filter != null && filter.getSiteType() == SiteType.PORTAL)))
                                                                                                                 .thenReturn(List.of(visible, forbidden, alpha, first));
    // The catch-all stub must come first: Mockito lets the later, narrower stub win for the
    // forbidden site's key, and swapping the two lines would make every site viewable.
    when(aclService.canViewSite(any(), eq("john"))).thenReturn(true);
    when(aclService.canViewSite(forbidden.getSiteKey(), "john")).thenReturn(false);
    // The keyword is blank, not empty, so this also checks that whitespace counts as no keyword.
    List<SiteSummary> sites = descriptionService.describeSites("john", " ");
    // Display orders are first=1, alpha=2, visible=2, and forbidden is filtered out, so the list
    // reads first, alpha, visible; the tie at 2 puts "Alpha" before "Visible".
    assertEquals(List.of("first", "alpha", "visible"), sites.stream().map(SiteSummary::name).toList());
    assertEquals("Visible", sites.get(2).label());
    // The type is the site type in lower case, as given to PortalConfig.
    assertEquals("portal", sites.get(0).type());
    // a blank keyword lists the portal sites, not the site names
    verify(layoutService).getSites(argThat(filter -> filter != null && filter.getSiteType() == SiteType.PORTAL));
    // A blank keyword must not fall back to the name search.
    verify(layoutService, never()).getSiteNames(any(), anyInt(), anyInt());
  }

}
