package io.melbetro.layout.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import io.melbetro.layout.service.PortletInstanceService;
import io.melbetro.layout.util.EntityMapper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import org.exoplatform.portal.config.model.Application;
import org.exoplatform.portal.config.model.ApplicationState;
import org.exoplatform.portal.config.model.Container;
import org.exoplatform.portal.config.model.ModelObject;
import org.exoplatform.portal.config.model.ModelStyle;
import org.exoplatform.portal.config.model.Page;
import org.exoplatform.portal.config.model.PageBody;
import org.exoplatform.portal.config.model.PortalConfig;
import org.exoplatform.portal.config.model.TransientApplicationState;
import org.exoplatform.portal.pom.spi.portlet.Portlet;

/**
 * A mutable layout tree: containers, which carry a template or a children
 * list, and application windows, which carry neither. Styles are held flat.
 * Models compare by identity, so the same element is found again in the tree
 * whatever its values.
 */
@Getter
@Setter
@NoArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class LayoutModel {

  /**
   * Template written on the root of a site layout.
   */
  public static final String        SITE_LAYOUT_TEMPLATE  = "system:/groovy/portal/webui/container/UISiteLayout.gtmpl";

  /**
   * Template of the model read from the page body placeholder of a site layout.
   */
  public static final String        PAGE_BODY_TEMPLATE    = "PageBody";

  /**
   * Class token of an element hidden on mobile.
   */
  public static final String        HIDE_MOBILE_TOKEN     = "hidden-sm-and-down";

  /**
   * Margin a window has with no spacing, as the styling writes it.
   */
  private static final int          WINDOW_MARGIN_NEUTRAL = 20;

  /**
   * Pixels of one unit of a spacing class.
   */
  private static final int          SPACING_UNIT_PX       = 4;

  /**
   * Spacing classes an earlier editor wrote on windows, such as "mt-3", "ms-md-n2": the side, the
   * breakpoint, the negative mark and the units.
   */
  private static final Pattern      SPACING_TOKEN         =
      Pattern.compile("(?<=^|\\s)m([trblse])-(?:(md|lg|xl)-)?(n?)(\\d{1,2})(?=\\s|$)");

  /**
   * Radius classes an earlier editor wrote on windows, such as "brtl-8", in pixels.
   */
  private static final Pattern      RADIUS_TOKEN          = Pattern.compile("(?<=^|\\s)br([tb][lr])-(\\d{1,3})(?=\\s|$)");

  private static final List<String> BREAKPOINTS           = List.of("", "md", "lg", "xl");

  private String                          storageId;

  private String                          template;

  private String                          cssClass;

  private String                          width;

  private String                          height;

  private String                          title;

  private String[]                        accessPermissions;

  private String                          contentId;

  private List<PortletInstancePreference> preferences;

  private List<LayoutModel>               children;

  private Integer                         marginTop;

  private Integer                         marginRight;

  private Integer                         marginBottom;

  private Integer                         marginLeft;

  private String                          borderColor;

  private String                          borderSize;

  private String                          boxShadow;

  private Integer                         radiusTopLeft;

  private Integer                         radiusTopRight;

  private Integer                         radiusBottomRight;

  private Integer                         radiusBottomLeft;

  private String                          backgroundColor;

  private String                          backgroundEffect;

  private String                          backgroundImage;

  private String                          backgroundSize;

  private String                          backgroundPosition;

  private String                          backgroundAttachment;

  private String                          backgroundRepeat;

  private String                          textTitleColor;

  private String                          textTitleFontSize;

  private String                          textTitleFontWeight;

  private String                          textTitleFontStyle;

  private String                          textTitleBackgroundColor;

  private String                          textTitleBackgroundEffect;

  private String                          textTitleBackgroundImage;

  private String                          textTitleBackgroundSize;

  private String                          textTitleBackgroundRepeat;

  private String                          textTitleBackgroundPosition;

  private String                          textTitleBackgroundPadding;

  private String                          textTitleBackgroundRadius;

  private String                          textHeaderColor;

  private String                          textHeaderFontSize;

  private String                          textHeaderFontWeight;

  private String                          textHeaderFontStyle;

  private String                          textHeaderBackgroundColor;

  private String                          textHeaderBackgroundEffect;

  private String                          textHeaderBackgroundImage;

  private String                          textHeaderBackgroundSize;

  private String                          textHeaderBackgroundRepeat;

  private String                          textHeaderBackgroundPosition;

  private String                          textHeaderBackgroundPadding;

  private String                          textHeaderBackgroundRadius;

  private String                          textColor;

  private String                          textFontSize;

  private String                          textFontWeight;

  private String                          textFontStyle;

  private String                          textSubtitleColor;

  private String                          textSubtitleFontSize;

  private String                          textSubtitleFontWeight;

  private String                          textSubtitleFontStyle;

  private String                          iconColor;

  /**
   * Reads a stored layout element and its subtree. Windows keep the content id
   * and preferences of a state not stored yet.
   */
  public LayoutModel(ModelObject modelObject) {
    this(modelObject, null, null);
  }

  /**
   * Reads a stored layout element and its subtree, the windows being copied:
   * each window state is expanded by the portlet instance service into a new
   * state holding its content id and preferences, which are read from it. The
   * given tree is left as it is.
   */
  public LayoutModel(ModelObject modelObject, PortletInstanceService portletInstanceService, PortletInstanceContext context) {
    storageId = modelObject.getStorageId();
    cssClass = modelObject.getCssClass();
    width = modelObject.getWidth();
    height = modelObject.getHeight();
    title = modelObject.getTitle();
    accessPermissions = modelObject.getAccessPermissions() == null ? null : modelObject.getAccessPermissions().clone();
    readStyle(modelObject.getCssStyle());
    if (modelObject instanceof Container container) {
      template = container.getTemplate();
      children = new ArrayList<>();
      if (container.getChildren() != null) {
        for (ModelObject child : container.getChildren()) {
          children.add(new LayoutModel(child, portletInstanceService, context));
        }
      }
    } else if (modelObject instanceof PageBody) {
      template = PAGE_BODY_TEMPLATE;
    } else if (modelObject instanceof Application application) {
      readWindow(application, portletInstanceService, context);
      readSpacingTokens();
    }
  }

  /**
   * Writes this tree as a page, this model being the page itself.
   */
  public Page toPage() {
    return EntityMapper.toContainer(this, new Page(storageId));
  }

  /**
   * Writes this tree as the layout of a site, its root always carrying the
   * site layout template.
   */
  public PortalConfig toSite() {
    Container layout = EntityMapper.toContainer(this, new Container(storageId));
    layout.setTemplate(SITE_LAYOUT_TEMPLATE);
    PortalConfig site = new PortalConfig(PortalConfig.PORTAL_TYPE, null);
    site.setPortalLayout(layout);
    return site;
  }

  /**
   * Clears the storage id of every element of the tree, so that it is written
   * as new elements.
   */
  public void resetStorage() {
    storageId = null;
    if (children != null) {
      children.forEach(LayoutModel::resetStorage);
    }
  }

  /**
   * Moves the storage ids of this tree, read from the stored page, onto the
   * elements of the draft cloned from it.
   *
   * @param stored the page this tree was built from
   * @param live the same page as read now
   * @param draft the draft page cloned from the live page
   * @return false when the live page no longer holds the stored elements, or
   *         when an element of this tree has no counterpart in the draft;
   *         nothing is changed then
   */
  public boolean rebaseStorage(Page stored, Page live, Page draft) {
    if (!sameStorage(stored, live)) {
      return false;
    }
    Map<String, String> draftIds = new HashMap<>();
    if (stored != null && draft != null && !mapStorage(stored, draft, draftIds)) {
      return false;
    }
    if (!isRebasable(this, draftIds)) {
      return false;
    }
    rebase(this, draftIds);
    return true;
  }

  private void readWindow(Application application, PortletInstanceService portletInstanceService, PortletInstanceContext context) {
    ApplicationState state = application.getState();
    if (portletInstanceService != null) {
      Application copy = new Application(application.getStorageId());
      copy.setId(application.getId());
      copy.setState(state);
      portletInstanceService.expandPortletPreferences(copy, context);
      state = copy.getState();
    }
    if (state instanceof TransientApplicationState transientState) {
      contentId = transientState.getContentId();
      Portlet portlet = transientState.getContentState();
      if (portlet != null) {
        preferences = new ArrayList<>();
        portlet.forEach(preference -> preferences.add(new PortletInstancePreference(preference.getName(), preference.getValue())));
      }
    }
  }

  private void readStyle(ModelStyle style) {
    if (style == null) {
      return;
    }
    marginTop = style.getMarginTop();
    marginRight = style.getMarginRight();
    marginBottom = style.getMarginBottom();
    marginLeft = style.getMarginLeft();
    borderColor = style.getBorderColor();
    borderSize = style.getBorderSize();
    boxShadow = style.getBoxShadow();
    radiusTopLeft = style.getRadiusTopLeft();
    radiusTopRight = style.getRadiusTopRight();
    radiusBottomRight = style.getRadiusBottomRight();
    radiusBottomLeft = style.getRadiusBottomLeft();
    backgroundColor = style.getBackgroundColor();
    backgroundEffect = style.getBackgroundEffect();
    backgroundImage = style.getBackgroundImage();
    backgroundSize = style.getBackgroundSize();
    backgroundPosition = style.getBackgroundPosition();
    backgroundAttachment = style.getBackgroundAttachment();
    backgroundRepeat = style.getBackgroundRepeat();
    textTitleColor = style.getTextTitleColor();
    textTitleFontSize = style.getTextTitleFontSize();
    textTitleFontWeight = style.getTextTitleFontWeight();
    textTitleFontStyle = style.getTextTitleFontStyle();
    textTitleBackgroundColor = style.getTextTitleBackgroundColor();
    textTitleBackgroundEffect = style.getTextTitleBackgroundEffect();
    textTitleBackgroundImage = style.getTextTitleBackgroundImage();
    textTitleBackgroundSize = style.getTextTitleBackgroundSize();
    textTitleBackgroundRepeat = style.getTextTitleBackgroundRepeat();
    textTitleBackgroundPosition = style.getTextTitleBackgroundPosition();
    textTitleBackgroundPadding = style.getTextTitleBackgroundPadding();
    textTitleBackgroundRadius = style.getTextTitleBackgroundRadius();
    textHeaderColor = style.getTextHeaderColor();
    textHeaderFontSize = style.getTextHeaderFontSize();
    textHeaderFontWeight = style.getTextHeaderFontWeight();
    textHeaderFontStyle = style.getTextHeaderFontStyle();
    textHeaderBackgroundColor = style.getTextHeaderBackgroundColor();
    textHeaderBackgroundEffect = style.getTextHeaderBackgroundEffect();
    textHeaderBackgroundImage = style.getTextHeaderBackgroundImage();
    textHeaderBackgroundSize = style.getTextHeaderBackgroundSize();
    textHeaderBackgroundRepeat = style.getTextHeaderBackgroundRepeat();
    textHeaderBackgroundPosition = style.getTextHeaderBackgroundPosition();
    textHeaderBackgroundPadding = style.getTextHeaderBackgroundPadding();
    textHeaderBackgroundRadius = style.getTextHeaderBackgroundRadius();
    textColor = style.getTextColor();
    textFontSize = style.getTextFontSize();
    textFontWeight = style.getTextFontWeight();
    textFontStyle = style.getTextFontStyle();
    textSubtitleColor = style.getTextSubtitleColor();
    textSubtitleFontSize = style.getTextSubtitleFontSize();
    textSubtitleFontWeight = style.getTextSubtitleFontWeight();
    textSubtitleFontStyle = style.getTextSubtitleFontStyle();
    iconColor = style.getIconColor();
    // The legacy hidden flag of the style is read as the class token hiding on mobile, the only
    // form this model writes back.
    if (style.isMobileHidden() && !hasToken(cssClass, HIDE_MOBILE_TOKEN)) {
      cssClass = cssClass == null || cssClass.isBlank() ? HIDE_MOBILE_TOKEN : cssClass.trim() + " " + HIDE_MOBILE_TOKEN;
    }
  }

  /**
   * Reads the spacing and radius classes an earlier editor wrote on windows as
   * margins and radii, for the sides the style leaves unset. The classes stay:
   * the styling drops them when the window is written. A spacing class of the
   * widest breakpoint wins, as seen on a desktop.
   */
  private void readSpacingTokens() {
    if (cssClass == null) {
      return;
    }
    Map<String, Integer> margins = new HashMap<>();
    Map<String, Integer> ranks = new HashMap<>();
    Matcher spacing = SPACING_TOKEN.matcher(cssClass);
    while (spacing.find()) {
      String side = switch (spacing.group(1)) {
      case "s" -> "l";
      case "e" -> "r";
      default -> spacing.group(1);
      };
      int rank = BREAKPOINTS.indexOf(spacing.group(2) == null ? "" : spacing.group(2));
      if (rank >= ranks.getOrDefault(side, -1)) {
        ranks.put(side, rank);
        int units = Integer.parseInt(spacing.group(4));
        margins.put(side, WINDOW_MARGIN_NEUTRAL + (spacing.group(3).isEmpty() ? units : -units) * SPACING_UNIT_PX);
      }
    }
    marginTop = marginTop == null ? margins.get("t") : marginTop;
    marginRight = marginRight == null ? margins.get("r") : marginRight;
    marginBottom = marginBottom == null ? margins.get("b") : marginBottom;
    marginLeft = marginLeft == null ? margins.get("l") : marginLeft;
    Map<String, Integer> radii = new HashMap<>();
    Matcher radius = RADIUS_TOKEN.matcher(cssClass);
    while (radius.find()) {
      radii.put(radius.group(1), Integer.parseInt(radius.group(2)));
    }
    radiusTopLeft = radiusTopLeft == null ? radii.get("tl") : radiusTopLeft;
    radiusTopRight = radiusTopRight == null ? radii.get("tr") : radiusTopRight;
    radiusBottomRight = radiusBottomRight == null ? radii.get("br") : radiusBottomRight;
    radiusBottomLeft = radiusBottomLeft == null ? radii.get("bl") : radiusBottomLeft;
  }

  private static boolean hasToken(String cssClass, String token) {
    return cssClass != null && List.of(cssClass.trim().split("\\s+")).contains(token);
  }

  /**
   * Compares two stored trees by their storage ids, element by element.
   */
  private static boolean sameStorage(ModelObject first, ModelObject second) {
    if (first == null || second == null) {
      return first == second;
    }
    if (!Objects.equals(first.getStorageId(), second.getStorageId()) || first.getClass() != second.getClass()) {
      return false;
    }
    List<ModelObject> firstChildren = first instanceof Container container ? container.getChildren() : null;
    List<ModelObject> secondChildren = second instanceof Container container ? container.getChildren() : null;
    int size = firstChildren == null ? 0 : firstChildren.size();
    if (size != (secondChildren == null ? 0 : secondChildren.size())) {
      return false;
    }
    for (int i = 0; i < size; i++) {
      if (!sameStorage(firstChildren.get(i), secondChildren.get(i))) {
        return false;
      }
    }
    return true;
  }

  /**
   * Pairs the storage ids of the stored tree with those of the draft cloned
   * from it, element by element; false when the two trees differ in shape.
   */
  private static boolean mapStorage(ModelObject stored, ModelObject draft, Map<String, String> draftIds) {
    if (draft == null || stored.getClass() != draft.getClass()) {
      return false;
    }
    if (stored.getStorageId() != null && draft.getStorageId() != null) {
      draftIds.put(stored.getStorageId(), draft.getStorageId());
    }
    List<ModelObject> storedChildren = stored instanceof Container container ? container.getChildren() : null;
    List<ModelObject> draftChildren = draft instanceof Container container ? container.getChildren() : null;
    int size = storedChildren == null ? 0 : storedChildren.size();
    if (size != (draftChildren == null ? 0 : draftChildren.size())) {
      return false;
    }
    for (int i = 0; i < size; i++) {
      if (storedChildren.get(i) != null && !mapStorage(storedChildren.get(i), draftChildren.get(i), draftIds)) {
        return false;
      }
    }
    return true;
  }

  private static boolean isRebasable(LayoutModel model, Map<String, String> draftIds) {
    if (model.storageId != null && !draftIds.containsKey(model.storageId)) {
      return false;
    }
    return model.children == null || model.children.stream().allMatch(child -> isRebasable(child, draftIds));
  }

  private static void rebase(LayoutModel model, Map<String, String> draftIds) {
    if (model.storageId != null) {
      model.storageId = draftIds.get(model.storageId);
    }
    if (model.children != null) {
      model.children.forEach(child -> rebase(child, draftIds));
    }
  }
}
