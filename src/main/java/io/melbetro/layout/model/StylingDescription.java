package io.melbetro.layout.model;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Null sections are left out of the serialized JSON, so every section is optional and absent ones
 * stay unset.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public record StylingDescription(
    // Outer margins
    @JsonProperty("margins") MarginsBlock margins,

    // Border around the block
    @JsonProperty("border") BorderBlock border,

    // Corner radius
    @JsonProperty("corners") CornersBlock corners,

    // Background fill
    @JsonProperty("background") BackgroundBlock background,

    // Typography of the block's text
    @JsonProperty("text") TextBlock text,

    // Height
    @JsonProperty("height") HeightBlock height
) {
}
