package io.melbetro.layout.service;

import static io.melbetro.layout.service.LayoutDraftService.DRAFT_NAME_MARKER;

import io.melbetro.layout.model.NodeLabel;
import io.melbetro.layout.model.PermissionUpdateModel;
import io.melbetro.layout.model.PortletInstanceContext;
import io.melbetro.layout.model.PortletInstancePreference;
import io.melbetro.layout.model.SiteCreateModel;
import io.melbetro.layout.model.SitePropertiesUpdate;
import io.melbetro.layout.util.LayoutStorageValidator;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.exoplatform.commons.ObjectAlreadyExistsException;
import org.exoplatform.commons.exception.ObjectNotFoundException;
import org.exoplatform.portal.config.UserACL;
import org.exoplatform.portal.config.model.Application;
import org.exoplatform.portal.config.model.Container;
import org.exoplatform.portal.config.model.Page;
import org.exoplatform.portal.config.model.PortalConfig;
import org.exoplatform.portal.mop.SiteKey;
import org.exoplatform.portal.mop.SiteType;
import org.exoplatform.portal.mop.navigation.NodeContext;
import org.exoplatform.portal.mop.navigation.NodeData;
import org.exoplatform.portal.mop.navigation.NodeState;
import org.exoplatform.portal.mop.page.PageContext;
import org.exoplatform.portal.mop.page.PageKey;
import org.exoplatform.portal.mop.page.PageState;
import org.exoplatform.portal.mop.service.LayoutService;
import org.exoplatform.portal.mop.service.NavigationService;
import org.exoplatform.portal.pom.spi.portlet.Portlet;
import org.exoplatform.portal.pom.spi.portlet.Preference;
import org.exoplatform.services.log.ExoLogger;
import org.exoplatform.services.log.Log;
import org.exoplatform.services.resources.LocaleConfig;
import org.exoplatform.services.resources.LocaleConfigService;
import org.exoplatform.social.attachment.AttachmentService;
import org.exoplatform.social.attachment.model.FileAttachmentObject;
import org.exoplatform.social.attachment.model.FileAttachmentResourceList;
import org.exoplatform.social.attachment.model.ObjectAttachmentOperationReport;
import org.exoplatform.social.core.identity.model.Identity;
import org.exoplatform.social.core.manager.IdentityManager;
import org.exoplatform.upload.UploadService;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Reads, creates, updates and deletes sites, their layout and their drafts,
 * checking the user's rights on each of them. A draft site is visible to its
 * owner only, the user whose name ends its name.
 */
@Service
public class SiteLayoutService {

  /**
   * Property of a draft site holding the id of its live site.
   */
  private static final String                 DRAFT_OF_PROPERTY          = "draftOf";

  /**
   * Object type under which the banner file of a site is attached, the object id being the site id.
   */
  private static final String                 BANNER_OBJECT_TYPE         = "siteBanner";

  private static final String                 SITE_NOT_FOUND_MESSAGE     = "Site with id %s doesn't exist";

  private static final String                 SITE_KEY_NOT_FOUND_MESSAGE = "Site %s doesn't exist";

  private static final String                 BANNER_NOT_SAVED_MESSAGE   = "Error while saving site image file";

  private static final String                 UPLOAD_NOT_FOUND_MESSAGE   = "Can't find uploaded resource with id : %s";

  /**
   * Access permission of a created site when neither the call nor the template gives one.
   */
  private static final String                 DEFAULT_ACCESS_PERMISSION  = "Everyone";

  private static final PortletInstanceContext DRAFT_CONTEXT              = new PortletInstanceContext(false,
                                                                                                      Map.of("draft", "true"));

  private static final PortletInstanceContext COPY_CONTEXT               = new PortletInstanceContext(false, Map.of());

  private static final int                    SITE_NAME_PAGE             = 200;

  private static final Log                    LOG                        = ExoLogger.getLogger(SiteLayoutService.class);

  @Autowired
  private LayoutService                       layoutService;

  @Autowired
  private NavigationService                   navigationService;

  @Autowired
  private LayoutAclService                    aclService;

  @Autowired
  private PortletInstanceService              portletInstanceService;

  @Autowired
  private UserACL                             userAcl;

  @Autowired
  private LocaleConfigService                 localeConfigService;

  @Autowired
  private UploadService                       uploadService;

  @Autowired
  private AttachmentService                   attachmentService;

  @Autowired
  private IdentityManager                     identityManager;

  public PortalConfig getSite(long siteId, String username) throws ObjectNotFoundException, IllegalAccessException {
    return checkViewable(layoutService.getPortalConfig(siteId), String.format(SITE_NOT_FOUND_MESSAGE, siteId), username);
  }

  public PortalConfig getSite(SiteKey siteKey, String username) throws ObjectNotFoundException, IllegalAccessException {
    return checkViewable(layoutService.getPortalConfig(siteKey), String.format(SITE_KEY_NOT_FOUND_MESSAGE, siteKey), username);
  }

  /**
   * The site label by language. Sites hold a single label, which is given
   * under the default language.
   */
  public NodeLabel getSiteLabels(long siteId, String username) throws ObjectNotFoundException, IllegalAccessException {
    return toNodeLabel(getSite(siteId, username).getLabel());
  }

  /**
   * The site description by language. Sites hold a single description, which
   * is given under the default language.
   */
  public NodeLabel getSiteDescriptions(long siteId, String username) throws ObjectNotFoundException, IllegalAccessException {
    return toNodeLabel(getSite(siteId, username).getDescription());
  }

  /**
   * Creates a site from the template site of id {@code model.getSiteId()}: its
   * layout, pages and navigation are copied into a new site holding the
   * properties of {@code model.getPortalConfig()}. A template site that no
   * longer exists throws an {@link ObjectNotFoundException}, even though it is
   * not declared.
   */
  public PortalConfig createSite(SiteCreateModel model, String username) throws IllegalAccessException,
                                                                         ObjectAlreadyExistsException {
    if (!aclService.canAddSite(username)) {
      throw new IllegalAccessException(String.format("User %s may not create sites", username));
    }
    PortalConfig site = model.getPortalConfig();
    SiteKey siteKey = site.getSiteKey();
    if (layoutService.getPortalConfig(siteKey) != null) {
      throw new ObjectAlreadyExistsException(String.format("Site %s already exists", siteKey));
    }
    PortalConfig template = layoutService.getPortalConfig(model.getSiteId());
    if (template == null) {
      throw sneakyThrow(new ObjectNotFoundException(String.format(SITE_NOT_FOUND_MESSAGE, model.getSiteId())));
    }
    String bannerUploadId = StringUtils.trimToNull(site.getBannerUploadId());

    // The banner is attached once the site has an id, so the site is created without it first.
    site.setStorageId(null);
    site.setBannerUploadId(null);
    site.setBannerFileId(0);
    // Permissions not given are those of the template, else everyone's access and the
    // administrators' edit.
    if (site.getAccessPermissions() == null) {
      String[] templateAccess = template.getAccessPermissions();
      site.setAccessPermissions(templateAccess == null || templateAccess.length == 0 ? new String[] { DEFAULT_ACCESS_PERMISSION }
                                                                                     : templateAccess);
    }
    if (site.getEditPermission() == null) {
      site.setEditPermission(StringUtils.defaultIfBlank(template.getEditPermission(), defaultEditPermission()));
    }
    Container layout = template.getPortalLayout();
    PageLayoutService.prepareCopy(layout, portletInstanceService, COPY_CONTEXT);
    site.setPortalLayout(layout);
    layoutService.create(site);
    try {
      copyPages(template.getSiteKey(), siteKey);
      copyNavigation(template.getSiteKey(), siteKey);
      if (bannerUploadId != null) {
        PortalConfig created = layoutService.getPortalConfig(siteKey);
        created.setBannerFileId(saveBanner(created.getId(), bannerUploadId, username));
        layoutService.save(created);
      }
    } catch (RuntimeException e) {
      // A half created site would hold its name, so it is removed before reporting the failure.
      try {
        removeSite(layoutService.getPortalConfig(siteKey));
      } catch (RuntimeException removal) {
        e.addSuppressed(removal);
      }
      throw e;
    }
    return layoutService.getPortalConfig(siteKey);
  }

  /**
   * Updates the properties and permissions of a site. Every null value leaves
   * the stored one unchanged, an empty description clears it.
   */
  public void updateSiteAndPermissions(SiteKey siteKey,
                                       SitePropertiesUpdate properties,
                                       PermissionUpdateModel permissions,
                                       String username) throws ObjectNotFoundException, IllegalAccessException {
    PortalConfig site = checkEditable(layoutService.getPortalConfig(siteKey), siteKey, username);
    if (properties != null) {
      if (properties.label() != null) {
        site.setLabel(properties.label());
      }
      if (properties.description() != null) {
        site.setDescription(StringUtils.trimToNull(properties.description()));
      }
      if (properties.icon() != null) {
        site.setIcon(properties.icon());
      }
      if (properties.displayed() != null) {
        site.setDisplayed(properties.displayed());
      }
      if (Boolean.TRUE.equals(properties.removeBanner())) {
        removeBanner(site);
      }
      if (StringUtils.isNotBlank(properties.bannerUploadId())) {
        // Saving the new banner replaces the file attached before.
        site.setBannerUploadId(null);
        site.setBannerFileId(saveBanner(site.getId(), properties.bannerUploadId().trim(), username));
      }
    }
    if (permissions != null) {
      if (permissions.getAccessPermissions() != null) {
        site.setAccessPermissions(permissions.getAccessPermissions().toArray(new String[0]));
      }
      if (permissions.getEditPermission() != null) {
        site.setEditPermission(permissions.getEditPermission());
      }
    }
    layoutService.save(site);
  }

  /**
   * Deletes a site with its pages, its navigation and its banner.
   */
  public void deleteSite(SiteKey siteKey, String username) throws ObjectNotFoundException, IllegalAccessException {
    removeSite(checkEditable(layoutService.getPortalConfig(siteKey), siteKey, username));
  }

  /**
   * Creates the user's draft of a live site, replacing the one the user held:
   * a copy of the live site whose windows are new windows with the content and
   * preferences of the live ones, at the same positions.
   */
  public SiteKey createDraftSite(SiteKey liveSiteKey, String username) throws ObjectNotFoundException,
                                                                       IllegalAccessException {
    PortalConfig liveSite = checkEditable(layoutService.getPortalConfig(liveSiteKey), liveSiteKey, username);
    String draftName = liveSite.getType() + "_" + liveSite.getName() + DRAFT_NAME_MARKER + username;
    SiteKey draftSiteKey = SiteKey.draft(draftName);
    PortalConfig previousDraft = layoutService.getPortalConfig(draftSiteKey);
    if (previousDraft != null) {
      layoutService.remove(previousDraft);
    }
    PortalConfig draftSite = new PortalConfig(PortalConfig.DRAFT, draftName);
    draftSite.setLabel(liveSite.getLabel());
    draftSite.setDescription(liveSite.getDescription());
    draftSite.setIcon(liveSite.getIcon());
    draftSite.setDisplayed(liveSite.isDisplayed());
    draftSite.setDisplayOrder(liveSite.getDisplayOrder());
    draftSite.setAccessPermissions(liveSite.getAccessPermissions());
    draftSite.setEditPermission(liveSite.getEditPermission());
    if (liveSite.getProperties() != null) {
      liveSite.getProperties().forEach(draftSite::setProperty);
    }
    draftSite.setProperty(DRAFT_OF_PROPERTY, String.valueOf(liveSite.getId()));
    Container layout = liveSite.getPortalLayout();
    PageLayoutService.prepareCopy(layout, portletInstanceService, DRAFT_CONTEXT);
    draftSite.setPortalLayout(layout);
    layoutService.create(draftSite);
    return draftSiteKey;
  }

  /**
   * Writes the layout of the given site over the layout of the target site,
   * which keeps its other properties. Without publishing, the layout may only
   * hold elements of the target. When publishing a draft, its windows are
   * copied as new windows of the target.
   */
  public void updateSiteLayout(SiteKey siteKey,
                               PortalConfig site,
                               boolean publish,
                               String username) throws ObjectNotFoundException, IllegalAccessException {
    PortalConfig stored = checkEditable(layoutService.getPortalConfig(siteKey), siteKey, username);
    Container layout = site == null ? null : site.getPortalLayout();
    if (layout == null) {
      throw new IllegalStateException("No site layout to write");
    }
    if (publish) {
      PageLayoutService.prepareCopy(layout, portletInstanceService, COPY_CONTEXT);
    } else {
      Container storedLayout = stored.getPortalLayout();
      LayoutStorageValidator.validateHeldStorageIds(storedLayout == null ? List.of() : List.of(storedLayout),
                                                    List.of(layout),
                                                    "layout.siteOutdatedError");
    }
    stored.setPortalLayout(layout);
    layoutService.save(stored);
  }

  /**
   * Writes preferences of a window of the site layout. With merge, the given
   * preferences are written over the stored ones and a null value removes one;
   * otherwise they replace the stored ones.
   */
  public void updateSiteApplicationPreferences(SiteKey siteKey,
                                               long applicationId,
                                               List<PortletInstancePreference> preferences,
                                               String username,
                                               boolean merge) throws IllegalAccessException, ObjectNotFoundException {
    PortalConfig site = checkEditable(layoutService.getPortalConfig(siteKey), siteKey, username);
    Application window = PageLayoutService.findWindow(site.getPortalLayout(), String.valueOf(applicationId));
    if (window == null) {
      throw new ObjectNotFoundException(String.format("Application with id %s doesn't exist in site %s", applicationId, siteKey));
    }
    layoutService.save(window.getState(), mergePreferences(merge ? layoutService.load(window.getState()) : null, preferences));
  }

  /**
   * Deletes every draft site of a user, e.g. when the user is deleted.
   */
  public void deleteUserDraftSites(String username) {
    if (StringUtils.isBlank(username)) {
      return;
    }
    String suffix = DRAFT_NAME_MARKER + username;
    List<String> draftNames = new ArrayList<>();
    int offset = 0;
    List<String> names;
    // All names are read before any removal, so that removals do not shift the pages.
    do {
      names = layoutService.getSiteNames(SiteType.DRAFT, offset, SITE_NAME_PAGE);
      names.stream().filter(name -> StringUtils.endsWith(name, suffix)).forEach(draftNames::add);
      offset += names.size();
    } while (names.size() == SITE_NAME_PAGE);
    for (String draftName : draftNames) {
      try {
        PortalConfig draftSite = layoutService.getPortalConfig(SiteKey.draft(draftName));
        if (draftSite != null) {
          layoutService.remove(draftSite);
        }
      } catch (RuntimeException e) {
        LOG.warn("Draft site {} of user {} could not be deleted", draftName, username, e);
      }
    }
  }

  private static boolean isDraftOf(PortalConfig site, String username) {
    return StringUtils.equalsIgnoreCase(site.getType(), PortalConfig.DRAFT)
        && StringUtils.endsWith(site.getName(), DRAFT_NAME_MARKER + username);
  }

  private PortalConfig checkViewable(PortalConfig site, String notFound, String username) throws ObjectNotFoundException,
                                                                                          IllegalAccessException {
    if (site == null) {
      throw new ObjectNotFoundException(notFound);
    }
    checkDraftOwner(site, username);
    if (!aclService.canViewSite(site.getSiteKey(), username)) {
      throw new IllegalAccessException(String.format("User %s may not view site %s", username, site.getSiteKey()));
    }
    return site;
  }

  private PortalConfig checkEditable(PortalConfig site, SiteKey siteKey, String username) throws ObjectNotFoundException,
                                                                                          IllegalAccessException {
    if (site == null) {
      throw new ObjectNotFoundException(String.format(SITE_KEY_NOT_FOUND_MESSAGE, siteKey));
    }
    checkDraftOwner(site, username);
    if (!aclService.canEditSite(site.getSiteKey(), username)) {
      throw new IllegalAccessException(String.format("User %s may not edit site %s", username, siteKey));
    }
    return site;
  }

  private void checkDraftOwner(PortalConfig site, String username) throws IllegalAccessException {
    if (StringUtils.equalsIgnoreCase(site.getType(), PortalConfig.DRAFT) && !isDraftOf(site, username)) {
      throw new IllegalAccessException("owner only");
    }
  }

  private NodeLabel toNodeLabel(String value) {
    Map<String, String> labels = new LinkedHashMap<>();
    String defaultLanguage = defaultLanguage();
    if (StringUtils.isNotBlank(value)) {
      labels.put(defaultLanguage, value);
    }
    NodeLabel nodeLabel = new NodeLabel();
    nodeLabel.setLabels(labels);
    nodeLabel.setDefaultLanguage(defaultLanguage);
    return nodeLabel;
  }

  private String defaultLanguage() {
    LocaleConfig localeConfig = localeConfigService.getDefaultLocaleConfig();
    Locale locale = localeConfig == null || localeConfig.getLocale() == null ? Locale.ENGLISH : localeConfig.getLocale();
    return locale.toLanguageTag();
  }

  /**
   * The administrators' membership, e.g. "manager:/platform/administrators".
   */
  private String defaultEditPermission() {
    String adminGroup = StringUtils.trimToNull(StringUtils.substringBefore(userAcl.getAdminGroups(), ","));
    if (adminGroup == null) {
      return null;
    }
    return StringUtils.defaultIfBlank(userAcl.getAdminMSType(), "*") + ":" + adminGroup;
  }

  private void copyPages(SiteKey templateKey, SiteKey siteKey) {
    for (PageContext templatePage : layoutService.findPages(templateKey)) {
      PageKey templatePageKey = templatePage.getKey();
      Page page = layoutService.getPage(templatePageKey);
      // The draft pages of the template's editors are not copied.
      if (page == null || StringUtils.contains(templatePageKey.getName(), DRAFT_NAME_MARKER)) {
        continue;
      }
      PageKey pageKey = new PageKey(siteKey, templatePageKey.getName());
      PageLayoutService.prepareCopy(page, portletInstanceService, COPY_CONTEXT);
      page.setOwnerType(siteKey.getTypeName());
      page.setOwnerId(siteKey.getName());
      PageState state = templatePage.getState();
      PageState pageState = state == null ? null
                                          : new PageState(state.getDisplayName(),
                                                          state.getDescription(),
                                                          false,
                                                          false,
                                                          false,
                                                          null,
                                                          null,
                                                          state.getAccessPermissions(),
                                                          state.getEditPermission(),
                                                          state.getType(),
                                                          state.getLink());
      layoutService.save(new PageContext(pageKey, pageState), page);
    }
  }

  private void copyNavigation(SiteKey templateKey, SiteKey siteKey) {
    NodeContext<?> templateRoot = navigationService.loadNode(templateKey);
    if (templateRoot == null) {
      return;
    }
    navigationService.createNavigation(siteKey);
    NodeContext<?> root = navigationService.loadNode(siteKey);
    copyNodes(templateRoot, Long.parseLong(root.getId()), templateKey, siteKey);
  }

  private void copyNodes(NodeContext<?> templateParent, long parentId, SiteKey templateKey, SiteKey siteKey) {
    for (int i = 0; i < templateParent.getNodeCount(); i++) {
      NodeContext<?> templateNode = templateParent.get(i);
      NodeState templateState = templateNode.getState();
      if (StringUtils.contains(templateNode.getName(), DRAFT_NAME_MARKER)) {
        continue;
      }
      NodeState.Builder state = templateState == null ? new NodeState.Builder() : templateState.builder();
      PageKey pageRef = templateState == null ? null : templateState.getPageRef();
      // The pages of the template are replaced by their copies in the new site.
      if (pageRef != null && templateKey.equals(pageRef.getSite())) {
        state.pageRef(new PageKey(siteKey, pageRef.getName()));
      }
      NodeData node = navigationService.createNode(parentId, null, templateNode.getName(), state.build());
      copyNodes(templateNode, Long.parseLong(node.getId()), templateKey, siteKey);
    }
  }

  private void removeSite(PortalConfig site) {
    if (site == null) {
      return;
    }
    if (site.getBannerFileId() != 0) {
      removeBanner(site);
    }
    navigationService.deleteNavigation(site.getSiteKey());
    layoutService.remove(site);
  }

  /**
   * Attaches the uploaded image as the banner file of the site, replacing the
   * previous one, and releases the upload.
   *
   * @return the id of the banner file
   */
  private long saveBanner(long siteId, String uploadId, String username) {
    if (uploadService.getUploadResource(uploadId) == null) {
      throw new IllegalStateException(String.format(UPLOAD_NOT_FOUND_MESSAGE, uploadId));
    }
    String objectId = String.valueOf(siteId);
    FileAttachmentResourceList files = new FileAttachmentResourceList();
    files.setObjectType(BANNER_OBJECT_TYPE);
    files.setObjectId(objectId);
    Identity identity = identityManager.getOrCreateUserIdentity(username);
    files.setUserIdentityId(identity == null ? 0 : NumberUtils.toLong(identity.getId()));
    files.setUploadedFiles(new ArrayList<>(List.of(new FileAttachmentObject(null, uploadId, null, null, null, null))));
    // No file is kept, so the new one replaces the previous banner.
    files.setAttachedFiles(new ArrayList<>());
    ObjectAttachmentOperationReport report;
    try {
      report = attachmentService.saveAttachments(files, userAcl.getUserIdentity(username));
    } catch (ObjectNotFoundException | IllegalAccessException e) {
      throw new IllegalStateException(BANNER_NOT_SAVED_MESSAGE, e);
    }
    List<String> fileIds = attachmentService.getAttachmentFileIds(BANNER_OBJECT_TYPE, objectId);
    if (report != null && report.getErrorByUploadId() != null && report.getErrorByUploadId().containsKey(uploadId)
        || fileIds.size() != 1 || NumberUtils.toLong(fileIds.get(0)) <= 0) {
      throw new IllegalStateException(BANNER_NOT_SAVED_MESSAGE);
    }
    uploadService.removeUploadResource(uploadId);
    return NumberUtils.toLong(fileIds.get(0));
  }

  private void removeBanner(PortalConfig site) {
    String objectId = String.valueOf(site.getId());
    List.copyOf(attachmentService.getAttachmentFileIds(BANNER_OBJECT_TYPE, objectId))
        .forEach(fileId -> attachmentService.deleteAttachment(BANNER_OBJECT_TYPE, objectId, fileId));
    site.setBannerFileId(0);
    site.setBannerUploadId(null);
  }

  /**
   * The stored preferences, when given, with the given ones written over them,
   * a null value removing a preference.
   */
  static Portlet mergePreferences(Portlet stored, List<PortletInstancePreference> preferences) {
    Map<String, String> values = new LinkedHashMap<>();
    if (stored != null) {
      for (Preference preference : stored) {
        values.put(preference.getName(), preference.getValue());
      }
    }
    if (preferences != null) {
      preferences.forEach(preference -> {
        if (preference.getValue() == null) {
          values.remove(preference.getName());
        } else {
          values.put(preference.getName(), preference.getValue());
        }
      });
    }
    Portlet portlet = new Portlet();
    values.forEach((name, value) -> {
      if (value != null) {
        portlet.setValue(name, value);
      }
    });
    return portlet;
  }

  @SuppressWarnings("unchecked")
  private static <E extends Exception> RuntimeException sneakyThrow(Exception e) throws E {
    throw (E) e;
  }

}
