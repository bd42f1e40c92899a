package io.melbetro.layout.model;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Margins styling block.
 *
 * @param enabled   whether margins are enabled
 * @param all       uniform margin in pixels
 * @param top       top margin in pixels
 * @param right     right margin in pixels
 * @param bottom    bottom margin in pixels
 * @param left      left margin in pixels
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public record MarginsBlock(@JsonProperty("enabled") Boolean enabled,
                           @JsonProperty("all") Integer all,
                           @JsonProperty("top") Integer top,
                           @JsonProperty("right") Integer right,
                           @JsonProperty("bottom") Integer bottom,
                           @JsonProperty("left") Integer left) {
}
