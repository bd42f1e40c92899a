// Stand-in for the portal platform's SettingService implementation: keeps the settings in memory.
package org.exoplatform.commons.api.settings;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.stereotype.Component;

@Component
public class SettingServiceImpl implements SettingService {

  private final Map<String, String> settings = new ConcurrentHashMap<>();

  @Override
  public String get(String key) {
    return key == null ? null : settings.get(key);
  }

  @Override
  public void set(String key, String value) {
    if (value == null) {
      remove(key);
    } else {
      settings.put(key, value);
    }
  }

  @Override
  public void remove(String key) {
    if (key != null) {
      settings.remove(key);
    }
  }

}
