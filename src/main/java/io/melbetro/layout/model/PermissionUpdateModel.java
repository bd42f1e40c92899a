package io.melbetro.layout.model;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Site permissions to change; a null permission is left unchanged. The
 * all-args constructor follows the field order below.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class PermissionUpdateModel {

  private String       siteType;

  private String       siteName;

  private List<String> accessPermissions;

  private String       editPermission;

}
