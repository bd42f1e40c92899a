/*
 * Immutable Jackson-mapped column of a banner: each component is bound to a snake_case JSON key,
 * and a null component is left out of the serialized JSON. The two shorter constructors delegate
 * to the canonical one with nulls for the components they omit.
 */
package io.melbetro.layout.model;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.melbetro.layout.constant.Alignment;

import java.util.List;

/**
 * A column of a banner. A missing width stays null.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public record SiteColumnDescription(
                                    @JsonProperty("column_id") String columnId,
                                    @JsonProperty("width") Integer width,
                                    @JsonProperty("fit_content") Boolean fitContent,
                                    @JsonProperty("h_align") Alignment hAlign,
                                    @JsonProperty("v_align") Alignment vAlign,
                                    @JsonProperty("applications") List<ApplicationDescription> applications) {

  /**
   * A column with no fit flag and no alignment.
   */
  public SiteColumnDescription(String columnId, Integer width, List<ApplicationDescription> applications) {
    // Passing null for fitContent, hAlign and vAlign means all three keys are absent from the
    // serialized JSON, not written as null.
    this(columnId, width, null, null, null, applications);
  }

  /**
   * A column with no alignment.
   */
  public SiteColumnDescription(String columnId, Integer width, Boolean fitContent, List<ApplicationDescription> applications) {
    // Only the two alignments are null here, so h_align and v_align are omitted while fit_content
    // is written when it is non-null.
    this(columnId, width, fitContent, null, null, applications);
  }
}
