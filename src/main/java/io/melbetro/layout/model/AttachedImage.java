/*
 * Links a file id to an object given by its type and id.
 */
package io.melbetro.layout.model;

public record AttachedImage(String objectType, String objectId, String fileId) {

}
