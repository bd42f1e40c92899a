package io.melbetro.layout.plugin;

import io.melbetro.layout.model.ApplicationCode;
import io.melbetro.layout.model.ApplicationSettingsContext;
import io.melbetro.layout.model.PortletInstance;

import org.exoplatform.commons.exception.ObjectNotFoundException;

/**
 * An SPI allowing to provide custom application code (JS/CSS)
 */
public interface ApplicationCodePlugin {

  /**
   * @return portlet name for server side application settings plugin
   */
  String getPortletName();

  /**
   * @param context application settings context
   * @return application code
   * @throws ObjectNotFoundException when the application isn't found
   * @throws IllegalAccessException when user performing the operation hasn't
   *           the expected permissions on the application
   */
  ApplicationCode read(ApplicationSettingsContext context) throws ObjectNotFoundException, // NOSONAR
                                                           IllegalAccessException; // NOSONAR

  /**
   * @return an application Synthesis with default values
   */
  default PortletInstance newApplication() {
    // Returning null means no application is offered: ApplicationCodeService drops null results
    // and any instance whose content id does not match the requested one.
    return null;
  }
}
