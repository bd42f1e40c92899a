package io.melbetro.layout.service;

import io.melbetro.layout.constant.LayoutVersion;
import io.melbetro.layout.model.ApplicationDescription;
import io.melbetro.layout.model.ApplicationSettingsContext;
import io.melbetro.layout.model.CellDescription;
import io.melbetro.layout.model.DraftWindows;
import io.melbetro.layout.model.LayoutWrite;
import io.melbetro.layout.model.PageDescription;
import io.melbetro.layout.model.SiteContainerDescription;
import io.melbetro.layout.model.SiteDescription;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;

import org.apache.commons.lang3.StringUtils;
import org.exoplatform.commons.exception.ObjectNotFoundException;
import org.exoplatform.portal.config.model.Application;
import org.exoplatform.portal.config.model.ModelObject;
import org.exoplatform.portal.config.model.Page;
import org.exoplatform.portal.config.model.PortalConfig;
import org.exoplatform.portal.mop.SiteKey;
import org.exoplatform.portal.mop.page.PageKey;
import org.exoplatform.portal.mop.service.LayoutService;
import org.exoplatform.services.log.ExoLogger;
import org.exoplatform.services.log.Log;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Resolves the application windows a user asks about in a page or site layout, either the live one
 * or the user's draft copy. It also creates that draft copy and re-targets the windows onto it.
 */
@Service
public class ApplicationDraftService {

  public static final String                   PAGE_NOT_FOUND               = "does not exist: page";

  public static final String                   PAGE_NOT_ALLOWED             = "not allowed: page";

  public static final String                   DRAFT_NOT_FOUND              = "does not exist: draft";

  public static final String                   SITE_NOT_FOUND               = "does not exist: site";

  public static final String                   SITE_NOT_ALLOWED             = "not allowed: site";

  public static final String                   NODE_NOT_FOUND               = "does not exist: navigation item";

  public static final String                   NAVIGATION_NOT_ALLOWED       = "not allowed: navigation";

  public static final String                   APPLICATION_NOT_FOUND        = "does not exist: application";

  public static final String                   APPLICATION_ID_NOT_ACCEPTED  = "value is not accepted for application_id";

  /**
   * This is used both for a save refused as outdated and for a layout changed between the read and
   * the draft creation.
   */
  public static final String                   LAYOUT_OUTDATED              = "layout outdated, re-read it";

  /**
   * The %s receives the message of the failure that followed the draft creation.
   */
  public static final String                   DRAFT_CREATED_BEFORE_FAILURE = "draft created, read the layout again for its ids; %s";

  public static final String                   PAGE_LAYOUT_NOT_SAVED        = "could not be saved: page layout";

  public static final String                   SITE_LAYOUT_NOT_SAVED        = "could not be saved: site layout";

  /**
   * This is compared verbatim with the message of a failed save, next to the site counterpart.
   */
  public static final String                   PAGE_OUTDATED_MESSAGE        = "layout.pageOutdatedError";

  private static final Log                     LOG                          = ExoLogger.getLogger(ApplicationDraftService.class);

  @Autowired
  private LayoutService                        layoutService;

  @Autowired
  private LayoutAclService                     aclService;

  @Autowired
  private SiteLayoutService                    siteLayoutService;

  @Autowired
  private PageLayoutService                    pageLayoutService;

  @Autowired
  private LayoutDescriptionService             layoutDescriptionService;

  @Autowired
  private LayoutDraftService                   layoutDraftService;

  @Autowired
  private ApplicationSettingsService           applicationSettingsService;

  /**
   * Reads which layout a page's applications live in — the page's own layout,
   * or its draft copy once one exists — and in which order they stand there,
   * rejecting every identifier the page does not show.
   *
   * @param  pageKey                 the page
   * @param  pageRef                 the page reference used to describe the
   *                                 page
   * @param  applicationIds          the applications, in the order they will be
   *                                 reported back
   * @param  username                the editing user
   * @return                         the windows resolved in the layout they live
   *                                 in
   * @throws ObjectNotFoundException when the page, its navigation item, its
   *                                 draft or an application does not exist
   * @throws IllegalAccessException  when the page may not be edited or read
   */
  public DraftWindows resolvePage(PageKey pageKey,
                                  String pageRef,
                                  List<String> applicationIds,
                                  String username) throws ObjectNotFoundException, IllegalAccessException { // NOSONAR
    // A draft node name or a missing page is refused as not found before the edit right is
    // checked.
    readEditablePage(pageKey, username);
    long liveNodeId = requireLiveNodeId(pageKey, username);
    // This is null while the user has no draft here. Drafts are looked up per user by the live
    // navigation item, not by the page key.
    PageKey draftPageKey = layoutDraftService.getDraftPageKey(liveNodeId, username);
    boolean createDraft = draftPageKey == null;
    PageKey readPageKey = createDraft ? pageKey : draftPageKey;
    ModelObject visible;
    try {
      // Failures are renamed so that a missing draft is told apart from a missing page.
      visible = pageLayoutService.getPageLayout(readPageKey, username);
    } catch (ObjectNotFoundException e) {
      throw new ObjectNotFoundException(createDraft ? PAGE_NOT_FOUND : DRAFT_NOT_FOUND);
    } catch (IllegalAccessException e) {
      throw new IllegalAccessException(PAGE_NOT_ALLOWED);
    }
    // This is the unfiltered stored page, which the windows are taken from. The filtered read
    // above only decides which ids the user may address.
    Page stored = pageLayoutService.getPageLayout(readPageKey);
    if (stored == null) {
      throw new ObjectNotFoundException(createDraft ? PAGE_NOT_FOUND : DRAFT_NOT_FOUND);
    }
    // Only the identifiers the page description shows to the user are
    // resolved in the stored layout.
    PageDescription read = layoutDescriptionService.toPageDescription(visible, pageRef, LayoutVersion.PUBLISHED);
    List<Application> windows = resolveWindows(applicationIds,
                                               pageApplicationIds(read),
                                               pageContainerIds(read),
                                               stored);
    // The live page's reference is passed even when the windows are read from its draft.
    String livePageReference = pageKey.format();
    // The last flag tells the context whether the windows already sit in a draft; readPageKey is
    // the draft's key in that case.
    List<ApplicationSettingsContext> contexts =
                                              windows.stream().map(w -> applicationSettingsService.newContext(w,
                                                                                                              readPageKey,
                                                                                                              pageKey.getSite(),
                                                                                                              pageKey.getSite(),
                                                                                                              livePageReference,
                                                                                                              !createDraft,
                                                                                                              username)).toList();
    // The site fields stay null for a page resolution.
    return new DraftWindows(pageKey,
                            liveNodeId,
                            draftPageKey,
                            null,
                            null,
                            null,
                            stored,
                            windows,
                            contexts);
  }

  /**
   * Reads which layout a site's applications live in — the live site's layout,
   * or its draft copy once one exists — and in which order they stand there,
   * rejecting every identifier the site does not show.
   *
   * @param  siteId                  the live site
   * @param  applicationIds          the applications, in the order they will be
   *                                 reported back
   * @param  username                the editing user
   * @return                         the windows resolved in the layout they live
   *                                 in
   * @throws ObjectNotFoundException when the site or an application does not
   *                                 exist
   * @throws IllegalAccessException  when the site may not be edited
   */
  public DraftWindows resolveSite(long siteId,
                                  List<String> applicationIds,
                                  String username) throws ObjectNotFoundException, IllegalAccessException { // NOSONAR
    PortalConfig site = readEditableSite(siteId, username);
    // An unreadable draft counts as none, so the live site is used.
    PortalConfig draftSite = readDraftSite(siteId, username);
    boolean createDraft = draftSite == null;
    PortalConfig stored = createDraft ? site : draftSite;
    // The stored copy's layout is read again by key, then filtered for the user.
    ModelObject storedLayout = layoutService.getPortalConfig(stored.getSiteKey()).getPortalLayout();
    // Only the parts of the layout the user may access are described
    ModelObject visible = layoutDescriptionService.filterAccessible(storedLayout, username);
    // The description is built on the live site, but with the layout of whichever copy is stored.
    // Its ids are therefore those of that copy.
    SiteDescription read = layoutDescriptionService.toSiteDescription(site, visible, null, null, false);
    List<Application> windows = resolveWindows(applicationIds,
                                               siteApplicationIds(read),
                                               siteContainerIds(read),
                                               stored.getPortalLayout());
    // The settings are read under the live site's home page
    String homePageReference = applicationSettingsService.getSiteHomePageReference(site.getSiteKey());
    // The windows live under the stored copy's key, while the settings go by the live site's key.
    List<ApplicationSettingsContext> contexts =
                                              windows.stream().map(w -> applicationSettingsService.newContext(w,
                                                                                                              null,
                                                                                                              stored.getSiteKey(),
                                                                                                              site.getSiteKey(),
                                                                                                              homePageReference,
                                                                                                              !createDraft,
                                                                                                              username)).toList();
    return new DraftWindows(null,
                            null,
                            null,
                            site,
                            draftSite,
                            homePageReference,
                            stored.getPortalLayout(),
                            windows,
                            contexts);
  }

  /**
   * Creates the draft copy backing a resolved layout and re-resolves each
   * resolved application on its counterpart in the copy, by position. The
   * copy's application identifiers are read from the copy itself, never
   * predicted.
   *
   * @param  resolution              the layout resolved by
   *                                 {@link #resolvePage(PageKey, String, List, String)}
   *                                 or {@link #resolveSite(long, List, String)}
   * @param  username                the editing user
   * @return                         the contexts re-resolved against the draft
   *                                 windows, in order
   * @throws ObjectNotFoundException with {@code PAGE_NOT_FOUND} or
   *                                 {@code SITE_NOT_FOUND} when the source
   *                                 layout does not exist
   * @throws IllegalAccessException  when the draft creation is not permitted
   */
  public List<ApplicationSettingsContext> createDraft(DraftWindows resolution,
                                                      String username) throws ObjectNotFoundException, IllegalAccessException { // NOSONAR
    if (resolution.isPage()) {
      PageKey pageKey = resolution.livePageKey();
      PageKey draftPageKey;
      try {
        // Checked failures are caught first. Any other runtime failure is treated as a failed
        // save. No draft exists yet, so the message does not tell the caller to re-read.
        draftPageKey = layoutDraftService.createDraftPage(resolution.liveNodeId(), username);
      } catch (ObjectNotFoundException e) {
        throw new ObjectNotFoundException(PAGE_NOT_FOUND);
      } catch (IllegalAccessException e) {
        // A refused page draft is reported against the navigation, since page drafts are created
        // per navigation item.
        throw new IllegalAccessException(NAVIGATION_NOT_ALLOWED);
      } catch (RuntimeException e) {
        throw translateWriteFailure(e, pageKey, username, PAGE_LAYOUT_NOT_SAVED);
      }
      String livePageReference = pageKey.format();
      // From here on the draft exists, so every failure goes through onCreatedDraft and tells the
      // caller to re-read the layout. The live page is read again after the draft creation to
      // detect a concurrent change.
      return onCreatedDraft(() -> toDraftContexts(resolution.windows(),
                                                  resolution.storedLayout(),
                                                  pageLayoutService.getPageLayout(pageKey),
                                                  pageLayoutService.getPageLayout(draftPageKey),
                                                  w -> applicationSettingsService.newContext(w,
                                                                                             draftPageKey,
                                                                                             pageKey.getSite(),
                                                                                             pageKey.getSite(),
                                                                                             livePageReference,
                                                                                             true,
                                                                                             username)));
    }
    PortalConfig site = resolution.liveSite();
    SiteKey draftSiteKey;
    try {
      // The site draft is created from the live site held by the resolution.
      draftSiteKey = layoutDraftService.createDraftSite(site, username);
    } catch (ObjectNotFoundException e) {
      throw new ObjectNotFoundException(SITE_NOT_FOUND);
    } catch (IllegalAccessException e) {
      throw new IllegalAccessException(SITE_NOT_ALLOWED);
    } catch (RuntimeException e) {
      throw translateWriteFailure(e, site.getSiteKey(), username, SITE_LAYOUT_NOT_SAVED);
    }
    String homePageReference = resolution.homePageReference();
    // The live site layout is read again after the draft creation to detect a concurrent change.
    return onCreatedDraft(() -> toDraftContexts(resolution.windows(),
                                                resolution.storedLayout(),
                                                layoutService.getPortalConfig(site.getSiteKey()).getPortalLayout(),
                                                layoutService.getPortalConfig(draftSiteKey).getPortalLayout(),
                                                w -> applicationSettingsService.newContext(w,
                                                                                           null,
                                                                                           draftSiteKey,
                                                                                           site.getSiteKey(),
                                                                                           homePageReference,
                                                                                           true,
                                                                                           username)));
  }

  /**
   * Runs an operation on a draft that was just created. Any failure is
   * reported as an {@link IllegalStateException} telling that the draft was
   * created and the layout has to be read again.
   *
   * @param  <T>                 the result type
   * @param  write               the operation on the draft
   * @return                     the operation's result
   */
  public <T> T onCreatedDraft(LayoutWrite<T> write) {
    try {
      // The whole result must be computed inside run, or failures escape the wrapping. The
      // terminal toList in toDraftContexts makes every check run here.
      return write.run();
    } catch (ObjectNotFoundException | IllegalAccessException | IllegalArgumentException | IllegalStateException e) {
      throw new IllegalStateException(String.format(DRAFT_CREATED_BEFORE_FAILURE, e.getMessage()), e);
    } catch (RuntimeException e) {
      LOG.warn("Write on the draft just created failed", e);
      throw new IllegalStateException(String.format(DRAFT_CREATED_BEFORE_FAILURE, "could not be saved: application"), e);
    }
  }

  /**
   * Translates a failure of saving a layout: an outdated layout is reported as
   * such, every other failure is logged and replaced by the given refusal.
   *
   * @param  e                   the failure
   * @param  layoutKey           the layout being saved, as logged
   * @param  username            the editing user
   * @param  refusal             the message to carry when the layout is not
   *                             outdated
   * @return                     the failure to throw
   */
  public RuntimeException translateWriteFailure(RuntimeException e, Object layoutKey, String username, String refusal) {
    // The match is on the exact message text. A null or differently worded message falls through
    // to the refusal.
    if (StringUtils.equals(e.getMessage(), "layout.siteOutdatedError")
        || StringUtils.equals(e.getMessage(), PAGE_OUTDATED_MESSAGE)) {
      // An outdated layout is not logged.
      return new IllegalStateException(LAYOUT_OUTDATED);
    }
    LOG.warn("Layout {} could not be written by {}", layoutKey, username, e);
    // This is returned, not thrown; every caller throws it.
    return new IllegalStateException(refusal);
  }

  /**
   * Reads an editable page, a draft node resolving to none.
   *
   * @param  pageKey                 the page
   * @param  username                the editing user
   * @return                         the page
   * @throws ObjectNotFoundException when the page is none or a draft node
   * @throws IllegalAccessException  when editing is not allowed
   */
  public Page readEditablePage(PageKey pageKey,
                               String username) throws ObjectNotFoundException, IllegalAccessException {
    // Draft nodes are not looked up at all, so they look like missing pages.
    Page page = layoutDraftService.isDraftNode(pageKey.getName()) ? null : layoutService.getPage(pageKey);
    if (page == null) {
      throw new ObjectNotFoundException(PAGE_NOT_FOUND);
    }
    if (!aclService.canEditPage(pageKey, username)) {
      throw new IllegalAccessException(PAGE_NOT_ALLOWED);
    }
    return page;
  }

  /**
   * Reads the navigation item a page is published under, which the drafts of
   * that page are looked up by.
   *
   * @param  pageKey                 the page
   * @param  username                the editing user
   * @return                         the navigation item identifier
   * @throws ObjectNotFoundException when the page is published under none
   */
  public long requireLiveNodeId(PageKey pageKey, String username) throws ObjectNotFoundException {
    // This is null when the page is published under no navigation item; the check guards the
    // unboxing.
    Long liveNodeId = layoutDraftService.findLiveNodeId(pageKey, username);
    if (liveNodeId == null) {
      throw new ObjectNotFoundException(NODE_NOT_FOUND);
    }
    return liveNodeId;
  }

  /**
   * Reads an editable site, a draft site resolving to none.
   *
   * @param  siteId                  the site
   * @param  username                the editing user
   * @return                         the site
   * @throws ObjectNotFoundException when the site does not exist or is a draft
   * @throws IllegalAccessException  when editing is not allowed
   */
  public PortalConfig readEditableSite(long siteId, String username) throws ObjectNotFoundException, IllegalAccessException { // NOSONAR
    PortalConfig site;
    try {
      site = siteLayoutService.getSite(siteId, username);
    } catch (ObjectNotFoundException e) {
      throw new ObjectNotFoundException(SITE_NOT_FOUND);
    } catch (IllegalAccessException e) {
      throw new IllegalAccessException(SITE_NOT_ALLOWED);
    }
    // The type is compared ignoring case. A draft site is reported as missing, so a draft is never
    // edited as a live site.
    if (StringUtils.equalsIgnoreCase(site.getType(), PortalConfig.DRAFT)) {
      throw new ObjectNotFoundException(SITE_NOT_FOUND);
    }
    // getSite succeeding only shows the site can be read; editing is checked separately.
    if (!aclService.canEditSite(site.getSiteKey(), username)) {
      throw new IllegalAccessException(SITE_NOT_ALLOWED);
    }
    return site;
  }

  /**
   * Reads the draft copy backing a site, when one exists and its author may
   * read it.
   *
   * @param  siteId              the site
   * @param  username            the editing user
   * @return                     the draft copy, or {@code null}
   */
  public PortalConfig readDraftSite(long siteId, String username) {
    // This is null when the user has no draft of this site.
    SiteKey draftSiteKey = layoutDraftService.getDraftSiteKey(siteId, username);
    if (draftSiteKey == null) {
      return null;
    }
    try {
      // A vanished or unreadable draft is treated as absent.
      return siteLayoutService.getSite(draftSiteKey, username);
    } catch (ObjectNotFoundException | IllegalAccessException e) {
      // no readable draft: the live site is used instead
      return null;
    }
  }

  /**
   * Resolves each application identifier in the given layout, in order. An
   * identifier naming a container is rejected, and one the read description
   * does not show as a window, or that the layout does not hold, is reported
   * as missing.
   *
   * @param  applicationIds          the requested identifiers
   * @param  applicationIdsOfRead    the identifiers for which the read
   *                                 description shows a window
   * @param  containerIdsOfRead      the identifiers for which the read
   *                                 description shows a container
   * @param  layout                  the layout the windows are read from
   * @return                         the windows, in the order of the
   *                                 identifiers
   * @throws ObjectNotFoundException when no window is found for an identifier
   */
  private List<Application> resolveWindows(List<String> applicationIds,
                                           Set<String> applicationIdsOfRead,
                                           Set<String> containerIdsOfRead,
                                           ModelObject layout) throws ObjectNotFoundException {
    List<Application> windows = new ArrayList<>();
    for (String applicationId : applicationIds) {
      // Containers are checked before windows, so a section, cell, container or column id gives
      // IllegalArgumentException rather than not-found.
      if (containerIdsOfRead.contains(applicationId)) {
        throw new IllegalArgumentException(APPLICATION_ID_NOT_ACCEPTED);
      }
      // An id the description does not show is reported missing even when the stored layout holds
      // it. This keeps windows hidden from the user out of reach. A null path from pathOf is
      // reported the same way.
      List<Integer> path = applicationIdsOfRead.contains(applicationId)
                                                                        ? applicationSettingsService.pathOf(layout,
                                                                                                            applicationId)
                                                                        : null;
      if (path == null) {
        throw new ObjectNotFoundException(APPLICATION_NOT_FOUND);
      }
      // Ids are not deduplicated: a repeated id yields the same window twice. An empty request
      // yields an empty list.
      windows.add(applicationSettingsService.atPath(layout, path));
    }
    return windows;
  }

  /**
   * Builds the contexts on the draft windows found at the live windows' paths,
   * checking that the live window is unchanged after the draft creation, that
   * the draft window is stored and that both share the same state identifier.
   *
   * @param  liveWindows          the windows resolved on the live layout, in
   *                              order
   * @param  liveLayout           the live layout as read
   * @param  liveLayoutAfterClone the live layout after its draft creation
   * @param  draftLayout          the draft layout
   * @param  context              builds the settings context on a draft window
   * @return                      the contexts, in order
   */
  private List<ApplicationSettingsContext> toDraftContexts(List<Application> liveWindows,
                                                           ModelObject liveLayout,
                                                           ModelObject liveLayoutAfterClone,
                                                           ModelObject draftLayout,
                                                           Function<Application, ApplicationSettingsContext> context) { // NOSONAR
    return liveWindows.stream().map(window -> {
      // The path is recomputed from the live layout by storage identifier, and the same path is
      // then read in the draft. This relies on the draft copy keeping every window at the position
      // it had in the live layout.
      List<Integer> path = applicationSettingsService.pathOf(liveLayout, window.getStorageId());
      Application liveWindowAfterClone = liveLayoutAfterClone == null ? null : applicationSettingsService.atPath(liveLayoutAfterClone,
                                                                                                                 path);
      Application draftWindow = draftLayout == null ? null : applicationSettingsService.atPath(draftLayout, path);
      // Any mismatch means the layout changed between the read and the draft creation. The live
      // window moved or vanished, the draft window is missing or has a non-numeric (or null)
      // storage id, or the two windows no longer share a state id.
      if (liveWindowAfterClone == null
          || !StringUtils.equals(liveWindowAfterClone.getStorageId(), window.getStorageId())
          || draftWindow == null
          || !StringUtils.isNumeric(draftWindow.getStorageId())
          || !StringUtils.equals(layoutService.getId(draftWindow.getState()), layoutService.getId(window.getState()))) {
        // the layout changed between the read and the draft creation
        throw new IllegalStateException(LAYOUT_OUTDATED);
      }
      // The contexts keep the order of the live windows.
      return context.apply(draftWindow);
    }).toList();
  }

  /**
   * The identifiers for which the page read shows a window.
   *
   * @param  page                the page as read
   * @return                     the identifiers
   */
  private Set<String> pageApplicationIds(PageDescription page) {
    Set<String> ids = new HashSet<>();
    page.sections().forEach(section -> {
      // Column content and cells are both optional, and cells holding no application are skipped.
      if (section.columnsContent() != null) {
        section.columnsContent().forEach(column -> column.forEach(a -> ids.add(a.applicationId())));
      }
      if (section.cells() != null) {
        section.cells().stream().map(CellDescription::application).filter(Objects::nonNull).forEach(a -> ids.add(a.applicationId()));
      }
    });
    return ids;
  }

  /**
   * The identifiers for which the page read shows a container: its sections
   * and their cells.
   *
   * @param  page                the page as read
   * @return                     the identifiers
   */
  private Set<String> pageContainerIds(PageDescription page) {
    Set<String> ids = new HashSet<>();
    page.sections().forEach(section -> {
      // Section and cell ids count as containers, so they are refused as application ids.
      ids.add(section.sectionId());
      if (section.cells() != null) {
        section.cells().forEach(cell -> ids.add(cell.cellId()));
      }
    });
    return ids;
  }

  /**
   * The identifiers for which the site read shows a window.
   *
   * @param  site                the site as read
   * @return                     the identifiers
   */
  private Set<String> siteApplicationIds(SiteDescription site) {
    Set<String> ids = new HashSet<>();
    // The container order does not matter here, since the ids land in a set.
    siteContainers(site).forEach(container -> siteApplications(container).stream()
                                                                         .map(ApplicationDescription::applicationId)
                                                                         .forEach(ids::add));
    return ids;
  }

  /**
   * The identifiers for which the site read shows a container: its containers
   * and their columns.
   *
   * @param  site                the site as read
   * @return                     the identifiers
   */
  private Set<String> siteContainerIds(SiteDescription site) {
    Set<String> ids = new HashSet<>();
    siteContainers(site).forEach(container -> {
      ids.add(container.containerId());
      if (container.columns() != null) {
        container.columns().forEach(column -> ids.add(column.columnId()));
      }
    });
    return ids;
  }

  /**
   * The windows sitting in a container, directly or in its columns.
   *
   * @param  container           the container
   * @return                     the windows
   */
  private List<ApplicationDescription> siteApplications(SiteContainerDescription container) {
    List<ApplicationDescription> applications = new ArrayList<>();
    // Direct applications may be absent. A column's application list is added without a null
    // check.
    if (container.applications() != null) {
      applications.addAll(container.applications());
    }
    if (container.columns() != null) {
      container.columns().forEach(column -> applications.addAll(column.applications()));
    }
    return applications;
  }

  /**
   * The containers a site read describes: the sidebars, then the top bars,
   * then the bottom bars.
   *
   * @param  site                the site as read
   * @return                     the containers
   */
  private List<SiteContainerDescription> siteContainers(SiteDescription site) {
    List<SiteContainerDescription> containers = new ArrayList<>();
    if (site.leftSidebar() != null) {
      containers.add(site.leftSidebar());
    }
    if (site.rightSidebar() != null) {
      containers.add(site.rightSidebar());
    }
    // Only the sidebars may be absent; the top and bottom bar lists are added as they are.
    containers.addAll(site.topbars());
    containers.addAll(site.bottomBars());
    return containers;
  }

}
