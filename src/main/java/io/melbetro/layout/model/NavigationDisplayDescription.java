package io.melbetro.layout.model;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Top-level container for navigation display configuration.
 *
 * @param topbar  topbar display options
 * @param sidebar sidebar display options
 */
public record NavigationDisplayDescription(@JsonProperty("topbar") TopbarDisplayOptions topbar,
                                           @JsonProperty("sidebar") SidebarDisplayOptions sidebar) {
}
