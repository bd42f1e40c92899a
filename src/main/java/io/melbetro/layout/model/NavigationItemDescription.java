/*
 * Immutable Jackson record for one navigation node, with snake_case JSON names. It nests as a tree
 * through children, which holds more records of the same type, so a whole navigation serializes
 * recursively from its root.
 */
package io.melbetro.layout.model;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.melbetro.layout.constant.NavigationItemType;

import java.util.List;
import java.util.Map;

/**
 * NON_NULL leaves out null components, such as a null url or children, but an empty list is still
 * written. The primitive node_id and visible are never null, so they are always written, even as 0
 * or false.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public record NavigationItemDescription(@JsonProperty("node_id") long nodeId,
                                        @JsonProperty("name") String name,
                                        @JsonProperty("labels") Map<String, String> labels,
                                        @JsonProperty("url_name") String urlName,
                                        @JsonProperty("type") NavigationItemType type,
                                        @JsonProperty("page_ref") String pageRef,
                                        @JsonProperty("url") String url,
                                        @JsonProperty("target") String target,
                                        @JsonProperty("icon") String icon,
                                        @JsonProperty("visible") boolean visible,
                                        @JsonProperty("scheduled") ScheduleDescription scheduled,
                                        @JsonProperty("access_permissions") List<String> accessPermissions,
                                        @JsonProperty("edit_permission") String editPermission,
                                        @JsonProperty("children") List<NavigationItemDescription> children) {
}
