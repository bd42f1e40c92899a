// Stand-in for the portal platform's Page: the layout of a site page, identified by owner type, owner id and name.
package org.exoplatform.portal.config.model;

import lombok.Getter;
import lombok.Setter;

import org.exoplatform.portal.mop.page.PageKey;

@Getter
@Setter
public class Page extends Container {

  private String ownerType;

  private String ownerId;

  private String editPermission;

  public Page() {
  }

  public Page(String storageId) {
    super(storageId);
  }

  public Page(String ownerType, String ownerId, String name) {
    this.ownerType = ownerType;
    this.ownerId = ownerId;
    setName(name);
  }

  /**
   * @return the page key, null when the owner type, owner id or name is missing
   */
  public PageKey getPageKey() {
    if (ownerType == null || ownerId == null || getName() == null) {
      return null;
    }
    return new PageKey(ownerType, ownerId, getName());
  }

}
