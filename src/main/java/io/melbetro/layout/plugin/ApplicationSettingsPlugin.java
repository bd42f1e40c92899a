package io.melbetro.layout.plugin;

import io.melbetro.layout.model.ApplicationSettingsContext;

import java.util.Map;

import org.exoplatform.commons.exception.ObjectNotFoundException;

/**
 * An SPI allowing to provide custom application settings
 */
public interface ApplicationSettingsPlugin {

  /**
   * @return portlet name for server side application settings plugin
   */
  String getPortletName();

  /**
   * @return Settings schema as JSON schema
   */
  Map<String, Object> getSettingsSchema();

  /**
   * @return true if this application is configurable in site container/page
   */
  default boolean isConfigurableInSiteContainer() {
    // Off unless a plugin overrides it, so an application is not treated as configurable in a site
    // container or page without opting in.
    return false;
  }

  /**
   * @param context application settings context
   * @return settings values
   * @throws ObjectNotFoundException when the application isn't found
   * @throws IllegalAccessException when user performing the operation hasn't
   *           the expected permissions on the application
   */
  Map<String, Object> read(ApplicationSettingsContext context) throws IllegalAccessException,
                                                               ObjectNotFoundException;

  /**
   * @param context application settings context
   * @param settings application settings
   * @throws ObjectNotFoundException when the application isn't found
   * @throws IllegalAccessException when user performing the operation hasn't
   *           the expected permissions on the application
   */
  void validate(ApplicationSettingsContext context, Map<String, Object> settings) throws IllegalAccessException,
                                                                                  ObjectNotFoundException;

  /**
   * @param context application settings context
   * @param settings application settings
   * @throws ObjectNotFoundException when the application isn't found
   * @throws IllegalAccessException when user performing the operation hasn't
   *           the expected permissions on the application
   */
  void apply(ApplicationSettingsContext context, Map<String, Object> settings) throws IllegalAccessException,
                                                                               ObjectNotFoundException;
}
