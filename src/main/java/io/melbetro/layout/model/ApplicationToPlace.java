/*
 * Identifies an application to place through a boxed instance id and a content id.
 */
package io.melbetro.layout.model;

import com.fasterxml.jackson.annotation.JsonProperty;

public record ApplicationToPlace(@JsonProperty("instance_id") Long instanceId,
                                 @JsonProperty("content_id") String contentId) {
}
