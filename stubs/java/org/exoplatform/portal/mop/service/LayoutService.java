// Stand-in for the portal platform's LayoutService: stores sites, pages and windows (with their preferences).
package org.exoplatform.portal.mop.service;

import java.util.List;

import org.exoplatform.portal.config.model.ApplicationState;
import org.exoplatform.portal.config.model.Page;
import org.exoplatform.portal.config.model.PortalConfig;
import org.exoplatform.portal.mop.SiteFilter;
import org.exoplatform.portal.mop.SiteKey;
import org.exoplatform.portal.mop.SiteType;
import org.exoplatform.portal.mop.page.PageContext;
import org.exoplatform.portal.mop.page.PageKey;
import org.exoplatform.portal.pom.spi.portlet.Portlet;

public interface LayoutService {

  /**
   * Creates a site; it gets a storage id (type + "_" + n) and its new layout elements get ids.
   *
   * @throws IllegalStateException when a site with the same key exists
   */
  void create(PortalConfig site);

  /**
   * Updates the existing site with the same key.
   *
   * @throws IllegalStateException when the site doesn't exist
   */
  void save(PortalConfig site);

  /**
   * Removes the site and all its pages.
   */
  void remove(PortalConfig site);

  /**
   * @return a copy of the site, null when absent
   */
  PortalConfig getPortalConfig(SiteKey siteKey);

  /**
   * @return a copy of the site whose id (numeric suffix of the storage id) is given, null when absent
   */
  PortalConfig getPortalConfig(long id);

  /**
   * @return copies of the sites of the filter type (all when null), without the space sites when asked
   */
  List<PortalConfig> getSites(SiteFilter filter);

  /**
   * @return the sorted site names of the type, from offset, at most limit of them (all when limit <= 0)
   */
  List<String> getSiteNames(SiteType siteType, int offset, int limit);

  /**
   * @return a copy of the page layout, null when absent
   */
  Page getPage(PageKey pageKey);

  /**
   * @return the page key with its state, null when absent
   */
  PageContext getPageContext(PageKey pageKey);

  /**
   * @return the pages of the site
   */
  List<PageContext> findPages(SiteKey siteKey);

  /**
   * Creates the page (storage id "page_" + n) or updates its state, and stores the page layout when given.
   */
  void save(PageContext pageContext, Page page);

  /**
   * Stores the layout and page-level fields of the existing page at page.getPageKey().
   *
   * @throws IllegalStateException when the page doesn't exist
   */
  void save(Page page);

  void remove(PageKey pageKey);

  /**
   * @return the content id of the window, e.g. "social/Menu"
   */
  String getId(ApplicationState state);

  /**
   * @return a copy of the window preferences, empty when none
   */
  Portlet load(ApplicationState state);

  void save(ApplicationState state, Portlet preferences);

}
