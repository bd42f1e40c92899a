// Stand-in for the portal platform's Portlet state: the preferences of a window, in insertion order.
package org.exoplatform.portal.pom.spi.portlet;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class Portlet implements Iterable<Preference> {

  private final Map<String, Preference> preferences = new LinkedHashMap<>();

  /**
   * Sets (or replaces) the value of a preference.
   */
  public Portlet setValue(String name, String value) {
    preferences.put(name, new Preference(name, value));
    return this;
  }

  @Override
  public Iterator<Preference> iterator() {
    return preferences.values().iterator();
  }

}
