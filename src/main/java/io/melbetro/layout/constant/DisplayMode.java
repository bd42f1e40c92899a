/*
 * Choice of showing on both screens or hiding on mobile or desktop.
 */
package io.melbetro.layout.constant;

import com.fasterxml.jackson.annotation.JsonProperty;

public enum DisplayMode {

  @JsonProperty("both")
  BOTH,

  @JsonProperty("hide_mobile")
  HIDE_MOBILE,

  @JsonProperty("hide_desktop")
  HIDE_DESKTOP;

}
