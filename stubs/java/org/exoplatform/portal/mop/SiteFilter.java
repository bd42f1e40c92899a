// Stand-in for the portal platform's SiteFilter: the criteria of a site search.
package org.exoplatform.portal.mop;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class SiteFilter {

  /** The type of the sites to find, null for all. */
  private SiteType siteType;

  /** Whether the group sites of spaces (under /spaces/) are left out. */
  private boolean  excludeSpaceSites;

}
