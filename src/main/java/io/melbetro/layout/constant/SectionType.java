/*
 * Section kinds, dynamic or grid, serialized by Jackson in lowercase.
 */
package io.melbetro.layout.constant;

import com.fasterxml.jackson.annotation.JsonProperty;

public enum SectionType {

  @JsonProperty("dynamic")
  DYNAMIC,

  @JsonProperty("grid")
  GRID;

}
