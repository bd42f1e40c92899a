package io.melbetro.layout.mcp;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.mockito.ArgumentCaptor.forClass;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.doThrow;
import static org.mockito.Mockito.mockStatic;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.verifyNoInteractions;
import static org.mockito.Mockito.when;

import io.melbetro.layout.model.LayoutApplicationEntry;
import io.melbetro.layout.model.LayoutModel;
import io.melbetro.layout.model.PermissionUpdateModel;
import io.melbetro.layout.model.SiteContainerDescription;
import io.melbetro.layout.model.SiteDescription;
import io.melbetro.layout.model.SiteLayoutUpdate;
import io.melbetro.layout.model.SitePropertiesUpdate;
import io.melbetro.layout.service.ApplicationDraftService;
import io.melbetro.layout.service.LayoutAclService;
import io.melbetro.layout.service.LayoutDescriptionService;
import io.melbetro.layout.service.LayoutDraftService;
import io.melbetro.layout.service.SiteLayoutService;
import java.util.List;
import java.util.Locale;
import org.exoplatform.commons.exception.ObjectNotFoundException;
import org.exoplatform.portal.config.model.Container;
import org.exoplatform.portal.config.model.PortalConfig;
import org.exoplatform.portal.localization.LocaleContextInfoUtils;
import org.exoplatform.portal.mop.SiteKey;
import org.exoplatform.upload.UploadService;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.mockito.ArgumentCaptor;
import org.mockito.MockedStatic;
import org.mockito.junit.jupiter.MockitoExtension;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.context.ActiveProfiles;
import org.springframework.test.context.bean.override.mockito.MockitoBean;

/**
 * Unit tests drive each tool method directly and assert the values that reach
 * the mocked services.
 */
@SpringBootTest(classes = { LayoutMcpTool.class, ApplicationDraftService.class })
@ActiveProfiles("mcp-server")
@ExtendWith(MockitoExtension.class)
public class LayoutMcpToolTest {

  // Equals the key of a portal site named "test", which is what site(PortalConfig.PORTAL_TYPE,
  // "test", ...) builds, so every verification on this key follows from that lookup.
  private static final SiteKey SITE_KEY = SiteKey.portal("test");

  @MockitoBean
  private LayoutAclService      aclService;

  @MockitoBean
  private SiteLayoutService     siteLayoutService;

  @MockitoBean
  private LayoutDescriptionService      descriptionService;

  @MockitoBean
  private LayoutDraftService    draftService;

  @MockitoBean
  private UploadService         uploadService;

  // The tool comes from the Spring context under the "mcp-server" profile, so its service fields
  // are the @MockitoBean mocks above.
  @Autowired
  private LayoutMcpTool         tool;

  /**
   * Only the options given to updateSite reach the service; the absent ones
   * stay null.
   */
  @Test
  public void updateSiteStatesOnlyTheGivenOptions() throws Exception {
    PortalConfig site = site(PortalConfig.PORTAL_TYPE, "test", "Test");
    when(siteLayoutService.getSite(5L, "john")).thenReturn(site);
    when(aclService.canEditSite(SITE_KEY, "john")).thenReturn(true);
    permissions();
    upload("u1");
    SiteDescription expected = describedSite(site);

    ArgumentCaptor<SitePropertiesUpdate> properties = forClass(SitePropertiesUpdate.class);
    ArgumentCaptor<PermissionUpdateModel> permissions = forClass(PermissionUpdateModel.class);

    // Only the displaying is given: no permission update is prepared.
    assertEquals(expected,
                 asUser(() -> tool.updateSite(5L, null, null, null, null, true, null, null, null)));
    verify(siteLayoutService).updateSiteAndPermissions(eq(SITE_KEY),
                                                       properties.capture(),
                                                       permissions.capture(),
                                                       eq("john"));
    assertEquals(new SitePropertiesUpdate(null, null, null, true, null, null),
                 properties.getValue(),
                 "an absent option must be ignored, not nulled");
    // Neither access nor edit permissions were given, so no permission update is prepared.
    assertNull(permissions.getValue());

    // Values are trimmed and the upload id is forwarded to the service.
    assertEquals(expected,
                 asUser(() -> tool.updateSite(5L, " New ", "", List.of("Everyone "), " *:/platform/users ", null, "fa-star", "u1", null)));
    // The mock keeps its calls between blocks, so the count grows with each update and the
    // captors' getValue returns the latest call only.
    verify(siteLayoutService, times(2)).updateSiteAndPermissions(eq(SITE_KEY),
                                                                 properties.capture(),
                                                                 permissions.capture(),
                                                                 eq("john"));
    // Label, description, icon, displayed, upload id and removeBanner, in that order. " New " is
    // trimmed to "New", and the empty description stays "" rather than becoming null, so it clears
    // the value instead of being ignored.
    assertEquals(new SitePropertiesUpdate("New", "", "fa-star", null, "u1", null),
                 properties.getValue());
    // "Everyone " and " *:/platform/users " reach the service trimmed, with the site type and name
    // added from the looked-up site.
    assertEquals(new PermissionUpdateModel(PortalConfig.PORTAL_TYPE, "test", List.of("Everyone"), "*:/platform/users"),
                 permissions.getValue());

    // removeBanner is handed to the service as is.
    assertEquals(expected,
                 asUser(() -> tool.updateSite(5L, null, null, null, "member:/spaces/marketing", null, null, null, true)));
    verify(siteLayoutService, times(3)).updateSiteAndPermissions(eq(SITE_KEY),
                                                                 properties.capture(),
                                                                 permissions.capture(),
                                                                 eq("john"));
    assertEquals(new SitePropertiesUpdate(null, null, null, null, null, true),
                 properties.getValue());
    // An edit permission alone still prepares a permission update, with null access permissions.
    assertEquals(new PermissionUpdateModel(PortalConfig.PORTAL_TYPE, "test", null, "member:/spaces/marketing"),
                 permissions.getValue());

    // On success, the tool never removes the upload.
    verify(uploadService, never()).removeUploadResource(any());
  }

  /**
   * Every refusal carries a fixed text, never the engine's, and the banner
   * upload is removed whenever the service fails.
   */
  @Test
  public void updateSiteRefusalsCarryTheFixedTextsAndReleaseTheBanner() throws Exception {
    PortalConfig site = site(PortalConfig.PORTAL_TYPE, "test", "Test");
    when(siteLayoutService.getSite(5L, "john")).thenReturn(site);
    // A draft site is reported as a missing site.
    when(siteLayoutService.getSite(9L, "john"))
                                               .thenReturn(new PortalConfig(PortalConfig.DRAFT, "portal_test_draft_john", "draft_9"));
    // The exception's own text must not surface: the refusal below expects the fixed text.
    when(siteLayoutService.getSite(1L, "john")).thenThrow(new ObjectNotFoundException("internal detail"));
    permissions();
    upload("u1");

    assertEquals("does not exist: site",
                 refusal(ObjectNotFoundException.class,
                         () -> tool.updateSite(1L, "New", null, null, null, null, null, null, null)));
    assertEquals("does not exist: site",
                 refusal(ObjectNotFoundException.class,
                         () -> tool.updateSite(9L, "New", null, null, null, null, null, null, null)));
    // Id 0 is refused as a value, not as a missing site.
    assertEquals("value is not accepted for site_id",
                 refusal(() -> tool.updateSite(0L, "New", null, null, null, null, null, null, null)));
    // Without edit rights, the upload service is not reached.
    assertEquals("not allowed: site",
                 refusal(IllegalAccessException.class,
                         () -> tool.updateSite(5L, "New", null, null, null, null, null, "u1", null)));
    // The edit check comes before the upload is looked at or removed.
    verifyNoInteractions(uploadService);
    // From here on edits are allowed, so each refusal below comes from checking a value.
    when(aclService.canEditSite(SITE_KEY, "john")).thenReturn(true);

    // One character over the length limits is refused.
    assertEquals("value is not accepted for label",
                 refusal(() -> tool.updateSite(5L, " ", null, null, null, null, null, null, null)),
                 "the stored name cannot be the empty word");
    // 201 characters, one over the 200 accepted for a label. The description allows 2000.
    assertEquals("value is not accepted for label",
                 refusal(() -> tool.updateSite(5L, "a".repeat(201), null, null, null, null, null, null, null)));
    assertEquals("value is not accepted for description",
                 refusal(() -> tool.updateSite(5L, null, "a".repeat(2001), null, null, null, null, null, null)));
    assertEquals("value is not accepted for icon",
                 refusal(() -> tool.updateSite(5L, null, null, null, null, null, "x;y", null, null)));
    // "*:/nope" is refused for access, and "Everyone" is refused for the edit permission although
    // it is accepted for access.
    assertEquals("value is not accepted for access_permissions",
                 refusal(() -> tool.updateSite(5L, null, null, List.of("*:/nope"), null, null, null, null, null)));
    assertEquals("value is not accepted for edit_permission",
                 refusal(() -> tool.updateSite(5L, null, null, null, "Everyone", null, null, null, null)));
    // An upload and removeBanner together contradict each other.
    assertEquals("value is not accepted for remove_banner",
                 refusal(() -> tool.updateSite(5L, null, null, null, null, null, null, "u1", true)));

    // An unknown upload id is refused.
    assertEquals("does not exist: upload",
                 refusal(ObjectNotFoundException.class,
                         () -> tool.updateSite(5L, null, null, null, null, null, null, "u0", null)));

    // None of these refusals reaches the service or removes the upload.
    verify(siteLayoutService, never()).updateSiteAndPermissions(any(), any(), any(), any());
    // Refusals raised before the service call leave the upload in place.
    verify(uploadService, never()).removeUploadResource(any());

    // When the service fails, the upload is removed and the refusal keeps a
    // fixed text.
    doThrow(new ObjectNotFoundException("internal detail")).when(siteLayoutService)
            .updateSiteAndPermissions(eq(SITE_KEY), any(), any(), eq("john"));
    assertEquals("does not exist: site",
                 refusal(ObjectNotFoundException.class,
                         () -> tool.updateSite(5L, "New", null, null, null, null, null, "u1", null)));
    // Counts are cumulative: one more removal for each failing service call below.
    verify(uploadService, times(1)).removeUploadResource("u1");
    doThrow(new IllegalAccessException("internal detail")).when(siteLayoutService)
            .updateSiteAndPermissions(eq(SITE_KEY), any(), any(), eq("john"));
    assertEquals("not allowed: site",
                 refusal(IllegalAccessException.class,
                         () -> tool.updateSite(5L, "New", null, null, null, null, null, "u1", null)));
    verify(uploadService, times(2)).removeUploadResource("u1");

    // An unexpected failure is reported as a save failure and warned.
    int warned = warnings().size();
    // Even a message about the upload becomes a save failure naming the site.
    doThrow(new IllegalStateException("Can't find uploaded resource with id : u1")).when(siteLayoutService)
            .updateSiteAndPermissions(eq(SITE_KEY), any(), any(), eq("john"));
    assertEquals("could not be saved: site",
                 refusal(IllegalStateException.class,
                         () -> tool.updateSite(5L, "New", null, null, null, null, null, "u1", null)));
    verify(uploadService, times(3)).removeUploadResource("u1");
    assertEquals(warned + 1, warnings().size());

    // A value refused by the service is passed on without a warning.
    doThrow(new IllegalArgumentException("value is not accepted for displayed")).when(siteLayoutService)
            .updateSiteAndPermissions(eq(SITE_KEY), any(), any(), eq("john"));
    assertEquals("value is not accepted for displayed",
                 refusal(() -> tool.updateSite(5L, null, null, null, null, false, null, "u1", null)));
    assertEquals(warned + 1, warnings().size(), "a refused value adds no warning");
    // The one warning names the site key and the caller, not the engine message.
    assertEquals("Site " + SITE_KEY + " could not be updated by john", warnings().get(warned));
    verify(uploadService, times(4)).removeUploadResource("u1");
    // A service argument failure that names no tool option is a save failure.
    doThrow(new IllegalArgumentException("uploadId is mandatory")).when(siteLayoutService)
            .updateSiteAndPermissions(eq(SITE_KEY), any(), any(), eq("john"));
    // An IllegalArgumentException whose message names no tool option is turned into an
    // IllegalStateException.
    assertEquals("could not be saved: site",
                 refusal(IllegalStateException.class,
                         () -> tool.updateSite(5L, "New", null, null, null, null, null, "u1", null)));
    verify(uploadService, times(5)).removeUploadResource("u1");
  }

  /**
   * Space, user, template and space public sites are refused for update and
   * deletion, even to a caller who can edit them.
   */
  @Test
  public void updateAndDeleteRefuseTheSitesTheAdministrationDoesNotList() throws Exception {
    PortalConfig spaceSite = site(PortalConfig.GROUP_TYPE, "/spaces/marketing", "Marketing");
    PortalConfig userSite = site(PortalConfig.USER_TYPE, "john", "John");
    PortalConfig templateSite = site("portal_template", "basic", "Basic");
    PortalConfig publicSite = site(PortalConfig.PORTAL_TYPE, "marketing-public", "Marketing");
    // This property alone makes an otherwise ordinary portal site refused.
    publicSite.setProperty("IS_SPACE_PUBLIC_SITE", "true");

    when(siteLayoutService.getSite(1L, "john")).thenReturn(spaceSite);
    when(siteLayoutService.getSite(2L, "john")).thenReturn(userSite);
    when(siteLayoutService.getSite(3L, "john")).thenReturn(templateSite);
    when(siteLayoutService.getSite(4L, "john")).thenReturn(publicSite);
    // Edit rights are granted for every key, so each refusal below comes from the kind of site,
    // not from permissions.
    when(aclService.canEditSite(any(SiteKey.class), eq("john"))).thenReturn(true);

    for (long id : new long[] { 1L, 2L, 3L, 4L }) {
      assertEquals("cannot be updated: site",
                   refusal(() -> tool.updateSite(id, "New", null, null, null, null, null, null, null)),
                   String.valueOf(id));
      assertEquals("cannot be deleted: site",
                   refusal(() -> {
                     // deleteSite returns nothing, so the lambda returns null to fit refusal.
                     tool.deleteSite(id);
                     return null;
                   }),
                   String.valueOf(id));
    }

    verify(siteLayoutService, never()).updateSiteAndPermissions(any(), any(), any(), any());
    verify(siteLayoutService, never()).deleteSite(any(), any());
  }

  /**
   * Missing, unreadable, uneditable, draft and non removable sites are
   * refused; only an unexpected failure of the service is warned.
   */
  @Test
  public void deleteSiteRefusesWhatTheSitesAdministrationNeverOffers() throws Exception {
    PortalConfig site = site(PortalConfig.PORTAL_TYPE, "test", "Test");
    PortalConfig platformSite = site(PortalConfig.PORTAL_TYPE, "test", "Test");
    // Same key as the removable site, but it is marked as not removable.
    platformSite.setRemovable(false);

    when(siteLayoutService.getSite(5L, "john")).thenReturn(site);
    when(siteLayoutService.getSite(6L, "john")).thenReturn(platformSite);
    // A draft site is reported as a missing site.
    when(siteLayoutService.getSite(9L, "john"))
                                               .thenReturn(new PortalConfig(PortalConfig.DRAFT, "portal_test_draft_john", "draft_9"));
    when(siteLayoutService.getSite(1L, "john")).thenThrow(new ObjectNotFoundException("internal detail"));
    // A read refusal from the lookup is reported as not allowed.
    when(siteLayoutService.getSite(2L, "john")).thenThrow(new IllegalAccessException("internal detail"));

    // A missing site id is refused.
    assertEquals("value is not accepted for site_id", refusal(() -> {
      tool.deleteSite(null);
      return null;
    }));

    assertEquals("does not exist: site", refusal(ObjectNotFoundException.class, () -> {
      tool.deleteSite(1L);
      return null;
    }));
    // A site the caller cannot read is not allowed.
    assertEquals("not allowed: site", refusal(IllegalAccessException.class, () -> {
      tool.deleteSite(2L);
      return null;
    }));
    assertEquals("does not exist: site", refusal(ObjectNotFoundException.class, () -> {
      tool.deleteSite(9L);
      return null;
    }));
    // A readable site the caller cannot edit is not allowed.
    assertEquals("not allowed: site", refusal(IllegalAccessException.class, () -> {
      // canEditSite is not stubbed yet, so the mock answers false.
      tool.deleteSite(5L);
      return null;
    }));
    // Edit rights are granted only now, so the refusal below comes from removability alone.
    when(aclService.canEditSite(SITE_KEY, "john")).thenReturn(true);
    // A site that is not removable cannot be deleted.
    assertEquals("cannot be deleted: site", refusal(() -> {
      tool.deleteSite(6L);
      return null;
    }));

    // None of the refusals above reached the service.
    verify(siteLayoutService, never()).deleteSite(any(), any());
    asUser(() -> {
      tool.deleteSite(5L);
      return null;
    });
    verify(siteLayoutService).deleteSite(SITE_KEY, "john");

    // Refusals of the service itself are passed on without a warning.
    doThrow(new IllegalAccessException("internal detail")).when(siteLayoutService)
            .deleteSite(SITE_KEY, "john");
    assertEquals("not allowed: site", refusal(IllegalAccessException.class, () -> {
      tool.deleteSite(5L);
      return null;
    }));
    doThrow(new ObjectNotFoundException("internal detail")).when(siteLayoutService)
            .deleteSite(SITE_KEY, "john");
    assertEquals("does not exist: site", refusal(ObjectNotFoundException.class, () -> {
      tool.deleteSite(5L);
      return null;
    }));
    // Refusals from the service add no warning at all.
    assertEquals(List.of(), warnings());

    // An engine failure is the service complaining, and is logged.
    doThrow(new IllegalStateException("engine detail")).when(siteLayoutService)
            .deleteSite(SITE_KEY, "john");
    assertEquals("could not be deleted: site", refusal(IllegalStateException.class, () -> {
      tool.deleteSite(5L);
      return null;
    }));
    // Only the engine failure is warned, naming the key and the caller.
    assertEquals(List.of("Site " + SITE_KEY + " could not be deleted by john"), warnings());
  }

  @Test
  public void listLayoutApplicationsIsDescribedInTheUserLanguage() {
    List<LayoutApplicationEntry> expected = List.of(new LayoutApplicationEntry(10L,
                                                                               "content/NewsListView",
                                                                               "News",
                                                                               null,
                                                                               "Content",
                                                                               false,
                                                                               null));
    // The static mock lasts only for this block. The caller's stored locale, French here, is what
    // reaches describeApplications.
    try (MockedStatic<LocaleContextInfoUtils> locales = mockStatic(LocaleContextInfoUtils.class)) {
      locales.when(() -> LocaleContextInfoUtils.getUserLocale("john")).thenReturn(Locale.FRENCH);
      when(descriptionService.describeApplications(2L, "news", "john", Locale.FRENCH)).thenReturn(expected);
      assertEquals(expected, asUser(() -> tool.listLayoutApplications(2L, "news")));
    }
  }

  @Test
  public void setSiteLayoutBuildsTheDraftFromTheLiveLayoutOnTheFirstWrite() throws Exception {
    PortalConfig site = editableSite();
    SiteKey draftKey = SiteKey.draft("portal_test_draft_john");
    LayoutModel layout = siteLayout();
    SiteContainerDescription topbar = new SiteContainerDescription(null, null, null, null);

    // No draft exists on the first read; the second read finds the one just
    // created.
    when(draftService.getDraftSiteKey(5L, "john")).thenReturn(null, draftKey);
    // The requested topbar is matched as the layout update. The last argument is not checked.
    when(descriptionService.toSiteLayout(eq(new SiteLayoutUpdate(null, null, List.of(topbar), null)),
                                         eq(site),
                                         eq(true),
                                         eq("john"),
                                         eq(Locale.FRENCH),
                                         any()))
                                                 .thenReturn(layout);
    when(draftService.createDraftSite(site, "john")).thenReturn(draftKey);
    PortalConfig draftSite = new PortalConfig(PortalConfig.DRAFT, "portal_test_draft_john", "draft_9");
    // The draft is given a container so its layout can be described back.
    draftSite.setPortalLayout(new Container("draft"));
    when(siteLayoutService.getSite(draftKey, "john")).thenReturn(draftSite);
    SiteDescription expected = describedSite(site, draftSite);

    assertEquals(expected, asUserInFrench(() -> tool.setSiteLayout(5L, null, null, List.of(topbar), null)));

    // The draft is saved with the portal's site layout template.
    ArgumentCaptor<PortalConfig> saved = forClass(PortalConfig.class);
    // The draft, not the live site, receives the new layout.
    verify(siteLayoutService).updateSiteLayout(eq(draftKey), saved.capture(), eq(false), eq("john"));
    // The template is set to this portal path whatever the built layout carried.
    assertEquals("system:/groovy/portal/webui/container/UISiteLayout.gtmpl",
                 saved.getValue().getPortalLayout().getTemplate());
    // The draft is created for the caller.
    verify(draftService).createDraftSite(site, "john");
  }

}
