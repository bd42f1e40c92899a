package io.melbetro.layout.model;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Four sides in pixels, in the CSS order.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public record SidesBlock(
                         @JsonProperty("top") Integer top,
                         @JsonProperty("right") Integer right,
                         @JsonProperty("bottom") Integer bottom,
                         @JsonProperty("left") Integer left) {
}
