package io.melbetro.layout.model;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A page to create. The all-args constructor follows the field order below;
 * pageTemplateId is null for a link page.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class PageCreateModel {

  private String   pageName;

  private String   pageTitle;

  private String   pageDescription;

  private String   pageFactoryId;

  /**
   * "PAGE" or "LINK".
   */
  private String   pageType;

  private String   link;

  private Long     pageTemplateId;

  private String   editPermission;

  private String[] accessPermissions;

}
