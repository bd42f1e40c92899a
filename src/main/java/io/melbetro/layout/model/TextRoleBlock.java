package io.melbetro.layout.model;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Styling for one text role within a block (title, header, content,
 * subtitle).
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public record TextRoleBlock(
    // Text color
    @JsonProperty("color") String color,

    // Font size
    @JsonProperty("size") Integer size,

    // Bold weight
    @JsonProperty("bold") Boolean bold,

    // Italic style
    @JsonProperty("italic") Boolean italic,

    // Text background
    @JsonProperty("background") TextBackgroundBlock background
) {
}
