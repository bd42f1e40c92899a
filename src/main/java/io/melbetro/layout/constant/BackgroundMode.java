/*
 * Background fill modes (solid, linear, radial, angular), serialized by Jackson in lowercase.
 */
package io.melbetro.layout.constant;

import com.fasterxml.jackson.annotation.JsonProperty;

public enum BackgroundMode {

  @JsonProperty("solid")
  SOLID,

  @JsonProperty("linear")
  LINEAR,

  @JsonProperty("radial")
  RADIAL,

  @JsonProperty("angular")
  ANGULAR;

}
