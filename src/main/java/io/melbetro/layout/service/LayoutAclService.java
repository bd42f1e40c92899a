package io.melbetro.layout.service;

import java.util.Arrays;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.exoplatform.portal.config.UserACL;
import org.exoplatform.portal.config.model.ModelObject;
import org.exoplatform.portal.config.model.Page;
import org.exoplatform.portal.config.model.PortalConfig;
import org.exoplatform.portal.mop.SiteKey;
import org.exoplatform.portal.mop.page.PageKey;
import org.exoplatform.portal.mop.service.LayoutService;
import org.exoplatform.services.security.Identity;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Decides, by username, what a user may view or edit among sites, pages,
 * navigations and layout elements, from the permissions stored on them. A
 * draft site or draft page belongs to the user whose name ends its name.
 */
@Service
public class LayoutAclService {

  /**
   * The permission expression that grants every user.
   */
  private static final String EVERYONE = "Everyone";

  @Autowired
  private UserACL             userAcl;

  @Autowired
  private LayoutService       layoutService;

  /**
   * Site creation needs the portal creator rights, which administrators hold.
   */
  public boolean canAddSite(String username) {
    Identity identity = identity(username);
    return identity != null && (userAcl.isAdministrator(identity) || userAcl.hasCreatePortalPermission(identity));
  }

  /**
   * A site is viewed with its access or edit permission. A draft site is viewed
   * by its owner only.
   */
  public boolean canViewSite(SiteKey siteKey, String username) {
    PortalConfig site = siteKey == null ? null : layoutService.getPortalConfig(siteKey);
    if (site == null) {
      return false;
    }
    if (isDraftSite(site)) {
      return isOwner(site.getName(), username);
    }
    Identity identity = identity(username);
    return isAdministrator(identity)
           || hasPermission(identity, site.getAccessPermissions())
           || hasPermission(identity, site.getEditPermission());
  }

  /**
   * A site is edited with its edit permission. A draft site is edited by its
   * owner only.
   */
  public boolean canEditSite(SiteKey siteKey, String username) {
    PortalConfig site = siteKey == null ? null : layoutService.getPortalConfig(siteKey);
    if (site == null) {
      return false;
    }
    if (isDraftSite(site)) {
      return isOwner(site.getName(), username);
    }
    Identity identity = identity(username);
    return isAdministrator(identity) || hasPermission(identity, site.getEditPermission());
  }

  /**
   * A page is viewed with its access or edit permission; null access
   * permissions grant nothing. Another user's draft page is only viewed by
   * administrators.
   */
  public boolean canViewPage(PageKey pageKey, String username) {
    Page page = pageKey == null ? null : layoutService.getPage(pageKey);
    if (page == null) {
      return false;
    }
    Identity identity = identity(username);
    if (isAdministrator(identity)) {
      return true;
    }
    if (isDraftName(pageKey.getName()) && !isOwner(pageKey.getName(), username)) {
      return false;
    }
    return hasPermission(identity, page.getAccessPermissions()) || hasPermission(identity, page.getEditPermission());
  }

  /**
   * A page is edited with its own edit permission, never with the site's. A
   * draft page is edited by its owner only.
   */
  public boolean canEditPage(PageKey pageKey, String username) {
    Page page = pageKey == null ? null : layoutService.getPage(pageKey);
    if (page == null) {
      return false;
    }
    if (isDraftName(pageKey.getName()) && !isOwner(pageKey.getName(), username)) {
      return false;
    }
    Identity identity = identity(username);
    return isAdministrator(identity) || hasPermission(identity, page.getEditPermission());
  }

  /**
   * A navigation entry is viewed with its site, and with its page when it
   * references one.
   */
  public boolean canViewNavigation(SiteKey siteKey, PageKey pageRef, String username) {
    return canViewSite(siteKey, username) && (pageRef == null || canViewPage(pageRef, username));
  }

  /**
   * The navigation of a site is edited by those who may edit the site.
   */
  public boolean canEditNavigation(SiteKey siteKey, String username) {
    return canEditSite(siteKey, username);
  }

  /**
   * An element without access permissions, or open to everyone, is accessible.
   */
  public boolean hasAccessPermission(ModelObject element, String username) {
    if (element == null) {
      return false;
    }
    String[] permissions = element.getAccessPermissions();
    if (permissions == null || Arrays.stream(permissions).allMatch(StringUtils::isBlank)
        || Arrays.asList(permissions).contains(EVERYONE)) {
      return true;
    }
    Identity identity = identity(username);
    return isAdministrator(identity) || hasPermission(identity, permissions);
  }

  public boolean isAdministrator(String username) {
    return isAdministrator(identity(username));
  }

  private boolean isAdministrator(Identity identity) {
    return identity != null && userAcl.isAdministrator(identity);
  }

  private boolean hasPermission(Identity identity, String... expressions) {
    if (expressions == null) {
      return false;
    }
    String[] given = Arrays.stream(expressions).filter(StringUtils::isNotBlank).toArray(String[]::new);
    if (given.length == 0) {
      return false;
    }
    if (identity == null) {
      // Without an identity, only the expression granting every user passes.
      return Arrays.asList(given).contains(EVERYONE);
    }
    return userAcl.hasPermission(identity, given);
  }

  private Identity identity(String username) {
    return StringUtils.isBlank(username) ? null : userAcl.getUserIdentity(username);
  }

  private boolean isDraftSite(PortalConfig site) {
    return StringUtils.equalsIgnoreCase(site.getType(), PortalConfig.DRAFT);
  }

  private boolean isDraftName(String name) {
    return StringUtils.contains(name, LayoutDraftService.DRAFT_NAME_MARKER);
  }

  /**
   * A draft name ends with the marker and its owner's name, e.g.
   * "home_draft_john" belongs to "john".
   */
  private boolean isOwner(String draftName, String username) {
    return StringUtils.isNotBlank(username)
           && Objects.requireNonNullElse(draftName, "").endsWith(LayoutDraftService.DRAFT_NAME_MARKER + username);
  }

}
