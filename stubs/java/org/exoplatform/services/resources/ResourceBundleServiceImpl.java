// Stand-in for the platform's ResourceBundleService: merges the named bundles found on the classpath.
package org.exoplatform.services.resources;

import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.springframework.stereotype.Component;

@Component
public class ResourceBundleServiceImpl implements ResourceBundleService {

  /**
   * One bundle holding the keys of every named bundle found, the first name
   * winning on a shared key; null when none is found.
   */
  @Override
  public ResourceBundle getResourceBundle(String[] names, Locale locale) {
    Map<String, Object> values = new LinkedHashMap<>();
    boolean found = false;
    for (String name : names == null ? new String[0] : names) {
      try {
        ResourceBundle bundle = ResourceBundle.getBundle(name, locale == null ? Locale.ENGLISH : locale);
        found = true;
        for (String key : bundle.keySet()) {
          values.putIfAbsent(key, bundle.getObject(key));
        }
      } catch (MissingResourceException e) {
        // a bundle absent from the classpath adds no key
      }
    }
    if (!found) {
      return null;
    }
    return new ResourceBundle() {
      @Override
      protected Object handleGetObject(String key) {
        return values.get(key);
      }

      @Override
      public Enumeration<String> getKeys() {
        return Collections.enumeration(values.keySet());
      }
    };
  }

}
