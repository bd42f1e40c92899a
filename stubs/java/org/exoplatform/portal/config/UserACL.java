// Stand-in for the portal platform's UserACL: user identities and permission expressions ("Everyone", "type:/group").
package org.exoplatform.portal.config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.exoplatform.container.xml.InitParams;
import org.exoplatform.container.xml.ValueParam;
import org.exoplatform.services.organization.Membership;
import org.exoplatform.services.organization.OrganizationService;
import org.exoplatform.services.security.Identity;
import org.exoplatform.services.security.MembershipEntry;

public class UserACL {

  private static final String       EVERYONE = "Everyone";

  private static final String       ANY_TYPE = "*";

  private final OrganizationService organizationService;

  private final String              adminGroups;

  private final String              adminMSType;

  private final List<String>        creatorExpressions;

  private final String              superUser;

  public UserACL(InitParams params) {
    this(params, null);
  }

  public UserACL(InitParams params, OrganizationService organizationService) {
    this.organizationService = organizationService;
    this.adminGroups = value(params, "portal.administrator.groups");
    this.adminMSType = value(params, "portal.administrator.mstype");
    this.creatorExpressions = split(value(params, "portal.creator.groups"));
    this.superUser = value(params, "super.user");
  }

  /**
   * @return the identity of the user with its memberships, none without an organization service
   */
  public Identity getUserIdentity(String user) {
    if (organizationService == null) {
      return new Identity(user);
    }
    List<MembershipEntry> entries = new ArrayList<>();
    try {
      for (Membership membership : organizationService.getMembershipHandler().findMembershipsByUser(user)) {
        entries.add(new MembershipEntry(membership.getGroupId(), membership.getMembershipType()));
      }
    } catch (Exception e) {
      throw new IllegalStateException("Memberships of user " + user + " could not be read", e);
    }
    return new Identity(user, entries);
  }

  /**
   * @param expression "Everyone", "*:/group" (any membership of the group), "type:/group"
   *          (that type, or "*"), or "/group" (any membership)
   */
  public boolean hasPermission(Identity identity, String expression) {
    // The platform's UserACL grants any expression to the super user before it looks at the
    // expression. This check never looks at the super user, so the super user gets only what its
    // memberships grant. Only isAdministrator here recognizes the super user.
    String permission = expression == null ? "" : expression.trim();
    if (EVERYONE.equals(permission)) {
      return true;
    }
    // The platform's UserACL also grants the guests group to an anonymous identity. This version
    // has no such case, so an identity without memberships passes only "Everyone".
    if (identity == null || permission.isEmpty()) {
      return false;
    }
    int separator = permission.indexOf(':');
    String group = separator < 0 ? permission : permission.substring(separator + 1);
    String type = separator < 0 ? ANY_TYPE : permission.substring(0, separator);
    return ANY_TYPE.equals(type) ? identity.isMemberOf(group) : identity.isMemberOf(group, type);
  }

  /**
   * @return whether one of the expressions is granted
   */
  public boolean hasPermission(Identity identity, String[] expressions) {
    return expressions != null && Arrays.stream(expressions).anyMatch(expression -> hasPermission(identity, expression));
  }

  /**
   * @return whether the identity is the super user or has the administrator membership type (or "*") in an
   *         administrator group
   */
  public boolean isAdministrator(Identity identity) {
    if (identity == null) {
      return false;
    }
    if (superUser != null && superUser.equals(identity.getUserId())) {
      return true;
    }
    String type = adminMSType == null || adminMSType.isBlank() ? ANY_TYPE : adminMSType.trim();
    return split(adminGroups).stream()
                             .anyMatch(group -> ANY_TYPE.equals(type) ? identity.isMemberOf(group)
                                                                      : identity.isMemberOf(group, type));
  }

  public boolean hasCreatePortalPermission(Identity identity) {
    return isAdministrator(identity) || creatorExpressions.stream().anyMatch(expression -> hasPermission(identity, expression));
  }

  public String getAdminGroups() {
    return adminGroups;
  }

  public String getAdminMSType() {
    return adminMSType;
  }

  private static String value(InitParams params, String name) {
    ValueParam param = params == null ? null : params.getValueParam(name);
    return param == null || param.getValue() == null ? null : param.getValue().trim();
  }

  private static List<String> split(String values) {
    List<String> result = new ArrayList<>();
    if (values != null) {
      for (String value : values.split(",")) {
        if (!value.isBlank()) {
          result.add(value.trim());
        }
      }
    }
    return result;
  }

}
