// Stand-in for the portal platform's SiteType: the kinds of sites, named in lower case.
package org.exoplatform.portal.mop;

import java.util.Locale;

public enum SiteType {
  PORTAL, GROUP, USER, SPACE, DRAFT;

  /**
   * @return the lower case type name, e.g. "portal"
   */
  public String getName() {
    return name().toLowerCase(Locale.ROOT);
  }

}
