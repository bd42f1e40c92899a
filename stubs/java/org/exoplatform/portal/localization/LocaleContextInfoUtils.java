// Stand-in for the portal platform's LocaleContextInfoUtils: resolves the locale of a user.
package org.exoplatform.portal.localization;

import java.util.Locale;

public class LocaleContextInfoUtils {

  private LocaleContextInfoUtils() {
  }

  /**
   * @return the user locale, English here
   */
  public static Locale getUserLocale(String username) {
    return Locale.ENGLISH;
  }

}
