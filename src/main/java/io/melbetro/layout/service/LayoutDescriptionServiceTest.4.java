package io.melbetro.layout.service;
import static io.melbetro.layout.constant.LayoutVersion.PUBLISHED;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyBoolean;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.ArgumentMatchers.isNull;
import static org.mockito.Mockito.lenient;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import io.melbetro.layout.constant.DisplayMode;
import io.melbetro.layout.constant.LayoutVersion;
import io.melbetro.layout.model.ApplicationCode;
import io.melbetro.layout.model.ApplicationDescription;
import io.melbetro.layout.model.ApplicationSettingsContext;
import io.melbetro.layout.model.CellDescription;
import io.melbetro.layout.model.LayoutApplicationEntry;
import io.melbetro.layout.model.LayoutModel;
import io.melbetro.layout.model.PageDescription;
import io.melbetro.layout.model.PortletInstance;
import io.melbetro.layout.model.PortletInstancePreference;
import io.melbetro.layout.model.SectionDescription;
import io.melbetro.layout.model.SiteDescription;
import io.melbetro.layout.model.WidgetCodeDescription;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import org.exoplatform.portal.config.model.Application;
import org.exoplatform.portal.config.model.Container;
import org.exoplatform.portal.config.model.ModelObject;
import org.exoplatform.portal.config.model.ModelStyle;
import org.exoplatform.portal.config.model.Page;
import org.exoplatform.portal.mop.SiteKey;
import org.exoplatform.portal.mop.service.LayoutService;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.mockito.ArgumentCaptor;
import org.mockito.junit.jupiter.MockitoExtension;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.context.bean.override.mockito.MockitoBean;

/**
 * Only the two services under test are real; every collaborator they call is a Mockito bean, so
 * any call left unstubbed answers null, false or an empty value.
 */
@SpringBootTest(classes = { LayoutDescriptionService.class, LayoutStylingService.class })
@ExtendWith(MockitoExtension.class)
public class LayoutDescriptionServiceTest {

  // Matches the "portal"/"test" owner of the pages built below and the "portal::test::home"
  // reference, so the stubs keyed on SITE_KEY are hit.
  private static final SiteKey SITE_KEY = SiteKey.portal("test");

  @MockitoBean
  private LayoutService layoutService;

  @MockitoBean
  private PortletInstanceService portletInstanceService;

  @MockitoBean
  private ApplicationCodeService applicationCodeService;

  @MockitoBean
  private ApplicationSettingsService applicationSettingsService;

  @Autowired
  private LayoutDescriptionService descriptionService;

  @Test
  public void applicationWithoutCatalogInstanceIsListedOnlyWhileNoPlaceableInstanceCarriesIt() {
    PortletInstance news = instance(10, 1, "News list", "Latest news", false);
    when(portletInstanceService.getPortletInstances(0, "john", Locale.FRENCH, true)).thenReturn(List.of(news));
    when(portletInstanceService.getPortletInstances(2, "john", Locale.FRENCH, true)).thenReturn(List.of());
    // thenAnswer gives a new application per call, so one describeApplications call cannot leak
    // changes into the next.
    when(applicationCodeService.newApplications()).thenAnswer(invocation -> List.of(widgetApplication()));

    List<LayoutApplicationEntry> all = descriptionService.describeApplications(null, null, "john", Locale.FRENCH);
    assertEquals(2, all.size());
    // Application-backed entries come after the catalog instances.
    LayoutApplicationEntry widget = all.get(1);
    assertNull(widget.instanceId());
    assertEquals("ide/WidgetPortlet", widget.contentId());
    assertEquals("Widget", widget.name());
    assertNull(widget.category());
    assertFalse(widget.configurable());

    assertEquals("ide/WidgetPortlet",
                 descriptionService.describeApplications(null, "widget", "john", Locale.FRENCH)
                                   .get(0)
                                   .contentId());
    assertTrue(descriptionService.describeApplications(null, "news", "john", Locale.FRENCH)
                                 .stream()
                                 .noneMatch(entry -> "ide/WidgetPortlet".equals(entry.contentId())));
    // a category filter excludes application-backed entries
    assertTrue(descriptionService.describeApplications(2L, null, "john", Locale.FRENCH).isEmpty());

    // This instance shares the application's content id, so it takes that entry's place: the count
    // stays at 2 and the entry now carries instance id 20.
    PortletInstance catalogWidget = instance(20, 1, "My widget", null, false);
    catalogWidget.setContentId("ide/WidgetPortlet");
    when(portletInstanceService.getPortletInstances(0, "john", Locale.FRENCH, true)).thenReturn(List.of(news,
                                                                                                        catalogWidget));
    List<LayoutApplicationEntry> withCatalogWidget = descriptionService.describeApplications(null, null, "john", Locale.FRENCH);
    assertEquals(2, withCatalogWidget.size());
    assertEquals(20L, withCatalogWidget.get(1).instanceId());
    assertTrue(descriptionService.describeApplications(null, "news", "john", Locale.FRENCH)
                                 .stream()
                                 .noneMatch(entry -> "ide/WidgetPortlet".equals(entry.contentId())));
    // instances are computed at call time, never cached
    catalogWidget.setDisabled(true);
    List<LayoutApplicationEntry> withDisabledCatalogWidget = descriptionService.describeApplications(null, null,
                                                                                                     "john",
                                                                                                     Locale.FRENCH);
    assertEquals(2, withDisabledCatalogWidget.size());
    // With its only instance disabled, the entry falls back to the application and again has no
    // instance id.
    assertNull(withDisabledCatalogWidget.get(1).instanceId());
    verify(portletInstanceService, times(6)).getPortletInstances(0, "john", Locale.FRENCH, true);
  }

  @Test
  public void applicationWithoutCatalogInstanceIsPlacedByContentIdAsANewWindowEachTime() throws Exception {
    when(portletInstanceService.getPortletInstances(0, "john", Locale.ENGLISH, true)).thenReturn(List.of());
    when(applicationCodeService.newApplication("ide/WidgetPortlet")).thenAnswer(invocation -> widgetApplication());
    ApplicationDescription widget = new ApplicationDescription(null,
                                                               "ide/WidgetPortlet",
                                                               null,
                                                               null,
                                                               null,
                                                               null,
                                                               null,
                                                               null,
                                                               null);

    LayoutModel result = toPageLayout(List.of(dynamic(1, List.of(List.of(widget, widget)))), storedPage());

    List<LayoutModel> windows = result.getChildren().get(0).getChildren().get(0).getChildren().get(0).getChildren();
    assertEquals(2, windows.size());
    for (LayoutModel window : windows) {
      assertEquals("ide/WidgetPortlet", window.getContentId());
      assertEquals("Widget", window.getTitle());
      assertEquals(List.of(new PortletInstancePreference("data.init", "{}")), window.getPreferences());
    }
    // each occurrence owns its own preferences list: no alias is introduced
    assertFalse(windows.get(0).getPreferences() == windows.get(1).getPreferences());
    // One call per occurrence. Two identical descriptions in a column never reuse the first
    // result.
    verify(applicationCodeService, times(2)).newApplication("ide/WidgetPortlet");
  }

  @Test
  public void catalogInstancesOfAnApplicationWithoutCatalogInstanceKeepTheirRule() throws Exception {
    // one catalog instance: place it as a shared instance window
    PortletInstance catalogWidget = instance(20, "ide/WidgetPortlet", "My widget");
    when(portletInstanceService.getPortletInstances(0, "john", Locale.ENGLISH, true)).thenReturn(List.of(catalogWidget));
    // When a single catalog instance carries the content id, newApplication is never called.
    // Strict stubbing under MockitoExtension would fail the test on this unused stub unless it is
    // lenient.
    lenient().when(applicationCodeService.newApplication("ide/WidgetPortlet")).thenAnswer(invocation -> widgetApplication());
    ApplicationDescription widget = new ApplicationDescription(null,
                                                               "ide/WidgetPortlet",
                                                               null,
                                                               null,
                                                               null,
                                                               null,
                                                               null,
                                                               null,
                                                               null);

    LayoutModel shared = toPageLayout(List.of(dynamic(1, List.of(List.of(widget)))), storedPage());
    assertEquals("My widget",
                 shared.getChildren().get(0).getChildren().get(0).getChildren().get(0).getChildren().get(0).getTitle());

    // several catalog instances: impossible to pick one, rejecting
    PortletInstance secondWidget = instance(21, "ide/WidgetPortlet", "Other widget");
    when(portletInstanceService.getPortletInstances(0, "john", Locale.ENGLISH, true)).thenReturn(List.of(catalogWidget,
                                                                                                         secondWidget));
    assertPageRefused(IllegalArgumentException.class,
                      "value is not accepted for content_id",
                      List.of(dynamic(1, List.of(List.of(widget)))));
    // Once catalog instances exist for the content id, the application is never built, not even
    // when the placement is refused.
    verify(applicationCodeService, never()).newApplication("ide/WidgetPortlet");

    // a content id with no catalog instance and no application is refused
    when(portletInstanceService.getPortletInstances(0, "john", Locale.ENGLISH, true)).thenReturn(List.of());
    // No newApplication stub exists for "layout/Links", so the mock answers null and the content
    // id has neither a catalog instance nor an application.
    assertPageRefused(IllegalArgumentException.class,
                      "value is not accepted for content_id",
                      List.of(dynamic(1, List.of(List.of(new ApplicationDescription(null,
                                                                                    "layout/Links",
                                                                                    null,
                                                                                    null,
                                                                                    null,
                                                                                    null,
                                                                                    null,
                                                                                    null,
                                                                                    null))))));
  }

  @Test
  public void configurableApplicationsAreListedWithTheSchemaOfTheirSettings() {
    PortletInstance links = instance(12, 2, "Links", "Useful links", false);
    links.setContentId("content/Links");
    when(portletInstanceService.getPortletInstances(0, "john", Locale.FRENCH, true)).thenReturn(List.of(links));
    when(applicationSettingsService.isConfigurable("content/Links", false)).thenReturn(true);
    when(applicationSettingsService.getSettingsSchema("content/Links")).thenReturn(Map.of("type", "object"));

    LayoutApplicationEntry entry = descriptionService.describeApplications(null, null, "john", Locale.FRENCH).get(0);
    assertTrue(entry.configurable());
    assertEquals(Map.of("type", "object"), entry.settingsSchema());
  }

  @Test
  public void widgetCodeIsReadThroughTheCodePluginForTheReaderOnly() {
    Container section = shippedSection("flexSection");
    Application widget = application("20", null, null);
    Application image = application("21", null, null);
    children((Container) section.getChildren().get(0), widget, image);
    Container parent = container("system:/groovy/portal/webui/container/UIPageLayout.gtmpl", null);
    children(parent, section);
    // The page key of this draft differs from the reference given to toPageDescription. newContext
    // receives both separately.
    Page draft = new Page("portal", "test", "home_draft_john");
    children(draft, parent);
    // the first widget has a code plugin, the second one does not
    when(layoutService.getId(widget.getState())).thenReturn("ide/WidgetPortlet");
    when(layoutService.getId(image.getState())).thenReturn("content/Image");
    when(applicationCodeService.hasPlugin("ide/WidgetPortlet")).thenReturn(true);
    // the settings context is the reader's
    ApplicationSettingsContext context = new ApplicationSettingsContext();
    // The stub matches exactly one window, one page key, the site key twice, the reference, true
    // and the reader. Any other argument returns the default null.
    when(applicationSettingsService.newContext(widget,
                                               draft.getPageKey(),
                                               SITE_KEY,
                                               SITE_KEY,
                                               "portal::test::home",
                                               true,
                                               "john")).thenReturn(context);
    when(applicationCodeService.read("ide/WidgetPortlet",
                                     context)).thenReturn(new ApplicationCode("<b>a</b>", "b{}", "c()"));

    List<ApplicationDescription> read = descriptionService.toPageDescription(draft,
                                                                             "portal::test::home",
                                                                             LayoutVersion.DRAFT,
                                                                             "john")
                                                          .sections()
                                                          .get(0)
                                                          .columnsContent()
                                                          .get(0);
    // The overload without a reader must neither create a settings context nor read code.
    List<ApplicationDescription> withoutReader = descriptionService.toPageDescription(draft,
                                                                                      "portal::test::home",
                                                                                      LayoutVersion.DRAFT)
                                                                   .sections()
                                                                   .get(0)
                                                                   .columnsContent()
                                                                   .get(0);

    assertEquals(new WidgetCodeDescription("<b>a</b>", "b{}", "c()"), read.get(0).widgetCode());
    assertNull(read.get(1).widgetCode());
    assertNull(withoutReader.get(0).widgetCode());
    // Exactly one read: the widget described with a reader. The image has no plugin, and the
    // readerless call reads nothing.
    verify(applicationCodeService, times(1)).read(any(), any());
    // A settings context is created only where it is consumed, so the image and the readerless
    // call create none.
    verify(applicationSettingsService, times(1)).newContext(any(),
                                                            any(),
                                                            any(),
                                                            any(),
                                                            any(),
                                                            anyBoolean(),
                                                            any());
  }

  @Test
  public void configurableApplicationsOfADraftPageAnswerTheSettingsTheirReaderMayRead() {
    Container section = shippedSection("flexSection");
    Application links = application("20", null, null);
    Application image = application("21", null, null);
    children((Container) section.getChildren().get(0), links, image);
    Container parent = container("system:/groovy/portal/webui/container/UIPageLayout.gtmpl", null);
    children(parent, section);
    Page draft = new Page("portal", "test", "home_draft_john");
    children(draft, parent);
    when(layoutService.getId(links.getState())).thenReturn("content/Links");
    when(layoutService.getId(image.getState())).thenReturn("content/Image");
    // Only the links window is configurable. isConfigurable for "content/Image" is unstubbed and
    // answers false.
    when(applicationSettingsService.isConfigurable("content/Links", false)).thenReturn(true);
    // the settings context is the reader's
    ApplicationSettingsContext context = new ApplicationSettingsContext();
    when(applicationSettingsService.newContext(links,
                                               draft.getPageKey(),
                                               SITE_KEY,
                                               SITE_KEY,
                                               "portal::test::home",
                                               true,
                                               "john")).thenReturn(context);
    when(applicationSettingsService.readSettings(context)).thenReturn(Map.of("type", "CARD"));

    List<ApplicationDescription> read = descriptionService.toPageDescription(draft,
                                                                             "portal::test::home",
                                                                             LayoutVersion.DRAFT,
                                                                             "john")
                                                          .sections()
                                                          .get(0)
                                                          .columnsContent()
                                                          .get(0);
    List<ApplicationDescription> withoutReader = descriptionService.toPageDescription(draft,
                                                                                      "portal::test::home",
                                                                                      LayoutVersion.DRAFT)
                                                                   .sections()
                                                                   .get(0)
                                                                   .columnsContent()
                                                                   .get(0);

    assertTrue(read.get(0).configurable());
    assertEquals(Map.of("type", "CARD"), read.get(0).settings());
    // a non-configurable application has no settings
    assertFalse(read.get(1).configurable());
    assertNull(read.get(1).settings());
    // without a reader no settings are read
    assertTrue(withoutReader.get(0).configurable());
    assertNull(withoutReader.get(0).settings());
    // Settings are read once: the configurable window, with a reader.
    verify(applicationSettingsService, times(1)).readSettings(any());
  }

  @Test
  public void configurableApplicationsOfASiteContainerAreReadFromTheSiteHoldingTheLayout() {
    Container layout = storedSiteLayout();
    // The layout is stored under this draft key, while SITE_KEY names the site it is described
    // for. newContext gets the draft key first and SITE_KEY second.
    SiteKey draftSiteKey = SiteKey.draft("portal_test_draft_john");
    when(applicationSettingsService.isConfigurable("layout/Test", true)).thenReturn(true);
    when(applicationSettingsService.getSiteHomePageReference(SITE_KEY)).thenReturn("portal::test::home");
    // the draft site is read in the context of the site it stands for
    ApplicationSettingsContext context = new ApplicationSettingsContext();
    // The page key is null because a site container belongs to no page.
    when(applicationSettingsService.newContext(any(),
                                               isNull(),
                                               eq(draftSiteKey),
                                               eq(SITE_KEY),
                                               eq("portal::test::home"),
                                               eq(true),
                                               eq("john"))).thenReturn(context);
    when(applicationSettingsService.readSettings(context)).thenReturn(Map.of("max_apps_to_list", 6));

    SiteDescription description = descriptionService.toSiteDescription(describedPortalSite(),
                                                                       layout,
                                                                       "Test site",
                                                                       null,
                                                                       draftSiteKey,
                                                                       true,
                                                                       "john");

    ApplicationDescription topbarApplication = description.topbars().get(0).columns().get(0).applications().get(0);
    assertTrue(topbarApplication.configurable());
    assertEquals(Map.of("max_apps_to_list", 6), topbarApplication.settings());
    // a settings context is created for each window of the layout
    ArgumentCaptor<Application> window = ArgumentCaptor.forClass(Application.class);
    verify(applicationSettingsService, times(2)).newContext(window.capture(),
                                                            isNull(),
                                                            eq(draftSiteKey),
                                                            eq(SITE_KEY),
                                                            eq("portal::test::home"),
                                                            eq(true),
                                                            eq("john"));
    // Sorted because the order in which the two windows are visited is not asserted.
    assertEquals(List.of("1", "2"), window.getAllValues().stream().map(ModelObject::getStorageId).sorted().toList());
    // the homepage reference is looked up once
    verify(applicationSettingsService, times(1)).getSiteHomePageReference(SITE_KEY);
  }

  @Test
  public void gridCellsTakeTheFirstFreePositionTheirSpansLeave() {
    // A 2 by 2 grid at every breakpoint from md up.
    Container section = container("GridContainer",
                                  "d-flex flex-column d-md-grid grid-cols grid-cols-md-2 grid-cols-lg-2 grid-cols-xl-2 grid-rows grid-rows-md-2 grid-rows-lg-2 grid-rows-xl-2");
    // Spans two columns at xl, so it fills the whole first row.
    Container wide = cell("grid-cell grid-cell-colspan grid-cell-colspan-xl-2 grid-cell-rowspan grid-cell-rowspan-xl-1");
    Container second = cell("grid-cell grid-cell-colspan grid-cell-colspan-xl-1 grid-cell-rowspan grid-cell-rowspan-xl-1");
    // A cell without span tokens reads as 1 by 1.
    Container third = cell("grid-cell");
    children(section, wide, second, third);

    List<CellDescription> cells = descriptionService.toPageDescription(page(section), "portal::test::home", PUBLISHED)
                                                    .sections()
                                                    .get(0)
                                                    .cells();
    // Worked layout: wide takes (1,1) and (1,2). second no longer fits in row 1 and takes (2,1).
    // third takes the next free slot, (2,2).
    assertEquals(1, cells.get(0).row());
    assertEquals(1, cells.get(0).column());
    assertEquals(2, cells.get(0).columnSpan());
    // the first row is full: the second cell lands on the second row
    assertEquals(2, cells.get(1).row());
    assertEquals(1, cells.get(1).column());
    // the third cell takes the next free position of the second row
    assertEquals(2, cells.get(2).row());
    assertEquals(2, cells.get(2).column());
  }

  @Test
  public void missingGridTokenReadsAsOne() {
    // No grid-cols or grid-rows token is present, so both counts fall back to 1.
    Container section = container("GridContainer", "d-flex");
    children(section, cell("grid-cell"));

    SectionDescription grid = descriptionService.toPageDescription(page(section), "portal::test::home", PUBLISHED)
                                                .sections()
                                                .get(0);
    assertEquals(1, grid.columns());
    assertEquals(1, grid.rows());
    // A null class string also reads as 1 instead of failing.
    assertEquals(1, descriptionService.breakpointValue(null, "grid-cols"));
  }

  @Test
  public void pageWithoutEditorSectionsIsNotEditorCompatible() {
    // a page without UIPageLayout has no editor sections
    Container legacy = container("system:/groovy/portal/webui/container/UIContainer.gtmpl", null);
    // A bare container stands as the page root, with the legacy template as its only child.
    Container page = new Container();
    children(page, legacy);
    PageDescription description = descriptionService.toPageDescription(page, "portal::test::home", PUBLISHED);
    // editorCompatible is a Boolean object, so it is compared to Boolean.FALSE rather than tested
    // with assertFalse.
    assertEquals(Boolean.FALSE, description.editorCompatible());
    assertTrue(description.sections().isEmpty());

    // a UIPageLayout holding no editor section is not compatible either
    Container parent = container("system:/groovy/portal/webui/container/UIPageLayout.gtmpl", null);
    children(parent, legacy);
    Container other = new Container();
    children(other, parent);

    // A UIPageLayout nested one level down is still searched, but holding only a legacy container
    // it gives no sections.
    assertEquals(Boolean.FALSE, descriptionService.toPageDescription(other, "portal::test::home", PUBLISHED).editorCompatible());
  }

  @Test
  public void legacyMarginTokensReadAsMargins() {
    // Only top and bottom tokens are given. The right side and the all-sides value stay null, yet
    // margins count as enabled.
    ApplicationDescription description = firstApplication(application("42", "mt-3 mb-n2", null));
    assertTrue(description.styling().margins().enabled());
    assertEquals(32, description.styling().margins().top());
    assertEquals(12, description.styling().margins().bottom());
    assertNull(description.styling().margins().right());
    assertNull(description.styling().margins().all());
  }

  @Test
  public void displayIsReadFromTheHiddenTokens() {
    // hidden tokens hide on mobile or on desktop
    assertEquals(DisplayMode.HIDE_MOBILE, firstApplication(application("1", "hidden-sm-and-down", null)).display());
    // The token is matched as a whole word among other classes.
    assertEquals(DisplayMode.HIDE_DESKTOP, firstApplication(application("2", "my-class hidden-md-and-up", null)).display());
    // tokens embedded in other words never read as the real ones
    assertEquals(DisplayMode.BOTH, firstApplication(application("3", "my-hidden-sm-and-down-ish", null)).display());
    // a legacy model hidden flag counts as hidden on mobile
    ModelStyle style = new ModelStyle();
    style.setMobileHidden(true);
    // With no classes at all, the model style alone decides the display.
    assertEquals(DisplayMode.HIDE_MOBILE, firstApplication(application("4", null, style)).display());
    // sections read the same way
    Container section = container("FlexContainer",
                                  "d-flex flex-column d-md-grid layout-sticky-application grid-cols grid-cols-md-12 grid-cols-lg-12 grid-cols-xl-12 hidden-md-and-up");
    children(section, cell("flex-cell"));
    assertEquals(DisplayMode.HIDE_DESKTOP,
                 descriptionService.toPageDescription(page(section), "portal::test::home", PUBLISHED)
                                   .sections()
                                   .get(0)
                                   .display());
  }
}
