package io.melbetro.layout.model;

import java.util.List;

import org.exoplatform.portal.config.model.Application;
import org.exoplatform.portal.config.model.ModelObject;
import org.exoplatform.portal.config.model.PortalConfig;
import org.exoplatform.portal.mop.page.PageKey;

/**
 * The application windows in a draft snapshot, together with the coordinates
 * needed to write their edited settings back.
 *
 * @param livePageKey     live page key, or {@code null} for a site
 * @param liveNodeId      live node id
 * @param draftPageKey    draft page key, {@code null} until created
 * @param liveSite        live site
 * @param draftSite       draft site, {@code null} until created
 * @param homePageReference home page reference
 * @param storedLayout    the stored layout
 * @param windows         the application windows
 * @param contexts        the application settings contexts
 */
public record DraftWindows(PageKey livePageKey, Long liveNodeId, PageKey draftPageKey,
                           PortalConfig liveSite, PortalConfig draftSite, String homePageReference,
                           ModelObject storedLayout, List<Application> windows,
                           List<ApplicationSettingsContext> contexts) {

  /**
   * True when the draft for this target has not been created yet. Pages check only draftPageKey
   * and sites check only draftSite, so the other draft field is ignored.
   */
  public boolean createDraft() {
    return isPage() ? draftPageKey == null : draftSite == null;
  }

  /**
   * A null livePageKey means these windows belong to a site layout, not a page.
   */
  public boolean isPage() {
    return livePageKey != null;
  }
}
