/*
 * Registers settings plugins per portlet name and uses them to read, check and store the settings
 * of one application placed in a page or in a site container. A caller builds a context with
 * newContext, may read current values with readSettings, then passes a whole batch to validate
 * before apply writes it item by item; both walk three parallel lists by the same index. Every
 * write runs under runLocked, which picks one of 64 reentrant locks from the layout key and
 * application ID, and apply re-reads the stored portlet inside that lock. Failures reach the
 * caller only as fixed messages: other plugin messages become the generic not-saved one, and a
 * batch that fails after some writes reports the IDs already written.
 */
package io.melbetro.layout.service;

import io.melbetro.layout.model.ApplicationSettingsContext;
import io.melbetro.layout.model.LayoutWrite;
import io.melbetro.layout.model.PortletInstancePreference;
import io.melbetro.layout.plugin.ApplicationSettingsPlugin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;
import java.util.stream.StreamSupport;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.exoplatform.commons.exception.ObjectNotFoundException;
import org.exoplatform.portal.config.model.Application;
import org.exoplatform.portal.config.model.Container;
import org.exoplatform.portal.config.model.ModelObject;
import org.exoplatform.portal.config.model.PersistentApplicationState;
import org.exoplatform.portal.mop.SiteKey;
import org.exoplatform.portal.mop.SiteType;
import org.exoplatform.portal.mop.Visibility;
import org.exoplatform.portal.mop.navigation.NodeContext;
import org.exoplatform.portal.mop.navigation.NodeState;
import org.exoplatform.portal.mop.page.PageKey;
import org.exoplatform.portal.mop.service.LayoutService;
import org.exoplatform.portal.mop.service.NavigationService;
import org.exoplatform.portal.pom.spi.portlet.Portlet;
import org.exoplatform.services.log.ExoLogger;
import org.exoplatform.services.log.Log;
import org.exoplatform.social.core.space.model.Space;
import org.exoplatform.social.core.space.spi.SpaceService;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Shared service instance, so the plugin map and the lock array are shared by every caller and
 * thread.
 */
@Service
public class ApplicationSettingsService {

  /** Preference naming the application that owns the stored settings. */
  public static final String                                OWNER_PREFERENCE           = "mcp.settingsOwner";

  public static final String                                APPLICATION_NOT_FOUND      = "does not exist: application";

  public static final String                                APPLICATION_NOT_ALLOWED    = "not allowed: application";

  public static final String                                NOT_CONFIGURABLE           = "not configurable through tools: %s";

  public static final String                                NOT_CONFIGURABLE_IN_SITE_CONTAINER =
                                                                                               "not configurable in a site container: %s";

  public static final String                                APPLICATION_NOT_SAVED      = "could not be saved: application";

  public static final String                                LAYOUT_BUSY                =
                                                                                               "layout busy, retry";

  /**
   * A batch that fails after writing something leaves the layout part-applied: the failure lists what was already applied.
   */
  public static final String APPLIED_BEFORE_FAILURE = "applied before the failure: %s; %s";

  public static final String                                VALUE_NOT_ACCEPTED         =
                                                                                               "value is not accepted for %s";

  private static final Log                                  LOG                        =
                                                                                               ExoLogger.getLogger(ApplicationSettingsService.class);

  private static final int                                  LOCK_STRIPES               = 64;

  private static final long                                 LOCK_TIMEOUT_SECONDS       = 5;

  /**
   * A failure whose message starts with one of these reaches the caller unchanged; every message
   * constant above matches one, except APPLIED_BEFORE_FAILURE.
   */
  private static final List<String>                         FIXED_REFUSAL_PREFIXES     =
                                                                                           List.of("does not exist: ", "not allowed: ",
                                                                                                   "value is not accepted for ",
                                                                                                   "not configurable ",
                                                                                                   "could not be saved: ",
                                                                                                   "cannot be placed there",
                                                                                                   "cell already taken",
                                                                                                   "layout busy, retry",
                                                                                                   "layout outdated, re-read it");

  /**
   * Keyed by portlet name, the part of a content ID after its first "/"; adding a plugin with a
   * name already present replaces the earlier one.
   */
  private final Map<String, ApplicationSettingsPlugin>      plugins                    = new ConcurrentHashMap<>();

  /**
   * Distinct layouts or applications may hash to the same stripe and then simply wait on each
   * other; the locks are reentrant, so a thread already holding a stripe can take it again.
   */
  private final ReentrantLock[]                             locks                      = new ReentrantLock[LOCK_STRIPES];

  @Autowired
  private LayoutService                                     layoutService;

  @Autowired
  private NavigationService                                 navigationService;

  @Autowired
  private PageLayoutService                                 pageLayoutService;

  @Autowired
  private SiteLayoutService                                 siteLayoutService;

  @Autowired
  private SpaceService                                      spaceService;

  /**
   * Every stripe is filled here, so runLocked never reads an empty slot.
   */
  public ApplicationSettingsService() {
    for (int i = 0; i < LOCK_STRIPES; i++) {
      locks[i] = new ReentrantLock();
    }
  }

  /**
   * A null plugin or one with a blank portlet name is logged and dropped rather than stored under
   * an unusable key.
   */
  public void addPlugin(ApplicationSettingsPlugin plugin) {
    if (plugin == null || StringUtils.isBlank(plugin.getPortletName())) {
      LOG.warn("An application settings plugin without a portlet name is ignored: {}", plugin);
      return;
    }
    plugins.put(plugin.getPortletName(), plugin);
  }

  /**
   * The null check matters because ConcurrentHashMap rejects null keys with a
   * NullPointerException.
   */
  public void removePlugin(String portletName) {
    if (portletName != null) {
      plugins.remove(portletName);
    }
  }

  /** Whether the given application content ID has a registered plugin, and may be configured in the given container kind. */
  public boolean isConfigurable(String contentId, boolean siteContainer) {
    // For example, content ID "app/news" looks up the plugin named "news"; in a site container
    // that plugin must also allow site containers.
    ApplicationSettingsPlugin plugin = getPlugin(contentId);
    return plugin != null && (!siteContainer || plugin.isConfigurableInSiteContainer());
  }

  /** The schema of an application's settings, or {@code null} if this application is not configurable through the tools */
  public Map<String, Object> getSettingsSchema(String contentId) {
    ApplicationSettingsPlugin plugin = getPlugin(contentId);
    return plugin == null ? null : plugin.getSettingsSchema();
  }

  /**
   * The context is a site container one exactly when pageKey is null; the window's storage ID must
   * parse as a long, or a NumberFormatException escapes.
   */
  public ApplicationSettingsContext newContext(Application window,
                                               PageKey pageKey,
                                               SiteKey siteKey,
                                               SiteKey liveSiteKey,
                                               String pageReference,
                                               boolean draft,
                                               String username) {
    // Preferences are taken from the window's stored state with null values dropped, and the space
    // ID is 0 unless the live site is a group site backed by a space.
    return new ApplicationSettingsContext(Long.parseLong(window.getStorageId()),
                                          layoutService.getId(window.getState()),
                                          preferencesOf(layoutService.load(window.getState())),
                                          pageKey == null,
                                          draft,
                                          pageKey,
                                          siteKey,
                                          pageReference,
                                          getSpaceId(liveSiteKey),
                                          username);
  }

  /**
   * The reference of the page of the first listed navigation node of a site, skipping draft nodes, or {@code null} if it has none.
   */
  public String getSiteHomePageReference(SiteKey siteKey) {
    if (siteKey == null) {
      return null;
    }
    // The search starts at the site's navigation root, which is itself subject to the draft and
    // visibility checks.
    PageKey pageKey = findHomePage(navigationService.loadNode(siteKey));
    return pageKey == null ? null : pageKey.format();
  }

  /**
   * The current values of an application's settings, or {@code null} when they are not readable: not configurable through the tools,
   * or the plugin failed to read them.
   */
  public Map<String, Object> readSettings(ApplicationSettingsContext context) {
    // Unconfigurable applications yield null without calling any plugin.
    if (!isConfigurable(context.getContentId(), context.isSiteContainer())) {
      return null;
    }
    try {
      return getPlugin(context.getContentId()).read(context);
    } catch (IllegalAccessException | ObjectNotFoundException e) {
      // Refused access and missing objects are expected, so they log at debug; any other runtime
      // failure below is logged as a warning; both return null.
      LOG.debug("Settings of application {} are not readable by {}", context.getApplicationId(), context.getUsername(), e);
      return null;
    } catch (RuntimeException e) {
      LOG.warn("Settings of application {} could not be read for {}", context.getApplicationId(), context.getUsername(), e);
      return null;
    }
  }

  /**
   * Checks every destination of a batch, without a single write.
   */
  public void validate(List<ApplicationSettingsContext> contexts,
                       List<Map<String, Object>> settings,
                       List<String> requestedIds) throws IllegalAccessException, ObjectNotFoundException {
    // Items are checked in list order and the first refusal throws, so later items are left
    // unchecked; settings and requestedIds need at least as many entries as contexts, and
    // requestedIds only feed the messages.
    for (int i = 0; i < contexts.size(); i++) {
      ApplicationSettingsContext context = contexts.get(i);
      ApplicationSettingsPlugin plugin = getPlugin(context.getContentId());
      if (plugin == null) {
        throw new IllegalArgumentException(String.format(NOT_CONFIGURABLE, requestedIds.get(i)));
      }
      if (context.isSiteContainer() && !plugin.isConfigurableInSiteContainer()) {
        throw new IllegalArgumentException(String.format(NOT_CONFIGURABLE_IN_SITE_CONTAINER, requestedIds.get(i)));
      }

      // A null item in a list is refused
      String optionWithNullItem = findNullListItem(settings.get(i));
      // For example, {"tags": ["a", null]} is refused as "value is not accepted for tags" before
      // the plugin sees it.
      if (optionWithNullItem != null) {
        throw new IllegalArgumentException(String.format(VALUE_NOT_ACCEPTED, optionWithNullItem));
      }

      try {
        plugin.validate(context, settings.get(i));
      } catch (IllegalAccessException e) {
        LOG.debug("Application {} settings refused to {}", context.getApplicationId(), context.getUsername(), e);
        // The plugin's own message is replaced so that only the fixed refusal leaves this method;
        // its detail goes to the debug log.
        throw new IllegalAccessException(APPLICATION_NOT_ALLOWED);
      } catch (ObjectNotFoundException | IllegalArgumentException | IllegalStateException e) {
        // For example, "cell already taken" passes as it is, while "bad index 3" is logged and
        // becomes "could not be saved: application".
        if (!isFixedRefusal(e)) {
          // Only a known fixed message is passed on
          throw notSaved(context, e);
        }
        throw e;
      } catch (RuntimeException e) {
        throw notSaved(context, e);
      }
    }
  }

  /**
   * Stores the whole batch, one application after the other. Each write re-reads its portlet first.
   */
  public void apply(List<ApplicationSettingsContext> contexts,
                    List<Map<String, Object>> settings,
                    List<String> requestedIds) throws IllegalAccessException, ObjectNotFoundException {
    // Requested IDs of the items already written, used to report a part-applied batch.
    List<String> applied = new ArrayList<>();
    for (int i = 0; i < contexts.size(); i++) {
      ApplicationSettingsContext context = contexts.get(i);
      try {
        // No plugin lookup, site-container or null-item check is repeated here; those are done
        // only in validate.
        applyLocked(getPlugin(context.getContentId()), context, settings.get(i));
        applied.add(requestedIds.get(i));
      } catch (IllegalAccessException e) {
        LOG.debug("Application {} settings refused to {}", context.getApplicationId(), context.getUsername(), e);
        // throwFailure always throws, so the first failing item ends the whole batch and later
        // items are never written.
        throwFailure(applied, new IllegalAccessException(APPLICATION_NOT_ALLOWED));
      } catch (ObjectNotFoundException e) {
        if (isFixedRefusal(e)) {
          throwFailure(applied, e);
        }
        // Reached only for messages outside the fixed set, since throwFailure never returns.
        throwFailure(applied, notSaved(context, e));
      } catch (IllegalArgumentException | IllegalStateException e) {
        throwFailure(applied, isFixedRefusal(e) ? e : notSaved(context, e));
      } catch (RuntimeException e) {
        throwFailure(applied, notSaved(context, e));
      }
    }
  }

  /**
   * The owner preference must equal the application ID in decimal, so ID 42 needs "42"; a missing
   * preference gives false.
   */
  public boolean isOwner(ApplicationSettingsContext context) {
    return StringUtils.equals(context.getPreferences().get(OWNER_PREFERENCE), String.valueOf(context.getApplicationId()));
  }

  /**
   * Stores the given preferences along with the mark that this application owns its settings.
   */
  public void markOwner(ApplicationSettingsContext context,
                        Map<String, String> keys) throws IllegalAccessException, ObjectNotFoundException {
    // Copied so the caller's map is left alone; the owner mark overwrites any entry under the same
    // key in keys.
    Map<String, String> preferences = new LinkedHashMap<>(keys);
    preferences.put(OWNER_PREFERENCE, String.valueOf(context.getApplicationId()));
    updatePreferences(context, preferences);
  }

  /**
   * Stores some preferences, and refreshes the copy held by the context so that later reads see them
   */
  public void updatePreferences(ApplicationSettingsContext context,
                                Map<String, String> preferences) throws IllegalAccessException, ObjectNotFoundException {
    // Entries with a null value are still sent to the store, each as a preference with a null
    // value.
    List<PortletInstancePreference> values = preferences.entrySet().stream()
                                                        .map(e -> new PortletInstancePreference(e.getKey(), e.getValue()))
                                                        .toList();
    // Site container contexts are written through their site key, all others through their page
    // key.
    if (context.isSiteContainer()) {
      siteLayoutService.updateSiteApplicationPreferences(context.getSiteKey(),
                                                         context.getApplicationId(),
                                                         values,
                                                         context.getUsername(),
                                                         true);
    } else {
      pageLayoutService.updatePageApplicationPreferences(context.getPageKey(),
                                                         context.getApplicationId(),
                                                         values,
                                                         context.getUsername(),
                                                         true);
    }
    // The local copy is updated only after the store call returned, so a failed store leaves the
    // context's preferences as they were.
    Map<String, String> stored = new LinkedHashMap<>(context.getPreferences());
    preferences.forEach((name, value) -> {
      if (value == null) {
        // A null value removes the preference
        stored.remove(name);
      } else {
        stored.put(name, value);
      }
    });
    context.setPreferences(stored);
  }

  /** A copy of the settings without their null values, descending into nested maps and maps held in lists */
  public Map<String, Object> dropNullEntries(Map<String, Object> settings) {
    if (settings == null) {
      return Collections.emptyMap();
    }
    Map<String, Object> result = new LinkedHashMap<>();
    settings.forEach((key, value) -> {
      if (value instanceof Map<?, ?> map) {
        @SuppressWarnings("unchecked") // the keys of nested settings are strings
        Map<String, Object> nestedSettings = (Map<String, Object>) map;
        result.put(key, dropNullEntries(nestedSettings));
      } else if (value instanceof List<?> list) {
        result.put(key, list.stream()
                            .map(item -> item instanceof Map<?, ?> map ? dropNullEntries(safeNestedSettings(map)) : item)
                            .toList());
      } else if (value != null) {
        result.put(key, value);
      }
    });
    return result;
  }

  /**
   * The child indexes leading from the root to the application of the given storage ID: an empty list when the root is that
   * application, {@code null} when it is not found under the root
   */
  public List<Integer> pathOf(ModelObject root, String storageId) {
    // For example, a root holding [A with ID "5", a container holding [B with ID "7"]] gives [1,
    // 0] for "7": B returns an empty list, and each level adds its own index in front, which is
    // why a mutable ArrayList is built.
    if (root == null) {
      return null;
    }
    if (root instanceof Application application) {
      return StringUtils.equals(application.getStorageId(), storageId) ? new ArrayList<>() : null;
    }
    if (root instanceof Container container && CollectionUtils.isNotEmpty(container.getChildren())) {
      for (int i = 0; i < container.getChildren().size(); i++) {
        List<Integer> path = pathOf(container.getChildren().get(i), storageId);
        if (path != null) {
          path.addFirst(i);
          return path;
        }
      }
    }
    return null;
  }

  /**
   * Follows indexes the way pathOf builds them; an empty path returns the root when it is an
   * application, and a path that passes through a non-container, runs past a child list or ends
   * elsewhere than on an application gives null.
   */
  public Application atPath(ModelObject root, List<Integer> path) {
    ModelObject current = root;
    for (int index : path) {
      if (current instanceof Container container && container.getChildren() != null
          && container.getChildren().size() > index) {
        current = container.getChildren().get(index);
      } else {
        return null;
      }
    }
    return current instanceof Application application ? application : null;
  }

  /**
   * The page of the first listed node holding one, depth first, skipping draft nodes and the children of unlisted ones.
   */
  private PageKey findHomePage(NodeContext<NodeContext<Object>> node) {
    // A node whose name contains "_draft_" is skipped together with all its children.
    if (node == null || StringUtils.contains(node.getName(), "_draft_")) {
      return null;
    }
    NodeState state = node.getState();
    if (!isListed(state)) {
      return null;
    }
    // A listed node with a page wins before any of its children is searched.
    if (state != null && state.getPageRef() != null) {
      return state.getPageRef();
    }
    for (int i = 0; i < node.getNodeCount(); i++) {
      PageKey pageKey = findHomePage(node.get(i));
      if (pageKey != null) {
        return pageKey;
      }
    }
    return null;
  }

  /**
   * Whether a node is displayed, or temporal and within its publication window.
   */
  private boolean isListed(NodeState state) {
    // A missing state or visibility counts as displayed, and any visibility other than displayed
    // or temporal is unlisted.
    Visibility visibility = state == null || state.getVisibility() == null ? Visibility.DISPLAYED : state.getVisibility();
    if (visibility == Visibility.DISPLAYED) {
      return true;
    }
    if (visibility != Visibility.TEMPORAL) {
      return false;
    }
    // A publication time of -1 leaves that side open: start -1 with an end still ahead means
    // listed now.
    long now = System.currentTimeMillis();
    return (state.getStartPublicationTime() == -1 || now >= state.getStartPublicationTime())
        && (state.getEndPublicationTime() == -1 || now <= state.getEndPublicationTime());
  }

  /**
   * A null portlet gives an empty map, and preferences holding a null value are left out, so they
   * read as absent.
   */
  private Map<String, String> preferencesOf(Portlet portlet) {
    Map<String, String> preferences = new LinkedHashMap<>();
    if (portlet != null) {
      StreamSupport.stream(portlet.spliterator(), false)
                   .filter(p -> p.getValue() != null)
                   .forEach(p -> preferences.put(p.getName(), p.getValue()));
    }
    return preferences;
  }

  /** The first option holding a list with a null item, looking through nested maps and maps held in lists */
  private String findNullListItem(Map<String, Object> settings) {
    // The first match in map order is returned, reported by its own key rather than a path: {"a":
    // {"b": [null]}} gives "b".
    for (Map.Entry<String, Object> entry : settings.entrySet()) {
      if (entry.getValue() instanceof Map<?, ?> map) {
        String option = findNullListItem(safeNestedSettings(map));
        if (option != null) {
          return option;
        }
      } else if (entry.getValue() instanceof List<?> list) {
        // Null items of a list are checked before maps inside that list are searched.
        if (list.stream().anyMatch(Objects::isNull)) {
          return entry.getKey();
        }
        for (Object item : list) {
          String option = item instanceof Map<?, ?> map ? findNullListItem(safeNestedSettings(map)) : null;
          if (option != null) {
            return option;
          }
        }
      }
    }
    return null;
  }

  /**
   * Casts the same map without copying, so callers read the caller's nested data directly.
   */
  private static Map<String, Object> safeNestedSettings(Map<?, ?> map) {
    @SuppressWarnings("unchecked") // the keys of nested settings are strings
    Map<String, Object> nestedSettings = (Map<String, Object>) map;
    return nestedSettings;
  }

  /**
   * "a/b/c" gives "b/c"; a null content ID or one without "/" gives an empty name and so no
   * plugin.
   */
  private ApplicationSettingsPlugin getPlugin(String contentId) {
    // The portlet name follows the first "/" of the content ID
    String portletName = StringUtils.substringAfter(StringUtils.defaultString(contentId), "/");
    return StringUtils.isBlank(portletName) ? null : plugins.get(portletName);
  }

  /** Re-reads the stored preferences inside the lock, then applies the settings from them. */
  private void applyLocked(ApplicationSettingsPlugin plugin,
                           ApplicationSettingsContext context,
                           Map<String, Object> settings) throws IllegalAccessException, ObjectNotFoundException {
    // Writes are serialized per layout and application
    String layoutKey = context.isSiteContainer() ? String.valueOf(context.getSiteKey()) : context.getPageKey().format();
    // Site container writes are keyed by the site key's string form, page writes by the formatted
    // page key, so both lock on the same key form each time.
    runLocked(layoutKey, context.getApplicationId(), () -> {
      // Loaded again by application ID inside the lock, so the plugin starts from what is stored
      // now and sees any write that finished before this one, not the preferences captured by
      // newContext.
      Portlet stored = layoutService.load(new PersistentApplicationState(String.valueOf(context.getApplicationId())));
      if (stored == null) {
        throw new ObjectNotFoundException(APPLICATION_NOT_FOUND);
      }
      // Replaced before plugin.apply so the plugin reads the fresh preferences.
      context.setPreferences(preferencesOf(stored));
      plugin.apply(context, settings);
      // LayoutWrite needs a result, and this write has none to give.
      return null;
    });
  }

  /** Runs a layout write under a striped lock, failing when the lock cannot be taken in time. */
  public <T> T runLocked(String layoutKey, long applicationId, LayoutWrite<T> write) throws ObjectNotFoundException,
                                                                                     IllegalAccessException {
    // floorMod keeps the stripe within 0 to 63 even for a negative hash: -3 picks stripe 61.
    ReentrantLock lock = locks[Math.floorMod(Objects.hash(layoutKey, applicationId), LOCK_STRIPES)];
    boolean locked;
    try {
      // Waits up to five seconds; on interruption the interrupt flag is set again and the caller
      // sees the same busy refusal as on a timeout.
      locked = lock.tryLock(LOCK_TIMEOUT_SECONDS, TimeUnit.SECONDS);
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
      throw new IllegalStateException(LAYOUT_BUSY);
    }
    if (!locked) {
      throw new IllegalStateException(LAYOUT_BUSY);
    }
    // The lock is released only on the path where it was actually taken, including when the write
    // throws.
    try {
      return write.run();
    } finally {
      lock.unlock();
    }
  }

  /** Whether the failure carries one of the known fixed messages, which may be passed on as they are */
  private boolean isFixedRefusal(Exception failure) {
    // A failure without a message never counts as fixed.
    String message = failure.getMessage();
    return message != null && FIXED_REFUSAL_PREFIXES.stream().anyMatch(message::startsWith);
  }

  /**
   * The original failure is kept only in the log; callers get the generic not-saved message.
   */
  private IllegalStateException notSaved(ApplicationSettingsContext context, Exception failure) {
    LOG.warn("Application {} settings could not be saved by {}", context.getApplicationId(), context.getUsername(), failure);
    return new IllegalStateException(APPLICATION_NOT_SAVED);
  }

  /**
   * With nothing applied, the failure is thrown with its own type, so checked exceptions pass
   * unchanged; otherwise applied ["a", "b"] and "layout busy, retry" become an
   * IllegalStateException reading "applied before the failure: a, b; layout busy, retry".
   */
  private <E extends Exception> void throwFailure(List<String> applied, E failure) throws E {
    if (applied.isEmpty()) {
      throw failure;
    }
    throw new IllegalStateException(String.format(APPLIED_BEFORE_FAILURE,
                                                  String.join(", ", applied),
                                                  failure.getMessage()));
  }

  /**
   * Gives 0 for no site, a non-group site or a group with no space; otherwise the space's ID must
   * parse as a long.
   */
  private long getSpaceId(SiteKey siteKey) {
    if (siteKey == null || siteKey.getType() != SiteType.GROUP) {
      return 0;
    }
    Space space = spaceService.getSpaceByGroupId(siteKey.getName());
    return space == null ? 0 : Long.parseLong(space.getId());
  }

}
