package io.melbetro.layout.model;

import org.exoplatform.commons.exception.ObjectNotFoundException;

/**
 * A layout mutation, which may fail because the target was not found or
 * because access was refused.
 */
@FunctionalInterface
public interface LayoutWrite<T> {
  /**
   * Callers must handle both the not-found and the access-refused failure.
   */
  T run() throws ObjectNotFoundException, IllegalAccessException;
}
