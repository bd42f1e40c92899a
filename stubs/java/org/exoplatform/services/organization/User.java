// Stand-in for the platform's organization User.
package org.exoplatform.services.organization;

public interface User {

  String getUserName();

}
