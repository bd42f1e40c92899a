/*
 * Mutable Lombok bean carrying the context for one application's settings: identifiers, string
 * preferences, page and site keys, draft and site-container flags, space id and user. The all-args
 * constructor follows field declaration order, so reordering fields changes its parameters.
 */
package io.melbetro.layout.model;

import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.exoplatform.portal.mop.SiteKey;
import org.exoplatform.portal.mop.page.PageKey;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class ApplicationSettingsContext {

  private long              applicationId;
  private String            contentId;
  private Map<String, String> preferences;
  private boolean           siteContainer;
  private boolean           draft;
  private PageKey           pageKey;
  private SiteKey           siteKey;
  private String            pageReference;
  private long              spaceId;
  private String            username;

}
