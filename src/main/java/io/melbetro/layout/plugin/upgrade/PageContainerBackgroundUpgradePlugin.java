/*
 * Removes one configured background color from the top-level Container children of selected pages
 * of a single site. The constructor reads every setting from init params, falling back to site
 * type "portal" and to enabled when no flag is given. shouldProceedToUpgrade lets the run start
 * only when the target is fully configured. processUpgrade then handles each page name through
 * upgradePage, so one page failing doesn't stop the rest, and ends with an exception listing the
 * pages that failed. Only direct children of the page are checked, and a color counts as a match
 * after trimming and ignoring case.
 */
package io.melbetro.layout.plugin.upgrade;

import io.melbetro.common.ContainerTransactional;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.exoplatform.commons.api.settings.SettingService;
import org.exoplatform.commons.upgrade.UpgradeProductPlugin;
import org.exoplatform.container.xml.InitParams;
import org.exoplatform.container.xml.ValueParam;
import org.exoplatform.container.xml.ValuesParam;
import org.exoplatform.portal.config.model.Container;
import org.exoplatform.portal.config.model.ModelObject;
import org.exoplatform.portal.config.model.ModelStyle;
import org.exoplatform.portal.config.model.Page;
import org.exoplatform.portal.mop.page.PageKey;
import org.exoplatform.portal.mop.service.LayoutService;
import org.exoplatform.services.log.ExoLogger;
import org.exoplatform.services.log.Log;

/**
 * An upgrade plugin that removes a configured background color from the
 * top-level Container layout objects of selected site pages.
 * <p>
 * The affected site, page names and background color are read from the plugin
 * configuration.
 * </p>
 */
public class PageContainerBackgroundUpgradePlugin extends UpgradeProductPlugin {

  public static final String  SITE_TYPE_PARAM        = "site.type";

  public static final String  SITE_NAME_PARAM        = "site.name";

  public static final String  PAGE_NAMES_PARAM       = "page.names";

  public static final String  BACKGROUND_COLOR_PARAM = "background.color";

  public static final String  ENABLED_PARAM          = "enabled";

  private static final Log    LOG                    =
                                  ExoLogger.getLogger(PageContainerBackgroundUpgradePlugin.class);

  private LayoutService       layoutService;

  private boolean             enabled;

  private String              siteType;

  private String              siteName;

  private List<String>        pageNames;

  private String              backgroundColor;

  public PageContainerBackgroundUpgradePlugin(SettingService settingService, // NOSONAR
                                              LayoutService layoutService,
                                              InitParams initParams) {
    super(settingService, initParams);
    this.layoutService = layoutService;
    // A blank or absent site type falls back to "portal".
    this.siteType = StringUtils.defaultIfBlank(getValueParam(initParams, SITE_TYPE_PARAM), "portal");
    this.siteName = getValueParam(initParams, SITE_NAME_PARAM);
    // The color is trimmed here because removeBackground compares it against trimmed stored
    // values.
    this.backgroundColor = StringUtils.trim(getValueParam(initParams, BACKGROUND_COLOR_PARAM));

    ValuesParam pageNamesParam = initParams == null ? null : initParams.getValuesParam(PAGE_NAMES_PARAM);
    // An absent param gives an empty list, which makes shouldProceedToUpgrade return false instead
    // of looping over null.
    this.pageNames = pageNamesParam == null ? Collections.emptyList() : pageNamesParam.getValues();

    String enabledValue = getValueParam(initParams, ENABLED_PARAM);
    // Absent means enabled; otherwise only "true" in any case, after trimming, enables it, so a
    // value such as "yes" disables the upgrade.
    this.enabled = enabledValue == null || Boolean.parseBoolean(StringUtils.trim(enabledValue));
  }

  /**
   * Checks whether the upgrade should run.
   *
   * @param  newVersion version of the current product
   * @param  previousVersion previous product version
   * @return true if upgrade is enabled and target configuration is defined,
   *         false otherwise
   */
  @Override
  public boolean shouldProceedToUpgrade(String newVersion, String previousVersion) {
    // All four must hold: a blank site name or color, or no page names, would leave nothing to
    // match.
    return enabled && StringUtils.isNotBlank(siteName) && StringUtils.isNotBlank(backgroundColor) && !pageNames.isEmpty();
  }

  /**
   * Removes the target background color from configured pages.
   *
   * @param previousVersion version currently installed
   * @param newVersion version of this upgrade
   */
  @Override
  public void processUpgrade(String previousVersion, String newVersion) {
    long startTime = System.currentTimeMillis();
    LOG.info("Start:: Remove page container background color {} from pages {} of site {}:{}",
             backgroundColor,
             pageNames,
             siteType,
             siteName);
    int upgradedPages = 0;
    List<String> failedPages = new ArrayList<>();
    for (String pageName : pageNames) {
      // Page names are trimmed so padded config values still resolve to the right key.
      PageKey pageKey = new PageKey(siteType, siteName, StringUtils.trim(pageName));
      try {
        if (upgradePage(pageKey)) {
          upgradedPages++;
        }
      } catch (RuntimeException e) {
        LOG.warn("| -- Page {}: container background color not removed, the upgrade will run again at the next startup of a newer version",
                 pageKey.format(),
                 e);
        failedPages.add(pageKey.format());
      }
    }
    LOG.info("End:: Removed page container background color from {} pages, {} failed, in {} ms",
             upgradedPages,
             failedPages.size(),
             System.currentTimeMillis() - startTime);
    // Throwing only after the loop means every page is attempted before the run is reported as
    // failed.
    if (!failedPages.isEmpty()) {
      throw new IllegalStateException("Page container background color not removed from pages " + failedPages);
    }
  }

  /**
   * Upgrades the background color on a given page in a dedicated transaction.
   *
   * @param  pageKey page to upgrade
   * @return true when page is modified, false otherwise
   */
  @ContainerTransactional
  public boolean upgradePage(PageKey pageKey) { // NOSONAR
    return removeContainerBackground(pageKey);
  }

  boolean removeContainerBackground(PageKey pageKey) {
    Page page = layoutService.getPage(pageKey);
    // A missing page is not an error; it counts as not modified.
    if (page == null) {
      LOG.info("| -- Page {} not found, nothing to upgrade", pageKey.format());
      return false;
    }
    boolean changed = false;
    if (page.getChildren() != null) {
      for (ModelObject child : page.getChildren()) {
        // Nested containers are not visited; the loop keeps going after a match so every matching
        // sibling is cleared.
        if (child instanceof Container container && removeBackground(container.getCssStyle())) {
          changed = true;
        }
      }
    }
    // The page is saved only when at least one style changed, so pages without a match are left
    // untouched.
    if (changed) {
      layoutService.save(page);
      LOG.info("| -- Page {}: container background color {} removed", pageKey.format(), backgroundColor);
    }
    return changed;
  }

  private boolean removeBackground(ModelStyle style) {
    // With configured "#FFFFFF", a stored " #ffffff " trims and matches ignoring case, so it is
    // set to null; a null style or null color never matches.
    if (style != null && StringUtils.equalsIgnoreCase(StringUtils.trim(style.getBackgroundColor()), backgroundColor)) {
      style.setBackgroundColor(null);
      return true;
    }
    return false;
  }

  /**
   * Null-safe lookup: a missing params object or param yields null.
   */
  private static String getValueParam(InitParams initParams, String name) {
    ValueParam valueParam = initParams == null ? null : initParams.getValueParam(name);
    return valueParam == null ? null : valueParam.getValue();
  }

}
