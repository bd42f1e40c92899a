/*
 * Start, center and end alignment, serialized by Jackson in lowercase.
 */
package io.melbetro.layout.constant;

import com.fasterxml.jackson.annotation.JsonProperty;

public enum Alignment {

  @JsonProperty("start")
  START,

  @JsonProperty("center")
  CENTER,

  @JsonProperty("end")
  END;

}
