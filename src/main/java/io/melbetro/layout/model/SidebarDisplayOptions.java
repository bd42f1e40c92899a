package io.melbetro.layout.model;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * Display options of the sidebar; modes are the lower case mode names.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public record SidebarDisplayOptions(
    // Whether users may choose their own home
    @JsonProperty("allow_user_custom_home") Boolean allowUserCustomHome,

    // Modes users may switch to
    @JsonProperty("allowed_modes") List<String> allowedModes,

    // Mode used by default
    @JsonProperty("default_mode") String defaultMode
) {
}
