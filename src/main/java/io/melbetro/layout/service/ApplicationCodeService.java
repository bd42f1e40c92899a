/*
 * Keeps a registry of ApplicationCodePlugin instances keyed by portlet name and routes calls by
 * content id. A content id is resolved to a portlet name by taking the text after its first "/".
 * read and newApplication turn any plugin exception into null and log it at debug level, so
 * callers see only a result or null.
 */
package io.melbetro.layout.service;

import io.melbetro.layout.model.ApplicationCode;
import io.melbetro.layout.model.ApplicationSettingsContext;
import io.melbetro.layout.model.PortletInstance;
import io.melbetro.layout.plugin.ApplicationCodePlugin;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.StringUtils;
import org.exoplatform.services.log.ExoLogger;
import org.exoplatform.services.log.Log;
import org.springframework.stereotype.Service;

@Service
public class ApplicationCodeService {

  private static final Log       LOG     = ExoLogger.getLogger(ApplicationCodeService.class);

  /**
   * Holds one plugin per portlet name; adding a second with the same name replaces the first.
   */
  private final Map<String, ApplicationCodePlugin> plugins = new ConcurrentHashMap<>();

  public void addPlugin(ApplicationCodePlugin plugin) {
    plugins.put(plugin.getPortletName(), plugin);
  }

  public void removePlugin(String portletName) {
    plugins.remove(portletName);
  }

  public boolean hasPlugin(String contentId) {
    return getPlugin(contentId) != null;
  }

  /**
   * Returns null both when no plugin matches and when the plugin throws, including not-found and
   * permission failures.
   */
  public ApplicationCode read(String contentId, ApplicationSettingsContext context) {
    ApplicationCodePlugin plugin = getPlugin(contentId);
    if (plugin == null) {
      return null;
    }
    try {
      return plugin.read(context);
    } catch (Exception e) {
      LOG.debug("Code of application {} could not be read for {}",
                context.getApplicationId(),
                context.getUsername(),
                e);
      return null;
    }
  }

  public PortletInstance newApplication(String contentId) {
    ApplicationCodePlugin plugin = getPlugin(contentId);
    PortletInstance portlet = plugin == null ? null : newApplication(plugin);
    // A default instance is returned only if its content id equals the requested one exactly.
    return portlet != null && StringUtils.equals(portlet.getContentId(), contentId) ? portlet : null;
  }

  /**
   * Builds one default instance per registered plugin, dropping nulls and instances with a blank
   * content id.
   */
  public List<PortletInstance> newApplications() {
    return plugins.values()
                  .stream()
                  .map(this::newApplication)
                  .filter(Objects::nonNull)
                  .filter(portlet -> StringUtils.isNotBlank(portlet.getContentId()))
                  .toList();
  }

  private PortletInstance newApplication(ApplicationCodePlugin plugin) {
    try {
      return plugin.newApplication();
    } catch (Exception e) {
      LOG.debug("Application of portlet {} could not be offered without catalog instance",
                plugin.getPortletName(),
                e);
      return null;
    }
  }

  private ApplicationCodePlugin getPlugin(String contentId) {
    // For example "layout/Foo" gives "Foo", "a/b/c" gives "b/c", and null or an id with no "/"
    // gives an empty name, hence no plugin.
    String portletName = StringUtils.substringAfter(StringUtils.defaultString(contentId), "/");
    return StringUtils.isBlank(portletName) ? null
                                            : plugins.get(portletName);
  }

}
