package io.melbetro.layout.mcp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.doReturn;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import io.melbetro.layout.model.NavigationItemUpdate;
import io.melbetro.layout.service.ApplicationDraftService;
import io.melbetro.layout.service.LayoutAclService;
import io.melbetro.layout.service.LayoutDescriptionService;
import io.melbetro.layout.service.NavigationLayoutService;
import java.util.List;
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
 * Exercises the page update behaviour of the layout MCP tool: changing a
 * navigation item's kind, link, target, page reference and permissions, and
 * the refusal messages returned for invalid combinations or failing services.
 */
@SpringBootTest(classes = { LayoutMcpTool.class,
    ApplicationDraftService.class })
@ActiveProfiles("mcp-server")
@ExtendWith(MockitoExtension.class)
public class LayoutMcpToolTest {

  // This is the same site as the one named inside PAGE_KEY. The description stub at the end is
  // keyed on it.
  private static final SiteKey  SITE_KEY = SiteKey.portal("test");

  // A page key is written as type::site::name.
  private static final PageKey  PAGE_KEY = PageKey.parse("portal::test::home");

  @MockitoBean
  private LayoutAclService      aclService;

  @MockitoBean
  private LayoutDescriptionService descriptionService;

  @MockitoBean
  private NavigationLayoutService navigationLayoutService;

  @Autowired
  private LayoutMcpTool         tool;

  // updatePage takes fourteen arguments. The positions used here are: 1 node id, 2 label, 5 kind,
  // 6 page_template_id, 7 page_ref, 8 url, 9 target, 10 icon, 13 access_permissions and 14
  // edit_permission. The refusal messages below name the argument they reject.
  @Test
  public void updatePageChangesTheKindAsTheDrawersEditDoes() throws Exception {
    // Given
    languages();
    permissions();
    templates(pageTemplate(2L, "blank", false));
    NodeData node = editableNode(12L, "team", PAGE_KEY, Visibility.DISPLAYED);
    describedItem(node);
    page(PAGE_KEY, "PAGE", null);
    // One captor is shared by every step. getValue returns the most recent capture, so each check
    // reads the update from the call just made.
    ArgumentCaptor<NavigationItemUpdate> updates = ArgumentCaptor.forClass(NavigationItemUpdate.class);

    // When / Then : url alone cannot decide which kind to switch to
    assertEquals("value is not accepted for url", refusal(
                                                          () -> tool.updatePage(12L, null, null, null,
                                                                                null, null, null, "https://portal.example",
                                                                                null, null, null, null, null, null)));
    // And page_template_id requires the target kind
    assertEquals("value is not accepted for page_template_id",
                 refusal(() -> tool.updatePage(12L, null, null, null, null, 2L,
                                               null, null, null, null, null,
                                               null, null, null)));
    // And a link kind requires a url
    assertEquals("value is not accepted for url",
                 refusal(() -> tool.updatePage(12L, null, null, null, "link",
                                               null, null, null, null, null,
                                               null, null, null, null)));

    // When the page becomes a link, opened in a new tab, everyone granted
    asUser(() -> tool.updatePage(12L, null, null, null, "link", null, null,
                                 "/portal/public", "new_tab", null, null,
                                 null, List.of("Everyone"), null));
    // Then
    verify(navigationLayoutService, times(1)).updateNodeAndPagePermissions(eq(12L),
                                                                           updates.capture(),
                                                                           eq("john"));
    // The times counts on this mock are cumulative for each node id across the whole test, and
    // refused calls never add to them. Each accepted call raises the expected count by one, so any
    // new step in between must shift every later count.
    NavigationItemUpdate update = updates.getValue();
    assertEquals("LINK", update.getNewPage().getPageType());
    assertEquals("/portal/public", update.getNewPage().getLink());
    assertEquals("team", update.getNewPage().getPageName());
    // No label is sent here. Compare the template rebuild below, where the label argument becomes
    // the title.
    assertEquals("Label", update.getNewPage().getPageTitle());
    // The url travels inside the new page when the kind changes. The node's own link field stays
    // empty.
    assertNull(update.getLink());
    assertEquals("NEW_TAB", update.getTarget());
    assertEquals(List.of("Everyone"), update.getAccessPermissions());

    // And a link's permissions are not restricted to its page's editors
    verify(aclService, never()).canEditPage(any(), any());

    // When no target is sent
    asUser(() -> tool.updatePage(12L, null, null, null, "link", null, null,
                                 "/portal/public", null, null, null,
                                 null, null, null));
    // Then : null means the service keeps the node's current target
    verify(navigationLayoutService, times(2)).updateNodeAndPagePermissions(eq(12L),
                                                                           updates.capture(),
                                                                           eq("john"));
    // Only this call's capture is checked. Null means the target was omitted, not reset.
    assertNull(updates.getValue().getTarget());

    // When the page becomes a page without naming a template
    asUser(() -> tool.updatePage(12L, "Team 2", null, null, "page", null, null,
                                 null, null, null, null,
                                 null, null, null));
    // Then : no new page is sent
    verify(navigationLayoutService, times(3)).updateNodeAndPagePermissions(eq(12L),
                                                                           updates.capture(),
                                                                           eq("john"));
    // Sending the node's current kind without a template is not a rebuild, so neither a new page
    // nor a detach is requested.
    assertNull(updates.getValue().getNewPage());
    assertFalse(updates.getValue().isDetachPage());

    // When the same kind is given a template
    asUser(() -> tool.updatePage(12L, "Team 2", null, null, "page", 2L, null,
                                 null, null, null, null,
                                 null, null, null));
    // Then : the page is rebuilt from the template, title included
    verify(navigationLayoutService, times(4)).updateNodeAndPagePermissions(eq(12L),
                                                                           updates.capture(),
                                                                           eq("john"));
    assertEquals("PAGE", updates.getValue().getNewPage().getPageType());
    // 2L is the id given to the blank template in the setup.
    assertEquals(2L, updates.getValue().getNewPage().getPageTemplateId());
    assertEquals("Team 2", updates.getValue().getNewPage().getPageTitle());

    // When the node is pointed at another existing page
    PageKey otherKey = PageKey.parse("portal::test::about");
    page(otherKey, "PAGE", null);
    // Pointing a node at another page needs view rights on that page, so this stub must exist
    // before the call.
    when(aclService.canViewPage(otherKey, "john")).thenReturn(true);
    asUser(() -> tool.updatePage(12L, null, null, null, null, null,
                                 otherKey.format(), null, null, null, null,
                                 null, null, null));
    // Then : only the page reference changes
    verify(navigationLayoutService, times(5)).updateNodeAndPagePermissions(eq(12L),
                                                                           updates.capture(),
                                                                           eq("john"));
    assertEquals(otherKey.format(), updates.getValue().getPageRef());
    // Changing only page_ref must not also rebuild or detach the page.
    assertNull(updates.getValue().getNewPage());
    assertFalse(updates.getValue().isDetachPage());

    // When the page becomes an existing page, a page reference is required
    assertEquals("value is not accepted for page_ref",
                 refusal(() -> tool.updatePage(12L, null, null, null,
                                               "existing_page", null, null,
                                               null, null, null, null,
                                               null, null, null)));
    // With the existing_page kind plus a page_ref the call is accepted, and a target may come with
    // it.
    asUser(() -> tool.updatePage(12L, null, null, null, "existing_page", null,
                                 otherKey.format(), null, "new_tab", null,
                                 null, null, null, null));
    // Then
    verify(navigationLayoutService, times(6)).updateNodeAndPagePermissions(eq(12L),
                                                                           updates.capture(),
                                                                           eq("john"));
    assertEquals(otherKey.format(), updates.getValue().getPageRef());
    assertEquals("NEW_TAB", updates.getValue().getTarget());
    // The page kind builds its own page, so it cannot also take a page_ref.
    assertEquals("value is not accepted for page_ref",
                 refusal(() -> tool.updatePage(12L, null, null, null, "page",
                                               null, otherKey.format(), null,
                                               null, null, null,
                                               null, null, null)));

    // And permissions cannot be given together with a page reference
    assertEquals("value is not accepted for access_permissions",
                 refusal(() -> tool.updatePage(12L, null, null, null, null,
                                               null, otherKey.format(), null,
                                               null, null, null,
                                               null, List.of("Everyone"), null)));
    // Permissions belong to a page this node builds. With a page_ref they are refused, even with
    // the existing_page kind.
    assertEquals("value is not accepted for edit_permission",
                 refusal(() -> tool.updatePage(12L, null, null, null,
                                               "existing_page", null,
                                               otherKey.format(), null,
                                               null, null, null,
                                               null, null,
                                               "*:/platform/users")));
    asUser(() -> tool.updatePage(12L, null, null, null, "group", null,
                                 null, null, null, null, null,
                                 null, null, null));
    // Then : a group always detaches its page
    verify(navigationLayoutService, times(7)).updateNodeAndPagePermissions(eq(12L),
                                                                           updates.capture(),
                                                                           eq("john"));
    // A group carries no page, so the current one is always detached.
    assertTrue(updates.getValue().isDetachPage());
    // A group has no target and no page permissions to set.
    assertEquals("value is not accepted for target",
                 refusal(() -> tool.updatePage(12L, null, null, null, "group",
                                               null, null, null, "new_tab",
                                               null, null, null, null, null)));
    assertEquals("value is not accepted for access_permissions",
                 refusal(() -> tool.updatePage(12L, null, null, null, "group",
                                               null, null, null, null,
                                               null, null, null,
                                               List.of("Everyone"), null)));

    // When a link node's url is edited
    NodeData linkNode = editableNode(13L, "site", PAGE_KEY,
                                     Visibility.DISPLAYED);
    // This re-stubs the same key as a link page. From here on node 12 also resolves to a link
    // page, which matters for its calls in the error section.
    page(PAGE_KEY, "LINK", "https://old.example");
    describedItem(linkNode);
    // Here a link's url is edited in place, without a kind change; earlier, a link's permissions
    // were checked without calling canEditPage.
    when(aclService.canEditPage(PAGE_KEY, "john")).thenReturn(true);
    asUser(() -> tool.updatePage(13L, null, null, null, null, null, null,
                                 "https://portal.example", null, null, null,
                                 null, null, null));
    // Without times this means exactly once for node 13. Its counts start from zero, separate from
    // node 12.
    verify(navigationLayoutService).updateNodeAndPagePermissions(eq(13L),
                                                                 updates.capture(),
                                                                 eq("john"));
    // Editing a link's url in place fills the node's link field. It does not build a new page.
    assertEquals("https://portal.example", updates.getValue().getLink());
    assertNull(updates.getValue().getNewPage());

    // And when the same kind is given again with only a target, the link stays absent
    asUser(() -> tool.updatePage(13L, null, null, null, "link", null,
                                 null, null, "same_tab", null,
                                 null, null, null, null));
    verify(navigationLayoutService, times(2)).updateNodeAndPagePermissions(eq(13L),
                                                                           updates.capture(),
                                                                           eq("john"));
    // Giving the same kind again with only a target leaves the link untouched.
    assertNull(updates.getValue().getLink());
    assertEquals("SAME_TAB", updates.getValue().getTarget());

    // And an icon change sends no target
    asUser(() -> tool.updatePage(13L, null, null, null, null, null, null,
                                 null, null, "fa-link", null, null, null, null));
    verify(navigationLayoutService, times(3)).updateNodeAndPagePermissions(eq(13L),
                                                                           updates.capture(),
                                                                           eq("john"));
    // A target is sent only when one is given. Other edits never fill it in.
    assertNull(updates.getValue().getTarget());

    // And a page reference change sends no target
    asUser(() -> tool.updatePage(13L, null, null, null, null, null,
                                 otherKey.format(), null, null, null,
                                 null, null, null, null));
    verify(navigationLayoutService, times(4)).updateNodeAndPagePermissions(eq(13L),
                                                                           updates.capture(),
                                                                           eq("john"));
    assertNull(updates.getValue().getTarget());

    // When the link becomes a page with a template and a target
    asUser(() -> tool.updatePage(13L, null, null, null, "page", 2L,
                                 null, null, "new_tab", null, null,
                                 null, null, null));
    verify(navigationLayoutService, times(5)).updateNodeAndPagePermissions(eq(13L),
                                                                           updates.capture(),
                                                                           eq("john"));
    // When a link becomes a page, both the target and the new page are kept.
    assertEquals("NEW_TAB", updates.getValue().getTarget());
    assertEquals("PAGE", updates.getValue().getNewPage().getPageType());

    // When the link becomes a page without a template, the blank one applies
    asUser(() -> tool.updatePage(13L, null, null, null, "page", null,
                                 null, null, null, null, null,
                                 null, null, null));
    verify(navigationLayoutService, times(6)).updateNodeAndPagePermissions(eq(13L),
                                                                           updates.capture(),
                                                                           eq("john"));
    assertEquals("PAGE", updates.getValue().getNewPage().getPageType());
    // With no template named, the blank template (id 2L) is used.
    assertEquals(2L, updates.getValue().getNewPage().getPageTemplateId());

    // When the node references a page that no longer exists
    NodeData dangling = editableNode(15L, "gone", PageKey.parse("portal::deleted::home"),
                                     Visibility.DISPLAYED);
    describedItem(dangling);
    asUser(() -> tool.updatePage(15L, null, null, null, null, null,
                                 null, null, "new_tab", "fa-link",
                                 null, null, null, null));
    verify(navigationLayoutService).updateNodeAndPagePermissions(eq(15L),
                                                                 updates.capture(),
                                                                 eq("john"));
    // Editing the target or icon of such a node must not detach or rebuild its missing page.
    assertFalse(updates.getValue().isDetachPage());
    assertNull(updates.getValue().getNewPage());
    assertEquals("NEW_TAB", updates.getValue().getTarget());

    // And its permissions cannot be changed
    assertEquals("not allowed: page",
                 refusal(IllegalAccessException.class,
                         () -> tool.updatePage(15L, null, null, null, null,
                                               null, null, null,
                                               null, null, null,
                                               null, List.of("Everyone"), null)));
    // And picking the page kind again sends no rebuild
    asUser(() -> tool.updatePage(15L, null, null, null, "page", null,
                                 null, null, null, null, null,
                                 null, null, null));
    verify(navigationLayoutService, times(2)).updateNodeAndPagePermissions(eq(15L),
                                                                           updates.capture(),
                                                                           eq("john"));
    // Even with the page kind given again, nothing is rebuilt for the missing page.
    assertNull(updates.getValue().getNewPage());
    assertFalse(updates.getValue().isDetachPage());

    // And it can still become a group
    asUser(() -> tool.updatePage(15L, null, null, null, "group", null,
                                 null, null, null, null, null,
                                 null, null, null));
    verify(navigationLayoutService, times(3)).updateNodeAndPagePermissions(eq(15L),
                                                                           updates.capture(),
                                                                           eq("john"));
    // Becoming a group still detaches, even though the page is missing.
    assertTrue(updates.getValue().isDetachPage());

    // And it can be pointed at another existing page
    asUser(() -> tool.updatePage(15L, null, null, null, null, null,
                                 otherKey.format(), null, null, null,
                                 null, null, null, null));
    verify(navigationLayoutService, times(4)).updateNodeAndPagePermissions(eq(15L),
                                                                           updates.capture(),
                                                                           eq("john"));
    // Pointing such a node at another page is still accepted.
    assertEquals(otherKey.format(), updates.getValue().getPageRef());

    // When a group node becomes a link
    NodeData groupNode = editableNode(14L, "docs", null,
                                      Visibility.DISPLAYED);
    describedItem(groupNode);
    asUser(() -> tool.updatePage(14L, null, null, null, "link", null,
                                 null, "https://portal.example", null, null,
                                 null, null, null, null));
    verify(navigationLayoutService).updateNodeAndPagePermissions(eq(14L),
                                                                 updates.capture(),
                                                                 eq("john"));
    // No target was given, so none is sent even though the kind changes.
    assertNull(updates.getValue().getTarget());

    // When a group node becomes a page, the blank template applies
    asUser(() -> tool.updatePage(14L, null, null, null, "page", null,
                                 null, null, null, null, null,
                                 null, null, null));
    verify(navigationLayoutService, times(2)).updateNodeAndPagePermissions(eq(14L),
                                                                           updates.capture(),
                                                                           eq("john"));
    assertEquals("PAGE", updates.getValue().getNewPage().getPageType());
    // A group becoming a page also gets the blank template when none is named.
    assertEquals(2L, updates.getValue().getNewPage().getPageTemplateId());

    // And a group node accepts neither an edit permission nor a url
    assertEquals("value is not accepted for edit_permission",
                 refusal(() -> tool.updatePage(14L, null, null, null, null,
                                               null, null, null, null,
                                               null, null,
                                               null, null,
                                               "*:/platform/users")));
    assertEquals("value is not accepted for url",
                 refusal(() -> tool.updatePage(14L, null, null, null, null,
                                               null, null,
                                               "https://portal.example", null, null,
                                               null, null, null, null)));

    // When the service fails, its errors are turned into refusals
    when(navigationLayoutService.updateNodeAndPagePermissions(eq(12L),
                                                              any(),
                                                              eq("john")))
                                                                          .thenThrow(new ObjectNotFoundException(String.format("Node with id %s doesn't exist",
                                                                                                                               12L)))
                                                                          .thenThrow(new ObjectNotFoundException("Page with key x doesn't exist"))
                                                                          .thenThrow(new IllegalAccessException("internal detail"))
                                                                          .thenThrow(new IllegalArgumentException("navigation.schedule.hiddenNode"))
                                                                          .thenThrow(new IllegalStateException("db down"));
    // The chained thenThrow stubs are used up in order, one per call, so these five checks must
    // stay in this order. The service's own messages, such as "internal detail" or "db down",
    // never reach the caller. A missing node is reported as the navigation item.
    assertEquals("does not exist: navigation item",
                 refusal(ObjectNotFoundException.class,
                         () -> tool.updatePage(12L, null, null, null, null,
                                               null, null, null,
                                               null, "fa-users", null,
                                               null, null, null)));
    // A missing page is reported by its own message, separately from a missing node.
    assertEquals("does not exist: page",
                 refusal(ObjectNotFoundException.class,
                         () -> tool.updatePage(12L, null, null, null, null,
                                               null, null, null,
                                               null, "fa-users", null,
                                               null, null, null)));
    assertEquals("not allowed: page",
                 refusal(IllegalAccessException.class,
                         () -> tool.updatePage(12L, null, null, null, null,
                                               null, null, null,
                                               null, "fa-users", null,
                                               null, null, null)));
    // The service's hidden-node scheduling error becomes a refusal of the scheduled value.
    assertEquals("value is not accepted for scheduled",
                 refusal(() -> tool.updatePage(12L, null, null, null, null,
                                               null, null, null,
                                               null, "fa-users", null,
                                               null, null, null)));
    // Any other runtime failure becomes a generic save refusal. After this call the last stubbed
    // exception keeps being thrown, so the next stub must use doReturn. A when(...) stub would
    // call the mock and throw.
    assertEquals("could not be saved: navigation item",
                 refusal(IllegalStateException.class,
                         () -> tool.updatePage(12L, null, null, null, null,
                                               null, null, null,
                                               null, "fa-users", null,
                                               null, null, null)));

    // When the update succeeds but describing the item afterwards is refused
    doReturn(null).when(navigationLayoutService)
                  .updateNodeAndPagePermissions(eq(12L),
                                                any(),
                                                eq("john"));
    // The update itself succeeds here. Only describing the item afterwards fails.
    when(descriptionService.describeNavigationItem(SITE_KEY, 12L, "john"))
                                                                          .thenThrow(new IllegalAccessException("internal detail"));
    // The refusal names the navigation, not the page. This shows the failure came from describing
    // the item after the update, not from the update.
    assertEquals("not allowed: navigation",
                 refusal(IllegalAccessException.class,
                         () -> tool.updatePage(12L, null, null, null, null,
                                               null, null, null,
                                               null, "fa-users", null,
                                               null, null, null)));
  }

}
