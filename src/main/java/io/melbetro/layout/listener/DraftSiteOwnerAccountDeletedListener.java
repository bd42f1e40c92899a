/*
 * Registers itself for the social account deleted event once the bean is built, then deletes the
 * draft sites of the username carried as each event's source.
 */
package io.melbetro.layout.listener;

import io.melbetro.layout.service.SiteLayoutService;

import jakarta.annotation.PostConstruct;

import org.exoplatform.services.listener.Asynchronous;
import org.exoplatform.services.listener.Event;
import org.exoplatform.services.listener.Listener;
import org.exoplatform.services.listener.ListenerService;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Removes the draft sites of a user whose social account is deleted. The
 * event source is the username.
 */
@Component
@Asynchronous
public class DraftSiteOwnerAccountDeletedListener extends Listener<String, Object> {

  private static final String ACCOUNT_DELETED_EVENT = "social.account.deleted";

  @Autowired
  private ListenerService     listenerService;

  @Autowired
  private SiteLayoutService   siteLayoutService;

  @PostConstruct
  public void init() {
    // Runs after injection, so the listener service is set; without this call no event reaches
    // onEvent.
    listenerService.addListener(ACCOUNT_DELETED_EVENT, this);
  }

  @Override
  public void onEvent(Event<String, Object> event) {
    // The source goes to the service unchecked, including null.
    siteLayoutService.deleteUserDraftSites(event.getSource());
  }

}
