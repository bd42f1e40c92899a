/*
 * Couples a theme part with its string option map, as BrandingMcpTool returns after a theme
 * update.
 */
package io.melbetro.layout.mcp.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import io.melbetro.layout.constant.ThemePart;

import java.util.Map;

public record ThemeDescription(@JsonProperty("part") ThemePart part,
                               @JsonProperty("options") Map<String, String> options) {
}
