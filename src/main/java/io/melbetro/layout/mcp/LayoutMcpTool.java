/*
 * Turns MCP tool calls into calls on the portal's layout, navigation, upload and organization
 * services for the current user. Public methods validate their arguments up front, check access
 * through the ACL service, perform one write, and answer by reading the stored site, page or
 * navigation item back. Layout writes that may carry images follow one sequence: open an image
 * consumption, build the layout model, attach and substitute the images, write the draft,
 * compensate when any of those fails, and release the consumption in a finally block. Exceptions
 * raised by the services are caught and rethrown as new exceptions carrying the message constants
 * declared here.
 */
package io.melbetro.layout.mcp;

import static io.melbetro.layout.constant.LayoutVersion.DRAFT;
import static io.melbetro.layout.constant.LayoutVersion.PUBLISHED;
import static io.melbetro.mcp.server.tool.util.UploadToolUtils.decodeBase64;
import static io.melbetro.mcp.server.tool.util.UploadToolUtils.materializeFromUrlOrBase64;
import static java.lang.Boolean.FALSE;
import static java.lang.Boolean.TRUE;
import static java.util.Objects.isNull;
import static org.apache.commons.lang3.StringUtils.defaultString;

import io.melbetro.layout.constant.LayoutVersion;
import io.melbetro.layout.constant.LinkTarget;
import io.melbetro.layout.constant.NavigationItemType;
import io.melbetro.layout.mcp.model.ApplicationPlacement;
import io.melbetro.layout.mcp.model.ApplicationSettingsEntry;
import io.melbetro.layout.mcp.model.UploadedImage;
import io.melbetro.layout.model.ApplicationPosition;
import io.melbetro.layout.model.ApplicationSettingsContext;
import io.melbetro.layout.model.ApplicationToPlace;
import io.melbetro.layout.model.DraftWindows;
import io.melbetro.layout.model.ElementDisplay;
import io.melbetro.layout.model.ElementStyling;
import io.melbetro.layout.model.ImageConsumption;
import io.melbetro.layout.model.LayoutApplicationEntry;
import io.melbetro.layout.model.LayoutModel;
import io.melbetro.layout.model.NavigationCreateModel;
import io.melbetro.layout.model.NavigationItemDescription;
import io.melbetro.layout.model.NavigationItemUpdate;
import io.melbetro.layout.model.NodeLabel;
import io.melbetro.layout.model.NodeSchedule;
import io.melbetro.layout.model.PageCreateModel;
import io.melbetro.layout.model.PageDescription;
import io.melbetro.layout.model.PageTemplate;
import io.melbetro.layout.model.PermissionUpdateModel;
import io.melbetro.layout.model.PlacedLayout;
import io.melbetro.layout.model.ScheduleDescription;
import io.melbetro.layout.model.SectionDescription;
import io.melbetro.layout.model.SiteContainerDescription;
import io.melbetro.layout.model.SiteCreateModel;
import io.melbetro.layout.model.SiteDescription;
import io.melbetro.layout.model.SiteLayoutUpdate;
import io.melbetro.layout.model.SitePropertiesUpdate;
import io.melbetro.layout.model.SiteSummary;
import io.melbetro.layout.model.SiteTemplate;
import io.melbetro.layout.service.ApplicationDraftService;
import io.melbetro.layout.service.ApplicationSettingsService;
import io.melbetro.layout.service.LayoutAclService;
import io.melbetro.layout.service.LayoutDescriptionService;
import io.melbetro.layout.service.LayoutDraftService;
import io.melbetro.layout.service.LayoutImageService;
import io.melbetro.layout.service.NavigationLayoutService;
import io.melbetro.layout.service.PageLayoutService;
import io.melbetro.layout.service.PageTemplateService;
import io.melbetro.layout.service.SiteLayoutService;
import io.melbetro.layout.service.SiteTemplateService;
import io.melbetro.mcp.server.plugin.McpToolPlugin;

import java.text.Normalizer;
import java.time.OffsetDateTime;
import java.time.format.DateTimeParseException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.exoplatform.commons.ObjectAlreadyExistsException;
import org.exoplatform.commons.exception.ObjectNotFoundException;
import org.exoplatform.portal.config.model.Application;
import org.exoplatform.portal.config.model.ModelObject;
import org.exoplatform.portal.config.model.Page;
import org.exoplatform.portal.config.model.PortalConfig;
import org.exoplatform.portal.mop.PageType;
import org.exoplatform.portal.mop.SiteKey;
import org.exoplatform.portal.mop.SiteType;
import org.exoplatform.portal.mop.Visibility;
import org.exoplatform.portal.mop.navigation.NodeData;
import org.exoplatform.portal.mop.navigation.NodeState;
import org.exoplatform.portal.mop.page.PageContext;
import org.exoplatform.portal.mop.page.PageKey;
import org.exoplatform.portal.mop.page.PageState;
import org.exoplatform.portal.mop.service.LayoutService;
import org.exoplatform.services.log.ExoLogger;
import org.exoplatform.services.log.Log;
import org.exoplatform.services.organization.OrganizationService;
import org.exoplatform.services.resources.LocaleConfig;
import org.exoplatform.services.resources.LocaleConfigService;
import org.exoplatform.upload.UploadResource;
import org.exoplatform.upload.UploadService;
import org.exoplatform.upload.UploadService.UploadLimit;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Service;

/**
 * MCP plugin exposing the layout tools. Read tools serve the pending draft when there is one,
 * unless the published version is asked for. Layout writes go to a draft, created on the first
 * edit; a page_ref routes a write to the page layout, otherwise a site_id routes it to the site
 * layout.
 */
@Service
@Profile("mcp-server")
public class LayoutMcpTool implements McpToolPlugin {

  public static final String SITE_NOT_FOUND                  = "does not exist: site";

  public static final String SITE_NOT_ALLOWED                = "not allowed: site";

  public static final String PAGE_NOT_FOUND                  = "does not exist: page";

  public static final String PAGE_NOT_ALLOWED                = "not allowed: page";

  public static final String DRAFT_NOT_FOUND                 = "does not exist: draft";

  public static final String SITE_ID_NOT_ACCEPTED            = "value is not accepted for site_id";

  public static final String PAGE_REF_NOT_ACCEPTED           = "value is not accepted for page_ref";

  public static final String CREATE_SITE_NOT_ALLOWED         = "not allowed: create site";

  public static final String SITE_ALREADY_EXISTS             = "already exists: site";

  public static final String SITE_NOT_REMOVABLE              = "cannot be deleted: site";

  public static final String SITE_NOT_UPDATABLE              = "cannot be updated: site";

  public static final String SITE_NOT_SAVED                  = "could not be saved: site";

  public static final String SITE_NOT_DELETED                = "could not be deleted: site";

  public static final String UPLOAD_NOT_FOUND                = "does not exist: upload";

  public static final String IMAGE_NOT_ACCEPTED              = "value is not accepted for image_base64";

  /**
   * Formatted with the limit in whole megabytes, that is the byte limit divided by MEGABYTE. A 5
   * MB limit of 5242880 bytes therefore reads "larger than 5 MB".
   */
  public static final String IMAGE_TOO_LARGE                 =
                                             "value is not accepted for image_base64: larger than %d MB";

  public static final String IMAGE_NOT_SAVED                 = "could not be saved: image";

  /**
   * Prefix of the key under which a site's image consumption is opened, so a site with id 42 is
   * keyed "site_42". Page edits key their consumption by the storage id of the live page instead.
   */
  public static final String SITE_KEY_PREFIX                 = "site_";

  public static final String NAME_NOT_ACCEPTED               = "value is not accepted for name";

  public static final String LABEL_NOT_ACCEPTED              = "value is not accepted for label";

  public static final String DESCRIPTION_NOT_ACCEPTED        =
                                                      "value is not accepted for description";

  public static final String TEMPLATE_NOT_ACCEPTED           = "value is not accepted for template";

  public static final String ICON_NOT_ACCEPTED               = "value is not accepted for icon";

  public static final String ACCESS_PERMISSIONS_NOT_ACCEPTED =
                                                             "value is not accepted for access_permissions";

  public static final String EDIT_PERMISSION_NOT_ACCEPTED    =
                                                          "value is not accepted for edit_permission";

  public static final String REMOVE_BANNER_NOT_ACCEPTED      =
                                                        "value is not accepted for remove_banner";

  public static final String SITE_LAYOUT_NOT_SAVED           =
                                                   "could not be saved: site layout";

  public static final String SITE_LAYOUT_NOT_PUBLISHED       =
                                                       "could not be published: site layout";

  /**
   * Thrown by writePageDraft when, on a first page edit, the layout built against the live page
   * cannot be rebased onto the freshly created draft page; the caller has to read the layout
   * again.
   */
  public static final String LAYOUT_OUTDATED                 = "layout outdated, re-read it";

  public static final String APPLICATIONS_NOT_ACCEPTED       =
                                                       "value is not accepted for applications";

  public static final String APPLICATION_ID_NOT_ACCEPTED     =
                                                         "value is not accepted for application_id";

  public static final String APPLICATION_NOT_FOUND =
                                                   "does not exist: application";

  public static final String DRAFT_CREATED_BEFORE_FAILURE    =
                                                          "draft created, read the layout again for its ids; %s";

  public static final String PAGE_LAYOUT_NOT_SAVED           =
                                                   "could not be saved: page layout";

  public static final String PAGE_LAYOUT_NOT_PUBLISHED       =
                                                       "could not be published: page layout";

  public static final String PAGE_OUTDATED_MESSAGE           = "layout.pageOutdatedError";

  public static final String STYLING_NOT_ACCEPTED            = "value is not accepted for styling";

  public static final String NODE_NOT_FOUND                  =
                                            "does not exist: navigation item";

  public static final String PARENT_NODE_NOT_FOUND           =
                                                   "does not exist: parent navigation item";

  public static final String NAVIGATION_NOT_ALLOWED          = "not allowed: navigation";

  public static final String NODE_ID_NOT_ACCEPTED            =
                                                  "value is not accepted for node_id";

  public static final String PARENT_NODE_ID_NOT_ACCEPTED     =
                                                         "value is not accepted for parent_node_id";

  public static final String TYPE_NOT_ACCEPTED               =
                                               "value is not accepted for type";

  public static final String URL_NAME_NOT_ACCEPTED           =
                                                   "value is not accepted for url_name";

  public static final String URL_NAME_NOT_CHANGEABLE         =
                                                     "cannot be changed: url_name";

  public static final String URL_NOT_ACCEPTED                = "value is not accepted for url";

  public static final String TARGET_NOT_ACCEPTED             =
                                                 "value is not accepted for target";

  public static final String PAGE_TEMPLATE_NOT_ACCEPTED      =
                                                        "value is not accepted for page_template_id";

  public static final String LABELS_NOT_ACCEPTED             =
                                                 "value is not accepted for labels";

  public static final String SCHEDULED_NOT_ACCEPTED          =
                                                    "value is not accepted for scheduled";

  public static final String NODE_NOT_SAVED                  =
                                           "could not be saved: navigation item";

  public static final String NODE_NOT_DELETED                =
                                             "could not be deleted: navigation item";

  /**
   * Category of the page template used when a page is created without page_template_id; the first
   * enabled template in this category supplies the id.
   */
  public static final String BLANK_TEMPLATE_CATEGORY         = "blank";

  /**
   * Icon given to a site created without one; on update a null icon is passed as null rather than
   * replaced by this default.
   */
  public static final String DEFAULT_ICON                    = "fa-globe";

  /**
   * Upper bound in characters, counted after trimming, for a site label, a navigation item label
   * and each translated label.
   */
  public static final int    LABEL_MAX_LENGTH                = 200;

  /**
   * Upper bound in characters for a site description after trimming; a blank description passes
   * the check as an empty string.
   */
  public static final int    DESCRIPTION_MAX_LENGTH          = 2000;

  private static final Log   LOG                             = ExoLogger.getLogger(LayoutMcpTool.class);

  /**
   * 1024 * 1024 bytes, used to turn the configured megabytes into bytes and to turn the byte limit
   * back into megabytes for the size message.
   */
  private static final long  MEGABYTE                        = 1048576L;

  /**
   * Key of an application setting that holds a staged image id; refuseUploadIdUsedTwice reads it
   * from each settings map to catch the same image named twice.
   */
  private static final String IMAGE_UPLOAD_ID_SETTING = "image_upload_id";

  /**
   * Names of 1 to 200 ASCII letters, digits, underscores or hyphens, used for site names and
   * navigation url names. "my-site_2" matches, while "my site" or an accented name does not.
   */
  private static final Pattern NAME_PATTERN       = Pattern.compile("^[a-zA-Z0-9_-]{1,200}$");

  /**
   * One or more words of lowercase letters, digits and hyphens separated by single spaces, such as
   * "fa-globe" or "fas fa-home". The possessive quantifiers keep the match from backtracking.
   * Uppercase letters, a leading space or a double space make the icon refused.
   */
  private static final Pattern ICON_PATTERN       = Pattern.compile("^[a-z0-9-]++(?: [a-z0-9-]++)*+$");

  /**
   * A membership type or "*", a colon, then a group path starting with "/". For
   * "*:/platform/users", group 1 is "*" and group 2 is "/platform/users"; whether both parts exist
   * is checked separately in requireMembershipPermission.
   */
  private static final Pattern PERMISSION_PATTERN =
                                                  Pattern.compile("^(\\*|[a-zA-Z0-9_-]+):(/[a-zA-Z0-9_./-]+)$");

  /**
   * An http or https scheme in any letter case, "://", a host part without "/", "?", "#" or
   * whitespace, then optionally anything starting with one of those three characters. A
   * javascript: or ftp: link does not match.
   */
  private static final Pattern ABSOLUTE_URL_PATTERN =
                                                    Pattern.compile("^(?i:https?)://[^/?#\\s]+(?:[/?#].*)?$");

  @Autowired
  private LayoutService               layoutService;

  @Autowired
  private LayoutAclService            aclService;

  @Autowired
  private SiteLayoutService           siteLayoutService;

  @Autowired
  private PageLayoutService           pageLayoutService;

  @Autowired
  private LayoutDescriptionService    layoutDescriptionService;

  @Autowired
  private LayoutDraftService          layoutDraftService;

  @Autowired
  private SiteTemplateService         siteTemplateService;

  @Autowired
  private OrganizationService         organizationService;

  @Autowired
  private UploadService               uploadService;

  @Autowired
  private NavigationLayoutService     navigationLayoutService;

  @Autowired
  private PageTemplateService         pageTemplateService;

  @Autowired
  private LocaleConfigService         localeConfigService;

  @Autowired
  private ApplicationSettingsService  applicationSettingsService;

  @Autowired
  private ApplicationDraftService     applicationDraftService;

  @Autowired
  private LayoutImageService          layoutImageService;

  /**
   * Image size limit in megabytes. The default 0, like any non-positive value, makes imageMaxBytes
   * fall back to the upload service's default limit and then to 10 MB.
   */
  @Value("${melbetro.mcp.layout.image.maxSize:0}")
  private long imageMaxSizeMb;

  public List<SiteSummary> listSites(String keyword) {
    // Sites are filtered by keyword and described for the current user by the description service;
    // no argument check is made here.
    return layoutDescriptionService.describeSites(getCurrentUserName(), keyword);
  }

  public SiteDescription getSite(Long siteId, String version) throws ObjectNotFoundException,
                                                              IllegalAccessException {
    // The id is checked first, then the live site is read, which refuses draft clones and sites
    // the user cannot see before any draft lookup.
    requireSiteId(siteId);
    LayoutVersion requested = LayoutVersion.parse(version);
    String username = getCurrentUserName();
    PortalConfig site = readSite(siteId, username);
    // The draft is not looked up when the published version is requested, so describeSite then
    // reports the live layout even if a draft exists.
    PortalConfig draftSite = requested == PUBLISHED ? null : applicationDraftService.readDraftSite(siteId, username);
    // An explicit draft request with no pending draft is refused, instead of answering with the
    // live site.
    if (requested == DRAFT && draftSite == null) {
      throw new ObjectNotFoundException(DRAFT_NOT_FOUND);
    }
    return describeSite(site, draftSite, username);
  }

  public List<NavigationItemDescription> listSitePages(Long siteId, Boolean includeHidden) throws ObjectNotFoundException,
                                                                                           IllegalAccessException {
    requireSiteId(siteId);
    String username = getCurrentUserName();
    PortalConfig site = readSite(siteId, username);
    // Only an explicit true includes hidden items; null and false both leave them out.
    return layoutDescriptionService.describeNavigation(site.getSiteKey(), TRUE.equals(includeHidden), username);
  }

  public PageDescription getPageLayout(String pageRef,
                                       String version) throws ObjectNotFoundException, IllegalAccessException {
    PageKey pageKey = parsePageKey(pageRef);
    LayoutVersion requested = LayoutVersion.parse(version);
    String username = getCurrentUserName();
    // A draft page name is reported as missing, just like an unknown page, so a draft cannot be
    // read by its own key; the draft is reached below only through the live key.
    if (layoutDraftService.isDraftNode(pageKey.getName()) || layoutService.getPage(pageKey) == null) {
      throw new ObjectNotFoundException(PAGE_NOT_FOUND);
    }
    // Both the page and the site that owns it must be viewable by the user.
    if (!aclService.canViewPage(pageKey, username) || !aclService.canViewSite(pageKey.getSite(), username)) {
      throw new IllegalAccessException(PAGE_NOT_ALLOWED);
    }
    // the pending draft is read unless the published version is asked for
    Long liveNodeId = layoutDraftService.findLiveNodeId(pageKey, username);
    // The draft is looked up through the live navigation node; when the page has no live node for
    // this user, no draft key is sought.
    PageKey draftPageKey = liveNodeId == null ? null : layoutDraftService.getDraftPageKey(liveNodeId, username);
    if (requested == DRAFT && draftPageKey == null) {
      throw new ObjectNotFoundException(DRAFT_NOT_FOUND);
    }
    // Any request other than PUBLISHED reads the draft when one exists. With no draft, the live
    // page is read and reported as PUBLISHED.
    boolean draft = requested != PUBLISHED && draftPageKey != null;
    PageKey pageToRead = draft ? draftPageKey : pageKey;
    ModelObject tree;
    try {
      tree = pageLayoutService.getPageLayout(pageToRead, username);
    } catch (ObjectNotFoundException e) {
      // The not-found message names what was actually read, so a draft removed between the lookup
      // and the read is reported as a missing draft.
      throw new ObjectNotFoundException(draft ? DRAFT_NOT_FOUND : PAGE_NOT_FOUND);
    } catch (IllegalAccessException e) {
      throw new IllegalAccessException(PAGE_NOT_ALLOWED);
    }
    // The live key is reported even when the draft tree was read, so the caller keeps using the
    // same page_ref for later edits and for publishing.
    return layoutDescriptionService.toPageDescription(tree,
                                                     pageKey.format(),
                                                     draft ? DRAFT : PUBLISHED,
                                                     username);
  }

  public List<LayoutApplicationEntry> listLayoutApplications(Long categoryId, String keyword) {
    return layoutDescriptionService.describeApplications(categoryId, keyword, getCurrentUserName(), getCurrentUserLocale());
  }

  public UploadedImage uploadLayoutImage(String imageBase64, String fileName) {
    getCurrentUserName();
    // Computed first, so the decoded size check and the staging call below use the same byte
    // limit.
    long maxBytes = imageMaxBytes();
    byte[] bytes;
    try {
      // Decoding here only serves to check the payload before staging. Null is decoded as an empty
      // string, an empty result is refused just below, and a decoder failure is replaced by
      // IMAGE_NOT_ACCEPTED.
      bytes = decodeBase64(defaultString(imageBase64));
    } catch (IllegalArgumentException e) {
      throw new IllegalArgumentException(IMAGE_NOT_ACCEPTED);
    }
    if (bytes.length == 0) {
      throw new IllegalArgumentException(IMAGE_NOT_ACCEPTED);
    }
    // stating the size makes a too large image refused before any byte is staged
    if (bytes.length > maxBytes) {
      throw new IllegalArgumentException(String.format(IMAGE_TOO_LARGE, maxBytes / MEGABYTE));
    }
    String uploadId;
    try {
      // The Base64 text itself is staged, with no URL, under the same byte limit. The returned id
      // is what a caller later passes as an image upload id in layout or settings calls.
      uploadId = materializeFromUrlOrBase64(uploadService, null, imageBase64, maxBytes);
    } catch (IllegalArgumentException e) {
      throw new IllegalArgumentException(IMAGE_NOT_ACCEPTED);
    } catch (IllegalStateException e) {
      // the staging failed, an internal failure the caller cannot correct
      LOG.warn("Image could not be staged", e);
      throw new IllegalStateException(IMAGE_NOT_SAVED);
    }
    // Renaming needs both a staged resource and a non-blank given name; otherwise the staged file
    // name is kept as it is.
    UploadResource resource = uploadService.getUploadResource(uploadId);
    String givenName = StringUtils.trimToNull(fileName);
    if (resource != null && givenName != null) {
      String stagedName = defaultString(resource.getFileName());
      // The extension comes from the staged name and the base from the given name. Staged
      // "upload.png" and given "Team photo.jpg" keep ".png" and pass "Team photo" through
      // correctFileName. A given name without a dot is used whole as the base, and a staged name
      // without a dot adds no extension.
      String extension = stagedName.contains(".") ? stagedName.substring(stagedName.lastIndexOf('.')) : "";
      String baseName = givenName.contains(".") ? givenName.substring(0, givenName.lastIndexOf('.')) : givenName;
      resource.setFileName(uploadService.correctFileName(baseName) + extension);
    }
    return new UploadedImage(uploadId);
  }

  public SiteDescription createSite(String name,
                                    String label,
                                    String description,
                                    String template,
                                    String bannerUploadId,
                                    List<String> accessPermissions,
                                    String editPermission,
                                    Boolean displayed,
                                    String icon) throws ObjectNotFoundException, IllegalAccessException {
    // The right to add sites is checked before any argument, and every argument is checked before
    // the site is created, so a refusal comes before anything is written.
    String username = getCurrentUserName();
    if (!aclService.canAddSite(username)) {
      throw new IllegalAccessException(CREATE_SITE_NOT_ALLOWED);
    }
    String siteName = requireName(name);
    String siteLabel = requireLabel(label);
    String siteDescription = description == null ? null : requireDescription(description);
    // A null description stays null, while a null icon becomes DEFAULT_ICON.
    String siteIcon = icon == null ? DEFAULT_ICON : requireIcon(icon);
    List<String> siteAccessPermissions = requireAccessPermissions(accessPermissions);
    String siteEditPermission = requireEditPermission(editPermission);
    // The template argument is a layout name matched against enabled site templates; the id of the
    // matching template is what the create model carries.
    long templateId = resolveTemplateId(template);
    String uploadId = requireUpload(bannerUploadId, username);

    PortalConfig portalConfig = new PortalConfig(PortalConfig.PORTAL_TYPE, siteName);
    portalConfig.setLabel(siteLabel);
    // An empty description coming from requireDescription is stored as null.
    portalConfig.setDescription(StringUtils.trimToNull(siteDescription));
    // Only an explicit true makes the site displayed; null gives false.
    portalConfig.setDisplayed(TRUE.equals(displayed));
    portalConfig.setDisplayOrder(0);
    portalConfig.setIcon(siteIcon);
    portalConfig.setAccessPermissions(
                                      siteAccessPermissions == null ? null
                                                                    : siteAccessPermissions.toArray(new String[0]));
    portalConfig.setEditPermission(siteEditPermission);
    portalConfig.setBannerUploadId(uploadId);

    SiteCreateModel createModel = new SiteCreateModel();
    createModel.setSiteId(templateId);
    createModel.setPortalConfig(portalConfig);
    PortalConfig site;
    try {
      // Every failure releases the staged banner before rethrowing, since it will not be stored on
      // any site. ObjectNotFoundException falls into the generic branch and is reported as an
      // unaccepted template. Any other exception is logged and reported as a save failure.
      site = siteLayoutService.createSite(createModel, username);
    } catch (IllegalAccessException e) {
      releaseUpload(uploadId);
      throw new IllegalAccessException(CREATE_SITE_NOT_ALLOWED);
    } catch (ObjectAlreadyExistsException e) {
      releaseUpload(uploadId);
      throw new IllegalArgumentException(SITE_ALREADY_EXISTS);
    } catch (Exception e) {
      releaseUpload(uploadId);
      if (e instanceof ObjectNotFoundException) {
        throw new IllegalArgumentException(TEMPLATE_NOT_ACCEPTED);
      }
      LOG.warn("Site {} could not be created by {}", siteName, username, e);
      throw new IllegalStateException(SITE_NOT_SAVED);
    }
    // The site is read back by key so the answer reflects what was stored, along with a draft if
    // one exists.
    return describeStoredSite(site.getSiteKey(), username);
  }

  public SiteDescription updateSite(Long siteId,
                                    String label,
                                    String description,
                                    List<String> accessPermissions,
                                    String editPermission,
                                    Boolean displayed,
                                    String icon,
                                    String bannerUploadId,
                                    Boolean removeBanner) throws ObjectNotFoundException, IllegalAccessException {
    requireSiteId(siteId);
    String username = getCurrentUserName();
    PortalConfig site = readSite(siteId, username);
    SiteKey siteKey = site.getSiteKey();
    if (!aclService.canEditSite(siteKey, username)) {
      throw new IllegalAccessException(SITE_NOT_ALLOWED);
    }
    // Only portal-type sites that are not public sites of spaces can be changed here; sites of
    // other types are refused even for a user who may edit them.
    if (!isAdministeredSite(site)) {
      throw new IllegalArgumentException(SITE_NOT_UPDATABLE);
    }
    // A null property means no change, so each property is validated only when it is given.
    String siteLabel = label == null ? null : requireLabel(label);
    String siteDescription = description == null ? null : requireDescription(description);
    String siteIcon = icon == null ? null : requireIcon(icon);
    List<String> siteAccessPermissions = requireAccessPermissions(accessPermissions);
    String siteEditPermission = requireEditPermission(editPermission);
    if (TRUE.equals(removeBanner) && StringUtils.isNotBlank(bannerUploadId)) {
      // a banner being removed must not also be replaced
      throw new IllegalArgumentException(REMOVE_BANNER_NOT_ACCEPTED);
    }
    // A given banner id must be consumable by the user; null and blank ids yield null.
    String uploadId = requireUpload(bannerUploadId, username);

    // A permission update is built only when access or edit permissions were given; otherwise null
    // is passed for it.
    PermissionUpdateModel permissions =
                                      siteAccessPermissions == null && siteEditPermission == null ? null
                                                                                                  : new PermissionUpdateModel(
                                                                                                                              siteKey.getTypeName(),
                                                                                                                              siteKey.getName(),
                                                                                                                              siteAccessPermissions,
                                                                                                                              siteEditPermission);
    SitePropertiesUpdate properties = new SitePropertiesUpdate(siteLabel,
                                                               siteDescription,
                                                               siteIcon,
                                                               displayed,
                                                               uploadId,
                                                               removeBanner);
    try {
      // Each failure releases the new banner, since it will not be stored. A runtime failure whose
      // message is exactly the displayed refusal is passed on as that refusal. Any other runtime
      // failure is logged and reported as a save failure.
      siteLayoutService.updateSiteAndPermissions(siteKey, properties, permissions, username);
    } catch (ObjectNotFoundException e) {
      releaseUpload(uploadId);
      throw new ObjectNotFoundException(SITE_NOT_FOUND);
    } catch (IllegalAccessException e) {
      releaseUpload(uploadId);
      throw new IllegalAccessException(SITE_NOT_ALLOWED);
    } catch (RuntimeException e) {
      releaseUpload(uploadId);
      if (StringUtils.equals(e.getMessage(), "value is not accepted for displayed")) {
        throw new IllegalArgumentException("value is not accepted for displayed");
      }
      LOG.warn("Site {} could not be updated by {}", siteKey, username, e);
      throw new IllegalStateException(SITE_NOT_SAVED);
    }
    return describeStoredSite(siteKey, username);
  }

  public void deleteSite(Long siteId) throws ObjectNotFoundException, IllegalAccessException {
    requireSiteId(siteId);
    String username = getCurrentUserName();
    PortalConfig site = readSite(siteId, username);
    SiteKey siteKey = site.getSiteKey();
    if (!aclService.canEditSite(siteKey, username)) {
      throw new IllegalAccessException(SITE_NOT_ALLOWED);
    }
    // The site must be an administered portal site and also marked removable; failing either check
    // gives the same refusal.
    if (!isAdministeredSite(site) || !site.isRemovable()) {
      throw new IllegalArgumentException(SITE_NOT_REMOVABLE);
    }
    try {
      siteLayoutService.deleteSite(siteKey, username);
    } catch (ObjectNotFoundException e) {
      throw new ObjectNotFoundException(SITE_NOT_FOUND);
    } catch (IllegalAccessException e) {
      throw new IllegalAccessException(SITE_NOT_ALLOWED);
    } catch (RuntimeException e) {
      LOG.warn("Site {} could not be deleted by {}", siteKey, username, e);
      throw new IllegalStateException(SITE_NOT_DELETED);
    }
  }

  public SiteDescription setSiteLayout(Long siteId,
                                       SiteContainerDescription leftSidebar,
                                       SiteContainerDescription rightSidebar,
                                       List<SiteContainerDescription> topbars,
                                       List<SiteContainerDescription> bottomBars) throws ObjectNotFoundException,
                                                                                  IllegalAccessException {
    requireSiteId(siteId);
    String username = getCurrentUserName();
    // readEditableSite resolves the live site the user may edit. The draft is read separately, and
    // its absence means this call makes the first edit.
    PortalConfig site = applicationDraftService.readEditableSite(siteId, username);
    SiteKey siteKey = site.getSiteKey();
    PortalConfig draftSite = applicationDraftService.readDraftSite(siteId, username);
    boolean createDraft = draftSite == null;
    // Images referenced by the new layout are tracked in this consumption. It is compensated when
    // attaching, substituting or writing fails, and released in the finally block in every case.
    ImageConsumption images = layoutImageService.consumption(SITE_KEY_PREFIX + site.getId(), username);
    try {
      // The update is applied to the draft when one exists, else to the live site with createDraft
      // set, so successive edits accumulate on the pending draft.
      LayoutModel layout = layoutDescriptionService.toSiteLayout(new SiteLayoutUpdate(leftSidebar,
                                                                                      rightSidebar,
                                                                                      topbars,
                                                                                      bottomBars),
                                                                 createDraft ? site : draftSite,
                                                                 createDraft,
                                                                 username,
                                                                 getCurrentUserLocale(),
                                                                 images);
      try {
        // Images are attached before they replace their references in the layout and before the
        // draft is written; access and not-found failures are reported against the site.
        attachImages(images, username, SITE_NOT_ALLOWED, SITE_NOT_FOUND);
        layoutImageService.substitute(layout, images);
        writeSiteDraft(site, draftSite, layout, username);
      } catch (ObjectNotFoundException | IllegalAccessException | RuntimeException e) {
        layoutImageService.compensate(images);
        throw e;
      }
    } finally {
      layoutImageService.release(images);
    }
    // The answer reads the site back, describing the draft that now exists.
    return describeStoredSite(siteKey, username);
  }

  private SiteKey writeSiteDraft(PortalConfig site,
                                 PortalConfig draftSite,
                                 LayoutModel layout,
                                 String username) throws ObjectNotFoundException,
                                                  IllegalAccessException {
    try {
      // On a first edit the draft site is created from the live site and its key is used;
      // otherwise the existing draft's key is used. The key is returned so moveLayoutApplication
      // can read the written layout back.
      SiteKey draftSiteKey = draftSite == null ? layoutDraftService.createDraftSite(site, username) : draftSite.getSiteKey();
      siteLayoutService.updateSiteLayout(draftSiteKey, layout.toSite(), false, username);
      return draftSiteKey;
    } catch (ObjectNotFoundException e) {
      throw new ObjectNotFoundException(SITE_NOT_FOUND);
    } catch (IllegalAccessException e) {
      throw new IllegalAccessException(SITE_NOT_ALLOWED);
    } catch (IllegalArgumentException e) {
      throw new IllegalArgumentException(STYLING_NOT_ACCEPTED);
    } catch (RuntimeException e) {
      throw applicationDraftService.translateWriteFailure(e, site.getSiteKey(), username, SITE_LAYOUT_NOT_SAVED);
    }
  }

  public Object publishLayout(Long siteId, String pageRef) throws ObjectNotFoundException,
                                                           IllegalAccessException {
    // A page_ref routes the call to the page variant, and then site_id must be null; without
    // page_ref, a valid site_id is required.
    if (pageRef != null) {
      refuseGiven(siteId, PAGE_REF_NOT_ACCEPTED);
      return publishPageLayout(pageRef);
    }
    requireSiteId(siteId);
    String username = getCurrentUserName();
    PortalConfig site = applicationDraftService.readEditableSite(siteId, username);
    SiteKey siteKey = site.getSiteKey();
    try {
      // Any not-found failure while publishing is reported as a missing draft, and an access
      // failure as a site refusal.
      layoutDraftService.publishSite(site, username);
    } catch (ObjectNotFoundException e) {
      throw new ObjectNotFoundException(DRAFT_NOT_FOUND);
    } catch (IllegalAccessException e) {
      throw new IllegalAccessException(SITE_NOT_ALLOWED);
    } catch (RuntimeException e) {
      throw applicationDraftService.translateWriteFailure(e, siteKey, username, SITE_LAYOUT_NOT_PUBLISHED);
    }
    return describeStoredSite(siteKey, username);
  }

  public Object discardLayoutDraft(Long siteId, String pageRef) throws ObjectNotFoundException,
                                                               IllegalAccessException {
    if (pageRef != null) {
      refuseGiven(siteId, PAGE_REF_NOT_ACCEPTED);
      return discardPageDraft(pageRef);
    }
    requireSiteId(siteId);
    String username = getCurrentUserName();
    PortalConfig site = applicationDraftService.readEditableSite(siteId, username);
    SiteKey siteKey = site.getSiteKey();
    try {
      // Discarding mirrors publishing: not found becomes a missing draft, and other runtime
      // failures are translated with SITE_LAYOUT_NOT_SAVED.
      layoutDraftService.discardDraftSite(site, username);
    } catch (ObjectNotFoundException e) {
      throw new ObjectNotFoundException(DRAFT_NOT_FOUND);
    } catch (IllegalAccessException e) {
      throw new IllegalAccessException(SITE_NOT_ALLOWED);
    } catch (RuntimeException e) {
      throw applicationDraftService.translateWriteFailure(e, siteKey, username, SITE_LAYOUT_NOT_SAVED);
    }
    return describeStoredSite(siteKey, username);
  }

  public PageDescription setPageLayout(String pageRef,
                                       List<SectionDescription> sections) throws ObjectNotFoundException,
                                                                          IllegalAccessException {
    PageKey pageKey = parsePageKey(pageRef);
    String username = getCurrentUserName();
    Page livePage = applicationDraftService.readEditablePage(pageKey, username);
    // Page edits require the live navigation node id. The draft page is looked up from it, and its
    // absence means this call makes the first edit.
    long liveNodeId = applicationDraftService.requireLiveNodeId(pageKey, username);
    PageKey draftPageKey = layoutDraftService.getDraftPageKey(liveNodeId, username);
    boolean createDraft = draftPageKey == null;
    // The stored layout is the draft when present, else the live page; a missing layout is refused
    // with the message naming which one was read.
    Page stored = pageLayoutService.getPageLayout(createDraft ? pageKey : draftPageKey);
    if (stored == null) {
      throw new ObjectNotFoundException(createDraft ? PAGE_NOT_FOUND : DRAFT_NOT_FOUND);
    }
    // Page images are tracked under the live page's storage id, which is the same key whether the
    // draft exists or not.
    ImageConsumption images = layoutImageService.consumption(livePage.getStorageId(), username);
    try {
      LayoutModel layout = layoutDescriptionService.toPageLayout(sections,
                                                                 stored,
                                                                 username,
                                                                 getCurrentUserLocale(),
                                                                 images);
      try {
        attachImages(images, username, PAGE_NOT_ALLOWED, PAGE_NOT_FOUND);
        layoutImageService.substitute(layout, images);
        // writePageDraft receives the stored layout, so that on a first edit it can rebase the
        // model from the live page onto the newly created draft.
        writePageDraft(pageKey, liveNodeId, draftPageKey, stored, layout, username);
      } catch (ObjectNotFoundException | IllegalAccessException | RuntimeException e) {
        layoutImageService.compensate(images);
        throw e;
      }
    } finally {
      layoutImageService.release(images);
    }
    return describeStoredPage(pageKey, liveNodeId, username);
  }

  public Object setLayoutStyles(Long siteId,
                                String pageRef,
                                List<ElementStyling> elements) throws ObjectNotFoundException,
                                                               IllegalAccessException {
    if (pageRef != null) {
      refuseGiven(siteId, PAGE_REF_NOT_ACCEPTED);
      return setPageStyles(pageRef, elements);
    }
    requireSiteId(siteId);
    String username = getCurrentUserName();
    PortalConfig site = applicationDraftService.readEditableSite(siteId, username);
    PortalConfig draftSite = applicationDraftService.readDraftSite(siteId, username);
    boolean createDraft = draftSite == null;
    ImageConsumption images = layoutImageService.consumption(SITE_KEY_PREFIX + site.getId(), username);
    try {
      // toStyledSite receives the image consumption, so images named in styles are attached,
      // substituted and compensated exactly as in setSiteLayout.
      LayoutModel layout = layoutDescriptionService.toStyledSite(elements,
                                                                 createDraft ? site : draftSite,
                                                                 createDraft,
                                                                 username,
                                                                 images);
      try {
        attachImages(images, username, SITE_NOT_ALLOWED, SITE_NOT_FOUND);
        layoutImageService.substitute(layout, images);
        writeSiteDraft(site, draftSite, layout, username);
      } catch (ObjectNotFoundException | IllegalAccessException | RuntimeException e) {
        layoutImageService.compensate(images);
        throw e;
      }
    } finally {
      layoutImageService.release(images);
    }
    return describeStoredSite(site.getSiteKey(), username);
  }

  public Object setLayoutVisibility(Long siteId,
                                    String pageRef,
                                    List<ElementDisplay> elements) throws ObjectNotFoundException,
                                                                   IllegalAccessException {
    if (pageRef != null) {
      refuseGiven(siteId, PAGE_REF_NOT_ACCEPTED);
      return setPageVisibility(pageRef, elements);
    }
    requireSiteId(siteId);
    String username = getCurrentUserName();
    PortalConfig site = applicationDraftService.readEditableSite(siteId, username);
    PortalConfig draftSite = applicationDraftService.readDraftSite(siteId, username);
    boolean createDraft = draftSite == null;
    // Visibility changes open no image consumption and go straight to the draft write.
    LayoutModel layout = layoutDescriptionService.toDisplayedSite(elements, createDraft ? site : draftSite, createDraft, username);
    writeSiteDraft(site, draftSite, layout, username);
    return describeStoredSite(site.getSiteKey(), username);
  }

  public Object configureLayoutApplications(Long siteId,
                                            String pageRef,
                                            List<ApplicationSettingsEntry> applications) throws ObjectNotFoundException,
                                                                                         IllegalAccessException {
    // The application list is checked before routing, so site and page calls share the same
    // limits. Null settings entries are dropped per application, and the resulting list keeps the
    // order of the ids.
    List<String> applicationIds = requireApplicationIds(applications);
    List<Map<String, Object>> settings = applications.stream()
                                                     .map(a -> applicationSettingsService.dropNullEntries(a.settings()))
                                                     .toList();
    if (pageRef != null) {
      refuseGiven(siteId, PAGE_REF_NOT_ACCEPTED);
      return configurePageApplications(pageRef, applicationIds, settings);
    }
    requireSiteId(siteId);
    String username = getCurrentUserName();
    DraftWindows windows = applicationDraftService.resolveSite(siteId, applicationIds, username);
    // Checked across all entries after the windows are resolved: two applications naming the same
    // staged image are refused together.
    refuseUploadIdUsedTwice(settings);
    // the whole batch is validated before the pending draft is created or any value is applied
    applicationSettingsService.validate(windows.contexts(), settings, applicationIds);
    applyOnDraft(windows, settings, applicationIds, username);
    return describeStoredSite(windows.liveSite().getSiteKey(), username);
  }

  public ApplicationPlacement moveLayoutApplication(Long siteId,
                                                    String pageRef,
                                                    String applicationId,
                                                    ApplicationToPlace application,
                                                    ApplicationPosition position) throws ObjectNotFoundException,
                                                                                  IllegalAccessException {
    // Exactly one of application_id, which moves an existing application, or application, which
    // places a new one, must be given; both null or both set are refused.
    if (isNull(applicationId) == isNull(application)) {
      throw new IllegalArgumentException(APPLICATION_ID_NOT_ACCEPTED);
    }
    if (pageRef != null) {
      refuseGiven(siteId, PAGE_REF_NOT_ACCEPTED);
      return movePageApplication(pageRef, applicationId, application, position);
    }
    requireSiteId(siteId);
    String username = getCurrentUserName();
    PortalConfig site = applicationDraftService.readEditableSite(siteId, username);
    PortalConfig draftSite = applicationDraftService.readDraftSite(siteId, username);
    boolean createDraft = draftSite == null;
    PortalConfig stored = createDraft ? site : draftSite;
    // A move and a placement both return the new layout together with the path of the application
    // inside it. That path is used to find the application's id after the write.
    PlacedLayout placed = application == null
                                             ? layoutDescriptionService.toMovedSite(applicationId, position, stored, createDraft, username)
                                             : layoutDescriptionService.toPlacedSite(application,
                                                                                     position,
                                                                                     stored,
                                                                                     createDraft,
                                                                                     username,
                                                                                     getCurrentUserLocale());
    SiteKey draftSiteKey = writeSiteDraft(site, draftSite, placed.layout(), username);
    // read back to resolve the id of the placed application
    PortalConfig written = layoutService.getPortalConfig(draftSiteKey);
    // The id comes from the window at the recorded path in the written draft layout; it is null
    // when the draft cannot be read back or no window sits at that path.
    return new ApplicationPlacement(placedId(written == null ? null : written.getPortalLayout(), placed.path()),
                                    describeStoredSite(site.getSiteKey(), username));
  }

  public Object removeLayoutApplication(Long siteId,
                                        String pageRef,
                                        String applicationId) throws ObjectNotFoundException,
                                                              IllegalAccessException {
    if (pageRef != null) {
      refuseGiven(siteId, PAGE_REF_NOT_ACCEPTED);
      return removePageApplication(pageRef, applicationId);
    }
    requireSiteId(siteId);
    String username = getCurrentUserName();
    PortalConfig site = applicationDraftService.readEditableSite(siteId, username);
    PortalConfig draftSite = applicationDraftService.readDraftSite(siteId, username);
    boolean createDraft = draftSite == null;
    LayoutModel layout =
                       layoutDescriptionService.toRemovedSite(applicationId, createDraft ? site : draftSite, createDraft, username);
    writeSiteDraft(site, draftSite, layout, username);
    return describeStoredSite(site.getSiteKey(), username);
  }

  private PageDescription configurePageApplications(String pageRef,
                                                    List<String> applicationIds,
                                                    List<Map<String, Object>> settings) throws ObjectNotFoundException,
                                                                                        IllegalAccessException {
    PageKey pageKey = parsePageKey(pageRef);
    String username = getCurrentUserName();
    // The page variant resolves the windows on the page from both the parsed key and the ref as
    // given, then follows the same check, validate and apply order as the site variant.
    DraftWindows windows = applicationDraftService.resolvePage(pageKey, pageRef, applicationIds, username);
    refuseUploadIdUsedTwice(settings);
    applicationSettingsService.validate(windows.contexts(), settings, applicationIds);
    applyOnDraft(windows, settings, applicationIds, username);
    return describeStoredPage(pageKey, windows.liveNodeId(), username);
  }

  /**
   * Rejects a call naming the same staged image twice, whichever windows the entries target.
   */
  private void refuseUploadIdUsedTwice(List<Map<String, Object>> settings) {
    // Ids are compared after trimming, so " a1" and "a1" clash. Values that are not strings, and
    // blank strings, are skipped.
    Set<String> uploadIds = new HashSet<>();
    for (Map<String, Object> applicationSettings : settings) {
      if (applicationSettings.get(IMAGE_UPLOAD_ID_SETTING) instanceof String uploadId && StringUtils.isNotBlank(uploadId)
          && !uploadIds.add(uploadId.trim())) {
        throw new IllegalArgumentException("upload id used twice");
      }
    }
  }

  private void applyOnDraft(DraftWindows windows,
                            List<Map<String, Object>> settings,
                            List<String> applicationIds,
                            String username) throws ObjectNotFoundException, IllegalAccessException {
    // On a first edit, the settings are applied to the contexts returned for the new draft rather
    // than to the windows resolved earlier, and the apply is handed to onCreatedDraft as a
    // callback. With a draft already present, they are applied to the resolved contexts directly.
    if (windows.createDraft()) {
      List<ApplicationSettingsContext> contexts = applicationDraftService.createDraft(windows, username);
      applicationDraftService.onCreatedDraft(() -> {
        applicationSettingsService.apply(contexts, settings, applicationIds);
        return null;
      });
    } else {
      applicationSettingsService.apply(windows.contexts(), settings, applicationIds);
    }
  }

  private List<String> requireApplicationIds(List<ApplicationSettingsEntry> applications) {
    // Between 1 and 200 entries are accepted, none of them null; each application id must be
    // non-blank and unique by exact string comparison, so the same id given twice is refused.
    if (applications == null || applications.isEmpty() || applications.size() > 200 || applications.stream().anyMatch(Objects::isNull)) {
      throw new IllegalArgumentException(APPLICATIONS_NOT_ACCEPTED);
    }
    Set<String> seen = new HashSet<>();
    for (ApplicationSettingsEntry application : applications) {
      if (StringUtils.isBlank(application.applicationId()) || !seen.add(application.applicationId())) {
        throw new IllegalArgumentException(APPLICATION_ID_NOT_ACCEPTED);
      }
    }
    // Ids are returned in input order, which matches the settings list built by the caller index
    // by index.
    return applications.stream().map(ApplicationSettingsEntry::applicationId).toList();
  }

  private PageDescription setPageStyles(String pageRef,
                                        List<ElementStyling> elements) throws ObjectNotFoundException,
                                                                       IllegalAccessException {
    PageKey pageKey = parsePageKey(pageRef);
    String username = getCurrentUserName();
    Page livePage = applicationDraftService.readEditablePage(pageKey, username);
    long liveNodeId = applicationDraftService.requireLiveNodeId(pageKey, username);
    PageKey draftPageKey = layoutDraftService.getDraftPageKey(liveNodeId, username);
    boolean createDraft = draftPageKey == null;
    Page stored = pageLayoutService.getPageLayout(createDraft ? pageKey : draftPageKey);
    if (stored == null) {
      throw new ObjectNotFoundException(createDraft ? PAGE_NOT_FOUND : DRAFT_NOT_FOUND);
    }
    ImageConsumption images = layoutImageService.consumption(livePage.getStorageId(), username);
    try {
      // As with the page layout, images named in styles are attached and substituted before the
      // draft write, and compensated if any of these steps fails.
      LayoutModel layout = layoutDescriptionService.toStyledPage(elements, stored, username, images);
      try {
        attachImages(images, username, PAGE_NOT_ALLOWED, PAGE_NOT_FOUND);
        layoutImageService.substitute(layout, images);
        writePageDraft(pageKey, liveNodeId, draftPageKey, stored, layout, username);
      } catch (ObjectNotFoundException | IllegalAccessException | RuntimeException e) {
        layoutImageService.compensate(images);
        throw e;
      }
    } finally {
      layoutImageService.release(images);
    }
    return describeStoredPage(pageKey, liveNodeId, username);
  }

  private PageDescription setPageVisibility(String pageRef,
                                            List<ElementDisplay> elements) throws ObjectNotFoundException,
                                                                           IllegalAccessException {
    PageKey pageKey = parsePageKey(pageRef);
    String username = getCurrentUserName();
    applicationDraftService.readEditablePage(pageKey, username);
    long liveNodeId = applicationDraftService.requireLiveNodeId(pageKey, username);
    PageKey draftPageKey = layoutDraftService.getDraftPageKey(liveNodeId, username);
    boolean createDraft = draftPageKey == null;
    Page stored = pageLayoutService.getPageLayout(createDraft ? pageKey : draftPageKey);
    if (stored == null) {
      throw new ObjectNotFoundException(createDraft ? PAGE_NOT_FOUND : DRAFT_NOT_FOUND);
    }
    // Visibility changes on a page open no image consumption; the model is built from the stored
    // layout and written straight to the draft.
    LayoutModel layout = layoutDescriptionService.toDisplayedPage(elements, stored, username);
    writePageDraft(pageKey, liveNodeId, draftPageKey, stored, layout, username);
    return describeStoredPage(pageKey, liveNodeId, username);
  }

  private ApplicationPlacement movePageApplication(String pageRef,
                                                   String applicationId,
                                                   ApplicationToPlace application,
                                                   ApplicationPosition position) throws ObjectNotFoundException,
                                                                                 IllegalAccessException {
    PageKey pageKey = parsePageKey(pageRef);
    String username = getCurrentUserName();
    applicationDraftService.readEditablePage(pageKey, username);
    long liveNodeId = applicationDraftService.requireLiveNodeId(pageKey, username);
    PageKey draftPageKey = layoutDraftService.getDraftPageKey(liveNodeId, username);
    // readStoredPage reads the draft when there is one, else the live page, and refuses a missing
    // layout.
    Page stored = readStoredPage(pageKey, draftPageKey);
    PlacedLayout placed = application == null
                                             ? layoutDescriptionService.toMovedPage(applicationId, position, stored, username)
                                             : layoutDescriptionService.toPlacedPage(application,
                                                                                     position,
                                                                                     stored,
                                                                                     username,
                                                                                     getCurrentUserLocale());
    // The returned key is the draft that was written, created here on a first edit. It is read
    // back to find the id of the placed application.
    PageKey targetPageKey = writePageDraft(pageKey, liveNodeId, draftPageKey, stored, placed.layout(), username);
    return new ApplicationPlacement(placedId(pageLayoutService.getPageLayout(targetPageKey), placed.path()),
                                    describeStoredPage(pageKey, liveNodeId, username));
  }

  private PageDescription removePageApplication(String pageRef,
                                                String applicationId) throws ObjectNotFoundException, IllegalAccessException {
    PageKey pageKey = parsePageKey(pageRef);
    String username = getCurrentUserName();
    applicationDraftService.readEditablePage(pageKey, username);
    long liveNodeId = applicationDraftService.requireLiveNodeId(pageKey, username);
    PageKey draftPageKey = layoutDraftService.getDraftPageKey(liveNodeId, username);
    Page stored = readStoredPage(pageKey, draftPageKey);
    LayoutModel layout = layoutDescriptionService.toRemovedPage(applicationId, stored, username);
    writePageDraft(pageKey, liveNodeId, draftPageKey, stored, layout, username);
    return describeStoredPage(pageKey, liveNodeId, username);
  }

  private Page readStoredPage(PageKey pageKey, PageKey draftPageKey) throws ObjectNotFoundException {
    Page stored = pageLayoutService.getPageLayout(draftPageKey == null ? pageKey : draftPageKey);
    if (stored == null) {
      throw new ObjectNotFoundException(draftPageKey == null ? PAGE_NOT_FOUND : DRAFT_NOT_FOUND);
    }
    return stored;
  }

  private String placedId(ModelObject written, List<Integer> path) {
    // The window is looked up by the path returned with the placed layout; a null tree or an empty
    // slot gives a null id.
    Application window = written == null ? null : applicationSettingsService.atPath(written, path);
    return window == null ? null : window.getStorageId();
  }

  // On a first edit the draft page is created, then the layout is rebased onto its storage before
  // being written; a failed rebase means the layout is outdated.
  private PageKey writePageDraft(PageKey pageKey,
                                 long liveNodeId,
                                 PageKey draftPageKey,
                                 Page stored,
                                 LayoutModel layout,
                                 String username) throws ObjectNotFoundException, IllegalAccessException {
    // An existing draft is written to directly; only a first edit creates the draft page and
    // rebases the layout.
    PageKey targetPageKey = draftPageKey;
    if (draftPageKey == null) {
      try {
        targetPageKey = layoutDraftService.createDraftPage(liveNodeId, username);
      } catch (ObjectNotFoundException e) {
        throw new ObjectNotFoundException(PAGE_NOT_FOUND);
      } catch (IllegalAccessException e) {
        // A refused draft creation is reported as a navigation refusal rather than a page refusal.
        throw new IllegalAccessException(NAVIGATION_NOT_ALLOWED);
      } catch (RuntimeException e) {
        throw applicationDraftService.translateWriteFailure(e, pageKey, username, PAGE_LAYOUT_NOT_SAVED);
      }
      // The rebase receives the layout the model was built from, a fresh read of the live page,
      // and the new draft page.
      if (!layout.rebaseStorage(stored,
                                pageLayoutService.getPageLayout(pageKey),
                                pageLayoutService.getPageLayout(targetPageKey))) {
        throw new IllegalStateException(LAYOUT_OUTDATED);
      }
    }
    try {
      // The layout is written under the formatted draft key, so a not-found here concerns the
      // draft that was just resolved or created and is reported as DRAFT_NOT_FOUND.
      pageLayoutService.updatePageLayout(targetPageKey.format(), layout.toPage(), false, username);
      return targetPageKey;
    } catch (ObjectNotFoundException e) {
      throw new ObjectNotFoundException(DRAFT_NOT_FOUND);
    } catch (IllegalAccessException e) {
      throw new IllegalAccessException(PAGE_NOT_ALLOWED);
    } catch (IllegalArgumentException e) {
      throw new IllegalArgumentException(STYLING_NOT_ACCEPTED);
    } catch (RuntimeException e) {
      throw applicationDraftService.translateWriteFailure(e, pageKey, username, PAGE_LAYOUT_NOT_SAVED);
    }
  }

  public NavigationItemDescription createPage(Long siteId,
                                              Long parentNodeId,
                                              String label,
                                              Map<String, String> labels,
                                              String urlName,
                                              String type,
                                              Long pageTemplateId,
                                              String pageRef,
                                              String url,
                                              String target,
                                              String icon,
                                              Boolean visible,
                                              ScheduleDescription scheduled,
                                              List<String> accessPermissions,
                                              String editPermission) throws ObjectNotFoundException,
                                                                     IllegalAccessException {
    requireSiteId(siteId);
    String username = getCurrentUserName();
    PortalConfig site = readSite(siteId, username);
    SiteKey siteKey = site.getSiteKey();
    // The site must be readable and its navigation editable before any argument is examined.
    if (!aclService.canEditNavigation(siteKey, username)) {
      throw new IllegalAccessException(NAVIGATION_NOT_ALLOWED);
    }
    // All arguments are validated before the parent is resolved or anything is written. url_name
    // defaults from the label, and the item is visible unless visible is exactly false.
    NavigationItemType itemType = requireType(type);
    String itemLabel = requireLabel(label);
    Map<String, String> itemLabels = requireLabels(labels);
    String itemName = requireUrlName(urlName, itemLabel);
    String itemIcon = icon == null ? null : requireIcon(icon);
    boolean displayed = !FALSE.equals(visible);
    // The schedule is checked against the visibility the item will get, so a hidden item given a
    // schedule is refused.
    NodeSchedule schedule = requireSchedule(scheduled, displayed);
    List<String> pageAccessPermissions = requireAccessPermissions(accessPermissions);
    String pageEditPermission = requireEditPermission(editPermission);
    PageCreateModel pageModel = null;
    String itemPageRef = null;
    String itemTarget = null;
    // Each type admits only its own arguments. PAGE creates a page from a template, LINK creates a
    // link page from url, and EXISTING_PAGE points at a viewable page while keeping that page's
    // permissions. Any other type takes none of these, not even target. A refused argument is any
    // non-null one, so an empty string counts as given.
    switch (itemType) {
    case PAGE -> {
      refuseGiven(pageRef, PAGE_REF_NOT_ACCEPTED);
      refuseGiven(url, URL_NOT_ACCEPTED);
      pageModel = newPageModel(itemName,
                               itemLabel,
                               PageType.PAGE,
                               null,
                               resolvePageTemplateId(pageTemplateId),
                               pageAccessPermissions,
                               pageEditPermission);
      itemTarget = LinkTarget.parse(target).getStateValue();
    }
    case LINK -> {
      refuseGiven(pageRef, PAGE_REF_NOT_ACCEPTED);
      refuseGiven(pageTemplateId, PAGE_TEMPLATE_NOT_ACCEPTED);
      pageModel = newPageModel(itemName,
                               itemLabel,
                               PageType.LINK,
                               requireUrl(url),
                               null,
                               pageAccessPermissions,
                               pageEditPermission);
      itemTarget = LinkTarget.parse(target).getStateValue();
    }
    case EXISTING_PAGE -> {
      refuseGiven(url, URL_NOT_ACCEPTED);
      refuseGiven(pageTemplateId, PAGE_TEMPLATE_NOT_ACCEPTED);
      refuseGiven(pageAccessPermissions, ACCESS_PERMISSIONS_NOT_ACCEPTED);
      refuseGiven(pageEditPermission, EDIT_PERMISSION_NOT_ACCEPTED);
      itemPageRef = requireExistingPage(pageRef, username).format();
      itemTarget = LinkTarget.parse(target).getStateValue();
    }
    default -> {
      refuseGiven(pageRef, PAGE_REF_NOT_ACCEPTED);
      refuseGiven(url, URL_NOT_ACCEPTED);
      refuseGiven(target, TARGET_NOT_ACCEPTED);
      refuseGiven(pageTemplateId, PAGE_TEMPLATE_NOT_ACCEPTED);
      refuseGiven(pageAccessPermissions, ACCESS_PERMISSIONS_NOT_ACCEPTED);
      refuseGiven(pageEditPermission, EDIT_PERMISSION_NOT_ACCEPTED);
    }
    }
    // With no parent given, the site's default parent node is used; a given parent must be
    // editable and belong to the same site.
    long parentId = resolveParentNodeId(siteKey, parentNodeId, username);
    // Instants are passed only for a schedule that is given and not cleared; otherwise both are
    // null and the temporal flag is false.
    boolean temporal = schedule != null && !schedule.isCleared();
    NavigationCreateModel nodeModel = new NavigationCreateModel(parentId,
                                                                null,
                                                                itemLabel,
                                                                itemName,
                                                                displayed,
                                                                temporal,
                                                                false,
                                                                temporal ? schedule.start() : null,
                                                                temporal ? schedule.end() : null,
                                                                itemPageRef,
                                                                itemTarget,
                                                                false,
                                                                itemIcon,
                                                                withDefaultLanguage(itemLabels, itemLabel));
    org.exoplatform.portal.mop.navigation.NodeData node;
    try {
      // The item and its page, if any, are created by one call. A not-found failure is told apart
      // by the service's exact message: with parent 12, the message "Parent node with id 12
      // doesn't exist" means the parent is missing, and any other message is treated as a missing
      // page.
      node = navigationLayoutService.createNodeWithPage(nodeModel, pageModel, username);
    } catch (ObjectNotFoundException e) {
      throw new ObjectNotFoundException(isParentNotFound(e, parentId) ? PARENT_NODE_NOT_FOUND : PAGE_NOT_FOUND);
    } catch (IllegalAccessException e) {
      throw new IllegalAccessException(NAVIGATION_NOT_ALLOWED);
    } catch (RuntimeException e) {
      throw translateNavigationFailure(e, username, NODE_NOT_SAVED);
    }
    // The node id comes back as a string and is parsed so the stored item can be read back for the
    // answer.
    return describeStoredItem(siteKey, Long.parseLong(node.getId()), username);
  }

  public NavigationItemDescription updatePage(Long nodeId,
                                              String label,
                                              Map<String, String> labels,
                                              String urlName,
                                              String type,
                                              Long pageTemplateId,
                                              String pageRef,
                                              String url,
                                              String target,
                                              String icon,
                                              Boolean visible,
                                              ScheduleDescription scheduled,
                                              List<String> accessPermissions,
                                              String editPermission) throws ObjectNotFoundException,
                                                                     IllegalAccessException {
    requireNodeId(nodeId, NODE_ID_NOT_ACCEPTED);
    String username = getCurrentUserName();
    // Draft items are reported as missing, like unknown ids, and navigation that cannot be edited
    // is refused.
    org.exoplatform.portal.mop.navigation.NodeData node = readEditableNode(nodeId, username, NODE_NOT_FOUND);
    // url_name may be repeated but not changed: its trimmed value must equal the stored name.
    if (urlName != null && !StringUtils.equals(StringUtils.trim(urlName), node.getName())) {
      throw new IllegalArgumentException(URL_NAME_NOT_CHANGEABLE);
    }
    NodeState state = node.getState() == null ? NodeState.INITIAL : node.getState();
    PageKey storedPageKey = state.getPageRef();
    PageState storedPage = storedPageKey == null ? null : pageStateOrNull(storedPageKey);
    // The current type is derived from the stored page. No page ref gives GROUP, and a page whose
    // state has type LINK gives LINK. Any other page, including one whose state cannot be read,
    // gives PAGE.
    NavigationItemType storedType = storedPageKey == null ? NavigationItemType.GROUP
                                                          : isLinkPage(storedPage) ? NavigationItemType.LINK
                                                                                   : NavigationItemType.PAGE;
    // Without type, a page_ref makes the item point at an existing page, and with neither the
    // stored type is kept. For example, a LINK item updated with only a label goes through the
    // LINK branch.
    NavigationItemType itemType = type == null ? pageRef == null ? storedType : NavigationItemType.EXISTING_PAGE : requireType(type);
    NavigationItemUpdate update = new NavigationItemUpdate();
    // Null properties mean no change and are validated only when given.
    update.setLabel(label == null ? null : requireLabel(label));
    update.setLabels(requireLabels(labels));
    update.setIcon(icon == null ? null : requireIcon(icon));
    update.setVisible(visible);
    // the visibility the item gets once this call applies, to check the schedule against it
    boolean displayed =
                      visible == null ? state.getVisibility() != Visibility.HIDDEN && state.getVisibility() != Visibility.SYSTEM
                                      : visible.booleanValue();
    // The schedule check uses the visibility computed above, so making an item hidden and
    // scheduling it in the same call is refused.
    update.setSchedule(requireSchedule(scheduled, displayed));
    update.setAccessPermissions(requireAccessPermissions(accessPermissions));
    update.setEditPermission(requireEditPermission(editPermission));
    switch (itemType) {
    case PAGE -> {
      refuseGiven(url, URL_NOT_ACCEPTED);
      refuseGiven(pageRef, PAGE_REF_NOT_ACCEPTED);
      // a change of type creates the page of the new type, so does a template pick
      if (type != null && (storedPageKey == null || storedType == NavigationItemType.LINK || pageTemplateId != null)) {
        // The new page takes the node's name and the new label if one is given, else the stored
        // label; no permissions are passed to it.
        update.setNewPage(newPageModel(node.getName(),
                                       itemLabel(update, state),
                                       PageType.PAGE,
                                       null,
                                       resolvePageTemplateId(pageTemplateId),
                                       null,
                                       null));
      } else {
        // When the page type stays the same or no type is given, the page is left as it is, so a
        // template cannot be picked.
        refuseGiven(pageTemplateId, PAGE_TEMPLATE_NOT_ACCEPTED);
      }
    }
    case LINK -> {
      refuseGiven(pageRef, PAGE_REF_NOT_ACCEPTED);
      refuseGiven(pageTemplateId, PAGE_TEMPLATE_NOT_ACCEPTED);
      // A link item only updates its URL, and a null url keeps the current one. A page or group
      // item turned into a link needs a url for its new link page.
      if (storedType == NavigationItemType.LINK) {
        update.setLink(url == null ? null : requireUrl(url));
      } else {
        update.setNewPage(newPageModel(node.getName(),
                                       itemLabel(update, state),
                                       PageType.LINK,
                                       requireUrl(url),
                                       null,
                                       null,
                                       null));
      }
    }
    case EXISTING_PAGE -> {
      refuseGiven(url, URL_NOT_ACCEPTED);
      refuseGiven(pageTemplateId, PAGE_TEMPLATE_NOT_ACCEPTED);
      // Permissions of a referenced existing page cannot be set from this call.
      refuseGiven(update.getAccessPermissions(), ACCESS_PERMISSIONS_NOT_ACCEPTED);
      refuseGiven(update.getEditPermission(), EDIT_PERMISSION_NOT_ACCEPTED);
      update.setPageRef(requireExistingPage(pageRef, username).format());
    }
    default -> {
      refuseGiven(pageRef, PAGE_REF_NOT_ACCEPTED);
      refuseGiven(url, URL_NOT_ACCEPTED);
      refuseGiven(target, TARGET_NOT_ACCEPTED);
      refuseGiven(pageTemplateId, PAGE_TEMPLATE_NOT_ACCEPTED);
      refuseGiven(update.getAccessPermissions(), ACCESS_PERMISSIONS_NOT_ACCEPTED);
      refuseGiven(update.getEditPermission(), EDIT_PERMISSION_NOT_ACCEPTED);
      // An explicit change to any type other than page, link or existing page detaches a stored
      // page; without type the page stays attached.
      update.setDetachPage(type != null && storedPageKey != null);
    }
    }
    // A given target reaches this point only for page, link and existing page items, since the
    // other branch refuses it.
    if (target != null) {
      update.setTarget(LinkTarget.parse(target).getStateValue());
    }
    // A new link or new permissions change an existing page, so the user must be able to edit that
    // page. An item with no page has nothing to change and is refused, with the URL message when a
    // link was given.
    if (update.getNewPage() == null && (update.getLink() != null || update.getAccessPermissions() != null
        || update.getEditPermission() != null)) {
      PageKey pageKey = update.getPageRef() == null ? storedPageKey : PageKey.parse(update.getPageRef());
      if (pageKey == null) {
        throw new IllegalArgumentException(update.getLink() == null ? ACCESS_PERMISSIONS_NOT_ACCEPTED : URL_NOT_ACCEPTED);
      }
      if (!aclService.canEditPage(pageKey, username)) {
        throw new IllegalAccessException(PAGE_NOT_ALLOWED);
      }
    }
    try {
      navigationLayoutService.updateNodeAndPagePermissions(nodeId, update, username);
    } catch (ObjectNotFoundException e) {
      // The exact service message tells a missing node, such as "Node with id 7 doesn't exist" for
      // node 7, apart from a missing page.
      throw new ObjectNotFoundException(isNodeNotFound(e, nodeId) ? NODE_NOT_FOUND : PAGE_NOT_FOUND);
    } catch (IllegalAccessException e) {
      throw new IllegalAccessException(PAGE_NOT_ALLOWED);
    } catch (RuntimeException e) {
      throw translateNavigationFailure(e, username, NODE_NOT_SAVED);
    }
    return describeStoredItem(node.getSiteKey(), nodeId, username);
  }

  public void deletePage(Long nodeId) throws ObjectNotFoundException, IllegalAccessException {
    requireNodeId(nodeId, NODE_ID_NOT_ACCEPTED);
    String username = getCurrentUserName();
    // The node is read first so that draft items and non-editable nodes are refused with this
    // class's messages before the deletion.
    readEditableNode(nodeId, username, NODE_NOT_FOUND);
    try {
      navigationLayoutService.deleteNode(nodeId, 0l, username);
    } catch (ObjectNotFoundException e) {
      throw new ObjectNotFoundException(NODE_NOT_FOUND);
    } catch (IllegalAccessException e) {
      throw new IllegalAccessException(NAVIGATION_NOT_ALLOWED);
    } catch (RuntimeException e) {
      LOG.warn("Navigation item {} could not be deleted by {}", nodeId, username, e);
      throw new IllegalStateException(NODE_NOT_DELETED);
    }
  }

  private PageDescription publishPageLayout(String pageRef) throws ObjectNotFoundException,
                                                            IllegalAccessException {
    PageKey pageKey = parsePageKey(pageRef);
    String username = getCurrentUserName();
    applicationDraftService.readEditablePage(pageKey, username);
    // The live node id is required, and publishing works from it together with the live key.
    long liveNodeId = applicationDraftService.requireLiveNodeId(pageKey, username);
    try {
      layoutDraftService.publishPage(pageKey, liveNodeId, username);
    } catch (ObjectNotFoundException e) {
      throw new ObjectNotFoundException(DRAFT_NOT_FOUND);
    } catch (IllegalAccessException e) {
      throw new IllegalAccessException(PAGE_NOT_ALLOWED);
    } catch (IllegalArgumentException e) {
      // An argument rejection while publishing is reported as a styling refusal, as in the draft
      // writes.
      throw new IllegalArgumentException(STYLING_NOT_ACCEPTED);
    } catch (RuntimeException e) {
      throw applicationDraftService.translateWriteFailure(e, pageKey, username, PAGE_LAYOUT_NOT_PUBLISHED);
    }
    return describeStoredPage(pageKey, liveNodeId, username);
  }

  private PageDescription discardPageDraft(String pageRef) throws ObjectNotFoundException,
                                                           IllegalAccessException {
    PageKey pageKey = parsePageKey(pageRef);
    String username = getCurrentUserName();
    applicationDraftService.readEditablePage(pageKey, username);
    long liveNodeId = applicationDraftService.requireLiveNodeId(pageKey, username);
    try {
      // Discarding mirrors publishing: not found becomes a missing draft, and other runtime
      // failures are translated with PAGE_LAYOUT_NOT_SAVED.
      layoutDraftService.discardDraftPage(pageKey, liveNodeId, username);
    } catch (ObjectNotFoundException e) {
      throw new ObjectNotFoundException(DRAFT_NOT_FOUND);
    } catch (IllegalAccessException e) {
      throw new IllegalAccessException(PAGE_NOT_ALLOWED);
    } catch (RuntimeException e) {
      throw applicationDraftService.translateWriteFailure(e, pageKey, username, PAGE_LAYOUT_NOT_SAVED);
    }
    return describeStoredPage(pageKey, liveNodeId, username);
  }

  private void attachImages(ImageConsumption images,
                            String username,
                            String notAllowed,
                            String notFound) throws ObjectNotFoundException, IllegalAccessException {
    try {
      // Wraps attach so that access and not-found failures carry the refusal of the site or page
      // being edited.
      layoutImageService.attach(images, username);
    } catch (IllegalAccessException e) {
      throw new IllegalAccessException(notAllowed);
    } catch (ObjectNotFoundException e) {
      throw new ObjectNotFoundException(notFound);
    }
  }

  private long imageMaxBytes() {
    // The configured megabytes are used when positive and small enough that multiplying by
    // MEGABYTE cannot overflow a long; otherwise the upload service limit applies.
    if (imageMaxSizeMb > 0 && imageMaxSizeMb <= Long.MAX_VALUE / MEGABYTE) {
      return imageMaxSizeMb * MEGABYTE;
    }
    // an id never registered, the limit of its unknown resource is the configured default
    UploadLimit limit = uploadService.getLimitForResource(new UploadResource(UUID.randomUUID().toString()));
    if (limit != null && limit.getLimit() > 0) {
      // The unit is compared after upper-casing, and anything other than KB or GB counts as
      // megabytes. A limit of 500 KB gives 512000 bytes, and 2 GB gives 2147483648.
      long unit = switch (StringUtils.upperCase(limit.getUnit())) {
      case "KB" -> 1024L;
      case "GB" -> 1024L * 1024L * 1024L;
      default -> MEGABYTE;
      };
      return limit.getLimit() * unit;
    }
    // With no usable limit, 10 MB, that is 10485760 bytes, applies.
    return 10 * MEGABYTE;
  }

  private PageDescription describeStoredPage(PageKey pageKey, long liveNodeId, String username) throws ObjectNotFoundException,
                                                                                                IllegalAccessException {
    // The answer describes the draft when one exists after the call, otherwise the live page, and
    // in both cases it reports the live key.
    PageKey draftPageKey = layoutDraftService.getDraftPageKey(liveNodeId, username);
    boolean draft = draftPageKey != null;
    ModelObject tree;
    try {
      tree = pageLayoutService.getPageLayout(draft ? draftPageKey : pageKey, username);
    } catch (ObjectNotFoundException e) {
      throw new ObjectNotFoundException(draft ? DRAFT_NOT_FOUND : PAGE_NOT_FOUND);
    } catch (IllegalAccessException e) {
      throw new IllegalAccessException(PAGE_NOT_ALLOWED);
    }
    return layoutDescriptionService.toPageDescription(tree, pageKey.format(), draft ? DRAFT : PUBLISHED, username);
  }

  private SiteDescription describeStoredSite(SiteKey siteKey, String username) throws ObjectNotFoundException {
    PortalConfig site = layoutService.getPortalConfig(siteKey);
    if (site == null) {
      throw new ObjectNotFoundException(SITE_NOT_FOUND);
    }
    // The draft is looked up by the live site's id so the description shows pending edits.
    return describeSite(site, applicationDraftService.readDraftSite(site.getId(), username), username);
  }

  private SiteDescription describeSite(PortalConfig site, PortalConfig draftSite, String username) {
    // The layout comes from the draft when present, filtered to what the user may see, while the
    // label and description come from the live site.
    PortalConfig source = draftSite == null ? site : draftSite;
    ModelObject layout = layoutDescriptionService.filterAccessible(source.getPortalLayout(), username);
    String label = StringUtils.defaultIfBlank(site.getLabel(), site.getName());
    String description = site.getDescription();
    // Portal sites take their translated label and description, falling back to the stored values
    // when no translation is found.
    if (StringUtils.equalsIgnoreCase(site.getType(), SiteType.PORTAL.getName())) {
      try {
        label = resolveLabel(siteLayoutService.getSiteLabels(site.getId(), username), label);
        description = resolveLabel(siteLayoutService.getSiteDescriptions(site.getId(), username), description);
      } catch (ObjectNotFoundException | IllegalAccessException e) {
        // the stored values stand when the labels cannot be read
        LOG.debug("Site {} labels are not readable by {} after their write, the stored values stand", site.getId(), username, e);
      }
    }
    return layoutDescriptionService.toSiteDescription(site, layout, label, description, source.getSiteKey(), draftSite != null, username);
  }

  private PortalConfig readSite(long siteId, String username) throws ObjectNotFoundException, IllegalAccessException {
    try {
      // Lookup failures are rethrown with the site refusals, including the not-found raised for a
      // draft clone just below.
      PortalConfig site = siteLayoutService.getSite(siteId, username);
      // the draft clones are never exposed
      if (StringUtils.equalsIgnoreCase(site.getType(), PortalConfig.DRAFT)) {
        throw new ObjectNotFoundException(SITE_NOT_FOUND);
      }
      return site;
    } catch (ObjectNotFoundException e) {
      throw new ObjectNotFoundException(SITE_NOT_FOUND);
    } catch (IllegalAccessException e) {
      throw new IllegalAccessException(SITE_NOT_ALLOWED);
    }
  }

  // Picks the label of the default language, else the first one, else the fallback
  private String resolveLabel(NodeLabel nodeLabel, String fallback) {
    if (nodeLabel == null || nodeLabel.getLabels() == null || nodeLabel.getLabels().isEmpty()) {
      return fallback;
    }
    String defaultLanguage = nodeLabel.getDefaultLanguage();
    String label = defaultLanguage == null ? null : nodeLabel.getLabels().get(defaultLanguage);
    // With labels {fr: "Accueil", en: "Home"} and default language "en", "Home" is picked. If the
    // default language's label is blank, the first value in the map's iteration order is used, and
    // the fallback is used if that one is blank too.
    return StringUtils.defaultIfBlank(label, StringUtils.defaultIfBlank(nodeLabel.getLabels().values().iterator().next(), fallback));
  }

  private String requireName(String name) {
    String siteName = StringUtils.trim(name);
    // The name is trimmed, then must match NAME_PATTERN; null is refused.
    if (siteName == null || !NAME_PATTERN.matcher(siteName).matches()) {
      throw new IllegalArgumentException(NAME_NOT_ACCEPTED);
    }
    return siteName;
  }

  private String requireLabel(String label) {
    String siteLabel = StringUtils.trimToNull(label);
    // Trimmed first: "  Home  " gives "Home", while a blank label or one over 200 characters is
    // refused.
    if (siteLabel == null || siteLabel.length() > LABEL_MAX_LENGTH) {
      throw new IllegalArgumentException(LABEL_NOT_ACCEPTED);
    }
    return siteLabel;
  }

  private String requireDescription(String description) {
    String siteDescription = StringUtils.trimToEmpty(description);
    if (siteDescription.length() > DESCRIPTION_MAX_LENGTH) {
      throw new IllegalArgumentException(DESCRIPTION_NOT_ACCEPTED);
    }
    return siteDescription;
  }

  private String requireIcon(String icon) {
    String siteIcon = StringUtils.trim(icon);
    if (siteIcon == null || !ICON_PATTERN.matcher(siteIcon).matches()) {
      throw new IllegalArgumentException(ICON_NOT_ACCEPTED);
    }
    return siteIcon;
  }

  private List<String> requireAccessPermissions(List<String> accessPermissions) {
    // Null means no permissions were given and passes. An empty list is refused, and each entry is
    // trimmed and checked with Everyone allowed.
    if (accessPermissions == null) {
      return null;
    }
    if (accessPermissions.isEmpty()) {
      throw new IllegalArgumentException(ACCESS_PERMISSIONS_NOT_ACCEPTED);
    }
    return accessPermissions.stream()
                            .map(expression -> requirePermission(expression, true, ACCESS_PERMISSIONS_NOT_ACCEPTED))
                            .toList();
  }

  private boolean isAdministeredSite(PortalConfig site) {
    // Portal-type sites whose IS_SPACE_PUBLIC_SITE property is not "true"; a missing property
    // parses as false.
    return StringUtils.equalsIgnoreCase(site.getType(), PortalConfig.PORTAL_TYPE)
        && !Boolean.parseBoolean(site.getProperty("IS_SPACE_PUBLIC_SITE"));
  }

  private String requireEditPermission(String editPermission) {
    // Blank means not given. A single expression, Everyone excluded, is checked and then returned
    // trimmed.
    String expression = StringUtils.trimToNull(editPermission);
    if (expression != null) {
      requirePermission(expression, false, EDIT_PERMISSION_NOT_ACCEPTED);
    }
    return expression;
  }

  // accepts Everyone, when allowed, or a membership expression of an existing group and
  // membership type
  private String requirePermission(String expression, boolean everyoneAllowed, String refusal) {
    String permission = StringUtils.trim(expression);
    if (permission == null) {
      throw new IllegalArgumentException(refusal);
    }
    // Everyone must match exactly, letter case included; anything else must be a membership
    // expression.
    if (StringUtils.equals(permission, "Everyone")) {
      if (!everyoneAllowed) {
        throw new IllegalArgumentException(refusal);
      }
    } else {
      requireMembershipPermission(permission, refusal);
    }
    return permission;
  }

  private void requireMembershipPermission(String permission, String refusal) {
    Matcher matcher = PERMISSION_PATTERN.matcher(permission);
    if (!matcher.matches()) {
      throw new IllegalArgumentException(refusal);
    }
    String membershipType = matcher.group(1);
    String groupId = matcher.group(2);
    try {
      // The group must exist, and the membership type must exist unless it is "*".
      if (organizationService.getGroupHandler().findGroupById(groupId) == null
          || !StringUtils.equals(membershipType, "*")
              && organizationService.getMembershipTypeHandler().findMembershipType(membershipType) == null) {
        throw new IllegalArgumentException(refusal);
      }
    } catch (IllegalArgumentException e) {
      throw e;
    } catch (Exception e) {
      LOG.debug("Error looking up permission expression {}", permission, e);
      throw new IllegalArgumentException(refusal);
    }
  }

  // resolved only from an enabled template matching the given layout
  private long resolveTemplateId(String template) {
    String layout = StringUtils.trimToNull(template);
    if (layout == null) {
      throw new IllegalArgumentException(TEMPLATE_NOT_ACCEPTED);
    }
    // The first enabled template whose layout equals the trimmed argument supplies the id.
    return siteTemplateService.getSiteTemplates(null)
                              .stream()
                              .filter(t -> !t.isDisabled() && StringUtils.equals(t.getLayout(), layout))
                              .map(SiteTemplate::getId)
                              .findFirst()
                              .orElseThrow(() -> new IllegalArgumentException(TEMPLATE_NOT_ACCEPTED));
  }

  // an upload id is accepted only when the user can consume it
  private String requireUpload(String bannerUploadId, String username) throws ObjectNotFoundException {
    String uploadId = StringUtils.trimToNull(bannerUploadId);
    if (uploadId != null && !layoutImageService.isConsumable(uploadId, username)) {
      throw new ObjectNotFoundException(UPLOAD_NOT_FOUND);
    }
    return uploadId;
  }

  // an upload that will not be stored on a site is released
  private void releaseUpload(String uploadId) {
    if (uploadId != null) {
      uploadService.removeUploadResource(uploadId);
    }
  }

  private NodeData readEditableNode(long nodeId,
                                    String username,
                                    String notFound) throws ObjectNotFoundException, IllegalAccessException {
    org.exoplatform.portal.mop.navigation.NodeData node;
    try {
      node = navigationLayoutService.getEditableNode(nodeId, username);
    } catch (ObjectNotFoundException e) {
      throw new ObjectNotFoundException(notFound);
    } catch (IllegalAccessException e) {
      throw new IllegalAccessException(NAVIGATION_NOT_ALLOWED);
    }
    // the draft page item is not exposed
    if (layoutDraftService.isDraftNode(node.getName())) {
      throw new ObjectNotFoundException(notFound);
    }
    return node;
  }

  private long resolveParentNodeId(SiteKey siteKey,
                                   Long parentNodeId,
                                   String username) throws ObjectNotFoundException, IllegalAccessException {
    if (parentNodeId == null) {
      // Without a given parent, the site's default parent node is used, and a site without one
      // needs an explicit parent.
      Long defaultParentNodeId = navigationLayoutService.getDefaultParentNodeId(siteKey);
      if (defaultParentNodeId == null) {
        throw new ObjectNotFoundException(PARENT_NODE_NOT_FOUND);
      }
      return defaultParentNodeId;
    }
    requireNodeId(parentNodeId, PARENT_NODE_ID_NOT_ACCEPTED);
    // the parent must belong to the same site
    NodeData parent = readEditableNode(parentNodeId, username, PARENT_NODE_NOT_FOUND);
    if (!siteKey.equals(parent.getSiteKey())) {
      throw new ObjectNotFoundException(PARENT_NODE_NOT_FOUND);
    }
    return parentNodeId;
  }

  private NavigationItemDescription describeStoredItem(SiteKey siteKey,
                                                       long nodeId,
                                                       String username) throws ObjectNotFoundException,
                                                                        IllegalAccessException {
    NavigationItemDescription item;
    try {
      // A null description is reported as a missing item.
      item = layoutDescriptionService.describeNavigationItem(siteKey, nodeId, username);
    } catch (IllegalAccessException e) {
      throw new IllegalAccessException(NAVIGATION_NOT_ALLOWED);
    }
    if (item == null) {
      throw new ObjectNotFoundException(NODE_NOT_FOUND);
    }
    return item;
  }

  // The navigation service rejects some inputs with its own messages, they are turned into the
  // corresponding refusal without exposing its message, the other ones are reported as a broken
  // write as they are not the fault of the caller.
  private RuntimeException translateNavigationFailure(RuntimeException e, String username, String refusal) {
    String message = e.getMessage();
    if (e instanceof IllegalArgumentException) {
      if (StringUtils.equals(message, "navigation.nodeName.notAccepted")) {
        return new IllegalArgumentException(URL_NAME_NOT_ACCEPTED);
      }
      // Only these exact schedule messages become a schedule refusal; other
      // IllegalArgumentException messages fall through to the logged save failure.
      if (StringUtils.equalsAny(message,
                                "end schedule date must be after start schedule date",
                                "start schedule date must be after current date",
                                "navigation.schedule.hiddenNode",
                                "navigation.schedule.incomplete")) {
        return new IllegalArgumentException(SCHEDULED_NOT_ACCEPTED);
      }
    }
    LOG.warn("Navigation item could not be written by {}", username, e);
    return new IllegalStateException(refusal);
  }

  private boolean isParentNotFound(ObjectNotFoundException e, long parentId) {
    return StringUtils.equals(e.getMessage(), String.format("Parent node with id %s doesn't exist", parentId));
  }

  private boolean isNodeNotFound(ObjectNotFoundException e, long nodeId) {
    return StringUtils.equals(e.getMessage(), String.format("Node with id %s doesn't exist", nodeId));
  }

  private PageState pageStateOrNull(PageKey pageKey) {
    PageContext pageContext = layoutService.getPageContext(pageKey);
    return pageContext == null ? null : pageContext.getState();
  }

  private boolean isLinkPage(PageState pageState) {
    // Compared case-insensitively with the name of the LINK page type; a page state that cannot be
    // read is not a link.
    return pageState != null && PageType.LINK.name().equalsIgnoreCase(pageState.getType());
  }

  private String itemLabel(NavigationItemUpdate update, NodeState state) {
    return update.getLabel() == null ? state.getLabel() : update.getLabel();
  }

  private PageCreateModel newPageModel(String name,
                                       String title,
                                       PageType pageType,
                                       String link,
                                       Long pageTemplateId,
                                       List<String> accessPermissions,
                                       String editPermission) {
    // Access permissions are passed as an array, with null kept as null; the two null arguments
    // after the title are left unset.
    return new PageCreateModel(name,
                               title,
                               null,
                               null,
                               pageType.name(),
                               link,
                               pageTemplateId,
                               editPermission,
                               accessPermissions == null ? null : accessPermissions.toArray(new String[0]));
  }

  private NavigationItemType requireType(String type) {
    String value = StringUtils.trimToNull(type);
    if (value == null) {
      throw new IllegalArgumentException(TYPE_NOT_ACCEPTED);
    }
    // Matched case-insensitively against the enum names, so "page", "Link" and "EXISTING_PAGE" are
    // all accepted.
    return Arrays.stream(NavigationItemType.values())
                 .filter(t -> t.name().equalsIgnoreCase(value))
                 .findFirst()
                 .orElseThrow(() -> new IllegalArgumentException(TYPE_NOT_ACCEPTED));
  }

  // a name given explicitly is kept untouched, so an invalid one is refused instead of being
  // rewritten; without one, the name derives from the label
  private String requireUrlName(String urlName, String label) {
    String name = StringUtils.trimToNull(urlName);
    if (name == null) {
      // NFD splits accented letters from their marks, the marks are removed, anything outside the
      // name alphabet is dropped, and the result is lowercased: "Café Menu!" becomes "cafemenu". A
      // label written only in other scripts gives an empty name, which the pattern then refuses.
      name = Normalizer.normalize(label, Normalizer.Form.NFD)
                       .replaceAll("\\p{M}", "")
                       .replaceAll("[^a-zA-Z0-9_-]", "")
                       .toLowerCase();
    }
    // the reserved draft naming is refused
    if (!NAME_PATTERN.matcher(name).matches() || name.contains("_draft_")) {
      throw new IllegalArgumentException(URL_NAME_NOT_ACCEPTED);
    }
    return name;
  }

  // only an internal path or an http(s) address is accepted as a link, the URL of the
  // javascript pseudo protocol would run code in the web framework
  private String requireUrl(String url) {
    String link = StringUtils.trim(url);
    // Spaces, control characters and DEL anywhere inside the link refuse it, since trimming only
    // removes them at the ends.
    boolean wellFormed = StringUtils.isNotEmpty(link) && link.chars().noneMatch(c -> c <= 0x20 || c == 0x7F);
    // a protocol-relative path would lead out of the site
    boolean siteRelative = wellFormed && link.startsWith("/")
        && (link.length() <= 1 || link.charAt(1) != '/' && link.charAt(1) != '\\');
    // "/news" and "/" are site-relative, "//host" and "/\host" are refused, and an https address
    // with a host passes. A javascript: link matches neither form.
    boolean absolute = wellFormed && !link.startsWith("/") && ABSOLUTE_URL_PATTERN.matcher(link).matches();
    if (!siteRelative && !absolute) {
      throw new IllegalArgumentException(URL_NOT_ACCEPTED);
    }
    return link;
  }

  // both instants or none; no instants clears the schedule
  private NodeSchedule requireSchedule(ScheduleDescription scheduled, boolean displayed) {
    // Null means no schedule was given. Two blank instants give a schedule with no instants, which
    // clears it.
    if (scheduled == null) {
      return null;
    }
    String start = StringUtils.trimToNull(scheduled.start());
    String end = StringUtils.trimToNull(scheduled.end());
    if (start == null && end == null) {
      return new NodeSchedule(null, null);
    }
    // a schedule only applies to a visible item
    if (start == null || end == null || !displayed) {
      throw new IllegalArgumentException(SCHEDULED_NOT_ACCEPTED);
    }
    // Both instants are parsed before comparing, so a start one hour after the end, or a start
    // already past, is refused.
    long startTime = parseInstant(start);
    long endTime = parseInstant(end);
    if (startTime >= endTime || startTime <= System.currentTimeMillis()) {
      // the start must be in the future and before the end
      throw new IllegalArgumentException(SCHEDULED_NOT_ACCEPTED);
    }
    return new NodeSchedule(startTime, endTime);
  }

  // an explicit offset is required
  private long parseInstant(String value) {
    try {
      // A value ending in an offset such as +02:00 parses. Without an offset the parse fails, and
      // the failure becomes the schedule refusal.
      return OffsetDateTime.parse(value).toInstant().toEpochMilli();
    } catch (DateTimeParseException e) {
      throw new IllegalArgumentException(SCHEDULED_NOT_ACCEPTED);
    }
  }

  // a null entry is skipped, a blank one or an unsupported language is refused
  private Map<String, String> requireLabels(Map<String, String> labels) {
    if (labels == null) {
      return null;
    }
    // Supported languages are the language tags of the configured locales, such as "fr" or
    // "pt-BR".
    Set<String> supported = localeConfigService.getLocalConfigs()
                                               .stream()
                                               .map(LocaleConfig::getLocale)
                                               .map(Locale::toLanguageTag)
                                               .collect(Collectors.toSet());
    Map<String, String> translations = new LinkedHashMap<>();
    // Keys are trimmed, so " fr" is stored as "fr", and a later key that is equal after trimming
    // replaces the earlier one. The result keeps the input order.
    labels.forEach((tag, text) -> {
      if (text != null) {
        String language = StringUtils.trim(tag);
        String translation = StringUtils.trimToNull(text);
        if (!supported.contains(language) || translation == null || translation.length() > LABEL_MAX_LENGTH) {
          throw new IllegalArgumentException(LABELS_NOT_ACCEPTED);
        }
        translations.put(language, translation);
      }
    });
    return translations;
  }

  // the label is always set for the default language
  private Map<String, String> withDefaultLanguage(Map<String, String> labels, String label) {
    Map<String, String> translations = new LinkedHashMap<>();
    if (labels != null) {
      translations.putAll(labels);
    }
    // The default language entry overrides any translation given for it. With default "en", labels
    // {en: "Home", fr: "Accueil"} and label "Start", the result holds en "Start" and fr "Accueil".
    translations.put(localeConfigService.getDefaultLocaleConfig().getLocale().toLanguageTag(), label);
    return translations;
  }

  // resolved only from an enabled page template, an arbitrary id is refused, the blank one is
  // used as default
  private long resolvePageTemplateId(Long pageTemplateId) {
    if (pageTemplateId == null) {
      // Without an id, the first enabled template of the blank category is used; when there is
      // none, the call is refused.
      return pageTemplateService.getPageTemplates()
                                .stream()
                                .filter(t -> !t.isDisabled() && StringUtils.equals(t.getCategory(), BLANK_TEMPLATE_CATEGORY))
                                .map(PageTemplate::getId)
                                .findFirst()
                                .orElseThrow(() -> new IllegalArgumentException(PAGE_TEMPLATE_NOT_ACCEPTED));
    }
    // Zero and negative ids are refused without a lookup, and a missing or disabled template is
    // refused too.
    PageTemplate template = pageTemplateId <= 0 ? null : pageTemplateService.getPageTemplate(pageTemplateId);
    if (template == null || template.isDisabled()) {
      throw new IllegalArgumentException(PAGE_TEMPLATE_NOT_ACCEPTED);
    }
    return pageTemplateId;
  }

  private PageKey requireExistingPage(String pageRef, String username) throws ObjectNotFoundException,
                                                                       IllegalAccessException {
    PageKey pageKey = parsePageKey(pageRef);
    // the pages of the draft containers are not exposed
    if (layoutDraftService.isDraftNode(pageKey.getName()) || layoutService.getPageContext(pageKey) == null) {
      throw new ObjectNotFoundException(PAGE_NOT_FOUND);
    }
    // Only view access to the page is needed to point an item at it.
    if (!aclService.canViewPage(pageKey, username)) {
      throw new IllegalAccessException(PAGE_NOT_ALLOWED);
    }
    return pageKey;
  }

  private void refuseGiven(Object value, String refusal) {
    // Any non-null value counts as given, including an empty string or an empty list.
    if (value != null) {
      throw new IllegalArgumentException(refusal);
    }
  }

  private void requireNodeId(Long nodeId, String refusal) {
    // Null, zero and negative ids are refused with the given message before any lookup.
    if (nodeId == null || nodeId <= 0) {
      throw new IllegalArgumentException(refusal);
    }
  }

  private void requireSiteId(Long siteId) {
    // Null, zero and negative site ids are refused before any lookup.
    if (siteId == null || siteId <= 0) {
      throw new IllegalArgumentException(SITE_ID_NOT_ACCEPTED);
    }
  }

  private PageKey parsePageKey(String pageRef) {
    // Blank refs are refused. The ref is trimmed, and any runtime failure of PageKey.parse becomes
    // the page_ref refusal.
    if (StringUtils.isBlank(pageRef)) {
      throw new IllegalArgumentException(PAGE_REF_NOT_ACCEPTED);
    }
    try {
      return PageKey.parse(pageRef.trim());
    } catch (RuntimeException e) {
      throw new IllegalArgumentException(PAGE_REF_NOT_ACCEPTED);
    }
  }

}
