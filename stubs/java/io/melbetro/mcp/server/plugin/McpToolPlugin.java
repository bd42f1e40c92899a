// Stand-in for the host's McpToolPlugin: what an MCP tool bean knows of the calling user.
package io.melbetro.mcp.server.plugin;

import java.util.Locale;

import org.exoplatform.portal.localization.LocaleContextInfoUtils;
import org.exoplatform.services.security.ConversationState;

public interface McpToolPlugin {

  default String getCurrentUserName() {
    return ConversationState.getCurrent().getIdentity().getUserId();
  }

  default Locale getCurrentUserLocale() {
    return LocaleContextInfoUtils.getUserLocale(getCurrentUserName());
  }

}
