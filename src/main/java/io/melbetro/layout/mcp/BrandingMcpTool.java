/*
 * Exposes theme and navigation-display updates as an MCP tool plugin, each delegating to an
 * injected service and adding the identity from getCurrentUserName (and, for navigation,
 * getCurrentUserLocale). updateTheme turns the raw part string into a ThemePart, passes it to the
 * theme service, then pairs that same part with the returned option map in a ThemeDescription.
 * updateNavigationDisplay returns the service result unchanged. The bean is created only under the
 * mcp-server Spring profile.
 */
package io.melbetro.layout.mcp;

import io.melbetro.layout.constant.ThemePart;
import io.melbetro.layout.mcp.model.ThemeDescription;
import io.melbetro.layout.model.NavigationDisplayDescription;
import io.melbetro.layout.model.SidebarDisplayOptions;
import io.melbetro.layout.model.TopbarDisplayOptions;
import io.melbetro.layout.service.NavigationDisplayService;
import io.melbetro.layout.service.ThemeUpdateService;
import io.melbetro.mcp.server.plugin.McpToolPlugin;

import java.util.List;
import java.util.Map;

import org.exoplatform.commons.exception.ObjectNotFoundException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Service;

@Service
@Profile("mcp-server")
public class BrandingMcpTool implements McpToolPlugin {

  @Autowired
  private ThemeUpdateService themeUpdateService;

  @Autowired
  private NavigationDisplayService navigationDisplayService;

  public ThemeDescription updateTheme(String part,
                                      Map<String, String> options,
                                      List<String> reset) throws IllegalAccessException {
    // Parsing comes first so the service gets the typed part, and that same parsed value labels
    // the returned description.
    ThemePart themePart = ThemePart.parse(part);
    return new ThemeDescription(themePart,
                                themeUpdateService.updateTheme(themePart,
                                                               options,
                                                               reset,
                                                               getCurrentUserName()));
  }

  public NavigationDisplayDescription updateNavigationDisplay(TopbarDisplayOptions topbar,
                                                              SidebarDisplayOptions sidebar) throws ObjectNotFoundException,
                                                                                             IllegalAccessException {
    // Topbar and sidebar options are forwarded as given, with locale passed alongside the
    // username.
    return navigationDisplayService.updateNavigationDisplay(topbar,
                                                            sidebar,
                                                            getCurrentUserName(),
                                                            getCurrentUserLocale());
  }

}
