// Stand-in for the platform's ResourceBundleService: localized bundles by name.
package org.exoplatform.services.resources;

import java.util.Locale;
import java.util.ResourceBundle;

public interface ResourceBundleService {

  ResourceBundle getResourceBundle(String[] names, Locale locale);

}
