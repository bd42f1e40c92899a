// Stand-in for the portal platform's Safe utilities: lenient parsing.
package org.exoplatform.commons.utils;

public final class Safe {

  private Safe() {
  }

  /**
   * @return the parsed number, 0 for a null, blank or non-numeric text
   */
  public static long parseLong(String value) {
    if (value == null) {
      return 0;
    }
    try {
      return Long.parseLong(value.trim());
    } catch (NumberFormatException e) {
      return 0;
    }
  }

}
