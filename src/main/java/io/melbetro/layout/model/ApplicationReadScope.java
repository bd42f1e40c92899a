/*
 * Bundles the inputs for reading applications: string-keyed maps of content ids and application
 * windows, page, site and live site keys, a page reference, a draft flag and the username.
 */
package io.melbetro.layout.model;

import java.util.Map;

import org.exoplatform.portal.config.model.Application;
import org.exoplatform.portal.mop.SiteKey;
import org.exoplatform.portal.mop.page.PageKey;

public record ApplicationReadScope(Map<String, String> contentIds,
                                   Map<String, Application> windows,
                                   PageKey pageKey,
                                   SiteKey siteKey,
                                   SiteKey liveSiteKey,
                                   String pageReference,
                                   boolean draft,
                                   String username) {
}
