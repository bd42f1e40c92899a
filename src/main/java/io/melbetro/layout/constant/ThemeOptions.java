/*
 * Builds the theme option name sets from a prefix plus lists of suffixes. The private helpers
 * background, text, sides, corners and textBackground each call suffixed, and the larger groups
 * merge their results through union; both end in unmodifiable, which yields an insertion-ordered,
 * read-only set with duplicates dropped. All sets are built once during class initialization, in
 * declaration order. COLORS, FONT and PAGE_FIELDS use Set.of instead, whose iteration order is
 * unspecified.
 */
package io.melbetro.layout.constant;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Theme option names, grouped by the {@link ThemePart} they belong to.
 */
public final class ThemeOptions {

  /**
   * A compile-time constant, so background() can read it while the group sets below are still
   * being initialized.
   */
  public static final String BACKGROUND_IMAGE_SUFFIX = "BackgroundImage";

  /**
   * Page option names, gathered again into PAGE_FIELDS below.
   */
  public static final String   PAGE_WIDTH             = "pageWidth";

  public static final String   PAGE_BACKGROUND_COLOR  = "pageBackgroundColor";

  public static final String   PAGE_BACKGROUND_EFFECT = "pageBackgroundEffect";

  public static final String   PAGE_BACKGROUND_SIZE   = "pageBackgroundSize";

  public static final String   PAGE_BACKGROUND_REPEAT = "pageBackgroundRepeat";

  public static final String   PAGE_BACKGROUND_POSITION   = "pageBackgroundPosition";

  public static final String   PAGE_BACKGROUND_ATTACHMENT = "pageBackgroundAttachment";

  /**
   * Set.of throws IllegalArgumentException on a repeated entry, unlike the sets built through
   * union.
   */
  public static final Set<String> COLORS                = Set.of("primaryColor",
                                                                 "secondaryColor",
                                                                 "tertiaryColor");

  public static final Set<String> FONT                  = Set.of("fontFamily");

  /**
   * Uses suffixed rather than background, so there is no topBarBackgroundImage; it gives 4 + 4 + 3
   * = 11 names.
   */
  public static final Set<String> TOPBAR                = union(suffixed("topBar",
                                                                         "BackgroundColor",
                                                                         "BackgroundPosition",
                                                                         "BackgroundSize",
                                                                         "BackgroundRepeat"),
                                                                text("topBarText"),
                                                                Set.of("topBarIconColor",
                                                                       "topBarSticky",
                                                                       "topBarBackgroundScrollColor"));

  /**
   * background gives 5 names, each text call 4, plus the icon colour: 5 + 4 + 4 + 1 = 14 names.
   */
  public static final Set<String> SIDEBARS              = union(background("sideBar"),
                                                                text("sideBarText"),
                                                                text("sideBarTextSubtitle"),
                                                                Set.of("sideBarIconColor"));

  /**
   * 5 background names, four text groups of 4 and the icon colour give 22 names.
   */
  public static final Set<String> DRAWERS               = union(background("drawer"),
                                                                text("drawerText"),
                                                                text("drawerTextSubtitle"),
                                                                text("drawerTextTitle"),
                                                                text("drawerTextHeader"),
                                                                Set.of("drawerIconColor"));

  /**
   * Holds exactly the PAGE_ constants above; if two of them were ever equal, Set.of would fail at
   * class load.
   */
  public static final Set<String> PAGE_FIELDS           = Set.of(
                                                                 PAGE_WIDTH,
                                                                 PAGE_BACKGROUND_COLOR,
                                                                 PAGE_BACKGROUND_EFFECT,
                                                                 PAGE_BACKGROUND_SIZE,
                                                                 PAGE_BACKGROUND_REPEAT,
                                                                 PAGE_BACKGROUND_POSITION,
                                                                 PAGE_BACKGROUND_ATTACHMENT);

  /**
   * The groups give 8 + 4 + 4 + 5 + 16 + 1 + 20 = 58 names; union keeps a repeated name only at
   * its first position.
   */
  public static final Set<String> PAGE_AND_APPS         = union(sides("pageMargin"),
                                                                sides("appMargin"),
                                                                Set.of("appBorderColor",
                                                                       "appBorderSize",
                                                                       "appBoxShadow",
                                                                       "borderRadius"),
                                                                corners("appBorderRadius"),
                                                                background("app"),
                                                                text("appText"),
                                                                text("appTextTitle"),
                                                                text("appTextHeader"),
                                                                text("appTextSubtitle"),
                                                                Set.of("appIconColor"),
                                                                textBackground("appTextTitleBackground"),
                                                                textBackground("appTextHeaderBackground"));

  private ThemeOptions() {
  }

  /**
   * Five names, e.g. "drawer" gives drawerBackgroundColor, drawerBackgroundImage,
   * drawerBackgroundPosition, drawerBackgroundSize and drawerBackgroundRepeat.
   */
  private static Set<String> background(String prefix) {
    return suffixed(prefix,
                    "BackgroundColor",
                    BACKGROUND_IMAGE_SUFFIX,
                    "BackgroundPosition",
                    "BackgroundSize",
                    "BackgroundRepeat");
  }

  /**
   * For example "appTextTitle" gives appTextTitleColor, appTextTitleFontSize,
   * appTextTitleFontStyle and appTextTitleFontWeight.
   */
  private static Set<String> text(String prefix) {
    return suffixed(prefix, "Color", "FontSize", "FontStyle", "FontWeight");
  }

  /**
   * For example "pageMargin" gives pageMarginTop, pageMarginRight, pageMarginBottom and
   * pageMarginLeft.
   */
  private static Set<String> sides(String prefix) {
    return suffixed(prefix, "Top", "Right", "Bottom", "Left");
  }

  /**
   * For example "appBorderRadius" gives appBorderRadiusTopLeft through appBorderRadiusBottomRight.
   */
  private static Set<String> corners(String prefix) {
    return suffixed(prefix, "TopLeft", "TopRight", "BottomLeft", "BottomRight");
  }

  /**
   * Ten names; the prefix already ends in Background, so "appTextTitleBackground" gives
   * appTextTitleBackgroundColor through appTextTitleBackgroundRadius.
   */
  private static Set<String> textBackground(String prefix) {
    return suffixed(prefix,
                    "Color",
                    "Image",
                    "Position",
                    "Size",
                    "Repeat",
                    "PaddingTop",
                    "PaddingRight",
                    "PaddingBottom",
                    "PaddingLeft",
                    "Radius");
  }

  /**
   * Appends each suffix to the prefix in argument order; no separator is inserted.
   */
  private static Set<String> suffixed(String prefix, String... suffixes) {
    return unmodifiable(Arrays.stream(suffixes).map(prefix::concat));
  }

  /**
   * Allowed because the method is private and only reads the array; sets are flattened in argument
   * order.
   */
  @SafeVarargs
  private static Set<String> union(Set<String>... sets) {
    return unmodifiable(Stream.of(sets).flatMap(Collection::stream));
  }

  /**
   * The LinkedHashSet drops duplicates and keeps encounter order; the unmodifiable view makes add
   * or remove throw UnsupportedOperationException.
   */
  private static Set<String> unmodifiable(Stream<String> names) {
    Set<String> ordered = names.collect(Collectors.toCollection(LinkedHashSet::new));
    return Collections.unmodifiableSet(ordered);
  }

}
