/*
 * Validates and merges partial topbar and sidebar display settings into the stored navigation
 * configuration, persists it, and describes the result with localized application names.
 * updateNavigationDisplay checks the requester, loads the configuration, merges the topbar and
 * then the sidebar, saves, and re-reads the stored configuration for describe. Absent properties
 * keep their stored values, and topbar applications are resolved by id, or by stored or localized
 * name. Labels come from the settings bundles in the requested locale and fall back to the stored
 * name when the bundles cannot be read.
 */
package io.melbetro.layout.service;

import io.melbetro.layout.constant.SidebarDisplayMode;
import io.melbetro.layout.model.NavigationDisplayDescription;
import io.melbetro.layout.model.SidebarDisplayOptions;
import io.melbetro.layout.model.TopbarApplicationOption;
import io.melbetro.layout.model.TopbarDisplayOptions;
import io.melbetro.portal.navigation.constant.SidebarMode;
import io.melbetro.portal.navigation.model.NavigationConfiguration;
import io.melbetro.portal.navigation.model.SidebarConfiguration;
import io.melbetro.portal.navigation.model.TopbarApplication;
import io.melbetro.portal.navigation.model.TopbarConfiguration;
import io.melbetro.portal.navigation.service.NavigationConfigurationService;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;

import org.apache.commons.lang3.StringUtils;
import org.exoplatform.commons.exception.ObjectNotFoundException;
import org.exoplatform.services.log.ExoLogger;
import org.exoplatform.services.log.Log;
import org.exoplatform.services.resources.ResourceBundleService;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Applies the navigation display settings (topbar and sidebar display
 * settings) to the stored navigation configuration.
 */
@Service
public class NavigationDisplayService {

  public static final String ADMINISTRATORS_ONLY               = "not allowed: administrators only";

  public static final String CONFIGURATION_NOT_FOUND           = "does not exist: navigation configuration";

  public static final String APPLICATION_NOT_FOUND             = "does not exist: application";

  public static final String DISPLAY_OPTIONS_NOT_ACCEPTED      = "value is not accepted for topbar and sidebar";

  public static final String APPLICATIONS_NOT_ACCEPTED         = "value is not accepted for applications";

  public static final String ALLOWED_MODES_NOT_ACCEPTED        = "value is not accepted for allowed_modes";

  public static final String DEFAULT_MODE_NOT_ACCEPTED         = "value is not accepted for default_mode";

  public static final String DISPLAY_NOT_SAVED                 = "could not be saved: navigation display";

  private static final Log   LOG                               = ExoLogger.getLogger(NavigationDisplayService.class);

  /**
   * Both bundle names go to the resource bundle service in one lookup, so a key from either bundle
   * can localize an application name.
   */
  private static final String[]  SETTINGS_BUNDLES              =
                                                               new String[] {
                                                                   "locale.portlet.GeneralSettings",
                                                                   "locale.portlet.Portlets"
                                                               };

  /**
   * The option names passed to SidebarDisplayMode.parse along with each requested mode value.
   */
  private static final String ALLOWED_MODES_OPTION             = "allowed_modes";

  private static final String DEFAULT_MODE_OPTION              = "default_mode";

  @Autowired
  private NavigationConfigurationService navigationConfigurationService;

  @Autowired
  private ResourceBundleService          resourceBundleService;

  @Autowired
  private LayoutAclService               aclService;

  /**
   * Resolves the operations against the stored navigation configuration and
   * persists the inferred display options.
   *
   * @param topbar the topbar display properties, null keeps the stored values
   * @param sidebar the sidebar display properties, null keeps the stored values
   * @param username the requesting user, used for the administrator check and
   *          the failed update log
   * @param locale the locale to localize readable application names in
   * @return the saved navigation display description
   * @throws ObjectNotFoundException when no navigation configuration with a
   *           topbar and a sidebar exists, or an application does not exist
   * @throws IllegalArgumentException when the topbar and sidebar are both
   *           null, an application option has neither {@code id} nor
   *           {@code name}, an {@code id} or {@code name} matches several
   *           applications, or a mode is not accepted
   * @throws IllegalAccessException when the requester is not an administrator
   * @throws IllegalStateException when the navigation configuration could not
   *           be saved
   */
  public NavigationDisplayDescription updateNavigationDisplay(TopbarDisplayOptions topbar,
                                                              SidebarDisplayOptions sidebar,
                                                              String username,
                                                              Locale locale) throws ObjectNotFoundException,
                                                                             IllegalAccessException {
    // The administrator check runs first, so a non-administrator gets the access error even when
    // the rest of the request is invalid.
    if (!aclService.isAdministrator(username)) {
      throw new IllegalAccessException(ADMINISTRATORS_ONLY);
    }
    // At least one of the two sections must be given; a request with neither would change nothing.
    if (topbar == null && sidebar == null) {
      throw new IllegalArgumentException(DISPLAY_OPTIONS_NOT_ACCEPTED);
    }
    NavigationConfiguration navigationConfiguration = navigationConfigurationService.getConfiguration();
    // Both sections are dereferenced by the merges and by describe, so a configuration missing
    // either one counts as not found.
    if (navigationConfiguration == null || navigationConfiguration.getTopbar() == null
        || navigationConfiguration.getSidebar() == null) {
      throw new ObjectNotFoundException(CONFIGURATION_NOT_FOUND);
    }
    // The merges only mutate the loaded object; any validation exception thrown here leaves the
    // persisted configuration untouched because the save below is never reached.
    mergeTopbar(navigationConfiguration.getTopbar(), topbar, locale);
    mergeSidebar(navigationConfiguration.getSidebar(), sidebar);
    // Any runtime failure of the save is logged with the username and rethrown as an
    // IllegalStateException carrying only the fixed message.
    try {
      navigationConfigurationService.updateConfiguration(navigationConfiguration);
    } catch (RuntimeException e) {
      LOG.warn("Navigation display could not be saved by {}", username, e);
      throw new IllegalStateException(DISPLAY_NOT_SAVED);
    }
    // The configuration is read again after the save, so the returned description shows what was
    // stored rather than the in-memory merge.
    return describe(navigationConfigurationService.getConfiguration(), locale);
  }

  /**
   * Infers the description of the navigation display from the navigation
   * configuration, with application names localized into the supplied locale.
   *
   * @param configuration the navigation configuration
   * @param locale the locale to localize readable application names in
   * @return the navigation display description, null when no configuration
   */
  public NavigationDisplayDescription describe(NavigationConfiguration configuration, Locale locale) {
    if (configuration == null) {
      return null;
    }
    TopbarConfiguration topbar = configuration.getTopbar();
    SidebarConfiguration sidebar = configuration.getSidebar();
    // Loaded once per call and reused for every application label; it may be null, in which case
    // labels are the stored names.
    ResourceBundle bundle = settingsBundle(locale);
    List<TopbarApplicationOption> applications =
                                               applications(topbar).stream()
                                                                   .map(application -> new TopbarApplicationOption(application.getId(),
                                                                                                                   label(application,
                                                                                                                         bundle),
                                                                                                                   application.isEnabled(),
                                                                                                                   application.isMobile()))
                                                                   .toList();
    // A null stored list stays null in the description instead of becoming an empty list.
    List<String> allowedModes = sidebar.getAllowedModes() == null ? null
                                                                  : sidebar.getAllowedModes()
                                                                           .stream()
                                                                           .map(SidebarDisplayMode::valueOf)
                                                                           .toList();
    return new NavigationDisplayDescription(new TopbarDisplayOptions(topbar.isDisplayCompanyName(),
                                                                     topbar.isDisplaySiteName(),
                                                                     topbar.isDisplayMobileCompanyLogo(),
                                                                     applications),
                                            new SidebarDisplayOptions(sidebar.isAllowUserCustomHome(),
                                                                      allowedModes,
                                                                      SidebarDisplayMode.valueOf(sidebar.getDefaultMode())));
  }

  private void mergeTopbar(TopbarConfiguration stored,
                           TopbarDisplayOptions given,
                           Locale locale) throws ObjectNotFoundException {
    // Null means the whole topbar section was omitted; each non-null property below overrides only
    // its own stored field.
    if (given == null) {
      return;
    }
    if (given.displayCompanyName() != null) {
      stored.setDisplayCompanyName(given.displayCompanyName());
    }
    if (given.displaySiteName() != null) {
      stored.setDisplaySiteName(given.displaySiteName());
    }
    if (given.displayMobileCompanyLogo() != null) {
      stored.setDisplayMobileCompanyLogo(given.displayMobileCompanyLogo());
    }
    // The merged list replaces the stored one wholesale, but it holds every stored application, so
    // those not named in the request keep their flags.
    if (given.applications() != null) {
      stored.setApplications(mergeApplications(applications(stored), given.applications(), locale));
    }
  }

  private List<TopbarApplication> mergeApplications(List<TopbarApplication> stored,
                                                    List<TopbarApplicationOption> given,
                                                    Locale locale) throws ObjectNotFoundException {
    // Works on new TopbarApplication instances built from the stored fields, so if a later option
    // fails to resolve, the stored applications have not had their flags changed.
    List<TopbarApplication> applications = stored.stream().map(this::copy).toList();
    ResourceBundle bundle = settingsBundle(locale);
    // Options are applied in order; two options resolving to the same application both hit the
    // same instance, so the later non-null flags win.
    for (TopbarApplicationOption option : given) {
      TopbarApplication application = findApplication(applications, option, bundle);
      if (option.enabled() != null) {
        application.setEnabled(option.enabled());
      }
      if (option.mobile() != null) {
        application.setMobile(option.mobile());
      }
    }
    return applications;
  }

  private TopbarApplication findApplication(List<TopbarApplication> applications,
                                            TopbarApplicationOption option,
                                            ResourceBundle bundle) throws ObjectNotFoundException {
    // An option needs a non-blank id or name; a null option is rejected the same way.
    if (option == null || (StringUtils.isBlank(option.id()) && StringUtils.isBlank(option.name()))) {
      throw new IllegalArgumentException(APPLICATIONS_NOT_ACCEPTED);
    }
    List<TopbarApplication> matches;
    // A non-blank id takes precedence and the name is then ignored; only the option's id is
    // trimmed, and it must equal the stored id exactly.
    if (StringUtils.isNotBlank(option.id())) {
      matches = applications.stream().filter(application -> StringUtils.equals(application.getId(), option.id().trim())).toList();
    } else {
      String name = option.name().trim();
      // Without an id, the trimmed name matches case-insensitively against either the localized
      // label or the raw stored name, so a name like "Foo" matches a stored "foo" or a label
      // "FOO".
      matches = applications.stream()
                            .filter(application -> StringUtils.equalsIgnoreCase(label(application, bundle), name)
                                || StringUtils.equalsIgnoreCase(application.getName(), name))
                            .toList();
    }
    if (matches.isEmpty()) {
      throw new ObjectNotFoundException(APPLICATION_NOT_FOUND);
    }
    // An ambiguous id or name, such as a name shared by two applications, is rejected instead of
    // updating an arbitrary one.
    if (matches.size() > 1) {
      throw new IllegalArgumentException(APPLICATIONS_NOT_ACCEPTED);
    }
    return matches.get(0);
  }

  private void mergeSidebar(SidebarConfiguration stored, SidebarDisplayOptions given) {
    if (given == null) {
      return;
    }
    if (given.allowUserCustomHome() != null) {
      stored.setAllowUserCustomHome(given.allowUserCustomHome());
    }
    // Given allowed modes replace the stored list entirely; parsing each value rejects unknown
    // modes, and distinct keeps the first of any entries that parse to the same mode.
    if (given.allowedModes() != null) {
      // An empty list is refused, since it would leave no mode a default could belong to.
      if (given.allowedModes().isEmpty()) {
        throw new IllegalArgumentException(ALLOWED_MODES_NOT_ACCEPTED);
      }
      stored.setAllowedModes(given.allowedModes()
                                  .stream()
                                  .map(mode -> SidebarDisplayMode.parse(mode, ALLOWED_MODES_OPTION).getMode())
                                  .distinct()
                                  .toList());
    }
    // The default mode is parsed on its own, so it may be set without touching the allowed modes.
    if (given.defaultMode() != null) {
      stored.setDefaultMode(SidebarDisplayMode.parse(given.defaultMode(), DEFAULT_MODE_OPTION).getMode());
    }
    // The consistency check uses the stored values after both merges, so it also catches a request
    // that changes only one side, for example allowed modes that drop the stored default.
    SidebarMode defaultMode = stored.getDefaultMode();
    List<SidebarMode> allowedModes = stored.getAllowedModes();
    if (defaultMode != null && allowedModes != null && !allowedModes.contains(defaultMode)) {
      // The error names the option the request changed: default_mode when a default was given,
      // otherwise allowed_modes.
      throw new IllegalArgumentException(given.defaultMode() != null ? DEFAULT_MODE_NOT_ACCEPTED : ALLOWED_MODES_NOT_ACCEPTED);
    }
  }

  private ResourceBundle settingsBundle(Locale locale) {
    try {
      // A null locale falls back to English.
      return resourceBundleService.getResourceBundle(SETTINGS_BUNDLES, locale == null ? Locale.ENGLISH : locale);
    } catch (Exception e) {
      // Any failure to read the bundles degrades to null so names stay as stored instead of
      // failing the request.
      LOG.debug("Settings bundles not readable for locale {}, application names kept as stored", locale, e);
      return null;
    }
  }

  private String label(TopbarApplication application, ResourceBundle bundle) {
    String name = application.getName();
    // The stored name doubles as the bundle key; it is returned unchanged when there is no bundle,
    // no name, or no such key.
    return bundle == null || name == null || !bundle.containsKey(name) ? name : bundle.getString(name);
  }

  /**
   * A null stored list yields a fresh empty list, so callers can stream it without a null check.
   */
  private List<TopbarApplication> applications(TopbarConfiguration topbar) {
    return topbar.getApplications() == null ? new ArrayList<>() : topbar.getApplications();
  }

  private TopbarApplication copy(TopbarApplication application) {
    return new TopbarApplication(application.getId(),
                                 application.getName(),
                                 application.getDescription(),
                                 application.getIcon(),
                                 application.getImageUrl(),
                                 application.getType(),
                                 application.isEnabled(),
                                 application.isMobile(),
                                 application.getProperties());
  }
}
