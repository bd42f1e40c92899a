// Stand-in for the portal platform's PageState: the page-level settings of a page (name shown, permissions, type, link).
package org.exoplatform.portal.mop.page;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Holds a page's settings, all set once by the constructor. Both permission lists are copied into
 * unmodifiable lists, so later changes to the caller's lists do not show here and callers cannot
 * modify them; a null list stays null.
 */
public class PageState {

  private final String       displayName;

  private final String       description;

  private final boolean      showMaxWindow;

  private final boolean      hideSharedLayout;

  private final boolean      hidden;

  private final String       factoryId;

  private final List<String> movePermissions;

  private final List<String> accessPermissions;

  private final String       editPermission;

  private final String       type;

  private final String       link;

  /**
   * @param type "PAGE" or "LINK"
   */
  public PageState(String displayName,
                   String description,
                   boolean showMaxWindow,
                   boolean hideSharedLayout,
                   boolean hidden,
                   String factoryId,
                   List<String> movePermissions,
                   List<String> accessPermissions,
                   String editPermission,
                   String type,
                   String link) {
    this.displayName = displayName;
    this.description = description;
    this.showMaxWindow = showMaxWindow;
    this.hideSharedLayout = hideSharedLayout;
    this.hidden = hidden;
    this.factoryId = factoryId;
    this.movePermissions = movePermissions == null ? null : Collections.unmodifiableList(new ArrayList<>(movePermissions));
    this.accessPermissions = accessPermissions == null ? null
                                                       : Collections.unmodifiableList(new ArrayList<>(accessPermissions));
    this.editPermission = editPermission;
    this.type = type;
    this.link = link;
  }

  public String getDisplayName() {
    return displayName;
  }

  public String getDescription() {
    return description;
  }

  public boolean getShowMaxWindow() {
    return showMaxWindow;
  }

  public boolean isHideSharedLayout() {
    return hideSharedLayout;
  }

  public boolean isHidden() {
    return hidden;
  }

  public String getFactoryId() {
    return factoryId;
  }

  public List<String> getMovePermissions() {
    return movePermissions;
  }

  /**
   * @return the access permissions, null when none
   */
  public List<String> getAccessPermissions() {
    return accessPermissions;
  }

  public String getEditPermission() {
    return editPermission;
  }

  public String getType() {
    return type;
  }

  public String getLink() {
    return link;
  }

}
