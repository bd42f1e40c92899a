package io.melbetro.layout.service;

import io.melbetro.layout.constant.StylingDestination;
import io.melbetro.layout.model.ApplicationPosition;
import io.melbetro.layout.model.GridGeometry;
import io.melbetro.layout.model.LayoutModel;
import io.melbetro.layout.model.PlacedLayout;
import io.melbetro.layout.model.PlacementSlot;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;
import org.exoplatform.commons.exception.ObjectNotFoundException;

/**
 * Indexes the target layout into the container model, validates the target
 * position against it, and applies the structural mutation plus the styling
 * change needed by the destination change.<br>
 * The model is mutated in place. Instances are stateful and not thread-safe.
 */
public class LayoutPlacementAssembler {

  /** Messages of the validation exceptions. */
  public static final String POSITION_NOT_ACCEPTED      = "value is not accepted for position";

  public static final String CANNOT_BE_PLACED           = "cannot be placed there";

  public static final String CELL_TAKEN                 = "cell already taken";

  public static final String SECTION_NOT_FOUND          = "does not exist: section";

  public static final String CONTAINER_NOT_FOUND        = "does not exist: container";

  public static final String APPLICATION_NOT_FOUND      = "does not exist: application";

  public static final String APPLICATION_ID_NOT_ACCEPTED = "value is not accepted for application_id";

  /** The model being mutated. Returned as the updated layout. */
  private final LayoutModel                    root;

  /** Storage ids of the hidden containers, skipped by {@link #children}. */
  private final Set<String>                    hiddenIds;

  private final LayoutStylingService           stylingService;

  private final LayoutDescriptionService       descriptionService;

  // flex section id -> its section model
  private final Map<String, LayoutModel>       dynamicSections   = new HashMap<>();

  private final Map<String, GridGeometry>      gridSections      = new HashMap<>();

  private final Map<String, List<LayoutModel>> siteContainers    = new HashMap<>();

  // storageIds of the BANNER containers, a subset of 'siteContainers'
  private final Set<String>                    banners           = new HashSet<>();

  // banner cell -> its banner, used to swap columns
  private final Map<LayoutModel, LayoutModel>  bannerOf          = new IdentityHashMap<>();

  private final Map<String, LayoutModel>       applications      = new HashMap<>();

  private final Map<String, LayoutModel>       cellOf            = new HashMap<>();

  private final Map<String, StylingDestination> destinationOf    = new HashMap<>();

  private final Set<String>                    containerIds     = new HashSet<>();

  public LayoutPlacementAssembler(LayoutModel root, boolean site, Set<String> hiddenIds,
                                  LayoutStylingService stylingService, LayoutDescriptionService descriptionService) {
    this.root = root;
    this.hiddenIds = hiddenIds;
    this.stylingService = stylingService;
    this.descriptionService = descriptionService;
    indexContainerIds(root);
    if (site) {
      indexSite();
    } else {
      indexPage();
    }
  }

  /**
   * Moves an existing application to a needed position, and restyles it when
   * the destination changes.
   */
  public PlacedLayout move(String applicationId, ApplicationPosition position) throws ObjectNotFoundException {
    LayoutModel application = requireApplication(applicationId);
    PlacementSlot slot = resolve(position, application.getStorageId());
    LayoutModel source = cellOf.get(application.getStorageId());
    // A banner cell holding only this application (hidden children count too) and a banner-cell
    // target make the whole cell swap places with the target cell, so whatever the target cell
    // holds trades columns with it. Both cells keep the SITE_CONTAINER_APPLICATION destination, so
    // no restyle is needed.
    if (bannerOf.containsKey(source) && bannerOf.containsKey(slot.cell()) && storedChildren(source).size() == 1) {
      // the application is alone in a banner cell and it is moved to a banner
      // cell, so the two cells are swapped
      swapColumns(source, slot.cell());
      stripGeneratedTokens();
      return new PlacedLayout(root, pathOf(root, application));
    }
    StylingDestination from = destinationOf.get(application.getStorageId());
    // Detaching must come before inserting: detach filters by reference, so running it after a
    // move within the same cell would also drop the newly inserted entry. The slot was resolved
    // with the moved application already left out.
    detach(application);
    insert(slot, application);
    // Restyling happens only when the kind of destination changes, for example from a grid cell to
    // a flex column.
    if (from != slot.destination()) {
      restyle(application, slot.destination());
    }
    stripGeneratedTokens();
    return new PlacedLayout(root, pathOf(root, application));
  }

  /**
   * Places a new application at a needed position. The application is built by
   * {@code newApplication} <em>after</em> the position validation, then gets the
   * styling of its destination.
   */
  public PlacedLayout place(Supplier<LayoutModel> newApplication, ApplicationPosition position)
                                                                                                throws ObjectNotFoundException {
    PlacementSlot slot = resolve(position, null);
    // The supplier runs only after the position has been validated, so a rejected position never
    // builds an application.
    LayoutModel application = newApplication.get();
    insert(slot, application);
    stylingService.applyStyling(application, null, slot.destination(), false, false);
    stripGeneratedTokens();
    return new PlacedLayout(root, pathOf(root, application));
  }

  /** Removes an application and returns the resulting layout model. */
  public LayoutModel remove(String applicationId) throws ObjectNotFoundException {
    LayoutModel application = requireApplication(applicationId);
    detach(application);
    // Removing the entry from the index keeps stripGeneratedTokens from restyling the detached
    // application.
    applications.remove(application.getStorageId());
    stripGeneratedTokens();
    return root;
  }

  // ---- application lookup ----

  private LayoutModel requireApplication(String givenId) throws ObjectNotFoundException {
    String applicationId = StringUtils.trimToNull(givenId);
    // An id that belongs to a container is rejected as an argument error rather than reported as
    // not found. Blank ids count as absent.
    if (applicationId == null || containerIds.contains(applicationId)) {
      throw new IllegalArgumentException(APPLICATION_ID_NOT_ACCEPTED);
    }
    LayoutModel application = applications.get(applicationId);
    if (application == null) {
      throw new ObjectNotFoundException(APPLICATION_NOT_FOUND);
    }
    return application;
  }

  // ---- location validation & anchor resolution ----

  /**
   * Resolves a needed position to a cell and an anchor, validating it. Exactly
   * one of a section id and a container id is expected, and the id of a hidden
   * container stays unknown.
   */
  private PlacementSlot resolve(ApplicationPosition position, String movedId) throws ObjectNotFoundException {
    if (position == null) {
      throw new IllegalArgumentException(POSITION_NOT_ACCEPTED);
    }
    String sectionId = StringUtils.trimToNull(position.sectionId());
    String containerId = StringUtils.trimToNull(position.containerId());
    // Exactly one target is needed: both ids, or neither, are rejected.
    if ((sectionId != null) == (containerId != null)) {
      throw new IllegalArgumentException(POSITION_NOT_ACCEPTED);
    }
    return containerId != null ? containerSlot(containerId, position, movedId)
                               : sectionSlot(sectionId, position, movedId);
  }

  /** Site sidebar or banner target. */
  private PlacementSlot containerSlot(String containerId,
                                      ApplicationPosition position,
                                      String movedId) throws ObjectNotFoundException {
    List<LayoutModel> cells = siteContainers.get(containerId);
    if (cells == null) {
      throw new ObjectNotFoundException(CONTAINER_NOT_FOUND);
    }
    if (banners.contains(containerId)) {
      // A banner cell takes at most one application, and a cell already taken
      // rejects the change instead of replacing the item
      return bannerSlot(cells, position, movedId);
    }
    // Sidebars take only an order position (index, before or after), never grid coordinates.
    if (position.column() != null || position.row() != null) {
      throw new IllegalArgumentException(POSITION_NOT_ACCEPTED);
    }
    return orderedSlot(cells, position, movedId, StylingDestination.SITE_CONTAINER_APPLICATION);
  }

  private PlacementSlot bannerSlot(List<LayoutModel> cells, ApplicationPosition position, String movedId) {
    Integer column = position.column();
    if (cells.isEmpty()) {
      throw new IllegalArgumentException(CANNOT_BE_PLACED);
    }
    // A banner target takes only a 1-based column, counted over the visible BannerCell children.
    // For example, with 3 cells, column 3 is the last one and column 4 is rejected.
    if (position.row() != null || position.index() != null || position.before() != null || position.after() != null
        || column == null || column < 1 || column > cells.size()) {
      throw new IllegalArgumentException(POSITION_NOT_ACCEPTED);
    }
    LayoutModel cell = cells.get(column - 1);
    // Any stored application counts, hidden ones included. Containers (non-blank template) do not
    // count. The moved application itself is ignored, so it may target its own cell.
    boolean taken = storedChildren(cell).stream()
                                        .anyMatch(c -> StringUtils.isBlank(c.getTemplate()) && !StringUtils.equals(c.getStorageId(),
                                                                                                                   movedId));
    if (taken) {
      throw new IllegalArgumentException(CELL_TAKEN);
    }
    // A null anchor appends at the end of the cell.
    return new PlacementSlot(cell, null, StylingDestination.SITE_CONTAINER_APPLICATION);
  }

  private PlacementSlot sectionSlot(String sectionId, ApplicationPosition position, String movedId) throws ObjectNotFoundException {
    LayoutModel dynamicSection = dynamicSections.get(sectionId);
    GridGeometry gridSection = gridSections.get(sectionId);
    if (dynamicSection != null) {
      List<LayoutModel> columns = cells(dynamicSection);
      Integer column = position.column();
      // A flex section needs a 1-based column and no row. The order fields then apply inside that
      // one column.
      if (position.row() != null || column == null || column < 1 || column > columns.size()) {
        throw new IllegalArgumentException(POSITION_NOT_ACCEPTED);
      }
      return orderedSlot(List.of(columns.get(column - 1)), position, movedId, StylingDestination.APPLICATION);
    }
    if (gridSection != null) {
      return gridSlot(gridSection, position, movedId);
    }
    throw new ObjectNotFoundException(SECTION_NOT_FOUND);
  }

  /** A cell is referenced by the top-left anchor, rejecting the spanned ones. */
  private PlacementSlot gridSlot(GridGeometry section, ApplicationPosition position, String movedId) {
    Integer row = position.row();
    Integer column = position.column();
    // A grid target needs both a row and a column within the section bounds, and no order fields.
    if (position.index() != null || position.before() != null || position.after() != null || row == null || column == null
        || row < 1 || row > section.rows() || column < 1 || column > section.columns()) {
      throw new IllegalArgumentException(POSITION_NOT_ACCEPTED);
    }
    // Only top-left anchors are keyed, so a slot covered by a span is rejected. For example, a 2x2
    // cell anchored at 1:1 makes 1:2, 2:1 and 2:2 unplaceable.
    LayoutModel cell = section.anchors().get(cellKey(row, column));
    if (cell == null) {
      throw new IllegalArgumentException(CANNOT_BE_PLACED);
    }
    boolean taken = storedChildren(cell).stream()
                                        .anyMatch(c -> StringUtils.isBlank(c.getTemplate()) && !StringUtils.equals(c.getStorageId(),
                                                                                                                   movedId));
    if (taken) {
      throw new IllegalArgumentException(CELL_TAKEN);
    }
    return new PlacementSlot(cell, null, StylingDestination.GRID_CELL_APPLICATION);
  }

  /**
   * Resolves an {@code index} / {@code before} / {@code after} order position on
   * {@code cells}. The container is the LAST cell when no item follows the
   * insertion, which is how an index past the visible items reaches the end. The
   * moved application is left out of the visible items.
   */
  private PlacementSlot orderedSlot(List<LayoutModel> cells,
                                    ApplicationPosition position,
                                    String movedId,
                                    StylingDestination destination) throws ObjectNotFoundException {
    if (cells.isEmpty()) {
      throw new IllegalArgumentException(CANNOT_BE_PLACED);
    }
    // At most one of index, before and after may be given. When none is given, the application
    // goes to the end.
    long given = Stream.of(new Serializable[] { position.index(), position.before(), position.after() })
                       .filter(Objects::nonNull)
                       .count();
    if (given > 1) {
      throw new IllegalArgumentException(POSITION_NOT_ACCEPTED);
    }
    // Because the moved application is excluded, positions count as if it were already removed.
    // For example, with [A, B, C], moving A to index 3 gives [B, C] and index 3 = size + 1, which
    // means the end.
    List<LayoutModel> visible = cells.stream()
                                     .flatMap(cell -> visibleApplications(cell).stream())
                                     .filter(a -> !StringUtils.equals(a.getStorageId(), movedId))
                                     .toList();
    LayoutModel next;
    if (position.index() != null) {
      int index = position.index();
      // Valid indexes run from 1 to size + 1, and size + 1 appends.
      if (index < 1 || index > visible.size() + 1) {
        throw new IllegalArgumentException(POSITION_NOT_ACCEPTED);
      }
      next = index <= visible.size() ? visible.get(index - 1) : null;
    } else if (position.before() != null) {
      next = neighbour(position.before(), visible, movedId);
    } else if (position.after() != null) {
      int index = visible.indexOf(neighbour(position.after(), visible, movedId));
      // When the neighbour is the last visible item, next is null and the application goes to the
      // end.
      next = index + 1 < visible.size() ? visible.get(index + 1) : null;
    } else {
      next = null;
    }
    // The slot cell is the one that holds the following item, so the insertion lands right before
    // it.
    LayoutModel cell = next == null ? cells.get(cells.size() - 1) : cellOf.get(next.getStorageId());
    return new PlacementSlot(cell, next, destination);
  }

  /** Resolves a {@code before} / {@code after} neighbour, which must be displayed. */
  private LayoutModel neighbour(String givenId, List<LayoutModel> visible, String movedId) throws ObjectNotFoundException {
    String neighbourId = StringUtils.trimToNull(givenId);
    if (neighbourId == null) {
      throw new IllegalArgumentException(POSITION_NOT_ACCEPTED);
    }
    LayoutModel neighbour = applications.get(neighbourId);
    if (neighbour == null) {
      throw new ObjectNotFoundException(APPLICATION_NOT_FOUND);
    }
    // The neighbour must be among the visible items of the target cells. An application known
    // elsewhere, or the moved one, is rejected as not placeable, while an unknown id is reported
    // as not found.
    if (StringUtils.equals(neighbourId, movedId) || !visible.contains(neighbour)) {
      throw new IllegalArgumentException(CANNOT_BE_PLACED);
    }
    return neighbour;
  }

  // ---- mutation ----

  /** Inserts {@code application} into its slot, before the next item or at the end. */
  private void insert(PlacementSlot slot, LayoutModel application) {
    // The list is copied because storedChildren may return the model's own list or an immutable
    // empty one. The index is taken over the stored children, so hidden siblings keep their
    // places.
    List<LayoutModel> children = new ArrayList<>(storedChildren(slot.cell()));
    int index = slot.next() == null ? children.size() : children.indexOf(slot.next());
    children.add(index, application);
    slot.cell().setChildren(children);
  }

  /** Swaps the banner cells {@code source} and {@code target} within their banners. */
  private void swapColumns(LayoutModel source, LayoutModel target) {
    LayoutModel sourceBanner = bannerOf.get(source);
    LayoutModel targetBanner = bannerOf.get(target);
    List<LayoutModel> sourceColumns = new ArrayList<>(storedChildren(sourceBanner));
    int sourceIndex = indexOf(sourceColumns, source);
    if (sourceBanner == targetBanner) {
      int targetIndex = indexOf(sourceColumns, target);
      // Within one banner the two cells just trade positions. Applications travel with their
      // cells, so cellOf stays valid.
      sourceColumns.set(sourceIndex, target);
      sourceColumns.set(targetIndex, source);
      sourceBanner.setChildren(sourceColumns);
    } else {
      // The cells of two banners: each one takes the place of the other
      List<LayoutModel> targetColumns = new ArrayList<>(storedChildren(targetBanner));
      int targetIndex = indexOf(targetColumns, target);
      sourceColumns.set(sourceIndex, target);
      targetColumns.set(targetIndex, source);
      sourceBanner.setChildren(sourceColumns);
      targetBanner.setChildren(targetColumns);
    }
  }

  /**
   * Matching is by reference, consistent with the identity-keyed bannerOf. An absent element
   * throws IllegalStateException.
   */
  private int indexOf(List<LayoutModel> list, LayoutModel element) {
    for (int i = 0; i < list.size(); i++) {
      if (list.get(i) == element) {
        return i;
      }
    }
    throw new IllegalStateException(CANNOT_BE_PLACED);
  }

  /** Detaches the application from its cell. */
  private void detach(LayoutModel application) {
    LayoutModel cell = cellOf.get(application.getStorageId());
    // The result is a new mutable list that keeps the hidden children and drops only this
    // instance.
    cell.setChildren(storedChildren(cell).stream()
                                         .filter(child -> child != application)
                                         .collect(Collectors.toCollection(ArrayList::new)));
  }

  /** Applies the styling of the new destination onto the application. */
  private void restyle(LayoutModel application, StylingDestination to) {
    stylingService.applyStyling(application, descriptionService.toStyling(application, to), to, false, false);
  }

  /**
   * Re-applies the styling of each indexed application for its indexed
   * destination, once after the mutation.
   */
  private void stripGeneratedTokens() {
    // This covers only the indexed applications, with the destination recorded at indexing time.
    // Applications built by place are not in the index.
    applications.forEach((storageId, application) -> stylingService.applyStyling(application,
                                                                                  null,
                                                                                  destinationOf.get(storageId),
                                                                                  false,
                                                                                  false));
  }

  // ---- model indexing ----

  private void indexContainerIds(LayoutModel model) {
    // A hidden container is skipped along with its whole subtree, so its ids stay unknown.
    if (model == null || hiddenIds.contains(model.getStorageId())) {
      return;
    }
    // Nodes with a template and a storage id count as containers.
    if (StringUtils.isNotBlank(model.getTemplate()) && StringUtils.isNotBlank(model.getStorageId())) {
      containerIds.add(model.getStorageId());
    }
    children(model).forEach(this::indexContainerIds);
  }

  private void indexPage() {
    List<LayoutModel> sections = children(findSectionsParent(root));
    // If any section is neither a flex nor a grid container, nothing is indexed and every section
    // id is later not found.
    if (sections.stream().anyMatch(s -> !isTemplate(s, "FlexContainer") && !isTemplate(s, "GridContainer"))) {
      return;
    }
    for (LayoutModel section : sections) {
      // Sections without a storage id cannot be addressed, and their applications are never
      // indexed.
      if (StringUtils.isBlank(section.getStorageId())) {
        continue;
      }
      if (isTemplate(section, "FlexContainer")) {
        dynamicSections.put(section.getStorageId(), section);
        cells(section).forEach(cell -> visibleApplications(cell).forEach(a -> index(a, cell, StylingDestination.APPLICATION)));
      } else {
        gridSections.put(section.getStorageId(), gridSection(section));
      }
    }
  }

  /**
   * Computes the grid geometry of a section, used to map a needed position to a
   * cell later on.<br>
   * The cells are placed in children order, each one at the first free slot of a
   * cursor scanning the grid left to right, top to bottom. It skips a slot taken
   * by a spanning cell and jumps to the next line on crossing the right edge,
   * the cells being sized with {@code grid-cell-colspan} /
   * {@code grid-cell-rowspan}.
   */
  private GridGeometry gridSection(LayoutModel section) {
    // The cursor scan below works as in this example. A 2x3 grid holds cells A (2x2), B, C and D
    // (1x1). A is anchored at 1:1, B at 1:3, and C skips the taken slots 2:1 and 2:2 to land at
    // 2:3. D overflows with anchor 3:1, which the row range check never reaches.
    int rows = descriptionService.breakpointValue(section.getCssClass(), "grid-rows");
    int columns = descriptionService.breakpointValue(section.getCssClass(), "grid-cols");
    boolean[][] taken = new boolean[rows][columns];
    Map<String, LayoutModel> anchors = new HashMap<>();
    int rowIndex = 0;
    int colIndex = 0;
    for (LayoutModel cell : cells(section)) {
      int colSpan = descriptionService.breakpointValue(cell.getCssClass(), "grid-cell-colspan");
      int rowSpan = descriptionService.breakpointValue(cell.getCssClass(), "grid-cell-rowspan");
      // The row bound is tested first, so the scan never indexes past the last row.
      while (rowIndex < rows && taken[rowIndex][colIndex]) {
        if (++colIndex >= columns) {
          colIndex = 0;
          rowIndex++;
        }
      }
      // Spans are clipped at the grid edges.
      for (int r = rowIndex; r < Math.min(rows, rowIndex + rowSpan); r++) {
        for (int c = colIndex; c < Math.min(columns, colIndex + colSpan); c++) {
          taken[r][c] = true;
        }
      }
      anchors.put(cellKey(rowIndex + 1, colIndex + 1), cell);
      visibleApplications(cell).stream()
                               .findFirst()
                               .ifPresent(a -> index(a, cell, StylingDestination.GRID_CELL_APPLICATION));
      colIndex += colSpan;
      if (colIndex >= columns) {
        colIndex = 0;
        rowIndex++;
      }
    }
    return new GridGeometry(rows, columns, anchors);
  }

  private void indexSite() {
    List<LayoutModel> rootChildren = children(root);
    LayoutModel middle = rootChildren.stream().filter(c -> isTemplate(c, "SiteMiddleBody")).findFirst().orElse(null);
    List<LayoutModel> middleChildren = children(middle);
    LayoutModel center = null;
    for (LayoutModel child : middleChildren) {
      if (isTemplate(child, "Banner")) {
        // Only BannerCell children are columns. Hidden cells are excluded, which shifts the column
        // numbers.
        List<LayoutModel> cells = children(child).stream().filter(c -> isTemplate(c, "BannerCell")).toList();
        siteContainer(child.getStorageId(), cells);
        cells.forEach(cell -> bannerOf.put(cell, child));
        if (StringUtils.isNotBlank(child.getStorageId())) {
          banners.add(child.getStorageId());
        }
      } else if (isTemplate(child, "SiteMiddleCenterBody")) {
        center = child;
      }
    }
    List<LayoutModel> centerChildren = children(center);
    sidebar(sidebarAt(rootChildren, 0), sidebarAt(centerChildren, 0));
    sidebar(sidebarAt(rootChildren, 2), sidebarAt(centerChildren, 2));
  }

  private void sidebar(LayoutModel outer, LayoutModel inner) {
    LayoutModel outerCell = sidebarCell(outer);
    // Only one container is kept per side, and the outer sidebar's cell wins over the inner one.
    LayoutModel cell = outerCell != null ? outerCell : sidebarCell(inner);
    if (cell != null) {
      siteContainer(cell.getStorageId(), List.of(cell));
    }
  }

  private void siteContainer(String containerId, List<LayoutModel> cells) {
    if (StringUtils.isBlank(containerId)) {
      return;
    }
    siteContainers.put(containerId, cells);
    cells.forEach(cell -> visibleApplications(cell).forEach(a -> index(a, cell, StylingDestination.SITE_CONTAINER_APPLICATION)));
  }

  private void index(LayoutModel application, LayoutModel cell, StylingDestination destination) {
    // Applications without a storage id are never indexed, so they cannot be moved, removed or
    // used as neighbours.
    if (StringUtils.isNotBlank(application.getStorageId())) {
      applications.put(application.getStorageId(), application);
      cellOf.put(application.getStorageId(), cell);
      destinationOf.put(application.getStorageId(), destination);
    }
  }

  private LayoutModel findSectionsParent(LayoutModel layout) {
    List<LayoutModel> children = children(layout);
    if (children.isEmpty()) {
      return null;
    }
    // The search descends through first children only.
    if (isTemplate(children.get(0), "system:/groovy/portal/webui/container/UIPageLayout.gtmpl")) {
      return children.get(0);
    }
    return findSectionsParent(children.get(0));
  }

  private LayoutModel sidebarCell(LayoutModel sidebar) {
    return children(sidebar).stream().filter(c -> isTemplate(c, "SidebarCell")).findFirst().orElse(null);
  }

  private LayoutModel sidebarAt(List<LayoutModel> children, int index) {
    return children.size() > index && isTemplate(children.get(index), "Sidebar") ? children.get(index) : null;
  }

  private List<LayoutModel> cells(LayoutModel section) {
    return children(section).stream().filter(c -> isTemplate(c, "CellContainer")).toList();
  }

  /** The applications of a cell, the hidden ones excluded. */
  private List<LayoutModel> visibleApplications(LayoutModel cell) {
    return children(cell).stream().filter(c -> StringUtils.isBlank(c.getTemplate())).toList();
  }

  private boolean isTemplate(LayoutModel model, String template) {
    return model != null && StringUtils.equals(model.getTemplate(), template);
  }

  private String cellKey(int row, int column) {
    return row + ":" + column;
  }

  private List<LayoutModel> children(LayoutModel model) {
    // Hidden children are left out here, while storedChildren keeps them for mutations so they
    // survive setChildren.
    return model != null && model.getChildren() != null ? model.getChildren()
                                                               .stream()
                                                               .filter(c -> !hiddenIds.contains(c.getStorageId()))
                                                               .toList() : Collections.emptyList();
  }

  /** Direct children including the hidden ones. */
  private List<LayoutModel> storedChildren(LayoutModel model) {
    return model.getChildren() == null ? Collections.emptyList() : model.getChildren();
  }

  /** Tree indexes from {@code parent} to the {@code target} model, included. */
  private List<Integer> pathOf(LayoutModel parent, LayoutModel target) {
    // The indexes are positions in the stored children, hidden ones included, for example [1, 0,
    // 2]. The result is empty when the target is not found.
    List<LayoutModel> children = storedChildren(parent);
    for (int i = 0; i < children.size(); i++) {
      LayoutModel child = children.get(i);
      List<Integer> path = child == target ? new ArrayList<>() : pathOf(child, target);
      if (child == target || !path.isEmpty()) {
        path.add(0, i);
        return path;
      }
    }
    return new ArrayList<>();
  }

}
