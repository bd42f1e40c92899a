/*
 * One grid cell with its id, position, optional spans and application. Row and column are
 * primitive ints, so NON_NULL can never drop them, while null spans or a missing application are
 * omitted.
 */
package io.melbetro.layout.model;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonInclude(JsonInclude.Include.NON_NULL)
public record CellDescription(@JsonProperty("cell_id") String cellId,
                              @JsonProperty("row") int row,
                              @JsonProperty("column") int column,
                              @JsonProperty("row_span") Integer rowSpan,
                              @JsonProperty("column_span") Integer columnSpan,
                              @JsonProperty("application") ApplicationDescription application) {
}
