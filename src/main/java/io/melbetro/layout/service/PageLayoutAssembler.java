/*
 * Rebuilds the root-level sections of a stored page layout tree from a list of section
 * descriptions, reusing stored sections, cells and applications by storage id or creating new
 * containers. assemble first indexes the stored tree into byId, parentOf, windows and
 * storedColumns, then validates counts and builds each section through section(). section() hands
 * off to dynamicCells for flex sections or gridCells for row-by-column grids; both place
 * applications through placeApplications and then put hidden applications back with restoreHidden.
 * Reused elements are detached from their stored parent and recorded in used, so each stored
 * element is placed at most once. The new sections are published only when every hidden
 * application was re-placed; the index maps and sets are filled but never cleared.
 */
package io.melbetro.layout.service;

import io.melbetro.layout.constant.SectionType;
import io.melbetro.layout.constant.StylingDestination;
import io.melbetro.layout.model.ApplicationDescription;
import io.melbetro.layout.model.CellDescription;
import io.melbetro.layout.model.ImageConsumption;
import io.melbetro.layout.model.LayoutModel;
import io.melbetro.layout.model.SectionDescription;
import io.melbetro.layout.model.StylingDescription;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.exoplatform.commons.exception.ObjectNotFoundException;

/**
 * Assembles the specified root-level sections onto a page layout's content
 * area. Pure model mutation: nothing is persisted here. Hidden
 * (visibility-restricted) applications must be re-placed; when they can't all
 * be re-included the operation is refused.
 */
public class PageLayoutAssembler {

  /**
   * Template that marks the sections parent; findSectionsParent matches it, and assemble creates a
   * container with it when no match is found.
   */
  public static final String SECTIONS_PARENT_TEMPLATE = "system:/groovy/portal/webui/container/UIPageLayout.gtmpl"; // NOSONAR

  /**
   * Section class written on a sticky dynamic section; the non-sticky variant below differs only
   * by the sticky token.
   */
  public static final String FLEX_SECTION_CLASS = "d-flex flex-column d-md-grid layout-sticky-application grid-cols grid-cols-md-12 grid-cols-lg-12 grid-cols-xl-12"; // NOSONAR

  public static final String FLEX_SECTION_CLASS_NOT_STICKY = "d-flex flex-column d-md-grid grid-cols grid-cols-md-12 grid-cols-lg-12 grid-cols-xl-12"; // NOSONAR

  /**
   * Whether a stored flex section keeps this token decides which of the two flex classes it gets
   * back.
   */
  public static final String STICKY_APPLICATION_TOKEN = "layout-sticky-application"; // NOSONAR

  public static final String GRID_SECTION_CLASS = "d-flex flex-column d-md-grid"; // NOSONAR

  public static final String FLEX_CELL_TOKEN = "flex-cell"; // NOSONAR

  public static final String GRID_CELL_TOKEN = "grid-cell"; // NOSONAR

  /**
   * appendBreakpoints writes the bare prefix followed by one suffixed token per breakpoint, in
   * this order.
   */
  public static final String[] BREAKPOINTS = { "md", "lg", "xl" }; // NOSONAR

  /**
   * Column counts a dynamic section may have, each a divisor of GRID_MAX, so the span 12 / columns
   * is exact: 4 columns give span 3, while 5 is refused.
   */
  public static final Set<Integer> DYNAMIC_COLUMNS = Set.of(1, 2, 3, 4, 6, 12); // NOSONAR

  /**
   * Upper bound for grid rows and columns, and the numerator of the dynamic cell span.
   */
  public static final int GRID_MAX = 12; // NOSONAR

  public static final int GRID_COLUMNS = 12; // NOSONAR

  public static final int MAX_SECTIONS = 20; // NOSONAR

  /**
   * Checked against the section count plus every application counted by applications().
   */
  public static final int MAX_ELEMENTS = 200; // NOSONAR

  /**
   * Applied to the title after trimming.
   */
  public static final int TITLE_MAX_LENGTH = 200; // NOSONAR

  /**
   * Suffix shared by all three hidden-element refusal messages.
   */
  public static final String HIDDEN_ELEMENTS_HINT =
                                                  "; adjust it with move_layout_application, set_layout_styles and set_layout_visibility"; // NOSONAR

  public static final String PAGE_LAYOUT_HIDDEN =
                                                "not allowed: page holds elements you cannot see" + HIDDEN_ELEMENTS_HINT; // NOSONAR

  /**
   * Formatted by hiddenRefusal with the storage id of the stored grid cell that holds an unplaced
   * hidden application.
   */
  public static final String KEEP_CELL_FORMAT =
                                              "not allowed: page holds elements you cannot see; keep cell_id %s" + HIDDEN_ELEMENTS_HINT; // NOSONAR

  /**
   * Formatted with the stored flex section id and its stored CellContainer count from
   * storedColumns.
   */
  public static final String KEEP_SECTION_FORMAT =
                                                 "not allowed: page holds elements you cannot see; keep section_id %s with %d columns"
                                                     + HIDDEN_ELEMENTS_HINT; // NOSONAR

  public static final String SECTIONS_NOT_ACCEPTED = "value is not accepted for sections"; // NOSONAR

  public static final String ELEMENTS_NOT_ACCEPTED = "value is not accepted for layout: more than 200 elements"; // NOSONAR

  public static final String TYPE_NOT_ACCEPTED = "value is not accepted for type"; // NOSONAR

  public static final String COLUMNS_NOT_ACCEPTED = "value is not accepted for columns"; // NOSONAR

  public static final String ROWS_NOT_ACCEPTED = "value is not accepted for rows"; // NOSONAR

  public static final String COLUMNS_CONTENT_NOT_ACCEPTED = "value is not accepted for columns_content"; // NOSONAR

  public static final String CELLS_NOT_ACCEPTED = "value is not accepted for cells"; // NOSONAR

  /**
   * Raised for two cells starting at the same grid slot and for an application aimed at a cell
   * that holds a hidden application.
   */
  public static final String CELL_TAKEN = "cell already taken"; // NOSONAR

  public static final String SECTION_NOT_FOUND = "does not exist: section"; // NOSONAR

  public static final String SECTION_ID_NOT_ACCEPTED = "value is not accepted for section_id"; // NOSONAR

  public static final String CELL_NOT_FOUND = "does not exist: cell"; // NOSONAR

  public static final String CELL_ID_NOT_ACCEPTED = "value is not accepted for cell_id"; // NOSONAR

  public static final String APPLICATION_NOT_FOUND = "does not exist: application"; // NOSONAR

  public static final String APPLICATION_ID_NOT_ACCEPTED = "value is not accepted for application_id"; // NOSONAR

  public static final String APPLICATIONS_NOT_ACCEPTED = "value is not accepted for applications"; // NOSONAR

  public static final String TITLE_NOT_ACCEPTED = "value is not accepted for title"; // NOSONAR

  public static final String DISPLAY_NOT_ACCEPTED = "value is not accepted for display"; // NOSONAR

  // the sticky token is matched at a whole-token boundary, never as a
  // CSS-class substring
  private static final Pattern STICKY_APPLICATION = Pattern.compile("(^| )" + Pattern.quote(STICKY_APPLICATION_TOKEN) + "(?= |$)"); // NOSONAR

  // the layout grammar tokens are matched as whole tokens, never as substrings
  private static final Pattern GRAMMAR_TOKENS =
                                              Pattern.compile("(^| )(d-flex|flex-column|d-md-grid|" + STICKY_APPLICATION_TOKEN + "|"
                                                  + FLEX_CELL_TOKEN + "|" + GRID_CELL_TOKEN + "|grid-cols(-(md|lg|xl)-\\d+)?|"
                                                  + "grid-rows(-(md|lg|xl)-\\d+)?|grid-cell-colspan(-(md|lg|xl)-\\d+)?|"
                                                  + "grid-cell-rowspan(-(md|lg|xl)-\\d+)?)(?= |$)"); // NOSONAR

  /**
   * Stored layout tree; it is mutated in place and returned by assemble.
   */
  private final LayoutModel root;

  /**
   * Storage ids of applications the caller cannot see, each mapped to its position among its
   * stored parent's children; they can't be named in a description and must be restored.
   */
  private final Map<String, Integer> hiddenWindows;

  private final LayoutStylingService stylingService;

  /**
   * Gives the stored styling of an element for a destination, merged with the requested styling in
   * applyStyling.
   */
  private final BiFunction<LayoutModel, StylingDestination, StylingDescription> storedStyling;

  /**
   * Builds a new application model from a description that has no applicationId.
   */
  private final Function<ApplicationDescription, LayoutModel> newApplication;

  private final ImageConsumption images;

  /**
   * Every node with a non-blank storage id, filled by index.
   */
  private final Map<String, LayoutModel> byId = new HashMap<>(); // NOSONAR

  /**
   * Stored parent of each indexed node except the root; it keeps the stored tree even after
   * detach, which is what restoreHidden and hiddenRefusal rely on.
   */
  private final Map<String, LayoutModel> parentOf = new HashMap<>(); // NOSONAR

  /**
   * Indexed nodes that have a parent, a blank template and null children; only these can be reused
   * by applicationId.
   */
  private final Set<String> windows = new HashSet<>(); // NOSONAR

  /**
   * For each stored FlexContainer, the count of its CellContainer children, used only in the
   * refusal message.
   */
  private final Map<String, Long> storedColumns = new HashMap<>(); // NOSONAR

  /**
   * Storage ids already claimed in this assembly; Set.add returns false on a second claim, which
   * is how a repeated id is refused.
   */
  private final Set<String> used = new HashSet<>(); // NOSONAR

  /**
   * Hidden ids already put back; it only receives keys of hiddenWindows.
   */
  private final Set<String> placedHidden = new HashSet<>(); // NOSONAR

  public PageLayoutAssembler(LayoutModel root,
                             Map<String, Integer> hiddenWindows,
                             LayoutStylingService stylingService,
                             BiFunction<LayoutModel, StylingDestination, StylingDescription> storedStyling,
                             Function<ApplicationDescription, LayoutModel> newApplication) {
    // Uses ImageConsumption.none() when no image consumption is given.
    this(root, hiddenWindows, stylingService, storedStyling, newApplication, ImageConsumption.none());
  }

  public PageLayoutAssembler(LayoutModel root,
                             Map<String, Integer> hiddenWindows,
                             LayoutStylingService stylingService,
                             BiFunction<LayoutModel, StylingDestination, StylingDescription> storedStyling,
                             Function<ApplicationDescription, LayoutModel> newApplication,
                             ImageConsumption images) {
    this.root = root;
    this.hiddenWindows = hiddenWindows;
    this.stylingService = stylingService;
    this.storedStyling = storedStyling;
    this.newApplication = newApplication;
    this.images = images;
  }

  /**
   * Assembles the specified root-level sections onto the sections parent. It
   * rebuilds the root-level section children (sections → cells →
   * applications). An application carrying settings or a
   * {@code ApplicationDescription.widgetCode} is refused.
   */
  public LayoutModel assemble(List<SectionDescription> sections) throws ObjectNotFoundException, IllegalAccessException {
    // Must run first: every lookup by storage id and every parent check reads the maps it fills.
    index(root, null);
    // A null list is treated as empty, which empties the sections parent, still subject to the
    // hidden-element check.
    List<SectionDescription> list = sections == null ? Collections.emptyList() : sections;
    // a null entry is refused, not dropped
    if (list.size() > MAX_SECTIONS || list.stream().anyMatch(Objects::isNull)) {
      throw new IllegalArgumentException(SECTIONS_NOT_ACCEPTED);
    }
    // One element per section plus each application: 3 sections whose columns hold 2 and 1
    // applications and whose grid cells hold 4 give 3 + 7 = 10.
    int elements = list.size() + list.stream().mapToInt(this::applications).sum();
    if (elements > MAX_ELEMENTS) {
      throw new IllegalArgumentException(ELEMENTS_NOT_ACCEPTED);
    }
    // Found before sections are built, since building detaches stored nodes from their parents.
    LayoutModel parent = findSectionsParent(root);
    List<LayoutModel> newSections = new ArrayList<>();
    for (SectionDescription description : list) {
      newSections.add(section(description));
    }
    // all-or-nothing: assert after placement but before publishing the model
    if (placedHidden.size() < hiddenWindows.size()) {
      throw new IllegalAccessException(hiddenRefusal());
    }
    // No sections parent on the first-child chain: a new one replaces all of the root's children.
    if (parent == null) {
      parent = newContainer(SECTIONS_PARENT_TEMPLATE);
      root.setChildren(new ArrayList<>(List.of(parent)));
    }
    // Stored sections that were not named in the descriptions are dropped by this replacement.
    parent.setChildren(newSections);
    return root;
  }

  /**
   * Walks the tree depth-first, recording nodes only when they carry a storage id but always
   * descending into children.
   */
  private void index(LayoutModel model, LayoutModel parent) {
    if (StringUtils.isNotBlank(model.getStorageId())) {
      byId.put(model.getStorageId(), model);
      if (parent != null) {
        parentOf.put(model.getStorageId(), parent);
      }
      if (parent != null && StringUtils.isBlank(model.getTemplate()) && model.getChildren() == null) {
        windows.add(model.getStorageId());
      }
      if (isTemplate(model, "FlexContainer")) {
        storedColumns.put(model.getStorageId(),
                          children(model).stream().filter(c -> isTemplate(c, "CellContainer")).count());
      }
    }
    // children() yields an empty list for a null child list, which ends the recursion.
    children(model).forEach(child -> index(child, model));
  }

  /**
   * Null entries inside a column list are counted here and refused later by placeApplications;
   * null column lists and null cells are skipped.
   */
  private int applications(SectionDescription section) {
    int count = 0;
    if (section.columnsContent() != null) {
      count += section.columnsContent().stream().filter(Objects::nonNull).mapToInt(List::size).sum();
    }
    if (section.cells() != null) {
      count += (int) section.cells().stream().filter(cell -> cell != null && cell.application() != null).count();
    }
    return count;
  }

  /**
   * Follows only the first child at each level and returns null when that chain ends without a
   * match.
   */
  private LayoutModel findSectionsParent(LayoutModel layout) {
    List<LayoutModel> children = children(layout);
    if (children.isEmpty()) {
      return null;
    }
    if (isTemplate(children.get(0), SECTIONS_PARENT_TEMPLATE)) {
      return children.get(0);
    }
    return findSectionsParent(children.get(0));
  }

  private LayoutModel section(SectionDescription description) throws ObjectNotFoundException {
    SectionType type = description.type();
    if (type == null) {
      throw new IllegalArgumentException(TYPE_NOT_ACCEPTED);
    }
    boolean dynamic = type == SectionType.DYNAMIC;
    String template = dynamic ? "FlexContainer" : "GridContainer";
    // A given sectionId must resolve to a stored container with the matching template, so a grid
    // section id can't be reused as a dynamic one.
    boolean kept = description.sectionId() != null;
    LayoutModel section = kept ? container(description.sectionId(),
                                           template,
                                           SECTION_NOT_FOUND,
                                           SECTION_ID_NOT_ACCEPTED) : newContainer(template);
    // Stored cells are read before the section's children are replaced at the end.
    List<LayoutModel> storedCells = kept
        ? children(section).stream().filter(c -> isTemplate(c, "CellContainer")).toList()
        : Collections.emptyList();
    List<LayoutModel> cells = dynamic ? dynamicCells(description, section, kept, storedCells)
                                      : gridCells(description, section);
    StylingDestination destination = dynamic ? StylingDestination.DYNAMIC_SECTION : StylingDestination.GRID_SECTION;
    applyStyling(section, description.styling(), destination);
    stylingService.applyDisplay(section, description.display(), destination, DISPLAY_NOT_ACCEPTED); // NOSONAR
    // Stored cells that were not reused are dropped from the section here.
    section.setChildren(new ArrayList<>(cells));
    return section;
  }

  private List<LayoutModel> dynamicCells(SectionDescription description,
                                         LayoutModel section,
                                         boolean kept,
                                         List<LayoutModel> storedCells) throws ObjectNotFoundException {
    // A dynamic section is described only by columns and columns_content, so rows and cells are
    // refused.
    if (description.rows() != null) {
      throw new IllegalArgumentException(ROWS_NOT_ACCEPTED);
    }
    if (description.cells() != null) {
      throw new IllegalArgumentException(CELLS_NOT_ACCEPTED);
    }
    Integer columns = description.columns();
    List<List<ApplicationDescription>> content = description.columnsContent();
    // Without columns, the count comes from the content: three lists give 3 columns.
    if (columns == null) {
      if (content == null) {
        throw new IllegalArgumentException(COLUMNS_NOT_ACCEPTED);
      }
      columns = content.size();
    }
    if (!DYNAMIC_COLUMNS.contains(columns)) {
      throw new IllegalArgumentException(COLUMNS_NOT_ACCEPTED);
    }
    // Content, when given, must have exactly one non-null list per column.
    if (content != null && (content.size() != columns
        || content.stream().anyMatch(Objects::isNull))) {
      throw new IllegalArgumentException(COLUMNS_CONTENT_NOT_ACCEPTED);
    }
    // sticky-application is an authored choice carried by the stored section; a
    // newly created flex section defaults to sticky
    boolean sticky = !kept
        || STICKY_APPLICATION.matcher(StringUtils.defaultString(section.getCssClass())).find();
    section.setCssClass(grammar(section.getCssClass(),
                                sticky ? FLEX_SECTION_CLASS : FLEX_SECTION_CLASS_NOT_STICKY));
    // Stored cells are reused in order only when their count equals the requested columns; 3
    // stored and 2 requested gives two new cells.
    boolean reuse = storedCells.size() == columns;
    // Span per cell, for example 12 / 3 = 4, gives "flex-cell grid-cell-colspan
    // grid-cell-colspan-md-4 …" with rowspan 1.
    int span = GRID_MAX / columns;
    List<LayoutModel> cells = new ArrayList<>();
    for (int i = 0; i < columns; i++) {
      LayoutModel cell = reuse ? storedCells.get(i) : newContainer("CellContainer");
      if (reuse && cell.getStorageId() != null) {
        used.add(cell.getStorageId());
      }
      // A reused cell keeps its stored class; only new cells get the computed one.
      if (!reuse) {
        cell.setCssClass(cellClass(FLEX_CELL_TOKEN, span, 1));
      }
      // The children are cleared so the cell holds only the applications placed next and the
      // hidden ones restored after them.
      cell.setChildren(new ArrayList<>());
      placeApplications(content == null ? Collections.<ApplicationDescription> emptyList() : content.get(i),
                        cell,
                        StylingDestination.APPLICATION);
      restoreHidden(cell);
      cells.add(cell);
    }
    return cells;
  }

  /**
   * Validates the requested cells against a rows by columns grid, then emits one cell per top-left
   * slot, filling every uncovered slot with a new 1x1 cell.
   */
  private List<LayoutModel> gridCells(SectionDescription description,
                                      LayoutModel section) throws ObjectNotFoundException {
    if (description.columnsContent() != null) {
      throw new IllegalArgumentException(COLUMNS_CONTENT_NOT_ACCEPTED);
    }
    Integer columns = description.columns();
    Integer rows = description.rows();
    if (columns == null || columns < 1 || columns > GRID_MAX) {
      throw new IllegalArgumentException(COLUMNS_NOT_ACCEPTED);
    }
    if (rows == null || rows < 1 || rows > GRID_MAX) {
      throw new IllegalArgumentException(ROWS_NOT_ACCEPTED);
    }
    section.setCssClass(grammar(section.getCssClass(), gridSectionClass(columns, rows)));
    // A null cell list yields a grid of empty new 1x1 cells.
    List<CellDescription> list = description.cells() == null ? Collections.emptyList() : description.cells();
    if (list.stream().anyMatch(Objects::isNull)) {
      throw new IllegalArgumentException(CELLS_NOT_ACCEPTED);
    }
    // starts holds each description at its top-left slot; covered marks every slot its span
    // occupies so overlaps are refused.
    CellDescription[][] starts = new CellDescription[rows][columns];
    boolean[][] covered = new boolean[rows][columns];
    for (CellDescription cell : list) {
      int rowSpan = span(cell.rowSpan());
      int colSpan = span(cell.columnSpan());
      // Bounds check on the last covered slot: with 2 rows, a cell at row 2 with rowSpan 2 reaches
      // 2 + 2 - 1 = 3 and is refused.
      if (cell.row() < 1 || cell.column() < 1 || rowSpan < 1 || colSpan < 1
          || cell.row() + rowSpan - 1 > rows
          || cell.column() + colSpan - 1 > columns) {
        throw new IllegalArgumentException(CELLS_NOT_ACCEPTED);
      }
      if (starts[cell.row() - 1][cell.column() - 1] != null) {
        throw new IllegalArgumentException(CELL_TAKEN);
      }
      for (int row = cell.row() - 1; row < cell.row() - 1 + rowSpan; row++) {
        for (int col = cell.column() - 1; col < cell.column() - 1 + colSpan; col++) {
          if (covered[row][col]) {
            throw new IllegalArgumentException(CELLS_NOT_ACCEPTED);
          }
          covered[row][col] = true;
        }
      }
      starts[cell.row() - 1][cell.column() - 1] = cell;
    }
    // Row-major second pass; emitted skips slots inside an earlier span. In a 2x2 grid with one
    // cell at (1,1) spanning 2 columns, three cells come out.
    boolean[][] emitted = new boolean[rows][columns];
    List<LayoutModel> cells = new ArrayList<>();
    for (int row = 0; row < rows; row++) {
      for (int col = 0; col < columns; col++) {
        if (emitted[row][col]) {
          continue;
        }
        CellDescription described = starts[row][col];
        int rowSpan = described == null ? 1 : span(described.rowSpan());
        int colSpan = described == null ? 1 : span(described.columnSpan());
        // A cell with a cellId reuses a stored grid cell; any other slot becomes a new container.
        LayoutModel cell = described != null && described.cellId() != null ? gridCell(described.cellId())
                                                                           : newContainer("CellContainer");
        // The grammar tokens are rewritten on reused cells too, so their spans match the new
        // description.
        cell.setCssClass(grammar(cell.getCssClass(), cellClass(GRID_CELL_TOKEN, colSpan, rowSpan)));
        cell.setChildren(new ArrayList<>());
        ApplicationDescription application = described == null ? null : described.application();
        // a cell holding a hidden application can't take another application
        if (application != null && hasHiddenWindow(cell)) {
          throw new IllegalArgumentException(CELL_TAKEN);
        }
        placeApplications(application == null ? Collections.<ApplicationDescription> emptyList() : List.of(application),
                          cell,
                          StylingDestination.GRID_CELL_APPLICATION);
        restoreHidden(cell);
        // Marks the whole span as emitted; the spans were validated against the bounds in the
        // first pass.
        for (int r = row; r < row + rowSpan; r++) {
          for (int c = col; c < col + colSpan; c++) {
            emitted[r][c] = true;
          }
        }
        cells.add(cell);
      }
    }
    return cells;
  }

  /**
   * Adds each described application to the end of the cell's children, either reusing a stored
   * window or creating a new one, and applies title, styling and display.
   */
  private void placeApplications(List<ApplicationDescription> applications,
                                 LayoutModel cell,
                                 StylingDestination destination) throws ObjectNotFoundException {
    // A null entry fails the whole call rather than being skipped.
    if (applications.stream().anyMatch(Objects::isNull)) {
      throw new IllegalArgumentException(APPLICATIONS_NOT_ACCEPTED);
    }
    for (ApplicationDescription description : applications) {
      if (description.settings() != null || description.widgetCode() != null) {
        throw new IllegalArgumentException(APPLICATIONS_NOT_ACCEPTED);
      }
      final LayoutModel application;
      // Reuse requires an indexed, visible window; a hidden id is reported as not found.
      if (description.applicationId() != null) {
        application = byId.get(description.applicationId());
        if (application == null || !windows.contains(description.applicationId())
            || hiddenWindows.containsKey(description.applicationId())) {
          throw new ObjectNotFoundException(APPLICATION_NOT_FOUND);
        }
        // A window named twice in one assembly is refused on its second appearance.
        if (!used.add(description.applicationId())) {
          throw new IllegalArgumentException(APPLICATION_ID_NOT_ACCEPTED);
        }
        // Removed from its stored parent so it doesn't end up in two places.
        detach(application);
      } else if (description.instanceId() != null || StringUtils.isNotBlank(description.contentId())) {
        application = newApplication.apply(description);
      } else {
        throw new IllegalArgumentException(APPLICATIONS_NOT_ACCEPTED);
      }
      if (description.title() != null) {
        // A title that is blank after trimming, or longer than 200 characters, is refused.
        String title = StringUtils.trimToNull(description.title());
        if (title == null || title.length() > TITLE_MAX_LENGTH) {
          throw new IllegalArgumentException(TITLE_NOT_ACCEPTED);
        }
        application.setTitle(title);
      }
      applyStyling(application, description.styling(), destination);
      stylingService.applyDisplay(application, description.display(), destination, DISPLAY_NOT_ACCEPTED);
      cell.getChildren().add(application);
    }
  }

  /**
   * Removes the element by identity from its stored parent, by replacing that parent's children
   * with a filtered copy, and only if it is still listed there.
   */
  private void detach(LayoutModel element) {
    LayoutModel storedParent = parentOf.get(element.getStorageId());
    if (storedParent != null && children(storedParent).contains(element)) {
      storedParent.setChildren(children(storedParent).stream().filter(child -> child != element)
                                                     .collect(Collectors.toCollection(ArrayList::new)));
    }
  }

  /**
   * Re-inserts each hidden application whose stored parent is this cell, at its stored index
   * clamped to the current size: index 5 in a cell with 2 children appends at 2.
   */
  private void restoreHidden(LayoutModel cell) {
    hiddenWindows.forEach((storageId, index) -> {
      // placedHidden.add guards against inserting the same hidden application twice; when several
      // share a cell, the iteration order of hiddenWindows sets their order.
      if (parentOf.get(storageId) == cell && placedHidden.add(storageId)) {
        List<LayoutModel> children = cell.getChildren();
        children.add(Math.min(index, children.size()), byId.get(storageId));
      }
    });
  }

  /**
   * Builds the message from the first unplaced hidden application: its stored cell id if that cell
   * sits in a grid section, its section id and stored column count if the section is a flex
   * section, otherwise the general message.
   */
  private String hiddenRefusal() {
    for (String storageId : hiddenWindows.keySet()) {
      if (placedHidden.contains(storageId)) {
        continue;
      }
      LayoutModel cell = parentOf.get(storageId);
      LayoutModel section = cell == null || cell.getStorageId() == null ? null : parentOf.get(cell.getStorageId());
      if (isTemplate(cell, "CellContainer")
          && isTemplate(section, "GridContainer")) {
        return String.format(KEEP_CELL_FORMAT, cell.getStorageId());
      }
      if (isTemplate(cell, "CellContainer")
          && isTemplate(section, "FlexContainer") && section.getStorageId() != null) {
        return String.format(KEEP_SECTION_FORMAT, section.getStorageId(), storedColumns.get(section.getStorageId()));
      }
      return PAGE_LAYOUT_HIDDEN;
    }
    return PAGE_LAYOUT_HIDDEN;
  }

  /**
   * True when any hidden application's stored parent is this very cell instance.
   */
  private boolean hasHiddenWindow(LayoutModel cell) {
    return hiddenWindows.keySet().stream().anyMatch(storageId -> parentOf.get(storageId) == cell);
  }

  private void applyStyling(LayoutModel element,
                            StylingDescription styling,
                            StylingDestination destination) throws ObjectNotFoundException {
    // Stored styling for the element and destination is merged with the requested styling before
    // it is applied.
    StylingDescription merged = LayoutStylingService.merge(storedStyling.apply(element, destination),
                                                           styling,
                                                           false);
    stylingService.applyStyling(element, merged, destination, false, false, images);
  }

  /**
   * Resolves a stored grid cell; it must be a CellContainer under a stored GridContainer and not
   * already claimed.
   */
  private LayoutModel gridCell(String storageId) throws ObjectNotFoundException {
    LayoutModel cell = byId.get(storageId);
    if (cell == null) {
      throw new ObjectNotFoundException(CELL_NOT_FOUND);
    }
    if (isTemplate(cell, "CellContainer")
        && isTemplate(parentOf.get(storageId), "GridContainer")
        && used.add(storageId)) {
      detach(cell);
      return cell;
    }
    // A wrong template, a non-grid parent or a repeated id all give the same refusal.
    throw new IllegalArgumentException(CELL_ID_NOT_ACCEPTED);
  }

  /**
   * Resolves a stored container by id: an unknown id is not found, while a wrong template or a
   * repeated claim is not accepted.
   */
  private LayoutModel container(String storageId,
                                String template,
                                String notFound,
                                String notAccepted) throws ObjectNotFoundException {
    LayoutModel container = byId.get(storageId);
    if (container == null) {
      throw new ObjectNotFoundException(notFound);
    }
    if (isTemplate(container, template) && used.add(storageId)) {
      detach(container);
      return container;
    }
    throw new IllegalArgumentException(notAccepted);
  }

  /**
   * New containers have no storage id, so they are never indexed or claimed.
   */
  private LayoutModel newContainer(String template) {
    LayoutModel container = new LayoutModel();
    container.setTemplate(template);
    container.setChildren(new ArrayList<>());
    return container;
  }

  /**
   * A missing span means 1; zero or negative values are passed through and refused by the bounds
   * check in gridCells.
   */
  private int span(Integer value) {
    return value == null ? 1 : value;
  }

  // the grammar tokens, then the stored class without its grammar tokens
  private String grammar(String storedCssClass, String tokens) {
    // strip removes the grammar tokens from the stored class; a null result leaves only the new
    // tokens.
    String rest = LayoutStylingService.strip(storedCssClass, GRAMMAR_TOKENS);
    return rest == null ? tokens : tokens + " " + rest;
  }

  /**
   * For 3 columns and 2 rows: "d-flex flex-column d-md-grid grid-cols grid-cols-md-3
   * grid-cols-lg-3 grid-cols-xl-3 grid-rows grid-rows-md-2 grid-rows-lg-2 grid-rows-xl-2".
   */
  private String gridSectionClass(int columns, int rows) {
    StringBuilder cssClass = new StringBuilder(GRID_SECTION_CLASS);
    appendBreakpoints(cssClass, "grid-cols", columns);
    appendBreakpoints(cssClass, "grid-rows", rows);
    return cssClass.toString();
  }

  /**
   * For a grid cell spanning 2 columns and 1 row: "grid-cell grid-cell-colspan
   * grid-cell-colspan-md-2 … grid-cell-rowspan-xl-1".
   */
  private String cellClass(String token, int colSpan, int rowSpan) {
    StringBuilder cssClass = new StringBuilder(token);
    appendBreakpoints(cssClass, "grid-cell-colspan", colSpan);
    appendBreakpoints(cssClass, "grid-cell-rowspan", rowSpan);
    return cssClass.toString();
  }

  private void appendBreakpoints(StringBuilder cssClass, String prefix, int value) {
    cssClass.append(' ').append(prefix);
    for (String breakpoint : BREAKPOINTS) {
      cssClass.append(' ').append(prefix).append('-').append(breakpoint).append('-').append(value);
    }
  }

  private boolean isTemplate(LayoutModel model, String template) {
    return model != null && StringUtils.equals(model.getTemplate(), template);
  }

  /**
   * Returns the model's own list when present, so changes through it change the model; for null
   * models or child lists it returns an immutable empty list.
   */
  private List<LayoutModel> children(LayoutModel model) {
    return model != null && model.getChildren() != null ? model.getChildren() : Collections.emptyList();
  }

}
