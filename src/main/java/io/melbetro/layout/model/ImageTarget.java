package io.melbetro.layout.model;

/**
 * The object type and id targeted by a claimed upload.
 */
public record ImageTarget(String objectType, String objectId) {
}
