// Stand-in for the portal platform's PortalConfig: a site (portal, group, user or draft) with its properties and layout.
package org.exoplatform.portal.config.model;

import java.util.HashMap;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;

import org.exoplatform.portal.mop.SiteKey;

@Getter
@Setter
public class PortalConfig {

  public static final String  PORTAL_TYPE  = "portal";

  public static final String  GROUP_TYPE   = "group";

  public static final String  USER_TYPE    = "user";

  public static final String  DRAFT        = "draft";

  private String              type;

  private String              name;

  private String              storageId;

  private String              label;

  private String              description;

  private String              icon;

  private boolean             displayed;

  private int                 displayOrder;

  private boolean             removable    = true;

  private String[]            accessPermissions;

  private String              editPermission;

  private String              bannerUploadId;

  private long                bannerFileId;

  private Container           portalLayout;

  private Map<String, String> properties   = new HashMap<>();

  public PortalConfig(String type, String name) {
    this.type = type;
    this.name = name;
  }

  public PortalConfig(String type, String name, String storageId) {
    this(type, name);
    this.storageId = storageId;
  }

  /**
   * @return the numeric suffix after the last "_" of the storage id, 0 without one
   */
  public long getId() {
    if (storageId == null || storageId.lastIndexOf('_') < 0) {
      return 0;
    }
    try {
      return Long.parseLong(storageId.substring(storageId.lastIndexOf('_') + 1));
    } catch (NumberFormatException e) {
      return 0;
    }
  }

  public SiteKey getSiteKey() {
    return new SiteKey(type, name);
  }

  @SuppressWarnings("unchecked")
  public <T extends Container> T getPortalLayout() {
    return (T) portalLayout;
  }

  public String getProperty(String key) {
    return properties == null ? null : properties.get(key);
  }

  public void setProperty(String key, String value) {
    if (properties == null) {
      properties = new HashMap<>();
    }
    if (value == null) {
      properties.remove(key);
    } else {
      properties.put(key, value);
    }
  }

}
