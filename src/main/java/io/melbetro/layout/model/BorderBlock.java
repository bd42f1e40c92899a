/*
 * Border settings of enabled flag, color, integer size and shadow toggle; NON_NULL omits unset
 * ones when serialized.
 */
package io.melbetro.layout.model;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonInclude(JsonInclude.Include.NON_NULL)
public record BorderBlock(@JsonProperty("enabled") Boolean enabled,
                          @JsonProperty("color") String color,
                          @JsonProperty("size") Integer size,
                          @JsonProperty("shadow") Boolean shadow) {
}
