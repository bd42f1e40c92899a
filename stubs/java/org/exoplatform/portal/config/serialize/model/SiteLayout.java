// Stand-in for the portal platform's SiteLayout: the root container of a site layout.
package org.exoplatform.portal.config.serialize.model;

import org.exoplatform.portal.config.model.Container;

public class SiteLayout extends Container {

  public SiteLayout() {
  }

}
