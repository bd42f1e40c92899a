/*
 * Locates an application by section and container ids, then by column, row, index and before/after
 * reference strings; every field is boxed or a string, so any may be null.
 */
package io.melbetro.layout.model;

import com.fasterxml.jackson.annotation.JsonProperty;

public record ApplicationPosition(@JsonProperty("section_id") String sectionId,
                                  @JsonProperty("container_id") String containerId,
                                  @JsonProperty("column") Integer column,
                                  @JsonProperty("row") Integer row,
                                  @JsonProperty("index") Integer index,
                                  @JsonProperty("before") String before,
                                  @JsonProperty("after") String after) {
}
