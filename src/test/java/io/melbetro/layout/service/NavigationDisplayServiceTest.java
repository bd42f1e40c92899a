/*
 * Unit tests for NavigationDisplayService.updateNavigationDisplay, run against Mockito mocks of
 * the navigation configuration service, the resource bundle service and the layout ACL service.
 * Most tests call administrator() to grant access and provide English labels, and stored() to stub
 * the single read of the two-part configuration. They then call the update and take the one
 * written configuration through submitted(). That result is compared with a fresh stored(false)
 * copy, so only the intended fields may differ. The tests fix the exact refusal messages,
 * partial-merge rules, how topbar applications are matched, sidebar mode validation, and that the
 * returned description comes from a second read.
 */
package io.melbetro.layout.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyBoolean;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.doThrow;
import static org.mockito.Mockito.lenient;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import io.melbetro.layout.model.NavigationDisplayDescription;
import io.melbetro.layout.model.SidebarDisplayOptions;
import io.melbetro.layout.model.TopbarApplicationOption;
import io.melbetro.layout.model.TopbarDisplayOptions;
import io.melbetro.portal.navigation.constant.SidebarItemType;
import io.melbetro.portal.navigation.constant.SidebarMode;
import io.melbetro.portal.navigation.model.NavigationConfiguration;
import io.melbetro.portal.navigation.model.SidebarConfiguration;
import io.melbetro.portal.navigation.model.SidebarItem;
import io.melbetro.portal.navigation.model.TopbarApplication;
import io.melbetro.portal.navigation.model.TopbarConfiguration;
import io.melbetro.portal.navigation.service.NavigationConfigurationService;

import java.util.ArrayList;
import java.util.List;
import java.util.ListResourceBundle;
import java.util.Locale;
import java.util.ResourceBundle;

import org.exoplatform.commons.exception.ObjectNotFoundException;
import org.exoplatform.services.resources.ResourceBundleService;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.mockito.ArgumentCaptor;
import org.mockito.InjectMocks;
import org.mockito.Mock;
import org.mockito.junit.jupiter.MockitoExtension;

/**
 * MockitoExtension uses strict stubs by default, so a stub that a test never uses fails that test;
 * this is why the bundle stub in administrator() is lenient.
 */
@ExtendWith(MockitoExtension.class)
public class NavigationDisplayServiceTest {

  /**
   * The only caller name; the ACL stub in administrator() is keyed on it, so any other user would
   * get Mockito's default false.
   */
  private static final String               USER       = "john";

  /**
   * A non-null topbar with every field null: it passes the "both parts omitted" check but changes
   * nothing, so tests can reach the read or the write with no edit.
   */
  private static final TopbarDisplayOptions NO_TOPBAR  = new TopbarDisplayOptions(null,
                                                                                  null,
                                                                                  null,
                                                                                  null);

  @Mock
  private NavigationConfigurationService    navigationConfigurationService;

  @Mock
  private ResourceBundleService             resourceBundleService;

  @Mock
  private LayoutAclService                  aclService;

  /**
   * Mockito builds the service from the three mocks above, so each collaborator the service
   * touches is one of these fields.
   */
  @InjectMocks
  private NavigationDisplayService          service;

  @Test
  public void nonAdministratorIsRefusedBeforeAnyRead() {
    // administrator() is not called here, so no bundle is stubbed; a lookup would get the mock's
    // default null.
    when(aclService.isAdministrator(USER)).thenReturn(false);

    IllegalAccessException refusal = assertThrows(IllegalAccessException.class,
                                                  () -> service.updateNavigationDisplay(NO_TOPBAR,
                                                                                        null,
                                                                                        USER,
                                                                                        Locale.ENGLISH));
    assertEquals("not allowed: administrators only", refusal.getMessage());
    // The never-called read shows the ACL check runs before the configuration is fetched.
    verify(navigationConfigurationService, never()).getConfiguration();
    verify(navigationConfigurationService, never()).updateConfiguration(any());
  }

  @Test
  public void bothPartsOmittedIsRefusedAndMissingConfigurationNotFound() {
    administrator();
    // "value is not accepted for X" always names the property, never the verb.
    assertEquals("value is not accepted for topbar and sidebar",
                 assertThrows(IllegalArgumentException.class,
                              () -> service.updateNavigationDisplay(null, null, USER, Locale.ENGLISH)).getMessage());
    // The stored configuration being absent is a missing resource: "does not
    // exist".
    when(navigationConfigurationService.getConfiguration()).thenReturn(null);
    // NO_TOPBAR is passed so the both-null check passes and the missing stored configuration is
    // reached.
    assertEquals("does not exist: navigation configuration",
                 assertThrows(ObjectNotFoundException.class,
                              () -> service.updateNavigationDisplay(NO_TOPBAR, null, USER, Locale.ENGLISH)).getMessage());
    // Neither refusal may write anything.
    verify(navigationConfigurationService, never()).updateConfiguration(any());
  }

  @Test
  public void failedSaveIsAnsweredAsTheDisplayNotSavedWithoutItsText() {
    administrator();
    stored();
    doThrow(new IllegalStateException("Could not write /var/settings")).when(navigationConfigurationService)
                                                                       .updateConfiguration(any());
    // An accepted input whose save fails: "could not be saved: <resource>".
    // The cause's own wording never reaches the message.
    IllegalStateException failure = assertThrows(IllegalStateException.class,
                                                 () -> service.updateNavigationDisplay(new TopbarDisplayOptions(null,
                                                                                                                false,
                                                                                                                null,
                                                                                                                null),
                                                                                       null,
                                                                                       USER,
                                                                                       Locale.ENGLISH));
    assertEquals("could not be saved: navigation display", failure.getMessage());
  }

  @Test
  public void topbarChangeKeepsTheSidebarAndReadsTheStoredConfigurationOnly() throws Exception {
    administrator();
    stored();

    service.updateNavigationDisplay(new TopbarDisplayOptions(null, false, null, null), null, USER, Locale.ENGLISH);

    // submitted() verifies exactly one write, so the test also proves the service saves once.
    NavigationConfiguration submitted = submitted();
    // The sidebar the user never sent keeps EVERY stored value — the rendered
    // navigation is never consulted.
    assertEquals(stored(false).getSidebar(), submitted.getSidebar());
    // The topbar takes what was submitted and keeps the stored values of the
    // omitted fields.
    assertTrue(submitted.getTopbar().isDisplayCompanyName());
    // Stored topbar is (true, true, false): company name and mobile logo keep their stored true
    // and false, and only the site name takes the submitted false.
    assertFalse(submitted.getTopbar().isDisplaySiteName());
    assertFalse(submitted.getTopbar().isDisplayMobileCompanyLogo());
    assertEquals(stored(false).getTopbar().getApplications(), submitted.getTopbar().getApplications());

    // The three-argument getConfiguration overload is never used; the merge starts only from the
    // no-argument read.
    verify(navigationConfigurationService, never()).getConfiguration(any(), any(), anyBoolean());
  }

  @Test
  public void sidebarChangeKeepsTheTopbarAndTheItems() throws Exception {
    administrator();
    stored();

    service.updateNavigationDisplay(null,
                                    new SidebarDisplayOptions(true, List.of("icon", "sticky", "icon"), "Sticky"),
                                    USER,
                                    Locale.ENGLISH);

    NavigationConfiguration submitted = submitted();
    // The topbar the user never sent keeps EVERY stored value.
    assertEquals(stored(false).getTopbar(), submitted.getTopbar());
    assertTrue(submitted.getSidebar().isAllowUserCustomHome());
    assertEquals(List.of(SidebarMode.ICON, SidebarMode.STICKY), submitted.getSidebar().getAllowedModes());
    assertEquals(SidebarMode.STICKY, submitted.getSidebar().getDefaultMode());
    // The sidebar items are not part of SidebarDisplayOptions and must pass through unchanged.
    assertEquals(stored(false).getSidebar().getItems(), submitted.getSidebar().getItems());
  }

  @Test
  public void applicationsAreMergedByIdentifier() throws Exception {
    administrator();
    stored();

    // " notifications " is sent padded: the reference is the trimmed value.
    service.updateNavigationDisplay(new TopbarDisplayOptions(null,
                                                             null,
                                                             null,
                                                             List.of(new TopbarApplicationOption(" notifications ",
                                                                                                 null,
                                                                                                 false,
                                                                                                 null))),
                                    null,
                                    USER,
                                    Locale.ENGLISH);

    // Option arguments are (id, name, enabled, mobile), so here only enabled=false is sent for the
    // trimmed id "notifications".
    List<TopbarApplication> applications = submitted().getTopbar().getApplications();
    // A changed application keeps its position; the others are untouched.
    assertEquals(List.of("search", "notifications"), applications.stream().map(TopbarApplication::getId).toList());
    assertTrue(applications.get(0).isEnabled());
    // "search" was not referenced and keeps its stored enabled=true, mobile=false.
    assertFalse(applications.get(0).isMobile());
    // An applied enabled applies, an omitted mobile keeps the stored state.
    assertFalse(applications.get(1).isEnabled());
    assertTrue(applications.get(1).isMobile());
    // The stored name is kept.
    assertEquals("generalSettings.notifications.name", applications.get(1).getName());
  }

  @Test
  public void applicationsAreNamedByNameWhenNoIdentifierIsGiven() throws Exception {
    administrator();
    // Two stored applications share a name: a name must never be able to
    // silently touch several applications.
    NavigationConfiguration read = stored();
    // "search-2" reuses the key of "search", so both resolve to the label "Search" in the bundle
    // from administrator().
    read.getTopbar().getApplications().add(application("search-2",
                                                       "generalSettings.search.name",
                                                       true,
                                                       false));

    // The display label ("Notification", any case, padded) names the
    // application.
    service.updateNavigationDisplay(new TopbarDisplayOptions(null,
                                                             null,
                                                             null,
                                                             List.of(new TopbarApplicationOption(null,
                                                                                                 " NOTIFICATION ",
                                                                                                 null,
                                                                                                 false))),
                                    null,
                                    USER,
                                    Locale.ENGLISH);

    // The option sent above had a null enabled and mobile=false; matching " NOTIFICATION " against
    // the label "Notification" ignores case and padding.
    List<TopbarApplication> applications = submitted().getTopbar().getApplications();
    assertEquals(List.of("search", "notifications", "search-2"),
                 applications.stream().map(TopbarApplication::getId).toList());
    // The matched application is merged like an identifier match.
    assertTrue(applications.get(1).isEnabled());
    assertFalse(applications.get(1).isMobile());

    // A name matching several applications names no specific one: refusal,
    // nothing written.
    TopbarDisplayOptions ambiguous = new TopbarDisplayOptions(null,
                                                              null,
                                                              null,
                                                              List.of(new TopbarApplicationOption(null,
                                                                                                  "search",
                                                                                                  false,
                                                                                                  null)));
    // "search" equals the label "Search" of both "search" and "search-2", so the reference is
    // ambiguous and is refused as invalid input.
    assertEquals("value is not accepted for applications",
                 assertThrows(IllegalArgumentException.class,
                              () -> service.updateNavigationDisplay(ambiguous, null, USER, Locale.ENGLISH)).getMessage());

    // A name matched by no application is the missing-resource path.
    TopbarDisplayOptions unknown = new TopbarDisplayOptions(null,
                                                            null,
                                                            null,
                                                            List.of(new TopbarApplicationOption(null,
                                                                                                "Chat",
                                                                                                false,
                                                                                                null)));
    // "Chat" matches no stored key or resolved label, so this is treated as a missing resource and
    // not as bad input.
    assertEquals("does not exist: application",
                 assertThrows(ObjectNotFoundException.class,
                              () -> service.updateNavigationDisplay(unknown, null, USER, Locale.ENGLISH)).getMessage());

    // The stored key names the application too.
    TopbarDisplayOptions byKey = new TopbarDisplayOptions(null,
                                                          null,
                                                          null,
                                                          List.of(new TopbarApplicationOption(null,
                                                                                              "generalSettings.notifications.name",
                                                                                              null,
                                                                                              true)));
    // A match on the raw stored key sets mobile=true on "notifications"; this is the second
    // successful write.
    service.updateNavigationDisplay(byKey, null, USER, Locale.ENGLISH);

    // Without a bundle, or when resolving it fails, a display label matches
    // nothing.
    TopbarDisplayOptions noBundle = new TopbarDisplayOptions(null,
                                                             null,
                                                             null,
                                                             List.of(new TopbarApplicationOption(null,
                                                                                                 "Notification",
                                                                                                 null,
                                                                                                 true)));
    // This stub replaces the lenient one from administrator() for the rest of the test, so only
    // stored keys can still match.
    when(resourceBundleService.getResourceBundle(any(String[].class), eq(Locale.ENGLISH))).thenReturn(null);
    assertEquals("does not exist: application",
                 assertThrows(ObjectNotFoundException.class,
                              () -> service.updateNavigationDisplay(noBundle, null, USER, Locale.ENGLISH)).getMessage());
    when(resourceBundleService.getResourceBundle(any(String[].class), eq(Locale.ENGLISH)))
                                                                                       .thenThrow(new IllegalStateException("no container"));
    assertEquals("does not exist: application",
                 assertThrows(ObjectNotFoundException.class,
                              () -> service.updateNavigationDisplay(noBundle, null, USER, Locale.ENGLISH)).getMessage());

    // The identifier wins when both are given.
    TopbarDisplayOptions idWins = new TopbarDisplayOptions(null,
                                                           null,
                                                           null,
                                                           List.of(new TopbarApplicationOption("search-2",
                                                                                               "Chat",
                                                                                               false,
                                                                                               null)));
    // The id "search-2" is used and the unmatched name "Chat" is ignored; this is the third
    // successful write.
    service.updateNavigationDisplay(idWins, null, USER, Locale.ENGLISH);

    // submitted() cannot be used here because it verifies a single call; this captor collects the
    // writes by label, by key and by id, in that order.
    ArgumentCaptor<NavigationConfiguration> captor = ArgumentCaptor.forClass(NavigationConfiguration.class);
    verify(navigationConfigurationService, times(3)).updateConfiguration(captor.capture());
    // Index 2 of the third write is "search-2", now disabled, while "search" at index 0 stays
    // enabled even though it shares that label.
    assertFalse(captor.getAllValues().get(2).getTopbar().getApplications().get(2).isEnabled());
    assertTrue(captor.getAllValues().get(2).getTopbar().getApplications().get(0).isEnabled());
    // "notifications" has mobile=true at this point, the value the byKey write set.
    assertTrue(captor.getAllValues().get(2).getTopbar().getApplications().get(1).isMobile());
  }

  @Test
  public void unknownOrBlankApplicationIsRefusedAndTheReadCopyLeftUntouched() {
    administrator();
    NavigationConfiguration read = stored();

    // The second entry matches nothing: refusal, and the first change never
    // leaves the read copy because nothing is written at all.
    TopbarDisplayOptions topbar = new TopbarDisplayOptions(null,
                                                           null,
                                                           null,
                                                           List.of(new TopbarApplicationOption("search", null, false, null),
                                                                   new TopbarApplicationOption("missing",
                                                                                               null,
                                                                                               true,
                                                                                               null)));
    // Referencing something that does not exist: the missing-resource path.
    assertEquals("does not exist: application",
                 assertThrows(ObjectNotFoundException.class,
                              () -> service.updateNavigationDisplay(topbar, null, USER, Locale.ENGLISH)).getMessage());
    // The first option would disable "search"; since the read object still shows it enabled, no
    // option is applied to the read copy until every option has been checked.
    assertTrue(read.getTopbar().getApplications().get(0).isEnabled());

    // An id of only whitespace, with no name, names no application and is refused as invalid
    // input, not as not found.
    TopbarDisplayOptions blank = new TopbarDisplayOptions(null,
                                                          null,
                                                          null,
                                                          List.of(new TopbarApplicationOption(" ", null, false, null)));
    assertEquals("value is not accepted for applications",
                 assertThrows(IllegalArgumentException.class,
                              () -> service.updateNavigationDisplay(blank, null, USER, Locale.ENGLISH)).getMessage());

    verify(navigationConfigurationService, never()).updateConfiguration(any());
  }

  @Test
  public void defaultModeMustBeAnAllowedMode() {
    administrator();
    // refusal() never writes, so the same stubbed read object is returned by every call and can be
    // edited in place between the checks below.
    NavigationConfiguration read = stored();
    // A default_mode outside the (submitted or stored) allowed_modes is
    // refused, naming the property.
    assertEquals("value is not accepted for allowed_modes",
                 refusal(new SidebarDisplayOptions(null, List.of("icon"), null)));
    // The stored default is HIDDEN. Submitting allowed modes ["icon"] alone makes that stored
    // default stale, so the previous call is refused under allowed_modes; here the default is sent
    // explicitly, so the refusal names default_mode.
    assertEquals("value is not accepted for default_mode",
                 refusal(new SidebarDisplayOptions(null, List.of("icon"), "hidden")));
    // Against the STORED allowed_modes alone when none is submitted.
    read.getSidebar().setAllowedModes(new ArrayList<>(List.of(SidebarMode.HIDDEN, SidebarMode.ICON)));
    // With stored allowed modes now [HIDDEN, ICON], "sticky" is refused even though the sidebar
    // part carries no allowed modes.
    assertEquals("value is not accepted for default_mode", refusal(new SidebarDisplayOptions(null, null, "sticky")));
    // A submitted empty set names the collection property, never the scalar
    // it makes stale; an unknown mode in the set names the property too.
    assertEquals("value is not accepted for allowed_modes", refusal(new SidebarDisplayOptions(null, List.of(), null)));
    assertEquals("value is not accepted for allowed_modes",
                 refusal(new SidebarDisplayOptions(null, List.of("hidden", "floating"), null)));
    // An unknown mode for default_mode names the default_mode property.
    assertEquals("value is not accepted for default_mode", refusal(new SidebarDisplayOptions(null, null, "floating")));
    // None of the six refusals may save anything.
    verify(navigationConfigurationService, never()).updateConfiguration(any());
  }

  @Test
  public void nullNestedFieldsLeaveEveryStoredValue() throws Exception {
    administrator();
    stored();

    // Both parts given, but every field inside them omitted: the whole storage
    // is untouched — no default is ever forced.
    service.updateNavigationDisplay(NO_TOPBAR, new SidebarDisplayOptions(null, null, null), USER, Locale.ENGLISH);

    // Exactly one write occurs even though every field is null, and it equals a fresh stored copy
    // in both parts.
    NavigationConfiguration submitted = submitted();
    assertEquals(stored(false).getTopbar(), submitted.getTopbar());
    assertEquals(stored(false).getSidebar(), submitted.getSidebar());
  }

  @Test
  public void describesTheStoredStateAfterTheWrite() throws Exception {
    administrator();
    // Two separate copies are built, and neither is stubbed through stored(), so the consecutive
    // stub below controls both reads.
    NavigationConfiguration before = stored(false);
    NavigationConfiguration after = stored(false);
    after.getTopbar().setDisplaySiteName(false);
    // "after" has values the submitted call never asked for, such as the sidebar modes, so
    // matching them proves the result comes from the second read and not from the merged input.
    after.getSidebar().setAllowedModes(List.of(SidebarMode.ICON, SidebarMode.STICKY));
    after.getSidebar().setDefaultMode(SidebarMode.ICON);
    // Read before the write, then after it: the answer is built from the
    // second read.
    when(navigationConfigurationService.getConfiguration()).thenReturn(before, after);

    NavigationDisplayDescription result =
                                        service.updateNavigationDisplay(new TopbarDisplayOptions(null, false, null, null),
                                                                        null,
                                                                        USER,
                                                                        Locale.ENGLISH);

    // Each application in the result has its id, its English label resolved from the bundle
    // ("Search", "Notification"), and its stored enabled and mobile flags; the modes come back as
    // lower-case strings.
    assertEquals(new NavigationDisplayDescription(new TopbarDisplayOptions(true,
                                                                           false,
                                                                           false,
                                                                           List.of(new TopbarApplicationOption("search",
                                                                                                               "Search",
                                                                                                               true,
                                                                                                               false),
                                                                                   new TopbarApplicationOption("notifications",
                                                                                                               "Notification",
                                                                                                               true,
                                                                                                               true))),
                                                  new SidebarDisplayOptions(false,
                                                                            List.of("icon", "sticky"),
                                                                            "icon")),
                 result);
  }

  /**
   * Submits the sidebar alone and returns the message of the expected
   * refusal.
   */
  private String refusal(SidebarDisplayOptions sidebar) {
    // Sends only the sidebar part, so every refusal here comes from sidebar or mode validation.
    return assertThrows(IllegalArgumentException.class,
                        () -> service.updateNavigationDisplay(null, sidebar, USER, Locale.ENGLISH)).getMessage();
  }

  /**
   * An administrator always has the resource bundle: the display labels of
   * the stored application keys.
   */
  private void administrator() {
    // This stub is strict, which is fine because every test that calls this method reaches the ACL
    // check.
    when(aclService.isAdministrator(USER)).thenReturn(true);
    // The bundle maps the two stored application keys to the labels the matching tests use,
    // "Search" and "Notification".
    ResourceBundle bundle = new ListResourceBundle() {
      @Override
      protected Object[][] getContents() {
        return new Object[][] { { "generalSettings.search.name", "Search" },
                                { "generalSettings.notifications.name", "Notification" } };
      }
    };
    // Lenient: a few rejected paths (ACL forbidden, invalid input) never reach
    // the bundle resolution. The bundle is only answered for English.
    lenient().when(resourceBundleService.getResourceBundle(any(String[].class), eq(Locale.ENGLISH))).thenReturn(bundle);
  }

  private NavigationConfiguration stored() {
    // Builds the configuration and also stubs it as the result of the no-argument read.
    return stored(true);
  }

  /**
   * @param  forRead whether the configuration is stubbed as the navigation
   *                   configuration service's read
   * @return         the stored two-part configuration
   */
  private NavigationConfiguration stored(boolean forRead) {
    TopbarConfiguration topbar = new TopbarConfiguration(true,
                                                         true,
                                                         false,
                                                         new ArrayList<>(List.of(application("search",
                                                                                             "generalSettings.search.name",
                                                                                             true,
                                                                                             false),
                                                                                 application("notifications",
                                                                                             "generalSettings.notifications.name",
                                                                                             true,
                                                                                             true))));
    SidebarItem item = new SidebarItem(SidebarItemType.SITE);
    item.setName("home");
    // Not shared with any other call: allowUserCustomHome false, default mode HIDDEN, allowed
    // modes HIDDEN, ICON and STICKY, and one SITE item; the lists are mutable so the tests can
    // replace or add entries.
    SidebarConfiguration sidebar = new SidebarConfiguration(false,
                                                            SidebarMode.HIDDEN,
                                                            null,
                                                            new ArrayList<>(List.of(SidebarMode.HIDDEN,
                                                                                    SidebarMode.ICON,
                                                                                    SidebarMode.STICKY)),
                                                            new ArrayList<>(List.of(item)));
    NavigationConfiguration configuration = new NavigationConfiguration(topbar, sidebar);
    // Only the first stored() call in a test should stub the read; later stored(false) calls give
    // independent copies to compare against.
    if (forRead) {
      // A later stored() call in the same test would replace this stub, so each test calls it at
      // most once.
      when(navigationConfigurationService.getConfiguration()).thenReturn(configuration);
    }
    return configuration;
  }

  /**
   * The name argument is a bundle key such as "generalSettings.search.name", not a display label.
   */
  private TopbarApplication application(String id, String name, boolean enabled, boolean mobile) {
    TopbarApplication application = new TopbarApplication();
    application.setId(id);
    application.setName(name);
    application.setEnabled(enabled);
    application.setMobile(mobile);
    return application;
  }

  private NavigationConfiguration submitted() {
    ArgumentCaptor<NavigationConfiguration> captor = ArgumentCaptor.forClass(NavigationConfiguration.class);
    // The verify default is exactly one call, so this helper also fails if the service wrote more
    // than once or not at all.
    verify(navigationConfigurationService).updateConfiguration(captor.capture());
    return captor.getValue();
  }

}
