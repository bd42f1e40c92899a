// Stand-in for the portal platform's NavigationService implementation: keeps the navigation trees in memory.
package org.exoplatform.portal.mop.service;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.exoplatform.portal.mop.SiteKey;
import org.exoplatform.portal.mop.navigation.NodeContext;
import org.exoplatform.portal.mop.navigation.NodeData;
import org.exoplatform.portal.mop.navigation.NodeState;
import org.springframework.stereotype.Component;

/**
 * Holds every site's tree in one id-keyed node map plus a site-to-root map, both guarded by the
 * instance lock. Ids come from one counter shared by all sites, so the first root created gets id
 * 1. Creating, renaming and deleting nodes go through checkName and deleteTree, and loadNode
 * builds a new NodeContext tree from the map on each call.
 */
@Component
public class NavigationServiceImpl implements NavigationService {

  private static final String      ROOT_NAME = "default";

  private final Map<Long, Node>    nodes     = new HashMap<>();

  private final Map<SiteKey, Long> roots     = new HashMap<>();

  private long                     sequence;

  private static final class Node {

    private final long       id;

    private final Long       parentId;

    private final SiteKey    siteKey;

    private final List<Long> children = new ArrayList<>();

    private String           name;

    private NodeState        state;

    private Node(long id, Long parentId, SiteKey siteKey, String name, NodeState state) {
      this.id = id;
      this.parentId = parentId;
      this.siteKey = siteKey;
      this.name = name;
      this.state = state;
    }

    private NodeData toData() {
      return new NodeData(String.valueOf(id), parentId == null ? null : String.valueOf(parentId), name, siteKey, state);
    }

  }

  @Override
  public synchronized void createNavigation(SiteKey siteKey) {
    if (!roots.containsKey(siteKey)) {
      Node root = new Node(++sequence, null, siteKey, ROOT_NAME, NodeState.INITIAL);
      nodes.put(root.id, root);
      roots.put(siteKey, root.id);
    }
  }

  @Override
  public synchronized void deleteNavigation(SiteKey siteKey) {
    Long rootId = roots.remove(siteKey);
    if (rootId != null) {
      deleteTree(rootId);
    }
  }

  @Override
  public synchronized NodeContext<NodeContext<Object>> loadNode(SiteKey siteKey) {
    Long rootId = roots.get(siteKey);
    return rootId == null ? null : context(nodes.get(rootId));
  }

  @Override
  public synchronized NodeData getNodeById(long nodeId) {
    Node node = nodes.get(nodeId);
    return node == null ? null : node.toData();
  }

  @Override
  public synchronized List<NodeData> getChildren(long nodeId) {
    Node node = nodes.get(nodeId);
    return node == null ? List.of() : node.children.stream().map(id -> nodes.get(id).toData()).toList();
  }

  @Override
  public synchronized NodeData createNode(long parentId, Long previousNodeId, String name, NodeState state) {
    Node parent = nodes.get(parentId);
    if (parent == null) {
      throw new IllegalArgumentException("Parent node with id " + parentId + " doesn't exist");
    }
    checkName(parent, name);
    int index = parent.children.size();
    if (previousNodeId != null) {
      index = parent.children.indexOf(previousNodeId) + 1;
      if (index == 0) {
        throw new IllegalArgumentException("Node with id " + previousNodeId + " isn't a child of node " + parentId);
      }
    }
    Node node = new Node(++sequence, parent.id, parent.siteKey, name, state == null ? NodeState.INITIAL : state);
    nodes.put(node.id, node);
    parent.children.add(index, node.id);
    return node.toData();
  }

  @Override
  public synchronized NodeData updateNode(long nodeId, String name, NodeState state) {
    Node node = node(nodeId);
    if (name != null && !name.equals(node.name)) {
      if (node.parentId != null) {
        checkName(nodes.get(node.parentId), name);
      }
      node.name = name;
    }
    if (state != null) {
      node.state = state;
    }
    return node.toData();
  }

  @Override
  public synchronized void deleteNode(long nodeId) {
    Node node = node(nodeId);
    if (node.parentId == null) {
      roots.remove(node.siteKey);
    } else {
      nodes.get(node.parentId).children.remove(Long.valueOf(nodeId));
    }
    deleteTree(nodeId);
  }

  private Node node(long nodeId) {
    Node node = nodes.get(nodeId);
    if (node == null) {
      throw new IllegalArgumentException("Node with id " + nodeId + " doesn't exist");
    }
    return node;
  }

  private void checkName(Node parent, String name) {
    if (name == null || name.isBlank()) {
      throw new IllegalArgumentException("Node name is mandatory");
    }
    if (parent.children.stream().anyMatch(id -> name.equals(nodes.get(id).name))) {
      throw new IllegalArgumentException("Node " + parent.id + " already has a child named " + name);
    }
  }

  private void deleteTree(long nodeId) {
    Node node = nodes.remove(nodeId);
    if (node != null) {
      new ArrayList<>(node.children).forEach(this::deleteTree);
    }
  }

  private <N> NodeContext<N> context(Node node) {
    List<NodeContext<N>> children = new ArrayList<>();
    node.children.forEach(id -> children.add(context(nodes.get(id))));
    return new NodeContext<>(node.toData(), children);
  }

}
