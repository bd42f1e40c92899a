package io.melbetro.layout.model;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.melbetro.layout.constant.DisplayMode;
import io.melbetro.layout.constant.SectionType;

import java.util.List;

/**
 * A page section: a dynamic section holds its applications by column, a grid
 * section holds its cells.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public record SectionDescription(
                                 @JsonProperty("section_id") String sectionId,
                                 @JsonProperty("type") SectionType type,
                                 @JsonProperty("columns") Integer columns,
                                 @JsonProperty("rows") Integer rows,
                                 @JsonProperty("columns_content") List<List<ApplicationDescription>> columnsContent,
                                 @JsonProperty("cells") List<CellDescription> cells,
                                 @JsonProperty("styling") StylingDescription styling,
                                 @JsonProperty("display") DisplayMode display) {
}
