// Stand-in for the portal platform's SidebarItem: an entry of the sidebar, compared by value.
package io.melbetro.portal.navigation.model;

import io.melbetro.portal.navigation.constant.SidebarItemType;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class SidebarItem {

  private SidebarItemType type;

  private String          name;

  public SidebarItem(SidebarItemType type) {
    this.type = type;
  }

}
