// Stand-in for the portal platform's NavigationConfigurationService implementation: keeps one configuration in memory.
package io.melbetro.portal.navigation.service;

import io.melbetro.portal.navigation.constant.SidebarItemType;
import io.melbetro.portal.navigation.constant.SidebarMode;
import io.melbetro.portal.navigation.model.NavigationConfiguration;
import io.melbetro.portal.navigation.model.SidebarConfiguration;
import io.melbetro.portal.navigation.model.SidebarItem;
import io.melbetro.portal.navigation.model.TopbarApplication;
import io.melbetro.portal.navigation.model.TopbarConfiguration;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.springframework.stereotype.Component;

@Component
public class NavigationConfigurationServiceImpl implements NavigationConfigurationService {

  private NavigationConfiguration configuration = defaultConfiguration();

  @Override
  public synchronized NavigationConfiguration getConfiguration() {
    return copy(configuration);
  }

  @Override
  public synchronized NavigationConfiguration getConfiguration(String username, Locale locale, boolean mobile) {
    return copy(configuration);
  }

  @Override
  public synchronized void updateConfiguration(NavigationConfiguration configuration) {
    if (configuration == null) {
      throw new IllegalArgumentException("Navigation configuration is mandatory");
    }
    this.configuration = copy(configuration);
  }

  private static NavigationConfiguration defaultConfiguration() {
    List<TopbarApplication> applications = new ArrayList<>();
    applications.add(new TopbarApplication("search", "generalSettings.search.name", null, "fa-search", null, "APPLICATION",
                                           true, true, new HashMap<>()));
    applications.add(new TopbarApplication("notifications", "generalSettings.notifications.name", null, "fa-bell", null,
                                           "APPLICATION", true, true, new HashMap<>()));
    TopbarConfiguration topbar = new TopbarConfiguration(true, true, false, applications);
    SidebarConfiguration sidebar = new SidebarConfiguration(false,
                                                            SidebarMode.ICON,
                                                            null,
                                                            new ArrayList<>(List.of(SidebarMode.HIDDEN,
                                                                                    SidebarMode.ICON,
                                                                                    SidebarMode.STICKY)),
                                                            new ArrayList<>(List.of(new SidebarItem(SidebarItemType.SITE,
                                                                                                    "home"))));
    return new NavigationConfiguration(topbar, sidebar);
  }

  private static NavigationConfiguration copy(NavigationConfiguration source) {
    return new NavigationConfiguration(copy(source.getTopbar()), copy(source.getSidebar()));
  }

  private static TopbarConfiguration copy(TopbarConfiguration source) {
    if (source == null) {
      return null;
    }
    List<TopbarApplication> applications = null;
    if (source.getApplications() != null) {
      applications = new ArrayList<>();
      for (TopbarApplication application : source.getApplications()) {
        applications.add(application == null ? null
                                             : new TopbarApplication(application.getId(),
                                                                     application.getName(),
                                                                     application.getDescription(),
                                                                     application.getIcon(),
                                                                     application.getImageUrl(),
                                                                     application.getType(),
                                                                     application.isEnabled(),
                                                                     application.isMobile(),
                                                                     application.getProperties() == null ? null
                                                                                                         : new HashMap<>(application.getProperties())));
      }
    }
    return new TopbarConfiguration(source.isDisplayCompanyName(),
                                   source.isDisplaySiteName(),
                                   source.isDisplayMobileCompanyLogo(),
                                   applications);
  }

  private static SidebarConfiguration copy(SidebarConfiguration source) {
    if (source == null) {
      return null;
    }
    List<SidebarItem> items = null;
    if (source.getItems() != null) {
      items = new ArrayList<>();
      for (SidebarItem item : source.getItems()) {
        items.add(item == null ? null : new SidebarItem(item.getType(), item.getName()));
      }
    }
    return new SidebarConfiguration(source.isAllowUserCustomHome(),
                                    source.getDefaultMode(),
                                    source.getUserMode(),
                                    source.getAllowedModes() == null ? null : new ArrayList<>(source.getAllowedModes()),
                                    items);
  }

}
