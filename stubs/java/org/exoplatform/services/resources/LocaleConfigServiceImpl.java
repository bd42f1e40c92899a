// Stand-in for the platform's LocaleConfigService: English (the default) and French, kept in memory.
package org.exoplatform.services.resources;

import java.util.Collection;
import java.util.List;
import java.util.Locale;

import org.springframework.stereotype.Component;

/**
 * Serves one fixed list whose first entry is the default locale.
 */
@Component
public class LocaleConfigServiceImpl implements LocaleConfigService {

  private final List<LocaleConfig> configs = List.of(new Config(Locale.ENGLISH), new Config(Locale.FRENCH));

  @Override
  public LocaleConfig getDefaultLocaleConfig() {
    return configs.get(0);
  }

  @Override
  public Collection<LocaleConfig> getLocalConfigs() {
    return configs;
  }

  private record Config(Locale locale) implements LocaleConfig {
    @Override
    public Locale getLocale() {
      return locale;
    }
  }

}
