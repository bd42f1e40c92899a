// Stand-in for the platform's security Identity: a user id and its memberships.
package org.exoplatform.services.security;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Set;

public class Identity {

  private final String               userId;

  private final Set<MembershipEntry> memberships;

  public Identity(String userId) {
    this(userId, null);
  }

  public Identity(String userId, Collection<MembershipEntry> memberships) {
    this.userId = userId;
    this.memberships = memberships == null ? new LinkedHashSet<>() : new LinkedHashSet<>(memberships);
  }

  public String getUserId() {
    return userId;
  }

  public Collection<MembershipEntry> getMemberships() {
    return Collections.unmodifiableSet(memberships);
  }

  /**
   * Whether the identity has any membership in the group.
   */
  public boolean isMemberOf(String group) {
    return memberships.stream().anyMatch(entry -> Objects.equals(entry.getGroup(), group));
  }

  /**
   * Whether the identity has the membership type in the group; an entry of type
   * "*" matches any type, and asking for "*" matches any entry of the group.
   */
  public boolean isMemberOf(String group, String membershipType) {
    return memberships.stream()
                      .anyMatch(entry -> Objects.equals(entry.getGroup(), group)
                                         && (MembershipEntry.ANY_TYPE.equals(entry.getMembershipType())
                                             || MembershipEntry.ANY_TYPE.equals(membershipType)
                                             || Objects.equals(entry.getMembershipType(), membershipType)));
  }

}
