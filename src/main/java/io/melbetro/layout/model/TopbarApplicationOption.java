package io.melbetro.layout.model;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * An application of the top bar, with its display flags.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public record TopbarApplicationOption(
    // Application id
    @JsonProperty("id") String id,

    // Displayed name
    @JsonProperty("name") String name,

    // Whether the application is shown
    @JsonProperty("enabled") Boolean enabled,

    // Whether the application is shown on mobile
    @JsonProperty("mobile") Boolean mobile
) {
}
