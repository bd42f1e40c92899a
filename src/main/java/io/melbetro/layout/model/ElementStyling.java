package io.melbetro.layout.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import io.melbetro.layout.constant.DisplayMode;

/**
 * Element styling payload.
 *
 * @param elementId element identifier
 * @param styling   typed styling description
 * @param display   display mode
 */
public record ElementStyling(@JsonProperty("element_id") String elementId,
                             @JsonProperty("styling") StylingDescription styling,
                             @JsonProperty("display") DisplayMode display) {
}
