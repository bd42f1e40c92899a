/*
 * Named height presets tied to stored pixel strings, with CUSTOM standing for any other stored
 * height.
 */
package io.melbetro.layout.constant;

import com.fasterxml.jackson.annotation.JsonProperty;

public enum HeightPreset {

  @JsonProperty("small")
  SMALL("150px"),

  @JsonProperty("medium")
  MEDIUM("300px"),

  @JsonProperty("large")
  LARGE("500px"),

  @JsonProperty("custom")
  CUSTOM(null);

  private final String storedValue;

  HeightPreset(String storedValue) {
    this.storedValue = storedValue;
  }

  public String getStoredValue() {
    return storedValue;
  }

  /**
   * Matches exact strings only, so "300px" gives MEDIUM while "300 px", null or "420px" give
   * CUSTOM.
   */
  public static HeightPreset fromStoredValue(String height) {
    for (HeightPreset preset : values()) {
      if (preset.storedValue != null && preset.storedValue.equals(height)) {
        return preset;
      }
    }
    return CUSTOM;
  }

}
