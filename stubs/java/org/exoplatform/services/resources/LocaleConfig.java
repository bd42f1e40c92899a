// Stand-in for the platform's LocaleConfig: one locale supported by the portal.
package org.exoplatform.services.resources;

import java.util.Locale;

public interface LocaleConfig {

  Locale getLocale();

}
