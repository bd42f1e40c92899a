/*
 * Tracks each user's draft of a site or page as a CoeditingService revision, keyed by object type
 * ("navigation" or "site") and live id, whose value is the draft's numeric id. Lookups read that
 * revision, load the live and draft objects, and accept the draft only if its name follows the
 * rule of live name plus "_draft_" plus username; otherwise they return null. Creating delegates
 * the copy to the site or navigation layout service and then records the revision. Publishing
 * copies the draft over the live object and only then removes the revision. Discarding requires a
 * valid draft and then creates and records a new one. The require helpers turn a null lookup into
 * ObjectNotFoundException.
 */
package io.melbetro.layout.service;

import io.melbetro.social.coediting.model.CoeditionObjectDraft;
import io.melbetro.social.coediting.model.CoeditionObjectKey;
import io.melbetro.social.coediting.service.CoeditingService;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.exoplatform.commons.exception.ObjectNotFoundException;
import org.exoplatform.portal.config.model.Page;
import org.exoplatform.portal.config.model.PortalConfig;
import org.exoplatform.portal.mop.SiteKey;
import org.exoplatform.portal.mop.navigation.NodeContext;
import org.exoplatform.portal.mop.navigation.NodeData;
import org.exoplatform.portal.mop.navigation.NodeState;
import org.exoplatform.portal.mop.page.PageKey;
import org.exoplatform.portal.mop.service.LayoutService;
import org.exoplatform.portal.mop.service.NavigationService;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Resolves, creates, publishes and discards the draft of a site or of a page.
 * The draft a user holds is kept as a {@link CoeditingService} revision of the
 * live object.
 */
@Service
public class LayoutDraftService {

  /**
   * Coediting object type for page drafts; the object id is the live navigation node id, not a
   * page key.
   */
  public static final String NAVIGATION_OBJECT_TYPE = "navigation";

  /**
   * Coediting object type for site drafts; the object id is the live PortalConfig id.
   */
  public static final String SITE_OBJECT_TYPE       = "site";

  /**
   * Joins the live name and the username in every draft node, page and site name; isDraftNode
   * relies on its presence.
   */
  public static final String DRAFT_NAME_MARKER      = "_draft_";

  public static final String NO_DRAFT_MESSAGE       = "User %s has no draft of site %s";

  /**
   * Also used for the IllegalAccessException in publishPage, so a refused edit reads the same as a
   * missing draft.
   */
  public static final String NO_PAGE_DRAFT_MESSAGE  = "User %s has no draft of page %s";

  /**
   * Holds, per user and per CoeditionObjectKey, the draft id as a string revision.
   */
  @Autowired
  private CoeditingService            coeditingService;

  @Autowired
  private NavigationService           navigationService;

  @Autowired
  private LayoutService               layoutService;

  @Autowired
  private SiteLayoutService           siteLayoutService;

  @Autowired
  private NavigationLayoutService     navigationLayoutService;

  @Autowired
  private PageLayoutService           pageLayoutService;

  @Autowired
  private LayoutAclService            aclService;

  /**
   * Get the draft of a page resolved from a live navigation node.
   */
  public PageKey getDraftPageKey(long liveNodeId, String username) {
    // NumberUtils.isDigits is false for null, empty or signed strings, so a user with no recorded
    // revision gets null before any Long.parseLong call.
    String draftNodeId = getRevision(username, NAVIGATION_OBJECT_TYPE, String.valueOf(liveNodeId));
    if (!NumberUtils.isDigits(draftNodeId)) {
      return null;
    }

    NodeData liveNode = navigationService.getNodeById(liveNodeId);
    NodeData draftNode = navigationService.getNodeById(Long.parseLong(draftNodeId));
    // A revision pointing to a node with another name is treated as no draft. For example, live
    // node "home" for user "user1" needs a draft named "home_draft_user1".
    if (liveNode == null || draftNode == null
        || !StringUtils.equals(draftNode.getName(), draftNodeName(liveNode.getName(), username))) {
      return null;
    }

    PageKey livePageKey = liveNode.getState() == null ? null : liveNode.getState().getPageRef();
    PageKey draftPageKey = draftNode.getState() == null ? null : draftNode.getState().getPageRef();
    // The draft node's page reference must also be the live page name with the marker and
    // username, in the same site as the live page.
    if (livePageKey == null || draftPageKey == null
        || !StringUtils.equals(draftPageKey.format(), draftPageKey(livePageKey, username).format())) {
      return null;
    }
    // The node may still reference a page that the layout service no longer holds, so the page
    // itself is checked last.
    return layoutService.getPage(draftPageKey) == null ? null : draftPageKey;
  }

  /**
   * Get the draft of a site from a live {@link PortalConfig} id.
   */
  public SiteKey getDraftSiteKey(long siteId, String username) {
    // Same scheme as for pages: the revision must be a digit-only PortalConfig id.
    String draftSiteId = getRevision(username, SITE_OBJECT_TYPE, String.valueOf(siteId));
    if (!NumberUtils.isDigits(draftSiteId)) {
      return null;
    }

    PortalConfig liveSite = layoutService.getPortalConfig(siteId);
    PortalConfig draftSite = layoutService.getPortalConfig(Long.parseLong(draftSiteId));
    if (liveSite == null || draftSite == null) {
      return null;
    }
    // The draft must have type PortalConfig.DRAFT and the expected name. For example, live site
    // "acme" of type "portal" for "user1" gives "portal_acme_draft_user1".
    if (!StringUtils.equals(draftSite.getType(), PortalConfig.DRAFT)
        || !StringUtils.equals(draftSite.getName(), draftSiteName(liveSite, username))) {
      return null;
    }
    return draftSite.getSiteKey();
  }

  /**
   * Get the live site key seen by a user from a draft {@link PortalConfig},
   * using the live site id the draft holds in its draftOf property.
   */
  public SiteKey getLiveSiteKey(PortalConfig draftSite, String username) {
    // Reverse of getDraftSiteKey: the draftOf property is read instead of a coediting revision.
    if (draftSite == null || !StringUtils.equals(draftSite.getType(), PortalConfig.DRAFT)) {
      return null;
    }
    String liveSiteId = draftSite.getProperty("draftOf");
    if (!NumberUtils.isDigits(liveSiteId)) {
      return null;
    }
    PortalConfig liveSite = layoutService.getPortalConfig(Long.parseLong(liveSiteId));
    // Rebuilding the expected name from the username means another user's draft resolves to null.
    return liveSite == null || !StringUtils.equals(draftSite.getName(), draftSiteName(liveSite, username)) ? null
                                                                                                          : liveSite.getSiteKey();
  }

  /**
   * The draft copy is built first and its id is then stored as the revision of the live site id,
   * which is what getDraftSiteKey later reads.
   */
  public SiteKey createDraftSite(PortalConfig liveSite,
                                 String username) throws ObjectNotFoundException,
                                                  IllegalAccessException {
    SiteKey draftSiteKey = siteLayoutService.createDraftSite(liveSite.getSiteKey(), username);
    PortalConfig draftSite = layoutService.getPortalConfig(draftSiteKey);
    coeditingService.setRevision(username, siteKey(liveSite.getId()), String.valueOf(draftSite.getId()));
    return draftSiteKey;
  }

  /**
   * Copy the draft over the live site, then drop the user's draft mapping.
   */
  public void publishSite(PortalConfig liveSite,
                          String username) throws ObjectNotFoundException,
                                           IllegalAccessException {
    // Throws ObjectNotFoundException when no valid draft exists. The revision is removed only
    // after updateSiteLayout returns, so a failed update keeps the mapping.
    PortalConfig draftSite = siteLayoutService.getSite(requireDraftSiteKey(liveSite, username), username);
    siteLayoutService.updateSiteLayout(liveSite.getSiteKey(), draftSite, true, username);
    coeditingService.removeRevision(username, siteKey(liveSite.getId()));
  }

  /**
   * Fails when the user has no valid draft; otherwise builds a fresh draft from the live site and
   * records its id, returning the new key.
   */
  public SiteKey discardDraftSite(PortalConfig liveSite,
                                  String username) throws ObjectNotFoundException,
                                                   IllegalAccessException {
    requireDraftSiteKey(liveSite, username);
    return createDraftSite(liveSite, username);
  }

  /**
   * The new draft node's id is recorded against the live node id, and its page reference is
   * returned as the draft page key.
   */
  public PageKey createDraftPage(long liveNodeId, String username) throws ObjectNotFoundException,
                                                                   IllegalAccessException {
    NodeData draftNode = navigationLayoutService.createDraftNode(liveNodeId, username);
    coeditingService.setRevision(username, navigationKey(liveNodeId), draftNode.getId());
    return draftNode.getState().getPageRef();
  }

  /**
   * Copy the draft page layout over the live page, then drop the user's draft
   * mapping.
   */
  public void publishPage(PageKey livePageKey,
                          long liveNodeId,
                          String username) throws ObjectNotFoundException,
                                           IllegalAccessException {
    PageKey draftPageKey = requireDraftPageKey(livePageKey, liveNodeId, username);
    // Edit rights are checked on the draft page, not the live one.
    if (!aclService.canEditPage(draftPageKey, username)) {
      throw new IllegalAccessException(String.format(NO_PAGE_DRAFT_MESSAGE, username, livePageKey.format()));
    }
    Page draftPage = pageLayoutService.getPageLayout(draftPageKey);
    if (draftPage == null) {
      throw new ObjectNotFoundException(String.format(NO_PAGE_DRAFT_MESSAGE, username, livePageKey.format()));
    }
    pageLayoutService.updatePageLayout(livePageKey.format(), draftPage, true, username);
    // Removed only after updatePageLayout succeeds, so a failure leaves the draft reachable.
    coeditingService.removeRevision(username, navigationKey(liveNodeId));
  }

  /**
   * Same pattern as discardDraftSite: a missing draft throws, otherwise a new draft page is
   * created and its key returned.
   */
  public PageKey discardDraftPage(PageKey livePageKey,
                                  long liveNodeId,
                                  String username) throws ObjectNotFoundException,
                                                   IllegalAccessException {
    requireDraftPageKey(livePageKey, liveNodeId, username);
    return createDraftPage(liveNodeId, username);
  }

  /**
   * The navigation node a user works on for a given page. A page may be
   * referenced by several nodes: return the one the user holds a draft of when
   * there is one, else the first.
   */
  public Long findLiveNodeId(PageKey pageKey, String username) {
    // Loads the site's navigation tree from its root so that every node referencing the page can
    // be collected.
    NodeContext<NodeContext<Object>> root = navigationService.loadNode(pageKey.getSite());
    List<Long> nodeIds = new ArrayList<>();
    collectNodesByPage(root, pageKey, nodeIds);

    // For example, nodes [12, 15] where the user has a draft only for 15 give 15; with no drafts,
    // 12; with no nodes, null.
    return nodeIds.stream()
                  .filter(nodeId -> getDraftPageKey(nodeId, username) != null)
                  .findFirst()
                  .orElse(nodeIds.isEmpty() ? null : nodeIds.get(0));
  }

  /**
   * Matches the marker anywhere in the name, so a null name gives false.
   */
  public boolean isDraftNode(String nodeName) {
    return StringUtils.contains(nodeName, DRAFT_NAME_MARKER);
  }

  public String draftNodeName(String liveNodeName, String username) {
    return liveNodeName + DRAFT_NAME_MARKER + username;
  }

  public PageKey draftPageKey(PageKey livePageKey, String username) {
    // The draft page stays in the live page's site.
    return new PageKey(livePageKey.getSite(), livePageKey.getName() + DRAFT_NAME_MARKER + username);
  }

  public String draftSiteName(PortalConfig liveSite, String username) {
    return liveSite.getType() + "_" + liveSite.getName() + DRAFT_NAME_MARKER + username;
  }

  private void collectNodesByPage(NodeContext<NodeContext<Object>> node,
                                  PageKey pageKey,
                                  List<Long> nodeIds) {
    // Children returned as null are skipped.
    if (node == null) {
      return;
    }
    NodeState state = node.getState();
    // Draft nodes are excluded by name, so only live nodes are collected.
    if (state != null && pageKey.equals(state.getPageRef()) && !isDraftNode(node.getName())) {
      nodeIds.add(Long.parseLong(node.getId()));
    }
    // Depth-first pre-order, which sets which node counts as "first" in findLiveNodeId.
    for (int i = 0; i < node.getNodeCount(); i++) {
      collectNodesByPage(node.get(i), pageKey, nodeIds);
    }
  }

  private SiteKey requireDraftSiteKey(PortalConfig liveSite,
                                      String username) throws ObjectNotFoundException {
    SiteKey draftSiteKey = getDraftSiteKey(liveSite.getId(), username);
    if (draftSiteKey == null) {
      throw new ObjectNotFoundException(String.format(NO_DRAFT_MESSAGE, username, liveSite.getSiteKey()));
    }
    return draftSiteKey;
  }

  private PageKey requireDraftPageKey(PageKey livePageKey,
                                      long liveNodeId,
                                      String username) throws ObjectNotFoundException {
    PageKey draftPageKey = getDraftPageKey(liveNodeId, username);
    if (draftPageKey == null) {
      throw new ObjectNotFoundException(String.format(NO_PAGE_DRAFT_MESSAGE, username, livePageKey.format()));
    }
    return draftPageKey;
  }

  /**
   * Must match the key built by getRevision in getDraftPageKey, or a recorded draft would never be
   * found.
   */
  private CoeditionObjectKey navigationKey(long liveNodeId) {
    return new CoeditionObjectKey(NAVIGATION_OBJECT_TYPE, String.valueOf(liveNodeId));
  }

  /**
   * Must match the key read in getDraftSiteKey.
   */
  private CoeditionObjectKey siteKey(long siteId) {
    return new CoeditionObjectKey(SITE_OBJECT_TYPE, String.valueOf(siteId));
  }

  /**
   * Returns null when the user holds no revision for the key.
   */
  private String getRevision(String username, String objectType, String objectId) {
    CoeditionObjectDraft draft = coeditingService.getRevision(username, new CoeditionObjectKey(objectType, objectId));
    return draft == null ? null : draft.getRevision();
  }

}
