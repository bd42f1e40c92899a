package io.melbetro.layout.model;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.melbetro.layout.constant.DisplayMode;

import java.util.Map;

/**
 * An application placed in a cell.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public record ApplicationDescription(
                                     @JsonProperty("application_id") String applicationId,
                                     @JsonProperty("content_id") String contentId,
                                     @JsonProperty("instance_id") Long instanceId,
                                     @JsonProperty("title") String title,
                                     @JsonProperty("styling") StylingDescription styling,
                                     @JsonProperty("display") DisplayMode display,
                                     @JsonProperty("settings") Map<String, Object> settings,
                                     @JsonProperty("configurable") Boolean configurable,
                                     @JsonProperty("widget_code") WidgetCodeDescription widgetCode) {
}
