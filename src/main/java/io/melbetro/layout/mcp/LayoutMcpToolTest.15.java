package io.melbetro.layout.mcp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyLong;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.ArgumentMatchers.isNull;
import static org.mockito.Mockito.doThrow;
import static org.mockito.Mockito.lenient;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.mockStatic;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import io.melbetro.layout.model.NavigationItemDescription;
import io.melbetro.layout.model.NodeLabel;
import io.melbetro.layout.model.PageTemplate;
import io.melbetro.layout.model.SiteDescription;
import io.melbetro.layout.model.SiteTemplate;
import io.melbetro.layout.service.ApplicationDraftService;
import io.melbetro.layout.service.LayoutAclService;
import io.melbetro.layout.service.LayoutDescriptionService;
import io.melbetro.layout.service.LayoutDraftService;
import io.melbetro.layout.service.NavigationLayoutService;
import io.melbetro.layout.service.PageTemplateService;
import io.melbetro.layout.service.SiteLayoutService;
import io.melbetro.layout.service.SiteTemplateService;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Callable;
import org.exoplatform.commons.exception.ObjectNotFoundException;
import org.exoplatform.portal.config.model.Page;
import org.exoplatform.portal.config.model.PortalConfig;
import org.exoplatform.portal.localization.LocaleContextInfoUtils;
import org.exoplatform.portal.mop.SiteKey;
import org.exoplatform.portal.mop.Visibility;
import org.exoplatform.portal.mop.navigation.NodeData;
import org.exoplatform.portal.mop.navigation.NodeState;
import org.exoplatform.portal.mop.page.PageContext;
import org.exoplatform.portal.mop.page.PageKey;
import org.exoplatform.portal.mop.page.PageState;
import org.exoplatform.portal.mop.service.LayoutService;
import org.exoplatform.services.organization.Group;
import org.exoplatform.services.organization.GroupHandler;
import org.exoplatform.services.organization.MembershipType;
import org.exoplatform.services.organization.MembershipTypeHandler;
import org.exoplatform.services.organization.OrganizationService;
import org.exoplatform.services.resources.LocaleConfig;
import org.exoplatform.services.resources.LocaleConfigService;
import org.exoplatform.services.security.ConversationState;
import org.exoplatform.upload.UploadResource;
import org.exoplatform.upload.UploadService;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.mockito.MockedStatic;
import org.mockito.junit.jupiter.MockitoExtension;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.context.ActiveProfiles;
import org.springframework.test.context.bean.override.mockito.MockitoBean;

/**
 * Only LayoutMcpTool and ApplicationDraftService are real beans under the mcp-server profile;
 * every other service is a Mockito bean stubbed per test.
 */
@SpringBootTest(
              classes = { LayoutMcpTool.class,
                          ApplicationDraftService.class })
@ActiveProfiles("mcp-server")
@ExtendWith(MockitoExtension.class)
public class LayoutMcpToolTest {

  private static final SiteKey SITE_KEY = SiteKey.portal("test");

  // The page lives in the same portal site as SITE_KEY, so site-level ACL stubs and page-level
  // ones refer to one site.
  private static final PageKey  PAGE_KEY = PageKey.parse("portal::test::home");

  @MockitoBean
  private LayoutService         layoutService;

  @MockitoBean
  private LayoutAclService      aclService;

  @MockitoBean
  private SiteLayoutService     siteLayoutService;

  @MockitoBean
  private LayoutDescriptionService descriptionService;

  @MockitoBean
  private LayoutDraftService    draftService;

  @MockitoBean
  private SiteTemplateService   siteTemplateService;

  @MockitoBean
  private OrganizationService   organizationService;

  @MockitoBean
  private UploadService         uploadService;

  @MockitoBean
  private NavigationLayoutService navigationLayoutService;

  @MockitoBean
  private PageTemplateService   pageTemplateService;

  @MockitoBean
  private LocaleConfigService   localeConfigService;

  @Autowired
  private LayoutMcpTool         tool;

  private ConversationState     conversationState;

  @Test
  public void deletePageRefusalsAndThePlainDelete() throws Exception { // NOSONAR
    // A missing or negative node id is refused.
    assertEquals("value is not accepted for node_id",
                 refusal(() -> {
                   tool.deletePage(null);
                   return null;
                 }));
    assertEquals("value is not accepted for node_id",
                 refusal(() -> {
                   tool.deletePage(-1L);
                   return null;
                 }));

    // The tool maps each lookup failure to a refusal of the same class
    when(navigationLayoutService.getEditableNode(20L, "john"))
                                                             .thenThrow(new ObjectNotFoundException("internal detail"));
    when(navigationLayoutService.getEditableNode(21L, "john")).thenThrow(new IllegalAccessException("internal detail"));
    // A draft copy of a node is refused as missing
    NodeData ghost = node(22L, "home_draft_john");
    when(navigationLayoutService.getEditableNode(22L, "john")).thenReturn(ghost);

    // The refusal text must not carry the underlying exception message ("internal detail").
    assertEquals("does not exist: navigation item",
                 refusal(ObjectNotFoundException.class, () -> {
                   tool.deletePage(20L);
                   return null;
                 }));
    assertEquals("not allowed: navigation",
                 refusal(IllegalAccessException.class, () -> {
                   tool.deletePage(21L);
                   return null;
                 }));
    assertEquals("does not exist: navigation item",
                 refusal(ObjectNotFoundException.class, () -> {
                   tool.deletePage(22L);
                   return null;
                 }));
    // None of the refusals reaches the delete service
    verify(navigationLayoutService, never()).deleteNode(anyLong(), anyLong(), any());

    // A refusal from the service logs no warning; a failure logs one
    NodeData nodeToDelete = node(12L, "team");
    when(navigationLayoutService.getEditableNode(12L, "john")).thenReturn(nodeToDelete);
    // Stubs are consumed in order: the first delete is refused, the second fails, the third
    // succeeds, so the three deletePage calls below must keep this order.
    doThrow(new IllegalAccessException("system node")).doThrow(new IllegalStateException("db down"))
                                                      .doNothing()
                                                      .when(navigationLayoutService)
                                                      .deleteNode(12L, 0L, "john");
    assertEquals("not allowed: navigation",
                 refusal(IllegalAccessException.class, () -> {
                   tool.deletePage(12L);
                   return null;
                 }));
    // A refusal from the service is expected to log nothing.
    assertEquals(List.of(), warnings());
    assertEquals("could not be deleted: navigation item",
                 refusal(IllegalStateException.class, () -> {
                   tool.deletePage(12L);
                   return null;
                 }));
    // An unexpected failure logs one warning naming the node id and the user.
    assertEquals(List.of("Navigation item 12 could not be deleted by john"), warnings());

    // The third call goes through
    asUser(() -> {
      tool.deletePage(12L);
      return null;
    });
    // The count includes the two failing calls, since each one reached deleteNode.
    verify(navigationLayoutService, times(3)).deleteNode(12L, 0L, "john");
  }

  private NavigationItemDescription createGroup(long siteId,
                                                String label,
                                                String urlName) throws Exception { // NOSONAR
    // Only the label, URL name and the "group" type are set; every other option is left null.
    return tool.createPage(siteId, null, label, null, urlName, "group", null, null, null, null, null, null, null, null,
                           null);
  }

  private void editableNavigation() throws Exception {
    // Site id 5 resolves to SITE_KEY, which the ACL and navigation stubs are keyed on.
    when(siteLayoutService.getSite(5L, "john")).thenReturn(site("portal", "test", "Test"));
    when(aclService.canEditNavigation(SITE_KEY, "john")).thenReturn(true);
    // Lenient because not every test creates under the default parent node 11.
    lenient().when(navigationLayoutService.getDefaultParentNodeId(SITE_KEY)).thenReturn(11L);
    NodeData parent = node(11L, "home");
    lenient().when(navigationLayoutService.getEditableNode(11L, "john")).thenReturn(parent);
  }

  private NodeData editableNode(long id, String name, PageKey pageRef, Visibility visibility) throws Exception { // NOSONAR
    NodeData node = node(id, name);
    NodeState.Builder state = new NodeState.Builder().label("Label").pageRef(pageRef).visibility(visibility);
    if (pageRef != null) {
      // A target is only meaningful for a node that points to a page.
      state.target("NEW_TAB");
    }
    if (visibility == Visibility.TEMPORAL) {
      // A temporal node gets the publication window 1000 to 2000.
      state.startPublicationTime(1000L).endPublicationTime(2000L);
    }
    lenient().when(node.getState()).thenReturn(state.build());
    when(navigationLayoutService.getEditableNode(id, "john")).thenReturn(node);
    return node;
  }

  private NavigationItemDescription describedItem(NodeData node) {
    try {
      NavigationItemDescription description = mock(NavigationItemDescription.class);
      // Node ids are strings on NodeData, so the id is parsed back to the long the description
      // service expects.
      lenient().when(descriptionService.describeNavigationItem(SITE_KEY, Long.parseLong(node.getId()), "john"))
               .thenReturn(description);
      return description;
    } catch (Exception e) {
      // Lets the helper be called without a throws clause while keeping the original exception.
      throw rethrow$(e);
    }
  }

  private void page(PageKey pageKey, String type, String link) {
    // Page viewable by Everyone and editable by any membership of /platform/users; type and link
    // come from the caller.
    PageState state = new PageState(pageKey.getName(),
                                    null,
                                    false,
                                    false,
                                    false,
                                    null,
                                    null,
                                    List.of("Everyone"),
                                    "*:/platform/users",
                                    type,
                                    link);
    lenient().when(layoutService.getPageContext(pageKey)).thenReturn(new PageContext(pageKey, state));
  }

  private NodeData node(long id, String name) {
    // Stubs are lenient since tests read different subsets of the node; strict stubbing would flag
    // the unused ones.
    NodeData node = mock(NodeData.class);
    lenient().when(node.getId()).thenReturn(String.valueOf(id));
    lenient().when(node.getName()).thenReturn(name);
    lenient().when(node.getSiteKey()).thenReturn(SITE_KEY);
    return node;
  }

  private void languages() {
    LocaleConfig en = mock(LocaleConfig.class);
    LocaleConfig fr = mock(LocaleConfig.class);
    lenient().when(en.getLocale()).thenReturn(Locale.ENGLISH);
    lenient().when(fr.getLocale()).thenReturn(Locale.FRENCH);
    // English is both the first configured language and the default; French is the only other one.
    lenient().when(localeConfigService.getLocalConfigs()).thenReturn(List.of(en, fr));
    lenient().when(localeConfigService.getDefaultLocaleConfig()).thenReturn(en);
  }

  private void templates(PageTemplate... templates) {
    lenient().when(pageTemplateService.getPageTemplates()).thenReturn(List.of(templates));
    // Each template can also be fetched by its own id, matching the list above.
    for (PageTemplate template : templates) {
      lenient().when(pageTemplateService.getPageTemplate(template.getId())).thenReturn(template);
    }
  }

  private PageTemplate pageTemplate(long id, String category, boolean disabled) {
    return new PageTemplate(id, disabled, true, category, null);
  }

  private String refusalInFrench(Class<? extends Exception> refusal, Callable<?> call) {
    return assertThrows(refusal,
                        () -> asUserInFrench(call)).getMessage();
  }

  private <T> T asUserInFrench(Callable<T> call) {
    // The locale mock is opened outside asUser, so both static mocks are active during the call;
    // only "john" is mapped to French.
    try (MockedStatic<LocaleContextInfoUtils> locales = mockStatic(LocaleContextInfoUtils.class)) {
      locales.when(() -> LocaleContextInfoUtils.getUserLocale("john")).thenReturn(Locale.FRENCH);
      return asUser(call);
    }
  }

  // Argument checks are expected to fail with IllegalArgumentException.
  private String refusal(Callable<?> call) {
    return refusal(IllegalArgumentException.class, call);
  }

  // The message is returned so tests compare the exact refusal text, not just the exception class.
  private String refusal(Class<? extends Exception> expected, Callable<?> call) {
    return assertThrows(expected, () -> asUser(call)).getMessage();
  }

  private SiteDescription describedSite(PortalConfig site) throws Exception { // NOSONAR
    SiteDescription description = mock(SiteDescription.class);
    lenient().when(layoutService.getPortalConfig(site.getSiteKey())).thenReturn(site);
    lenient().doReturn(label(site.getLabel())).when(siteLayoutService).getSiteLabels(site.getId(), "john");
    lenient().doReturn(null).when(siteLayoutService).getSiteDescriptions(site.getId(), "john");
    lenient().when(draftService.getDraftSiteKey(site.getId(), "john")).thenReturn(null);
    // Access filtering is a pass-through here, so every given item counts as accessible.
    lenient().when(descriptionService.filterAccessible(any(), eq("john")))
             .thenAnswer(invocation -> invocation.getArgument(0));
    // The draft site key matcher is isNull to match the null draft key stubbed just above.
    lenient().when(descriptionService.toSiteDescription(eq(site),
                                                        any(),
                                                        eq(site.getLabel()),
                                                        isNull(),
                                                        any(),
                                                        eq(false),
                                                        eq("john")))
             .thenReturn(description);
    return description;
  }

  private void templates(SiteTemplate... templates) {
    // Site templates are only served for the null filter argument.
    lenient().when(siteTemplateService.getSiteTemplates(null)).thenReturn(List.of(templates));
  }

  private SiteTemplate template(long id, String layout, boolean disabled) {
    SiteTemplate template = new SiteTemplate();
    template.setId(id);
    template.setLayout(layout);
    template.setDisabled(disabled);
    return template;
  }

  private void permissions() throws Exception {
    GroupHandler groupHandler = mock(GroupHandler.class);
    MembershipTypeHandler membershipTypeHandler = mock(MembershipTypeHandler.class);
    lenient().when(organizationService.getGroupHandler()).thenReturn(groupHandler);
    lenient().when(organizationService.getMembershipTypeHandler()).thenReturn(membershipTypeHandler);
    // Only these groups and membership types resolve; any other lookup returns null from the mock.
    lenient().when(groupHandler.findGroupById("/platform/users")).thenReturn(mock(Group.class));
    lenient().when(groupHandler.findGroupById("/spaces/marketing")).thenReturn(mock(Group.class));
    lenient().when(membershipTypeHandler.findMembershipType("member")).thenReturn(mock(MembershipType.class));
    lenient().when(membershipTypeHandler.findMembershipType("manager")).thenReturn(mock(MembershipType.class));
  }

  private void upload(String uploadId) {
    lenient().when(uploadService.getUploadResource(uploadId)).thenReturn(mock(UploadResource.class));
  }

  private void viewablePage() {
    when(layoutService.getPage(PAGE_KEY)).thenReturn(new Page());
    // Both page and site visibility are granted, so a view check on either one passes.
    when(aclService.canViewPage(PAGE_KEY, "john")).thenReturn(true);
    when(aclService.canViewSite(SITE_KEY, "john")).thenReturn(true);
  }

  private <T> T asUser(Callable<T> call) {
    // The static mock is scoped to the try block, so ConversationState.getCurrent is back to its
    // real behaviour once the call returns or throws.
    try (MockedStatic<ConversationState> conversationStates = mockStatic(ConversationState.class)) {
      conversationStates.when(ConversationState::getCurrent).thenReturn(conversationState);
      return call.call();
    } catch (Throwable thrown) {
      // Rethrowing the original throwable instead of wrapping it lets assertThrows match the
      // exception class the tool itself threw.
      throw rethrow$(thrown);
    }
  }

  private PortalConfig site(String type, String name, String label) {
    PortalConfig config = new PortalConfig(type, name, type + "_5");
    config.setLabel(label);
    config.setDisplayed(true);
    return config;
  }

  private NodeLabel label(String value) {
    NodeLabel label = new NodeLabel();
    label.setDefaultLanguage("en");
    label.setLabels(Map.of("en", value));
    return label;
  }

  // Rethrows any throwable without declaring it
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException rethrow$(Throwable thrown) throws T {
    throw (T) thrown;
  }

}
