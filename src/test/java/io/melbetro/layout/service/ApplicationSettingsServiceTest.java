/*
 * Exercises ApplicationSettingsService inside a Spring context that builds only that class and
 * swaps its five collaborators for Mockito beans. Most tests register mocked
 * ApplicationSettingsPlugin instances, matched by portlet name, and then drive validate, apply or
 * readSettings over parallel lists of contexts, settings maps and ids, checking the exception type
 * and text returned and which collaborators were called. Other tests call the service's helpers
 * directly: the per-window lock, owner-marker and preference writes, null pruning of settings
 * maps, index paths through layout trees, context building and the site home page lookup. The
 * service bean and its plugin registry outlive each test, so registered plugins are removed
 * afterwards.
 */
package io.melbetro.layout.service;

import static org.exoplatform.portal.mop.Visibility.DISPLAYED;
import static org.exoplatform.portal.mop.Visibility.HIDDEN;
import static org.exoplatform.portal.mop.Visibility.SYSTEM;
import static org.exoplatform.portal.mop.Visibility.TEMPORAL;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyBoolean;
import static org.mockito.ArgumentMatchers.anyLong;
import static org.mockito.ArgumentMatchers.argThat;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.doAnswer;
import static org.mockito.Mockito.doThrow;
import static org.mockito.Mockito.lenient;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;
import static org.mockito.Mockito.withSettings;
import static org.mockito.quality.Strictness.LENIENT;

import io.melbetro.layout.model.ApplicationSettingsContext;
import io.melbetro.layout.model.PortletInstancePreference;
import io.melbetro.layout.plugin.ApplicationSettingsPlugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.exoplatform.commons.exception.ObjectNotFoundException;
import org.exoplatform.portal.config.model.Application;
import org.exoplatform.portal.config.model.Container;
import org.exoplatform.portal.config.model.ModelObject;
import org.exoplatform.portal.config.model.PersistentApplicationState;
import org.exoplatform.portal.mop.SiteKey;
import org.exoplatform.portal.mop.Visibility;
import org.exoplatform.portal.mop.navigation.NodeContext;
import org.exoplatform.portal.mop.navigation.NodeState;
import org.exoplatform.portal.mop.page.PageKey;
import org.exoplatform.portal.mop.service.LayoutService;
import org.exoplatform.portal.mop.service.NavigationService;
import org.exoplatform.portal.pom.spi.portlet.Portlet;
import org.exoplatform.social.core.space.model.Space;
import org.exoplatform.social.core.space.spi.SpaceService;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.mockito.ArgumentCaptor;
import org.mockito.junit.jupiter.MockitoExtension;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.context.bean.override.mockito.MockitoBean;

@SpringBootTest(classes = ApplicationSettingsService.class)
@ExtendWith(MockitoExtension.class)
public class ApplicationSettingsServiceTest {

  /**
   * Acting user for every context built by context() and the user expected by both preference
   * writers.
   */
  private static final String        USER       = "john";

  /**
   * Page key of every page-container context from context(); its formatted string is also the lock
   * key in the runLocked test.
   */
  private static final PageKey       DRAFT_PAGE = PageKey.parse("portal::test::home_draft_john");

  /**
   * Site of every helper context and the navigation root loaded by the home page tests.
   */
  private static final SiteKey       SITE_KEY   = SiteKey.portal("test");

  /**
   * load answers a window's stored Portlet preferences; getId answers its content id in
   * newContext.
   */
  @MockitoBean
  private LayoutService              layoutService;

  @MockitoBean
  private NavigationService          navigationService;

  /**
   * Receives preference writes for windows that sit on a page.
   */
  @MockitoBean
  private PageLayoutService          pageLayoutService;

  /**
   * Receives preference writes for windows in a site container.
   */
  @MockitoBean
  private SiteLayoutService          siteLayoutService;

  /**
   * Resolves a group site's id to the Space whose id becomes the context's space id.
   */
  @MockitoBean
  private SpaceService               spaceService;

  /**
   * The real service; the cached Spring context gives every test the same instance, while the mock
   * beans are reset after each test.
   */
  @Autowired
  private ApplicationSettingsService service;

  @BeforeEach
  public void setUp() {
    // By default every stored window loads as an empty Portlet, so apply finds it; lenient because
    // many tests never load, and one test overrides it with null to model a removed window.
    lenient().when(layoutService.load(any(PersistentApplicationState.class))).thenReturn(new Portlet());
  }

  @AfterEach
  public void tearDown() {
    // Plugin mocks die with each test, but the service's registry would keep them and leak into
    // the next test.
    service.removePlugin("Links");
    service.removePlugin("AppCenterMyApplicationsPortlet");
  }

  /**
   * A plugin is matched by the part of the content id after the slash, and the boolean asks about
   * a site container: Links is registered as page-only and My Applications as site-capable.
   */
  @Test
  public void anApplicationIsConfigurableWhereItsPluginAcceptsIt() {
    // With no plugin registered, the service answers not configurable and a null schema instead of
    // failing.
    assertFalse(service.isConfigurable("content/Links", false));
    assertNull(service.getSettingsSchema("content/Links"));
    ApplicationSettingsPlugin links = plugin("Links", false);
    ApplicationSettingsPlugin myApplications = plugin("AppCenterMyApplicationsPortlet", true);
    when(links.getSettingsSchema()).thenReturn(Map.of("type", "object"));
    service.addPlugin(links);
    service.addPlugin(myApplications);
    // A plugin with a blank portlet name is registered so the lookups below must still hold with
    // it present.
    service.addPlugin(plugin(" ", false));

    assertTrue(service.isConfigurable("content/Links", false));
    assertFalse(service.isConfigurable("content/Links", true));
    assertTrue(service.isConfigurable("app-center/AppCenterMyApplicationsPortlet", true));
    assertFalse(service.isConfigurable("content/Image", false));
    // A null content id answers false rather than throwing.
    assertFalse(service.isConfigurable(null, false));
    // A bare name with no slash prefix matches no plugin.
    assertFalse(service.isConfigurable("Links", false));
    // The schema is whatever the matching plugin returns.
    assertEquals(Map.of("type", "object"), service.getSettingsSchema("content/Links"));
  }

  /**
   * Contexts, settings and ids are parallel lists; the refusal names the id at the position of the
   * context that has no plugin.
   */
  @Test
  public void validationRefusesAnApplicationWithoutAPluginBeforeAskingAnyOther() throws Throwable {
    ApplicationSettingsPlugin links = plugin("Links", false);
    service.addPlugin(links);
    List<ApplicationSettingsContext> contexts = List.of(context(20L, "content/Links", false),
                                                        context(21L, "content/Image", false));

    IllegalArgumentException refusal = assertThrows(IllegalArgumentException.class,
                                                    () -> service.validate(contexts, List.of(Map.of(), Map.of()), List.of("20", "21")));
    assertEquals("not configurable through tools: 21", refusal.getMessage());
    // The first context still reaches its plugin's validate once, and apply is never reached
    // during validation.
    verify(links).validate(contexts.get(0), Map.of());
    verify(links, never()).apply(any(), any());
  }

  /**
   * A page-only plugin is refused for a site-container context before it is asked anything, and a
   * plugin's access refusal comes back with its own type but the service's fixed text.
   */
  @Test
  public void validationRefusesAPageKeyedApplicationInASiteContainerAndAnswersTheOwnRuleRefusalWithTheFixedText() throws Throwable {
    ApplicationSettingsPlugin links = plugin("Links", false);
    service.addPlugin(links);

    assertEquals("not configurable in a site container: 30",
                 assertThrows(IllegalArgumentException.class,
                              () -> service.validate(List.of(context(30L, "content/Links", true)),
                                                     List.of(Map.of()),
                                                     List.of("30")))
                                                             .getMessage());
    // The site-container refusal happens before the plugin's validate, so the plugin never sees
    // that context.
    verify(links, never()).validate(any(), any());

    // The plugin's detailed message names a page and a user; the assertion below shows none of it
    // reaches the caller.
    doThrow(new IllegalAccessException("page note-1 is not editable by john")).when(links).validate(any(), any());
    assertEquals("not allowed: application",
                 assertThrows(IllegalAccessException.class,
                              () -> service.validate(List.of(context(20L, "content/Links", false)),
                                                     List.of(Map.of()),
                                                     List.of("20")))
                                                                     .getMessage());
  }

  /**
   * A null element inside a list is refused with the name of the key holding that list, at any
   * depth, and the plugin is never asked.
   */
  @Test
  public void aNullListItemIsRefusedNamingItsOptionBeforeThePluginSeesIt() throws Throwable {
    ApplicationSettingsPlugin links = plugin("Links", false);
    service.addPlugin(links);
    // HashMap and Arrays.asList are used because Map.of and List.of refuse null entries.
    Map<String, Object> link = new HashMap<>();
    link.put("tags", Arrays.asList("a", null));
    List<ApplicationSettingsContext> contexts = List.of(context(20L, "content/Links", false));

    // Null element directly in the top-level links list, so the message names links.
    assertEquals("value is not accepted for links",
                 assertThrows(IllegalArgumentException.class,
                              () -> service.validate(contexts,
                                                     List.of(Map.of("links", Arrays.asList(Map.of("url", "u"), null))),
                                                     List.of("20")))
                                                                     .getMessage());
    // Here links has no null, but a map inside it holds tags with a null element, so the innermost
    // key tags is named.
    assertEquals("value is not accepted for tags",
                 assertThrows(IllegalArgumentException.class,
                              () -> service.validate(contexts, List.of(Map.of("links", List.of(link))), List.of("20")))
                                                                                                                        .getMessage());
    verify(links, never()).validate(any(), any());
  }

  /**
   * Before applying, the service reloads the window's stored preferences and hands those to the
   * plugin in place of the ones the caller's context carried.
   */
  @Test
  public void aWriterTakingTheLockReadsTheWindowAsTheWriterBeforeItLeftIt() throws Throwable {
    ApplicationSettingsPlugin links = plugin("Links", false);
    service.addPlugin(links);
    Portlet portlet = new Portlet();
    portlet.setValue("name", "copy-links");
    portlet.setValue("mcp.settingsOwner", "120");
    // Only the application state whose storage id is 120 loads this portlet; the null check keeps
    // the cast from failing on a null argument.
    when(layoutService.load(argThat(matched -> {
      PersistentApplicationState state = (PersistentApplicationState) matched;
      return state != null && "120".equals(state.getStorageId());
    }))).thenReturn(portlet);

    List<Map<String, String>> seen = new ArrayList<>();
    // A copy is taken at call time so later changes to the context's map cannot alter what the
    // plugin was shown.
    doAnswer(i -> seen.add(new HashMap<>(((ApplicationSettingsContext) i.getArgument(0)).getPreferences())))
                                                                                                            .when(links)
                                                                                                            .apply(any(), any());
    ApplicationSettingsContext window = context(120L, "content/Links", false);
    // Live values differ from the stored copy so the assertion can tell which source reached the
    // plugin.
    window.setPreferences(Map.of("name", "live-links"));

    service.apply(List.of(window), List.of(Map.of("type", "ROW")), List.of("20"));

    // The plugin saw the stored values, including the owner marker 120, and since that marker
    // equals the window id, isOwner holds afterwards.
    assertEquals(Map.of("name", "copy-links", "mcp.settingsOwner", "120"), seen.get(0));
    assertTrue(service.isOwner(window));
  }

  /**
   * Apply stops at the first failing item; if nothing was applied yet the failure comes back
   * unchanged (or as the fixed text for its type), otherwise as an IllegalStateException listing
   * the ids already applied before that text.
   */
  @Test
  public void aFailureOfTheFirstApplicationIsAnsweredAsIsAndALaterOneNamesTheApplicationsAlreadyApplied() throws Throwable {
    ApplicationSettingsPlugin links = plugin("Links", false);
    service.addPlugin(links);
    List<ApplicationSettingsContext> contexts = List.of(context(120L, "content/Links", false),
                                                        context(121L, "content/Links", false),
                                                        context(122L, "content/Links", false));
    List<Map<String, Object>> settings = List.of(Map.of("type", "ROW"), Map.of("type", "CARD"), Map.of("type", "COLUMN"));
    List<String> ids = List.of("20", "21", "22");

    doThrow(new IllegalArgumentException("value is not accepted for type")).when(links).apply(contexts.get(0), settings.get(0));
    assertEquals("value is not accepted for type",
                 assertThrows(IllegalArgumentException.class, () -> service.apply(contexts, settings, ids)).getMessage());
    // After the first item fails, the second is never attempted.
    verify(links, never()).apply(contexts.get(1), settings.get(1));

    // Answering null replaces the earlier throw, so the first item now succeeds.
    doAnswer(i -> null).when(links).apply(contexts.get(0), settings.get(0));
    doThrow(new IllegalAccessException("not editable")).when(links).apply(contexts.get(2), settings.get(2));
    // Items 20 and 21 went through, so their ids prefix the text the access failure would have had
    // alone.
    assertEquals("applied before the failure: 20, 21; not allowed: application",
                 assertThrows(IllegalStateException.class, () -> service.apply(contexts, settings, ids)).getMessage());

    doThrow(new ObjectNotFoundException("does not exist: news_target")).when(links).apply(contexts.get(2), settings.get(2));
    assertEquals("applied before the failure: 20, 21; does not exist: news_target",
                 assertThrows(IllegalStateException.class, () -> service.apply(contexts, settings, ids)).getMessage());

    // The third item's stubbed failure is still set, but the run now stops at the second, so only
    // 20 is listed.
    doThrow(new IllegalStateException("layout busy, retry")).when(links).apply(contexts.get(1), settings.get(1));
    assertEquals("applied before the failure: 20; layout busy, retry",
                 assertThrows(IllegalStateException.class, () -> service.apply(contexts, settings, ids)).getMessage());

    // An unexpected exception with nothing applied becomes the fixed not-saved text with no
    // prefix.
    doThrow(new NullPointerException()).when(links).apply(contexts.get(0), settings.get(0));
    assertEquals("could not be saved: application",
                 assertThrows(IllegalStateException.class, () -> service.apply(contexts, settings, ids)).getMessage());

    doThrow(new IllegalAccessException("not editable")).when(links).apply(contexts.get(0), settings.get(0));
    assertEquals("not allowed: application",
                 assertThrows(IllegalAccessException.class, () -> service.apply(contexts, settings, ids)).getMessage());
  }

  /**
   * Failures whose text is not one of the fixed forms used in these tests are replaced by the
   * not-saved text, whether they come from apply at any position or from validate, whatever their
   * type.
   */
  @Test
  public void aPluginFailureWithoutAFixedTextIsAnsweredAsNotSavedWhereverItFails() throws Throwable {
    ApplicationSettingsPlugin links = plugin("Links", false);
    service.addPlugin(links);
    List<ApplicationSettingsContext> contexts = List.of(context(120L, "content/Links", false),
                                                        context(121L, "content/Links", false));
    List<Map<String, Object>> settings = List.of(Map.of("type", "ROW"), Map.of("type", "CARD"));
    List<String> ids = List.of("20", "21");

    // Same exception type as the pass-through layout busy case above, but a free-form text, so it
    // is not passed on.
    doThrow(new IllegalStateException("Note page setting note-120 already exists")).when(links).apply(contexts.get(0),
                                                                                                      settings.get(0));
    assertEquals("could not be saved: application",
                 assertThrows(IllegalStateException.class, () -> service.apply(contexts, settings, ids)).getMessage());

    doAnswer(i -> null).when(links).apply(contexts.get(0), settings.get(0));
    doThrow(new IllegalArgumentException("Invalid column TYPE in /db/settings")).when(links).apply(contexts.get(1),
                                                                                                  settings.get(1));
    // The prefix is still added; only the failure's own text is replaced.
    assertEquals("applied before the failure: 20; could not be saved: application",
                 assertThrows(IllegalStateException.class, () -> service.apply(contexts, settings, ids)).getMessage());

    doThrow(new ObjectNotFoundException("Node /exo:applications/120 not found")).when(links).apply(contexts.get(1),
                                                                                                    settings.get(1));
    assertEquals("applied before the failure: 20; could not be saved: application",
                 assertThrows(IllegalStateException.class, () -> service.apply(contexts, settings, ids)).getMessage());

    // In validate, state, not-found and null-pointer failures all come back as
    // IllegalStateException with the fixed text.
    doThrow(new IllegalStateException("Shortcuts setting 120 already exists")).when(links).validate(any(), any());
    assertEquals("could not be saved: application",
                 assertThrows(IllegalStateException.class, () -> service.validate(contexts, settings, ids)).getMessage());

    doThrow(new ObjectNotFoundException("Category 12 not found in /var")).when(links).validate(any(), any());
    assertEquals("could not be saved: application",
                 assertThrows(IllegalStateException.class, () -> service.validate(contexts, settings, ids)).getMessage());

    doThrow(new NullPointerException()).when(links).validate(any(), any());
    assertEquals("could not be saved: application",
                 assertThrows(IllegalStateException.class, () -> service.validate(contexts, settings, ids)).getMessage());
  }

  /**
   * Validation passes on plugin failures in the fixed forms with their original type and text,
   * unlike the free-form cases of the previous test.
   */
  @Test
  public void aPluginRefusalWithAFixedTextIsAnsweredAsIsByTheValidation() throws Throwable {
    ApplicationSettingsPlugin links = plugin("Links", false);
    service.addPlugin(links);
    List<ApplicationSettingsContext> contexts = List.of(context(120L, "content/Links", false));
    List<Map<String, Object>> settings = List.of(Map.of("type", "ROW"));
    List<String> ids = List.of("20");

    doThrow(new IllegalArgumentException("value is not accepted for type")).when(links).validate(any(), any());
    assertEquals("value is not accepted for type",
                 assertThrows(IllegalArgumentException.class, () -> service.validate(contexts, settings, ids)).getMessage());

    doThrow(new ObjectNotFoundException("does not exist: category")).when(links).validate(any(), any());
    assertEquals("does not exist: category",
                 assertThrows(ObjectNotFoundException.class, () -> service.validate(contexts, settings, ids)).getMessage());

    doThrow(new IllegalStateException("layout outdated, re-read it")).when(links).validate(any(), any());
    assertEquals("layout outdated, re-read it",
                 assertThrows(IllegalStateException.class, () -> service.validate(contexts, settings, ids)).getMessage());
  }

  /**
   * While one apply holds the lock on window 120 inside its plugin, a second apply on the same
   * window waits and then gives up with layout busy, retry, never reaching its plugin.
   */
  @Test
  public void aWindowBeingWrittenOnThisNodeLetsASecondWriterGiveUpAfterTheTimeout() throws Throwable {
    ApplicationSettingsPlugin links = plugin("Links", false);
    service.addPlugin(links);
    // writing signals that the first writer is inside the plugin; release lets it finish.
    CountDownLatch writing = new CountDownLatch(1);
    CountDownLatch release = new CountDownLatch(1);
    doAnswer(i -> {
      writing.countDown();
      // The 20-second wait bounds the first writer, so the second must give up before that for the
      // assertion to hold.
      release.await(20, TimeUnit.SECONDS);
      return null;
    }).when(links).apply(any(), eq(Map.of("type", "ROW")));
    ApplicationSettingsContext window = context(120L, "content/Links", false);
    // Runs on another thread; checked exceptions are wrapped because a Runnable cannot throw them.
    CompletableFuture<Void> first = CompletableFuture.runAsync(() -> {
      try {
        service.apply(List.of(window), List.of(Map.of("type", "ROW")), List.of("20"));
      } catch (Exception e) {
        throw new IllegalStateException(e);
      }
    });
    try {
      // Waiting here ensures the first writer already holds the lock before the second one starts.
      assertTrue(writing.await(10, TimeUnit.SECONDS));

      // A separate context object with the same application id, showing the lock follows the
      // window rather than the context instance.
      ApplicationSettingsContext sameWindow = context(120L, "content/Links", false);
      assertEquals("layout busy, retry",
                   assertThrows(IllegalStateException.class,
                                () -> service.apply(List.of(sameWindow), List.of(Map.of("type", "CARD")), List.of("20")))
                                                                                                                             .getMessage());
      verify(links, never()).apply(any(), eq(Map.of("type", "CARD")));
    } finally {
      // Released in finally so the first thread never stays blocked even when an assertion fails;
      // get then surfaces any exception it threw.
      release.countDown();
      first.get(10, TimeUnit.SECONDS);
    }
  }

  /**
   * runLocked answers the supplier's value, lets a supplier's exception through with its type and
   * text, and frees the lock each time, since every later call on the same key succeeds.
   */
  @Test
  public void aWriteRunUnderTheWindowLockAnswersItsResultAndReleasesTheLock() throws Throwable {
    assertEquals("written", service.runLocked(DRAFT_PAGE.format(), 120L, () -> "written"));
    assertEquals("again", service.runLocked(DRAFT_PAGE.format(), 120L, () -> "again"));

    assertEquals("does not exist: application",
                 assertThrows(ObjectNotFoundException.class,
                              () -> service.runLocked(DRAFT_PAGE.format(), 120L, () -> {
                                throw new ObjectNotFoundException("does not exist: application");
                              }))
                                  .getMessage());
    // Succeeds only because the lock was freed after the supplier threw.
    assertEquals("after", service.runLocked(DRAFT_PAGE.format(), 120L, () -> "after"));
  }

  /**
   * If loading the stored window answers null, apply reports it as not existing and never calls
   * the plugin.
   */
  @Test
  public void aWindowRemovedBeforeItsTurnIsAnsweredAsNotExisting() throws Throwable {
    ApplicationSettingsPlugin links = plugin("Links", false);
    service.addPlugin(links);
    // Overrides the default stub from setUp for this test only.
    when(layoutService.load(any(PersistentApplicationState.class))).thenReturn(null);

    assertEquals("does not exist: application",
                 assertThrows(ObjectNotFoundException.class,
                              () -> service.apply(List.of(context(120L, "content/Links", false)),
                                                  List.of(Map.of("type", "ROW")),
                                                  List.of("20")))
                                                                  .getMessage());
    verify(links, never()).apply(any(), any());
  }

  /**
   * isOwner compares the owner marker with the window id: marker 20 on window 120 is false, and
   * markOwner writes the given keys plus marker 120 through the page writer and updates the
   * context.
   */
  @Test
  public void theOwnerMarkerNamesTheWindowAndIsWrittenWithTheKeysOverTheStoredPreferences() throws Throwable {
    ApplicationSettingsContext window = context(120L, "content/Links", false);
    window.setPreferences(Map.of("name", "live-links", "mcp.settingsOwner", "20"));
    assertFalse(service.isOwner(window));

    service.markOwner(window, Map.of("name", "copy-links"));

    // The helper hides the unchecked cast needed for a captor of a generic list.
    ArgumentCaptor<List<PortletInstancePreference>> written = preferencesCaptor();
    verify(pageLayoutService).updatePageApplicationPreferences(eq(DRAFT_PAGE),
                                                               eq(120L),
                                                               written.capture(),
                                                               eq(USER),
                                                               eq(true));
    Map<String, String> values = new HashMap<>();
    // Flattened into a map so the check does not depend on list order.
    written.getValue().forEach(p -> values.put(p.getName(), p.getValue()));
    assertEquals(Map.of("name", "copy-links", "mcp.settingsOwner", "120"), values);
    assertTrue(service.isOwner(window));
    // The new name replaced the stored live-links in the context's own map.
    assertEquals("copy-links", window.getPreferences().get("name"));
    verify(siteLayoutService, never()).updateSiteApplicationPreferences(any(),
                                                                        anyLong(),
                                                                        any(),
                                                                        any(),
                                                                        anyBoolean());
  }

  /**
   * A site-container context is written through the site writer with the live site key, and only
   * the context's map shows the new value locally.
   */
  @Test
  public void aSiteContainerWindowIsWrittenThroughTheSiteWriter() throws Throwable {
    ApplicationSettingsContext window = context(130L, "app-center/AppCenterMyApplicationsPortlet", true);

    service.updatePreferences(window, Map.of("maxAppsToList", "6"));

    verify(siteLayoutService).updateSiteApplicationPreferences(eq(SITE_KEY),
                                                               eq(130L),
                                                               any(),
                                                               eq(USER),
                                                               eq(true));
    verify(pageLayoutService, never()).updatePageApplicationPreferences(any(),
                                                                        anyLong(),
                                                                        any(),
                                                                        any(),
                                                                        anyBoolean());
    assertEquals("6", window.getPreferences().get("maxAppsToList"));
  }

  /**
   * Null-valued keys are removed at every map depth, including maps inside lists, while null list
   * elements stay so positions are kept; a null input yields an empty map.
   */
  @Test
  public void nullEntriesAreDroppedAtEveryDepthOfTheMaps() {
    Map<String, Object> header = new HashMap<>();
    header.put("en", "Links");
    header.put("fr", null);
    Map<String, Object> link = new HashMap<>();
    link.put("url", "https://links.example");
    link.put("description", null);
    Map<String, Object> settings = new HashMap<>();
    settings.put("header", header);
    settings.put("see_more", null);
    // Arrays.asList keeps the null element that List.of would refuse.
    settings.put("links", Arrays.asList(link, null));

    Map<String, Object> result = service.dropNullEntries(settings);

    assertEquals(Map.of("en", "Links"), result.get("header"));
    assertFalse(result.containsKey("see_more"));
    List<?> links = (List<?>) result.get("links");
    assertEquals(Map.of("url", "https://links.example"), links.get(0));
    // The null element is still at index 1, so indexes into the list keep their meaning.
    assertNull(links.get(1));
    assertEquals(Map.of(), service.dropNullEntries(null));
  }

  /**
   * pathOf records the child index at each level down to the application with the given id; atPath
   * follows those indexes in another tree, so the draft copy is found where the live one was.
   */
  @Test
  public void aWindowIsFoundAtThePlaceItsLiveWindowHeld() {
    Application live = new Application("20");
    Container liveRoot = container(new Container(), container(new Application("19"), live));
    Application copy = new Application("120");
    Container draftRoot = container(new Container(), container(new Application("119"), copy));

    List<Integer> path = service.pathOf(liveRoot, "20");

    // Live tree: root child 1 is a container whose child 1 is application 20, giving [1, 1].
    assertEquals(List.of(1, 1), path);
    assertSame(copy, service.atPath(draftRoot, path));
    assertNull(service.pathOf(liveRoot, "99"));
    // The path runs past a root with a single child, so null.
    assertNull(service.atPath(container(new Container()), path));
    // Index 0 of the draft root is a container, not an application, so null.
    assertNull(service.atPath(draftRoot, List.of(0)));
  }

  /**
   * newContext reads the id from the application, the content id and preferences from the layout
   * service, and the space from the live site's group; a page key makes it a page-container
   * context.
   */
  @Test
  public void aContextCarriesTheStoredPreferencesAndTheSpaceOfTheLiveGroupSite() throws Throwable {
    Application window = new Application("120");
    Portlet portlet = new Portlet();
    portlet.setValue("name", "links-1");
    // The same state object from window.getState() is what newContext must pass to load and getId.
    when(layoutService.load(window.getState())).thenReturn(portlet);
    when(layoutService.getId(window.getState())).thenReturn("content/Links");
    Space space = new Space();
    space.setId("7");
    SiteKey spaceSite = SiteKey.group("/spaces/marketing");
    when(spaceService.getSpaceByGroupId("/spaces/marketing")).thenReturn(space);

    ApplicationSettingsContext context = service.newContext(window,
                                                            DRAFT_PAGE,
                                                            spaceSite,
                                                            spaceSite,
                                                            "group::/spaces/marketing::home",
                                                            true,
                                                            USER);

    assertEquals(120L, context.getApplicationId());
    assertEquals("content/Links", context.getContentId());
    assertEquals(Map.of("name", "links-1"), context.getPreferences());
    assertFalse(context.isSiteContainer());
    assertTrue(context.isDraft());
    // Space id 7 comes from the space found for the group /spaces/marketing.
    assertEquals(7L, context.getSpaceId());
    assertEquals("group::/spaces/marketing::home", context.getPageReference());
    // For a portal site and no page, the space id is 0.
    assertEquals(0L, service.newContext(window, null, SITE_KEY, SITE_KEY, null, false, USER).getSpaceId());
  }

  /**
   * The home page is the first usable page in the navigation tree; system and hidden nodes and
   * their whole subtrees are skipped, and a temporal node counts only inside its publication
   * window.
   */
  @Test
  public void aSiteContainerContextHangsOnTheSiteHomePage() {
    Application window = new Application("120");
    when(layoutService.getId(window.getState())).thenReturn("content/Links");
    NodeContext<NodeContext<Object>> root = node("default", null, DISPLAYED);
    NodeContext<NodeContext<Object>> folder = node("folder", null, DISPLAYED);
    // Publication times are relative to now so the past, future and current windows hold whenever
    // the test runs.
    long now = System.currentTimeMillis();
    // Inside folder: a hidden page, the displayed home_draft_john page and two temporal nodes are
    // all passed over, and scheduled, started a second ago and ending later, is the answer.
    nodes(folder,
          node("hidden", PageKey.parse("portal::test::secret"), HIDDEN),
          node("home_draft_john", PageKey.parse("portal::test::home_draft_john"), DISPLAYED),
          scheduled("past", PageKey.parse("portal::test::past"), now - 2000, now - 1000),
          scheduled("future", PageKey.parse("portal::test::future"), now + 1000, -1),
          scheduled("scheduled", PageKey.parse("portal::test::event"), now - 1000, now + 100000));
    NodeContext<NodeContext<Object>> hiddenGroup = node("hiddenGroup", null, HIDDEN);
    nodes(hiddenGroup, node("unlisted", PageKey.parse("portal::test::unlisted"), DISPLAYED));
    // news is listed after folder yet is not the answer, since folder's pages are searched before
    // it.
    nodes(root,
          node("system", PageKey.parse("portal::test::admin"), SYSTEM),
          hiddenGroup,
          folder,
          node("news", PageKey.parse("portal::test::news"), DISPLAYED));
    when(navigationService.loadNode(SITE_KEY)).thenReturn(root);

    String homePage = service.getSiteHomePageReference(SITE_KEY);
    ApplicationSettingsContext context = service.newContext(window,
                                                            null,
                                                            SiteKey.draft("portal_test_draft_john"),
                                                            SITE_KEY,
                                                            homePage,
                                                            true,
                                                            USER);
    // A null page key makes the context a site container; it keeps the draft site key given and
    // the reference passed in.
    assertEquals("portal::test::event", homePage);
    assertTrue(context.isSiteContainer());
    assertNull(context.getPageKey());
    assertEquals(SiteKey.draft("portal_test_draft_john"), context.getSiteKey());
    assertEquals("portal::test::event", context.getPageReference());
    assertNull(service.newContext(window, null, SITE_KEY, SITE_KEY, null, false, USER).getPageReference());
    assertEquals(DRAFT_PAGE.format(),
                 service.newContext(window, DRAFT_PAGE, SITE_KEY, SITE_KEY, DRAFT_PAGE.format(), true, USER)
                        .getPageReference());
    // newContext does not load navigation itself; only the one home page lookup did.
    verify(navigationService, times(1)).loadNode(SITE_KEY);
  }

  /**
   * With only hidden pages and page-less groups the answer is null, as it is for a missing
   * navigation or a null site key.
   */
  @Test
  public void aSiteHasNoHomePageWhileNoListedItemReferencesAPage() {
    NodeContext<NodeContext<Object>> root = node("default", null, DISPLAYED);
    nodes(root, node("hidden", PageKey.parse("portal::test::secret"), HIDDEN), node("group", null, DISPLAYED));
    when(navigationService.loadNode(SITE_KEY)).thenReturn(root);
    assertNull(service.getSiteHomePageReference(SITE_KEY));
    when(navigationService.loadNode(SITE_KEY)).thenReturn(null);
    assertNull(service.getSiteHomePageReference(SITE_KEY));
    assertNull(service.getSiteHomePageReference(null));
  }

  /**
   * readSettings answers the plugin's read result, and null when the plugin throws, when a
   * page-only plugin meets a site-container context, or when no plugin matches.
   */
  @Test
  public void settingsAreReadThroughThePluginAndAFailedReadAnswersNone() throws Throwable {
    ApplicationSettingsPlugin links = plugin("Links", false);
    service.addPlugin(links);
    ApplicationSettingsContext window = context(20L, "content/Links", false);
    when(links.read(window)).thenReturn(Map.of("type", "CARD"));

    assertEquals(Map.of("type", "CARD"), service.readSettings(window));

    // Re-stubbing with when calls read once more; the earlier answer is simply replaced.
    when(links.read(window)).thenThrow(new IllegalAccessException("not readable"));
    assertNull(service.readSettings(window));
    assertNull(service.readSettings(context(30L, "content/Links", true)));
    assertNull(service.readSettings(context(21L, "content/Image", false)));
  }

  /**
   * Mocks a navigation node that starts as a leaf; stubs are lenient because each test uses only
   * some of them.
   */
  @SuppressWarnings("unchecked")
  private NodeContext<NodeContext<Object>> node(String name, PageKey pageRef, Visibility visibility) {
    NodeContext<NodeContext<Object>> node = mock(NodeContext.class);
    lenient().when(node.getName()).thenReturn(name);
    lenient().when(node.getState())
             .thenReturn(new NodeState.Builder().pageRef(pageRef).visibility(visibility).build());
    // Zero children until nodes() attaches some.
    lenient().when(node.getNodeCount()).thenReturn(0);
    return node;
  }

  /**
   * A temporal node with publication start and end; its state stub replaces the one set by node().
   */
  private NodeContext<NodeContext<Object>> scheduled(String name, PageKey pageRef, long start, long end) {
    NodeContext<NodeContext<Object>> node = node(name, pageRef, TEMPORAL);
    lenient().when(node.getState())
             .thenReturn(new NodeState.Builder().pageRef(pageRef)
                                                .visibility(TEMPORAL)
                                                .startPublicationTime(start)
                                                .endPublicationTime(end)
                                                .build());
    return node;
  }

  /**
   * Gives the parent a child count and answers each index with the matching child.
   */
  @SafeVarargs
  @SuppressWarnings({ "unchecked", "rawtypes" })
  private void nodes(NodeContext<NodeContext<Object>> parent, NodeContext<NodeContext<Object>>... children) {
    lenient().when(parent.getNodeCount()).thenReturn(children.length);
    for (int i = 0; i < children.length; i++) {
      // raw type: the mocked children are typed deeper than the parent's declared child type
      lenient().when((NodeContext) parent.get(i)).thenReturn(children[i]);
    }
  }

  /**
   * Plugin mocks are plain Mockito mocks, new in each test, and lenient so unused stubs are not
   * reported.
   */
  private ApplicationSettingsPlugin plugin(String portletName, boolean siteContainers) {
    ApplicationSettingsPlugin plugin = mock(ApplicationSettingsPlugin.class, withSettings().strictness(LENIENT));
    when(plugin.getPortletName()).thenReturn(portletName);
    when(plugin.isConfigurableInSiteContainer()).thenReturn(siteContainers);
    return plugin;
  }

  /**
   * Argument order: id, content id, preferences, site-container flag, draft flag, page key, site
   * key, page reference, space id, user; a site-container context has no page key or reference,
   * and every context is a draft with space 0.
   */
  private ApplicationSettingsContext context(long applicationId, String contentId, boolean siteContainer) {
    return new ApplicationSettingsContext(applicationId,
                                          contentId,
                                          new HashMap<>(),
                                          siteContainer,
                                          true,
                                          siteContainer ? null : DRAFT_PAGE,
                                          SITE_KEY,
                                          siteContainer ? null : "portal::test::home",
                                          0L,
                                          USER);
  }

  /**
   * Children go into a mutable ArrayList rather than the fixed list from List.of.
   */
  private Container container(ModelObject... children) {
    Container container = new Container();
    container.setChildren(new ArrayList<>(List.of(children)));
    return container;
  }

  /**
   * forClass yields a raw List captor, cast to the element type the page writer takes.
   */
  @SuppressWarnings({ "unchecked", "rawtypes", "CastCanBeRemovedNarrowingVariableType" })
  private ArgumentCaptor<List<PortletInstancePreference>> preferencesCaptor() {
    return ArgumentCaptor.forClass(List.class);
  }

}
