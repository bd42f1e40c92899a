// Stand-in for the portal platform's UpgradeProductPlugin: base class of the upgrade plugins run on a version change.
package org.exoplatform.commons.upgrade;

import org.exoplatform.commons.api.settings.SettingService;
import org.exoplatform.container.xml.InitParams;

public abstract class UpgradeProductPlugin {

  private final SettingService settingService;

  private final InitParams     initParams;

  /**
   * Reads nothing from the parameters, so a mocked or null InitParams is fine.
   */
  protected UpgradeProductPlugin(SettingService settingService, InitParams initParams) {
    this.settingService = settingService;
    this.initParams = initParams;
  }

  /**
   * @return the plugin name, its class simple name
   */
  public String getName() {
    return getClass().getSimpleName();
  }

  public boolean shouldProceedToUpgrade(String newVersion, String previousVersion) {
    return true;
  }

  public abstract void processUpgrade(String previousVersion, String newVersion);

}
