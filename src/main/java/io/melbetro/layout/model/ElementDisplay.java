package io.melbetro.layout.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import io.melbetro.layout.constant.DisplayMode;

/**
 * <p>DTO representing display configuration for a single layout element.</p>
 */
public record ElementDisplay(@JsonProperty("element_id") String elementId,
                             @JsonProperty("display") DisplayMode display,
                             @JsonProperty("styling") StylingDescription styling) {

}
