/*
 * Exercises how ApplicationCodeService hands code reads and application creation to registered
 * ApplicationCodePlugin mocks, each identified only by its portlet name. The tests expect a plugin
 * named "WidgetPortlet" to answer for the content id "ide/WidgetPortlet" but not for
 * "content/Links". Every exception a plugin throws on read is expected to come back as a null
 * answer. A later plugin with the same name replaces an earlier one. newApplication matches only
 * the exact content id a plugin offers, skipping plugins that offer nothing, offer a blank id or
 * fail.
 */
package io.melbetro.layout.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.Mockito.doThrow;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import io.melbetro.layout.model.ApplicationCode;
import io.melbetro.layout.model.ApplicationSettingsContext;
import io.melbetro.layout.model.PortletInstance;
import io.melbetro.layout.plugin.ApplicationCodePlugin;

import org.exoplatform.commons.exception.ObjectNotFoundException;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.mockito.junit.jupiter.MockitoExtension;

import lombok.SneakyThrows;

@ExtendWith(MockitoExtension.class)
public class ApplicationCodeServiceTest {

  private static final String       WIDGET = "ide/WidgetPortlet";

  /**
   * A fresh service per test method, since JUnit Jupiter creates a new test instance for each test
   * by default, so plugins added in one test never reach another.
   */
  private ApplicationCodeService service  = new ApplicationCodeService();

  @Test
  @SneakyThrows
  public void aPortletWithoutAPluginHasNoCodeAndNoRead() {
    ApplicationSettingsContext context = new ApplicationSettingsContext();

    // With no plugin registered, a content id, a bare portlet name and null all answer false
    // rather than throwing, and read returns null instead of failing.
    assertFalse(service.hasPlugin(WIDGET));
    assertFalse(service.hasPlugin(null));
    assertFalse(service.hasPlugin("WidgetPortlet"));
    assertNull(service.read(WIDGET, context));
  }

  @Test
  @SneakyThrows
  public void thePluginOfThePortletReadsTheCodeForTheContext() {
    ApplicationCodePlugin   plugin  = plugin("WidgetPortlet");
    ApplicationSettingsContext            context = new ApplicationSettingsContext();
    ApplicationCode    code    = new ApplicationCode("<b/>", "b{}", "c()");

    // The stub answers only for an argument equal to this context, and the verify below checks
    // that the service delegated the read with it.
    when(plugin.read(context)).thenReturn(code);

    service.addPlugin(plugin);

    assertTrue(service.hasPlugin(WIDGET));
    assertFalse(service.hasPlugin("content/Links"));
    assertEquals(code, service.read(WIDGET, context));
    // A content id with no registered plugin yields null, and the verify that follows counts only
    // the one delegated read.
    assertNull(service.read("content/Links", context));
    verify(plugin).read(context);

    // Removal goes by the bare portlet name, not the content id, yet afterwards the content id no
    // longer resolves either.
    service.removePlugin("WidgetPortlet");

    assertFalse(service.hasPlugin(WIDGET));
  }

  @SuppressWarnings("unchecked")
  @Test
  @SneakyThrows
  public void aPluginThatRefusesOrFailsAnswersNoCode() {
    ApplicationCodePlugin plugin  = plugin("WidgetPortlet");
    ApplicationSettingsContext           context = new ApplicationSettingsContext();

    // Each doThrow below restubs the same call, so each read sees only the latest exception;
    // checked failures such as IllegalAccessException and ObjectNotFoundException and an unchecked
    // one alike must come back as null.
    service.addPlugin(plugin);

    // A refusal ...
    doThrow(new IllegalAccessException("not allowed")).when(plugin).read(context);
    assertNull(service.read(WIDGET, context));

    // ... a missing object ...
    doThrow(new ObjectNotFoundException("gone")).when(plugin).read(context);
    assertNull(service.read(WIDGET, context));

    // ... and an unexpected engine failure all answer no code.
    doThrow(new IllegalStateException("engine")).when(plugin).read(context);
    assertNull(service.read(WIDGET, context));
  }

  @Test
  @SneakyThrows
  public void aSecondPluginForThePortletReplacesTheFirst() {
    ApplicationCodePlugin first  = plugin("WidgetPortlet");
    ApplicationCodePlugin second = plugin("WidgetPortlet");
    ApplicationSettingsContext            context = new ApplicationSettingsContext();

    when(second.read(context)).thenReturn(new ApplicationCode(null, null, "x()"));

    service.addPlugin(first);
    // The second registration under the same portlet name replaces the first, so only second
    // answers and first is verified never read.
    service.addPlugin(second);

    assertEquals("x()", service.read(WIDGET, context).js());
    verify(first, never()).read(context);
  }

  @Test
  public void anApplicationIsPlacedWithoutCatalogOnlyByItsPluginsExactContentId() {
    ApplicationCodePlugin plugin = plugin("WidgetPortlet");

    // thenAnswer builds a new PortletInstance on every call, which lets the identity check below
    // expect a distinct object from each newApplication call.
    when(plugin.newApplication()).thenAnswer(invocation -> application(WIDGET));

    service.addPlugin(plugin);

    PortletInstance app = service.newApplication(WIDGET);
    assertEquals(WIDGET, app.getContentId());
    assertFalse(app == service.newApplication(WIDGET));

    // Only the exact content id offered by a plugin resolves an application.
    assertNull(service.newApplication("other/WidgetPortlet"));
    assertNull(service.newApplication("content/Links"));
    assertNull(service.newApplication(null));

    // newApplications is expected to list one entry, the single application offered by the one
    // plugin.
    assertEquals(1, service.newApplications().size());
  }

  @Test
  public void aPluginPlacingFromTheCatalogOnlyOffersNoApplication() {
    ApplicationCodePlugin catalogOnly  = plugin("WidgetPortlet");
    ApplicationCodePlugin blankContentId = plugin("OtherPortlet");

    // Neither a plugin offering no application nor one offering a blank
    // content id places an application.
    when(blankContentId.newApplication()).thenReturn(application(" "));

    service.addPlugin(catalogOnly);
    service.addPlugin(blankContentId);

    // catalogOnly has no newApplication stub, so the mock returns null, and the " " content id
    // from the other plugin is expected to count as no offer, leaving the list empty.
    assertNull(service.newApplication(WIDGET));
    assertTrue(service.newApplications().isEmpty());
  }

  @Test
  public void aPluginFailingToOfferAnApplicationIsSkipped() {
    ApplicationCodePlugin failing = plugin("WidgetPortlet");
    ApplicationCodePlugin offering = plugin("OtherPortlet");

    when(failing.newApplication()).thenThrow(new IllegalStateException("engine"));
    when(offering.newApplication()).thenAnswer(invocation -> application("other/OtherPortlet"));

    service.addPlugin(failing);
    service.addPlugin(offering);

    // The exception thrown by failing is expected to be swallowed, so the lookup yields null
    // instead of propagating.
    assertNull(service.newApplication(WIDGET));

    // A failing plugin must not lose the applications the other plugins
    // offer.
    assertEquals(1, service.newApplications().size());
    assertEquals("other/OtherPortlet", service.newApplications().get(0).getContentId());
  }

  /**
   * Builds the PortletInstance a stubbed plugin offers; only the content id varies between tests.
   */
  private PortletInstance application(String contentId) {
    PortletInstance app = new PortletInstance();
    app.setContentId(contentId);
    app.setName("Widget");
    return app;
  }

  /**
   * Mocks a plugin whose only stubbed member is its portlet name; read and newApplication stay
   * unstubbed until a test sets them.
   */
  private ApplicationCodePlugin plugin(String portletName) {
    ApplicationCodePlugin plugin = mock(ApplicationCodePlugin.class);
    when(plugin.getPortletName()).thenReturn(portletName);
    return plugin;
  }

}
