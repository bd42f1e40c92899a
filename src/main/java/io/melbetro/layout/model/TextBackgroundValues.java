package io.melbetro.layout.model;

/**
 * Resolved text background values; {@link #off()} stands for no background.
 */
public record TextBackgroundValues(
    String color,
    String effect,
    String padding,
    String radius,
    String image,
    boolean newImage,
    String size,
    String repeat,
    String position
) {

  /**
   * All strings null, newImage false; record equality lets equals(off()) recognise this value.
   */
  public static TextBackgroundValues off() {
    return new TextBackgroundValues(null, null, null, null, null, false, null, null, null);
  }
}
