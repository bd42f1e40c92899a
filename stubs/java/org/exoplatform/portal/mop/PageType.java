// Stand-in for the portal platform's PageType: a page with a layout, or a link.
package org.exoplatform.portal.mop;

public enum PageType {
  PAGE, LINK
}
