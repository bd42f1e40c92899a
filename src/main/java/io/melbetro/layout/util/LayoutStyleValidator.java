package io.melbetro.layout.util;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

import org.exoplatform.portal.config.model.Container;
import org.exoplatform.portal.config.model.ModelObject;
import org.exoplatform.portal.config.model.ModelStyle;

/**
 * Checks the style values of a whole layout tree before it is stored: classes,
 * widths, heights and every text value of the element styles must be plain
 * CSS values, with no way to open a script, a url, a string or a rule.
 */
public final class LayoutStyleValidator {

  /**
   * Parts no stored style value may hold, in any letter case.
   */
  private static final List<String> REFUSED_PARTS = List.of("url(", "javascript:", "vbscript:", "expression(", "@import", "/*", "//");

  private static final String       COLOR         = "(#[0-9a-fA-F]{3,8}|(rgb|rgba|hsl|hsla)\\([0-9.,%\\s]{1,60}\\)|[a-zA-Z]{1,30})";

  /**
   * A color, optionally followed by the scroll color after '@', as in "#112233@#445566".
   */
  private static final Pattern      COLOR_VALUE   = Pattern.compile("^" + COLOR + "(@" + COLOR + ")?$");

  private static final String       LENGTH        = "-?\\d{1,6}(\\.\\d{1,4})?(px|%|em|rem)?";

  /**
   * One to four lengths, as the paddings "4px 0px 4px 8px" and radii "8px 8px 8px 8px".
   */
  private static final Pattern      SIDES_VALUE   = Pattern.compile("^" + LENGTH + "( " + LENGTH + "){0,3}$");

  /**
   * An upload placeholder ("upload_u1"), a path of the site (never
   * protocol-relative) or an http(s) address.
   */
  private static final Pattern      IMAGE_VALUE   =
                                                Pattern.compile("^(upload_[A-Za-z0-9_.\\-]{1,200}|/(?!/)[A-Za-z0-9_.~%/=&+,?\\-]{0,1000}"
                                                    + "|https?://[A-Za-z0-9_.~%/=&+,?:\\-]{1,1000})$");

  /**
   * Sizes, keywords and keyword lists: "18px", "fit-content", "top left", "no-repeat", "bold".
   */
  private static final Pattern      PLAIN_VALUE   = Pattern.compile("^[a-zA-Z0-9 %.,\\-]{1,100}$");

  /**
   * Class tokens separated by spaces.
   */
  private static final Pattern      CLASS_VALUE   = Pattern.compile("^[\\w\\-:.@\\s]{1,2000}$");

  private LayoutStyleValidator() {
    // Utility class
  }

  /**
   * Checks the element and its whole subtree.
   *
   * @param root the layout element, such as a page or a site layout
   * @throws IllegalArgumentException on the first value the stored layout
   *           cannot hold
   */
  public static void validate(ModelObject root) {
    if (root == null) {
      return;
    }
    check("cssClass", root.getCssClass(), CLASS_VALUE);
    check("width", root.getWidth(), PLAIN_VALUE);
    check("height", root.getHeight(), PLAIN_VALUE);
    if (root.getCssStyle() != null) {
      styleValues(root.getCssStyle()).forEach(LayoutStyleValidator::checkStyle);
    }
    if (root instanceof Container container && container.getChildren() != null) {
      container.getChildren().forEach(LayoutStyleValidator::validate);
    }
  }

  /**
   * The text values of a style by property name; the numeric margins and radii
   * need no check.
   */
  static Map<String, String> styleValues(ModelStyle style) {
    Map<String, String> values = new LinkedHashMap<>();
    values.put("borderColor", style.getBorderColor());
    values.put("borderSize", style.getBorderSize());
    values.put("boxShadow", style.getBoxShadow());
    values.put("iconColor", style.getIconColor());
    values.put("backgroundColor", style.getBackgroundColor());
    values.put("backgroundEffect", style.getBackgroundEffect());
    values.put("backgroundImage", style.getBackgroundImage());
    values.put("backgroundSize", style.getBackgroundSize());
    values.put("backgroundPosition", style.getBackgroundPosition());
    values.put("backgroundAttachment", style.getBackgroundAttachment());
    values.put("backgroundRepeat", style.getBackgroundRepeat());
    values.put("textColor", style.getTextColor());
    values.put("textFontSize", style.getTextFontSize());
    values.put("textFontWeight", style.getTextFontWeight());
    values.put("textFontStyle", style.getTextFontStyle());
    values.put("textTitleColor", style.getTextTitleColor());
    values.put("textTitleFontSize", style.getTextTitleFontSize());
    values.put("textTitleFontWeight", style.getTextTitleFontWeight());
    values.put("textTitleFontStyle", style.getTextTitleFontStyle());
    values.put("textTitleBackgroundColor", style.getTextTitleBackgroundColor());
    values.put("textTitleBackgroundEffect", style.getTextTitleBackgroundEffect());
    values.put("textTitleBackgroundImage", style.getTextTitleBackgroundImage());
    values.put("textTitleBackgroundSize", style.getTextTitleBackgroundSize());
    values.put("textTitleBackgroundRepeat", style.getTextTitleBackgroundRepeat());
    values.put("textTitleBackgroundPosition", style.getTextTitleBackgroundPosition());
    values.put("textTitleBackgroundPadding", style.getTextTitleBackgroundPadding());
    values.put("textTitleBackgroundRadius", style.getTextTitleBackgroundRadius());
    values.put("textHeaderColor", style.getTextHeaderColor());
    values.put("textHeaderFontSize", style.getTextHeaderFontSize());
    values.put("textHeaderFontWeight", style.getTextHeaderFontWeight());
    values.put("textHeaderFontStyle", style.getTextHeaderFontStyle());
    values.put("textHeaderBackgroundColor", style.getTextHeaderBackgroundColor());
    values.put("textHeaderBackgroundEffect", style.getTextHeaderBackgroundEffect());
    values.put("textHeaderBackgroundImage", style.getTextHeaderBackgroundImage());
    values.put("textHeaderBackgroundSize", style.getTextHeaderBackgroundSize());
    values.put("textHeaderBackgroundRepeat", style.getTextHeaderBackgroundRepeat());
    values.put("textHeaderBackgroundPosition", style.getTextHeaderBackgroundPosition());
    values.put("textHeaderBackgroundPadding", style.getTextHeaderBackgroundPadding());
    values.put("textHeaderBackgroundRadius", style.getTextHeaderBackgroundRadius());
    values.put("textSubtitleColor", style.getTextSubtitleColor());
    values.put("textSubtitleFontSize", style.getTextSubtitleFontSize());
    values.put("textSubtitleFontWeight", style.getTextSubtitleFontWeight());
    values.put("textSubtitleFontStyle", style.getTextSubtitleFontStyle());
    return values;
  }

  private static void checkStyle(String field, String value) {
    if (value == null || value.isEmpty()) {
      return;
    }
    if (field.endsWith("Effect")) {
      // Gradients follow the same rule as the branding page effects
      if (!BrandingPageStyleValidator.isAcceptedEffect(value)) {
        throw refusal(field, value);
      }
    } else if (field.endsWith("Image")) {
      // The only place a "//" is accepted, right after an http(s) scheme
      if (!IMAGE_VALUE.matcher(value).matches() || refused(value.replaceFirst("^https?://", "/"))) {
        throw refusal(field, value);
      }
    } else if (field.endsWith("Color")) {
      check(field, value, COLOR_VALUE);
    } else if (field.endsWith("Padding") || field.endsWith("Radius")) {
      check(field, value, SIDES_VALUE);
    } else {
      check(field, value, PLAIN_VALUE);
    }
  }

  private static void check(String field, String value, Pattern pattern) {
    if (value != null && !value.isEmpty() && (refused(value) || !pattern.matcher(value).matches())) {
      throw refusal(field, value);
    }
  }

  private static boolean refused(String value) {
    String lowerCase = value.toLowerCase(Locale.ROOT);
    return REFUSED_PARTS.stream().anyMatch(lowerCase::contains);
  }

  private static IllegalArgumentException refusal(String field, String value) {
    return new IllegalArgumentException("Invalid css value input for " + field + ": " + value);
  }
}
