/*
 * Carries a widget's HTML, CSS and JavaScript sources; Jackson leaves null parts out when
 * serializing.
 */
package io.melbetro.layout.model;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonInclude(JsonInclude.Include.NON_NULL)
public record WidgetCodeDescription(
  @JsonProperty("html") String html,
  @JsonProperty("css") String css,
  @JsonProperty("js") String js
) {
}
