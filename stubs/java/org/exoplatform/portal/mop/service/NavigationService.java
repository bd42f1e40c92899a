// Stand-in for the portal platform's NavigationService: stores the navigation trees of the sites.
package org.exoplatform.portal.mop.service;

import java.util.List;

import org.exoplatform.portal.mop.SiteKey;
import org.exoplatform.portal.mop.navigation.NodeContext;
import org.exoplatform.portal.mop.navigation.NodeData;
import org.exoplatform.portal.mop.navigation.NodeState;

public interface NavigationService {

  /**
   * Creates the navigation of the site, with a root node named "default"; does nothing when it exists.
   */
  void createNavigation(SiteKey siteKey);

  /**
   * Removes the navigation of the site with all its nodes.
   */
  void deleteNavigation(SiteKey siteKey);

  /**
   * @return the whole navigation tree of the site (its root), null when the site has no navigation
   */
  NodeContext<NodeContext<Object>> loadNode(SiteKey siteKey);

  /**
   * @return the node, null when absent
   */
  NodeData getNodeById(long nodeId);

  /**
   * @return the children of the node, in order
   */
  List<NodeData> getChildren(long nodeId);

  /**
   * Adds a node after the previous node (appended when null).
   *
   * @throws IllegalArgumentException when the parent or previous node is missing or a sibling has the name
   */
  NodeData createNode(long parentId, Long previousNodeId, String name, NodeState state);

  /**
   * Renames the node (when the name is given) and replaces its state (when given).
   *
   * @throws IllegalArgumentException when the node is missing or a sibling has the name
   */
  NodeData updateNode(long nodeId, String name, NodeState state);

  /**
   * Removes the node with its subtree.
   *
   * @throws IllegalArgumentException when the node is missing
   */
  void deleteNode(long nodeId);

}
