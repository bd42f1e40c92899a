/*
 * Exercises LayoutDraftService with each of its collaborators replaced by a Mockito bean, checking
 * how per-user drafts of pages and sites are found, created, published and discarded. A user's
 * draft is located through a coediting revision, keyed by object type and live id, whose value is
 * the id of the draft node or draft site. The tests expect the service to accept that revision
 * only when the named object is this user's draft of the same live object, and otherwise to treat
 * it as no draft. Publishing copies the draft over the live layout and only then removes the
 * revision, while discarding creates a fresh draft and records its id as the new revision.
 */
package io.melbetro.layout.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyBoolean;
import static org.mockito.ArgumentMatchers.anyLong;
import static org.mockito.Mockito.doThrow;
import static org.mockito.Mockito.inOrder;
import static org.mockito.Mockito.lenient;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import io.melbetro.social.coediting.model.CoeditionObjectDraft;
import io.melbetro.social.coediting.model.CoeditionObjectKey;
import io.melbetro.social.coediting.service.CoeditingService;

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
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.mockito.InOrder;
import org.mockito.junit.jupiter.MockitoExtension;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.context.bean.override.mockito.MockitoBean;

@SpringBootTest(classes = LayoutDraftService.class)
@ExtendWith(MockitoExtension.class)
public class LayoutDraftServiceTest {

  /**
   * Draft names are derived by appending "_draft_" and this user, so node "home" has the draft
   * name "home_draft_" plus USER.
   */
  private static final String USER        = "john";

  /**
   * Id of the navigation node that references the live page; it is also the object id of the
   * navigation coediting key.
   */
  private static final long   LIVE_NODE   = 11L;

  /**
   * Stored as the revision value and resolved by getNodeById to the user's draft node.
   */
  private static final long   DRAFT_NODE  = 12L;

  /**
   * Object id of site coediting keys; live site fixtures carry the matching storage id "portal_" +
   * SITE_ID.
   */
  private static final long   SITE_ID     = 5L;

  /**
   * Coediting object type for page drafts, which are keyed by navigation node rather than by page.
   */
  private static final String NAVIGATION_TYPE = "navigation";

  private static final String SITE_TYPE   = "site";

  /**
   * PageKey.parse splits on "::" into site type, site name and page name, giving page home of
   * portal site test.
   */
  private static final PageKey LIVE_PAGE  = PageKey.parse("portal::test::home");

  /**
   * Same site as the live page, with the user's draft suffix on the page name; getDraftPageKey is
   * expected to return exactly this key.
   */
  private static final PageKey DRAFT_PAGE =
                                          PageKey.parse("portal::test::home_draft_" + USER);

  /**
   * Holds the per-user revisions, the service's only record of which draft belongs to which user
   * and live object.
   */
  @MockitoBean
  private CoeditingService                                             coeditingService;

  @MockitoBean
  private NavigationService                                            navigationService;

  @MockitoBean
  private LayoutService                                                layoutService;

  @MockitoBean
  private SiteLayoutService                                            siteLayoutService;

  @MockitoBean
  private NavigationLayoutService                                      navigationLayoutService;

  @MockitoBean
  private PageLayoutService                                            pageLayoutService;

  @MockitoBean
  private LayoutAclService                                             aclService;

  /**
   * The real service under test.
   */
  @Autowired
  private LayoutDraftService                                           layoutDraftService;

  /**
   * A revision maps the live node to the draft node; both nodes resolve and the draft page exists,
   * so the draft page key is returned.
   */
  @Test
  public void draftPageIsTheOneTheRevisionNames() {
    revision(NAVIGATION_TYPE, String.valueOf(LIVE_NODE), String.valueOf(DRAFT_NODE));
    NodeData liveNode = node("home", LIVE_PAGE);
    NodeData draftNode = node("home_draft_" + USER, DRAFT_PAGE);
    when(navigationService.getNodeById(LIVE_NODE)).thenReturn(liveNode);
    when(navigationService.getNodeById(DRAFT_NODE)).thenReturn(draftNode);
    // Existence of the draft page is part of accepting the draft, as the vanished-draft test below
    // shows.
    when(layoutService.getPage(DRAFT_PAGE)).thenReturn(new Page());

    assertEquals(DRAFT_PAGE, layoutDraftService.getDraftPageKey(LIVE_NODE, USER));
  }

  /**
   * Two rejections: a draft node named for another user, then a plain node of a different page
   * that carries no draft marker.
   */
  @Test
  public void revisionNamingANodeThatIsNotThisUsersDraftOfThisPageReadsAsNoDraft() {
    revision(NAVIGATION_TYPE, String.valueOf(LIVE_NODE), String.valueOf(DRAFT_NODE));
    NodeData liveNode = node("home", LIVE_PAGE);
    when(navigationService.getNodeById(LIVE_NODE)).thenReturn(liveNode);
    NodeData otherUsersDraft = node("home_draft_bob", PageKey.parse("portal::test::home_draft_bob"));
    when(navigationService.getNodeById(DRAFT_NODE)).thenReturn(otherUsersDraft);
    assertNull(layoutDraftService.getDraftPageKey(LIVE_NODE, USER));

    // Re-stubbing the same call replaces the earlier answer, so the second assertion sees the
    // unrelated live node.
    NodeData liveNodeOfAnotherPage = node("other", PageKey.parse("portal::test::other"));
    when(navigationService.getNodeById(DRAFT_NODE)).thenReturn(liveNodeOfAnotherPage);
    assertNull(layoutDraftService.getDraftPageKey(LIVE_NODE, USER));
    // Both rejections happen before any page lookup.
    verify(layoutService, never()).getPage(any(PageKey.class));
  }

  /**
   * Without a revision the service must not look for a draft by name, even if a leftover draft
   * node exists.
   */
  @Test
  public void leftoverDraftWithoutRevisionIsNeverRead() {
    when(coeditingService.getRevision(any(), any())).thenReturn(null);
    assertNull(layoutDraftService.getDraftPageKey(LIVE_NODE, USER));
    // no revision: neither a node nor a page is looked up
    verify(navigationService, never()).getNodeById(anyLong());
    verify(layoutService, never()).getPage(any(PageKey.class));
  }

  /**
   * The revision and both nodes are valid but the draft page reference dangles; a null page must
   * read as no draft rather than yield the key.
   */
  @Test
  public void revisionNamingAVanishedDraftReadsAsNoDraft() {
    revision(NAVIGATION_TYPE, String.valueOf(LIVE_NODE), String.valueOf(DRAFT_NODE));
    NodeData liveNode = node("home", LIVE_PAGE);
    NodeData draftNode = node("home_draft_" + USER, DRAFT_PAGE);
    when(navigationService.getNodeById(LIVE_NODE)).thenReturn(liveNode);
    when(navigationService.getNodeById(DRAFT_NODE)).thenReturn(draftNode);
    // The draft page is gone
    when(layoutService.getPage(DRAFT_PAGE)).thenReturn(null);
    assertNull(layoutDraftService.getDraftPageKey(LIVE_NODE, USER));
  }

  @Test
  public void nonNumericRevisionReadsAsNoDraft() {
    // "abc" cannot be parsed as a long node id; the parse failure must read as no draft, with no
    // navigation lookup and no exception.
    revision(NAVIGATION_TYPE, String.valueOf(LIVE_NODE), "abc");
    assertNull(layoutDraftService.getDraftPageKey(LIVE_NODE, USER));
    verify(navigationService, never()).getNodeById(anyLong());
  }

  /**
   * The site revision "77" is the draft site's numeric id; getPortalConfig(long) resolves both
   * sites, and the draft's name is live type, live name, "_draft_" and the user.
   */
  @Test
  public void draftSiteIsThisUsersDraftOfThisSite() {
    revision(SITE_TYPE, String.valueOf(SITE_ID), "77");
    when(layoutService.getPortalConfig(SITE_ID)).thenReturn(new PortalConfig("portal", "test"));
    PortalConfig draftSite = new PortalConfig(PortalConfig.DRAFT, "portal_test_draft_" + USER);
    when(layoutService.getPortalConfig(77L)).thenReturn(draftSite);

    assertEquals(draftSite.getSiteKey(), layoutDraftService.getDraftSiteKey(SITE_ID, USER));
  }

  /**
   * Three rejections in turn, each re-stubbing what id 77 resolves to: a non-draft site type,
   * another user's suffix, and another live site's name.
   */
  @Test
  public void revisionNamingALiveSiteOrAnotherUsersDraftReadsAsNoDraft() {
    revision(SITE_TYPE, String.valueOf(SITE_ID), "77");
    when(layoutService.getPortalConfig(SITE_ID)).thenReturn(new PortalConfig("portal", "test"));
    // The named object is not a draft site
    when(layoutService.getPortalConfig(77L)).thenReturn(new PortalConfig("portal", "test"));
    assertNull(layoutDraftService.getDraftSiteKey(SITE_ID, USER));

    // Draft of another user
    when(layoutService.getPortalConfig(77L)).thenReturn(new PortalConfig(PortalConfig.DRAFT,
                                                                         "portal_test_draft_bob"));
    assertNull(layoutDraftService.getDraftSiteKey(SITE_ID, USER));

    // Draft of another site
    when(layoutService.getPortalConfig(77L)).thenReturn(new PortalConfig(PortalConfig.DRAFT,
                                                                         "portal_other_draft_" + USER));
    assertNull(layoutDraftService.getDraftSiteKey(SITE_ID, USER));
  }

  /**
   * getLiveSiteKey reads the "draftOf" property as the live site's id; id 5 resolves to portal
   * site test, whose derived draft name matches this draft, so its key is returned.
   */
  @Test
  public void aDraftSiteNamesTheSiteItWasMadeFrom() {
    PortalConfig draftSite = new PortalConfig(PortalConfig.DRAFT, "portal_test_draft_" + USER);
    draftSite.setProperty("draftOf", String.valueOf(SITE_ID));
    when(layoutService.getPortalConfig(SITE_ID)).thenReturn(new PortalConfig("portal", "test"));
    assertEquals(SiteKey.portal("test"), layoutDraftService.getLiveSiteKey(draftSite, USER));
  }

  /**
   * Every config here must yield null, whether the property names the wrong site, the name or type
   * is wrong, the id is unknown or unparseable, or the property or config is missing.
   */
  @Test
  public void aDraftSitePropertyNamingAnotherSiteOrAnotherUsersDraftNamesNoSite() {
    when(layoutService.getPortalConfig(SITE_ID)).thenReturn(new PortalConfig("portal", "test"));
    when(layoutService.getPortalConfig(78L)).thenReturn(new PortalConfig("portal", "other"));
    // This user's draft claiming an unrelated site
    PortalConfig forged = new PortalConfig(PortalConfig.DRAFT, "portal_test_draft_" + USER);
    // Site 78 resolves to portal site other, whose derived draft name "portal_other_draft_" plus
    // USER differs from this draft's name.
    forged.setProperty("draftOf", "78");
    assertNull(layoutDraftService.getLiveSiteKey(forged, USER));
    // Another user's draft of the claimed site
    PortalConfig othersDraft = new PortalConfig(PortalConfig.DRAFT, "portal_test_draft_bob");
    othersDraft.setProperty("draftOf", String.valueOf(SITE_ID));
    assertNull(layoutDraftService.getLiveSiteKey(othersDraft, USER));
    // A live site carrying the property
    PortalConfig liveSite = new PortalConfig("portal", "portal_test_draft_" + USER);
    liveSite.setProperty("draftOf", String.valueOf(SITE_ID));
    assertNull(layoutDraftService.getLiveSiteKey(liveSite, USER));
    // Id 404 is not stubbed, so the mock's default answer is null and the claimed site does not
    // exist.
    PortalConfig unknown = new PortalConfig(PortalConfig.DRAFT, "portal_test_draft_" + USER);
    unknown.setProperty("draftOf", "404");
    assertNull(layoutDraftService.getLiveSiteKey(unknown, USER));
    PortalConfig invalid = new PortalConfig(PortalConfig.DRAFT, "portal_test_draft_" + USER);
    // A site name instead of a numeric id.
    invalid.setProperty("draftOf", "portal_test");
    assertNull(layoutDraftService.getLiveSiteKey(invalid, USER));
    // No "draftOf" property at all.
    assertNull(layoutDraftService.getLiveSiteKey(new PortalConfig(PortalConfig.DRAFT,
                                                                  "portal_test_draft_" + USER),
                                                 USER));
    // A null config is rejected without an exception.
    assertNull(layoutDraftService.getLiveSiteKey(null, USER));
  }

  /**
   * Site draft names join type and name with an underscore, keeping slashes: group site
   * "/spaces/x" gives "group_/spaces/x_draft_" plus USER.
   */
  @Test
  public void draftNamesFollowTheEditors() {
    assertEquals("home_draft_" + USER, layoutDraftService.draftNodeName("home", USER));
    PortalConfig group = new PortalConfig("group", "/spaces/x");
    assertEquals("group_/spaces/x_draft_" + USER, layoutDraftService.draftSiteName(group, USER));
  }

  /**
   * Tree: root holds the draft and "other"; "other" holds the live node. The draft also references
   * LIVE_PAGE but carries the marker and is skipped, so finding LIVE_NODE needs descending into
   * children.
   */
  @Test
  public void liveNodeIsTheFirstNonDraftNodeReferencingThePage() {
    // The root has no page reference and id 0, so it never matches.
    NodeContext<NodeContext<Object>> root = context("default", null, 0);
    NodeContext<NodeContext<Object>> draft = context("home_draft_" + USER, LIVE_PAGE, DRAFT_NODE);
    NodeContext<NodeContext<Object>> other = context("other", PageKey.parse("portal::test::other"), 13L);
    NodeContext<NodeContext<Object>> live = context("home", LIVE_PAGE, LIVE_NODE);
    children(root, draft, other);
    children(other, live);
    when(navigationService.loadNode(SiteKey.portal("test"))).thenReturn(root);
    // Every revision lookup returns null, so no node is singled out and the first qualifying node
    // wins.
    when(coeditingService.getRevision(any(), any())).thenReturn(null);

    assertEquals(LIVE_NODE, layoutDraftService.findLiveNodeId(LIVE_PAGE, USER));
  }

  /**
   * Two nodes reference LIVE_PAGE; only the second has a revision naming a valid draft, so it is
   * preferred over the earlier one.
   */
  @Test
  public void liveNodeIsTheOneWhoseRevisionNamesTheUsersDraftWhenThePageHasSeveral() {
    long secondNode = 14L;
    NodeContext<NodeContext<Object>> root = context("default", null, 0);
    NodeContext<NodeContext<Object>> first = context("home", LIVE_PAGE, LIVE_NODE);
    NodeContext<NodeContext<Object>> second = context("home-again", LIVE_PAGE, secondNode);
    children(root, first, second);
    when(navigationService.loadNode(SiteKey.portal("test"))).thenReturn(root);
    when(coeditingService.getRevision(any(), any())).thenReturn(null);
    // This stub for the second node's exact key takes precedence over the catch-all null stub for
    // that key; other keys still return null.
    revision(NAVIGATION_TYPE, String.valueOf(secondNode), String.valueOf(DRAFT_NODE));
    NodeData secondLive = node("home-again", LIVE_PAGE);
    NodeData draftNode = node("home-again_draft_" + USER, DRAFT_PAGE);
    when(navigationService.getNodeById(secondNode)).thenReturn(secondLive);
    when(navigationService.getNodeById(DRAFT_NODE)).thenReturn(draftNode);
    when(layoutService.getPage(DRAFT_PAGE)).thenReturn(new Page());

    assertEquals(secondNode, layoutDraftService.findLiveNodeId(LIVE_PAGE, USER));
  }

  /**
   * No node references LIVE_PAGE, so the search yields null rather than throwing.
   */
  @Test
  public void pageNoNodeReferencesHasNoLiveNode() {
    NodeContext<NodeContext<Object>> root = context("default", null, 0);
    children(root, context("other", PageKey.parse("portal::test::other"), 13L));
    when(navigationService.loadNode(SiteKey.portal("test"))).thenReturn(root);

    assertNull(layoutDraftService.findLiveNodeId(LIVE_PAGE, USER));
  }

  /**
   * The draft node's id becomes the revision value and its page reference is what createDraftPage
   * returns.
   */
  @Test
  public void createDraftPageRecordsTheDraftNodeIdAsTheUsersRevision() throws Exception {
    NodeData draftNode = node("home_draft_" + USER, DRAFT_PAGE);
    // The node() helper leaves getId unstubbed, so it is stubbed here because the revision value
    // is read from it.
    when(draftNode.getId()).thenReturn(String.valueOf(DRAFT_NODE));
    when(navigationLayoutService.createDraftNode(LIVE_NODE, USER)).thenReturn(draftNode);

    assertEquals(DRAFT_PAGE, layoutDraftService.createDraftPage(LIVE_NODE, USER));
    verify(coeditingService).setRevision(USER, navigationKey(), String.valueOf(DRAFT_NODE));
  }

  /**
   * The draft node keeps the user's draft name but points at a page of another site; the page
   * reference must also match, and publish and discard must throw ObjectNotFoundException before
   * reading or writing anything.
   */
  @Test
  public void draftNodeRepointedAtAnotherPageReadsAsNoDraft() throws Exception {
    PageKey otherPage = PageKey.parse("portal::other::secret");
    revision(NAVIGATION_TYPE, String.valueOf(LIVE_NODE), String.valueOf(DRAFT_NODE));
    NodeData liveNode = node("home", LIVE_PAGE);
    NodeData repointed = node("home_draft_" + USER, otherPage);
    when(navigationService.getNodeById(LIVE_NODE)).thenReturn(liveNode);
    when(navigationService.getNodeById(DRAFT_NODE)).thenReturn(repointed);
    // The foreign page exists
    lenient().when(layoutService.getPage(otherPage)).thenReturn(new Page());

    assertNull(layoutDraftService.getDraftPageKey(LIVE_NODE, USER));
    // The mutations refuse as well
    assertThrows(ObjectNotFoundException.class,
                 () -> layoutDraftService.publishPage(LIVE_PAGE, LIVE_NODE, USER));
    assertThrows(ObjectNotFoundException.class,
                 () -> layoutDraftService.discardDraftPage(LIVE_PAGE, LIVE_NODE, USER));
    verify(pageLayoutService, never()).getPageLayout(any(PageKey.class));
    verify(pageLayoutService, never()).updatePageLayout(any(), any(), anyBoolean(), any());
    verify(navigationLayoutService, never()).createDraftNode(anyLong(), any());
    verify(coeditingService, never()).removeRevision(any(), any());
  }

  /**
   * Edit rights are checked on the draft page; refusal surfaces as IllegalAccessException before
   * the draft layout is read.
   */
  @Test
  public void publishPageRefusesADraftTheUserMayNotEdit() throws Exception {
    ownDraftPage();
    when(aclService.canEditPage(DRAFT_PAGE, USER)).thenReturn(false);

    assertThrows(IllegalAccessException.class,
                 () -> layoutDraftService.publishPage(LIVE_PAGE, LIVE_NODE, USER));
    verify(pageLayoutService, never()).getPageLayout(any(PageKey.class));
    verify(pageLayoutService, never()).updatePageLayout(any(), any(), anyBoolean(), any());
    verify(coeditingService, never()).removeRevision(any(), any());
  }

  /**
   * The live page is written from the draft layout, keyed by the formatted live page key, and only
   * afterwards is the revision removed.
   */
  @Test
  public void publishPageWritesTheRevisionsDraftOverTheLivePageAndRemovesTheRevision() throws Exception {
    ownDraftPage();
    when(aclService.canEditPage(DRAFT_PAGE, USER)).thenReturn(true);
    Page draftPage = new Page("draft");
    when(pageLayoutService.getPageLayout(DRAFT_PAGE)).thenReturn(draftPage);

    layoutDraftService.publishPage(LIVE_PAGE, LIVE_NODE, USER);

    InOrder order = inOrder(pageLayoutService, coeditingService);
    order.verify(pageLayoutService).updatePageLayout(LIVE_PAGE.format(), draftPage, true, USER);
    order.verify(coeditingService).removeRevision(USER, navigationKey());
    // Publishing does not create a new draft.
    verify(navigationLayoutService, never()).createDraftNode(anyLong(), any());
  }

  /**
   * A storage failure during the live write propagates unchanged, and the revision is kept so the
   * user's draft stays reachable through it.
   */
  @Test
  public void publishPageFailingOnTheLiveWriteKeepsTheRevision() throws Exception {
    ownDraftPage();
    when(aclService.canEditPage(DRAFT_PAGE, USER)).thenReturn(true);
    Page draftPage = new Page("draft");
    when(pageLayoutService.getPageLayout(DRAFT_PAGE)).thenReturn(draftPage);
    doThrow(new IllegalStateException("storage")).when(pageLayoutService)
                                                 .updatePageLayout(LIVE_PAGE.format(),
                                                                   draftPage,
                                                                   true,
                                                                   USER);

    assertThrows(IllegalStateException.class,
                 () -> layoutDraftService.publishPage(LIVE_PAGE, LIVE_NODE, USER));

    // Nothing written over the live page means nothing removed
    verify(coeditingService, never()).removeRevision(any(), any());
  }

  /**
   * The draft page exists, so each rejection here is due to the missing or foreign revision, never
   * to a missing page.
   */
  @Test
  public void publishAndDiscardPageWithoutADraftOfTheUserWriteNothing() throws Exception {
    when(coeditingService.getRevision(any(), any())).thenReturn(null);
    when(layoutService.getPage(DRAFT_PAGE)).thenReturn(new Page());

    assertThrows(ObjectNotFoundException.class,
                 () -> layoutDraftService.publishPage(LIVE_PAGE, LIVE_NODE, USER));
    assertThrows(ObjectNotFoundException.class,
                 () -> layoutDraftService.discardDraftPage(LIVE_PAGE, LIVE_NODE, USER));

    // a revision naming a draft node of another user is no draft either
    revision(NAVIGATION_TYPE, String.valueOf(LIVE_NODE), String.valueOf(DRAFT_NODE));
    NodeData liveNode = node("home", LIVE_PAGE);
    // Points at the same page as a genuine draft; only the name's user suffix differs, and that
    // alone must reject it.
    NodeData otherUsersDraft = node("home_draft_bob", DRAFT_PAGE);
    when(navigationService.getNodeById(LIVE_NODE)).thenReturn(liveNode);
    when(navigationService.getNodeById(DRAFT_NODE)).thenReturn(otherUsersDraft);
    assertThrows(ObjectNotFoundException.class,
                 () -> layoutDraftService.publishPage(LIVE_PAGE, LIVE_NODE, USER));
    assertThrows(ObjectNotFoundException.class,
                 () -> layoutDraftService.discardDraftPage(LIVE_PAGE, LIVE_NODE, USER));

    // Across all four calls nothing is written, created, removed or recorded.
    verify(pageLayoutService, never()).updatePageLayout(any(), any(), anyBoolean(), any());
    verify(navigationLayoutService, never()).createDraftNode(anyLong(), any());
    verify(coeditingService, never()).removeRevision(any(), any());
    verify(coeditingService, never()).setRevision(any(), any(), any());
  }

  /**
   * Discarding copies nothing to the live page; it creates a new draft node from the live node,
   * records its id as the revision and returns its page key.
   */
  @Test
  public void discardDraftPageReclonesTheLivePageAndRecordsTheNewDraft() throws Exception {
    ownDraftPage();
    NodeData recloned = node("home_draft_" + USER, DRAFT_PAGE);
    when(recloned.getId()).thenReturn(String.valueOf(DRAFT_NODE));
    when(navigationLayoutService.createDraftNode(LIVE_NODE, USER)).thenReturn(recloned);

    assertEquals(DRAFT_PAGE, layoutDraftService.discardDraftPage(LIVE_PAGE, LIVE_NODE, USER));
    verify(navigationLayoutService).createDraftNode(LIVE_NODE, USER);
    verify(coeditingService).setRevision(USER, navigationKey(), String.valueOf(DRAFT_NODE));
    verify(pageLayoutService, never()).updatePageLayout(any(), any(), anyBoolean(), any());
  }

  /**
   * The draft is created from the live key, then loaded by key to read its storage id; "draft_9"
   * yields the revision "9", recorded under the key for SITE_ID 5.
   */
  @Test
  public void createDraftSiteRecordsTheDraftIdAsTheUsersRevision() throws Exception {
    PortalConfig liveSite = new PortalConfig("portal", "test", "portal_" + SITE_ID);
    SiteKey draftKey = SiteKey.draft("portal_test_draft_" + USER);
    when(siteLayoutService.createDraftSite(SiteKey.portal("test"), USER)).thenReturn(draftKey);
    PortalConfig draftSite = new PortalConfig(PortalConfig.DRAFT,
                                              "portal_test_draft_" + USER,
                                              "draft_9");
    when(layoutService.getPortalConfig(draftKey)).thenReturn(draftSite);

    assertEquals(draftKey, layoutDraftService.createDraftSite(liveSite, USER));
    verify(coeditingService).setRevision(USER, new CoeditionObjectKey(SITE_TYPE, String.valueOf(SITE_ID)), "9");
  }

  /**
   * getSite with the user returns the draft, which is written over portal site test before the
   * site revision is removed.
   */
  @Test
  public void publishSiteWritesTheRevisionsDraftOverTheLiveSiteAndRemovesTheRevision() throws Exception {
    PortalConfig liveSite = new PortalConfig("portal", "test", "portal_" + SITE_ID);
    PortalConfig draftSite = draftSite("portal_test_draft_" + USER);
    when(siteLayoutService.getSite(draftSite.getSiteKey(), USER)).thenReturn(draftSite);

    layoutDraftService.publishSite(liveSite, USER);

    InOrder order = inOrder(siteLayoutService, coeditingService);
    order.verify(siteLayoutService).updateSiteLayout(SiteKey.portal("test"), draftSite, true, USER);
    order.verify(coeditingService).removeRevision(USER, new CoeditionObjectKey(SITE_TYPE, String.valueOf(SITE_ID)));
  }

  /**
   * The same keep-the-revision rule as for pages: a failed live write leaves the revision in
   * place.
   */
  @Test
  public void publishSiteFailingOnTheLiveWriteKeepsTheRevision() throws Exception {
    PortalConfig liveSite = new PortalConfig("portal", "test", "portal_" + SITE_ID);
    PortalConfig draftSite = draftSite("portal_test_draft_" + USER);
    when(siteLayoutService.getSite(draftSite.getSiteKey(), USER)).thenReturn(draftSite);
    doThrow(new IllegalStateException("storage")).when(siteLayoutService)
                                                 .updateSiteLayout(SiteKey.portal("test"),
                                                                   draftSite,
                                                                   true,
                                                                   USER);

    assertThrows(IllegalStateException.class, () -> layoutDraftService.publishSite(liveSite, USER));
    verify(coeditingService, never()).removeRevision(any(), any());
  }

  /**
   * Three stages: no revision, a revision naming another user's draft, and the user's own draft
   * that getSite refuses; only publish is called in the last stage.
   */
  @Test
  public void publishAndDiscardWithoutADraftOfTheUserWriteNothing() throws Exception {
    PortalConfig liveSite = new PortalConfig("portal", "test", "portal_" + SITE_ID);

    // No revision at all: this site has no draft of this user
    when(coeditingService.getRevision(any(), any())).thenReturn(null);
    assertThrows(ObjectNotFoundException.class, () -> layoutDraftService.publishSite(liveSite, USER));
    assertThrows(ObjectNotFoundException.class, () -> layoutDraftService.discardDraftSite(liveSite, USER));

    // A revision of this user, but naming the draft of another
    draftSite("portal_test_draft_bob");
    assertThrows(ObjectNotFoundException.class, () -> layoutDraftService.publishSite(liveSite, USER));
    assertThrows(ObjectNotFoundException.class, () -> layoutDraftService.discardDraftSite(liveSite, USER));

    // The site service refuses access to the draft
    PortalConfig ownDraft = draftSite("portal_test_draft_" + USER);
    // getSite is the access check for site drafts, and its exception must pass through unchanged.
    when(siteLayoutService.getSite(ownDraft.getSiteKey(), USER)).thenThrow(new IllegalAccessException("owner only"));
    assertThrows(IllegalAccessException.class, () -> layoutDraftService.publishSite(liveSite, USER));

    verify(siteLayoutService, never()).updateSiteLayout(any(), any(), anyBoolean(), any());
    verify(siteLayoutService, never()).createDraftSite(any(), any());
    verify(coeditingService, never()).removeRevision(any(), any());
    verify(coeditingService, never()).setRevision(any(), any(), any());
  }

  /**
   * Like page discard: a new draft is created from the live key and its storage id "draft_10"
   * yields the recorded revision "10".
   */
  @Test
  public void discardDraftSiteReclonesTheLiveSiteAndRecordsTheNewDraft() throws Exception {
    PortalConfig liveSite = new PortalConfig("portal", "test", "portal_" + SITE_ID);
    draftSite("portal_test_draft_" + USER);
    SiteKey newDraftKey = SiteKey.draft("portal_test_draft_" + USER);
    when(siteLayoutService.createDraftSite(SiteKey.portal("test"), USER)).thenReturn(newDraftKey);
    PortalConfig newDraft = new PortalConfig(PortalConfig.DRAFT,
                                             "portal_test_draft_" + USER,
                                             "draft_10");
    when(layoutService.getPortalConfig(newDraftKey)).thenReturn(newDraft);

    assertEquals(newDraftKey, layoutDraftService.discardDraftSite(liveSite, USER));
    verify(siteLayoutService).createDraftSite(SiteKey.portal("test"), USER);
    verify(coeditingService).setRevision(USER, new CoeditionObjectKey(SITE_TYPE, String.valueOf(SITE_ID)), "10");
  }

  /**
   * Stubs revision "9" for the site key, the live config for id 5 and the draft config for id 9
   * under the given name; calling it again replaces the earlier stubs.
   */
  private PortalConfig draftSite(String draftName) {
    revision(SITE_TYPE, String.valueOf(SITE_ID), "9");
    PortalConfig liveSite = new PortalConfig("portal", "test", "portal_" + SITE_ID);
    PortalConfig draftSite = new PortalConfig(PortalConfig.DRAFT, draftName, "draft_9");
    when(layoutService.getPortalConfig(SITE_ID)).thenReturn(liveSite);
    when(layoutService.getPortalConfig(9L)).thenReturn(draftSite);
    return draftSite;
  }

  /**
   * Draft nodes are recognised by the marker in their name; a null name reads as not a draft
   * rather than throwing.
   */
  @Test
  public void draftNodeIsRecognisedByItsMarker() {
    assertTrue(layoutDraftService.isDraftNode("home_draft_" + USER));
    assertFalse(layoutDraftService.isDraftNode("home"));
    assertFalse(layoutDraftService.isDraftNode(null));
  }

  /**
   * Full valid set-up of the user's page draft; edit rights and layout stubs are left to each
   * caller.
   */
  private void ownDraftPage() {
    revision(NAVIGATION_TYPE, String.valueOf(LIVE_NODE), String.valueOf(DRAFT_NODE));
    NodeData liveNode = node("home", LIVE_PAGE);
    NodeData draftNode = node("home_draft_" + USER, DRAFT_PAGE);
    when(navigationService.getNodeById(LIVE_NODE)).thenReturn(liveNode);
    when(navigationService.getNodeById(DRAFT_NODE)).thenReturn(draftNode);
    when(layoutService.getPage(DRAFT_PAGE)).thenReturn(new Page());
  }

  /**
   * Page revisions are keyed by navigation type and live node id, not by page key.
   */
  private CoeditionObjectKey navigationKey() {
    return new CoeditionObjectKey(NAVIGATION_TYPE, String.valueOf(LIVE_NODE));
  }

  /**
   * Stubs the lookup only for USER and this exact key; any other user or key gets null, which the
   * service reads as no draft.
   */
  private void revision(String objectType, String objectId, String value) {
    CoeditionObjectDraft draft = new CoeditionObjectDraft();
    draft.setRevision(value);
    when(coeditingService.getRevision(USER, new CoeditionObjectKey(objectType, objectId))).thenReturn(draft);
  }

  // lenient stubs: not every test reads every stubbed value
  private NodeData node(String name, PageKey pageRef) {
    // Only the name and the page reference in the state are stubbed; getId returns null unless a
    // test stubs it.
    NodeData nodeData = mock(NodeData.class);
    lenient().when(nodeData.getName()).thenReturn(name);
    lenient().when(nodeData.getState()).thenReturn(new NodeState.Builder().pageRef(pageRef).build());
    return nodeData;
  }

  /**
   * Tree node for findLiveNodeId, whose id is the string form of the given long; a null page
   * reference is allowed, as for the root.
   */
  private NodeContext<NodeContext<Object>> context(String name, PageKey pageRef, long id) {
    NodeContext<NodeContext<Object>> node = mock(NodeContext.class);
    lenient().when(node.getName()).thenReturn(name);
    lenient().when(node.getState()).thenReturn(new NodeState.Builder().pageRef(pageRef).build());
    lenient().when(node.getId()).thenReturn(String.valueOf(id));
    return node;
  }

  /**
   * Stubs the child count and positional get; a node never passed as parent keeps the mock default
   * count 0 and acts as a leaf.
   */
  @SafeVarargs
  private void children(NodeContext<NodeContext<Object>> parent, NodeContext<NodeContext<Object>>... children) {
    lenient().when(parent.getNodeCount()).thenReturn(children.length);
    for (int i = 0; i < children.length; i++) {
      // The <Object> witness lets a NodeContext<NodeContext<Object>> child be returned from get,
      // which is typed for the parent's element type.
      lenient().<Object> when(parent.get(i)).thenReturn(children[i]);
    }
  }

}
