package io.melbetro.layout.mcp;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyLong;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import io.melbetro.layout.model.NavigationItemDescription;
import io.melbetro.layout.model.NavigationItemUpdate;
import io.melbetro.layout.model.ScheduleDescription;
import io.melbetro.layout.service.ApplicationDraftService;
import io.melbetro.layout.service.LayoutAclService;
import io.melbetro.layout.service.LayoutDescriptionService;
import io.melbetro.layout.service.NavigationLayoutService;

import java.time.Instant;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.exoplatform.commons.exception.ObjectNotFoundException;
import org.exoplatform.portal.mop.SiteKey;
import org.exoplatform.portal.mop.Visibility;
import org.exoplatform.portal.mop.navigation.NodeData;
import org.exoplatform.portal.mop.page.PageKey;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.mockito.ArgumentCaptor;
import org.mockito.junit.jupiter.MockitoExtension;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.context.ActiveProfiles;
import org.springframework.test.context.bean.override.mockito.MockitoBean;

/**
 * The context builds only the tool and ApplicationDraftService; the three layout services below
 * are Mockito mocks, so every service answer in these tests is stubbed explicitly.
 */
@SpringBootTest(classes = {
    LayoutMcpTool.class,
    ApplicationDraftService.class
})
@ActiveProfiles("mcp-server")
@ExtendWith(MockitoExtension.class)
public class LayoutMcpToolTest {

  // Computed once when the class loads: FUTURE is one hour ahead and LATER two hours ahead, so a
  // schedule built from them starts after the current time and ends after it starts for the whole
  // run.
  private static final String FUTURE = Instant.now().plusSeconds(3600).toString();

  private static final String LATER  = Instant.now().plusSeconds(7200).toString();

  private static final SiteKey SITE_KEY = SiteKey.portal("test");

  private static final PageKey PAGE_KEY = PageKey.parse("portal::test::home");

  @MockitoBean
  private LayoutAclService          aclService;

  @MockitoBean
  private LayoutDescriptionService  descriptionService;

  @MockitoBean
  private NavigationLayoutService   navigationLayoutService;

  @Autowired
  private LayoutMcpTool             tool;

  @Test
  public void createPageAnswersTheFixedTextsOnServiceRefusals() throws Exception {
    editableNavigation();
    languages();

    // Chained thenThrow answers are consumed one per call, in order, and the last one repeats for
    // every later call.
    when(navigationLayoutService.createNodeWithPage(any(), any(), eq("john")))
                                                                                                                              .thenThrow(new ObjectNotFoundException(String.format("Parent node with id %s doesn't exist",
                                                                                                                                                                                   11L)))
                                                                                                                              .thenThrow(new IllegalAccessException("internal detail"))
                                                                                                                              .thenThrow(new IllegalArgumentException("navigation.nodeName.notAccepted"))
                                                                                                                              .thenThrow(new IllegalArgumentException("start schedule date must be after current date"))
                                                                                                                              .thenThrow(new IllegalArgumentException("pageTemplate with designated Id is disabled"))
                                                                                                                              .thenThrow(new IllegalStateException("db down"));
    assertEquals("does not exist: parent navigation item",
                 refusal(ObjectNotFoundException.class, () -> createGroup(5L, "Docs", "docs")));

    page(PAGE_KEY, "PAGE", null);
    when(aclService.canViewPage(PAGE_KEY, "john")).thenReturn(true);
    // This restubbing replaces the chain above. The seven answers line up with the seven calls
    // below, from the parent-missing case to the second save failure.
    when(navigationLayoutService.createNodeWithPage(any(), any(), eq("john")))
                                                                                                                              .thenThrow(new ObjectNotFoundException(String.format("Parent node with id %s doesn't exist",
                                                                                                                                                                                   11L)))
                                                                                                                              .thenThrow(new ObjectNotFoundException("Page with key x doesn't exist"))
                                                                                                                              .thenThrow(new IllegalAccessException("internal detail"))
                                                                                                                              .thenThrow(new IllegalArgumentException("navigation.nodeName.notAccepted"))
                                                                                                                              .thenThrow(new IllegalArgumentException("navigation.schedule.incomplete"))
                                                                                                                              .thenThrow(new IllegalArgumentException("pageTemplate with designated Id is disabled"))
                                                                                                                              .thenThrow(new IllegalStateException("db down"));
    // Both this call and the next throw ObjectNotFoundException. Only the message tells a missing
    // parent node from a missing page, so each gets its own text.
    assertEquals("does not exist: parent navigation item",
                 refusal(ObjectNotFoundException.class,
                         () -> tool.createPage(5L,
                                               null,
                                               "Docs",
                                               null,
                                               "docs",
                                               "existing_page",
                                               null,
                                               PAGE_KEY.format(),
                                               null,
                                               null,
                                               null,
                                               null,
                                               null,
                                               null,
                                               null)));
    assertEquals("does not exist: page",
                 refusal(ObjectNotFoundException.class,
                         () -> tool.createPage(5L,
                                               null,
                                               "Docs",
                                               null,
                                               "docs",
                                               "existing_page",
                                               null,
                                               PAGE_KEY.format(),
                                               null,
                                               null,
                                               null,
                                               null,
                                               null,
                                               null,
                                               null)));
    assertEquals("not allowed: navigation",
                 refusal(IllegalAccessException.class, () -> createGroup(5L, "Docs", "docs")));
    // The message key "navigation.nodeName.notAccepted" is reported against the url_name field.
    assertEquals("value is not accepted for url_name",
                 refusal(() -> createGroup(5L, "Docs", "docs")));
    // "navigation.schedule.incomplete" is reported against the scheduled field.
    assertEquals("value is not accepted for scheduled",
                 refusal(() -> createGroup(5L, "Docs", "docs")));
    // Snapshot the warning count so only the entries written by the next two refusals are
    // compared.
    int warned = warnings().size();
    // This call gets the unrecognised "pageTemplate ... disabled" IllegalArgumentException. It
    // ends up as the same save refusal as the IllegalStateException after it, and each logs one
    // warning naming the user.
    assertEquals("could not be saved: navigation item",
                 refusal(IllegalStateException.class, () -> createGroup(5L, "Docs", "docs")));
    assertEquals("could not be saved: navigation item",
                 refusal(IllegalStateException.class, () -> createGroup(5L, "Docs", "docs")));
    assertEquals(List.of("Navigation item could not be written by john",
                         "Navigation item could not be written by john"),
                 warnings().subList(warned, warnings().size()));

    // Creation now succeeds with node 12. The description mock is not stubbed for it, so it
    // answers null, and the read-back is refused as a missing navigation item.
    NodeData createddocs = node(12L, "docs");
    when(navigationLayoutService.createNodeWithPage(any(), any(), eq("john")))
                                                                                                                              .thenReturn(createddocs);
    assertEquals("does not exist: navigation item",
                 refusal(ObjectNotFoundException.class, () -> createGroup(5L, "Docs", "docs")));

    // A refusal raised while reading back the created item is reported just like one raised by the
    // write.
    when(descriptionService.describeNavigationItem(SITE_KEY, 12L, "john")).thenThrow(new IllegalAccessException("internal detail"));
    assertEquals("not allowed: navigation",
                 refusal(IllegalAccessException.class, () -> createGroup(5L, "Docs", "docs")));
  }

  @Test
  public void updatePageRefusesAChangedUrlNameAndAcceptsTheEcho() throws Exception {
    // A url_name that differs from the stored "team" is refused before any write is attempted.
    NodeData node = editableNode(12L, "team", null, Visibility.DISPLAYED);

    assertEquals("cannot be changed: url_name",
                 refusal(() -> tool.updatePage(12L, null, null, "our-team", null, null, null, null, null, null, null, null, null, null)));

    verify(navigationLayoutService, never()).updateNodeAndPagePermissions(anyLong(), any(), any());

    describedItem(node);

    // The surrounding spaces are trimmed, so " team " matches the stored name and the update goes
    // ahead.
    asUser(() -> tool.updatePage(12L, null, null, " team ", null, null, null, null, null, "fa-users", null, null, null, null));

    verify(navigationLayoutService).updateNodeAndPagePermissions(eq(12L), any(), eq("john"));
  }

  // Arguments left null must stay null in the update, so the service leaves those fields
  // untouched.
  @Test
  public void updatePageStatesOnlyTheGivenOptions() throws Exception {
    languages();

    NodeData node = editableNode(12L, "team", PAGE_KEY, Visibility.TEMPORAL);
    page(PAGE_KEY, "PAGE", null);
    NavigationItemDescription expected = describedItem(node);

    ArgumentCaptor<NavigationItemUpdate> updates = ArgumentCaptor.forClass(NavigationItemUpdate.class);
    // Only the icon is given: every other field stays null, detachPage stays false, and no page
    // edit right is checked.
    assertEquals(expected,
                 asUser(() -> tool.updatePage(12L, null, null, null, null, null, null, null, null, "fa-users", null, null, null, null)));
    verify(navigationLayoutService).updateNodeAndPagePermissions(eq(12L), updates.capture(), eq("john"));
    NavigationItemUpdate update = updates.getValue();
    assertEquals("fa-users", update.getIcon());
    assertNull(update.getLabel());
    assertNull(update.getLabels());
    assertNull(update.getVisible());
    assertNull(update.getSchedule());
    assertNull(update.getPageRef());
    assertFalse(update.isDetachPage());
    assertNull(update.getNewPage());
    assertNull(update.getLink());
    assertNull(update.getTarget());
    assertNull(update.getAccessPermissions());
    assertNull(update.getEditPermission());
    verify(aclService, never()).canEditPage(any(), any());

    // A HashMap is used because Map.of rejects null values. The "en" entry with a null label is
    // dropped, leaving only "fr".
    Map<String, String> labelsWithANull = new HashMap<>();
    labelsWithANull.put("fr", "Équipe");
    labelsWithANull.put("en", null);
    asUser(() -> tool.updatePage(12L,
                                 "Team",
                                 labelsWithANull,
                                 null,
                                 null,
                                 null,
                                 null,
                                 null,
                                 "new_tab",
                                 null,
                                 true,
                                 new ScheduleDescription(FUTURE, LATER),
                                 null,
                                 null));
    // Verification counts all calls on the mock, so the expected count grows by one per update,
    // and the captor's getValue returns the latest update.
    verify(navigationLayoutService, times(2)).updateNodeAndPagePermissions(eq(12L), updates.capture(), eq("john"));
    update = updates.getValue();
    assertEquals("Team", update.getLabel());
    assertEquals(Map.of("fr", "Équipe"), update.getLabels());
    // The target value is upper-cased, so "new_tab" becomes "NEW_TAB".
    assertEquals("NEW_TAB", update.getTarget());
    assertTrue(update.getVisible());
    // ISO-8601 schedule bounds are passed on as epoch milliseconds.
    assertEquals(Instant.parse(FUTURE).toEpochMilli(), update.getSchedule().start());
    assertEquals(Instant.parse(LATER).toEpochMilli(), update.getSchedule().end());

    // A schedule with neither start nor end means clear the existing schedule, not leave it
    // unchanged.
    asUser(() -> tool.updatePage(12L,
                                 null,
                                 null,
                                 null,
                                 null,
                                 null,
                                 null,
                                 null,
                                 null,
                                 null,
                                 null,
                                 new ScheduleDescription(null, null),
                                 null,
                                 null));
    verify(navigationLayoutService, times(3)).updateNodeAndPagePermissions(eq(12L), updates.capture(), eq("john"));
    assertTrue(updates.getValue().getSchedule().isCleared());

    // Setting the item hidden while also giving it a schedule is refused as a value on the
    // scheduled field.
    assertEquals("value is not accepted for scheduled",
                 refusal(() -> tool.updatePage(12L,
                                               null,
                                               null,
                                               null,
                                               null,
                                               null,
                                               null,
                                               null,
                                               null,
                                               null,
                                               false,
                                               new ScheduleDescription(FUTURE, LATER),
                                               null,
                                               null)));

    // Giving access permissions requires the right to edit the page the item points to. Without it
    // the update is refused as a page permission error.
    permissions();
    when(aclService.canEditPage(PAGE_KEY, "john")).thenReturn(false);
    assertEquals("not allowed: page",
                 refusal(IllegalAccessException.class,
                         () -> tool.updatePage(12L, null, null, null, null, null, null, null, null, null, null, null, List.of("Everyone"), null)));

    when(aclService.canEditPage(PAGE_KEY, "john")).thenReturn(true);
    // With the edit right, both permission values are passed through unchanged, and no new page is
    // requested.
    asUser(() -> tool.updatePage(12L,
                                 null,
                                 null,
                                 null,
                                 null,
                                 null,
                                 null,
                                 null,
                                 null,
                                 null,
                                 null,
                                 null,
                                 List.of("Everyone"),
                                 "*:/platform/users"));
    verify(navigationLayoutService, times(4)).updateNodeAndPagePermissions(eq(12L), updates.capture(), eq("john"));
    assertEquals(List.of("Everyone"), updates.getValue().getAccessPermissions());
    assertEquals("*:/platform/users", updates.getValue().getEditPermission());
    assertNull(updates.getValue().getNewPage());
  }

}
