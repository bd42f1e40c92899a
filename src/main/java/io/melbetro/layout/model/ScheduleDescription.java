package io.melbetro.layout.model;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A publication schedule as ISO-8601 instants, null when unset.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public record ScheduleDescription(
                                  @JsonProperty("start") String start,
                                  @JsonProperty("end") String end) {
}
