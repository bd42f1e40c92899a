package io.melbetro.layout.model;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A site as listed, the label falling back to the name.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public record SiteSummary(
                          @JsonProperty("site_id") long siteId,
                          @JsonProperty("type") String type,
                          @JsonProperty("name") String name,
                          @JsonProperty("label") String label,
                          @JsonProperty("description") String description,
                          @JsonProperty("displayed") boolean displayed) {
}
