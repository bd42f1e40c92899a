// Stand-in for the host's CoeditionObjectKey: an edited object by type and id, compared by value.
package io.melbetro.social.coediting.model;

import java.util.Objects;

public class CoeditionObjectKey {

  private final String objectType;

  private final String objectId;

  public CoeditionObjectKey(String objectType, String objectId) {
    this.objectType = objectType;
    this.objectId = objectId;
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof CoeditionObjectKey other && Objects.equals(objectType, other.objectType)
           && Objects.equals(objectId, other.objectId);
  }

  @Override
  public int hashCode() {
    return Objects.hash(objectType, objectId);
  }

  @Override
  public String toString() {
    return objectType + ":" + objectId;
  }

}
