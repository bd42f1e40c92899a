package io.melbetro.layout.model;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * A sidebar or a banner of a site. A sidebar holds its applications, a banner
 * holds its columns.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public record SiteContainerDescription(
                                       @JsonProperty("container_id") String containerId,
                                       @JsonProperty("options") SiteContainerOptions options,
                                       @JsonProperty("styling") StylingDescription styling,
                                       @JsonProperty("applications") List<ApplicationDescription> applications,
                                       @JsonProperty("columns") List<SiteColumnDescription> columns) {

  /**
   * A container without columns, such as a sidebar.
   */
  public SiteContainerDescription(String containerId,
                                  SiteContainerOptions options,
                                  StylingDescription styling,
                                  List<ApplicationDescription> applications) {
    this(containerId, options, styling, applications, null);
  }
}
