package io.melbetro.layout.model;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * A site with its sidebars and its top and bottom bars. The bar lists are
 * never null, and a missing sidebar is null.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public record SiteDescription(
                              @JsonProperty("site_id") long siteId,
                              @JsonProperty("type") String type,
                              @JsonProperty("name") String name,
                              @JsonProperty("label") String label,
                              @JsonProperty("description") String description,
                              @JsonProperty("banner_present") boolean bannerPresent,
                              @JsonProperty("displayed") boolean displayed,
                              @JsonProperty("access_permissions") List<String> accessPermissions,
                              @JsonProperty("edit_permission") String editPermission,
                              @JsonProperty("draft") boolean draft,
                              @JsonProperty("left_sidebar") SiteContainerDescription leftSidebar,
                              @JsonProperty("right_sidebar") SiteContainerDescription rightSidebar,
                              @JsonProperty("topbars") List<SiteContainerDescription> topbars,
                              @JsonProperty("bottom_bars") List<SiteContainerDescription> bottomBars) {
}
