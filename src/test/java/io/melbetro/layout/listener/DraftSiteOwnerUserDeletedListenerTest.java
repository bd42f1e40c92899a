/*
 * Tests check that init takes the UserHandler from OrganizationService and registers the listener
 * on it, in a method marked @PostConstruct. They also check that postDelete deletes the user's
 * draft sites on a thread other than the caller's.
 */
package io.melbetro.layout.listener;

import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.Mockito.doAnswer;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.timeout;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import io.melbetro.layout.service.SiteLayoutService;

import jakarta.annotation.PostConstruct;

import java.util.concurrent.atomic.AtomicReference;

import lombok.SneakyThrows;

import org.exoplatform.services.organization.OrganizationService;
import org.exoplatform.services.organization.User;
import org.exoplatform.services.organization.UserHandler;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.mockito.InjectMocks;
import org.mockito.Mock;
import org.mockito.junit.jupiter.MockitoExtension;

@ExtendWith(MockitoExtension.class)
public class DraftSiteOwnerUserDeletedListenerTest {

  @Mock
  private OrganizationService organizationService;

  @Mock
  private UserHandler         userHandler;

  @Mock
  private SiteLayoutService   siteLayoutService;

  @InjectMocks
  private DraftSiteOwnerUserDeletedListener listener;

  @Test
  @SneakyThrows
  public void init() {
    // init asks OrganizationService for the handler, so this stub has to be in place before init
    // runs.
    when(organizationService.getUserHandler()).thenReturn(userHandler);

    listener.init();

    verify(userHandler).addUserEventListener(listener);
    assertTrue(
               DraftSiteOwnerUserDeletedListener.class.getMethod("init")
                                                      .isAnnotationPresent(PostConstruct.class));
  }

  @Test
  public void postDeleteRemovesTheDraftSitesOutsideTheDeletingThread() {
    // Holds the thread that runs the deletion, so the test thread can read what the other thread
    // wrote.
    var removingThread = new AtomicReference<Thread>();
    doAnswer(invocation -> {
      removingThread.set(Thread.currentThread());
      return null;
    }).when(siteLayoutService).deleteUserDraftSites("john");
    var user = mock(User.class);
    when(user.getUserName()).thenReturn("john");

    listener.postDelete(user);

    // postDelete may return before the deletion runs, so the check polls for up to 5000 ms rather
    // than checking once.
    verify(siteLayoutService, timeout(5000)).deleteUserDraftSites("john");
    // If the two threads were equal, postDelete would have deleted the sites on the caller's
    // thread.
    assertNotEquals(Thread.currentThread(), removingThread.get());
  }

}
