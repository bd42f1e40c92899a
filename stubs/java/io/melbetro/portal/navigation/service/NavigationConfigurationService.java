// Stand-in for the portal platform's NavigationConfigurationService: reads and stores the topbar and sidebar settings.
package io.melbetro.portal.navigation.service;

import io.melbetro.portal.navigation.model.NavigationConfiguration;

import java.util.Locale;

public interface NavigationConfigurationService {

  /**
   * @return the stored configuration
   */
  NavigationConfiguration getConfiguration();

  /**
   * @return the configuration as shown to a user
   */
  NavigationConfiguration getConfiguration(String username, Locale locale, boolean mobile);

  void updateConfiguration(NavigationConfiguration configuration);

}
