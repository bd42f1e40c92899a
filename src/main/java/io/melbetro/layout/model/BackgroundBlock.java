/*
 * Describes a background: an enabled flag, a mode, a color, from and to values with a ratio and
 * direction, a scroll color, an effect and a nested image block. NON_NULL inclusion drops unset
 * fields, so a partially filled block serializes only the values that were set.
 */
package io.melbetro.layout.model;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.melbetro.layout.constant.BackgroundMode;

@JsonInclude(JsonInclude.Include.NON_NULL)
public record BackgroundBlock(
                              @JsonProperty("enabled") Boolean enabled,
                              @JsonProperty("mode") BackgroundMode mode,
                              @JsonProperty("color") String color,
                              @JsonProperty("from") String from,
                              @JsonProperty("to") String to,
                              @JsonProperty("ratio") Integer ratio,
                              @JsonProperty("direction") String direction,
                              @JsonProperty("scroll_color") String scrollColor,
                              @JsonProperty("effect") String effect,
                              @JsonProperty("image") BackgroundImageBlock image) {
}
