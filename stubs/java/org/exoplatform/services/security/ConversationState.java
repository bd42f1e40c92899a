// Stand-in for the platform's ConversationState: the identity of the current user, held per thread.
package org.exoplatform.services.security;

public class ConversationState {

  private static final ThreadLocal<ConversationState> CURRENT = new ThreadLocal<>();

  private final Identity                              identity;

  public ConversationState(Identity identity) {
    this.identity = identity;
  }

  public static ConversationState getCurrent() {
    return CURRENT.get();
  }

  /**
   * Sets the state of the current thread; null clears it.
   */
  public static void setCurrent(ConversationState state) {
    if (state == null) {
      CURRENT.remove();
    } else {
      CURRENT.set(state);
    }
  }

  public Identity getIdentity() {
    return identity;
  }

}
