package io.melbetro.layout.listener;

import io.melbetro.layout.service.SiteLayoutService;

import jakarta.annotation.PostConstruct;
import jakarta.annotation.PreDestroy;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.exoplatform.services.log.ExoLogger;
import org.exoplatform.services.log.Log;
import org.exoplatform.services.organization.OrganizationService;
import org.exoplatform.services.organization.User;
import org.exoplatform.services.organization.UserEventListener;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Removes the draft sites of a deleted user, on a thread of its own so that
 * the user deletion does not wait for it.
 */
@Component
public class DraftSiteOwnerUserDeletedListener extends UserEventListener {

  private static final Log      LOG      = ExoLogger.getLogger(DraftSiteOwnerUserDeletedListener.class);

  @Autowired
  private OrganizationService   organizationService;

  @Autowired
  private SiteLayoutService     siteLayoutService;

  // Own field, not injected: a single daemon thread removes the drafts in the order of deletion.
  private final ExecutorService executor = Executors.newSingleThreadExecutor(runnable -> {
    Thread thread = new Thread(runnable, "DraftSiteOwnerUserDeleted");
    thread.setDaemon(true);
    return thread;
  });

  @PostConstruct
  public void init() {
    organizationService.getUserHandler().addUserEventListener(this);
  }

  @PreDestroy
  public void destroy() {
    executor.shutdown();
  }

  @Override
  public void postDelete(User user) {
    String username = user.getUserName();
    executor.execute(() -> {
      try {
        siteLayoutService.deleteUserDraftSites(username);
      } catch (RuntimeException e) {
        LOG.warn("Draft sites of deleted user {} could not be removed", username, e);
      }
    });
  }

}
