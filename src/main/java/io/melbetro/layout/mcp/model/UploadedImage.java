package io.melbetro.layout.mcp.model;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Result of an image upload.
 */
public record UploadedImage(@JsonProperty("upload_id") String uploadId) {
}
