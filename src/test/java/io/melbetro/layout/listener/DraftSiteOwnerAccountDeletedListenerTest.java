/*
 * Tests check that the listener, built with Mockito mocks, registers itself with the
 * ListenerService for "social.account.deleted" from an init method marked @PostConstruct. They
 * also check that the class is marked @Asynchronous and that an event's source user name is passed
 * to deleteUserDraftSites.
 */
package io.melbetro.layout.listener;

import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.Mockito.verify;

import io.melbetro.layout.service.SiteLayoutService;

import jakarta.annotation.PostConstruct;

import lombok.SneakyThrows;

import org.exoplatform.services.listener.Asynchronous;
import org.exoplatform.services.listener.Event;
import org.exoplatform.services.listener.ListenerService;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.mockito.InjectMocks;
import org.mockito.Mock;
import org.mockito.junit.jupiter.MockitoExtension;

@ExtendWith(MockitoExtension.class)
public class DraftSiteOwnerAccountDeletedListenerTest {

  @Mock
  private ListenerService   listenerService;

  @Mock
  private SiteLayoutService siteLayoutService;

  @InjectMocks
  private DraftSiteOwnerAccountDeletedListener listener;

  @Test
  @SneakyThrows
  public void init() {
    listener.init();

    verify(listenerService).addListener("social.account.deleted", listener);
    // Checked by reflection, because calling init by hand does not show that the container will
    // run it.
    assertTrue(
               DraftSiteOwnerAccountDeletedListener.class.getMethod("init")
                                                          .isAnnotationPresent(PostConstruct.class));
  }

  @Test
  public void isAsynchronous() {
    assertTrue(DraftSiteOwnerAccountDeletedListener.class.isAnnotationPresent(Asynchronous.class));
  }

  @Test
  public void onEvent() {
    // The event source carries the user name and the data is null, so only the source reaches the
    // service call.
    listener.onEvent(new Event<>("social.account.deleted", "john", null));

    verify(siteLayoutService).deleteUserDraftSites("john");
  }

}
