/*
 * Pairs an application id with a free-form layout value under snake_case JSON keys.
 */
package io.melbetro.layout.mcp.model;

import com.fasterxml.jackson.annotation.JsonProperty;

public record ApplicationPlacement(
                                   @JsonProperty("application_id") String applicationId,
                                   @JsonProperty("layout") Object layout) {
}
