// Stand-in for the platform's IdentityManager: social identities of users.
package org.exoplatform.social.core.manager;

import org.exoplatform.social.core.identity.model.Identity;

public interface IdentityManager {

  Identity getOrCreateUserIdentity(String userName);

}
