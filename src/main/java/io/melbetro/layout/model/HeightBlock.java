package io.melbetro.layout.model;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.melbetro.layout.constant.HeightPreset;

/**
 * Height styling block: either fixed preset height or custom pixel height.
 *
 * @param enabled    whether height is enabled
 * @param fixed      height preset name when fixed
 * @param customPx   custom height in pixels
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public record HeightBlock(@JsonProperty("enabled") Boolean enabled,
                          @JsonProperty("fixed") HeightPreset fixed,
                          @JsonProperty("custom_px") Integer customPx) {
}
