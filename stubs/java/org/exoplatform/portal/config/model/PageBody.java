// Stand-in for the portal platform's PageBody: the placeholder of a site layout where the page is shown.
package org.exoplatform.portal.config.model;

public class PageBody extends ModelObject {

  public PageBody() {
  }

}
