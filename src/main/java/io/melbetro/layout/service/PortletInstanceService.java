package io.melbetro.layout.service;

import io.melbetro.layout.model.PortletInstance;
import io.melbetro.layout.model.PortletInstanceCategory;
import io.melbetro.layout.model.PortletInstanceContext;
import io.melbetro.layout.model.PortletInstancePreference;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.exoplatform.commons.exception.ObjectNotFoundException;
import org.exoplatform.portal.config.UserACL;
import org.exoplatform.portal.config.model.Application;
import org.exoplatform.portal.config.model.ApplicationState;
import org.exoplatform.portal.config.model.PersistentApplicationState;
import org.exoplatform.portal.config.model.TransientApplicationState;
import org.exoplatform.portal.mop.service.LayoutService;
import org.exoplatform.portal.pom.spi.portlet.Portlet;
import org.exoplatform.portal.pom.spi.portlet.Preference;
import org.exoplatform.services.security.Identity;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import tools.jackson.core.JacksonException;
import tools.jackson.databind.DeserializationFeature;
import tools.jackson.databind.json.JsonMapper;

/**
 * The catalog of applications that can be placed in a layout: portlet
 * instances, each a content with preset preferences, grouped in categories.
 * The catalog is read at start-up from the {@value #CATALOG_RESOURCE}
 * descriptor, names and descriptions being given by language.
 */
@Service
public class PortletInstanceService {

  public static final String CATALOG_RESOURCE = "portlet-instances.json";

  /**
   * The language names fall back to when the user's one is not given.
   */
  public static final String DEFAULT_LANGUAGE = "en";

  @Autowired
  private LayoutService      layoutService;

  @Autowired
  private UserACL            userAcl;

  private final Catalog      catalog          = readCatalog();

  /**
   * The categories of the catalog, in the descriptor order.
   *
   * @param username the authenticated user
   * @param locale   the user locale
   * @param expand   whether names are given in the user language rather than
   *                   the default one
   */
  public List<PortletInstanceCategory> getPortletInstanceCategories(String username, Locale locale, boolean expand) {
    List<PortletInstanceCategory> categories = new ArrayList<>();
    for (CategoryDescriptor descriptor : catalog.categories()) {
      PortletInstanceCategory category = new PortletInstanceCategory();
      category.setId(descriptor.id());
      category.setName(localized(descriptor.names(), locale, expand));
      categories.add(category);
    }
    return categories;
  }

  /**
   * The instances of a category the user may use, disabled ones included.
   *
   * @param categoryId the category id, 0 or less for every category
   * @param username   the authenticated user
   * @param locale     the user locale
   * @param expand     whether names and descriptions are given in the user
   *                     language rather than the default one
   */
  public List<PortletInstance> getPortletInstances(long categoryId, String username, Locale locale, boolean expand) {
    List<PortletInstance> instances = new ArrayList<>();
    for (InstanceDescriptor descriptor : catalog.instances()) {
      if ((categoryId <= 0 || descriptor.categoryId() == categoryId) && canUse(descriptor, username)) {
        instances.add(toInstance(descriptor, locale, expand));
      }
    }
    return instances;
  }

  /**
   * @throws ObjectNotFoundException when no instance has the id
   * @throws IllegalAccessException  when the user may not use the instance
   */
  public PortletInstance getPortletInstance(long id,
                                            String username,
                                            Locale locale,
                                            boolean expand) throws ObjectNotFoundException, IllegalAccessException {
    InstanceDescriptor descriptor = catalog.instances()
                                           .stream()
                                           .filter(instance -> instance.id() == id)
                                           .findFirst()
                                           .orElseThrow(() -> new ObjectNotFoundException("Portlet instance with id " + id
                                               + " doesn't exist"));
    if (!canUse(descriptor, username)) {
      throw new IllegalAccessException("Portlet instance with id " + id + " isn't allowed for user " + username);
    }
    return toInstance(descriptor, locale, expand);
  }

  /**
   * The instance a stored window was created from, found by the window content
   * id: the only instance of that content, or else the one whose preferences
   * the window holds, the most specific first.
   *
   * @param applicationStorageId the storage id of the window
   * @return the instance id, 0 when none
   */
  public long getApplicationPortletInstanceId(long applicationStorageId) {
    ApplicationState state = new PersistentApplicationState(String.valueOf(applicationStorageId));
    String contentId = layoutService.getId(state);
    List<InstanceDescriptor> candidates = contentId == null ? List.of()
                                                            : catalog.instances()
                                                                     .stream()
                                                                     .filter(instance -> contentId.equals(instance.contentId()))
                                                                     .toList();
    if (candidates.size() <= 1) {
      return candidates.isEmpty() ? 0 : candidates.get(0).id();
    }
    Map<String, String> windowPreferences = new HashMap<>();
    Portlet portlet = layoutService.load(state);
    if (portlet != null) {
      for (Preference preference : portlet) {
        windowPreferences.put(preference.getName(), preference.getValue());
      }
    }
    return candidates.stream()
                     .sorted(Comparator.comparingInt((InstanceDescriptor instance) -> preferences(instance).size()).reversed())
                     .filter(instance -> preferences(instance).stream()
                                                              .allMatch(preference -> windowPreferences.containsKey(preference.getName())
                                                                  && Objects.equals(preference.getValue(),
                                                                                    windowPreferences.get(preference.getName()))))
                     .map(InstanceDescriptor::id)
                     .findFirst()
                     .orElse(0L);
  }

  /**
   * Gives a stored window a new state holding its content id and a copy of its
   * preferences, so that writing the window creates a new one with the same
   * preferences. A window not stored yet, or whose content is unknown, is left
   * as it is. The catalog has no preference depending on the context, so the
   * stored preferences are copied as they are.
   *
   * @param application the window, changed in place
   * @param context     the export or copy context
   */
  public void expandPortletPreferences(Application application, PortletInstanceContext context) {
    ApplicationState state = application.getState();
    if (state == null || state instanceof TransientApplicationState) {
      return;
    }
    String contentId = layoutService.getId(state);
    if (contentId == null) {
      return;
    }
    application.setState(new TransientApplicationState(contentId, layoutService.load(state)));
  }

  private boolean canUse(InstanceDescriptor descriptor, String username) {
    if (descriptor.permissions() == null || descriptor.permissions().isEmpty()) {
      return true;
    }
    Identity identity = userAcl.getUserIdentity(username);
    return userAcl.isAdministrator(identity) || userAcl.hasPermission(identity, descriptor.permissions().toArray(new String[0]));
  }

  private PortletInstance toInstance(InstanceDescriptor descriptor, Locale locale, boolean expand) {
    PortletInstance instance = new PortletInstance();
    instance.setId(descriptor.id());
    instance.setCategoryId(descriptor.categoryId());
    instance.setContentId(descriptor.contentId());
    instance.setName(localized(descriptor.names(), locale, expand));
    instance.setDescription(localized(descriptor.descriptions(), locale, expand));
    instance.setDisabled(Boolean.TRUE.equals(descriptor.disabled()));
    // Callers may change the list, so each instance gets its own copies
    List<PortletInstancePreference> preferences = new ArrayList<>();
    preferences(descriptor).forEach(preference -> preferences.add(new PortletInstancePreference(preference.getName(),
                                                                                                preference.getValue())));
    instance.setPreferences(preferences);
    return instance;
  }

  private static List<PortletInstancePreference> preferences(InstanceDescriptor descriptor) {
    return descriptor.preferences() == null ? List.of() : descriptor.preferences();
  }

  /**
   * The text in the user language when expanded, else in the default
   * language, else the first one given.
   */
  private static String localized(Map<String, String> texts, Locale locale, boolean expand) {
    if (texts == null || texts.isEmpty()) {
      return null;
    }
    String language = expand && locale != null ? locale.getLanguage() : DEFAULT_LANGUAGE;
    if (StringUtils.isNotBlank(texts.get(language))) {
      return texts.get(language);
    }
    return StringUtils.isNotBlank(texts.get(DEFAULT_LANGUAGE)) ? texts.get(DEFAULT_LANGUAGE) : texts.values().iterator().next();
  }

  private static Catalog readCatalog() {
    try (InputStream input = PortletInstanceService.class.getClassLoader().getResourceAsStream(CATALOG_RESOURCE)) {
      if (input == null) {
        throw new IllegalStateException("The portlet instance catalog " + CATALOG_RESOURCE + " is missing");
      }
      Catalog read = JsonMapper.builder()
                               .disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES)
                               .build()
                               .readValue(input, Catalog.class);
      return new Catalog(read.categories() == null ? List.of() : List.copyOf(read.categories()),
                         read.instances() == null ? List.of() : List.copyOf(read.instances()));
    } catch (IOException | JacksonException e) {
      throw new IllegalStateException("The portlet instance catalog " + CATALOG_RESOURCE + " could not be read", e);
    }
  }

  /**
   * The descriptor file: the categories and the instances.
   */
  record Catalog(List<CategoryDescriptor> categories, List<InstanceDescriptor> instances) {
  }

  /**
   * A category, with its names by language.
   */
  record CategoryDescriptor(long id, Map<String, String> names) {
  }

  /**
   * An instance, with its names and descriptions by language and the
   * permission expressions of the users who may use it (everyone when none);
   * it is enabled unless said otherwise.
   */
  record InstanceDescriptor(long id,
                            long categoryId,
                            String contentId,
                            Map<String, String> names,
                            Map<String, String> descriptions,
                            Boolean disabled,
                            List<String> permissions,
                            List<PortletInstancePreference> preferences) {
  }
}
