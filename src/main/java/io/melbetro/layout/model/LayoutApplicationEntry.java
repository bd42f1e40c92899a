package io.melbetro.layout.model;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Map;

/**
 * An application that can be placed in a layout: a portlet instance, or a
 * content without instance (no instance id).
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public record LayoutApplicationEntry(
                                     @JsonProperty("instance_id") Long instanceId,
                                     @JsonProperty("content_id") String contentId,
                                     @JsonProperty("name") String name,
                                     @JsonProperty("description") String description,
                                     @JsonProperty("category") String category,
                                     @JsonProperty("configurable") boolean configurable,
                                     @JsonProperty("settings_schema") Map<String, Object> settingsSchema) {
}
