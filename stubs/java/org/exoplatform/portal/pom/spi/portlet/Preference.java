// Stand-in for the portal platform's portlet Preference: a named preference value of a window.
package org.exoplatform.portal.pom.spi.portlet;

public class Preference {

  private final String name;

  private final String value;

  public Preference(String name, String value) {
    this.name = name;
    this.value = value;
  }

  public String getName() {
    return name;
  }

  public String getValue() {
    return value;
  }

}
