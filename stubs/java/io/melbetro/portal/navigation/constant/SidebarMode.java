// Stand-in for the portal platform's SidebarMode: how the sidebar is shown.
package io.melbetro.portal.navigation.constant;

public enum SidebarMode {
  HIDDEN, ICON, STICKY
}
