/*
 * Corner settings: an enabled flag, an all value and four per-corner integers ordered clockwise
 * from top-left; unset fields are dropped from JSON.
 */
package io.melbetro.layout.model;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonInclude(JsonInclude.Include.NON_NULL)
public record CornersBlock(
                           @JsonProperty("enabled") Boolean enabled,
                           @JsonProperty("all") Integer all,
                           @JsonProperty("top_left") Integer topLeft,
                           @JsonProperty("top_right") Integer topRight,
                           @JsonProperty("bottom_right") Integer bottomRight,
                           @JsonProperty("bottom_left") Integer bottomLeft) {
}
