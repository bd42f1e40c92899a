// Stand-in for the portal platform's ObjectAlreadyExistsException: a checked exception for an object that already exists.
package org.exoplatform.commons;

public class ObjectAlreadyExistsException extends Exception {

  private static final long serialVersionUID = 1L;

  public ObjectAlreadyExistsException(String message) {
    super(message);
  }

}
