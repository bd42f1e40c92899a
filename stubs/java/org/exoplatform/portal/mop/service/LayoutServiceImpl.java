// Stand-in for the portal platform's LayoutService implementation: keeps sites, pages and windows in memory.
package org.exoplatform.portal.mop.service;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.exoplatform.portal.config.model.Application;
import org.exoplatform.portal.config.model.ApplicationState;
import org.exoplatform.portal.config.model.CloneApplicationState;
import org.exoplatform.portal.config.model.Container;
import org.exoplatform.portal.config.model.ModelObject;
import org.exoplatform.portal.config.model.ModelStyle;
import org.exoplatform.portal.config.model.Page;
import org.exoplatform.portal.config.model.PersistentApplicationState;
import org.exoplatform.portal.config.model.PortalConfig;
import org.exoplatform.portal.config.model.TransientApplicationState;
import org.exoplatform.portal.mop.SiteFilter;
import org.exoplatform.portal.mop.SiteKey;
import org.exoplatform.portal.mop.SiteType;
import org.exoplatform.portal.mop.page.PageContext;
import org.exoplatform.portal.mop.page.PageKey;
import org.exoplatform.portal.mop.page.PageState;
import org.exoplatform.portal.pom.spi.portlet.Portlet;
import org.exoplatform.portal.pom.spi.portlet.Preference;
import org.springframework.beans.BeanUtils;
import org.springframework.stereotype.Component;

@Component
public class LayoutServiceImpl implements LayoutService {

  private static final String              SPACES_PREFIX = "/spaces/";

  /**
   * The sites, pages and windows below exist only in these maps and are lost when this instance
   * goes away, unlike the platform's layout service, which keeps them in the portal's database
   * storage.
   */
  private final Map<SiteKey, PortalConfig> sites         = new LinkedHashMap<>();

  private final Map<PageKey, StoredPage>   pages         = new LinkedHashMap<>();

  private final Map<String, Window>        windows       = new HashMap<>();

  private long                             sequence;

  private record StoredPage(PageState state, Page page) {
  }

  private record Window(String contentId, Portlet preferences) {
  }

  @Override
  public synchronized void create(PortalConfig site) {
    SiteKey key = site.getSiteKey();
    if (sites.containsKey(key)) {
      throw new IllegalStateException("Site " + key + " already exists");
    }
    site.setStorageId(site.getType() + "_" + nextId());
    assignIds(site.getPortalLayout());
    sites.put(key, copy(site));
  }

  @Override
  public synchronized void save(PortalConfig site) {
    SiteKey key = site.getSiteKey();
    PortalConfig stored = sites.get(key);
    if (stored == null) {
      throw new IllegalStateException("Site " + key + " doesn't exist");
    }
    site.setStorageId(stored.getStorageId());
    assignIds(site.getPortalLayout());
    sites.put(key, copy(site));
  }

  @Override
  public synchronized void remove(PortalConfig site) {
    SiteKey key = site.getSiteKey();
    sites.remove(key);
    pages.keySet().removeIf(pageKey -> key.equals(pageKey.getSite()));
  }

  @Override
  public synchronized PortalConfig getPortalConfig(SiteKey siteKey) {
    PortalConfig site = sites.get(siteKey);
    return site == null ? null : copy(site);
  }

  @Override
  public synchronized PortalConfig getPortalConfig(long id) {
    return sites.values().stream().filter(site -> site.getId() == id).findFirst().map(this::copy).orElse(null);
  }

  @Override
  public synchronized List<PortalConfig> getSites(SiteFilter filter) {
    SiteType type = filter == null ? null : filter.getSiteType();
    boolean excludeSpaces = filter != null && filter.isExcludeSpaceSites();
    return sites.keySet()
                .stream()
                .filter(key -> matches(key, type) && !(excludeSpaces && isSpace(key)))
                .map(key -> copy(sites.get(key)))
                .toList();
  }

  @Override
  public synchronized List<String> getSiteNames(SiteType siteType, int offset, int limit) {
    return sites.keySet()
                .stream()
                .filter(key -> matches(key, siteType))
                .map(SiteKey::getName)
                .sorted()
                .skip(Math.max(offset, 0))
                .limit(limit <= 0 ? Long.MAX_VALUE : limit)
                .toList();
  }

  @Override
  public synchronized Page getPage(PageKey pageKey) {
    StoredPage stored = pages.get(pageKey);
    return stored == null ? null : copy(stored.page());
  }

  @Override
  public synchronized PageContext getPageContext(PageKey pageKey) {
    StoredPage stored = pages.get(pageKey);
    return stored == null ? null : new PageContext(pageKey, stored.state());
  }

  @Override
  public synchronized List<PageContext> findPages(SiteKey siteKey) {
    return pages.entrySet()
                .stream()
                .filter(entry -> entry.getKey().getSite().equals(siteKey))
                .map(entry -> new PageContext(entry.getKey(), entry.getValue().state()))
                .toList();
  }

  @Override
  public synchronized void save(PageContext pageContext, Page page) {
    PageKey key = pageContext.getKey();
    StoredPage stored = pages.get(key);
    Page layout = page;
    if (layout == null) {
      layout = stored == null ? new Page() : copy(stored.page());
    }
    layout.setStorageId(stored == null ? "page_" + nextId() : stored.page().getStorageId());
    layout.setOwnerType(key.getSite().getTypeName());
    layout.setOwnerId(key.getSite().getName());
    layout.setName(key.getName());
    assignIds(layout);
    PageState state = pageContext.getState() == null && stored != null ? stored.state() : pageContext.getState();
    pages.put(key, new StoredPage(state, copy(layout)));
  }

  @Override
  public synchronized void save(Page page) {
    PageKey key = page.getPageKey();
    StoredPage stored = key == null ? null : pages.get(key);
    if (stored == null) {
      throw new IllegalStateException("Page " + (key == null ? null : key.format()) + " doesn't exist");
    }
    page.setStorageId(stored.page().getStorageId());
    assignIds(page);
    pages.put(key, new StoredPage(stored.state(), copy(page)));
  }

  @Override
  public synchronized void remove(PageKey pageKey) {
    pages.remove(pageKey);
  }

  @Override
  public synchronized String getId(ApplicationState state) {
    if (state instanceof TransientApplicationState transientState) {
      return transientState.getContentId();
    }
    Window window = windows.get(windowId(state));
    return window == null ? null : window.contentId();
  }

  @Override
  public synchronized Portlet load(ApplicationState state) {
    Portlet preferences;
    if (state instanceof TransientApplicationState transientState) {
      preferences = transientState.getContentState();
    } else {
      Window window = windows.get(windowId(state));
      preferences = window == null ? null : window.preferences();
    }
    return preferences == null ? new Portlet() : copy(preferences);
  }

  @Override
  public synchronized void save(ApplicationState state, Portlet preferences) {
    if (state instanceof TransientApplicationState transientState) {
      transientState.setContentState(copy(preferences));
      return;
    }
    String id = windowId(state);
    if (id == null) {
      throw new IllegalArgumentException("Window state without storage id");
    }
    Window window = windows.get(id);
    windows.put(id, new Window(window == null ? null : window.contentId(), copy(preferences)));
  }

  private long nextId() {
    return ++sequence;
  }

  private static boolean isSpace(SiteKey key) {
    return key.getType() == SiteType.GROUP && key.getName() != null && key.getName().startsWith(SPACES_PREFIX);
  }

  /**
   * SPACE matches the group sites under /spaces/; GROUP matches every group site.
   */
  private static boolean matches(SiteKey key, SiteType type) {
    if (type == null) {
      return true;
    }
    return type == SiteType.SPACE ? isSpace(key) : key.getType() == type;
  }

  private static String windowId(ApplicationState state) {
    if (state instanceof PersistentApplicationState persistentState) {
      return persistentState.getStorageId();
    }
    if (state instanceof CloneApplicationState cloneState) {
      return cloneState.getStorageId();
    }
    return null;
  }

  /**
   * Gives ids to the new elements of the tree and turns new window states into stored windows.
   */
  private void assignIds(ModelObject object) {
    if (object == null) {
      return;
    }
    if (object instanceof Application application) {
      assignWindow(application);
    } else if (object.getStorageId() == null) {
      object.setStorageId(String.valueOf(nextId()));
    }
    if (object instanceof Container container && container.getChildren() != null) {
      container.getChildren().forEach(this::assignIds);
    }
  }

  private void assignWindow(Application application) {
    ApplicationState state = application.getState();
    if (application.getStorageId() == null) {
      application.setStorageId(state instanceof PersistentApplicationState persistentState
          && persistentState.getStorageId() != null ? persistentState.getStorageId() : String.valueOf(nextId()));
    }
    String id = application.getStorageId();
    if (state instanceof TransientApplicationState transientState) {
      windows.put(id, new Window(transientState.getContentId(), copy(transientState.getContentState())));
      application.setState(new PersistentApplicationState(id));
    } else if (state instanceof CloneApplicationState cloneState) {
      Window source = windows.get(cloneState.getStorageId());
      windows.put(id, new Window(source == null ? null : source.contentId(),
                                 source == null ? null : copy(source.preferences())));
      application.setState(new PersistentApplicationState(id));
    }
  }

  private PortalConfig copy(PortalConfig source) {
    PortalConfig copy = new PortalConfig(source.getType(), source.getName(), source.getStorageId());
    copy.setLabel(source.getLabel());
    copy.setDescription(source.getDescription());
    copy.setIcon(source.getIcon());
    copy.setDisplayed(source.isDisplayed());
    copy.setDisplayOrder(source.getDisplayOrder());
    copy.setRemovable(source.isRemovable());
    copy.setAccessPermissions(source.getAccessPermissions() == null ? null : source.getAccessPermissions().clone());
    copy.setEditPermission(source.getEditPermission());
    copy.setBannerUploadId(source.getBannerUploadId());
    copy.setBannerFileId(source.getBannerFileId());
    copy.setPortalLayout(copy((Container) source.getPortalLayout()));
    copy.setProperties(source.getProperties() == null ? new HashMap<>() : new HashMap<>(source.getProperties()));
    return copy;
  }

  /**
   * @return a deep copy of the element, of the same class
   */
  @SuppressWarnings("unchecked")
  private <T extends ModelObject> T copy(T source) {
    if (source == null) {
      return null;
    }
    T copy = (T) BeanUtils.instantiateClass(source.getClass());
    BeanUtils.copyProperties(source, copy);
    copy.setAccessPermissions(source.getAccessPermissions() == null ? null : source.getAccessPermissions().clone());
    if (source.getCssStyle() != null) {
      ModelStyle style = new ModelStyle();
      BeanUtils.copyProperties(source.getCssStyle(), style);
      copy.setCssStyle(style);
    }
    if (source instanceof Container container && container.getChildren() != null) {
      ArrayList<ModelObject> children = new ArrayList<>();
      container.getChildren().forEach(child -> children.add(copy(child)));
      ((Container) copy).setChildren(children);
    }
    if (source instanceof Application application) {
      ((Application) copy).setState(copy(application.getState()));
    }
    return copy;
  }

  private ApplicationState copy(ApplicationState state) {
    if (state instanceof PersistentApplicationState persistentState) {
      return new PersistentApplicationState(persistentState.getStorageId());
    }
    if (state instanceof CloneApplicationState cloneState) {
      return new CloneApplicationState(cloneState.getStorageId());
    }
    if (state instanceof TransientApplicationState transientState) {
      return new TransientApplicationState(transientState.getContentId(), copy(transientState.getContentState()));
    }
    return state;
  }

  private static Portlet copy(Portlet source) {
    if (source == null) {
      return null;
    }
    Portlet copy = new Portlet();
    for (Preference preference : source) {
      copy.setValue(preference.getName(), preference.getValue());
    }
    return copy;
  }

}
