package io.melbetro.layout.model;

/**
 * A publication schedule in epoch milliseconds, null when unset.
 */
public record NodeSchedule(Long start, Long end) {

  /**
   * True when neither bound is set, which removes the schedule.
   */
  public boolean isCleared() {
    return start == null && end == null;
  }
}
