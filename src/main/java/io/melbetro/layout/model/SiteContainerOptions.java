package io.melbetro.layout.model;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.melbetro.layout.constant.DisplayMode;

/**
 * Options of a site container: a banner has a height, a sidebar a width and
 * a full height flag.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public record SiteContainerOptions(
                                   @JsonProperty("height") Integer height,
                                   @JsonProperty("width") Integer width,
                                   @JsonProperty("sticky") Boolean sticky,
                                   @JsonProperty("display") DisplayMode display,
                                   @JsonProperty("full_height") Boolean fullHeight) {
}
