/*
 * Runs the real PageLayoutService and LayoutAclService in a Spring Boot context, with their
 * collaborators replaced by Mockito beans and a spied UserACL whose permission checks stay real.
 * setUp fixes three users by group membership and a live page viewable by users and editable by
 * contributors. The single test clones that page as a contributor and captures the saved draft. It
 * checks that only the page's editors and portal administrators reach the draft, that the editor's
 * updates and publish go through layoutService.save, and that a second clone gives the same key
 * with the same restricted permissions.
 */
package io.melbetro.layout.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.doReturn;
import static org.mockito.Mockito.spy;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import java.util.ArrayList;
import java.util.List;

import org.exoplatform.commons.addons.AddOnService;
import org.exoplatform.container.xml.InitParams;
import org.exoplatform.container.xml.ValueParam;
import org.exoplatform.portal.config.UserACL;
import org.exoplatform.portal.config.UserPortalConfigService;
import org.exoplatform.portal.config.model.Page;
import org.exoplatform.portal.config.model.PortalConfig;
import org.exoplatform.portal.mop.SiteKey;
import org.exoplatform.portal.mop.page.PageContext;
import org.exoplatform.portal.mop.page.PageKey;
import org.exoplatform.portal.mop.service.LayoutService;
import org.exoplatform.portal.mop.service.NavigationService;
import org.exoplatform.services.listener.ListenerService;
import org.exoplatform.services.security.Identity;
import org.exoplatform.services.security.MembershipEntry;
import org.exoplatform.social.core.manager.IdentityManager;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.mockito.ArgumentCaptor;
import org.mockito.junit.jupiter.MockitoExtension;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.context.TestConfiguration;
import org.springframework.context.annotation.Bean;
import org.springframework.test.context.bean.override.mockito.MockitoBean;

/**
 * Checks the access rules of a draft page cloned from a live page, including
 * when the page is cloned again.
 */
@SpringBootTest(classes = { PageLayoutService.class,
                            LayoutAclService.class,
                            DraftPageAccessTest.AclConfiguration.class
})
@ExtendWith(MockitoExtension.class)
public class DraftPageAccessTest { // NOSONAR

  // eXo permission expressions have the form membershipType:group, the star matching any
  // membership type, so the "member" memberships set up below satisfy them.
  private static final String USERS     = "*:/platform/users";

  private static final String CONTRIBUTORS = "*:/platform/web-contributors";

  private static final SiteKey SITE_KEY = SiteKey.portal("test");

  private static final PageKey PAGE_KEY  = PageKey.parse("portal::test::home");

  // Expected key of the draft: the live page name "home" followed by "_draft_" and the cloning
  // user "editor".
  private static final PageKey DRAFT_KEY = PageKey.parse("portal::test::home_draft_editor");

  /**
   * A spied real {@link UserACL}, so that the user identities can be stubbed
   * while the permission checks stay real.
   */
  @TestConfiguration
  static class AclConfiguration {

    @Bean
    UserACL userAcl() {
      // Portal administrators are the managers of /platform/administrators, which is why the admin
      // identity below carries the manager membership type.
      InitParams params = new InitParams();

      ValueParam groups = new ValueParam();
      groups.setName("portal.administrator.groups");
      groups.setValue("/platform/administrators");
      params.addParameter(groups);

      ValueParam membershipType = new ValueParam();
      membershipType.setName("portal.administrator.mstype");
      membershipType.setValue("manager");
      params.addParameter(membershipType);

      // Spying keeps the real permission checks while letting setUp override getUserIdentity.
      return spy(new UserACL(params));
    }
  }

  @MockitoBean
  private LayoutService            layoutService;

  @MockitoBean
  private PageTemplateService      pageTemplateService;

  @MockitoBean
  private UserPortalConfigService  userPortalConfigService;

  @MockitoBean
  private AddOnService             addOnService;

  @MockitoBean
  private ContainerLayoutService   containerLayoutService;

  @MockitoBean
  private PortletInstanceService   portletInstanceService;

  @MockitoBean
  private ListenerService          listenerService;

  @MockitoBean
  private NavigationService        navigationService;

  @MockitoBean
  private IdentityManager          identityManager;

  @Autowired
  private UserACL             userAcl;

  @Autowired
  private PageLayoutService        pageLayoutService;

  @Autowired
  private LayoutAclService         aclService;

  @BeforeEach
  public void setUp() {
    // doReturn is needed on a spy, since when(userAcl.getUserIdentity(...)) would invoke the real
    // method while stubbing.
    doReturn(identity("viewer", "/platform/users", "member")).when(userAcl).getUserIdentity("viewer");
    doReturn(identity("editor", "/platform/web-contributors", "member")).when(userAcl).getUserIdentity("editor");
    doReturn(identity("admin", "/platform/administrators", "manager")).when(userAcl).getUserIdentity("admin");

    // The live page is viewed by the users and edited by the contributors.
    when(layoutService.getPage(PAGE_KEY)).thenAnswer(invocation -> livePage());

    // The site is open to Everyone, so any denial in the test comes from the page's own
    // permissions; livePage is also rebuilt on each getPage call, so changes the service makes to
    // one copy never leak into later lookups.
    PortalConfig site = new PortalConfig("portal", "test");
    site.setAccessPermissions(new String[] { "Everyone" });
    when(layoutService.getPortalConfig(SITE_KEY)).thenReturn(site);
  }

  @Test
  public void draftPageIsOpenedByThePagesEditorsOnlyAndStaysSoOnAReclone() throws Exception {
    // Baseline on the live page: the viewer's users membership grants view but not edit.
    assertTrue(aclService.canViewPage(PAGE_KEY, "viewer"));
    assertFalse(aclService.canEditPage(PAGE_KEY, "viewer"));

    // A contributor clones the live page into a draft.
    assertEquals(DRAFT_KEY, pageLayoutService.clonePage(PAGE_KEY, "editor"));

    // Captures the page passed to the two-argument save, which is how the clone is persisted.
    ArgumentCaptor<Page> saved = ArgumentCaptor.forClass(Page.class);
    verify(layoutService).save(any(PageContext.class), saved.capture());
    Page draft = saved.getValue();

    // The clone carries the contributors' edit permission and no explicit
    // view permission: a draft is open to those who may edit its page only.
    assertNull(draft.getAccessPermissions());
    assertEquals(CONTRIBUTORS, draft.getEditPermission());

    // From here the service reads the captured draft whenever it looks up DRAFT_KEY.
    when(layoutService.getPage(DRAFT_KEY)).thenReturn(draft);

    // A viewer of the live page can neither open nor update the draft.
    assertFalse(aclService.canViewPage(DRAFT_KEY, "viewer"));
    // Both getPageLayout and updatePageLayout are expected to reject the viewer with
    // IllegalAccessException, since with no access permission on the draft its edit permission is
    // the only way in.
    assertThrows(IllegalAccessException.class, () -> pageLayoutService.getPageLayout(DRAFT_KEY, "viewer"));
    assertThrows(IllegalAccessException.class,
                 () -> pageLayoutService.updatePageLayout(DRAFT_KEY.format(), livePage(), false, "viewer"));

    // The contributors save their work on the draft and publish it back on
    // the live page with their own rights.
    assertTrue(aclService.canViewPage(DRAFT_KEY, "editor"));

    // Administrators can still view the draft.
    assertTrue(aclService.canViewPage(DRAFT_KEY, "admin"));

    // The editor reads and updates the draft, then updates the live page from the draft; those two
    // updates are the only calls to the one-argument save, hence times(2).
    assertNotNull(pageLayoutService.getPageLayout(DRAFT_KEY, "editor"));
    pageLayoutService.updatePageLayout(DRAFT_KEY.format(), livePage(), false, "editor");
    pageLayoutService.updatePageLayout(PAGE_KEY.format(), draft, true, "editor");
    verify(layoutService, times(2)).save(any(Page.class));

    // Cloning the page again returns the same draft and keeps it restricted.
    assertEquals(DRAFT_KEY, pageLayoutService.clonePage(PAGE_KEY, "editor"));
    // The second capture makes times(2) count both clones; getValue returns the latest argument,
    // so the assertions check the page saved by the reclone, not the first draft.
    verify(layoutService, times(2)).save(any(PageContext.class), saved.capture());
    assertNull(saved.getValue().getAccessPermissions());
    assertEquals(CONTRIBUTORS, saved.getValue().getEditPermission());
  }

  // Builds an identity with one membership of the given type in the given group.
  private Identity identity(String username, String group, String membershipType) {
    return new Identity(username, List.of(new MembershipEntry(group, membershipType)));
  }

  // A fresh live page on each call: viewable by users, editable by contributors, with an empty,
  // mutable children list.
  private Page livePage() {
    Page page = new Page("portal", "test", "home");
    page.setTitle("Home");
    page.setAccessPermissions(new String[] { USERS });
    page.setEditPermission(CONTRIBUTORS);
    page.setChildren(new ArrayList<>());
    return page;
  }

}
