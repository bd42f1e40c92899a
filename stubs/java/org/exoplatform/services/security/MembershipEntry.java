// Stand-in for the platform's MembershipEntry: a (group, membership type) pair, "*" standing for any type.
package org.exoplatform.services.security;

import java.util.Objects;

/**
 * Compares entries by group and type, a null type being stored as "*"; toString gives type:group.
 */
public class MembershipEntry {

  static final String  ANY_TYPE = "*";

  private final String       group;

  private final String       membershipType;

  public MembershipEntry(String group) {
    this(group, ANY_TYPE);
  }

  public MembershipEntry(String group, String membershipType) {
    this.group = group;
    this.membershipType = membershipType == null ? ANY_TYPE : membershipType;
  }

  public String getGroup() {
    return group;
  }

  public String getMembershipType() {
    return membershipType;
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof MembershipEntry other && Objects.equals(group, other.group)
           && Objects.equals(membershipType, other.membershipType);
  }

  @Override
  public int hashCode() {
    return Objects.hash(group, membershipType);
  }

  @Override
  public String toString() {
    return membershipType + ":" + group;
  }

}
