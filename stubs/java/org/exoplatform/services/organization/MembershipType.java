// Stand-in for the platform's organization MembershipType.
package org.exoplatform.services.organization;

public interface MembershipType {

  String getName();

}
