package io.melbetro.layout.model;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.melbetro.layout.constant.LayoutVersion;

import java.util.List;

/**
 * A page layout described as its sections. editorCompatible is null for a
 * page the editor can handle and false otherwise, so it is left out of the
 * JSON of compatible pages.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public record PageDescription(
                              @JsonProperty("page_ref") String pageRef,
                              @JsonProperty("version") LayoutVersion version,
                              @JsonProperty("sections") List<SectionDescription> sections,
                              @JsonProperty("editor_compatible") Boolean editorCompatible) {
}
