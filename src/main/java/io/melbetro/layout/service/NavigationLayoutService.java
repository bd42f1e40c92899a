/*
 * Creates, updates, drafts and deletes navigation nodes together with the pages they reference.
 * Each public entry point first loads the node and checks rights through LayoutAclService, then
 * validates names and schedules. Pages are created or changed through PageLayoutService or
 * LayoutService before the node is written through NavigationService, and a page created in the
 * same call is removed if that node write throws. The in-memory translation map is written only
 * after a successful node write and is purged for every node a deletion removes. A user's draft of
 * a node is a sibling named after the live node, the draft marker and the username.
 */
package io.melbetro.layout.service;

import static io.melbetro.layout.service.LayoutDraftService.DRAFT_NAME_MARKER;

import io.melbetro.layout.model.NavigationCreateModel;
import io.melbetro.layout.model.NavigationItemUpdate;
import io.melbetro.layout.model.NodeLabel;
import io.melbetro.layout.model.NodeSchedule;
import io.melbetro.layout.model.PageCreateModel;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.exoplatform.commons.exception.ObjectNotFoundException;
import org.exoplatform.portal.config.model.Page;
import org.exoplatform.portal.mop.PageType;
import org.exoplatform.portal.mop.SiteKey;
import org.exoplatform.portal.mop.Visibility;
import org.exoplatform.portal.mop.navigation.NodeContext;
import org.exoplatform.portal.mop.navigation.NodeData;
import org.exoplatform.portal.mop.navigation.NodeState;
import org.exoplatform.portal.mop.page.PageContext;
import org.exoplatform.portal.mop.page.PageKey;
import org.exoplatform.portal.mop.page.PageState;
import org.exoplatform.portal.mop.service.LayoutService;
import org.exoplatform.portal.mop.service.NavigationService;
import org.exoplatform.services.log.ExoLogger;
import org.exoplatform.services.log.Log;
import org.exoplatform.services.resources.LocaleConfig;
import org.exoplatform.services.resources.LocaleConfigService;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Reads and writes navigation nodes together with the pages they point to,
 * checking the user's rights on the site navigation and on the pages. The
 * label translations of the nodes are kept by this service, by node id.
 */
@Service
public class NavigationLayoutService {

  private static final String                  PARENT_NOT_FOUND_MESSAGE  = "Parent node with id %s doesn't exist";

  private static final String                  NODE_NOT_FOUND_MESSAGE    = "Node with id %s doesn't exist";

  private static final String                  PAGE_NOT_FOUND_MESSAGE    = "Page with key %s doesn't exist";

  /**
   * Unlike the plain-text messages above, this and the two schedule keys below look like message
   * keys passed as exception messages.
   */
  private static final String                  NAME_NOT_ACCEPTED         = "navigation.nodeName.notAccepted";

  private static final String                  SCHEDULE_END_BEFORE_START = "end schedule date must be after start schedule date";

  private static final String                  SCHEDULE_START_IN_PAST    = "start schedule date must be after current date";

  private static final String                  SCHEDULE_HIDDEN_NODE      = "navigation.schedule.hiddenNode";

  private static final String                  SCHEDULE_INCOMPLETE       = "navigation.schedule.incomplete";

  /**
   * Allows 1 to 200 characters from letters, digits, dot, underscore and hyphen: "about-us"
   * passes, "about us" fails on the space, and an empty or 201-character name fails on length.
   */
  private static final Pattern                 NODE_NAME_PATTERN         = Pattern.compile("^[a-zA-Z0-9._-]{1,200}$");

  /**
   * Only failures that are swallowed are logged: deferred deletions and page removals.
   */
  private static final Log                     LOG                       = ExoLogger.getLogger(NavigationLayoutService.class);

  /**
   * Label translations by node id, each a map of language tag to label. The
   * navigation store keeps a single label per node, so the translations are
   * held here, in memory.
   */
  private final Map<Long, Map<String, String>> translations              = new ConcurrentHashMap<>();

  @Autowired
  private NavigationService                    navigationService;

  @Autowired
  private LayoutService                        layoutService;

  @Autowired
  private LayoutAclService                     aclService;

  /**
   * Creates and clones the pages that nodes point to.
   */
  @Autowired
  private PageLayoutService                    pageLayoutService;

  @Autowired
  private LocaleConfigService                  localeConfigService;

  /**
   * Reads a node the user may edit the navigation of.
   */
  public NodeData getEditableNode(long nodeId, String username) throws ObjectNotFoundException, IllegalAccessException {
    // The lookup comes before the rights check, so a missing node gives ObjectNotFoundException
    // rather than IllegalAccessException.
    NodeData node = requireNode(nodeId);
    checkNavigationEditable(node.getSiteKey(), username);
    return node;
  }

  /**
   * The node under which the items of a site are created by default: the root
   * of its navigation, or null when the site has none.
   */
  public Long getDefaultParentNodeId(SiteKey siteKey) {
    // A site without a navigation gives a null root, reported to the caller as null instead of an
    // exception.
    NodeContext<?> root = navigationService.loadNode(siteKey);
    return root == null ? null : Long.valueOf(root.getId());
  }

  /**
   * Creates a node, together with its page when one is described.
   */
  public NodeData createNodeWithPage(NavigationCreateModel node,
                                     PageCreateModel page,
                                     String username) throws ObjectNotFoundException, IllegalAccessException {
    Long parentId = node.getParentNodeId();
    // A null parent id skips the lookup and fails below with the message "Parent node with id null
    // doesn't exist".
    NodeData parent = parentId == null ? null : navigationService.getNodeById(parentId);
    if (parent == null) {
      throw new ObjectNotFoundException(String.format(PARENT_NOT_FOUND_MESSAGE, parentId));
    }
    SiteKey siteKey = parent.getSiteKey();
    // Rights are checked on the parent's site, which is also the site the new page is created in.
    checkNavigationEditable(siteKey, username);
    // The trimmed, validated name is returned and used both for the node and as the default page
    // name.
    String name = checkNodeName(node.getNodeId(), parentId, node.isDraft());
    boolean scheduled = node.isScheduled();
    if (scheduled) {
      // Dates are validated only for a scheduled node; an unscheduled node stores -1 for both
      // times whatever dates were sent.
      checkSchedule(node.getStartScheduleDate(), node.getEndScheduleDate(), node.isVisible());
    }
    // Draft wins over hidden, which wins over scheduled: draft=true with visible=false gives
    // DRAFT, and visible and scheduled gives TEMPORAL. A hidden scheduled node has already been
    // rejected by checkSchedule.
    Visibility visibility = node.isDraft() ? Visibility.DRAFT
                                           : !node.isVisible() ? Visibility.HIDDEN
                                                               : scheduled ? Visibility.TEMPORAL : Visibility.DISPLAYED;
    PageKey pageKey = null;
    boolean pageCreated = false;
    // Everything is checked before the page is created, so that a refusal leaves no page behind.
    if (page != null) {
      // A blank page name takes the node name, so node "news" with no page name creates page
      // "news".
      page.setPageName(StringUtils.defaultIfBlank(page.getPageName(), name));
      pageKey = pageLayoutService.createPage(siteKey, page, username);
      pageCreated = true;
    } else if (StringUtils.isNotBlank(node.getPageRef())) {
      // An existing page is only referenced, never created. It must exist and be viewable by the
      // user.
      pageKey = requireExistingPage(node.getPageRef());
      if (!aclService.canViewPage(pageKey, username)) {
        throw new IllegalAccessException(String.format("User %s may not view page %s", username, pageKey.format()));
      }
    }
    NodeState state = new NodeState.Builder().label(node.getNodeLabel())
                                             .icon(node.getIcon())
                                             .target(node.getTarget())
                                             .visibility(visibility)
                                             .startPublicationTime(scheduled ? node.getStartScheduleDate() : -1)
                                             .endPublicationTime(scheduled ? node.getEndScheduleDate() : -1)
                                             .pageRef(pageKey)
                                             .build();
    NodeData created;
    try {
      // Any runtime failure of the node write falls into the catch below, which undoes a page
      // created here and rethrows.
      created = navigationService.createNode(parentId, node.getPreviousNodeId(), name, state);
    } catch (RuntimeException e) {
      // Only a page created in this call is removed; an existing page given by pageRef is left
      // untouched.
      if (pageCreated) {
        removePage(pageKey);
      }
      throw e;
    }
    if (node.getLabels() != null && !node.getLabels().isEmpty()) {
      // Translations are copied so later changes to the request map do not reach the stored ones.
      // An empty map stores nothing.
      translations.put(Long.valueOf(created.getId()), new LinkedHashMap<>(node.getLabels()));
    }
    return created;
  }

  /**
   * Updates a node and the page it points to. Every null value of the update
   * leaves the stored one unchanged.
   */
  public NodeData updateNodeAndPagePermissions(long nodeId,
                                               NavigationItemUpdate update,
                                               String username) throws ObjectNotFoundException, IllegalAccessException {
    NodeData node = requireNode(nodeId);
    SiteKey siteKey = node.getSiteKey();
    checkNavigationEditable(siteKey, username);
    // A node without state starts from NodeState.INITIAL. The builder copies the stored state, so
    // fields the update leaves null keep their stored values.
    NodeState state = node.getState() == null ? NodeState.INITIAL : node.getState();
    NodeState.Builder builder = state.builder();
    updateVisibility(state, update, builder);

    String label = update.getLabel();
    String defaultLanguage = defaultLanguage();
    // With labels {"en":"Home","fr":"Accueil"}, no label and default language "en", the node label
    // becomes "Home".
    if (label == null && update.getLabels() != null) {
      // A translation of the default language is the label.
      label = update.getLabels().get(defaultLanguage);
    }
    if (label != null) {
      builder.label(label);
    }
    Map<String, String> labels = null;
    if (update.getLabels() != null || label != null) {
      // Sent labels replace the stored translations completely; without them the stored ones are
      // copied. The default-language entry is then set to the new or stored label, so a label
      // "Start" with stored {"fr":"Accueil"} gives {"fr":"Accueil","en":"Start"}.
      labels = new LinkedHashMap<>(update.getLabels() == null ? translations.getOrDefault(nodeId, Map.of()) : update.getLabels());
      String defaultLabel = label == null ? state.getLabel() : label;
      if (defaultLabel != null) {
        labels.put(defaultLanguage, defaultLabel);
      }
    }
    if (update.getIcon() != null) {
      builder.icon(update.getIcon());
    }
    if (update.getTarget() != null) {
      builder.target(update.getTarget());
    }

    PageKey storedPageKey = state.getPageRef();
    PageKey pageKey = storedPageKey;
    // A new page reference must exist and be viewable before it replaces the stored one.
    if (update.getPageRef() != null) {
      pageKey = requireExistingPage(update.getPageRef());
      if (!aclService.canViewPage(pageKey, username)) {
        throw new IllegalAccessException(String.format("User %s may not view page %s", username, pageKey.format()));
      }
    }
    // Detaching is applied after pageRef, so sending both leaves the node without a page.
    if (update.isDetachPage()) {
      pageKey = null;
    }
    boolean permissionsGiven = update.getAccessPermissions() != null || update.getEditPermission() != null;
    PageCreateModel newPage = update.getNewPage();
    // Changing the link or permissions of the current page requires that page to exist, to be a
    // link when a link is sent, and to be editable. If the page was just detached, checkPageUpdate
    // fails on the null key.
    if (newPage == null && (update.getLink() != null || permissionsGiven)) {
      checkPageUpdate(pageKey, update.getLink() != null, username);
    }
    PageKey createdPageKey = null;
    if (newPage != null) {
      // The permissions given with a new page are the ones of the new page.
      if (update.getAccessPermissions() != null) {
        // With a new page, the sent permissions apply to that page and the current page keeps its
        // own.
        newPage.setAccessPermissions(update.getAccessPermissions().toArray(new String[0]));
      }
      if (update.getEditPermission() != null) {
        newPage.setEditPermission(update.getEditPermission());
      }
      newPage.setPageName(StringUtils.defaultIfBlank(newPage.getPageName(), node.getName()));
      // The new page replaces any pageRef or detach request, because pageKey is overwritten here.
      createdPageKey = pageLayoutService.createPage(siteKey, newPage, username);
      pageKey = createdPageKey;
    } else if (update.getLink() != null || permissionsGiven) {
      // The page is written before the node update, outside the try block below.
      updatePageState(pageKey, update.getLink(), update.getAccessPermissions(), update.getEditPermission());
    }
    builder.pageRef(pageKey);

    NodeData updated;
    try {
      updated = navigationService.updateNode(nodeId, node.getName(), builder.build());
    } catch (RuntimeException e) {
      if (createdPageKey != null) {
        removePage(createdPageKey);
      }
      throw e;
    }
    if (labels != null) {
      // Translations are saved only once the node write has succeeded.
      translations.put(nodeId, labels);
    }
    // The page replaced by a new one, or detached, goes when no other item uses it.
    if (storedPageKey != null && (newPage != null || update.isDetachPage()) && !storedPageKey.equals(pageKey)) {
      removeUnusedPages(Set.of(storedPageKey), storedPageKey.getSite());
    }
    return updated;
  }

  /**
   * Deletes a node with its children, the drafts of the users and the pages
   * no other node uses. A delay, in milliseconds, defers the deletion.
   */
  public void deleteNode(long nodeId, long delay, String username) throws ObjectNotFoundException, IllegalAccessException {
    NodeData node = requireNode(nodeId);
    checkNavigationEditable(node.getSiteKey(), username);
    // Root and SYSTEM nodes are refused even for users who may edit the navigation.
    if (node.getParentId() == null) {
      throw new IllegalAccessException("root node");
    }
    if (node.getState() != null && node.getState().getVisibility() == Visibility.SYSTEM) {
      throw new IllegalAccessException("system node");
    }
    // Rights are checked when the request is made, not when the deferred deletion runs.
    if (delay > 0) {
      // The caller returns at once. The task runs after the delay on the executor's default pool,
      // and its failures are only logged, so the caller never sees them.
      CompletableFuture.delayedExecutor(delay, TimeUnit.MILLISECONDS).execute(() -> {
        try {
          NodeData stillStored = navigationService.getNodeById(nodeId);
          // A node already deleted during the delay is skipped silently.
          if (stillStored != null) {
            removeNode(stillStored);
          }
        } catch (RuntimeException e) {
          LOG.warn("Navigation node {} could not be deleted for {}", nodeId, username, e);
        }
      });
    } else {
      removeNode(node);
    }
  }

  /**
   * The label translations of a node, the default language holding the node
   * label when no translation is given for it.
   */
  public NodeLabel getNodeLabels(long nodeId, String username) throws ObjectNotFoundException, IllegalAccessException {
    NodeData node = requireNode(nodeId);
    NodeState state = node.getState();
    // Reading labels needs the view right on the site, and on the page when the node has one.
    if (!aclService.canViewNavigation(node.getSiteKey(), state == null ? null : state.getPageRef(), username)) {
      throw new IllegalAccessException(String.format("User %s may not view node %s", username, nodeId));
    }
    String defaultLanguage = defaultLanguage();
    // Stored translations come first, and putIfAbsent lets a stored default-language translation
    // win over the node label: {"en":"Home"} with label "Start" returns "Home" for "en".
    Map<String, String> labels = new LinkedHashMap<>(translations.getOrDefault(nodeId, Map.of()));
    if (state != null && state.getLabel() != null) {
      labels.putIfAbsent(defaultLanguage, state.getLabel());
    }
    NodeLabel nodeLabel = new NodeLabel();
    nodeLabel.setLabels(labels);
    nodeLabel.setDefaultLanguage(defaultLanguage);
    return nodeLabel;
  }

  /**
   * Creates, or replaces, the user's draft of a live node: a node placed
   * after the live one, named after it and the user, with the DRAFT
   * visibility, and pointing to the user's draft of the live page.
   */
  public NodeData createDraftNode(long liveNodeId, String username) throws ObjectNotFoundException, IllegalAccessException {
    NodeData liveNode = requireNode(liveNodeId);
    NodeState liveState = liveNode.getState();
    PageKey livePageKey = liveState == null ? null : liveState.getPageRef();
    // A root node or a node without a page cannot have a draft, and this is reported as not found.
    if (livePageKey == null || liveNode.getParentId() == null) {
      throw new ObjectNotFoundException(String.format("Node with id %s has no page", liveNodeId));
    }
    // The draft requires the edit right on the live page, not on the site navigation.
    if (!aclService.canEditPage(livePageKey, username)) {
      throw new IllegalAccessException(String.format("User %s may not edit page %s", username, livePageKey.format()));
    }
    PageKey draftPageKey = pageLayoutService.clonePage(livePageKey, username);
    // Live node "news" and user "john" give the marker placed between them, so each user has at
    // most one draft name per node.
    String draftName = liveNode.getName() + DRAFT_NAME_MARKER + username;
    long parentId = Long.parseLong(liveNode.getParentId());
    // Label, icon and target come from the live state. The draft drops any schedule and points to
    // the cloned page.
    NodeState draftState = liveState.builder()
                                    .visibility(Visibility.DRAFT)
                                    .startPublicationTime(-1)
                                    .endPublicationTime(-1)
                                    .pageRef(draftPageKey)
                                    .build();
    NodeData previousDraft = navigationService.getChildren(parentId)
                                              .stream()
                                              .filter(child -> StringUtils.equals(child.getName(), draftName))
                                              .findFirst()
                                              .orElse(null);
    // An existing draft with this name under the same parent is updated in place instead of
    // duplicated.
    if (previousDraft != null) {
      return navigationService.updateNode(Long.parseLong(previousDraft.getId()), draftName, draftState);
    }
    // The live node id is passed as the previous node, so the draft is created right after the
    // live node.
    return navigationService.createNode(parentId, liveNodeId, draftName, draftState);
  }

  private NodeData requireNode(long nodeId) throws ObjectNotFoundException {
    NodeData node = navigationService.getNodeById(nodeId);
    if (node == null) {
      throw new ObjectNotFoundException(String.format(NODE_NOT_FOUND_MESSAGE, nodeId));
    }
    return node;
  }

  private void checkNavigationEditable(SiteKey siteKey, String username) throws IllegalAccessException {
    if (!aclService.canEditNavigation(siteKey, username)) {
      throw new IllegalAccessException(String.format("User %s may not edit the navigation of %s", username, siteKey));
    }
  }

  /**
   * A node name holds letters, digits, dots, underscores and hyphens, only
   * draft nodes hold the draft marker, and no sibling has it.
   */
  private String checkNodeName(String nodeName, long parentId, boolean draft) {
    // A null name is rejected. Non-draft names may not contain the marker, so drafts cannot be
    // named by hand. The sibling check compares trimmed names case-sensitively, so "Home" and
    // "home" can coexist.
    String name = StringUtils.trim(nodeName);
    if (name == null || !NODE_NAME_PATTERN.matcher(name).matches() || !draft && name.contains(DRAFT_NAME_MARKER)
        || navigationService.getChildren(parentId).stream().anyMatch(child -> StringUtils.equals(child.getName(), name))) {
      throw new IllegalArgumentException(NAME_NOT_ACCEPTED);
    }
    return name;
  }

  private void checkSchedule(Long start, Long end, boolean visible) {
    // Checks run in this order: incomplete dates, hidden node, end not after start, then start not
    // in the future. For example, start=end gives the end-before-start error.
    if (start == null || end == null) {
      throw new IllegalArgumentException(SCHEDULE_INCOMPLETE);
    }
    if (!visible) {
      throw new IllegalArgumentException(SCHEDULE_HIDDEN_NODE);
    }
    if (end <= start) {
      throw new IllegalArgumentException(SCHEDULE_END_BEFORE_START);
    }
    // Only a newly sent schedule reaches this check; a kept schedule whose start has passed is not
    // re-validated.
    if (start <= System.currentTimeMillis()) {
      throw new IllegalArgumentException(SCHEDULE_START_IN_PAST);
    }
  }

  /**
   * Applies the visibility and schedule of an update. A stored schedule is
   * kept unless the update clears or replaces it, or hides the node.
   */
  private void updateVisibility(NodeState state, NavigationItemUpdate update, NodeState.Builder builder) {
    NodeSchedule schedule = update.getSchedule();
    Visibility current = state.getVisibility() == null ? Visibility.DISPLAYED : state.getVisibility();
    // With neither a visible flag nor a schedule, the visibility stays unchanged. A DRAFT node's
    // visibility is never changed by an update.
    if (update.getVisible() == null && schedule == null || current == Visibility.DRAFT) {
      return;
    }
    // Without a visible flag, the node counts as displayed unless it is HIDDEN or SYSTEM.
    boolean displayed = update.getVisible() == null ? current != Visibility.HIDDEN && current != Visibility.SYSTEM
                                                    : update.getVisible();
    boolean scheduled;
    long start = -1;
    long end = -1;
    if (schedule == null) {
      // A stored window survives only while the node stays displayed. A TEMPORAL node sent
      // visible=false becomes HIDDEN with both times reset to -1.
      scheduled = displayed && current == Visibility.TEMPORAL;
      if (scheduled) {
        start = state.getStartPublicationTime();
        end = state.getEndPublicationTime();
      }
    } else if (schedule.isCleared()) {
      scheduled = false;
    } else {
      // A sent schedule is validated against the resulting displayed flag, so hiding a node while
      // scheduling it fails.
      checkSchedule(schedule.start(), schedule.end(), displayed);
      scheduled = true;
      start = schedule.start();
      end = schedule.end();
    }
    Visibility visibility;
    if (!displayed) {
      // A SYSTEM node that is not displayed keeps SYSTEM rather than becoming HIDDEN.
      visibility = current == Visibility.SYSTEM ? Visibility.SYSTEM : Visibility.HIDDEN;
    } else {
      visibility = scheduled ? Visibility.TEMPORAL : Visibility.DISPLAYED;
    }
    builder.visibility(visibility).startPublicationTime(start).endPublicationTime(end);
  }

  private PageKey requireExistingPage(String pageRef) throws ObjectNotFoundException {
    PageKey pageKey = PageKey.parse(pageRef);
    // Existence is tested through the page context, as in the other page checks of this class.
    if (layoutService.getPageContext(pageKey) == null) {
      throw new ObjectNotFoundException(String.format(PAGE_NOT_FOUND_MESSAGE, pageRef));
    }
    return pageKey;
  }

  private void checkPageUpdate(PageKey pageKey, boolean link, String username) throws ObjectNotFoundException,
                                                                               IllegalAccessException {
    if (pageKey == null) {
      throw new IllegalArgumentException("The node has no page to update");
    }
    PageContext pageContext = layoutService.getPageContext(pageKey);
    if (pageContext == null) {
      throw new ObjectNotFoundException(String.format(PAGE_NOT_FOUND_MESSAGE, pageKey.format()));
    }
    // The type is compared case-insensitively with the LINK name; a page without state counts as
    // not a link.
    if (link && (pageContext.getState() == null || !PageType.LINK.name().equalsIgnoreCase(pageContext.getState().getType()))) {
      throw new IllegalArgumentException(String.format("Page %s is not a link", pageKey.format()));
    }
    if (!aclService.canEditPage(pageKey, username)) {
      throw new IllegalAccessException(String.format("User %s may not edit page %s", username, pageKey.format()));
    }
  }

  /**
   * Writes the link and permissions of a page, a null value keeping the stored
   * one.
   */
  private void updatePageState(PageKey pageKey,
                               String link,
                               List<String> accessPermissions,
                               String editPermission) throws ObjectNotFoundException {
    PageContext pageContext = layoutService.getPageContext(pageKey);
    // Both the context and the page are needed, because the permissions are written to both and
    // saved together.
    Page page = layoutService.getPage(pageKey);
    if (pageContext == null || page == null) {
      throw new ObjectNotFoundException(String.format(PAGE_NOT_FOUND_MESSAGE, pageKey.format()));
    }
    PageState state = pageContext.getState();
    if (accessPermissions != null) {
      page.setAccessPermissions(accessPermissions.toArray(new String[0]));
    }
    if (editPermission != null) {
      page.setEditPermission(editPermission);
    }
    // Each null argument keeps the stored value. Without a stored state, the page title becomes
    // the display name and the type becomes PAGE.
    PageState pageState = new PageState(state == null ? page.getTitle() : state.getDisplayName(),
                                        state == null ? null : state.getDescription(),
                                        state != null && state.getShowMaxWindow(),
                                        state != null && state.isHideSharedLayout(),
                                        state != null && state.isHidden(),
                                        state == null ? null : state.getFactoryId(),
                                        state == null ? null : state.getMovePermissions(),
                                        accessPermissions == null ? state == null ? null : state.getAccessPermissions()
                                                                  : accessPermissions,
                                        editPermission == null ? state == null ? null : state.getEditPermission()
                                                               : editPermission,
                                        state == null ? PageType.PAGE.name() : state.getType(),
                                        link == null ? state == null ? null : state.getLink() : link);
    layoutService.save(new PageContext(pageKey, pageState), page);
  }

  private void removeNode(NodeData node) {
    long nodeId = Long.parseLong(node.getId());
    List<NodeData> removed = new ArrayList<>();
    // The subtree is collected before deletion, while the children can still be read.
    collectSubtree(node, removed);
    // The drafts of the node are its siblings, those of its children are in the subtree.
    String draftPrefix = node.getName() + DRAFT_NAME_MARKER;
    // The parent exists because deleteNode refuses root nodes. Any sibling starting with name +
    // marker counts as a draft of this node.
    List<NodeData> drafts = navigationService.getChildren(Long.parseLong(node.getParentId()))
                                             .stream()
                                             .filter(sibling -> StringUtils.startsWith(sibling.getName(), draftPrefix))
                                             .toList();
    drafts.forEach(draft -> collectSubtree(draft, removed));
    for (NodeData draft : drafts) {
      navigationService.deleteNode(Long.parseLong(draft.getId()));
    }
    // Drafts are deleted before the live node; the collected list still holds their subtrees for
    // cleaning translations and pages.
    navigationService.deleteNode(nodeId);
    Set<PageKey> pageKeys = new HashSet<>();
    for (NodeData removedNode : removed) {
      translations.remove(Long.valueOf(removedNode.getId()));
      if (removedNode.getState() != null && removedNode.getState().getPageRef() != null) {
        pageKeys.add(removedNode.getState().getPageRef());
      }
    }
    // This runs after the deletions, so references from the removed nodes no longer count as uses.
    removeUnusedPages(pageKeys, node.getSiteKey());
  }

  private void collectSubtree(NodeData node, List<NodeData> nodes) {
    nodes.add(node);
    // Depth-first, with each parent added before its children.
    navigationService.getChildren(Long.parseLong(node.getId())).forEach(child -> collectSubtree(child, nodes));
  }

  /**
   * Removes the pages of the site that no node of its navigation points to.
   */
  private void removeUnusedPages(Set<PageKey> pageKeys, SiteKey siteKey) {
    Set<PageKey> used = new HashSet<>();
    collectPageRefs(navigationService.loadNode(siteKey), used);
    // Only pages of the given site are considered; a key from another site is never removed here.
    pageKeys.stream()
            .filter(pageKey -> siteKey.equals(pageKey.getSite()) && !used.contains(pageKey))
            .forEach(this::removePage);
  }

  private void collectPageRefs(NodeContext<?> node, Set<PageKey> pageKeys) {
    if (node == null) {
      return;
    }
    if (node.getState() != null && node.getState().getPageRef() != null) {
      pageKeys.add(node.getState().getPageRef());
    }
    // Recurses through every child of the loaded context tree.
    for (int i = 0; i < node.getNodeCount(); i++) {
      collectPageRefs(node.get(i), pageKeys);
    }
  }

  private void removePage(PageKey pageKey) {
    try {
      // The existence check and the swallowed exception let a rollback call this without hiding
      // the exception being rethrown.
      if (layoutService.getPageContext(pageKey) != null) {
        layoutService.remove(pageKey);
      }
    } catch (RuntimeException e) {
      LOG.warn("Page {} could not be removed", pageKey, e);
    }
  }

  private String defaultLanguage() {
    LocaleConfig localeConfig = localeConfigService.getDefaultLocaleConfig();
    // Without a configured default locale, English is used, so the key is "en"; a French-France
    // locale would give "fr-FR".
    Locale locale = localeConfig == null || localeConfig.getLocale() == null ? Locale.ENGLISH : localeConfig.getLocale();
    return locale.toLanguageTag();
  }

}
