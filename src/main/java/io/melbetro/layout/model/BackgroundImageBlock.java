/*
 * Describes a background image by upload id and url, with size, position, attachment and repeat
 * strings plus nested margin and corner blocks; null fields are left out of JSON.
 */
package io.melbetro.layout.model;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonInclude(JsonInclude.Include.NON_NULL)
public record BackgroundImageBlock(
                                   @JsonProperty("image_upload_id") String imageUploadId,
                                   @JsonProperty("url") String url,
                                   @JsonProperty("size") String size,
                                   @JsonProperty("position") String position,
                                   @JsonProperty("attachment") String attachment,
                                   @JsonProperty("repeat") String repeat,
                                   @JsonProperty("margins") SidesBlock margins,
                                   @JsonProperty("corners") CornersBlock corners) {
}
