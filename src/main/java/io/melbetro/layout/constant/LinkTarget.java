/*
 * Link targets with two spellings: a lowercase value used by parse and Jackson, and an uppercase
 * state value read back by fromStateValue.
 */
package io.melbetro.layout.constant;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Arrays;

import org.apache.commons.lang3.StringUtils;

public enum LinkTarget {

  @JsonProperty("same_tab")
  SAME_TAB("same_tab", "SAME_TAB"),

  @JsonProperty("new_tab")
  NEW_TAB("new_tab", "NEW_TAB");

  public static final String TARGET_NOT_ACCEPTED = "value is not accepted for target";

  private final String value;

  private final String stateValue;

  LinkTarget(String value, String stateValue) {
    this.value = value;
    this.stateValue = stateValue;
  }

  /**
   * Blank input falls back to SAME_TAB; other input is trimmed and matched ignoring case, so "
   * NEW_TAB " parses while unknown text throws.
   */
  public static LinkTarget parse(String value) {
    if (StringUtils.isBlank(value)) {
      return SAME_TAB;
    }
    return Arrays.stream(values())
                 .filter(t -> t.value.equalsIgnoreCase(value.trim()))
                 .findFirst()
                 .orElseThrow(() -> new IllegalArgumentException(TARGET_NOT_ACCEPTED));
  }

  public static LinkTarget fromStateValue(String stateValue) {
    // Only the exact "SAME_TAB" maps to SAME_TAB; any other string, including null or lowercase
    // "same_tab", yields NEW_TAB.
    return SAME_TAB.stateValue.equals(stateValue) ? SAME_TAB : NEW_TAB;
  }

  public String getValue() {
    return value;
  }

  public String getStateValue() {
    return stateValue;
  }

}
