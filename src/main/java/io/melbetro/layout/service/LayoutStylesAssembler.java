package io.melbetro.layout.service;

import io.melbetro.layout.constant.DisplayMode;
import io.melbetro.layout.constant.StylingDestination;
import io.melbetro.layout.model.ElementDisplay;
import io.melbetro.layout.model.ElementStyling;
import io.melbetro.layout.model.ImageConsumption;
import io.melbetro.layout.model.LayoutModel;
import io.melbetro.layout.model.StylingDescription;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.exoplatform.commons.exception.ObjectNotFoundException;

/**
 * Resolves element-targeted styling and visibility operations to real layout
 * model elements and applies or reverts them. Elements are addressed by
 * {@code element_id}, which is the model element's <em>storage id</em>.
 * Handles page (flexible and grid) and site layouts.
 */
public class LayoutStylesAssembler {

  public static final String ELEMENTS_NOT_ACCEPTED     = "value is not accepted for elements";

  public static final String ELEMENT_ID_NOT_ACCEPTED   = "value is not accepted for element_id";

  public static final String ELEMENT_NOT_FOUND         = "does not exist: element";

  public static final String DISPLAY_NOT_ACCEPTED      = "value is not accepted for display";

  public static final String STYLING_NOT_ACCEPTED      = "value is not accepted for styling";

  public static final int    MAX_ELEMENTS              = 200;

  /**
   * Matches the marker only as a whole space-separated class: "a layout-sticky-section b" and
   * "layout-sticky-section" match, while "x-layout-sticky-section" and "layout-sticky-sections" do
   * not. Tabs do not count as separators.
   */
  private static final Pattern STICKY_TOKEN = Pattern.compile("(^| )" + Pattern.quote("layout-sticky-section") + "(?= |$)");

  private final LayoutModel root;

  private final Set<String> hiddenIds;

  private final LayoutStylingService stylingService;

  private final BiFunction<LayoutModel, StylingDestination, StylingDescription> storedStyling;

  private final ImageConsumption images;

  /**
   * The lookup tables below are keyed by storage id and filled by indexPage or indexSite. Every id
   * found in targets also has an entry in destinations.
   */
  private final Map<String, LayoutModel> targets = new HashMap<>();

  private final Map<String, StylingDestination> destinations = new HashMap<>();

  private final Set<String> stickyTargets = new HashSet<>();

  private final Set<String> plainColorTargets = new HashSet<>();

  /**
   * These ids exist in the layout but cannot be addressed. Naming one gives
   * IllegalArgumentException rather than ObjectNotFoundException.
   */
  private final Set<String> nonTargets = new HashSet<>();

  /**
   * @param root the root of the layout's element tree
   * @param hiddenIds the storage ids of the elements which must never be
   *          addressed
   * @param stylingService the styling writer
   * @param storedStyling resolves the validated style an element currently
   *          renders with, on the resolved layout model and for the styling
   *          destination
   */
  public LayoutStylesAssembler(LayoutModel root,
                               Set<String> hiddenIds,
                               LayoutStylingService stylingService,
                               BiFunction<LayoutModel, StylingDestination, StylingDescription> storedStyling) {
    this(root, hiddenIds, stylingService, storedStyling, ImageConsumption.none());
  }

  /**
   * @param root the root of the layout's element tree
   * @param hiddenIds the storage ids of the elements which must never be
   *          addressed
   * @param stylingService the styling writer
   * @param storedStyling resolves the validated style an element currently
   *          renders with, on the resolved layout model and for the styling
   *          destination
   * @param images the background-image counters passed to the styling writer
   */
  public LayoutStylesAssembler(LayoutModel root,
                               Set<String> hiddenIds,
                               LayoutStylingService stylingService,
                               BiFunction<LayoutModel, StylingDestination, StylingDescription> storedStyling,
                               ImageConsumption images) {
    this.root = root;
    this.hiddenIds = hiddenIds;
    this.stylingService = stylingService;
    this.storedStyling = storedStyling;
    this.images = images;
  }

  /**
   * Applies styling operations on a page layout, replacing the stored styling
   * of every operated element and reverting the applications the batch does
   * not touch. A styling merges over the style the element currently renders
   * with; only the properties the operation supplies are overridden.
   *
   * @param elements the styling operations, one per element
   * @return the mutated page layout
   * @throws ObjectNotFoundException when any {@code element_id} does not exist
   * @throws IllegalArgumentException when the batch holds duplicate or invalid
   *           {@code element_id}, a {@code display} property, or an oversized
   *           batch, which is checked before any styling element is touched
   */
  public LayoutModel stylePage(List<ElementStyling> elements) throws ObjectNotFoundException {
    checkBounds(elements);
    indexPage();
    return style(elements);
  }

  /**
   * Applies styling operations on a site layout, replacing the stored styling
   * of every operated element and reverting the applications the batch does
   * not touch. A styling merges over the style the element currently renders
   * with; only the properties the operation supplies are overridden.
   *
   * @param elements the styling operations, one per element
   * @return the mutated site layout
   * @throws ObjectNotFoundException when any {@code element_id} does not exist
   * @throws IllegalArgumentException when the batch holds duplicate or invalid
   *           {@code element_id}, a {@code display} property, or an oversized
   *           batch, which is checked before any styling element is touched
   */
  public LayoutModel styleSite(List<ElementStyling> elements) throws ObjectNotFoundException {
    checkBounds(elements);
    indexSite();
    return style(elements);
  }

  /**
   * Applies display operations on a page layout, reverting the styling of
   * the applications.
   *
   * @param elements the display operations, one per element
   * @return the mutated page layout
   * @throws ObjectNotFoundException when any {@code element_id} does not exist
   * @throws IllegalArgumentException when the batch holds duplicate or invalid
   *           {@code element_id}, a {@code styling} property, a missing
   *           {@code display}, or an oversized batch, which is checked before
   *           any element is touched
   */
  public LayoutModel displayPage(List<ElementDisplay> elements) throws ObjectNotFoundException {
    checkBounds(elements);
    indexPage();
    return display(elements);
  }

  /**
   * Applies display operations on a site layout, reverting the styling of
   * the applications.
   *
   * @param elements the display operations, one per element
   * @return the mutated site layout
   * @throws ObjectNotFoundException when any {@code element_id} does not exist
   * @throws IllegalArgumentException when the batch holds duplicate or invalid
   *           {@code element_id}, a {@code styling} property, a missing
   *           {@code display}, or an oversized batch, which is checked before
   *           any element is touched
   */
  public LayoutModel displaySite(List<ElementDisplay> elements) throws ObjectNotFoundException {
    checkBounds(elements);
    indexSite();
    return display(elements);
  }

  /**
   * Runs before indexing, so a null, empty, oversized (more than MAX_ELEMENTS) batch, or one
   * holding a null entry, fails before any element is looked at.
   */
  private void checkBounds(List<?> elements) {
    if (elements == null || elements.isEmpty() || elements.size() > MAX_ELEMENTS
        || elements.stream().anyMatch(Objects::isNull)) {
      throw new IllegalArgumentException(ELEMENTS_NOT_ACCEPTED);
    }
  }

  private LayoutModel style(List<ElementStyling> elements) throws ObjectNotFoundException {
    Set<String> used = new HashSet<>();
    // Checks run per element inside the loop. An element is written only after its own checks
    // pass.
    for (ElementStyling request : elements) {
      String elementId = checkElementId(request.elementId(), used);
      if (request.display() != null) {
        throw new IllegalArgumentException(DISPLAY_NOT_ACCEPTED);
      }
      // checkElementId only lets through ids held in targets, so target and destination are
      // non-null here.
      LayoutModel target = targets.get(elementId);
      StylingDestination destination = destinations.get(elementId);
      boolean sticky = stickyTargets.contains(elementId);
      StylingDescription merged = LayoutStylingService.merge(storedStyling.apply(target, destination), request.styling(), sticky);
      stylingService.applyStyling(target, merged, destination, sticky, plainColorTargets.contains(elementId), images);
    }
    // Every application left out of the batch has its styling reset to null. Sections, cells and
    // banners are never reset here.
    stripGeneratedTokens(used);
    return root;
  }

  private LayoutModel display(List<ElementDisplay> elements) throws ObjectNotFoundException {
    Set<String> used = new HashSet<>();
    for (ElementDisplay request : elements) {
      String elementId = checkElementId(request.elementId(), used);
      if (request.styling() != null) {
        throw new IllegalArgumentException(STYLING_NOT_ACCEPTED);
      }
      if (request.display() == null) {
        throw new IllegalArgumentException(DISPLAY_NOT_ACCEPTED);
      }
      StylingDestination destination = destinations.get(elementId);
      // BOTH on a destination without a display setting is skipped instead of being forwarded. A
      // batch may therefore send BOTH for any element.
      if (!destination.hasDisplay() && request.display() == DisplayMode.BOTH) {
        continue;
      }
      stylingService.applyDisplay(targets.get(elementId), request.display(), destination, DISPLAY_NOT_ACCEPTED);
    }
    // An empty set means every indexed application has its styling reset, whatever the display
    // batch addressed.
    stripGeneratedTokens(Collections.emptySet());
    return root;
  }

  /**
   * Ids are trimmed first, so " a" and "a" count as duplicates. Existence is checked before the
   * duplicate and non-target checks, so an unknown id always gives ObjectNotFoundException.
   */
  private String checkElementId(String givenId, Set<String> used) throws ObjectNotFoundException {
    String elementId = StringUtils.trimToNull(givenId);
    if (elementId == null) {
      throw new IllegalArgumentException(ELEMENT_ID_NOT_ACCEPTED);
    }
    if (!targets.containsKey(elementId) && !nonTargets.contains(elementId)) {
      throw new ObjectNotFoundException(ELEMENT_NOT_FOUND);
    }
    if (nonTargets.contains(elementId) || !used.add(elementId)) {
      throw new IllegalArgumentException(ELEMENT_ID_NOT_ACCEPTED);
    }
    return elementId;
  }

  private void stripGeneratedTokens(Set<String> styled) {
    targets.forEach((storageId, target) -> {
      StylingDestination destination = destinations.get(storageId);
      if (destination.isApplication() && !styled.contains(storageId)) {
        stylingService.applyStyling(target, null, destination, false, false);
      }
    });
  }

  /**
   * Descends to the UIPageLayout container and indexes its sections. Flexible sections are
   * addressable, while their cells are neither indexed nor non-targets, so a flexible cell id
   * reports not found. Grid cells are non-targets. Sections are never sticky or plain-color-only.
   */
  private void indexPage() {
    LayoutModel sectionParent = findSectionsParent(root);
    List<LayoutModel> sections = children(sectionParent);
    // One section that is neither a Flex nor a Grid container leaves the whole page unindexed, so
    // every id then reports not found. The same holds when no UIPageLayout container is found.
    if (sections.stream().anyMatch(s -> !isTemplate(s, "FlexContainer")
        && !isTemplate(s, "GridContainer"))) {
      return;
    }
    for (LayoutModel section : sections) {
      boolean dynamic = isTemplate(section, "FlexContainer");
      target(section, dynamic ? StylingDestination.DYNAMIC_SECTION : StylingDestination.GRID_SECTION, false, false);
      for (LayoutModel cell : children(section)) {
        if (isTemplate(cell, "CellContainer")) {
          if (!dynamic) {
            nonTarget(cell);
          }
          applications(cell, dynamic ? StylingDestination.APPLICATION : StylingDestination.GRID_CELL_APPLICATION);
        }
      }
    }
  }

  private void indexSite() {
    List<LayoutModel> rootChildren = children(root);
    LayoutModel middle = rootChildren.stream()
                                     .filter(c -> isTemplate(c, "SiteMiddleBody"))
                                     .findFirst()
                                     .orElse(null);
    List<LayoutModel> middleChildren = children(middle);
    // When several SiteMiddleCenterBody children exist, the last one wins.
    int centerIndex = -1;
    for (int i = 0; i < middleChildren.size(); i++) {
      if (isTemplate(middleChildren.get(i), "SiteMiddleCenterBody")) {
        centerIndex = i;
      }
    }
    for (int i = 0; i < middleChildren.size(); i++) {
      LayoutModel banner = middleChildren.get(i);
      if (isTemplate(banner, "Banner")) {
        // Banners before the center body, or all banners when there is none, are top banners. Only
        // a top banner can be sticky, and every top banner is limited to plain colors.
        boolean top = centerIndex < 0 || i < centerIndex;
        target(banner, StylingDestination.BANNER, top && hasToken(banner.getCssClass(), STICKY_TOKEN), top);
        for (LayoutModel cell : children(banner)) {
          if (isTemplate(cell, "BannerCell")) {
            nonTarget(cell);
            applications(cell, StylingDestination.SITE_CONTAINER_APPLICATION);
          }
        }
      }
    }
    List<LayoutModel> centerChildren = centerIndex < 0 ? Collections.emptyList() : children(middleChildren.get(centerIndex));
    // Sidebars are looked up at positions 0 and 2, first among the root's children and then among
    // the center body's children. Positions count only non-hidden children.
    sidebar(sidebarAt(rootChildren, 0), sidebarAt(centerChildren, 0));
    sidebar(sidebarAt(rootChildren, 2), sidebarAt(centerChildren, 2));
  }

  /**
   * The outer sidebar wins when it has a SidebarCell; otherwise the inner one is used. The cell is
   * the target, while stickiness is read from the sidebar's own classes. When a cell is found, its
   * sidebar is non-null.
   */
  private void sidebar(LayoutModel outer, LayoutModel inner) {
    LayoutModel outerCell = sidebarCell(outer);
    LayoutModel sidebar = outerCell != null ? outer : inner;
    LayoutModel cell = outerCell != null ? outerCell : sidebarCell(inner);
    if (cell != null) {
      target(cell, StylingDestination.SIDEBAR, hasToken(sidebar.getCssClass(), STICKY_TOKEN), false);
      applications(cell, StylingDestination.SITE_CONTAINER_APPLICATION);
    }
  }

  /**
   * Children with a blank template are treated as applications. Templated children are not
   * indexed.
   */
  private void applications(LayoutModel cell, StylingDestination destination) {
    children(cell).stream()
                  .filter(c -> StringUtils.isBlank(c.getTemplate()))
                  .forEach(application -> target(application, destination, false, false));
  }

  private void target(LayoutModel element, StylingDestination destination, boolean sticky, boolean plainColorOnly) {
    String storageId = element.getStorageId();
    // An element without a storage id cannot be addressed and stays out of every table.
    if (StringUtils.isBlank(storageId)) {
      return;
    }
    targets.put(storageId, element);
    destinations.put(storageId, destination);
    if (sticky) {
      stickyTargets.add(storageId);
    }
    if (plainColorOnly) {
      plainColorTargets.add(storageId);
    }
  }

  private void nonTarget(LayoutModel element) {
    if (StringUtils.isNotBlank(element.getStorageId())) {
      nonTargets.add(element.getStorageId());
    }
  }

  /**
   * Only the first child is followed at each level. Returns null when that chain ends without a
   * UIPageLayout template.
   */
  private LayoutModel findSectionsParent(LayoutModel layout) {
    List<LayoutModel> children = children(layout);
    if (children.isEmpty()) {
      return null;
    }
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

  private boolean hasToken(String cssClass, Pattern token) {
    return StringUtils.isNotBlank(cssClass) && token.matcher(cssClass).find();
  }

  private boolean isTemplate(LayoutModel model, String template) {
    return model != null && StringUtils.equals(model.getTemplate(), template);
  }

  /**
   * Hidden children are dropped here, so hidden elements and their whole subtrees are never
   * indexed. The result is read-only.
   */
  private List<LayoutModel> children(LayoutModel model) {
    return model == null || model.getChildren() == null ? Collections.emptyList()
                                                        : model.getChildren()
                                                               .stream()
                                                               .filter(c -> !hiddenIds.contains(c.getStorageId()))
                                                               .toList();
  }

}
