package io.melbetro.layout.model;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Typography of a block's contents. Holds one styling object per text role
 * (title, header, content, subtitle), plus a shared icon color.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public record TextBlock(
    // Enabled flag
    @JsonProperty("enabled") Boolean enabled,

    // Block title
    @JsonProperty("title") TextRoleBlock title,

    // Header
    @JsonProperty("header") TextRoleBlock header,

    // Body / content text
    @JsonProperty("content") TextRoleBlock content,

    // Subtitle
    @JsonProperty("subtitle") TextRoleBlock subtitle,

    // Icon color
    @JsonProperty("icon_color") String iconColor
) {
}
