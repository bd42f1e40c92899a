package io.melbetro.layout.service;

import io.melbetro.layout.model.LayoutModel;
import io.melbetro.layout.model.PageCreateModel;
import io.melbetro.layout.model.PageTemplate;
import io.melbetro.layout.model.PortletInstanceContext;
import io.melbetro.layout.model.PortletInstancePreference;
import io.melbetro.layout.util.LayoutStorageValidator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.exoplatform.commons.exception.ObjectNotFoundException;
import org.exoplatform.portal.config.model.Application;
import org.exoplatform.portal.config.model.ApplicationState;
import org.exoplatform.portal.config.model.CloneApplicationState;
import org.exoplatform.portal.config.model.Container;
import org.exoplatform.portal.config.model.ModelObject;
import org.exoplatform.portal.config.model.Page;
import org.exoplatform.portal.config.model.PersistentApplicationState;
import org.exoplatform.portal.config.model.PortalConfig;
import org.exoplatform.portal.mop.PageType;
import org.exoplatform.portal.mop.SiteKey;
import org.exoplatform.portal.mop.page.PageContext;
import org.exoplatform.portal.mop.page.PageKey;
import org.exoplatform.portal.mop.page.PageState;
import org.exoplatform.portal.mop.service.LayoutService;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import tools.jackson.databind.json.JsonMapper;

/**
 * Reads, writes, creates and clones the layout of pages, with the access
 * rules of {@link LayoutAclService}.
 */
@Service
public class PageLayoutService {

  private static final String     PAGE_OUTDATED_ERROR     = "layout.pageOutdatedError";

  private static final String     PAGE_NOT_FOUND          = "Page with key %s doesn't exist";

  private static final String     SITE_NOT_FOUND          = "Site with key %s doesn't exist";

  private static final String     APPLICATION_NOT_FOUND   = "Application with id %s doesn't exist in page %s";

  private static final String     PAGE_TEMPLATE_NOT_FOUND = "Page template with id %s doesn't exist";

  private static final String     PAGE_TEMPLATE_DISABLED  = "pageTemplate with designated Id is disabled";

  private static final JsonMapper JSON                    = JsonMapper.builder().build();

  @Autowired
  private LayoutService          layoutService;

  @Autowired
  private LayoutAclService       aclService;

  @Autowired
  private PortletInstanceService portletInstanceService;

  @Autowired
  private PageTemplateService    pageTemplateService;

  /**
   * The unfiltered stored page, or null when there is none. Each call reads the
   * store again, so callers get a fresh object they may change.
   */
  public Page getPageLayout(PageKey pageKey) {
    return pageKey == null ? null : layoutService.getPage(pageKey);
  }

  /**
   * The stored page without the elements the user may not access, nested
   * elements included.
   */
  public ModelObject getPageLayout(PageKey pageKey, String username) throws ObjectNotFoundException,
                                                                     IllegalAccessException {
    Page page = requirePage(pageKey);
    if (!aclService.canViewPage(pageKey, username)) {
      throw new IllegalAccessException(String.format("User %s can't view page %s", username, pageKey.format()));
    }
    removeInaccessible(page, username);
    return page;
  }

  /**
   * Write a layout on a stored page, which keeps its name, title and
   * permissions. A draft write may only carry the storage ids the page holds;
   * a publication (the layout of a draft) re-creates the windows on the page.
   *
   * @return the page as saved
   */
  public Page updatePageLayout(String pageRef,
                               Page page,
                               boolean publish,
                               String username) throws ObjectNotFoundException, IllegalAccessException {
    PageKey pageKey = PageKey.parse(pageRef);
    Page stored = requirePage(pageKey);
    if (!aclService.canEditPage(pageKey, username)) {
      throw new IllegalAccessException(String.format("User %s can't edit page %s", username, pageRef));
    }
    ArrayList<ModelObject> children = page.getChildren() == null ? new ArrayList<>() : new ArrayList<>(page.getChildren());
    if (publish) {
      // The elements come from the draft: they get new storage ids on the live page.
      children.forEach(child -> prepareCopy(child, portletInstanceService, new PortletInstanceContext(false, Map.of())));
    } else {
      LayoutStorageValidator.validateHeldStorageIds(stored.getChildren(), children, PAGE_OUTDATED_ERROR);
    }
    copyLayoutAttributes(page, stored);
    stored.setChildren(children);
    layoutService.save(stored);
    Page saved = layoutService.getPage(pageKey);
    return saved == null ? stored : saved;
  }

  /**
   * Create or replace the user's draft of a live page: a copy of its layout,
   * with new windows, named after the live page and the user, which only the
   * live page's editors may open.
   *
   * @return the key of the draft page
   */
  public PageKey clonePage(PageKey livePageKey, String username) throws ObjectNotFoundException, IllegalAccessException {
    Page live = requirePage(livePageKey);
    if (!aclService.canEditPage(livePageKey, username)) {
      throw new IllegalAccessException(String.format("User %s can't edit page %s", username, livePageKey.format()));
    }
    PageKey draftPageKey = new PageKey(livePageKey.getSite(),
                                       livePageKey.getName() + LayoutDraftService.DRAFT_NAME_MARKER + username);
    Page draft = new Page(livePageKey.getSite().getTypeName(), livePageKey.getSite().getName(), draftPageKey.getName());
    draft.setTitle(live.getTitle());
    draft.setFactoryId(live.getFactoryId());
    // No access permission: the draft is opened with the edit permission only.
    draft.setAccessPermissions(null);
    draft.setEditPermission(live.getEditPermission());
    copyLayoutAttributes(live, draft);
    ArrayList<ModelObject> children = live.getChildren() == null ? new ArrayList<>() : new ArrayList<>(live.getChildren());
    PortletInstanceContext context = new PortletInstanceContext(false, Map.of("draft", "true"));
    children.forEach(child -> prepareCopy(child, portletInstanceService, context));
    draft.setChildren(children);

    PageContext liveContext = layoutService.getPageContext(livePageKey);
    PageState liveState = liveContext == null ? null : liveContext.getState();
    PageState state = new PageState(liveState == null || liveState.getDisplayName() == null ? live.getTitle()
                                                                                           : liveState.getDisplayName(),
                                    liveState == null ? null : liveState.getDescription(),
                                    false,
                                    false,
                                    false,
                                    live.getFactoryId(),
                                    null,
                                    null,
                                    live.getEditPermission(),
                                    PageType.PAGE.name(),
                                    null);
    layoutService.save(new PageContext(draftPageKey, state), draft);
    return draftPageKey;
  }

  /**
   * Write preferences of a window of a page. With merge, the given names are
   * written over the stored preferences and a null value removes its name;
   * otherwise the given preferences replace the stored ones.
   */
  public void updatePageApplicationPreferences(PageKey pageKey,
                                               long applicationId,
                                               List<PortletInstancePreference> preferences,
                                               String username,
                                               boolean merge) throws IllegalAccessException, ObjectNotFoundException {
    Page page = requirePage(pageKey);
    if (!aclService.canEditPage(pageKey, username)) {
      throw new IllegalAccessException(String.format("User %s can't edit page %s", username, pageKey.format()));
    }
    Application window = findWindow(page, String.valueOf(applicationId));
    if (window == null || window.getState() == null) {
      throw new ObjectNotFoundException(String.format(APPLICATION_NOT_FOUND, applicationId, pageKey.format()));
    }
    layoutService.save(window.getState(), SiteLayoutService.mergePreferences(merge ? layoutService.load(window.getState()) : null, preferences));
  }

  /**
   * Create a page in a site: a page laid out from a page template, or a link.
   * Permissions left null are taken from the site. A name already taken in the
   * site gets a numeric suffix.
   *
   * @return the key of the created page
   */
  public PageKey createPage(SiteKey siteKey,
                            PageCreateModel page,
                            String username) throws ObjectNotFoundException, IllegalAccessException {
    PortalConfig site = siteKey == null ? null : layoutService.getPortalConfig(siteKey);
    if (site == null) {
      throw new ObjectNotFoundException(String.format(SITE_NOT_FOUND, siteKey));
    }
    if (!aclService.canEditNavigation(siteKey, username)) {
      throw new IllegalAccessException(String.format("User %s can't edit the navigation of site %s", username, siteKey));
    }
    if (page == null || StringUtils.isBlank(page.getPageName())) {
      throw new IllegalArgumentException("pageName is mandatory");
    }
    boolean link = PageType.LINK.name().equalsIgnoreCase(page.getPageType());
    if (!link && page.getPageType() != null && !PageType.PAGE.name().equalsIgnoreCase(page.getPageType())) {
      throw new IllegalArgumentException("pageType is not accepted");
    }
    Page layout = link ? null : templateLayout(page.getPageTemplateId());

    PageKey pageKey = freePageKey(siteKey, page.getPageName());
    String[] accessPermissions = page.getAccessPermissions() == null ? site.getAccessPermissions()
                                                                     : page.getAccessPermissions();
    String editPermission = page.getEditPermission() == null ? site.getEditPermission() : page.getEditPermission();

    Page created = new Page(siteKey.getTypeName(), siteKey.getName(), pageKey.getName());
    created.setTitle(page.getPageTitle());
    created.setAccessPermissions(accessPermissions);
    created.setEditPermission(editPermission);
    created.setFactoryId(page.getPageFactoryId());
    if (layout != null) {
      copyLayoutAttributes(layout, created);
      created.setChildren(layout.getChildren() == null ? new ArrayList<>() : new ArrayList<>(layout.getChildren()));
    }
    PageState state = new PageState(page.getPageTitle(),
                                    page.getPageDescription(),
                                    false,
                                    false,
                                    false,
                                    page.getPageFactoryId(),
                                    null,
                                    accessPermissions == null ? null : Arrays.asList(accessPermissions),
                                    editPermission,
                                    link ? PageType.LINK.name() : PageType.PAGE.name(),
                                    link ? page.getLink() : null);
    layoutService.save(new PageContext(pageKey, state), created);
    return pageKey;
  }

  private Page requirePage(PageKey pageKey) throws ObjectNotFoundException {
    Page page = pageKey == null ? null : layoutService.getPage(pageKey);
    if (page == null) {
      throw new ObjectNotFoundException(String.format(PAGE_NOT_FOUND, pageKey == null ? null : pageKey.format()));
    }
    return page;
  }

  /**
   * The layout of an enabled page template, as a page holding no storage id.
   */
  private Page templateLayout(Long pageTemplateId) throws ObjectNotFoundException {
    PageTemplate template = pageTemplateId == null ? null : pageTemplateService.getPageTemplate(pageTemplateId);
    if (template == null) {
      throw new ObjectNotFoundException(String.format(PAGE_TEMPLATE_NOT_FOUND, pageTemplateId));
    }
    if (template.isDisabled()) {
      throw new IllegalArgumentException(PAGE_TEMPLATE_DISABLED);
    }
    String content = template.getContent();
    if (StringUtils.isBlank(content)) {
      return null;
    }
    LayoutModel model = JSON.readValue(content, LayoutModel.class);
    model.resetStorage();
    return model.toPage();
  }

  /**
   * The given name when no page of the site holds it, else the name followed by
   * the first free numeric suffix, e.g. "news_2".
   */
  private PageKey freePageKey(SiteKey siteKey, String name) {
    PageKey pageKey = new PageKey(siteKey, name);
    for (int i = 2; layoutService.getPage(pageKey) != null; i++) {
      pageKey = new PageKey(siteKey, name + "_" + i);
    }
    return pageKey;
  }

  private void removeInaccessible(ModelObject element, String username) {
    if (element instanceof Container container && container.getChildren() != null) {
      // A refused element is dropped with everything nested in it.
      container.getChildren().removeIf(child -> child == null || !aclService.hasAccessPermission(child, username));
      container.getChildren().forEach(child -> removeInaccessible(child, username));
    }
  }

  /**
   * Turns a stored element into a copy to save elsewhere: storage ids are
   * cleared, and each window takes the expanded preferences of the window it
   * copies, so that saving creates a new window with the same content.
   */
  static void prepareCopy(ModelObject element, PortletInstanceService portletInstanceService, PortletInstanceContext context) {
    if (element == null) {
      return;
    }
    if (element instanceof Application application) {
      ApplicationState state = application.getState();
      portletInstanceService.expandPortletPreferences(application, context);
      String stateId = stateStorageId(application.getState());
      if (application.getState() == state && stateId != null) {
        // Not expanded: the saved copy takes the preferences of the copied window.
        application.setState(new CloneApplicationState(stateId));
      }
    } else if (element instanceof Container container && container.getChildren() != null) {
      container.getChildren().forEach(child -> prepareCopy(child, portletInstanceService, context));
    }
    element.setStorageId(null);
  }

  private static String stateStorageId(ApplicationState state) {
    if (state instanceof PersistentApplicationState persistentState) {
      return persistentState.getStorageId();
    } else if (state instanceof CloneApplicationState cloneState) {
      return cloneState.getStorageId();
    }
    return null;
  }

  /**
   * The layout attributes of the page itself; names, titles and permissions are
   * not copied.
   */
  private void copyLayoutAttributes(Container from, Container to) {
    if (StringUtils.isNotBlank(from.getTemplate())) {
      to.setTemplate(from.getTemplate());
    }
    to.setCssClass(from.getCssClass());
    to.setWidth(from.getWidth());
    to.setHeight(from.getHeight());
    to.setCssStyle(from.getCssStyle());
  }

  static Application findWindow(ModelObject element, String storageId) {
    if (element instanceof Application application) {
      return StringUtils.equals(application.getStorageId(), storageId)
          || StringUtils.equals(stateStorageId(application.getState()), storageId) ? application : null;
    }
    if (element instanceof Container container && container.getChildren() != null) {
      for (ModelObject child : container.getChildren()) {
        Application window = findWindow(child, storageId);
        if (window != null) {
          return window;
        }
      }
    }
    return null;
  }

}
