/*
 * Kinds of navigation entries: page, existing page, link or group, serialized in lowercase.
 */
package io.melbetro.layout.constant;

import com.fasterxml.jackson.annotation.JsonProperty;

public enum NavigationItemType {

  @JsonProperty("page")
  PAGE,

  @JsonProperty("existing_page")
  EXISTING_PAGE,

  @JsonProperty("link")
  LINK,

  @JsonProperty("group")
  GROUP;

}
