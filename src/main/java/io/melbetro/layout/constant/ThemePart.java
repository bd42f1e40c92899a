package io.melbetro.layout.constant;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Arrays;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

/**
 * The parts of a theme, each naming its {@link ThemeOptions} group and its
 * branding fields.
 */
public enum ThemePart {

  @JsonProperty("colors")
  COLORS("colors", ThemeOptions.COLORS, Set.of()),

  @JsonProperty("font")
  FONT("font", ThemeOptions.FONT, Set.of()),

  @JsonProperty("topbar")
  TOPBAR("topbar", ThemeOptions.TOPBAR, Set.of()),

  @JsonProperty("sidebars")
  SIDEBARS("sidebars", ThemeOptions.SIDEBARS, Set.of()),

  @JsonProperty("drawers")
  DRAWERS("drawers", ThemeOptions.DRAWERS, Set.of()),

  /**
   * This is the only part with branding fields. Every other part passes an empty set, so
   * isBrandingField is always false for it.
   */
  @JsonProperty("page_and_apps")
  PAGE_AND_APPS("page_and_apps", ThemeOptions.PAGE_AND_APPS, ThemeOptions.PAGE_FIELDS);

  public static final String   PART_NOT_ACCEPTED = "value is not accepted for part";

  private final String         value;

  /** The {@link ThemeOptions} group of this part. */
  private final Set<String> themeOptions;

  /**
   * The branding fields of this part (page options, only filled by
   * {@link #PAGE_AND_APPS}).
   */
  private final Set<String> brandingFields;

  ThemePart(String value, Set<String> themeOptions, Set<String> brandingFields) {
    this.value = value;
    this.themeOptions = themeOptions;
    this.brandingFields = brandingFields;
  }

  /**
   * Blank or unknown values throw. A match trims and ignores case, so "Page_And_Apps" gives
   * PAGE_AND_APPS.
   */
  public static ThemePart parse(String value) {
    if (StringUtils.isBlank(value)) {
      throw new IllegalArgumentException(PART_NOT_ACCEPTED);
    }
    return Arrays.stream(values())
                 .filter(p -> p.value.equalsIgnoreCase(value.trim()))
                 .findFirst()
                 .orElseThrow(() -> new IllegalArgumentException(PART_NOT_ACCEPTED));
  }

  public String getValue() {
    return value;
  }

  /**
   * This returns the shared ThemeOptions set itself. All such sets reject modification.
   */
  public Set<String> getThemeOptions() {
    return themeOptions;
  }

  public Set<String> getBrandingFields() {
    return brandingFields;
  }

  /** {@code true} when the option is a branding field of this part. */
  public boolean isBrandingField(String option) {
    // The match is exact and case-sensitive. Every brandingFields set comes from Set.of, so a null
    // option throws NullPointerException.
    return brandingFields.contains(option);
  }

}
