// Stand-in for the portal platform's SettingService: stores plain string settings by key.
package org.exoplatform.commons.api.settings;

public interface SettingService {

  /**
   * @return the value stored for the key, null when none
   */
  String get(String key);

  void set(String key, String value);

  void remove(String key);

}
