package io.melbetro.layout.constant;

import com.fasterxml.jackson.annotation.JsonProperty;

import io.melbetro.portal.navigation.constant.SidebarMode;

import java.util.Arrays;

import org.apache.commons.lang3.StringUtils;

/**
 * Serialized sidebar display values ({@code "hidden"/"icon"/"sticky"}), each
 * bound to its {@link SidebarMode}.
 */
public enum SidebarDisplayMode {

  @JsonProperty("hidden")
  HIDDEN("hidden", SidebarMode.HIDDEN),

  @JsonProperty("icon")
  ICON("icon", SidebarMode.ICON),

  @JsonProperty("sticky")
  STICKY("sticky", SidebarMode.STICKY);

  /**
   * The option name is appended, so "topBar" gives "value is not accepted for topBar".
   */
  private static final String VALUE_NOT_ACCEPTED = "value is not accepted for ";

  private final String                  value;

  private final SidebarMode             mode;

  SidebarDisplayMode(String value, SidebarMode mode) {
    this.value = value;
    this.mode = mode;
  }

  /**
   * Parse the serialized value, naming the offending {@code option} in the
   * error.
   *
   * @param value  raw serialized value
   * @param option field name, for the error message
   * @return the matching enum value
   * @throws IllegalArgumentException when blank or unsupported
   */
  public static SidebarDisplayMode parse(String value, String option) {
    // Unlike LinkTarget.parse, blank input is rejected instead of getting a default.
    if (StringUtils.isBlank(value)) {
      throw new IllegalArgumentException(VALUE_NOT_ACCEPTED + option);
    }
    // The value is trimmed and matched ignoring case, so " Icon " gives ICON.
    return Arrays.stream(values())
                 .filter(m -> m.value.equalsIgnoreCase(value.trim()))
                 .findFirst()
                 .orElseThrow(() -> new IllegalArgumentException(VALUE_NOT_ACCEPTED + option));
  }

  /**
   * The serialized value of a {@link SidebarMode}, or {@code null} when the
   * mode is {@code null} or has no matching value.
   */
  public static String valueOf(SidebarMode mode) {
    // Each constant is bound to a different mode, so at most one constant matches and the order of
    // values() does not matter.
    return mode == null ? null
                        : Arrays.stream(values())
                                .filter(m -> m.mode == mode)
                                .findFirst()
                                .map(m -> m.value)
                                .orElse(null);
  }

  public String getValue() {
    return value;
  }

  public SidebarMode getMode() {
    return mode;
  }

}
