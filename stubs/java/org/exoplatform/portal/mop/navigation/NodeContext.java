// Stand-in for the portal platform's NodeContext: a loaded navigation node with its loaded children.
package org.exoplatform.portal.mop.navigation;

import java.util.ArrayList;
import java.util.List;

public class NodeContext<N> {

  private final NodeData             data;

  private final List<NodeContext<N>> children;

  public NodeContext(NodeData data, List<NodeContext<N>> children) {
    this.data = data;
    this.children = children == null ? new ArrayList<>() : new ArrayList<>(children);
  }

  /**
   * @return the numeric node id
   */
  public String getId() {
    return data.getId();
  }

  public String getName() {
    return data.getName();
  }

  public NodeState getState() {
    return data.getState();
  }

  public int getNodeCount() {
    return children.size();
  }

  /**
   * @return the child at the index
   */
  public NodeContext<N> get(int index) {
    return children.get(index);
  }

}
