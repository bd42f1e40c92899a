// Stand-in for the platform's IdentityManager: one social identity per user name, numbered in memory.
package org.exoplatform.social.core.manager;

import java.util.HashMap;
import java.util.Map;

import org.exoplatform.social.core.identity.model.Identity;
import org.springframework.stereotype.Component;

@Component
public class IdentityManagerImpl implements IdentityManager {

  private final Map<String, Identity> identities = new HashMap<>();

  /**
   * The identity of the user, created with the next numeric id on first use;
   * null for no user name.
   */
  @Override
  public synchronized Identity getOrCreateUserIdentity(String userName) {
    if (userName == null || userName.isBlank()) {
      return null;
    }
    return identities.computeIfAbsent(userName, name -> new Identity(String.valueOf(identities.size() + 1)));
  }

}
