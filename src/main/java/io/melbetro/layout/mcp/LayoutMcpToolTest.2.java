package io.melbetro.layout.mcp;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyLong;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.doReturn;
import static org.mockito.Mockito.doThrow;
import static org.mockito.Mockito.lenient;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.verifyNoInteractions;
import static org.mockito.Mockito.when;

import io.melbetro.layout.constant.LayoutVersion;
import io.melbetro.layout.model.PageDescription;
import io.melbetro.layout.model.SiteCreateModel;
import io.melbetro.layout.model.SiteDescription;
import io.melbetro.layout.service.ApplicationDraftService;
import io.melbetro.layout.service.LayoutAclService;
import io.melbetro.layout.service.LayoutDescriptionService;
import io.melbetro.layout.service.LayoutDraftService;
import io.melbetro.layout.service.PageLayoutService;
import io.melbetro.layout.service.SiteLayoutService;
import io.melbetro.layout.service.SiteTemplateService;
import java.util.List;

import org.exoplatform.commons.ObjectAlreadyExistsException;
import org.exoplatform.commons.exception.ObjectNotFoundException;
import org.exoplatform.portal.config.model.Container;
import org.exoplatform.portal.config.model.ModelObject;
import org.exoplatform.portal.config.model.PortalConfig;
import org.exoplatform.portal.mop.SiteKey;
import org.exoplatform.portal.mop.page.PageKey;
import org.exoplatform.portal.mop.service.LayoutService;
import org.exoplatform.services.organization.OrganizationService;
import org.exoplatform.upload.UploadService;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.mockito.ArgumentCaptor;
import org.mockito.junit.jupiter.MockitoExtension;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.context.ActiveProfiles;
import org.springframework.test.context.bean.override.mockito.MockitoBean;

// This file shows one part of a larger test class for the layout MCP tool. This part holds
// tests for creating, updating and refusing site operations, and for reading page layouts
// through drafts and published revisions. The listed members are declared in other parts
// of the class and are used by the code below:
//   private List<String> warnings()
//   private void templates(SiteTemplate... templates)
//   private SiteTemplate template(long id, String layout, boolean disabled)
//   private void permissions() throws Exception
//   private void upload(String uploadId)
//   private void viewablePage()
//   private <T> T asUser(Callable<T> call)
//   private PortalConfig site(String type, String name, String label)
//   private NodeLabel label(String english)
//   private SiteDescription describedSite(PortalConfig site) throws Exception
//   private String refusal(Callable<?> call)
//   private String refusal(Class<? extends Exception> type, Callable<?> call)
@SpringBootTest(classes = { LayoutMcpTool.class, ApplicationDraftService.class })
@ActiveProfiles("mcp-server")
@ExtendWith(MockitoExtension.class)
public class LayoutMcpToolTest {

  private static final SiteKey  SITE_KEY  = SiteKey.portal("test");

  private static final PageKey  PAGE_KEY  = PageKey.parse("portal::test::home");

  // The key the draft service hands back for john's draft of PAGE_KEY. Reads through it mark a
  // draft read.
  private static final PageKey  DRAFT_KEY = PageKey.parse("portal::test::home_draft_john");

  // Each @MockitoBean replaces the context bean, so the tool is wired to these mocks.
  @MockitoBean
  private LayoutService         layoutService;

  @MockitoBean
  private LayoutAclService      aclService;

  @MockitoBean
  private SiteLayoutService     siteLayoutService;

  @MockitoBean
  private PageLayoutService     pageLayoutService;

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

  @Autowired
  private LayoutMcpTool         tool;

  @Test
  public void draftIsReadByDefaultWhenTheRevisionNamesOne() throws Exception { // NOSONAR
    viewablePage();
    when(draftService.findLiveNodeId(PAGE_KEY, "john")).thenReturn(11L);
    when(draftService.getDraftPageKey(11L, "john")).thenReturn(DRAFT_KEY);
    ModelObject tree = new Container("draft");
    PageDescription expected = mock(PageDescription.class);
    when(pageLayoutService.getPageLayout(DRAFT_KEY, "john")).thenReturn(tree);
    // The draft is described under the live page reference, never under the draft key, and is
    // tagged DRAFT.
    when(descriptionService.toPageDescription(tree,
                                              PAGE_KEY.format(),
                                              LayoutVersion.DRAFT,
                                              "john")).thenReturn(expected);
    // A null revision and "draft" resolve the same way while a draft exists.
    assertEquals(expected, asUser(() -> tool.getPageLayout(PAGE_KEY.format(), null)));
    assertEquals(expected, asUser(() -> tool.getPageLayout(PAGE_KEY.format(), "draft")));
  }

  @Test
  public void publishedIsReadWhenAskedForOrWhenNoRevisionNamesADraft() throws Exception { // NOSONAR
    viewablePage();
    ModelObject tree = new Container("live");
    PageDescription expected = mock(PageDescription.class);
    when(pageLayoutService.getPageLayout(PAGE_KEY, "john")).thenReturn(tree);
    when(descriptionService.toPageDescription(tree,
                                              PAGE_KEY.format(),
                                              LayoutVersion.PUBLISHED,
                                              "john")).thenReturn(expected);

    // A draft exists here, but "published" still reads the live key.
    when(draftService.findLiveNodeId(PAGE_KEY, "john")).thenReturn(11L);
    when(draftService.getDraftPageKey(11L, "john")).thenReturn(DRAFT_KEY);
    assertEquals(expected, asUser(() -> tool.getPageLayout(PAGE_KEY.format(), "published")));

    // No draft key for the live node means the default falls back to published.
    when(draftService.getDraftPageKey(11L, "john")).thenReturn(null);
    assertEquals(expected, asUser(() -> tool.getPageLayout(PAGE_KEY.format(), null)));

    // No live node id at all also falls back to published.
    when(draftService.findLiveNodeId(PAGE_KEY, "john")).thenReturn(null);
    assertEquals(expected, asUser(() -> tool.getPageLayout(PAGE_KEY.format(), null)));

    // None of the three reads above may touch the draft key.
    verify(pageLayoutService, never()).getPageLayout(DRAFT_KEY, "john");
  }

  @Test
  public void explicitDraftWithoutARevisionDoesNotExist() throws Exception { // NOSONAR
    viewablePage();
    when(draftService.findLiveNodeId(PAGE_KEY, "john")).thenReturn(11L);
    when(draftService.getDraftPageKey(11L, "john")).thenReturn(null);

    // An explicit "draft" never falls back to published. It fails and reads no layout.
    assertEquals("does not exist: draft",
                 assertThrows(ObjectNotFoundException.class,
                              () -> asUser(() -> tool.getPageLayout(PAGE_KEY.format(), "draft")))
                                                                                                .getMessage());
    verify(pageLayoutService, never()).getPageLayout(any(PageKey.class), any());
  }

  // The template id, 7, becomes the site id. The disabled "public" template (8) is offered but not
  // chosen.
  @Test
  public void createSiteUsesTheSitesAdministrationDefaults() throws Exception { // NOSONAR
    when(aclService.canAddSite("john")).thenReturn(true);
    templates(template(7, "basic", false), template(8, "public", true));
    PortalConfig created = site(PortalConfig.PORTAL_TYPE, "marketing", "Marketing");
    ArgumentCaptor<SiteCreateModel> model = ArgumentCaptor.forClass(SiteCreateModel.class);
    when(siteLayoutService.createSite(model.capture(), eq("john"))).thenReturn(created);
    SiteDescription expected = describedSite(created);

    // Padded name and label are stored trimmed.
    assertEquals(expected,
                 asUser(() -> tool.createSite(" marketing ", " Marketing ", null, "basic", null, null, null, null, null)));
    assertEquals(7L, model.getValue().getSiteId());
    PortalConfig config = model.getValue().getPortalConfig();
    assertEquals(PortalConfig.PORTAL_TYPE, config.getType());
    assertEquals("marketing", config.getName());
    assertEquals("Marketing", config.getLabel());
    assertNull(config.getDescription());
    // Unstated options default to hidden, order 0 and "fa-globe", with no permissions and no
    // banner.
    assertFalse(config.isDisplayed());
    assertEquals(0, config.getDisplayOrder());
    assertEquals("fa-globe", config.getIcon());
    assertNull(config.getAccessPermissions());
    assertNull(config.getEditPermission());
    assertNull(config.getBannerUploadId());
    // Without permissions or a banner, neither groups nor uploads are looked up.
    verifyNoInteractions(uploadService, organizationService);
  }

  @Test
  public void createSiteCarriesEveryStatedOption() throws Exception { // NOSONAR
    when(aclService.canAddSite("john")).thenReturn(true);
    // "public" is enabled here (id 9), so choosing it sets site id 9.
    templates(template(7, "basic", false), template(9, "public", false));
    permissions();
    upload("u1");
    PortalConfig created = site(PortalConfig.PORTAL_TYPE, "marketing", "Marketing");
    ArgumentCaptor<SiteCreateModel> model = ArgumentCaptor.forClass(SiteCreateModel.class);
    when(siteLayoutService.createSite(model.capture(), eq("john"))).thenReturn(created);
    SiteDescription expected = describedSite(created);

    assertEquals(expected,
                 asUser(() -> tool.createSite("marketing",
                                              "Marketing",
                                              " About us ",
                                              "public",
                                              "u1",
                                              List.of(" Everyone ", "*:/platform/users", " member:/spaces/marketing"),
                                              "manager:/spaces/marketing",
                                              true,
                                              "fa-star")));
    assertEquals(9L, model.getValue().getSiteId());
    PortalConfig config = model.getValue().getPortalConfig();
    assertEquals("About us", config.getDescription());
    assertTrue(config.isDisplayed());
    assertEquals(0, config.getDisplayOrder());
    assertEquals("fa-star", config.getIcon());
    // Each entry is trimmed, and "Everyone" and "*" memberships are kept as given.
    assertArrayEquals(new String[] { "Everyone", "*:/platform/users", "member:/spaces/marketing" }, config.getAccessPermissions());
    assertEquals("manager:/spaces/marketing", config.getEditPermission());
    assertEquals("u1", config.getBannerUploadId());
    // On success the banner upload stays in place.
    verify(uploadService, never()).removeUploadResource(any());
  }

  @Test
  public void createSiteIsRefusedBeforeAnyLookupWhenTheUserMayNotAddASite() throws Exception { // NOSONAR
    when(aclService.canAddSite("john")).thenReturn(false);

    assertEquals("not allowed: create site",
                 refusal(IllegalAccessException.class,
                         () -> tool.createSite("marketing", "Marketing", null, "basic", "u1", null, null, null, null)));
    verifyNoInteractions(siteTemplateService, organizationService, uploadService);
    verify(siteLayoutService, never()).createSite(any(), any());
  }

  @Test
  public void createSiteRefusesEachValueOutsideTheVocabularyBeforeAnyWrite() throws Exception { // NOSONAR
    when(aclService.canAddSite("john")).thenReturn(true);
    templates(template(7, "basic", false), template(8, "public", true));
    permissions();

    // The third argument is the assertion message, so a failure names the rejected value.
    for (String name : new String[] { "bad name", "", "  ", null, "a".repeat(201), "mark/eting" }) {
      assertEquals("value is not accepted for name",
                   refusal(() -> tool.createSite(name, "Marketing", null, "basic", null, null, null, null, null)),
                   name);
    }
    for (String label : new String[] { " ", "", null, "a".repeat(201) }) {
      assertEquals("value is not accepted for label",
                   refusal(() -> tool.createSite("marketing", label, null, "basic", null, null, null, null, null)),
                   label);
    }
    assertEquals("value is not accepted for description",
                 refusal(() -> tool.createSite("marketing", "Marketing", "a".repeat(2001), "basic", null, null, null, null, null)));
    for (String template : new String[] { "public", "nope" }) {
      assertEquals("value is not accepted for template",
                   refusal(() -> tool.createSite("marketing", "Marketing", null, template, null, null, null, null, null)),
                   template);
    }
    // The last value is 9 × 20000 + 1 = 180001 characters and ends in a character outside the icon
    // form, so it must be refused whatever its length.
    for (String icon : new String[] { "fa-globe; color: red", "Fa-Globe", " ", "", "fa  globe", "fa-globe ".repeat(20000) + "!" }) {
      assertEquals("value is not accepted for icon",
                   refusal(() -> tool.createSite("marketing", "Marketing", null, "basic", null, null, null, null, icon)),
                   icon);
    }
    // Refused here: an empty list, an unknown entry, an unknown group, a membership type not
    // accepted, a group without a membership type, and "*" beside "Everyone".
    for (List<String> access : List.<List<String>>of(List.of(),
                                       List.of("nope"),
                                       List.of("*:/nope"),
                                       List.of("admin:/platform/users"),
                                       List.of("/platform/users"),
                                       List.of("Everyone", "*"))) {
      assertEquals("value is not accepted for access_permissions",
                   refusal(() -> tool.createSite("marketing", "Marketing", null, "basic", null, access, null, null, null)),
                   access.toString());
    }
    // Unlike access, edit takes no "Everyone" and needs a membership with a group.
    for (String edit : new String[] { "Everyone", "*:/nope", "admin:/platform/users", "users" }) {
      assertEquals("value is not accepted for edit_permission",
                   refusal(() -> tool.createSite("marketing", "Marketing", null, "basic", null, null, edit, null, null)),
                   edit);
    }

    // Every refusal comes before the write and before the upload is touched.
    verify(siteLayoutService, never()).createSite(any(), any());
    verifyNoInteractions(uploadService);
  }

  @Test
  public void createSiteRefusesAMissingTemplateInsteadOfTakingTheBasicOne() throws Exception { // NOSONAR
    when(aclService.canAddSite("john")).thenReturn(true);
    templates(template(7, "basic", false));
    PortalConfig created = site(PortalConfig.PORTAL_TYPE, "marketing", "Marketing");
    // Stubbed leniently since the test expects createSite never to run, and strict stubbing would
    // otherwise flag the unused stub.
    lenient().when(siteLayoutService.createSite(any(), eq("john"))).thenReturn(created);
    describedSite(created);

    // A missing or blank template is refused instead of defaulting to the basic one.
    for (String template : new String[] { null, "", " " }) {
      assertEquals("value is not accepted for template",
                   refusal(() -> tool.createSite("marketing", "Marketing", null, template, null, null, null, null, null)),
                   String.valueOf(template));
    }
    verify(siteLayoutService, never()).createSite(any(), any());
  }

  // These are the upper bounds. One more character (201 and 2001) is refused in the vocabulary
  // test.
  @Test
  public void createSiteAcceptsTheLongestLabelAndDescriptionTheSiteStores() throws Exception { // NOSONAR
    when(aclService.canAddSite("john")).thenReturn(true);
    templates(template(7, "basic", false));
    PortalConfig created = site(PortalConfig.PORTAL_TYPE, "marketing", "Marketing");
    ArgumentCaptor<SiteCreateModel> model = ArgumentCaptor.forClass(SiteCreateModel.class);
    when(siteLayoutService.createSite(model.capture(), eq("john"))).thenReturn(created);
    describedSite(created);

    asUser(() -> tool.createSite("marketing", "l".repeat(200), "d".repeat(2000), "basic", null, null, null, null, null));

    assertEquals("l".repeat(200), model.getValue().getPortalConfig().getLabel());
    assertEquals("d".repeat(2000), model.getValue().getPortalConfig().getDescription());
  }

  // Write calls must answer from the site they stored and must not re-read it for the reply. Every
  // later read fails here, yet both create and update still return the description built from the
  // stored site.
  @Test
  public void writesAnswerTheStoredSiteEvenWhenTheCallerMayNoLongerViewIt() throws Exception { // NOSONAR
    when(aclService.canAddSite("john")).thenReturn(true);
    templates(template(7, "basic", false));
    PortalConfig created = site(PortalConfig.PORTAL_TYPE, "marketing", "Marketing");
    when(siteLayoutService.createSite(any(), eq("john"))).thenReturn(created);
    SiteDescription createdDescription = describedSite(created);

    when(siteLayoutService.getSite(anyLong(), eq("john"))).thenThrow(new IllegalAccessException("not viewable any more"));
    doThrow(new IllegalAccessException("not viewable any more")).when(siteLayoutService).getSiteLabels(5L, "john");
    assertEquals(createdDescription, asUser(() -> tool.createSite("marketing", "Marketing", null, "basic", null, null, null, null, null)));

    PortalConfig site = site(PortalConfig.PORTAL_TYPE, SITE_KEY.getName(), "Test");
    doReturn(site).doThrow(new IllegalAccessException("not viewable any more")).when(siteLayoutService).getSite(5L, "john");
    when(aclService.canEditSite(SITE_KEY, "john")).thenReturn(true);
    SiteDescription updatedDescription = describedSite(site);
    doThrow(new IllegalAccessException("not viewable any more")).when(siteLayoutService).getSiteLabels(5L, "john");
    assertEquals(updatedDescription, asUser(() -> tool.updateSite(5L, null, null, null, null, false, null, null, null)));

    // The one getSite call is the update's own lookup before the write. A second call would hit
    // the stubbed IllegalAccessException and fail the update.
    verify(siteLayoutService, times(1)).getSite(5L, "john");
    verify(siteLayoutService, never()).getSiteDescriptions(anyLong(), any());
  }

  @Test
  public void writesResolveTheLabelAsGetSiteDoes() throws Exception { // NOSONAR
    // The stored label is a resource key. The update must answer with the resolved label and
    // description, as reading the site does.
    PortalConfig site = site(PortalConfig.PORTAL_TYPE, SITE_KEY.getName(), "#{portal.test.label}");
    when(siteLayoutService.getSite(5L, "john")).thenReturn(site);
    when(aclService.canEditSite(SITE_KEY, "john")).thenReturn(true);
    when(layoutService.getPortalConfig(SITE_KEY)).thenReturn(site);
    when(siteLayoutService.getSiteLabels(5L, "john")).thenReturn(label("Test site"));
    when(siteLayoutService.getSiteDescriptions(5L, "john")).thenReturn(label("The test site"));
    // Access filtering is passed through so only label resolution is tested.
    when(descriptionService.filterAccessible(any(), eq("john"))).thenAnswer(i -> i.getArgument(0));
    SiteDescription expected = mock(SiteDescription.class);
    when(descriptionService.toSiteDescription(eq(site),
                                              any(),
                                              eq("Test site"),
                                              eq("The test site"),
                                              any(),
                                              eq(false),
                                              eq("john"))).thenReturn(expected);

    assertEquals(expected, asUser(() -> tool.updateSite(5L, null, null, null, null, true, null, null, null)));
  }

  @Test
  public void createSiteResolvesTheBannerBeforeAnyWriteAndReleasesItOnFailure() throws Exception { // NOSONAR
    when(aclService.canAddSite("john")).thenReturn(true);
    templates(template(7, "basic", false));
    upload("u1");

    // An unknown upload id is refused before any write. Since nothing was taken, nothing is
    // released.
    assertEquals("does not exist: upload",
                 refusal(ObjectNotFoundException.class,
                         () -> tool.createSite("marketing", "Marketing", null, "basic", "u0", null, null, null, null)));
    verify(siteLayoutService, never()).createSite(any(), any());
    verify(uploadService, never()).removeUploadResource(any());

    when(siteLayoutService.createSite(any(), eq("john"))).thenThrow(new IllegalAccessException("internal detail"));
    // The cause's own message is replaced by a fixed one, so internal detail never reaches the
    // caller.
    assertEquals("not allowed: create site",
                 refusal(IllegalAccessException.class,
                         () -> tool.createSite("marketing", "Marketing", null, "basic", "u1", null, null, null, null)));
    verify(uploadService, times(1)).removeUploadResource("u1");

    when(siteLayoutService.createSite(any(), eq("john"))).thenThrow(new ObjectAlreadyExistsException("internal detail"));
    assertEquals("already exists: site",
                 refusal(() -> tool.createSite("marketing", "Marketing", null, "basic", "u1", null, null, null, null)));
    verify(uploadService, times(2)).removeUploadResource("u1");

    // thenAnswer throws without Mockito checking the exception against the declared signature of
    // createSite.
    when(siteLayoutService.createSite(any(), eq("john"))).thenAnswer(i -> {
      throw new ObjectNotFoundException("Site with id 7 doesn't exist");
    });

    // A not-found from createSite means the template vanished after validation, so it is reported
    // as a template refusal rather than a missing site.
    assertEquals("value is not accepted for template",
                 refusal(() -> tool.createSite("marketing", "Marketing", null, "basic", "u1", null, null, null, null)));
    verify(uploadService, times(3)).removeUploadResource("u1");

    // Earlier refusals log nothing. Only the save failure below adds one warning naming the site
    // and the user.
    assertEquals(List.of(), warnings());
    when(siteLayoutService.createSite(any(), eq("john"))).thenThrow(new IllegalStateException("Error while saving site image file"));
    assertEquals("could not be saved: site",
                 refusal(IllegalStateException.class,
                         () -> tool.createSite("marketing", "Marketing", null, "basic", "u1", null, null, null, null)));
    assertEquals(List.of("Site marketing could not be created by john"), warnings());
    // Verify counts accumulate over the test, so the banner is released once per failed write: 1,
    // 2, 3, then 4.
    verify(uploadService, times(4)).removeUploadResource("u1");
  }

}
