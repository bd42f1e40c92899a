/*
 * Mutable Lombok bean describing a change from an old to a new content id, defaulting to UPDATE
 * with page and portlet-instance upgrades both enabled.
 */
package io.melbetro.layout.model;

import lombok.Data;

import org.apache.commons.lang3.StringUtils;

@Data
public class ApplicationReferenceUpgrade {
  private String  modificationType = ApplicationReferenceModificationType.UPDATE.name();

  private String  oldContentId;

  private String  newContentId;

  private boolean upgradePages         = true;

  private boolean upgradePortletInstance = true;

  public boolean isModification() {
    // Case is ignored, so "update" matches too; a null or unknown type makes both checks false.
    return StringUtils.equalsIgnoreCase(ApplicationReferenceModificationType.UPDATE.name(), modificationType);
  }

  public boolean isRemoval() {
    return StringUtils.equalsIgnoreCase(ApplicationReferenceModificationType.REMOVE.name(), modificationType);
  }

  public enum ApplicationReferenceModificationType {
    REMOVE,
    UPDATE
  }
}
