/*
 * Converts stored layout trees to description records and converts descriptions and change
 * requests back into stored layouts. The reading paths wrap a ModelObject in LayoutModel and walk
 * its children by template name: sections and cells, sidebars, banners and applications. Each
 * element's style fields and CSS class tokens become styling, display and alignment blocks, and
 * application settings and code come through one ApplicationReadScope built per call. The writing
 * paths first collect what the user cannot access, then pass a LayoutModel to an assembler, and
 * finally run LayoutStyleValidator, which reports every rejection as one generic styling message.
 * Site listings and navigation items are filtered through the ACL service before they are mapped.
 * Compiled token and breakpoint patterns are cached in two shared concurrent maps.
 */
package io.melbetro.layout.service;

import io.melbetro.layout.constant.Alignment;
import io.melbetro.layout.constant.BackgroundMode;
import io.melbetro.layout.constant.DisplayMode;
import io.melbetro.layout.constant.HeightPreset;
import io.melbetro.layout.constant.LayoutVersion;
import io.melbetro.layout.constant.LinkTarget;
import io.melbetro.layout.constant.NavigationItemType;
import io.melbetro.layout.constant.SectionType;
import io.melbetro.layout.constant.StylingDestination;
import io.melbetro.layout.model.ApplicationCode;
import io.melbetro.layout.model.ApplicationDescription;
import io.melbetro.layout.model.ApplicationPosition;
import io.melbetro.layout.model.ApplicationReadScope;
import io.melbetro.layout.model.ApplicationToPlace;
import io.melbetro.layout.model.BackgroundBlock;
import io.melbetro.layout.model.BackgroundImageBlock;
import io.melbetro.layout.model.BorderBlock;
import io.melbetro.layout.model.CellDescription;
import io.melbetro.layout.model.CornersBlock;
import io.melbetro.layout.model.ElementDisplay;
import io.melbetro.layout.model.ElementStyling;
import io.melbetro.layout.model.HeightBlock;
import io.melbetro.layout.model.ImageConsumption;
import io.melbetro.layout.model.LayoutApplicationEntry;
import io.melbetro.layout.model.LayoutModel;
import io.melbetro.layout.model.MarginsBlock;
import io.melbetro.layout.model.NavigationItemDescription;
import io.melbetro.layout.model.NodeLabel;
import io.melbetro.layout.model.PageDescription;
import io.melbetro.layout.model.PlacedLayout;
import io.melbetro.layout.model.PortletInstance;
import io.melbetro.layout.model.PortletInstanceCategory;
import io.melbetro.layout.model.PortletInstanceContext;
import io.melbetro.layout.model.ScheduleDescription;
import io.melbetro.layout.model.SectionDescription;
import io.melbetro.layout.model.SidesBlock;
import io.melbetro.layout.model.SiteColumnDescription;
import io.melbetro.layout.model.SiteContainerDescription;
import io.melbetro.layout.model.SiteContainerOptions;
import io.melbetro.layout.model.SiteDescription;
import io.melbetro.layout.model.SiteLayoutUpdate;
import io.melbetro.layout.model.SiteSummary;
import io.melbetro.layout.model.StylingDescription;
import io.melbetro.layout.model.TextBackgroundBlock;
import io.melbetro.layout.model.TextBlock;
import io.melbetro.layout.model.TextRoleBlock;
import io.melbetro.layout.model.WidgetCodeDescription;
import io.melbetro.layout.util.EntityMapper;
import io.melbetro.layout.util.LayoutStyleValidator;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.exoplatform.commons.exception.ObjectNotFoundException;
import org.exoplatform.portal.config.model.Application;
import org.exoplatform.portal.config.model.Container;
import org.exoplatform.portal.config.model.ModelObject;
import org.exoplatform.portal.config.model.Page;
import org.exoplatform.portal.config.model.PortalConfig;
import org.exoplatform.portal.mop.PageType;
import org.exoplatform.portal.mop.SiteFilter;
import org.exoplatform.portal.mop.SiteKey;
import org.exoplatform.portal.mop.SiteType;
import org.exoplatform.portal.mop.Visibility;
import org.exoplatform.portal.mop.navigation.NodeContext;
import org.exoplatform.portal.mop.navigation.NodeState;
import org.exoplatform.portal.mop.page.PageContext;
import org.exoplatform.portal.mop.page.PageKey;
import org.exoplatform.portal.mop.page.PageState;
import org.exoplatform.portal.mop.service.LayoutService;
import org.exoplatform.portal.mop.service.NavigationService;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Translates stored page and site layouts and site navigations into
 * descriptions, and rebuilds stored layouts from descriptions, styling,
 * display, placement and removal changes.
 */
@Service
public class LayoutDescriptionService {

  // Template classes of the stored layout

  public static final String FLEX_TEMPLATE             = "FlexContainer";

  /**
   * A section with this template is read as a grid, whose column and row counts come from
   * breakpoint tokens. A section with any template other than this one or FLEX_TEMPLATE makes
   * toPageDescription report the whole page as incompatible.
   */
  public static final String GRID_TEMPLATE             = "GridContainer";

  /**
   * Only children that carry this template count as the cells of a flex or grid section. Other
   * children of a section are skipped when the section is described.
   */
  public static final String CELL_TEMPLATE             = "CellContainer";

  /**
   * The middle body is the first direct child of the site root with this template. Banners and the
   * center body are searched for only among its children.
   */
  public static final String SITE_MIDDLE_TEMPLATE      = "SiteMiddleBody";

  /**
   * When several middle children carry this template, the last one is taken as the center body.
   * Banners at or after its index become bottom bars.
   */
  public static final String SITE_MIDDLE_CENTER_TEMPLATE = "SiteMiddleCenterBody";

  /**
   * A sidebar is recognised only at index 0 or 2 of the site root's children or of the center
   * body's children. Elsewhere it is ignored.
   */
  public static final String SIDEBAR_TEMPLATE          = "Sidebar";

  /**
   * The first child of a sidebar with this template supplies the sidebar's width, display, styling
   * and applications.
   */
  public static final String SIDEBAR_CELL_TEMPLATE     = "SidebarCell";

  /**
   * Each middle-body child with this template becomes one top or bottom bar, depending on its
   * position relative to the center body.
   */
  public static final String BANNER_TEMPLATE           = "Banner";

  /**
   * Each banner child with this template becomes one column of the bar. Any other banner child is
   * ignored.
   */
  public static final String BANNER_CELL_TEMPLATE      = "BannerCell";

  // CSS class tokens

  public static final String HIDE_MOBILE_TOKEN         = "hidden-sm-and-down";

  /**
   * toDisplay checks this token before HIDE_MOBILE_TOKEN, so a class that holds both tokens reads
   * as HIDE_DESKTOP.
   */
  public static final String HIDE_DESKTOP_TOKEN        = "hidden-md-and-up";

  /**
   * On a banner this token is read from the banner itself. On a sidebar it is read from the
   * sidebar container, not from its cell.
   */
  public static final String STICKY_SECTION_TOKEN      = "layout-sticky-section";

  /**
   * Center alignment applies only when the matching end token is absent, because toAlignment
   * checks the end token first.
   */
  public static final String H_ALIGN_CENTER_TOKEN      = "application-align-h-center";

  /**
   * When both the end token and the center token are present, this token wins.
   */
  public static final String H_ALIGN_END_TOKEN         = "application-align-h-end";

  /**
   * This vertical token is read the same way as the horizontal one: it applies only when
   * V_ALIGN_END_TOKEN is absent.
   */
  public static final String V_ALIGN_CENTER_TOKEN      = "application-align-v-center";

  /**
   * Vertical end alignment wins over V_ALIGN_CENTER_TOKEN when both tokens are present.
   */
  public static final String V_ALIGN_END_TOKEN         = "application-align-v-end";

  /**
   * This is the prefix of responsive tokens of the form prefix-xl-N, read by breakpointValue. For
   * example, "grid-cols-xl-3" yields 3 columns.
   */
  public static final String GRID_COLUMNS_PREFIX       = "grid-cols";

  /**
   * Rows are read like columns. When the token is absent, the grid gets a single row.
   */
  public static final String GRID_ROWS_PREFIX          = "grid-rows";

  /**
   * A cell without this token spans one column, which is reported as a null span.
   */
  public static final String CELL_COLSPAN_PREFIX       = "grid-cell-colspan";

  /**
   * A cell without this token spans one row, which is reported as a null span.
   */
  public static final String CELL_ROWSPAN_PREFIX       = "grid-cell-rowspan";

  /** The breakpoint whose responsive values are read */
  public static final String CURRENT_BREAKPOINT        = "xl";

  /** Directions of linear gradients */
  private static final String                    TO_BOTTOM          = "to_bottom";

  /**
   * This direction is chosen when a linear gradient expression contains "to right". Every other
   * linear gradient gets TO_BOTTOM.
   */
  private static final String                    TO_RIGHT           = "to_right";

  /**
   * Matches whole space-separated tokens such as "layout-bg-margin-top-12". Group 2 is the side
   * and group 3 is the pixel count.
   */
  private static final Pattern                   BG_MARGIN_TOKEN    =
                                                                 Pattern.compile("(^| )layout-bg-margin-(top|right|bottom|left)-(\\d+)(?= |$)");

  /**
   * Matches whole tokens such as "layout-bg-radius-tl-6". Group 2 is the corner code and group 3
   * is the pixel count.
   */
  private static final Pattern                   BG_RADIUS_TOKEN    =
                                                                 Pattern.compile("(^| )layout-bg-radius-(tl|tr|br|bl)-(\\d+)(?= |$)");

  /**
   * Matches colors with six hex digits or eight hex digits (with alpha). Shorter forms, such as
   * three digits, are never collected as gradient colors.
   */
  private static final Pattern                   HEX_COLOR          = Pattern.compile("#[0-9a-fA-F]{6}(?:[0-9a-fA-F]{2})?");

  /**
   * Captures one to three digits before a percent sign. parseGradient uses it to read linear and
   * radial color stops in order.
   */
  private static final Pattern                   PERCENT            = Pattern.compile("(\\d{1,3})%");

  /**
   * Reads the corner of a conic gradient origin. For example, "at top left" yields the direction
   * "top_left".
   */
  private static final Pattern                   CONIC_CORNER       =
                                                              Pattern.compile("at (top|bottom) (left|right)");

  /**
   * Captures the first run of digits, with an optional leading minus. For example, "12px" yields
   * 12 and "-4px" yields -4.
   */
  private static final Pattern                   PIXELS             = Pattern.compile("-?\\d+");

  /** Maximum number of group sites loaded per search */
  public static final int                        SITE_MATCH_LIMIT   = 50;

  /** Rejection messages of invalid application references */
  public static final String                     INSTANCE_ID_NOT_ACCEPTED =
                                                                          "value is not accepted for instance_id";

  /**
   * Raised when a content id conflicts with the referenced instance. It is also raised when the
   * content id matches several placeable instances, or matches none and no new application can be
   * built.
   */
  public static final String                     CONTENT_ID_NOT_ACCEPTED =
                                                                         "value is not accepted for content_id";

  /**
   * Raised when an application to place has neither an instance id nor a non-blank content id.
   */
  public static final String                     APPLICATION_NOT_ACCEPTED =
                                                                          "value is not accepted for application";

  /**
   * Page size used when reading space and group site names. A page shorter than this ends the scan
   * of that site type.
   */
  private static final int                       SITE_NAME_PAGE     = 200;

  /**
   * Matches one whole conic stop: a color of six to eight hex digits, whitespace, and an angle in
   * degrees that may be negative or fractional, such as "#112233 45deg".
   */
  private static final Pattern                   CONIC_STOP         =
                                                            Pattern.compile("^(#[0-9a-fA-F]{6,8})\\s+(-?\\d+(?:\\.\\d+)?)deg$");

  /**
   * Caches compiled whole-token patterns by token. A concurrent map lets parallel calls on this
   * shared bean fill the cache without external locking.
   */
  private static final Map<String, Pattern>      TOKEN_PATTERNS     = new ConcurrentHashMap<>();

  /**
   * Caches one pattern per prefix, always bound to CURRENT_BREAKPOINT. A change of breakpoint
   * therefore needs new patterns, not just new keys.
   */
  private static final Map<String, Pattern>      BREAKPOINT_PATTERNS = new ConcurrentHashMap<>();

  @Autowired
  private LayoutService                          layoutService;

  @Autowired
  private PortletInstanceService                 portletInstanceService;

  /**
   * Every access, view and edit check in this service goes through this field.
   */
  @Autowired
  private LayoutAclService                       aclService;

  @Autowired
  private NavigationService                      navigationService;

  @Autowired
  private NavigationLayoutService                navigationLayoutService;

  @Autowired
  private LayoutDraftService                     layoutDraftService;

  @Autowired
  private LayoutStylingService                   stylingService;

  @Autowired
  private ApplicationCodeService                 applicationCodeService;

  /**
   * Provides configurability flags, settings schemas, home page references and settings reads. It
   * also builds the contexts that both settings and code reads receive.
   */
  @Autowired
  private ApplicationSettingsService             applicationSettingsService;

  /**
   * Removes the elements the user cannot access from a mutable tree and
   * returns its accessible part.
   *
   * @param modelObject         The model object to sanitize
   * @param username            The authenticated user
   * @return The accessible part of the model object, or null when it is not
   *         accessible
   */
  public ModelObject filterAccessible(ModelObject modelObject, String username) {
    // An inaccessible element is dropped together with its whole subtree, because the recursion
    // stops here and never visits its children.
    if (modelObject == null || !aclService.hasAccessPermission(modelObject, username)) {
      return null;
    }
    // The children are replaced by a new ArrayList of the accessible ones, so the given tree is
    // changed in place. A container whose child list is null or empty is left untouched.
    if (modelObject instanceof Container container && CollectionUtils.isNotEmpty(container.getChildren())) {
      container.setChildren(container.getChildren()
                                     .stream()
                                     .map(child -> filterAccessible(child, username))
                                     .filter(Objects::nonNull)
                                     .collect(Collectors.toCollection(ArrayList::new)));
    }
    return modelObject;
  }

  // Page description

  public PageDescription toPageDescription(ModelObject pageTree, String pageRef, LayoutVersion version) {
    // With no username the scope's username is null, so readSettings and readCode return null for
    // every application.
    return toPageDescription(pageTree, pageRef, version, null);
  }

  public PageDescription toPageDescription(ModelObject pageTree, String pageRef, LayoutVersion version, String username) {
    // Application settings and code are read only for stored pages
    PageKey pageKey = pageTree instanceof Page storedPage ? storedPage.getPageKey() : null;
    // The live site key is parsed from the page reference rather than taken from the stored key,
    // and only when the tree is a stored Page. It fills both the site slot and the live site slot
    // of the scope.
    SiteKey liveSiteKey = pageKey == null ? null : PageKey.parse(pageRef).getSite();
    // Content ids and stored windows are collected once over the whole tree. Each application then
    // looks them up by its storage id.
    ApplicationReadScope scope = new ApplicationReadScope(collectContentIds(pageTree),
                                                          collectWindows(pageTree),
                                                          pageKey,
                                                          liveSiteKey,
                                                          liveSiteKey,
                                                          pageRef,
                                                          version == LayoutVersion.DRAFT,
                                                          pageKey == null ? null : username);
    LayoutModel page = new LayoutModel(pageTree);
    // Follows only first children down to the page layout container. A page whose first-child
    // chain never reaches it has no sections.
    LayoutModel sectionsParent = findSectionsParent(page);
    // Without a sections parent, sections stays null and the page is reported as incompatible.
    List<LayoutModel> sections = sectionsParent == null ? null : children(sectionsParent);
    // Only pages made of flex and grid sections are described: any other page
    // is reported as an empty, incompatible page
    boolean compatible = sections != null
        && sections.stream()
                   .allMatch(section -> isTemplate(section, FLEX_TEMPLATE) || isTemplate(section, GRID_TEMPLATE));
    // An empty list of sections still passes allMatch. Such a page is therefore described as
    // compatible with no sections.
    if (!compatible) {
      return new PageDescription(pageRef, version, Collections.emptyList(), false);
    }
    // A compatible page carries null for the compatibility flag, whereas an incompatible page
    // carries false.
    return new PageDescription(pageRef,
                               version,
                               sections.stream().map(section -> toSection(section, scope)).toList(),
                               null);
  }

  // Site descriptions

  public SiteDescription toSiteDescription(PortalConfig site,
                                           ModelObject layout,
                                           String label,
                                           String description,
                                           boolean draft) {
    // Delegates with no layout site key and no username, so no settings, home page reference or
    // code are read.
    return toSiteDescription(site, layout, label, description, null, draft, null);
  }

  public SiteDescription toSiteDescription(PortalConfig site,
                                           ModelObject layout,
                                           String label,
                                           String description,
                                           SiteKey layoutSiteKey,
                                           boolean draft,
                                           String username) {
    // Application settings and code are read only when the layout site is known
    ApplicationReadScope scope = new ApplicationReadScope(collectContentIds(layout),
                                                          collectWindows(layout),
                                                          null,
                                                          layoutSiteKey,
                                                          site.getSiteKey(),
                                                          layoutSiteKey == null ? null
                                                                                : applicationSettingsService.getSiteHomePageReference(site.getSiteKey()),
                                                          draft,
                                                          layoutSiteKey == null ? null : username);
    // A null layout yields an empty model, which gives a description without sidebars or bars.
    LayoutModel root = layout == null ? new LayoutModel() : new LayoutModel(layout);
    List<LayoutModel> children = children(root);
    // An outer sidebar exists only when a Sidebar sits exactly at index 0 (left) or index 2
    // (right) of the root's children.
    LayoutModel outerLeft = sidebarAt(children, 0);
    LayoutModel outerRight = sidebarAt(children, 2);
    // When the root has no middle body, middleChildren is empty, so there are no bars and no inner
    // sidebars.
    LayoutModel middle = children.stream().filter(child -> isTemplate(child, SITE_MIDDLE_TEMPLATE)).findFirst().orElse(null);
    List<LayoutModel> middleChildren = children(middle);
    // The loop does not stop at the first match, so the last center body found wins. When there is
    // none, centerIndex stays -1.
    int centerIndex = -1;
    for (int i = 0; i < middleChildren.size(); i++) {
      if (isTemplate(middleChildren.get(i), SITE_MIDDLE_CENTER_TEMPLATE)) {
        centerIndex = i;
      }
    }
    List<SiteContainerDescription> topbars = new ArrayList<>();
    List<SiteContainerDescription> bottomBars = new ArrayList<>();
    // Banners before the center body become top bars, and those at or after it become bottom bars.
    // Without a center body every banner is a top bar. For example, [Banner, Center, Banner]
    // yields one top bar and one bottom bar.
    for (int i = 0; i < middleChildren.size(); i++) {
      LayoutModel child = middleChildren.get(i);
      if (isTemplate(child, BANNER_TEMPLATE)) {
        (centerIndex >= 0 && i >= centerIndex ? bottomBars : topbars).add(toBanner(child, scope));
      }
    }
    // Inner sidebars are looked for at index 0 and 2 of the center body's own children.
    List<LayoutModel> centerChildren = centerIndex < 0 ? Collections.emptyList() : children(middleChildren.get(centerIndex));
    LayoutModel innerLeft = sidebarAt(centerChildren, 0);
    LayoutModel innerRight = sidebarAt(centerChildren, 2);
    // The banner flag is true for any non-zero banner file id. Null access permissions stay null
    // instead of becoming an empty list.
    return new SiteDescription(site.getId(),
                               site.getType(),
                               site.getName(),
                               label,
                               description,
                               site.getBannerFileId() != 0,
                               site.isDisplayed(),
                               site.getAccessPermissions() == null ? null : List.of(site.getAccessPermissions()),
                               site.getEditPermission(),
                               draft,
                               toSidebar(outerLeft, innerLeft, scope),
                               toSidebar(outerRight, innerRight, scope),
                               topbars,
                               bottomBars);
  }

  // Site layout update

  /**
   * Builds the stored site layout from its description, starting from the
   * stored layout and keeping the applications the user cannot see at their
   * stored positions.
   *
   * @param update               The provided site layout description
   * @param stored               The stored site
   * @param copyWindows          Whether the windows are copied, their storage
   *                             being reset
   * @param username             The authenticated user
   * @param locale               The user locale
   * @return The stored layout to persist
   */
  public LayoutModel toSiteLayout(SiteLayoutUpdate update,
                                  PortalConfig stored,
                                  boolean copyWindows,
                                  String username,
                                  Locale locale) throws ObjectNotFoundException,
                                                 IllegalAccessException {
    // Delegates without image consumption, for callers that upload no images.
    return toSiteLayout(update, stored, copyWindows, username, locale, ImageConsumption.none());
  }

  public LayoutModel toSiteLayout(SiteLayoutUpdate update,
                                  PortalConfig stored,
                                  boolean copyWindows,
                                  String username,
                                  Locale locale,
                                  ImageConsumption images) throws ObjectNotFoundException,
                                                           IllegalAccessException {
    // A site without a stored layout cannot be rebuilt, so the call is refused before any ACL
    // work.
    Container layout = stored.getPortalLayout();
    if (layout == null) {
      throw new IllegalArgumentException("cannot be updated: site layout");
    }
    // Maps the storage id of each inaccessible application to its index among its siblings, so the
    // assembler can keep it at that position. The LinkedHashMap keeps the order in which the tree
    // was walked.
    Map<String, Integer> hiddenWindows = new LinkedHashMap<>();
    // Fails with the given message as soon as any container is inaccessible. Only hidden
    // applications, not hidden containers, can be kept through a full rebuild.
    collectHidden(layout,
                  username,
                  hiddenWindows,
                  "not allowed: site layout"
                      + " holds elements you cannot see; adjust it"
                      + " with move_layout_application, set_layout_styles"
                      + " and set_layout_visibility");
    // The assembler starts from the stored layout, read through the draft instance context when
    // copyWindows is set. New applications are built on demand by newApplication with this user
    // and locale.
    LayoutModel result = new SiteLayoutAssembler(layoutModel(layout, copyWindows),
                                                 hiddenWindows,
                                                 stylingService,
                                                 this::toStyling,
                                                 description -> newApplication(description, username, locale),
                                                 images).assemble(update);
    // The storage reset happens after assembly and before validation, the same order that
    // checkedSite uses for the narrower site changes.
    if (copyWindows) {
      result.resetStorage();
    }
    // Reject styles the stored layout cannot hold before anything is written
    try {
      // Validates the stored form of the site layout. Any validator message is replaced by a
      // single generic styling message.
      LayoutStyleValidator.validate(EntityMapper.toModelObject(result));
    } catch (IllegalArgumentException e) {
      throw new IllegalArgumentException("value is not accepted for styling");
    }
    return result;
  }

  /**
   * Builds the stored page from its section descriptions, keeping the
   * applications the user cannot see at their stored positions.
   *
   * @param sections              The provided section descriptions
   * @param stored                The stored page
   * @param username              The authenticated user
   * @param locale                The user locale
   * @return The stored page layout to persist
   */
  public LayoutModel toPageLayout(List<SectionDescription> sections,
                                  Page stored,
                                  String username,
                                  Locale locale) throws ObjectNotFoundException, IllegalAccessException {
    // Delegates without image consumption.
    return toPageLayout(sections, stored, username, locale, ImageConsumption.none());
  }

  public LayoutModel toPageLayout(List<SectionDescription> sections,
                                  Page stored,
                                  String username,
                                  Locale locale,
                                  ImageConsumption images) throws ObjectNotFoundException,
                                                           IllegalAccessException {
    // Walks the stored page itself. Any inaccessible container aborts with the page-specific
    // message, while inaccessible applications are recorded with their sibling index.
    Map<String, Integer> hiddenWindows = new LinkedHashMap<>();
    collectHidden(stored,
                  username,
                  hiddenWindows,
                  "not allowed: page holds elements you cannot see; adjust it"
                      + " with move_layout_application, set_layout_styles and"
                      + " set_layout_visibility");
    // Pages are always read directly, never through the draft instance context, because page
    // rebuilds take no copyWindows option.
    LayoutModel result = new PageLayoutAssembler(new LayoutModel(stored),
                                                 hiddenWindows,
                                                 stylingService,
                                                 this::toStyling,
                                                 description -> newApplication(description,
                                                                               username,
                                                                               locale),
                                                 images).assemble(sections);
    // Reject styles the stored page cannot hold before anything is written
    try {
      // Pages are validated through result.toPage(), whereas sites go through
      // EntityMapper.toModelObject.
      LayoutStyleValidator.validate(result.toPage());
    } catch (IllegalArgumentException e) {
      throw new IllegalArgumentException("value is not accepted for styling");
    }
    return result;
  }

  /**
   * Delegates without image consumption.
   */
  public LayoutModel toStyledPage(List<ElementStyling> elements, Page stored, String username) throws ObjectNotFoundException {
    return toStyledPage(elements, stored, username, ImageConsumption.none());
  }

  public LayoutModel toStyledPage(List<ElementStyling> elements,
                                  Page stored,
                                  String username,
                                  ImageConsumption images) throws ObjectNotFoundException {
    // Styling tolerates hidden containers: their ids and all their descendants' ids are handed to
    // the assembler instead of causing a refusal.
    return checkedPage(pageAssembler(stored, username, images).stylePage(elements));
  }

  /**
   * Display changes carry no images, so no image consumption is passed.
   */
  public LayoutModel toDisplayedPage(List<ElementDisplay> elements, Page stored, String username)
                                                                                                 throws ObjectNotFoundException {
    return checkedPage(pageAssembler(stored, username, ImageConsumption.none()).displayPage(elements));
  }

  /**
   * Delegates without image consumption.
   */
  public LayoutModel toStyledSite(List<ElementStyling> elements, PortalConfig stored, boolean copyWindows, String username) throws ObjectNotFoundException {
    return toStyledSite(elements, stored, copyWindows, username, ImageConsumption.none());
  }

  public LayoutModel toStyledSite(List<ElementStyling> elements,
                                  PortalConfig stored,
                                  boolean copyWindows,
                                  String username,
                                  ImageConsumption images) throws ObjectNotFoundException {
    // checkedSite resets storage when windows are copied, and then validates.
    return checkedSite(siteAssembler(stored, copyWindows, username, images).styleSite(elements), copyWindows);
  }

  /**
   * Uses the same hidden-id set and draft handling as site styling, but the assembler applies
   * display modes instead.
   */
  public LayoutModel toDisplayedSite(List<ElementDisplay> elements, PortalConfig stored, boolean copyWindows, String username)
                                                                                                                              throws ObjectNotFoundException {
    return checkedSite(siteAssembler(stored, copyWindows, username, ImageConsumption.none()).displaySite(elements), copyWindows);
  }

  /**
   * Page placements always pass site=false and copyWindows=false. The path returned by the
   * assembler is kept while the layout is validated.
   */
  public PlacedLayout toMovedPage(String applicationId, ApplicationPosition position, Page stored, String username)
                                                                                                                     throws ObjectNotFoundException {
    // The assembler receives the ids of inaccessible elements, including everything under an
    // inaccessible container.
    PlacedLayout placed = placementAssembler(stored, false, false, username).move(applicationId, position);
    return new PlacedLayout(checkedPage(placed.layout()), placed.path());
  }

  /**
   * Checking the reference first means a request without an instance id or content id fails before
   * any layout work.
   */
  public PlacedLayout toPlacedPage(ApplicationToPlace application, ApplicationPosition position, Page stored, String username, Locale locale)
                                                                                                                                              throws ObjectNotFoundException {
    ApplicationDescription description = toPlacedDescription(application);
    // Application creation is wrapped in a supplier, so the portlet instance is resolved only when
    // the assembler calls it.
    PlacedLayout placed = placementAssembler(stored, false, false, username).place(() -> newApplication(description,
                                                                                                        username,
                                                                                                        locale),
                                                                                   position);
    return new PlacedLayout(checkedPage(placed.layout()), placed.path());
  }

  /**
   * Removal returns only the layout, with no path, and validates it like any other page change.
   */
  public LayoutModel toRemovedPage(String applicationId, Page stored, String username) throws ObjectNotFoundException {
    return checkedPage(placementAssembler(stored, false, false, username).remove(applicationId));
  }

  /**
   * siteLayout refuses a site without a stored layout. Site placements pass site=true and honour
   * copyWindows.
   */
  public PlacedLayout toMovedSite(String applicationId, ApplicationPosition position, PortalConfig stored, boolean copyWindows, String username)
                                                                                                                                                   throws ObjectNotFoundException {
    PlacedLayout placed = placementAssembler(siteLayout(stored), true, copyWindows, username).move(applicationId, position);
    return new PlacedLayout(checkedSite(placed.layout(), copyWindows), placed.path());
  }

  /**
   * Same flow as toPlacedPage, applied to the site layout, with storage reset when windows are
   * copied.
   */
  public PlacedLayout toPlacedSite(ApplicationToPlace application, ApplicationPosition position, PortalConfig stored, boolean copyWindows, String username, Locale locale)
                                                                                                                                                                             throws ObjectNotFoundException {
    ApplicationDescription description = toPlacedDescription(application);
    PlacedLayout placed = placementAssembler(siteLayout(stored), true, copyWindows, username).place(() -> newApplication(description,
                                                                                                                         username,
                                                                                                                         locale),
                                                                                                    position);
    return new PlacedLayout(checkedSite(placed.layout(), copyWindows), placed.path());
  }

  /**
   * Removal from a site layout, validated and reset like other site changes.
   */
  public LayoutModel toRemovedSite(String applicationId, PortalConfig stored, boolean copyWindows, String username)
                                                                                                                    throws ObjectNotFoundException {
    return checkedSite(placementAssembler(siteLayout(stored), true, copyWindows, username).remove(applicationId), copyWindows);
  }

  // Sites listing

  /**
   * Lists the portal sites the user can see, optionally filtered by a keyword,
   * in display order; when a keyword is given, the matching space and group
   * sites are appended.
   *
   * @param username The authenticated user
   * @param keyword  Optional search keyword
   * @return The matching sites
   */
  public List<SiteSummary> describeSites(String username, String keyword) {
    // The keyword is trimmed and lowercased. A blank keyword becomes null, which disables all name
    // filtering and the group-site search.
    String needle = StringUtils.lowerCase(StringUtils.trimToNull(keyword));
    // Only portal sites are read here; space sites are excluded and are reached only through
    // describeGroupSites.
    SiteFilter filter = new SiteFilter();
    filter.setSiteType(SiteType.PORTAL);
    filter.setExcludeSpaceSites(true);
    // Sorted by display order, then by label (falling back to name) ignoring case. The result is
    // copied into an ArrayList because toList() is unmodifiable and group sites may be appended.
    List<SiteSummary> sites = new ArrayList<>(layoutService.getSites(filter)
                                                           .stream()
                                                           .filter(site -> needle == null || matches(site, needle))
                                                           .filter(site -> aclService.canViewSite(site.getSiteKey(), username))
                                                           .sorted(Comparator.comparingInt(PortalConfig::getDisplayOrder)
                                                                             .thenComparing(site -> StringUtils.defaultIfBlank(site.getLabel(),
                                                                                                                               site.getName()),
                                                                                            String.CASE_INSENSITIVE_ORDER))
                                                           .map(this::toSiteSummary)
                                                           .toList());
    // Group and space matches are appended after the sorted portal sites and are not merged into
    // their order.
    if (needle != null) {
      sites.addAll(describeGroupSites(username, needle));
    }
    return sites;
  }

  // Group-site search

  /**
   * Searches the space and group sites whose last name segment contains the
   * keyword, reading site names by pages and loading at most
   * {@link #SITE_MATCH_LIMIT} matching sites.
   */
  private List<SiteSummary> describeGroupSites(String username, String needle) {
    // The considered set keeps a name that appears under both SPACE and GROUP from being tested
    // and loaded twice.
    List<SiteSummary> sites = new ArrayList<>();
    Set<String> considered = new HashSet<>();
    // Counts matching sites loaded, whether or not the user may view them. The 51st match returns
    // at once, so at most SITE_MATCH_LIMIT sites are fetched.
    int loaded = 0;
    for (SiteType namesType : new SiteType[] { SiteType.SPACE, SiteType.GROUP }) {
      int offset = 0;
      List<String> names;
      do {
        names = layoutService.getSiteNames(namesType, offset, SITE_NAME_PAGE);
        for (String name : names) {
          // Only the segment after the last slash is matched. Prefixing "/" makes a name without
          // any slash match as a whole. For example, "/spaces/marketing" matches the keyword
          // "market".
          if (considered.add(name) && StringUtils.containsIgnoreCase(StringUtils.substringAfterLast("/" + name, "/"), needle)) {
            if (loaded >= SITE_MATCH_LIMIT) {
              return sites;
            }
            loaded++;
            // Both space names and group names are loaded as group site keys.
            PortalConfig site = layoutService.getPortalConfig(SiteKey.group(name));
            if (site != null && aclService.canViewSite(site.getSiteKey(), username)) {
              sites.add(toSiteSummary(site));
            }
          }
        }
        // The offset advances by the names actually read. A full page triggers another read, while
        // a short or empty page ends this site type.
        offset += names.size();
      } while (names.size() == SITE_NAME_PAGE);
    }
    return sites;
  }

  /**
   * Summaries show the name when the label is blank. The displayed flag is copied as is.
   */
  private SiteSummary toSiteSummary(PortalConfig site) {
    return new SiteSummary(site.getId(),
                           site.getType(),
                           site.getName(),
                           StringUtils.defaultIfBlank(site.getLabel(), site.getName()),
                           site.getDescription(),
                           site.isDisplayed());
  }

  /**
   * StringUtils.containsIgnoreCase returns false for a null name or label, so sites without a
   * label match on their name only.
   */
  private boolean matches(PortalConfig site, String needle) {
    return StringUtils.containsIgnoreCase(site.getName(), needle) || StringUtils.containsIgnoreCase(site.getLabel(), needle);
  }

  // Navigation description

  public List<NavigationItemDescription> describeNavigation(SiteKey siteKey, boolean includeHidden, String username) {
    // Hidden entries ship only to a user entitled to edit the navigation
    boolean withHidden = includeHidden && aclService.canEditNavigation(siteKey, username);
    // A site without a navigation root yields an empty list rather than null.
    NodeContext<NodeContext<Object>> root = navigationService.loadNode(siteKey);
    return root == null ? Collections.emptyList() : toNavigationItems(root, siteKey, withHidden, username);
  }

  /** Reads one navigation item by id, for users allowed to edit the
      navigation; returns null when the item is missing or a draft. */
  public NavigationItemDescription describeNavigationItem(SiteKey siteKey, long nodeId, String username) throws IllegalAccessException {
    // The edit right is checked before anything is loaded. The IllegalAccessException carries no
    // message.
    if (!aclService.canEditNavigation(siteKey, username)) {
      throw new IllegalAccessException();
    }
    // Loads the whole navigation and searches it depth-first by the id's string form. A null root
    // or an unknown id yields null.
    NodeContext<NodeContext<Object>> node = findNodeById(navigationService.loadNode(siteKey), String.valueOf(nodeId));
    NodeState state = node == null ? null : node.getState();
    // A missing state or a draft node name makes the item unavailable, reported as null rather
    // than as an error.
    if (state == null || layoutDraftService.isDraftNode(node.getName())) {
      return null;
    }
    // A missing visibility counts as displayed, the same default that toNavigationItems uses.
    Visibility visibility = state.getVisibility() == null ? Visibility.DISPLAYED : state.getVisibility();
    if (visibility == Visibility.DRAFT) {
      return null;
    }
    // withHidden is true here, so hidden children are listed too. Children the user cannot view
    // are still dropped.
    return toNavigationItem(node, state, visibility, siteKey, true, username);
  }

  // Application listing

  public List<LayoutApplicationEntry> describeApplications(Long categoryId, String keyword, String username, Locale locale) {
    // Maps category ids to names, with null names turned into empty strings. When two categories
    // share an id, the first one wins instead of throwing.
    Map<Long, String> categories = portletInstanceService.getPortletInstanceCategories(username, locale, true)
                                                         .stream()
                                                         .collect(Collectors.toMap(PortletInstanceCategory::getId,
                                                                                   category -> StringUtils.defaultString(category.getName()),
                                                                                   (first, second) -> first));
    String needle = StringUtils.lowerCase(StringUtils.trimToNull(keyword));
    // A null category id is passed as 0L, the same value placeableInstances uses. Disabled
    // instances are removed before any keyword filtering.
    List<PortletInstance> placeable = portletInstanceService.getPortletInstances(categoryId == null ? 0L : categoryId,
                                                                                 username,
                                                                                 locale,
                                                                                 true)
                                                            .stream()
                                                            .filter(instance -> !instance.isDisabled())
                                                            .toList();
    List<LayoutApplicationEntry> entries = new ArrayList<>();
    // The keyword filters the listed entries but not placeableContentIds. A component whose
    // instance was excluded by the keyword is therefore still not listed by content id.
    placeable.stream()
             .filter(instance -> needle == null || matches(instance, needle))
             .map(instance -> toApplicationEntry(instance, categories.get(instance.getCategoryId())))
             .forEach(entries::add);
    // Content-id entries are added only for an unfiltered category listing. They carry no instance
    // id, category or schema, and are never configurable.
    if (categoryId == null) {
      // Components without a placeable instance are listed by content id
      Set<String> placeableContentIds =
                                      placeable.stream().map(PortletInstance::getContentId).collect(Collectors.toSet());
      applicationCodeService.newApplications()
                            .stream()
                            .filter(application -> needle == null || matches(application, needle))
                            .filter(application -> !placeableContentIds.contains(application.getContentId()))
                            .map(application -> new LayoutApplicationEntry(null,
                                                                           application.getContentId(),
                                                                           application.getName(),
                                                                           application.getDescription(),
                                                                           null,
                                                                           false,
                                                                           null))
                            .forEach(entries::add);
    }
    return entries;
  }

  /**
   * Configurability is queried as a page application, with the site-container flag false.
   */
  private LayoutApplicationEntry toApplicationEntry(PortletInstance instance, String category) {
    return new LayoutApplicationEntry(instance.getId(),
                                      instance.getContentId(),
                                      instance.getName(),
                                      instance.getDescription(),
                                      category,
                                      applicationSettingsService.isConfigurable(instance.getContentId(), false),
                                      applicationSettingsService.getSettingsSchema(instance.getContentId()));
  }

  // CSS classes translation

  public DisplayMode toDisplay(String cssClass) {
    // Desktop hiding is checked first, so a class carrying both hide tokens reports HIDE_DESKTOP
    // only.
    if (hasToken(cssClass, HIDE_DESKTOP_TOKEN)) {
      return DisplayMode.HIDE_DESKTOP;
    }
    if (hasToken(cssClass, HIDE_MOBILE_TOKEN)) {
      return DisplayMode.HIDE_MOBILE;
    }
    return DisplayMode.BOTH;
  }

  /** Reads a responsive CSS value at the current breakpoint: absent values
      fall back to 1. */
  public int breakpointValue(String cssClass, String prefix) {
    // A blank class gives 1, the same value as an absent token.
    if (StringUtils.isBlank(cssClass)) {
      return 1;
    }
    // For prefix "grid-cols" this compiles "(^| )grid-cols-xl-(\d{1,2})(?= |$)". So
    // "grid-cols-md-2 grid-cols-xl-4" yields 4, while "grid-cols-xl-123" matches nothing and
    // yields 1.
    Pattern pattern = BREAKPOINT_PATTERNS.computeIfAbsent(prefix,
                                                          key -> Pattern.compile("(^| )" + Pattern.quote(key)
                                                              + "-" + CURRENT_BREAKPOINT + "-(\\d{1,2})(?= |$)"));
    Matcher matcher = pattern.matcher(cssClass);
    // When a token is repeated, the first match wins.
    return matcher.find() ? Integer.parseInt(matcher.group(2)) : 1;
  }

  // Styling description

  public StylingDescription toStyling(LayoutModel model, StylingDestination destination) {
    // Margins and background are always described. Border, corners, text and height are filled
    // only when the destination supports them and are null otherwise.
    return new StylingDescription(toMargins(model),
                                  destination.hasBorder() ? toBorder(model) : null,
                                  destination.hasCorners() ? toCorners(model) : null,
                                  toBackground(model),
                                  destination.hasText() ? toText(model) : null,
                                  destination.hasHeight() ? toHeight(model) : null);
  }

  /**
   * Unlike collectHidden, this tolerates inaccessible containers: their ids and every descendant's
   * id go into hiddenIds for the assembler to leave alone.
   */
  private LayoutStylesAssembler pageAssembler(Page stored, String username, ImageConsumption images) {
    Set<String> hiddenIds = new HashSet<>();
    collectHiddenIds(stored, username, false, hiddenIds);
    LayoutModel root = new LayoutModel(stored);
    return new LayoutStylesAssembler(root, hiddenIds, stylingService, this::toStyling, images);
  }

  /**
   * Same as pageAssembler, for the site layout, which is read through the draft context when
   * windows are copied.
   */
  private LayoutStylesAssembler siteAssembler(PortalConfig stored, boolean copy, String username, ImageConsumption images) {
    Container layout = stored.getPortalLayout();
    if (layout == null) {
      throw new IllegalArgumentException("cannot be updated: site layout");
    }
    Set<String> hiddenIds = new HashSet<>();
    collectHiddenIds(layout, username, false, hiddenIds);
    LayoutModel root = layoutModel(layout, copy);
    return new LayoutStylesAssembler(root, hiddenIds, stylingService, this::toStyling, images);
  }

  /**
   * The assembler receives this service itself, so it can call back into public methods such as
   * toStyling.
   */
  private LayoutPlacementAssembler placementAssembler(ModelObject layout, boolean site, boolean copyWindows, String username) {
    Set<String> hiddenIds = new HashSet<>();
    collectHiddenIds(layout, username, false, hiddenIds);
    LayoutModel root = layoutModel(layout, copyWindows);
    return new LayoutPlacementAssembler(root, site, hiddenIds, stylingService, this);
  }

  /**
   * A copied layout is read through a portlet instance context flagged with "draft" set to "true".
   * Otherwise the plain model is used.
   */
  private LayoutModel layoutModel(ModelObject layout, boolean copied) {
    // Copied windows are read through the draft portlet instance context
    return copied
        ? new LayoutModel(layout, portletInstanceService, new PortletInstanceContext(false, Map.of("draft", "true")))
        : new LayoutModel(layout);
  }

  /**
   * Shared precondition for site placements: a site without a stored layout is refused with the
   * same message as full rebuilds.
   */
  private Container siteLayout(PortalConfig stored) {
    Container layout = stored.getPortalLayout();
    if (layout == null) {
      throw new IllegalArgumentException("cannot be updated: site layout");
    }
    return layout;
  }

  /** Builds the description of an application to place, referenced by
      instance id or content id. */
  private ApplicationDescription toPlacedDescription(ApplicationToPlace application) {
    // Either reference is enough here. When both are given, resolveInstance later checks that the
    // content id matches the instance.
    if (application != null && (application.instanceId() != null || !StringUtils.isBlank(application.contentId()))) {
      return new ApplicationDescription(null,
                                        application.contentId(),
                                        application.instanceId(),
                                        null,
                                        null,
                                        null,
                                        null,
                                        null,
                                        null);
    }
    throw new IllegalArgumentException(APPLICATION_NOT_ACCEPTED);
  }

  /**
   * Any validator message is replaced by one generic styling message, matching toPageLayout.
   */
  private LayoutModel checkedPage(LayoutModel result) {
    try {
      LayoutStyleValidator.validate(result.toPage());
      return result;
    } catch (IllegalArgumentException e) {
      throw new IllegalArgumentException("value is not accepted for styling");
    }
  }

  /**
   * Storage is reset before validation, so the validator sees the layout in the form that will be
   * written.
   */
  private LayoutModel checkedSite(LayoutModel result, boolean copyWindows) {
    if (copyWindows) {
      result.resetStorage();
    }
    try {
      LayoutStyleValidator.validate(EntityMapper.toModelObject(result));
      return result;
    } catch (IllegalArgumentException e) {
      throw new IllegalArgumentException("value is not accepted for styling");
    }
  }

  // Layout translation

  private SectionDescription toSection(LayoutModel section, ApplicationReadScope scope) {
    // Only cell-template children are read, and any other child of the section is ignored.
    List<LayoutModel> cells = children(section).stream().filter(child -> isTemplate(child, CELL_TEMPLATE)).toList();
    // In a flex section every cell is one column of applications, so the column count equals the
    // number of cells. Rows are null, and display mode is read for flex sections only.
    if (isTemplate(section, FLEX_TEMPLATE)) {
      List<List<ApplicationDescription>> columns = cells.stream()
                                                        .map(cell -> toApplications(cell,
                                                                                   scope,
                                                                                   StylingDestination.APPLICATION))
                                                        .toList();
      return new SectionDescription(section.getStorageId(),
                                    SectionType.DYNAMIC,
                                    columns.size(),
                                    null,
                                    columns,
                                    null,
                                    toStyling(section, StylingDestination.DYNAMIC_SECTION),
                                    toDisplay(section.getCssClass()));
    }
    // Grid dimensions come from xl breakpoint tokens and default to 1. Grid sections report no
    // display mode and no column lists.
    int columns = breakpointValue(section.getCssClass(), GRID_COLUMNS_PREFIX);
    int rows = breakpointValue(section.getCssClass(), GRID_ROWS_PREFIX);
    return new SectionDescription(section.getStorageId(),
                                  SectionType.GRID,
                                  columns,
                                  rows,
                                  null,
                                  toGridCells(cells, rows, columns, scope),
                                  toStyling(section, StylingDestination.GRID_SECTION),
                                  null);
  }

  /**
   * Lays cells out row-major into a rows × columns grid, skipping the slots covered by earlier
   * spans. For example, with 2×2 and cell A spanning two rows at (1,1), B lands at (1,2); C wraps
   * to row 2, finds column 1 taken by A, and lands at (2,2).
   */
  private List<CellDescription> toGridCells(List<LayoutModel> cells,
                                            int rows,
                                            int columns,
                                            ApplicationReadScope scope) {
    // Marks the slots covered by earlier cells and their spans. It is sized from the breakpoint
    // values, so both dimensions are at least 1.
    boolean[][] taken = new boolean[rows][columns];
    List<CellDescription> result = new ArrayList<>();
    int rowIndex = 0;
    int colIndex = 0;
    for (LayoutModel cell : cells) {
      int colSpan = breakpointValue(cell.getCssClass(), CELL_COLSPAN_PREFIX);
      int rowSpan = breakpointValue(cell.getCssClass(), CELL_ROWSPAN_PREFIX);
      // Skip the slots already taken by spanning cells
      while (rowIndex < rows && taken[rowIndex][colIndex]) {
        if (++colIndex >= columns) {
          colIndex = 0;
          rowIndex++;
        }
      }
      // Spans are clipped to the grid by Math.min, so a span that runs past the edge marks only
      // the slots inside.
      for (int row = rowIndex; row < Math.min(rows, rowIndex + rowSpan); row++) {
        for (int col = colIndex; col < Math.min(columns, colIndex + colSpan); col++) {
          taken[row][col] = true;
        }
      }
      List<ApplicationDescription> applications = toApplications(cell, scope, StylingDestination.GRID_CELL_APPLICATION);
      // Positions are 1-based, spans of 1 are reported as null, and only the first application of
      // the cell is described.
      result.add(new CellDescription(cell.getStorageId(),
                                     rowIndex + 1,
                                     colIndex + 1,
                                     rowSpan == 1 ? null : rowSpan,
                                     colSpan == 1 ? null : colSpan,
                                     applications.isEmpty() ? null : applications.get(0)));
      // The next cell starts right after this cell's columns, wrapping to the next row at the
      // edge. The row span affects later cells only through the taken marks.
      colIndex += colSpan;
      if (colIndex >= columns) {
        colIndex = 0;
        rowIndex++;
      }
    }
    return result;
  }

  /**
   * Each banner cell becomes a column. Its width is parsed to pixels, and the fit-content flag is
   * TRUE only for the exact value "fit-content", where the pixel width is null because it has no
   * digits.
   */
  private SiteContainerDescription toBanner(LayoutModel banner, ApplicationReadScope scope) {
    List<SiteColumnDescription> columns = children(banner).stream()
                                                          .filter(cell -> isTemplate(cell, BANNER_CELL_TEMPLATE))
                                                          .map(cell -> new SiteColumnDescription(cell.getStorageId(),
                                                                                                 parsePixels(cell.getWidth()),
                                                                                                 "fit-content".equals(cell.getWidth())
                                                                                                                                       ? Boolean.TRUE
                                                                                                                                       : null,
                                                                                                 toAlignment(cell.getCssClass(),
                                                                                                             H_ALIGN_CENTER_TOKEN,
                                                                                                             H_ALIGN_END_TOKEN),
                                                                                                 toAlignment(cell.getCssClass(),
                                                                                                             V_ALIGN_CENTER_TOKEN,
                                                                                                             V_ALIGN_END_TOKEN),
                                                                                                 toApplications(cell,
                                                                                                                scope,
                                                                                                                StylingDestination.SITE_CONTAINER_APPLICATION)))
                                                          .toList();
    // Banner options carry the height in pixels and no width. Display is only HIDE_MOBILE or BOTH,
    // because the desktop-hide token is not read for banners.
    SiteContainerOptions options = new SiteContainerOptions(parsePixels(banner.getHeight()),
                                                            null,
                                                            hasToken(banner.getCssClass(), STICKY_SECTION_TOKEN),
                                                            hasToken(banner.getCssClass(),
                                                                     HIDE_MOBILE_TOKEN) ? DisplayMode.HIDE_MOBILE : DisplayMode.BOTH,
                                                            null);
    return new SiteContainerDescription(banner.getStorageId(),
                                        options,
                                        toStyling(banner, StylingDestination.BANNER),
                                        null,
                                        columns);
  }

  /**
   * A left or right sidebar is described from the outer sidebar when it has a cell, otherwise from
   * the inner one. If neither has a cell there is no sidebar on that side.
   */
  private SiteContainerDescription toSidebar(LayoutModel outer, LayoutModel inner, ApplicationReadScope scope) {
    LayoutModel outerCell = sidebarCell(outer);
    LayoutModel innerCell = sidebarCell(inner);
    // The outer sidebar wins over the inner one
    LayoutModel sidebar = outerCell != null ? outer : inner;
    LayoutModel cell = outerCell != null ? outerCell : innerCell;
    if (cell == null) {
      return null;
    }
    // Width and display come from the cell, stickiness from the sidebar container. The last flag
    // records whether the outer sidebar was used.
    SiteContainerOptions options = new SiteContainerOptions(null,
                                                            parsePixels(cell.getWidth()),
                                                            hasToken(sidebar.getCssClass(), STICKY_SECTION_TOKEN),
                                                            hasToken(cell.getCssClass(),
                                                                     HIDE_MOBILE_TOKEN) ? DisplayMode.HIDE_MOBILE : DisplayMode.BOTH,
                                                            outerCell != null);
    // The description takes the cell's storage id, not the sidebar container's.
    return new SiteContainerDescription(cell.getStorageId(),
                                        options,
                                        toStyling(cell, StylingDestination.SIDEBAR),
                                        toApplications(cell, scope, StylingDestination.SITE_CONTAINER_APPLICATION));
  }

  /**
   * Only the first cell-template child of a sidebar is used.
   */
  private LayoutModel sidebarCell(LayoutModel sidebar) {
    return sidebar == null ? null
                           : children(sidebar).stream()
                                              .filter(child -> isTemplate(child, SIDEBAR_CELL_TEMPLATE))
                                              .findFirst()
                                              .orElse(null);
  }

  /**
   * Returns null when the list is too short or the element at that index is not a sidebar.
   */
  private LayoutModel sidebarAt(List<LayoutModel> children, int index) {
    return children.size() > index && isTemplate(children.get(index), SIDEBAR_TEMPLATE) ? children.get(index) : null;
  }

  /**
   * Applications are the children with a blank template. Nested containers inside a cell are not
   * described.
   */
  private List<ApplicationDescription> toApplications(LayoutModel cell,
                                                      ApplicationReadScope scope,
                                                      StylingDestination destination) {
    return children(cell).stream()
                         .filter(child -> StringUtils.isBlank(child.getTemplate()))
                         .map(application -> toApplication(application, scope, destination))
                         .toList();
  }

  // Applications translation

  private ApplicationDescription toApplication(LayoutModel application,
                                               ApplicationReadScope scope,
                                               StylingDestination destination) {
    String storageId = application.getStorageId();
    Long instanceId = null;
    // Only numeric storage ids refer to stored windows, so only they are looked up. A non-positive
    // instance id means no instance and becomes null.
    if (NumberUtils.isDigits(storageId)) {
      long portletInstanceId = portletInstanceService.getApplicationPortletInstanceId(Long.parseLong(storageId));
      instanceId = portletInstanceId > 0 ? portletInstanceId : null;
    }
    // The content id of the stored window state wins over the model's one
    String contentId = scope.contentIds().getOrDefault(storageId, application.getContentId());
    boolean siteContainer = destination == StylingDestination.SITE_CONTAINER_APPLICATION;
    // Site-container applications are checked with their own configurability flag.
    boolean configurable = applicationSettingsService.isConfigurable(contentId, siteContainer);
    return new ApplicationDescription(storageId,
                                      contentId,
                                      instanceId,
                                      application.getTitle(),
                                      toStyling(application, destination),
                                      toDisplay(application.getCssClass()),
                                      // Settings are read for configurable applications only
                                      configurable ? readSettings(scope, storageId, siteContainer) : null,
                                      configurable,
                                      readCode(scope, storageId, contentId, siteContainer));
  }

  private WidgetCodeDescription readCode(ApplicationReadScope scope,
                                         String storageId,
                                         String contentId,
                                         boolean siteContainer) {
    // Code is read only when the scope has a username, a plugin exists for the content id, and a
    // stored window with a numeric storage id is found.
    Application window = scope.username() != null && applicationCodeService.hasPlugin(contentId)
                                                        ? scope.windows().get(storageId)
                                                        : null;
    if (window == null) {
      return null;
    }
    // Applications in site containers get no page key in their context. All other scope values are
    // passed unchanged.
    ApplicationCode code = applicationCodeService
            .read(contentId,
                  applicationSettingsService.newContext(window,
                                                        siteContainer ? null : scope.pageKey(),
                                                        scope.siteKey(),
                                                        scope.liveSiteKey(),
                                                        scope.pageReference(),
                                                        scope.draft(),
                                                        scope.username()));
    // A null code read yields no code description.
    return code == null ? null : new WidgetCodeDescription(code.html(), code.css(), code.js());
  }

  // Navigation translation

  @SuppressWarnings("unchecked")
  private List<NavigationItemDescription> toNavigationItems(NodeContext<NodeContext<Object>> parent,
                                                            SiteKey siteKey,
                                                            boolean withHidden,
                                                            String username) {
    List<NavigationItemDescription> items = new ArrayList<>();
    for (int i = 0; i < parent.getNodeCount(); i++) {
      // The double cast through Object reinterprets the child context as the nested generic type,
      // so the same method can recurse on it.
      NodeContext<NodeContext<Object>> node = (NodeContext<NodeContext<Object>>) (Object) parent.get(i);
      NodeState state = node.getState();
      // A missing state or visibility counts as DISPLAYED. SYSTEM entries are treated like HIDDEN
      // ones.
      Visibility visibility = state == null || state.getVisibility() == null ? Visibility.DISPLAYED : state.getVisibility();
      boolean hidden = visibility == Visibility.HIDDEN || visibility == Visibility.SYSTEM;
      // Draft nodes, hidden entries unless requested and entries the user may
      // not view are omitted with their subtree
      if (state != null && !layoutDraftService.isDraftNode(node.getName()) && visibility != Visibility.DRAFT
          && (!hidden || withHidden) && aclService.canViewNavigation(siteKey, state.getPageRef(), username)) {
        // Each kept item recurses into its own children with the same hidden and user rules.
        items.add(toNavigationItem(node, state, visibility, siteKey, withHidden, username));
      }
    }
    return items;
  }

  private NavigationItemDescription toNavigationItem(NodeContext<NodeContext<Object>> node,
                                                     NodeState state,
                                                     Visibility visibility,
                                                     SiteKey siteKey,
                                                     boolean withHidden,
                                                     String username) {
    // Node ids are parsed as longs, so a non-numeric id throws NumberFormatException.
    long nodeId = Long.parseLong(node.getId());
    Map<String, String> labels = readLabels(nodeId, username);
    // The display name is the first label in map order, which is the default language when
    // readLabels reordered the map. Without labels, the state label is used.
    String name = labels.isEmpty() ? state.getLabel() : labels.values().iterator().next();
    PageKey pageRef = state.getPageRef();
    PageState pageState = null;
    if (pageRef != null) {
      PageContext pageContext = layoutService.getPageContext(pageRef);
      pageState = pageContext == null ? null : pageContext.getState();
    }
    // A node is a link only when its page exists and the page type equals LINK, ignoring case.
    boolean link = pageState != null && PageType.LINK.name().equalsIgnoreCase(pageState.getType());
    // A node without a page reference is a group. Otherwise it is a link or a page depending on
    // the page type.
    NavigationItemType type = pageRef == null ? NavigationItemType.GROUP
                                              : link ? NavigationItemType.LINK : NavigationItemType.PAGE;
    // A schedule exists only for temporal visibility. Times of zero or less become null bounds.
    ScheduleDescription schedule = visibility == Visibility.TEMPORAL
                                                                     ? new ScheduleDescription(toInstant(state.getStartPublicationTime()),
                                                                                               toInstant(state.getEndPublicationTime()))
                                                                     : null;
    boolean hidden = visibility == Visibility.HIDDEN || visibility == Visibility.SYSTEM;
    // Target, access and edit permissions are given only when a page reference or page state
    // exists. The visible flag is the opposite of the hidden rule above.
    return new NavigationItemDescription(nodeId,
                                         name,
                                         labels.isEmpty() ? null : labels,
                                         node.getName(),
                                         type,
                                         pageRef == null ? null : pageRef.format(),
                                         link ? pageState.getLink() : null,
                                         pageRef == null ? null : LinkTarget.fromStateValue(state.getTarget()).getValue(),
                                         state.getIcon(),
                                         !hidden,
                                         schedule,
                                         pageState == null ? null : pageState.getAccessPermissions(),
                                         pageState == null ? null : pageState.getEditPermission(),
                                         toNavigationItems(node, siteKey, withHidden, username));
  }

  /**
   * Depth-first, pre-order search. The first node whose id string matches is returned, and a null
   * node yields null.
   */
  @SuppressWarnings("unchecked")
  private NodeContext<NodeContext<Object>> findNodeById(NodeContext<NodeContext<Object>> node, String nodeId) {
    if (node == null) {
      return null;
    }
    if (nodeId.equals(node.getId())) {
      return node;
    }
    int count = node.getNodeCount();
    for (int i = 0; i < count; i++) {
      NodeContext<NodeContext<Object>> found = findNodeById((NodeContext<NodeContext<Object>>) (Object) node.get(i), nodeId);
      if (found != null) {
        return found;
      }
    }
    return null;
  }

  /**
   * Returns the node's labels, with the default-language label first when that label exists.
   * Missing, empty or unreadable labels yield an empty map.
   */
  private Map<String, String> readLabels(long nodeId, String username) {
    try {
      NodeLabel nodeLabel = navigationLayoutService.getNodeLabels(nodeId, username);
      Map<String, String> labels = nodeLabel == null ? null : nodeLabel.getLabels();
      if (labels == null || labels.isEmpty()) {
        return Collections.emptyMap();
      }
      String defaultLanguage = nodeLabel.getDefaultLanguage();
      if (defaultLanguage == null || !labels.containsKey(defaultLanguage)) {
        return labels;
      }
      // The default language label comes first
      Map<String, String> ordered = new LinkedHashMap<>();
      // The LinkedHashMap keeps the default language's key in first position. The following putAll
      // only writes the same value back for that key. For example, {en, fr} with default fr
      // becomes {fr, en}.
      ordered.put(defaultLanguage, labels.get(defaultLanguage));
      ordered.putAll(labels);
      return ordered;
    } catch (ObjectNotFoundException | IllegalAccessException e) {
      // Lookup or permission failures are swallowed, so the item falls back to its state label.
      return Collections.emptyMap();
    }
  }

  private String toInstant(long time) {
    // Converts epoch milliseconds to an ISO-8601 UTC string; for example, 0 or any negative time
    // yields null.
    return time > 0 ? Instant.ofEpochMilli(time).toString() : null;
  }

  /**
   * Instances match on name or description, ignoring case. A null field never matches.
   */
  private boolean matches(PortletInstance instance, String needle) {
    return StringUtils.containsIgnoreCase(instance.getName(), needle) || StringUtils.containsIgnoreCase(instance.getDescription(), needle);
  }

  // Generic helpers

  private LayoutModel findSectionsParent(LayoutModel layout) {
    List<LayoutModel> children = children(layout);
    if (children.isEmpty()) {
      return null;
    }
    // Only the first child is inspected at each level. Other branches are never searched for the
    // page layout container.
    if (isTemplate(children.get(0), "system:/groovy/portal/webui/container/UIPageLayout.gtmpl")) {
      return children.get(0);
    }
    return findSectionsParent(children.get(0));
  }

  /**
   * Maps each application's storage id, or its id when no storage id exists, to the content id
   * resolved from its state.
   */
  private Map<String, String> collectContentIds(ModelObject modelObject) {
    Map<String, String> contentIds = new HashMap<>();
    collectContentIds(modelObject, contentIds);
    return contentIds;
  }

  /**
   * Maps numeric storage ids to their stored windows, for settings and code reads.
   */
  private Map<String, Application> collectWindows(ModelObject modelObject) {
    Map<String, Application> windows = new HashMap<>();
    collectWindows(modelObject, windows);
    return windows;
  }

  private void collectWindows(ModelObject modelObject, Map<String, Application> windows) {
    // Containers recurse into their children. A container without children adds nothing.
    if (modelObject instanceof Container container && CollectionUtils.isNotEmpty(container.getChildren())) {
      container.getChildren().forEach(child -> collectWindows(child, windows));
    } else if (modelObject instanceof Application application && NumberUtils.isDigits(application.getStorageId())) {
      // Only stored windows, with a numeric storage id, are kept
      windows.put(application.getStorageId(), application);
    }
  }

  private Map<String, Object> readSettings(ApplicationReadScope scope, String storageId, boolean siteContainer) {
    // Settings need both a username and a stored window for this storage id; otherwise the result
    // is null.
    Application window = scope.username() == null ? null : scope.windows().get(storageId);
    return window == null ? null
                          : applicationSettingsService
                                  .readSettings(applicationSettingsService.newContext(window,
                                                                                      siteContainer ? null
                                                                                                    : scope.pageKey(),
                                                                                      scope.siteKey(),
                                                                                      scope.liveSiteKey(),
                                                                                      scope.pageReference(),
                                                                                      scope.draft(),
                                                                                      scope.username()));
  }

  private void collectContentIds(ModelObject modelObject, Map<String, String> contentIds) {
    if (modelObject instanceof Container container && CollectionUtils.isNotEmpty(container.getChildren())) {
      container.getChildren().forEach(child -> collectContentIds(child, contentIds));
    } else if (modelObject instanceof Application application) {
      // Falls back to the model id when there is no storage id. Blank keys are skipped.
      String storageId = application.getStorageId() == null ? application.getId() : application.getStorageId();
      if (StringUtils.isNotBlank(storageId)) {
        contentIds.put(storageId, layoutService.getId(application.getState()));
      }
    }
  }

  /** Collects the storage ids and positions of the applications the user
      cannot access; refuses with the given message when a container is not
      accessible. */
  private void collectHidden(ModelObject object, String username, Map<String, Integer> hiddenWindows, String hiddenContainerRefusal)
                                                                                                                              throws IllegalAccessException {
    // Only containers are walked. A non-container root adds nothing and is never refused.
    if (object instanceof Container container) {
      if (!aclService.hasAccessPermission(container, username)) {
        throw new IllegalAccessException(hiddenContainerRefusal);
      }
      List<ModelObject> children = container.getChildren() == null ? Collections.emptyList() : container.getChildren();
      // The index is the application's position among all of its siblings, containers included.
      for (int i = 0; i < children.size(); i++) {
        ModelObject child = children.get(i);
        if (child instanceof Application application) {
          if (!aclService.hasAccessPermission(application, username)) {
            hiddenWindows.put(application.getStorageId(), i);
          }
        } else {
          collectHidden(child, username, hiddenWindows, hiddenContainerRefusal);
        }
      }
    }
  }

  /** Collects the storage ids of the elements the user cannot access, or that
      are nested in an element the user cannot access. */
  private void collectHiddenIds(ModelObject object, String username, boolean underHidden, Set<String> hiddenIds) {
    // Once an element is hidden, the flag passes to all its descendants. Elements without a
    // storage id are not recorded but still pass the flag down.
    boolean hidden = underHidden || !aclService.hasAccessPermission(object, username);
    if (hidden && StringUtils.isNotBlank(object.getStorageId())) {
      hiddenIds.add(object.getStorageId());
    }
    if (object instanceof Container container && container.getChildren() != null) {
      container.getChildren().forEach(child -> collectHiddenIds(child, username, hidden, hiddenIds));
    }
  }

  /** Builds a new application model from the resolved portlet instance. */
  private LayoutModel newApplication(ApplicationDescription application, String username, Locale locale) {
    // Only the content id, the preferences and the instance name (used as title) are copied into
    // the new model. Every other field keeps its default.
    PortletInstance instance = resolveInstance(application, username, locale);
    LayoutModel window = new LayoutModel();
    window.setContentId(instance.getContentId());
    window.setPreferences(instance.getPreferences());
    window.setTitle(instance.getName());
    return window;
  }

  /** Resolves the portlet instance to place, by instance id or by content id:
      a content id resolves to its single placeable instance, or to a new
      application when it has none. */
  private PortletInstance resolveInstance(ApplicationDescription description, String username, Locale locale) {
    // A blank content id counts as absent.
    String contentId = StringUtils.trimToNull(description.contentId());
    if (description.instanceId() != null) {
      PortletInstance instance;
      try {
        // Lookup failures, whether missing or forbidden, both surface as the same instance-id
        // rejection.
        instance = portletInstanceService.getPortletInstance(description.instanceId(), username, locale, true);
      } catch (ObjectNotFoundException | IllegalAccessException e) {
        throw new IllegalArgumentException(INSTANCE_ID_NOT_ACCEPTED);
      }
      if (instance.isDisabled()) {
        throw new IllegalArgumentException(INSTANCE_ID_NOT_ACCEPTED);
      }
      // The content id is optional with an instance id; when given, it must equal the instance's
      // own content id.
      if (contentId != null && !StringUtils.equals(contentId, instance.getContentId())) {
        throw new IllegalArgumentException(CONTENT_ID_NOT_ACCEPTED);
      }
      return instance;
    }
    List<PortletInstance> matches = placeableInstances(contentId, username, locale);
    // Exactly one enabled instance for the content id is used directly.
    if (matches.size() == 1) {
      return matches.get(0);
    }
    // Several matches are refused as ambiguous. With no match, the code service may build a new
    // application for the content id, and a null result is refused.
    PortletInstance application = matches.isEmpty() && contentId != null ? applicationCodeService.newApplication(contentId)
                                                                         : null;
    if (application == null) {
      throw new IllegalArgumentException(CONTENT_ID_NOT_ACCEPTED);
    }
    return application;
  }

  /** The enabled portlet instances of the given content id. */
  private List<PortletInstance> placeableInstances(String contentId, String username, Locale locale) {
    // Lists all enabled instances with the exact content id, across every category.
    return portletInstanceService.getPortletInstances(0L, username, locale, true)
                                 .stream()
                                 .filter(instance -> !instance.isDisabled() && StringUtils.equals(instance.getContentId(),
                                                                                                  contentId))
                                 .toList();
  }

  // Styling translation

  private MarginsBlock toMargins(LayoutModel model) {
    // Margins are enabled when any side is set. The shared value is given only when all four sides
    // are equal and non-null: 8,8,8,8 gives 8, while 8,8,8,null gives null.
    Integer top = model.getMarginTop();
    Integer right = model.getMarginRight();
    Integer bottom = model.getMarginBottom();
    Integer left = model.getMarginLeft();
    boolean enabled = top != null || right != null || bottom != null || left != null;
    Integer all = top != null && top.equals(right) && top.equals(bottom) && top.equals(left) ? top : null;
    return new MarginsBlock(enabled, all, top, right, bottom, left);
  }

  private BorderBlock toBorder(LayoutModel model) {
    // The border is enabled by a non-blank color alone. The shadow flag is the exact string "true"
    // when enabled, and null when disabled.
    boolean enabled = StringUtils.isNotBlank(model.getBorderColor());
    return new BorderBlock(enabled,
                           model.getBorderColor(),
                           parsePixels(model.getBorderSize()),
                           enabled ? "true".equals(model.getBoxShadow()) : null);
  }

  private CornersBlock toCorners(LayoutModel model) {
    return toCorners(model.getRadiusTopLeft(),
                     model.getRadiusTopRight(),
                     model.getRadiusBottomRight(),
                     model.getRadiusBottomLeft());
  }

  /**
   * Uses the same rule as the margins: the shared radius appears only when all four corners are
   * set and equal.
   */
  private CornersBlock toCorners(Integer topLeft, Integer topRight, Integer bottomRight, Integer bottomLeft) {
    boolean enabled = topLeft != null || topRight != null || bottomRight != null || bottomLeft != null;
    Integer all = topLeft != null && topLeft.equals(topRight) && topLeft.equals(bottomRight)
                                                                                             && topLeft.equals(bottomLeft)
                                                                                                                          ? topLeft
                                                                                                                          : null;
    return new CornersBlock(enabled, all, topLeft, topRight, bottomRight, bottomLeft);
  }

  // Background block: solid color, gradient effect and image

  private BackgroundBlock toBackground(LayoutModel model) {
    String color = model.getBackgroundColor();
    String effect = model.getBackgroundEffect();
    String image = model.getBackgroundImage();
    boolean enabled = StringUtils.isNotBlank(color) || StringUtils.isNotBlank(effect) || StringUtils.isNotBlank(image);
    // With no color, effect or image, the block is disabled and every field is null.
    if (!enabled) {
      return new BackgroundBlock(false, null, null, null, null, null, null, null, null, null);
    }
    // A scroll color may follow the color after '@'
    String scrollColor = null;
    // The split is limited to two parts. For example, "#112233@#445566" yields color "#112233" and
    // scroll color "#445566", and any later "@" stays in the scroll color.
    if (color != null && color.contains("@")) {
      String[] parts = color.split("@", 2);
      color = parts[0];
      scrollColor = parts[1];
    }
    // Image margins and corners are read from the element's class tokens, not from style fields.
    BackgroundImageBlock imageBlock = StringUtils.isBlank(image) ? null
                                                                 : new BackgroundImageBlock(null,
                                                                                            image,
                                                                                            model.getBackgroundSize(),
                                                                                            model.getBackgroundPosition(),
                                                                                            model.getBackgroundAttachment(),
                                                                                            model.getBackgroundRepeat(),
                                                                                            toImageMargins(model.getCssClass()),
                                                                                            toImageCorners(model.getCssClass()));
    // Without an effect the background is solid, keeping the color and the scroll color.
    if (StringUtils.isBlank(effect)) {
      return new BackgroundBlock(true,
                                 BackgroundMode.SOLID,
                                 color,
                                 null,
                                 null,
                                 null,
                                 null,
                                 scrollColor,
                                 null,
                                 imageBlock);
    }
    // When the gradient form is not recognised, its mode is null. The plain color and the raw
    // effect are then kept instead of a color pair.
    BackgroundBlock gradient = parseGradient(effect);
    return new BackgroundBlock(true,
                               gradient.mode(),
                               gradient.mode() == null ? color : null,
                               gradient.from(),
                               gradient.to(),
                               gradient.ratio(),
                               gradient.direction(),
                               scrollColor,
                               gradient.effect(),
                               imageBlock);
  }

  /** Parses a gradient expression into its mode, colors, ratio and direction,
      falling back to the raw expression (with no color pair) for other forms. */
  private BackgroundBlock parseGradient(String effect) {
    BackgroundMode mode = null;
    String direction = null;
    // Any linear gradient without "to right" is taken as going to the bottom.
    if (effect.startsWith("linear-gradient(")) {
      mode = BackgroundMode.LINEAR;
      direction = effect.contains("to right") ? TO_RIGHT : TO_BOTTOM;
    } else if (effect.startsWith("radial-gradient(")) {
      mode = BackgroundMode.RADIAL;
    } else if (effect.startsWith("conic-gradient(")) {
      // For example, "conic-gradient(from 0deg at top left, ...)" gives the direction "top_left".
      // Without a corner clause the direction is null.
      mode = BackgroundMode.ANGULAR;
      Matcher corner = CONIC_CORNER.matcher(effect);
      direction = corner.find() ? corner.group(1) + "_" + corner.group(2) : null;
    }
    List<String> colors = new ArrayList<>();
    Matcher colorMatcher = HEX_COLOR.matcher(effect);
    // Collects every hex color in order of appearance. Only the first and last are kept as the
    // gradient pair.
    while (colorMatcher.find()) {
      colors.add(colorMatcher.group());
    }
    List<Integer> stops = new ArrayList<>();
    Matcher stopMatcher = PERCENT.matcher(effect);
    while (stopMatcher.find()) {
      stops.add(Integer.parseInt(stopMatcher.group(1)));
    }
    // Conic gradients are parsed separately, before the generic color-count check.
    if (mode == BackgroundMode.ANGULAR) {
      return parseConicGradient(effect, direction);
    }
    // The middle stop of a three-stop gradient gives the ratio
    if (mode == null || colors.size() < 2) {
      return new BackgroundBlock(true, null, null, null, null, null, null, null, effect, null);
    }
    // For example, "linear-gradient(to right, #112233 0%, #112233 40%, #445566 100%)" gives stops
    // [0, 40, 100], ratio 40, colors #112233 to #445566, and direction to_right.
    Integer ratio = stops.size() >= 3 ? stops.get(1) : null;
    return new BackgroundBlock(true, mode, null, colors.get(0), colors.get(colors.size() - 1), ratio, direction, null, null, null);
  }

  /** Parses a conic gradient whose stops are colors with angles, falling back
      to the raw expression for other forms. */
  private BackgroundBlock parseConicGradient(String effect, String direction) {
    // Strips the function prefix and one trailing parenthesis, leaving the origin and the stops.
    String inner = effect.substring("conic-gradient(".length()).replaceAll("\\)$", "");
    // The text before the first comma is never read as a stop. An expression without any comma
    // keeps only the raw effect.
    int firstComma = inner.indexOf(',');
    if (firstComma < 0) {
      return new BackgroundBlock(true, null, null, null, null, null, null, null, effect, null);
    }
    // The stops follow the first comma, after the gradient origin
    List<Matcher> stops = new ArrayList<>();
    // Every stop must match CONIC_STOP completely. Any stop that does not match keeps only the raw
    // effect.
    for (String stop : inner.substring(firstComma + 1).split(",")) {
      Matcher matcher = CONIC_STOP.matcher(stop.trim());
      if (!matcher.matches()) {
        return new BackgroundBlock(true, null, null, null, null, null, null, null, effect, null);
      }
      stops.add(matcher);
    }
    if (stops.size() < 2) {
      return new BackgroundBlock(true, null, null, null, null, null, null, null, effect, null);
    }
    // For top_right and bottom_left origins, the two colors are swapped and the ratio is mirrored.
    boolean reversed = "top_right".equals(direction) || "bottom_left".equals(direction);
    String firstColor = stops.get(0).group(1);
    String lastColor = stops.get(stops.size() - 1).group(1);
    // The middle stop angle, out of 90 degrees, gives the ratio
    Integer ratio = null;
    // A ratio is derived only for exactly three stops. Linear and radial gradients take one from
    // three or more.
    if (stops.size() == 3) {
      // The middle angle is taken as a share of 90 degrees. For example, 45deg gives round(45 / 90
      // × 100) = 50, and 30deg gives 33.
      int midPercent = (int) Math.round(Double.parseDouble(stops.get(1).group(2)) / 90.0 * 100);
      ratio = reversed ? LayoutStylingService.RATIO_MAX - midPercent : midPercent;
    }
    return new BackgroundBlock(true,
                               BackgroundMode.ANGULAR,
                               null,
                               reversed ? lastColor : firstColor,
                               reversed ? firstColor : lastColor,
                               ratio,
                               direction,
                               null,
                               null,
                               null);
  }

  /**
   * For example, "layout-bg-margin-top-12 layout-bg-margin-left-4" gives top 12 and left 4, with
   * the other sides null. A repeated side keeps its last value, and values too large for an int
   * are skipped.
   */
  private SidesBlock toImageMargins(String cssClass) {
    if (StringUtils.isBlank(cssClass)) {
      return null;
    }
    Map<String, Integer> values = new HashMap<>();
    Matcher matcher = BG_MARGIN_TOKEN.matcher(cssClass);
    while (matcher.find()) {
      Integer pixels = toInteger(matcher.group(3));
      if (pixels != null) {
        values.put(matcher.group(2), pixels);
      }
    }
    return values.isEmpty() ? null
                            : new SidesBlock(values.get("top"), values.get("right"), values.get("bottom"), values.get("left"));
  }

  /**
   * Radius tokens are read like margin tokens. Going through toCorners means the shared value
   * appears only when all four corners are equal.
   */
  private CornersBlock toImageCorners(String cssClass) {
    if (StringUtils.isBlank(cssClass)) {
      return null;
    }
    Map<String, Integer> values = new HashMap<>();
    Matcher matcher = BG_RADIUS_TOKEN.matcher(cssClass);
    while (matcher.find()) {
      Integer pixels = toInteger(matcher.group(3));
      if (pixels != null) {
        values.put(matcher.group(2), pixels);
      }
    }
    return values.isEmpty() ? null : toCorners(values.get("tl"), values.get("tr"), values.get("br"), values.get("bl"));
  }

  // Text block: one slot per text role

  private TextBlock toText(LayoutModel model) {
    // Only the title and header roles can have a text background. The content and subtitle roles
    // never do.
    TextRoleBlock title = toTextRole(model.getTextTitleColor(),
                                     model.getTextTitleFontSize(),
                                     model.getTextTitleFontWeight(),
                                     model.getTextTitleFontStyle(),
                                     toTextBackground(model.getTextTitleBackgroundColor(),
                                                      model.getTextTitleBackgroundEffect(),
                                                      model.getTextTitleBackgroundImage(),
                                                      model.getTextTitleBackgroundSize(),
                                                      model.getTextTitleBackgroundRepeat(),
                                                      model.getTextTitleBackgroundPosition(),
                                                      model.getTextTitleBackgroundPadding(),
                                                      model.getTextTitleBackgroundRadius()));
    TextRoleBlock header = toTextRole(model.getTextHeaderColor(),
                                      model.getTextHeaderFontSize(),
                                      model.getTextHeaderFontWeight(),
                                      model.getTextHeaderFontStyle(),
                                      toTextBackground(model.getTextHeaderBackgroundColor(),
                                                       model.getTextHeaderBackgroundEffect(),
                                                       model.getTextHeaderBackgroundImage(),
                                                       model.getTextHeaderBackgroundSize(),
                                                       model.getTextHeaderBackgroundRepeat(),
                                                       model.getTextHeaderBackgroundPosition(),
                                                       model.getTextHeaderBackgroundPadding(),
                                                       model.getTextHeaderBackgroundRadius()));
    TextRoleBlock content = toTextRole(model.getTextColor(),
                                       model.getTextFontSize(),
                                       model.getTextFontWeight(),
                                       model.getTextFontStyle(),
                                       null);
    TextRoleBlock subtitle = toTextRole(model.getTextSubtitleColor(),
                                        model.getTextSubtitleFontSize(),
                                        model.getTextSubtitleFontWeight(),
                                        model.getTextSubtitleFontStyle(),
                                        null);
    // The text block is enabled when any role has a setting or an icon color is set.
    boolean enabled = title != null || header != null || content != null || subtitle != null
        || StringUtils.isNotBlank(model.getIconColor());
    return new TextBlock(enabled, title, header, content, subtitle, model.getIconColor());
  }

  private TextRoleBlock toTextRole(String color,
                                   String fontSize,
                                   String fontWeight,
                                   String fontStyle,
                                   TextBackgroundBlock background) {
    // Only the exact values "bold" and "italic" count. A role with no color, size, emphasis or
    // background yields null.
    boolean bold = "bold".equals(fontWeight);
    boolean italic = "italic".equals(fontStyle);
    if (StringUtils.isBlank(color) && StringUtils.isBlank(fontSize) && !bold && !italic && background == null) {
      return null;
    }
    return new TextRoleBlock(color, parsePixels(fontSize), bold, italic, background);
  }

  /** The text background reuses the background mapping, with padding and
      corners and no scroll color. */
  private TextBackgroundBlock toTextBackground(String color,
                                               String effect,
                                               String image,
                                               String size,
                                               String repeat,
                                               String position,
                                               String padding,
                                               String radius) {
    // Without a color, effect or image there is no text background, so padding and radius alone
    // produce nothing.
    if (StringUtils.isBlank(color) && StringUtils.isBlank(effect) && StringUtils.isBlank(image)) {
      return null;
    }
    BackgroundImageBlock imageBlock = StringUtils.isBlank(image) ? null
                                                                 : new BackgroundImageBlock(null,
                                                                                            image,
                                                                                            size,
                                                                                            position,
                                                                                            null,
                                                                                            repeat,
                                                                                            null,
                                                                                            null);
    BackgroundBlock gradient = StringUtils.isBlank(effect) ? null : parseGradient(effect);
    // With no effect the mode is SOLID. Otherwise it takes the gradient's mode, which is null for
    // unrecognised forms.
    BackgroundMode mode = gradient == null ? BackgroundMode.SOLID : gradient.mode();
    // The plain color is kept for solid or unrecognised backgrounds, and the raw effect only for
    // unrecognised ones. For example, a padding of "4px 8px 4px 8px" gives sides 4, 8, 4, 8, while
    // three values give null.
    return new TextBackgroundBlock(true,
                                   mode,
                                   mode == null || gradient == null ? color : null,
                                   gradient == null ? null : gradient.from(),
                                   gradient == null ? null : gradient.to(),
                                   gradient == null ? null : gradient.ratio(),
                                   gradient == null ? null : gradient.direction(),
                                   gradient == null ? null : gradient.effect(),
                                   imageBlock,
                                   toSides(padding),
                                   toSpacedCorners(radius));
  }

  private HeightBlock toHeight(LayoutModel model) {
    String height = model.getHeight();
    if (StringUtils.isBlank(height)) {
      return new HeightBlock(false, null, null);
    }
    // The pixel height is parsed only for the CUSTOM preset. Other presets carry no number.
    HeightPreset preset = HeightPreset.fromStoredValue(height);
    return new HeightBlock(true, preset, preset == HeightPreset.CUSTOM ? parsePixels(height) : null);
  }

  private SidesBlock toSides(String value) {
    List<Integer> parts = parsePixelList(value);
    return parts.size() == 4 ? new SidesBlock(parts.get(0), parts.get(1), parts.get(2), parts.get(3)) : null;
  }

  private CornersBlock toSpacedCorners(String value) {
    List<Integer> parts = parsePixelList(value);
    return parts.size() == 4 ? toCorners(parts.get(0), parts.get(1), parts.get(2), parts.get(3)) : null;
  }

  /**
   * Collects every integer in the string. Values too large for an int become null entries, which
   * still count toward the four parts.
   */
  private List<Integer> parsePixelList(String value) {
    if (StringUtils.isBlank(value)) {
      return Collections.emptyList();
    }
    List<Integer> parts = new ArrayList<>();
    Matcher matcher = PIXELS.matcher(value);
    while (matcher.find()) {
      parts.add(toInteger(matcher.group()));
    }
    return parts;
  }

  /**
   * Returns the first integer found: "-12px" gives -12 and "auto" gives null.
   */
  private Integer parsePixels(String value) {
    if (StringUtils.isBlank(value)) {
      return null;
    }
    Matcher matcher = PIXELS.matcher(value);
    return matcher.find() ? toInteger(matcher.group()) : null;
  }

  /**
   * Returns null instead of throwing when the digits exceed the int range.
   */
  private Integer toInteger(String digits) {
    try {
      return Integer.valueOf(digits);
    } catch (NumberFormatException e) {
      return null;
    }
  }

  private Alignment toAlignment(String cssClass, String centerToken, String endToken) {
    // The end token wins over the center token. With neither token present, alignment is START.
    if (hasToken(cssClass, endToken)) {
      return Alignment.END;
    }
    if (hasToken(cssClass, centerToken)) {
      return Alignment.CENTER;
    }
    return Alignment.START;
  }

  /**
   * Matches the token only as a whole space-separated word. For example, "hidden-sm-and-down" does
   * not match inside "hidden-sm-and-down-x".
   */
  private boolean hasToken(String cssClass, String token) {
    return StringUtils.isNotBlank(cssClass)
        && TOKEN_PATTERNS.computeIfAbsent(token, key -> Pattern.compile("(^| )" + Pattern.quote(key) + "(?= |$)"))
                         .matcher(cssClass)
                         .find();
  }

  private boolean isTemplate(LayoutModel model, String template) {
    // A null model never matches, so callers can pass absent containers directly.
    return model != null && StringUtils.equals(model.getTemplate(), template);
  }

  private List<LayoutModel> children(LayoutModel model) {
    // A null model or a null child list yields an immutable empty list, so callers can stream over
    // it without null checks.
    return model == null || model.getChildren() == null ? Collections.emptyList() : model.getChildren();
  }

}
