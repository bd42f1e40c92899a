package io.melbetro.layout.model;

import java.util.List;
import java.util.Map;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Changes to a navigation item and to its page; null fields are left
 * unchanged. newPage is set when a page is created for the item, detachPage
 * when the item loses its page.
 */
@Data
@NoArgsConstructor
public class NavigationItemUpdate {

  private String              label;

  private Map<String, String> labels;

  private String              icon;

  private Boolean             visible;

  private NodeSchedule        schedule;

  private List<String>        accessPermissions;

  private String              editPermission;

  private PageCreateModel     newPage;

  private String              link;

  private String              pageRef;

  private boolean             detachPage;

  private String              target;

}
