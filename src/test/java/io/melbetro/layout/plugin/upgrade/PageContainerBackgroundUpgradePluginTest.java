/*
 * Tests an upgrade plugin that clears one configured background color from the top-level
 * containers of the listed pages of one site, and saves a page only when a container changed.
 * Every plugin is built through newPlugin, which stubs the shared InitParams mock for site name,
 * color and page names before calling the constructor. Hand-built Page and Container models are
 * returned from the mocked LayoutService, and the tests check the models and the save calls. The
 * processUpgrade tests spy the plugin and stub upgradePage, so they exercise only the loop over
 * page keys and the error handling.
 */
package io.melbetro.layout.plugin.upgrade;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.doReturn;
import static org.mockito.Mockito.doThrow;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.spy;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.exoplatform.commons.api.settings.SettingService;
import org.exoplatform.container.xml.InitParams;
import org.exoplatform.container.xml.ValueParam;
import org.exoplatform.container.xml.ValuesParam;
import org.exoplatform.portal.config.model.Application;
import org.exoplatform.portal.config.model.Container;
import org.exoplatform.portal.config.model.ModelObject;
import org.exoplatform.portal.config.model.ModelStyle;
import org.exoplatform.portal.config.model.Page;
import org.exoplatform.portal.mop.page.PageKey;
import org.exoplatform.portal.mop.service.LayoutService;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.mockito.Mock;
import org.mockito.junit.jupiter.MockitoExtension;
import org.mockito.junit.jupiter.MockitoSettings;
import org.mockito.quality.Strictness;

@ExtendWith(MockitoExtension.class)
@MockitoSettings(strictness = Strictness.LENIENT) // The stubbings made in newPlugin are not used by every test
class PageContainerBackgroundUpgradePluginTest {

  /**
   * Expected keys use site type "portal", the site passed to newPlugin and the page name; verify
   * and getPage stubs match them by PageKey equality.
   */
  private static final PageKey LOGIN_PAGE_KEY     = new PageKey("portal", "global", "login");

  /**
   * The plugin must build this key even from the configured name " register ", so configured page
   * names are expected to be trimmed.
   */
  private static final PageKey REGISTER_PAGE_KEY  = new PageKey("portal", "global", "register");

  /**
   * Passed to the constructor but never stubbed or verified in these tests.
   */
  @Mock
  private SettingService       settingService;

  @Mock
  private LayoutService        layoutService;

  /**
   * Shared by every newPlugin call in one test, and each call restubs it, so a plugin sees the
   * values stubbed just before its construction.
   */
  @Mock
  private InitParams           initParams;

  @Test
  void removesTheConfiguredColorWhateverItsCase() {
    PageContainerBackgroundUpgradePlugin plugin = newPlugin("global", "#FFFFFF", "login");
    // The stored "#ffffff" must match the configured "#FFFFFF", so the comparison ignores case.
    Container container = containerWithBackground("#ffffff");
    Page page = page(container);
    when(layoutService.getPage(LOGIN_PAGE_KEY)).thenReturn(page);

    // A true result means the page was changed; verify checks that the same Page instance was
    // saved.
    assertTrue(plugin.removeContainerBackground(LOGIN_PAGE_KEY));
    assertNull(container.getCssStyle().getBackgroundColor());
    verify(layoutService).save(page);
  }

  @Test
  void keepsTheOtherStylePropertiesAndTheChildrenOfTheContainer() {
    PageContainerBackgroundUpgradePlugin plugin = newPlugin("global", "#FFFFFF", "login");
    Container container = containerWithBackground("#FFFFFF");
    // The margin, image and child are set so the test can show that only the background color is
    // cleared, not the whole style or the container content.
    container.getCssStyle().setMarginTop(0);
    container.getCssStyle().setBackgroundImage("/image.png");
    Application window = new Application();
    container.getChildren().add(window);
    when(layoutService.getPage(LOGIN_PAGE_KEY)).thenReturn(page(container));

    assertTrue(plugin.removeContainerBackground(LOGIN_PAGE_KEY));
    assertEquals(0, container.getCssStyle().getMarginTop());
    assertEquals("/image.png", container.getCssStyle().getBackgroundImage());
    assertEquals(List.of(window), container.getChildren());
  }

  @Test
  void keepsAColorChosenSinceAndDoesNotSaveThePage() {
    PageContainerBackgroundUpgradePlugin plugin = newPlugin("global", "#FFFFFF", "login");
    // A stored color different from the configured one is kept, the result is false and no save
    // happens.
    Container container = containerWithBackground("#F0F0F0");
    when(layoutService.getPage(LOGIN_PAGE_KEY)).thenReturn(page(container));

    assertFalse(plugin.removeContainerBackground(LOGIN_PAGE_KEY));
    assertEquals("#F0F0F0", container.getCssStyle().getBackgroundColor());
    verify(layoutService, never()).save(any(Page.class));
  }

  @Test
  void doesNotSaveAPageWhoseContainersHaveNoStyleOrNoColor() {
    PageContainerBackgroundUpgradePlugin plugin = newPlugin("global", "#FFFFFF", "login");
    // A Container built without setCssStyle has no style, and the second has a style with a null
    // color; neither may cause an exception or a save.
    Container withoutStyle = new Container();
    Container withoutColor = containerWithBackground(null);
    when(layoutService.getPage(LOGIN_PAGE_KEY)).thenReturn(page(withoutStyle, withoutColor));

    assertFalse(plugin.removeContainerBackground(LOGIN_PAGE_KEY));
    verify(layoutService, never()).save(any(Page.class));
  }

  @Test
  void keepsTheColorOfANestedContainer() {
    PageContainerBackgroundUpgradePlugin plugin = newPlugin("global", "#FFFFFF", "login");
    // Only direct children of the page are checked, so this matching color one level down stays
    // and the result is false.
    Container nested = containerWithBackground("#FFFFFF");
    Container topLevel = containerWithBackground(null);
    topLevel.getChildren().add(nested);
    when(layoutService.getPage(LOGIN_PAGE_KEY)).thenReturn(page(topLevel));

    assertFalse(plugin.removeContainerBackground(LOGIN_PAGE_KEY));
    assertEquals("#FFFFFF", nested.getCssStyle().getBackgroundColor());
    verify(layoutService, never()).save(any(Page.class));
  }

  @Test
  void skipsAMissingPage() {
    PageContainerBackgroundUpgradePlugin plugin = newPlugin("global", "#FFFFFF", "login");
    // A page that getPage cannot find yields false instead of an exception.
    when(layoutService.getPage(LOGIN_PAGE_KEY)).thenReturn(null);

    assertFalse(plugin.removeContainerBackground(LOGIN_PAGE_KEY));
    verify(layoutService, never()).save(any(Page.class));
  }

  @Test
  void upgradesEveryConfiguredPageOfTheConfiguredSite() {
    // The spaces around " register " check trimming; processUpgrade is called with null arguments
    // because it does not need them.
    PageContainerBackgroundUpgradePlugin plugin = spy(newPlugin("global", "#FFFFFF", "login", " register "));
    // doReturn on the spy stubs upgradePage without running the real method during stubbing.
    doReturn(true).when(plugin).upgradePage(any(PageKey.class));

    plugin.processUpgrade(null, null);

    verify(plugin).upgradePage(LOGIN_PAGE_KEY);
    verify(plugin).upgradePage(REGISTER_PAGE_KEY);
  }

  @Test
  void upgradesTheOtherPagesAndThrowsWhenAPageFails() {
    PageContainerBackgroundUpgradePlugin plugin = spy(newPlugin("global", "#FFFFFF", "login", "register"));
    // The failing login page must not stop the register page from being upgraded, and the final
    // exception must name only the failing key.
    doThrow(new IllegalStateException("save failed")).when(plugin).upgradePage(LOGIN_PAGE_KEY);
    doReturn(true).when(plugin).upgradePage(REGISTER_PAGE_KEY);

    IllegalStateException exception = assertThrows(IllegalStateException.class, () -> plugin.processUpgrade(null, null));

    verify(plugin).upgradePage(REGISTER_PAGE_KEY);
    // The message must contain the key in its format() form.
    assertTrue(exception.getMessage().contains(LOGIN_PAGE_KEY.format()));
    assertFalse(exception.getMessage().contains(REGISTER_PAGE_KEY.format()));
  }

  @Test
  void letsAPageSaveFailurePropagate() {
    PageContainerBackgroundUpgradePlugin plugin = newPlugin("global", "#FFFFFF", "login");
    Page page = page(containerWithBackground("#FFFFFF"));
    when(layoutService.getPage(LOGIN_PAGE_KEY)).thenReturn(page);
    // removeContainerBackground does not catch a save failure; it reaches the caller.
    doThrow(new IllegalStateException("save failed")).when(layoutService).save(page);

    assertThrows(IllegalStateException.class, () -> plugin.removeContainerBackground(LOGIN_PAGE_KEY));
  }

  @Test
  void proceedsOnlyWithASiteAColorAndPages() {
    // Each false case removes one setting: no site name, a blank color, or no page names.
    assertTrue(newPlugin("global", "#FFFFFF", "login").shouldProceedToUpgrade(null, null));
    assertFalse(newPlugin(null, "#FFFFFF", "login").shouldProceedToUpgrade(null, null));
    assertFalse(newPlugin("global", " ", "login").shouldProceedToUpgrade(null, null));
    assertFalse(newPlugin("global", "#FFFFFF").shouldProceedToUpgrade(null, null));
  }

  @Test
  void proceedsOnlyWhenEnabledOrNotConfigured() {
    // With "enabled" absent the plugin still proceeds; only an explicit "false" stops it.
    when(initParams.getValueParam("enabled")).thenReturn(valueParam("true"));
    assertTrue(newPlugin("global", "#FFFFFF", "login").shouldProceedToUpgrade(null, null));

    when(initParams.getValueParam("enabled")).thenReturn(valueParam("false"));
    assertFalse(newPlugin("global", "#FFFFFF", "login").shouldProceedToUpgrade(null, null));

    when(initParams.getValueParam("enabled")).thenReturn(null);
    assertTrue(newPlugin("global", "#FFFFFF", "login").shouldProceedToUpgrade(null, null));
  }

  private PageContainerBackgroundUpgradePlugin newPlugin(String siteName, String color, String... pageNames) {
    // A null value gives a null ValueParam, so a missing setting is modeled as an absent
    // parameter.
    when(initParams.getValueParam("site.name")).thenReturn(valueParam(siteName));
    when(initParams.getValueParam("background.color")).thenReturn(valueParam(color));
    ValuesParam pageNamesParam = new ValuesParam();
    // Wrapped in an ArrayList so the list of values can be changed.
    pageNamesParam.setValues(new ArrayList<>(Arrays.asList(pageNames)));
    when(initParams.getValuesParam("page.names")).thenReturn(pageNamesParam);
    return new PageContainerBackgroundUpgradePlugin(settingService, layoutService, initParams);
  }

  private ValueParam valueParam(String value) {
    if (value == null) {
      return null;
    }
    ValueParam valueParam = new ValueParam();
    valueParam.setValue(value);
    return valueParam;
  }

  private Container containerWithBackground(String color) {
    Container container = new Container();
    ModelStyle style = new ModelStyle();
    style.setBackgroundColor(color);
    container.setCssStyle(style);
    // An empty children list is set because some tests add children to the container.
    container.setChildren(new ArrayList<>());
    return container;
  }

  private Page page(ModelObject... children) {
    Page page = new Page();
    // The page children are copied into a changeable list.
    page.setChildren(new ArrayList<>(Arrays.asList(children)));
    return page;
  }

}
