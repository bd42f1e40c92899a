// Stand-in for the portal platform's SidebarItemType: the kind of a sidebar entry.
package io.melbetro.portal.navigation.constant;

public enum SidebarItemType {
  SITE, PAGE, LINK
}
