/*
 * Carries one application's settings as a string-keyed map of arbitrary values, with snake_case
 * JSON keys.
 */
package io.melbetro.layout.mcp.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Map;

public record ApplicationSettingsEntry(
                                       @JsonProperty("application_id") String applicationId,
                                       @JsonProperty("settings") Map<String, Object> settings) {
}
