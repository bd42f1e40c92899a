// Stand-in for the portal platform's SidebarConfiguration: the sidebar modes and items, compared by value.
package io.melbetro.portal.navigation.model;

import io.melbetro.portal.navigation.constant.SidebarMode;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class SidebarConfiguration {

  private boolean           allowUserCustomHome;

  private SidebarMode       defaultMode;

  /** The mode chosen by the current user, null when none. */
  private SidebarMode       userMode;

  private List<SidebarMode> allowedModes;

  private List<SidebarItem> items;

}
