/*
 * Draft or published layout versions, parsed from text or serialized by Jackson in lowercase.
 */
package io.melbetro.layout.constant;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Arrays;

import org.apache.commons.lang3.StringUtils;

public enum LayoutVersion {

  @JsonProperty("draft")
  DRAFT("draft"),

  @JsonProperty("published")
  PUBLISHED("published");

  private final String value;

  LayoutVersion(String value) {
    this.value = value;
  }

  public String getValue() {
    return value;
  }

  /**
   * Blank input means no version and yields null; other input is trimmed and compared ignoring
   * case, so " Published " gives PUBLISHED and unknown text throws IllegalArgumentException.
   */
  public static LayoutVersion parse(String value) {
    if (StringUtils.isBlank(value)) {
      return null;
    }
    return Arrays.stream(values())
                 .filter(v -> v.value.equalsIgnoreCase(value.trim()))
                 .findFirst()
                 .orElseThrow(() -> new IllegalArgumentException("value is not accepted for version"));
  }
}
