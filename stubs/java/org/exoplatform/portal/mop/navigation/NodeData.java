// Stand-in for the portal platform's NodeData: a stored navigation node (id, parent, name, site, state).
package org.exoplatform.portal.mop.navigation;

import org.exoplatform.portal.mop.SiteKey;

public class NodeData {

  private final String    id;

  private final String    parentId;

  private final String    name;

  private final SiteKey   siteKey;

  private final NodeState state;

  /**
   * @param id numeric id
   * @param parentId numeric id of the parent, null for the root
   */
  public NodeData(String id, String parentId, String name, SiteKey siteKey, NodeState state) {
    this.id = id;
    this.parentId = parentId;
    this.name = name;
    this.siteKey = siteKey;
    this.state = state;
  }

  public String getId() {
    return id;
  }

  public String getParentId() {
    return parentId;
  }

  public String getName() {
    return name;
  }

  public SiteKey getSiteKey() {
    return siteKey;
  }

  public NodeState getState() {
    return state;
  }

}
