// Stand-in for the platform's LocaleConfigService: the locales the portal supports.
package org.exoplatform.services.resources;

import java.util.Collection;

public interface LocaleConfigService {

  LocaleConfig getDefaultLocaleConfig();

  Collection<LocaleConfig> getLocalConfigs();

}
