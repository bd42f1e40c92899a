// Stand-in for the portal platform's upgrade service: when the product starts, it runs the upgrade plugins that the
// configuration (upgradePlugins of portal-data.json) declares, each once per product version.
package org.exoplatform.commons.upgrade;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.context.event.ApplicationReadyEvent;
import org.springframework.context.ApplicationContext;
import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Component;

import tools.jackson.databind.JsonNode;

import org.exoplatform.commons.api.settings.SettingService;
import org.exoplatform.container.xml.InitParams;
import org.exoplatform.container.xml.ValueParam;
import org.exoplatform.container.xml.ValuesParam;
import org.exoplatform.portal.config.PortalDataLoader;
import org.exoplatform.services.log.ExoLogger;
import org.exoplatform.services.log.Log;

@Component
public class UpgradeProductService {

  public static final String PRODUCT_VERSION = "1.0.0";

  private static final Log   LOG             = ExoLogger.getLogger(UpgradeProductService.class);

  @Autowired
  private ApplicationContext context;

  @Autowired
  private SettingService     settingService;

  @EventListener(ApplicationReadyEvent.class)
  public void upgrade() {
    for (JsonNode declaration : PortalDataLoader.DATA.path("upgradePlugins")) {
      try {
        UpgradeProductPlugin plugin = plugin(declaration);
        String key = "upgrade." + plugin.getName();
        String previousVersion = settingService.get(key);
        if (!PRODUCT_VERSION.equals(previousVersion) && plugin.shouldProceedToUpgrade(PRODUCT_VERSION, previousVersion)) {
          plugin.processUpgrade(previousVersion, PRODUCT_VERSION);
          settingService.set(key, PRODUCT_VERSION);
        }
      } catch (Exception e) {
        LOG.warn("Upgrade {} failed", declaration.path("type").asString(), e);
      }
    }
  }

  private UpgradeProductPlugin plugin(JsonNode declaration) throws ReflectiveOperationException {
    InitParams params = new InitParams();
    declaration.path("valueParams").properties().forEach(entry -> {
      ValueParam param = new ValueParam();
      param.setName(entry.getKey());
      param.setValue(entry.getValue().asString());
      params.addParameter(param);
    });
    declaration.path("valuesParams").properties().forEach(entry -> {
      ValuesParam param = new ValuesParam();
      param.setName(entry.getKey());
      List<String> values = new ArrayList<>();
      entry.getValue().forEach(value -> values.add(value.asString()));
      param.setValues(values);
      params.addParameter(param);
    });
    Constructor<?> constructor = Class.forName(declaration.get("type").asString()).getConstructors()[0];
    Object[] arguments = new Object[constructor.getParameterCount()];
    for (int i = 0; i < arguments.length; i++) {
      Class<?> type = constructor.getParameterTypes()[i];
      arguments[i] = type == InitParams.class ? params : context.getBean(type);
    }
    return (UpgradeProductPlugin) constructor.newInstance(arguments);
  }
}
