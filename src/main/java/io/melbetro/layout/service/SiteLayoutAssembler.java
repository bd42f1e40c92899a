/*
 * Checks a requested site layout against the stored layout tree and rewrites that tree in place to
 * match it, returning the same root. assemble first indexes every stored node by storage id and
 * parent and checks the tree shape. It then builds the four sidebar slots and the top and bottom
 * banners: sidebar, banner and column each reuse a stored container named by id or create a new
 * one, and placeApplications fills the cells. The lookup maps, the set of claimed ids and the set
 * of placed hidden windows are shared across these calls, so a stored id may be claimed only once
 * per update. Stored parents are always read from the index, not from the tree being rebuilt.
 * Hidden windows go back only into the cells that held them, and the update is refused when any is
 * left out.
 */
package io.melbetro.layout.service;

import io.melbetro.layout.constant.Alignment;
import io.melbetro.layout.constant.StylingDestination;
import io.melbetro.layout.model.ApplicationDescription;
import io.melbetro.layout.model.ImageConsumption;
import io.melbetro.layout.model.LayoutModel;
import io.melbetro.layout.model.SiteColumnDescription;
import io.melbetro.layout.model.SiteContainerDescription;
import io.melbetro.layout.model.SiteContainerOptions;
import io.melbetro.layout.model.SiteLayoutUpdate;
import io.melbetro.layout.model.StylingDescription;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.exoplatform.commons.exception.ObjectNotFoundException;

/**
 * Validates a desired site layout and reconciles it with the stored layout.
 *
 * <p>The stored tree has this shape:
 *
 * <pre>
 * root
 *   Sidebar                   -- outer left sidebar
 *   SiteMiddleBody
 *     [0-n] Banner            -- top banners
 *     SiteMiddleCenterBody
 *       Sidebar               -- inner left sidebar
 *       PageBody
 *       Sidebar               -- inner right sidebar
 *     [0-n] Banner            -- bottom banners
 *   Sidebar                   -- outer right sidebar
 * </pre>
 *
 * <p>A sidebar goes to the outer slot when {@code full_height} is set, and to
 * the inner slot otherwise. When the flag is not set, a stored sidebar keeps
 * the level it already holds. Two sidebars on the same side are refused.
 */
public class SiteLayoutAssembler {

  public static final String       SITE_TEMPLATE         =
                                                 "system:/groovy/portal/webui/container/UISiteLayout.gtmpl";

  public static final String       SITE_MIDDLE_TEMPLATE  = "SiteMiddleBody";

  public static final String       SITE_MIDDLE_CENTER_TEMPLATE  = "SiteMiddleCenterBody";

  public static final String       SIDEBAR_TEMPLATE      = "Sidebar";

  public static final String       SIDEBAR_CELL_TEMPLATE = "SidebarCell";

  public static final String       BANNER_TEMPLATE       = "Banner";

  public static final String       BANNER_CELL_TEMPLATE  = "BannerCell";

  /**
   * Added to the class of a sticky Sidebar or a sticky top banner; STICKY_TOKEN matches it as a
   * whole class token.
   */
  public static final String       STICKY_SECTION_TOKEN  = "layout-sticky-section";

  public static final String       BANNER_TOP_TOKEN      = "layout-banner-top-section";

  public static final String       BANNER_BOTTOM_TOKEN   = "layout-banner-bottom-section";

  // A stored tree that does not have the expected shape is refused.
  public static final String       SITE_LAYOUT_NOT_EDITABLE = "cannot be updated: site layout";

  public static final String       TWO_LEFT_SIDEBARS     = "cannot be updated: site layout holds two left sidebars";

  public static final String       TWO_RIGHT_SIDEBARS    = "cannot be updated: site layout holds two right sidebars";

  public static final String       STYLING_NOT_ACCEPTED  = "value is not accepted for styling";

  public static final String       ELEMENTS_NOT_ACCEPTED = "value is not accepted for layout: more than 200 elements";

  /**
   * Raised as IllegalAccessException by assemble when the stored cell of a hidden window is not
   * reused by the update, so the window could not be put back.
   */
  public static final String       SITE_LAYOUT_HIDDEN    = "not allowed: site layout holds elements you cannot see; adjust it with "
      + "move_layout_application, set_layout_styles and set_layout_visibility";

  public static final String       CONTAINER_NOT_FOUND   = "does not exist: container";

  public static final String       CONTAINER_ID_NOT_ACCEPTED = "value is not accepted for container_id";

  public static final String       APPLICATION_NOT_FOUND = "does not exist: application";

  public static final String       APPLICATION_ID_NOT_ACCEPTED = "value is not accepted for application_id";

  public static final String       APPLICATIONS_NOT_ACCEPTED = "value is not accepted for applications";

  public static final String       TITLE_NOT_ACCEPTED    = "value is not accepted for title";

  public static final String       TOPBARS_NOT_ACCEPTED  = "value is not accepted for topbars";

  public static final String       BOTTOM_BARS_NOT_ACCEPTED = "value is not accepted for bottom_bars";

  public static final String       HEIGHT_NOT_ACCEPTED   = "value is not accepted for options.height";

  public static final String       WIDTH_NOT_ACCEPTED    = "value is not accepted for options.width";

  public static final String       FULL_HEIGHT_NOT_ACCEPTED = "value is not accepted for options.full_height";

  public static final String       DISPLAY_NOT_ACCEPTED  = "value is not accepted for options.display";

  public static final String       STICKY_NOT_ACCEPTED   = "value is not accepted for options.sticky";

  public static final String       APPLICATION_DISPLAY_NOT_ACCEPTED = "value is not accepted for display";

  public static final String       COLUMNS_NOT_ACCEPTED  = "value is not accepted for columns";

  public static final String       COLUMN_ID_NOT_ACCEPTED = "value is not accepted for columns.column_id";

  public static final String       COLUMN_NOT_FOUND      = "does not exist: column";

  public static final String       COLUMN_WIDTH_NOT_ACCEPTED = "value is not accepted for columns.width";

  public static final String       COLUMN_FIT_CONTENT_NOT_ACCEPTED =
                                        "value is not accepted for columns.fit_content";

  /** A layout column that sizes itself to whatever it holds. */
  public static final String       FIT_CONTENT = "fit-content";

  public static final String       COLUMN_APPLICATIONS_NOT_ACCEPTED = "value is not accepted for columns.applications";

  /** Default banner height, in pixels. */
  public static final int          DEFAULT_BANNER_HEIGHT = 57;

  /**
   * Inclusive upper bound for the options.height of a banner; the lower bound is 0.
   */
  public static final int          BANNER_HEIGHT_MAX     = 1000;

  /**
   * Set on a sidebar cell only when the update gives no width and the cell has no stored width.
   */
  public static final int          DEFAULT_SIDEBAR_WIDTH = 310;

  public static final int          SIDEBAR_WIDTH_MIN     = 50;

  public static final int          SIDEBAR_WIDTH_MAX     = 1000;

  /**
   * Applies to the top banners and the bottom banners separately, so one update may hold up to 20
   * banners.
   */
  public static final int          MAX_BANNERS           = 10;

  /**
   * Maximum number of columns in one banner; a banner also needs at least one.
   */
  public static final int          MAX_COLUMNS           = 64;

  /**
   * Bounds for a changed column width; a width equal to the stored one skips them, and the last
   * column cannot take a new width at all.
   */
  public static final int          COLUMN_WIDTH_MIN      = 50;

  public static final int          COLUMN_WIDTH_MAX      = 1000;

  /**
   * Maximum number of applications in one placeApplications call, that is, per sidebar cell or per
   * banner column.
   */
  public static final int          MAX_APPLICATIONS      = 50;

  /** Maximum number of sidebars, banners, columns and applications in one update. */
  public static final int          MAX_ELEMENTS          = 200;

  /** Maximum length of an application title. */
  public static final int          TITLE_MAX_LENGTH      = 200;

  /**
   * Matches the band tokens and the sticky token of a banner class as whole space-separated
   * tokens, so banner can strip them all before adding the current ones.
   */
  private static final Pattern     BANNER_TOKENS         =
                                                 Pattern.compile("(^| )(layout-banner-top-section|layout-banner-bottom-section|layout-sticky-section)(?= |$)");

  /**
   * First run of digits, with an optional minus sign, in a stored width, such as 310 in "310px".
   */
  private static final Pattern     PIXELS                = Pattern.compile("-?\\d+");

  private static final Pattern     H_ALIGN_CENTER        = token("application-align-h-center");

  private static final Pattern     H_ALIGN_END           = token("application-align-h-end");

  private static final Pattern     V_ALIGN_CENTER        = token("application-align-v-center");

  private static final Pattern     V_ALIGN_END           = token("application-align-v-end");

  /**
   * Matches either horizontal alignment token, so align can remove both before adding one.
   */
  private static final Pattern     H_ALIGN_TOKENS        = tokens("application-align-h-center",
                                                                  "application-align-h-end");

  private static final Pattern     V_ALIGN_TOKENS        = tokens("application-align-v-center",
                                                                  "application-align-v-end");

  /**
   * Whole-token match, so a class such as "layout-sticky-section-x" does not count as sticky.
   */
  private static final Pattern     STICKY_TOKEN          =
                                                Pattern.compile("(^| )layout-sticky-section(?= |$)");

  private final LayoutModel        root;

  /**
   * Storage id of each hidden window, mapped to its index within its stored cell; the window is
   * put back at that index.
   */
  private final Map<String, Integer> hiddenWindows;

  private final LayoutStylingService stylingService;

  /**
   * Gives the stored styling of an element for a destination; applyStyling merges the requested
   * styling onto it.
   */
  private final BiFunction<LayoutModel, StylingDestination, StylingDescription> storedStyling;

  // Creates the model of an application the layout does not hold yet.
  private final Function<ApplicationDescription, LayoutModel> newApplication;

  /**
   * Passed to every styling call made through applyStyling.
   */
  private final ImageConsumption    images;

  /**
   * Every stored node with a non-blank storage id, filled by index.
   */
  private final Map<String, LayoutModel> byId          = new HashMap<>();

  /**
   * Stored parent of each indexed node, taken before the tree is rewritten, so checks on where an
   * element was stored still hold after cells are cleared.
   */
  private final Map<String, LayoutModel> parentOf      = new HashMap<>();

  /**
   * Storage ids already claimed by this update; containers, columns and applications share this
   * one set, so each stored element is reused at most once.
   */
  private final Set<String>         used               = new HashSet<>();

  // Hidden windows already put back into the tree.
  private final Set<String>         placedHidden       = new HashSet<>();

  /**
   * Stored stickiness of a sidebar, keyed by the storage id of its cell and read from the class of
   * the enclosing Sidebar.
   */
  private final Map<String, Boolean> storedStickiness  = new HashMap<>();

  // Stored pixel widths of the banner columns, by storage id.
  private final Map<String, Integer> storedWidths      = new HashMap<>();

  public SiteLayoutAssembler(LayoutModel root, Map<String, Integer> hiddenWindows, LayoutStylingService stylingService,
                             BiFunction<LayoutModel, StylingDestination, StylingDescription> storedStyling,
                             Function<ApplicationDescription, LayoutModel> newApplication) {
    // Uses ImageConsumption.none() for image consumption.
    this(root, hiddenWindows, stylingService, storedStyling, newApplication, ImageConsumption.none());
  }

  public SiteLayoutAssembler(LayoutModel root, Map<String, Integer> hiddenWindows, LayoutStylingService stylingService,
                             BiFunction<LayoutModel, StylingDestination, StylingDescription> storedStyling,
                             Function<ApplicationDescription, LayoutModel> newApplication, ImageConsumption images) {
    this.root = root;
    this.hiddenWindows = hiddenWindows;
    this.stylingService = stylingService;
    this.storedStyling = storedStyling;
    this.newApplication = newApplication;
    this.images = images;
  }

  /**
   * Returns the same root object after replacing the children of root, SiteMiddleBody and
   * SiteMiddleCenterBody. Sidebars, cells and banners are changed in place along the way, so a
   * refusal raised after they are built leaves those nodes already changed.
   */
  public LayoutModel assemble(SiteLayoutUpdate update) throws ObjectNotFoundException, IllegalAccessException {
    // Must run first: every later lookup by id and every stored-parent check reads the maps it
    // fills.
    index(root, null);

    List<LayoutModel> rootChildren = children(root);
    LayoutModel middle = single(rootChildren, SITE_MIDDLE_TEMPLATE, SIDEBAR_TEMPLATE);
    List<LayoutModel> middleChildren = children(middle);
    LayoutModel center = single(middleChildren, SITE_MIDDLE_CENTER_TEMPLATE, BANNER_TEMPLATE);
    List<LayoutModel> centerChildren = children(center);
    LayoutModel pageBody = single(centerChildren, "PageBody", SIDEBAR_TEMPLATE);
    // A null list becomes empty; more than MAX_BANNERS entries or a null entry is refused.
    List<SiteContainerDescription> topbars = bounded(update.topbars(), TOPBARS_NOT_ACCEPTED);
    List<SiteContainerDescription> bottomBars = bounded(update.bottomBars(), BOTTOM_BARS_NOT_ACCEPTED);

    // The sidebar slots of the stored tree are fixed before anything changes.
    LayoutModel outerLeftSlot = slot(rootChildren, middle, true);
    LayoutModel outerRightSlot = slot(rootChildren, middle, false);
    LayoutModel innerLeftSlot = slot(centerChildren, pageBody, true);
    LayoutModel innerRightSlot = slot(centerChildren, pageBody, false);
    // A side may hold a SidebarCell in only one of its two slots, since the update gives one
    // description per side.
    if (sidebarCell(outerLeftSlot) != null && sidebarCell(innerLeftSlot) != null) {
      throw new IllegalArgumentException(TWO_LEFT_SIDEBARS);
    }
    if (sidebarCell(outerRightSlot) != null && sidebarCell(innerRightSlot) != null) {
      throw new IllegalArgumentException(TWO_RIGHT_SIDEBARS);
    }

    // Caps the total number of elements of the update.
    int elements = (update.leftSidebar() == null ? 0 : 1)
        + (update.rightSidebar() == null ? 0 : 1)
        + topbars.size()
        + bottomBars.size()
        + applications(update.leftSidebar())
        + applications(update.rightSidebar())
        + topbars.stream().mapToInt(this::columnElements).sum()
        + bottomBars.stream().mapToInt(this::columnElements).sum();
    // For example, a left sidebar with 3 applications plus one topbar with 2 columns holding 4
    // applications each counts 1 + 3 + 1 + 2 + 8 = 15.
    if (elements > MAX_ELEMENTS) {
      throw new IllegalArgumentException(ELEMENTS_NOT_ACCEPTED);
    }

    // Decided now, while parentOf still reflects the stored levels; an absent sidebar yields
    // false.
    boolean leftOuter = outer(update.leftSidebar());
    boolean rightOuter = outer(update.rightSidebar());

    // Must run before any sidebar call: a sidebar that changes level leaves its old slot with a
    // null class, and sidebar strips the sticky token from the slot it fills, so the stored token
    // would otherwise be lost.
    rememberStickiness(update.leftSidebar());
    rememberStickiness(update.rightSidebar());

    // Each side fills exactly one slot; the other slot of that side gets null and is emptied, and
    // a slot missing from the stored tree is created as a new Sidebar.
    LayoutModel outerLeft = sidebar(outerLeftSlot, leftOuter ? update.leftSidebar() : null);
    LayoutModel outerRight = sidebar(outerRightSlot, rightOuter ? update.rightSidebar() : null);
    LayoutModel innerLeft = sidebar(innerLeftSlot, leftOuter ? null : update.leftSidebar());
    LayoutModel innerRight = sidebar(innerRightSlot, rightOuter ? null : update.rightSidebar());

    // Middle children are rebuilt as the top banners, the center body, then the bottom banners, in
    // request order; stored banners left out of the request are dropped.
    List<LayoutModel> newMiddleChildren = new ArrayList<>();
    for (SiteContainerDescription topbar : topbars) {
      newMiddleChildren.add(banner(topbar, true));
    }
    newMiddleChildren.add(center);
    for (SiteContainerDescription bottomBar : bottomBars) {
      newMiddleChildren.add(banner(bottomBar, false));
    }

    // Every hidden window must have been put back into the tree.
    if (placedHidden.size() < hiddenWindows.size()) {
      // A hidden window is placed only when its stored cell is reused, so dropping the sidebar or
      // column that holds one ends the update here.
      throw new IllegalAccessException(SITE_LAYOUT_HIDDEN);
    }

    // Slots that ended up empty stay in the tree as Sidebar containers with no children.
    center.setChildren(new ArrayList<>(List.of(innerLeft, pageBody, innerRight)));
    middle.setChildren(newMiddleChildren);
    root.setChildren(new ArrayList<>(List.of(outerLeft, middle, outerRight)));
    return root;
  }

  /**
   * Walks the whole tree depth first; a node without a storage id is not indexed, but its children
   * still are. Stored banner column widths are parsed here, before column may overwrite them.
   */
  private void index(LayoutModel model, LayoutModel parent) {
    if (StringUtils.isNotBlank(model.getStorageId())) {
      byId.put(model.getStorageId(), model);
      if (isTemplate(model, BANNER_CELL_TEMPLATE) && model.getWidth() != null) {
        storedWidths.put(model.getStorageId(), storedPixels(model.getWidth()));
      }
      if (parent != null) {
        parentOf.put(model.getStorageId(), parent);
      }
    }
    children(model).forEach(child -> index(child, model));
  }

  /**
   * Returns the one child with the given template, and refuses the tree unless every child has
   * that template or the sibling template. With sidebar siblings, index > 1 means two nodes before
   * the match and size - index > 2 means two after: [Sidebar, Middle, Sidebar] gives index 1 and 3
   * - 1 = 2, accepted, while [Sidebar, Sidebar, Middle] gives index 2, refused. Banner siblings
   * may number any count on either side.
   */
  private LayoutModel single(List<LayoutModel> children, String template, String siblingTemplate) {
    List<LayoutModel> matches = children.stream().filter(c -> isTemplate(c, template)).toList();
    boolean siblings = children.stream().allMatch(c -> isTemplate(c, template) || isTemplate(c, siblingTemplate));
    if (matches.size() != 1 || !siblings) {
      throw new IllegalArgumentException(SITE_LAYOUT_NOT_EDITABLE);
    }
    // Sidebar siblings may only sit directly before and after the match.
    int index = children.indexOf(matches.get(0));
    boolean sidebars = SIDEBAR_TEMPLATE.equals(siblingTemplate);
    if (sidebars && (index > 1 || children.size() - index > 2)) {
      throw new IllegalArgumentException(SITE_LAYOUT_NOT_EDITABLE);
    }
    return matches.get(0);
  }

  /**
   * Returns the neighbour just before or after the anchor, or null when the anchor sits at that
   * end; single has already checked that any such neighbour is a Sidebar.
   */
  private LayoutModel slot(List<LayoutModel> children, LayoutModel anchor, boolean before) {
    int index = children.indexOf(anchor) + (before ? -1 : 1);
    return index >= 0 && index < children.size() ? children.get(index) : null;
  }

  private boolean outer(SiteContainerDescription sidebar) {
    if (sidebar == null) {
      return false;
    }
    // An explicit full_height decides.
    Boolean fullHeight = sidebar.options() == null ? null : sidebar.options().fullHeight();
    if (fullHeight != null) {
      return fullHeight.booleanValue();
    }
    // Otherwise a stored sidebar keeps its level, and any other one goes outer.
    LayoutModel storedSidebar = sidebar.containerId() == null ? null : parentOf.get(sidebar.containerId());
    // containerId names the SidebarCell, so its parent is the Sidebar, and that Sidebar's parent
    // is root only at the outer level; an id not in the tree falls through to outer.
    if (storedSidebar != null && storedSidebar.getStorageId() != null) {
      return parentOf.get(storedSidebar.getStorageId()) == root;
    }
    return true;
  }

  /**
   * Reads the sticky token from the stored Sidebar that holds the named cell; ids that are not
   * indexed are skipped.
   */
  private void rememberStickiness(SiteContainerDescription sidebar) {
    if (sidebar != null && sidebar.containerId() != null && parentOf.containsKey(sidebar.containerId())) {
      storedStickiness.put(sidebar.containerId(), hasToken(parentOf.get(sidebar.containerId()).getCssClass(), STICKY_TOKEN));
    }
  }

  private int applications(SiteContainerDescription container) {
    return container == null || container.applications() == null ? 0 : container.applications().size();
  }

  /**
   * Counts the columns of a banner plus their applications; a null column counts as a column
   * holding none.
   */
  private int columnElements(SiteContainerDescription banner) {
    List<SiteColumnDescription> columns = banner.columns() == null ? Collections.emptyList() : banner.columns();
    return columns.size()
        + columns.stream().mapToInt(column -> column == null || column.applications() == null ? 0 : column.applications().size()).sum();
  }

  /**
   * Returns null when the slot is null or holds no SidebarCell; only the first matching cell is
   * considered.
   */
  private LayoutModel sidebarCell(LayoutModel sidebar) {
    return children(sidebar).stream().filter(c -> isTemplate(c, SIDEBAR_CELL_TEMPLATE)).findFirst().orElse(null);
  }

  private List<SiteContainerDescription> bounded(List<SiteContainerDescription> banners, String refusal) {
    List<SiteContainerDescription> list = banners == null ? Collections.emptyList() : banners;
    if (list.size() > MAX_BANNERS || list.stream().anyMatch(b -> b == null)) {
      throw new IllegalArgumentException(refusal);
    }
    return list;
  }

  /**
   * Reuses the stored slot, or a new Sidebar when the stored tree has none there, and rebuilds it
   * around a single cell. With no description the slot is emptied and its class dropped.
   */
  private LayoutModel sidebar(LayoutModel placeholder, SiteContainerDescription description) throws ObjectNotFoundException {
    LayoutModel sidebar = placeholder == null ? newContainer(SIDEBAR_TEMPLATE) : placeholder;
    if (description == null) {
      sidebar.setChildren(new ArrayList<>());
      sidebar.setCssClass(null);
      return sidebar;
    }
    // A named cell must be a stored, unclaimed SidebarCell; it may come from any stored slot, and
    // it moves to this one.
    boolean kept = description.containerId() != null;
    LayoutModel cell = kept ? container(description.containerId(), SIDEBAR_CELL_TEMPLATE)
                            : newContainer(SIDEBAR_CELL_TEMPLATE);
    SiteContainerOptions options = options(description);

    if (options.height() != null) {
      throw new IllegalArgumentException(HEIGHT_NOT_ACCEPTED);
    }
    // An explicit sticky option wins; otherwise a kept cell keeps its stored stickiness and a new
    // cell is not sticky.
    boolean sticky = options.sticky() != null ? options.sticky() : (kept && storedStickiness.getOrDefault(description.containerId(), false));
    // A given width must lie within 50..1000; without one, a stored width is kept and only a blank
    // width becomes 310.
    if (options.width() != null) {
      if (options.width() < SIDEBAR_WIDTH_MIN || options.width() > SIDEBAR_WIDTH_MAX) {
        throw new IllegalArgumentException(WIDTH_NOT_ACCEPTED);
      }
      cell.setWidth(String.valueOf(options.width()));
    } else if (StringUtils.isBlank(cell.getWidth())) {
      cell.setWidth(String.valueOf(DEFAULT_SIDEBAR_WIDTH));
    }
    // Cleared before placeApplications, so the cell ends up holding only the listed applications
    // and any hidden windows put back.
    cell.setChildren(new ArrayList<>());
    // The sticky token goes on the Sidebar, while styling and display go to the cell.
    String sidebarClass = LayoutStylingService.strip(sidebar.getCssClass(), STICKY_TOKEN);
    sidebar.setCssClass(sticky ? LayoutStylingService.append(sidebarClass, STICKY_SECTION_TOKEN) : sidebarClass);
    applyStyling(cell, description.styling(), StylingDestination.SIDEBAR, sticky, false);
    stylingService.applyDisplay(cell, options.display(), StylingDestination.SIDEBAR, DISPLAY_NOT_ACCEPTED);
    placeApplications(description.applications(), List.of(cell));
    sidebar.setChildren(new ArrayList<>(List.of(cell)));
    return sidebar;
  }

  /**
   * Builds one banner and its columns; top chooses the band token and whether stickiness can hold.
   */
  private LayoutModel banner(SiteContainerDescription description, boolean top) throws ObjectNotFoundException {
    // A banner holds its applications in its columns only.
    if (description.applications() != null) {
      throw new IllegalArgumentException(APPLICATIONS_NOT_ACCEPTED);
    }
    List<SiteColumnDescription> columns = description.columns();
    if (columns == null || columns.isEmpty() || columns.size() > MAX_COLUMNS || columns.stream().anyMatch(c -> c == null)) {
      throw new IllegalArgumentException(COLUMNS_NOT_ACCEPTED);
    }
    LayoutModel banner = description.containerId() == null ? newContainer(BANNER_TEMPLATE)
                                                           : container(description.containerId(), BANNER_TEMPLATE);
    SiteContainerOptions options = options(description);
    if (options.width() != null) {
      throw new IllegalArgumentException(WIDTH_NOT_ACCEPTED);
    }
    if (options.fullHeight() != null) {
      throw new IllegalArgumentException(FULL_HEIGHT_NOT_ACCEPTED);
    }
    boolean storedSticky = hasToken(banner.getCssClass(), STICKY_TOKEN);
    // A bottom banner may not become sticky: sticky true is tolerated only when the stored banner
    // already is sticky, and it is still dropped below.
    if (!top && Boolean.TRUE.equals(options.sticky()) && !storedSticky) {
      throw new IllegalArgumentException(STICKY_NOT_ACCEPTED);
    }
    // For example, a top banner with no sticky option keeps its stored token, while a bottom
    // banner always ends up not sticky, even when the stored one was.
    boolean sticky = top && (options.sticky() != null ? options.sticky() : storedSticky);

    if (options.height() != null) {
      // Height must lie within 0..1000 inclusive; without one, a stored height is kept and a blank
      // one becomes 57.
      if (options.height() < 0 || options.height() > BANNER_HEIGHT_MAX) {
        throw new IllegalArgumentException(HEIGHT_NOT_ACCEPTED);
      }
      banner.setHeight(String.valueOf(options.height()));
    } else if (StringUtils.isBlank(banner.getHeight())) {
      banner.setHeight(String.valueOf(DEFAULT_BANNER_HEIGHT));
    }

    // Every column is checked and cleared before the banner class and styling change, and
    // applications are placed only afterwards; the last flag makes the final column refuse a new
    // width.
    List<LayoutModel> cells = new ArrayList<>();
    for (int i = 0; i < columns.size(); i++) {
      cells.add(column(banner, columns.get(i), i == columns.size() - 1));
    }

    // Replaces the band and sticky tokens of the banner class.
    String bannerClass = LayoutStylingService.strip(banner.getCssClass(), BANNER_TOKENS);
    bannerClass = LayoutStylingService.append(bannerClass, top ? BANNER_TOP_TOKEN : BANNER_BOTTOM_TOKEN);
    banner.setCssClass(sticky ? LayoutStylingService.append(bannerClass, STICKY_SECTION_TOKEN) : bannerClass);
    // plainColorOnly is passed as true only for top banners.
    applyStyling(banner, description.styling(), StylingDestination.BANNER, sticky, top);
    stylingService.applyDisplay(banner, options.display(), StylingDestination.BANNER, DISPLAY_NOT_ACCEPTED);

    // Each column gets its own one-cell list, so its applications stay in that column.
    for (int i = 0; i < columns.size(); i++) {
      placeApplications(columns.get(i).applications(), List.of(cells.get(i)));
    }
    banner.setChildren(cells);
    return banner;
  }

  /**
   * Reuses a stored column only when it is a BannerCell whose stored parent is this very banner
   * and which has not been claimed yet; otherwise a new BannerCell is made.
   */
  private LayoutModel column(LayoutModel banner, SiteColumnDescription description, boolean last) throws ObjectNotFoundException {
    LayoutModel cell;
    if (description.columnId() == null) {
      cell = newContainer(BANNER_CELL_TEMPLATE);
    } else {
      cell = byId.get(description.columnId());
      if (cell == null) {
        throw new ObjectNotFoundException(COLUMN_NOT_FOUND);
      }
      if (!isTemplate(cell, BANNER_CELL_TEMPLATE) || parentOf.get(description.columnId()) != banner
          || !used.add(description.columnId())) {
        throw new IllegalArgumentException(COLUMN_ID_NOT_ACCEPTED);
      }
    }

    Integer width = description.width();
    boolean fitContent = Boolean.TRUE.equals(description.fitContent());
    if (fitContent && width != null) {
      throw new IllegalArgumentException(COLUMN_FIT_CONTENT_NOT_ACCEPTED);
    }
    // A width equal to the stored one is accepted as given; otherwise the last
    // column takes no width and the others are bounded.
    boolean storedWidth = width != null && description.columnId() != null
        && width.equals(storedWidths.get(description.columnId()));
    // For example, a stored width of "30px" is read as 30, so width 30 is kept although it is
    // under 50. Width 400 is accepted on any column but the last, and on the last only when it
    // equals the stored width.
    if (width != null && !storedWidth && (last || width < COLUMN_WIDTH_MIN || width > COLUMN_WIDTH_MAX)) {
      throw new IllegalArgumentException(COLUMN_WIDTH_NOT_ACCEPTED);
    }
    // fit_content writes FIT_CONTENT; otherwise a null width clears any stored width.
    if (fitContent) {
      cell.setWidth(FIT_CONTENT);
    } else {
      cell.setWidth(width == null ? null : String.valueOf(width));
    }
    // Horizontal then vertical alignment are applied to the cell class; each leaves the class
    // untouched when no alignment is given.
    cell.setCssClass(align(align(cell.getCssClass(), description.hAlign(), H_ALIGN_TOKENS,
                                H_ALIGN_CENTER, H_ALIGN_END,
                                "application-align-h-center", "application-align-h-end"),
                           description.vAlign(), V_ALIGN_TOKENS,
                           V_ALIGN_CENTER, V_ALIGN_END,
                           "application-align-v-center", "application-align-v-end"));

    List<ApplicationDescription> applications = description.applications() == null ? Collections.emptyList()
                                                                                   : description.applications();
    // A column holding more than one application, hidden ones included, may
    // only keep the applications it already holds.
    LayoutModel column = cell;
    // A hidden window in this column counts as one more held application, however many there are.
    // For example, one hidden window plus one new application gives 2 and is refused, while the
    // same new application in a column with no hidden window is accepted.
    boolean holdsHidden = hiddenWindows.keySet().stream().anyMatch(id -> parentOf.get(id) == column);
    int held = applications.size() + (holdsHidden ? 1 : 0);
    if (held > 1 && !applications.stream().allMatch(a -> keptFrom(a, column))) {
      throw new IllegalArgumentException(COLUMN_APPLICATIONS_NOT_ACCEPTED);
    }
    // An application stays in the banner column it is stored in.
    if (applications.stream().anyMatch(a -> inAnotherColumn(a, column))) {
      throw new IllegalArgumentException(COLUMN_APPLICATIONS_NOT_ACCEPTED);
    }
    // Cleared only after the checks above, which read stored parents from parentOf rather than
    // from these children.
    cell.setChildren(new ArrayList<>());
    return cell;
  }

  /**
   * Returns the class unchanged when it already holds exactly the desired state for the axis,
   * keeping its spacing and order; otherwise it strips both axis tokens and appends the desired
   * one. For example, "x application-align-h-end" with CENTER becomes the stripped class plus
   * "application-align-h-center", START only strips, and a class holding both tokens is always
   * rewritten.
   */
  private String align(String cssClass, Alignment alignment, Pattern axisTokens, Pattern centerPattern, Pattern endPattern,
                       String centerToken, String endToken) {
    if (alignment == null) {
      return cssClass;
    }
    String token = switch (alignment) {
      case START -> null;
      case CENTER -> centerToken;
      case END -> endToken;
    };
    boolean centered = hasToken(cssClass, centerPattern);
    boolean ended = hasToken(cssClass, endPattern);
    if ((token == null && !centered && !ended) || centerToken.equals(token) && centered && !ended
        || endToken.equals(token) && ended && !centered) {
      return cssClass;
    }
    // Replaces the alignment tokens of the axis with the desired one.
    String stripped = LayoutStylingService.strip(cssClass, axisTokens);
    return token == null ? stripped : LayoutStylingService.append(stripped, token);
  }

  // Matches a whole class token, not a substring.
  private static Pattern token(String token) {
    return Pattern.compile("(^| )" + Pattern.quote(token) + "(?= |$)");
  }

  /**
   * Like token, but matches either of two tokens.
   */
  private static Pattern tokens(String first, String second) {
    return Pattern.compile("(^| )(" + Pattern.quote(first) + "|" + Pattern.quote(second) + ")(?= |$)");
  }

  /**
   * The first integer found in a stored width, or null when there is none.
   */
  private Integer storedPixels(String width) {
    // For example, "310px" gives 310, "auto" gives null, and a digit run too large for an int
    // gives null through NumberFormatException.
    Matcher pixels = PIXELS.matcher(width);
    if (!pixels.find()) {
      return null;
    }
    try {
      return Integer.valueOf(pixels.group());
    } catch (NumberFormatException invalid) {
      return null;
    }
  }

  /**
   * True only when the application is stored in a different BannerCell; sidebar cells, unknown ids
   * and hidden windows do not count.
   */
  private boolean inAnotherColumn(ApplicationDescription application, LayoutModel column) {
    LayoutModel storedCell = application == null || application.applicationId() == null
        || hiddenWindows.containsKey(application.applicationId()) ? null : parentOf.get(application.applicationId());
    return storedCell != null && storedCell != column && isTemplate(storedCell, BANNER_CELL_TEMPLATE);
  }

  /**
   * True when the application is a stored one whose stored cell is this cell; new applications
   * never count.
   */
  private boolean keptFrom(ApplicationDescription application, LayoutModel cell) {
    return application != null && application.applicationId() != null && parentOf.get(application.applicationId()) == cell;
  }

  /**
   * Appends each listed application to the cell, then puts back the hidden windows stored there.
   * Callers clear the cell's children first, so afterwards the cell holds only what this call
   * adds.
   */
  private void placeApplications(List<ApplicationDescription> applications, List<LayoutModel> cells) throws ObjectNotFoundException {
    List<ApplicationDescription> list = applications == null ? Collections.emptyList() : applications;
    if (list.size() > MAX_APPLICATIONS || list.stream().anyMatch(a -> a == null)) {
      throw new IllegalArgumentException(APPLICATIONS_NOT_ACCEPTED);
    }
    LayoutModel current = cells.get(0);
    for (ApplicationDescription description : list) {
      // Settings and widget code cannot be set from a layout update.
      if (description.settings() != null || description.widgetCode() != null) {
        throw new IllegalArgumentException(APPLICATIONS_NOT_ACCEPTED);
      }
      LayoutModel application;
      if (description.applicationId() != null) {
        application = byId.get(description.applicationId());
        // A container, or a hidden window, is reported as not found.
        if (application == null || StringUtils.isNotBlank(application.getTemplate())
            || hiddenWindows.containsKey(description.applicationId())) {
          throw new ObjectNotFoundException(APPLICATION_NOT_FOUND);
        }
        // The claimed-id set is shared, so an id listed twice anywhere in the update is refused
        // the second time.
        if (!used.add(description.applicationId())) {
          throw new IllegalArgumentException(APPLICATION_ID_NOT_ACCEPTED);
        }
        // A kept window stays in its stored cell when that cell is one of these.
        LayoutModel storedCell = parentOf.get(description.applicationId());
        // With the one-cell lists passed by callers, this keeps current on that same cell.
        if (storedCell != null && cells.contains(storedCell)) {
          current = storedCell;
        }
      } else if (description.instanceId() != null || StringUtils.isNotBlank(description.contentId())) {
        // A new application needs an instance id or a non-blank content id, and newApplication
        // builds its model.
        application = newApplication.apply(description);
      } else {
        throw new IllegalArgumentException(APPLICATIONS_NOT_ACCEPTED);
      }
      if (description.title() != null) {
        // Titles are trimmed; a title that is blank after trimming or longer than 200 characters
        // is refused, while a null title leaves the stored one.
        String title = StringUtils.trimToNull(description.title());
        if (title == null || title.length() > TITLE_MAX_LENGTH) {
          throw new IllegalArgumentException(TITLE_NOT_ACCEPTED);
        }
        application.setTitle(title);
      }
      applyStyling(application, description.styling(), StylingDestination.SITE_CONTAINER_APPLICATION, false, false);
      stylingService.applyDisplay(application, description.display(), StylingDestination.SITE_CONTAINER_APPLICATION,
                                  APPLICATION_DISPLAY_NOT_ACCEPTED);
      // Children follow the order of the request list.
      current.getChildren().add(application);
    }
    // Hidden windows stored in these cells are put back at their stored index.
    hiddenWindows.forEach((storageId, index) -> {
      LayoutModel storedCell = parentOf.get(storageId);
      // placedHidden makes each window count once toward the check in assemble. The stored index
      // is clamped to the current size: index 3 in a cell now holding 2 children puts the window
      // last, at 2.
      if (storedCell != null && cells.contains(storedCell) && placedHidden.add(storageId)) {
        List<LayoutModel> children = storedCell.getChildren();
        children.add(Math.min(index, children.size()), byId.get(storageId));
      }
    });
  }

  private void applyStyling(LayoutModel element, StylingDescription styling, StylingDestination destination, boolean sticky,
                            boolean plainColorOnly) throws ObjectNotFoundException {
    // The requested styling is merged onto the stored styling of the element for that destination
    // before it is applied.
    StylingDescription merged = LayoutStylingService.merge(storedStyling.apply(element, destination), styling, sticky);
    stylingService.applyStyling(element, merged, destination, sticky, plainColorOnly, images);
  }

  /**
   * An absent id is reported as not found; a wrong template or an id already claimed in this
   * update is refused.
   */
  private LayoutModel container(String storageId, String template) throws ObjectNotFoundException {
    LayoutModel container = byId.get(storageId);
    if (container == null) {
      throw new ObjectNotFoundException(CONTAINER_NOT_FOUND);
    }
    if (!isTemplate(container, template) || !used.add(storageId)) {
      throw new IllegalArgumentException(CONTAINER_ID_NOT_ACCEPTED);
    }
    return container;
  }

  private SiteContainerOptions options(SiteContainerDescription description) {
    // Absent options are treated as all-null options, so each option falls back to stored or
    // default values.
    return description.options() == null ? new SiteContainerOptions(null, null, null, null, null)
                                         : description.options();
  }

  /**
   * New containers have no storage id, so they are never indexed or found by id.
   */
  private LayoutModel newContainer(String template) {
    LayoutModel container = new LayoutModel();
    container.setTemplate(template);
    container.setChildren(new ArrayList<>());
    return container;
  }

  /**
   * A null or blank class holds no tokens.
   */
  private boolean hasToken(String cssClass, Pattern token) {
    return StringUtils.isNotBlank(cssClass) && token.matcher(cssClass).find();
  }

  private boolean isTemplate(LayoutModel model, String template) {
    return model != null && StringUtils.equals(model.getTemplate(), template);
  }

  /**
   * A null model or null children read as empty; otherwise the model's own list is returned.
   */
  private List<LayoutModel> children(LayoutModel model) {
    return model == null || model.getChildren() == null ? Collections.emptyList() : model.getChildren();
  }
}
