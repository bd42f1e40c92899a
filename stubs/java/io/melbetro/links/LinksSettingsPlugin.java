// Stand-in for another add-on of the platform (a links application) that registers its settings plugin with the layout
// add-on, so that configure_layout_applications has an application to configure. It keeps the settings in the window's
// preferences.
package io.melbetro.links;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import io.melbetro.layout.model.ApplicationSettingsContext;
import io.melbetro.layout.plugin.ApplicationSettingsPlugin;
import io.melbetro.layout.service.ApplicationSettingsService;

import jakarta.annotation.PostConstruct;

import org.exoplatform.commons.exception.ObjectNotFoundException;

@Component
public class LinksSettingsPlugin implements ApplicationSettingsPlugin {

  private static final List<String> KEYS = List.of("title", "show_header", "layout");

  @Autowired
  private ApplicationSettingsService settingsService;

  @PostConstruct
  public void register() {
    settingsService.addPlugin(this);
  }

  @Override
  public String getPortletName() {
    return "Links";
  }

  @Override
  public Map<String, Object> getSettingsSchema() {
    return Map.of("type", "object",
                  "properties", Map.of("title", Map.of("type", "string", "maxLength", 200),
                                       "show_header", Map.of("type", "boolean"),
                                       "layout", Map.of("type", "string", "enum", List.of("LIST", "CARD"))));
  }

  @Override
  public boolean isConfigurableInSiteContainer() {
    return true;
  }

  @Override
  public Map<String, Object> read(ApplicationSettingsContext context) {
    Map<String, Object> settings = new LinkedHashMap<>();
    settings.put("title", context.getPreferences().getOrDefault("title", ""));
    settings.put("show_header", Boolean.parseBoolean(context.getPreferences().getOrDefault("show_header", "true")));
    settings.put("layout", context.getPreferences().getOrDefault("layout", "LIST"));
    return settings;
  }

  @Override
  public void validate(ApplicationSettingsContext context, Map<String, Object> settings) {
    for (Map.Entry<String, Object> entry : settings.entrySet()) {
      Object value = entry.getValue();
      boolean accepted = switch (entry.getKey()) {
        case "title" -> value instanceof String title && title.length() <= 200;
        case "show_header" -> value instanceof Boolean;
        case "layout" -> "LIST".equals(value) || "CARD".equals(value);
        default -> false;
      };
      if (!accepted) {
        throw new IllegalArgumentException("value is not accepted for " + entry.getKey());
      }
    }
  }

  @Override
  public void apply(ApplicationSettingsContext context, Map<String, Object> settings) throws IllegalAccessException,
                                                                                       ObjectNotFoundException {
    Map<String, String> preferences = new LinkedHashMap<>();
    KEYS.stream().filter(settings::containsKey).forEach(key -> preferences.put(key, String.valueOf(settings.get(key))));
    settingsService.updatePreferences(context, preferences);
  }
}
