// Stand-in for the portal platform's SiteKey: a site identified by its type name and name, compared by value.
package org.exoplatform.portal.mop;

import java.util.Objects;

public class SiteKey {

  private final SiteType type;

  private final String   typeName;

  private final String   name;

  public SiteKey(SiteType type, String name) {
    this.type = type;
    this.typeName = type == null ? null : type.getName();
    this.name = name;
  }

  /**
   * A type name that is no SiteType (e.g. "portal_template") is kept, with a null type.
   */
  public SiteKey(String typeName, String name) {
    this.type = typeOf(typeName);
    this.typeName = type == null ? typeName : type.getName();
    this.name = name;
  }

  public static SiteKey portal(String name) {
    return new SiteKey(SiteType.PORTAL, name);
  }

  public static SiteKey group(String name) {
    return new SiteKey(SiteType.GROUP, name);
  }

  public static SiteKey user(String name) {
    return new SiteKey(SiteType.USER, name);
  }

  public static SiteKey draft(String name) {
    return new SiteKey(SiteType.DRAFT, name);
  }

  public SiteType getType() {
    return type;
  }

  public String getTypeName() {
    return typeName;
  }

  public String getName() {
    return name;
  }

  private static SiteType typeOf(String typeName) {
    for (SiteType siteType : SiteType.values()) {
      if (siteType.getName().equalsIgnoreCase(typeName)) {
        return siteType;
      }
    }
    return null;
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof SiteKey other && Objects.equals(typeName, other.typeName) && Objects.equals(name, other.name);
  }

  @Override
  public int hashCode() {
    return Objects.hash(typeName, name);
  }

  /**
   * @return "type::name", e.g. "portal::test"
   */
  @Override
  public String toString() {
    return typeName + "::" + name;
  }

}
