package io.melbetro.layout.model;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.melbetro.layout.constant.BackgroundMode;

/**
 * Background behind a text role, with its own fill, padding and corners.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public record TextBackgroundBlock(
    // Whether the text background is active
    @JsonProperty("enabled") Boolean enabled,

    // Fill mode
    @JsonProperty("mode") BackgroundMode mode,

    // Solid fill color
    @JsonProperty("color") String color,

    // Gradient start color
    @JsonProperty("from") String from,

    // Gradient end color
    @JsonProperty("to") String to,

    // Gradient blend ratio
    @JsonProperty("ratio") Integer ratio,

    // Gradient direction
    @JsonProperty("direction") String direction,

    // Effect applied to the fill
    @JsonProperty("effect") String effect,

    // Image fill
    @JsonProperty("image") BackgroundImageBlock image,

    // Inner padding around the text
    @JsonProperty("padding") SidesBlock padding,

    // Corner radius of the text background
    @JsonProperty("corners") CornersBlock corners
) {
}
