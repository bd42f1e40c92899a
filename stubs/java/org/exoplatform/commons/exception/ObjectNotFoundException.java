// Stand-in for the portal platform's ObjectNotFoundException: a checked exception for a missing object.
package org.exoplatform.commons.exception;

public class ObjectNotFoundException extends Exception {

  private static final long serialVersionUID = 1L;

  public ObjectNotFoundException(String message) {
    super(message);
  }

}
