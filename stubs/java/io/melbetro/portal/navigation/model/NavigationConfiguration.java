// Stand-in for the portal platform's NavigationConfiguration: the topbar and sidebar settings, compared by value.
package io.melbetro.portal.navigation.model;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class NavigationConfiguration {

  private TopbarConfiguration  topbar;

  private SidebarConfiguration sidebar;

}
