/*
 * Starts a Spring context holding only BrandingMcpTool under the mcp-server profile, with both
 * services replaced by Mockito beans. Each test stubs a service call keyed on the user id john
 * and, for navigation, a locale. It then invokes the tool through asUser, which statically mocks
 * the current ConversationState, and optionally the user locale, only for that call. The tests
 * check that part names are parsed, that service results come back as returned and that service
 * exceptions surface with their original type and message.
 */
package io.melbetro.layout.mcp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.mockito.Mockito.lenient;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.mockStatic;
import static org.mockito.Mockito.verifyNoInteractions;
import static org.mockito.Mockito.when;

import io.melbetro.layout.constant.ThemePart;
import io.melbetro.layout.mcp.model.ThemeDescription;
import io.melbetro.layout.model.NavigationDisplayDescription;
import io.melbetro.layout.model.SidebarDisplayOptions;
import io.melbetro.layout.model.TopbarDisplayOptions;
import io.melbetro.layout.service.NavigationDisplayService;
import io.melbetro.layout.service.ThemeUpdateService;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Callable;

import org.exoplatform.commons.exception.ObjectNotFoundException;
import org.exoplatform.portal.localization.LocaleContextInfoUtils;
import org.exoplatform.services.security.ConversationState;
import org.exoplatform.services.security.Identity;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.mockito.MockedStatic;
import org.mockito.junit.jupiter.MockitoExtension;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.context.ActiveProfiles;
import org.springframework.test.context.bean.override.mockito.MockitoBean;

/**
 * The tool resolves the calling user and maps tool parameters onto the service
 * call -- including parsing the part, which is verified to refuse values outside
 * the accepted vocabulary before ever reaching the service. The services are
 * mocks here.
 */
@SpringBootTest(classes = BrandingMcpTool.class)
@ActiveProfiles("mcp-server")
@ExtendWith(MockitoExtension.class)
public class BrandingMcpToolTest {

  /**
   * Service stubs match only this id, so a tool call is answered only if it passes the id taken
   * from the current conversation state.
   */
  private static final String             USER = "john";

  @MockitoBean
  private ThemeUpdateService               themeUpdateService;

  @MockitoBean
  private NavigationDisplayService         navigationDisplayService;

  @Autowired
  private BrandingMcpTool                  tool;

  /**
   * Recreated before every test and seen by the tool only while asUser holds the static mock.
   */
  private ConversationState                conversationState;

  @BeforeEach
  public void setUp() {
    Identity identity = mock(Identity.class);
    // Lenient because tests that refuse the part early never read the identity, and strict
    // stubbing would otherwise fail them for unused stubs.
    lenient().when(identity.getUserId()).thenReturn(USER);
    conversationState = mock(ConversationState.class);
    lenient().when(conversationState.getIdentity()).thenReturn(identity);
  }

  @Test
  public void updateThemeParsesThePartAndActsAsTheCurrentUser() throws Exception {
    Map<String, String> options = Map.of("primaryColor", "#123456");
    List<String> reset = List.of("secondaryColor");
    // The stored map differs from the options sent, which shows the tool returns what the service
    // reports rather than echoing its input.
    Map<String, String> stored = Map.of("primaryColor", "#123456", "tertiaryColor", "#e25d5d");
    // The lowercase-insensitive label "Colors" must arrive at the service as ThemePart.COLORS for
    // this stub to answer.
    when(themeUpdateService.updateTheme(ThemePart.COLORS, options, reset, USER)).thenReturn(stored);

    assertEquals(new ThemeDescription(ThemePart.COLORS, stored),
                 asUser(() -> tool.updateTheme("Colors", options, reset)));
  }

  @Test
  public void partOutsideTheVocabularyIsRefusedBeforeTheService() {
    // "logo" and null both fail parsing with the same message.
    assertEquals("value is not accepted for part",
                 assertThrows(IllegalArgumentException.class,
                              () -> asUser(() -> tool.updateTheme("logo", Map.<String, String> of(), null))).getMessage());
    assertEquals("value is not accepted for part",
                 assertThrows(IllegalArgumentException.class,
                              () -> asUser(() -> tool.updateTheme(null, Map.<String, String> of(), null))).getMessage());
    // No interaction proves the part is parsed before any service call is made.
    verifyNoInteractions(themeUpdateService);
  }

  @Test
  public void updateNavigationDisplayActsAsTheCurrentUser() throws Exception {
    TopbarDisplayOptions topbar = new TopbarDisplayOptions(true, null, null, null);
    SidebarDisplayOptions sidebar = new SidebarDisplayOptions(null, List.of("icon"), "icon");
    NavigationDisplayDescription stored = new NavigationDisplayDescription(topbar, sidebar);
    // Locale.FRENCH reaches this stub only through the user locale lookup mocked in asUser, so the
    // tool must resolve the locale for the current user.
    when(navigationDisplayService.updateNavigationDisplay(topbar, sidebar, USER, Locale.FRENCH)).thenReturn(stored);

    assertEquals(stored, asUser(Locale.FRENCH, () -> tool.updateNavigationDisplay(topbar, sidebar)));
  }

  @Test
  public void serviceRefusalsPassUnchanged() throws Exception {
    // Null options and reset lists are passed through as null, and "font" maps to ThemePart.FONT.
    when(themeUpdateService.updateTheme(ThemePart.FONT, null, null, USER))
                                                                          .thenThrow(new IllegalAccessException("not allowed: administrators only"));
    when(navigationDisplayService.updateNavigationDisplay(null, null, USER, Locale.ENGLISH))
                                                                                            .thenThrow(new ObjectNotFoundException("does not exist: navigation configuration"));

    // The checked exception thrown by the stub must reach the caller as the same type, not
    // wrapped.
    assertEquals("not allowed: administrators only",
                 assertThrows(IllegalAccessException.class, () -> asUser(() -> tool.updateTheme("font", null, null))).getMessage());
    assertEquals("does not exist: navigation configuration",
                 assertThrows(ObjectNotFoundException.class,
                              () -> asUser(Locale.ENGLISH, () -> tool.updateNavigationDisplay(null, null))).getMessage());
  }

  /**
   * Runs the call with the mocked conversation state as the current one,
   * rethrowing whatever it throws unchanged.
   */
  private <T> T asUser(Callable<T> call) {
    // The static mock applies only to the current thread and ends when the try block closes, so
    // only the call itself sees the mocked state.
    try (MockedStatic<ConversationState> conversation = mockStatic(ConversationState.class)) {
      conversation.when(ConversationState::getCurrent).thenReturn(conversationState);
      return call.call();
    } catch (Throwable ex) {
      // Checked exceptions from the call are rethrown as they are, so assertThrows sees the
      // service's original exception type.
      throw rethrow(ex);
    }
  }

  private <T> T asUser(Locale locale, Callable<T> call) {
    // The locale mock only answers for USER; any other id gets the mock default of null.
    try (MockedStatic<LocaleContextInfoUtils> locales = mockStatic(LocaleContextInfoUtils.class)) {
      locales.when(() -> LocaleContextInfoUtils.getUserLocale(USER)).thenReturn(locale);
      // Nesting keeps both static mocks active during the call, the locale mock outside the
      // conversation mock.
      return asUser(call);
    } catch (Throwable ex) {
      throw rethrow(ex);
    }
  }

  /**
   * At each call site T is inferred as RuntimeException, so callers need no throws clause; the
   * erased cast lets any Throwable through unchanged, and the return type lets callers write throw
   * rethrow(ex) to end a method.
   */
  private static <T extends Throwable> RuntimeException rethrow(Throwable ex) throws T {
    throw (T) ex;
  }

}
