package io.melbetro.layout.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyBoolean;
import static org.mockito.Mockito.doThrow;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import io.melbetro.layout.constant.ThemeOptions;
import io.melbetro.layout.constant.ThemePart;
import io.melbetro.layout.util.BrandingPageStyleValidator;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.exoplatform.portal.branding.BrandingService;
import org.exoplatform.portal.branding.model.Branding;
import org.exoplatform.portal.branding.model.Logo;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.mockito.ArgumentCaptor;
import org.mockito.InjectMocks;
import org.mockito.Mock;
import org.mockito.junit.jupiter.MockitoExtension;

/**
 * MockitoExtension uses strict stubs by default, so a stub that no path of a test reaches fails
 * that test. This is why the refusal test below does not call administrator(), which also stubs
 * the default theme style.
 */
@ExtendWith(MockitoExtension.class)
public class ThemeUpdateServiceTest {

  /**
   * The ACL stub and every updateTheme call use this same name. A different name in either place
   * would leave the user unstubbed, and the mock would answer false.
   */
  private static final String USER = "john";

  /**
   * The variables declared for the branding page.
   */
  private static final Set<String> DECLARED =
                                            new HashSet<>(Arrays.asList(("primaryColor secondaryColor tertiaryColor greyColorLighten1 textColor borderRadius fontFamily\n"
                                                                        + "topBarTextColor topBarTextFontSize topBarTextFontStyle topBarTextFontWeight topBarIconColor\n"
                                                                        + "topBarBackgroundColor topBarBackgroundPosition topBarBackgroundSize topBarBackgroundImage topBarBackgroundRepeat\n"
                                                                        + "sideBarTextColor sideBarTextFontSize sideBarTextFontStyle sideBarTextFontWeight\n"
                                                                        + "sideBarTextSubtitleColor sideBarTextSubtitleFontSize sideBarTextSubtitleFontStyle sideBarTextSubtitleFontWeight\n"
                                                                        + "sideBarIconColor\n"
                                                                        + "sideBarBackgroundColor sideBarBackgroundPosition sideBarBackgroundSize sideBarBackgroundImage sideBarBackgroundRepeat\n"
                                                                        + "drawerTextTitleColor drawerTextTitleFontSize drawerTextTitleFontStyle drawerTextTitleFontWeight\n"
                                                                        + "drawerTextHeaderColor drawerTextHeaderFontSize drawerTextHeaderFontStyle drawerTextHeaderFontWeight\n"
                                                                        + "drawerTextColor drawerTextFontSize drawerTextFontStyle drawerTextFontWeight\n"
                                                                        + "drawerTextSubtitleColor drawerTextSubtitleFontSize drawerTextSubtitleFontStyle drawerTextSubtitleFontWeight\n"
                                                                        + "drawerIconColor\n"
                                                                        + "drawerBackgroundColor drawerBackgroundPosition drawerBackgroundSize drawerBackgroundImage drawerBackgroundRepeat\n"
                                                                        + "pageMarginTop pageMarginRight pageMarginBottom pageMarginLeft\n"
                                                                        + "appMarginTop appMarginRight appMarginBottom appMarginLeft\n"
                                                                        + "appBorderColor appBorderSize appBoxShadow\n"
                                                                        + "appBorderRadiusTopLeft appBorderRadiusTopRight appBorderRadiusBottomLeft appBorderRadiusBottomRight\n"
                                                                        + "appBackgroundColor appBackgroundImage appBackgroundPosition appBackgroundSize appBackgroundRepeat appBackgroundAttachment\n"
                                                                        + "appTextTitleColor appTextTitleFontSize appTextTitleFontStyle appTextTitleFontWeight\n"
                                                                        + "appTextHeaderColor appTextHeaderFontSize appTextHeaderFontStyle appTextHeaderFontWeight\n"
                                                                        + "appTextColor appTextFontSize appTextFontStyle appTextFontWeight\n"
                                                                        + "appTextSubtitleColor appTextSubtitleFontSize appTextSubtitleFontStyle appTextSubtitleFontWeight\n"
                                                                        + "appIconColor\n"
                                                                        + "appTextTitleBackgroundColor appTextTitleBackgroundImage appTextTitleBackgroundPosition appTextTitleBackgroundSize\n"
                                                                        + "appTextTitleBackgroundRepeat appTextTitleBackgroundPaddingTop appTextTitleBackgroundPaddingRight\n"
                                                                        + "appTextTitleBackgroundPaddingBottom appTextTitleBackgroundPaddingLeft appTextTitleBackgroundRadius\n"
                                                                        + "appTextHeaderBackgroundColor appTextHeaderBackgroundImage appTextHeaderBackgroundPosition appTextHeaderBackgroundSize\n"
                                                                        + "appTextHeaderBackgroundRepeat appTextHeaderBackgroundPaddingTop appTextHeaderBackgroundPaddingRight\n"
                                                                        + "appTextHeaderBackgroundPaddingBottom appTextHeaderBackgroundPaddingLeft appTextHeaderBackgroundRadius\n"
                                                                        + "topBarSticky topBarBackgroundScrollColor\n")
                                                                                                                      .trim()
                                                                                                                      .split("\\s+")));

  /**
   * The declared variables no part writes.
   */
  private static final Set<String> NEVER_IN_THE_UI = Set.of("greyColorLighten1",
                                                            "textColor",
                                                            "appBackgroundAttachment");

  @Mock
  private BrandingService brandingService;

  @Mock
  private LayoutAclService aclService;

  @InjectMocks
  private ThemeUpdateService service;

  @Test
  public void nonAdministratorIsRefusedBeforeAnyRead() {
    // GIVEN a user the layout ACL does not accept as administrator
    when(aclService.isAdministrator(USER)).thenReturn(false);

    // WHEN updating the theme
    IllegalAccessException refusal = assertThrows(IllegalAccessException.class,
                                                  () -> service.updateTheme(ThemePart.COLORS,
                                                                            Map.of("primaryColor", "#123456"),
                                                                            null,
                                                                            USER));

    // THEN the update is refused
    assertEquals("not allowed: administrators only", refusal.getMessage());
    // AND the branding is neither loaded nor written
    verify(brandingService, never()).getBrandingInformation(anyBoolean());
    // Both checks together show the ACL refusal happens before the branding is read.
    verify(brandingService, never()).updateBrandingInformation(any());
  }

  @Test
  public void oneOptionKeepsEveryOtherStoredValueAndDropsThoseAtTheirDefault() throws Exception {
    // GIVEN setting one option while others are stored, some with a value, some at their default
    administrator();
    // The returned instance is kept so the captured argument can be compared to it by identity.
    Branding loaded = loaded();

    // WHEN updating it
    service.updateTheme(ThemePart.COLORS, Map.of("primaryColor", "#123456"), null, USER);

    // THEN the loaded branding is the one written, not a copy
    Branding submitted = submitted();
    assertSame(loaded, submitted);
    assertTrue(BrandingPageStyleValidator.isAccepted("pageBackgroundEffect", "none"));
    // AND the theme style holds the request over the stored values: an option stored at its default is dropped
    assertEquals(Map.of("primaryColor", "#123456", "secondaryColor", "#111111", "topBarTextColor", "#222222"),
                 submitted.getThemeStyle());
    // AND the page width stored at its default is cleared
    assertNull(submitted.getPageWidth());
    // AND what belongs to the other sections is untouched
    assertEquals("#ABCDEF", submitted.getPageBackgroundColor());
    assertSame(loaded.getLogo(), submitted.getLogo());
    // The Logo built in branding() has no upload id, and this checks the update did not set one.
    assertNull(submitted.getLogo().getUploadId());
    assertEquals(Map.of("en", "Welcome"), submitted.getLoginTitle());
  }

  @Test
  public void resetReturnsTheOptionToItsDefault() throws Exception {
    // GIVEN resetting one stored option of this part
    administrator();
    // The return value is unused, but the stub is still needed for the service to read a branding.
    loaded();

    // WHEN updating
    service.updateTheme(ThemePart.COLORS, null, List.of("secondaryColor"), USER);

    // THEN the option is removed from the theme style and only the stored values differing from their defaults remain
    assertEquals(Map.of("topBarTextColor", "#222222"), submitted().getThemeStyle());
  }

  @Test
  public void nullEntryIsIgnoredAndBlankValueRefused() throws Exception {
    // GIVEN a null entry in the options and a blank value
    administrator();
    loaded();
    // A HashMap is used because Map.of refuses null values.
    Map<String, String> options = new HashMap<>();
    options.put("primaryColor", null);
    options.put("secondaryColor", "#333333");

    // WHEN updating
    service.updateTheme(ThemePart.COLORS, options, null, USER);

    // THEN the null entry is ignored and the other option applied
    assertEquals("#333333", submitted().getThemeStyle().get("secondaryColor"));
    // AND a blank value is refused
    assertEquals("value is not accepted for options: primaryColor",
                 refusal(ThemePart.COLORS, Map.of("primaryColor", " "), null));
    verify(brandingService).updateBrandingInformation(any());
  }

  @Test
  public void optionOutsideThePartOrUndeclaredIsRefusedBeforeAnyWrite() {
    // GIVEN an administrator
    administrator();
    // AND no default declared for one option the part writes, which makes it undeclared here
    Map<String, String> defaults = new HashMap<>(defaults());
    // topBarSticky is a TOPBAR option. Removing it from the defaults makes it undeclared for this
    // test.
    defaults.remove("topBarSticky");

    // This later stub replaces the one set by administrator(), so every call below sees the
    // reduced defaults.
    when(brandingService.getDefaultThemeStyle()).thenReturn(defaults);

    // WHEN sending an option of another part
    // THEN it is answered as not accepted
    assertEquals("value is not accepted for options: topBarTextColor",
                 refusal(ThemePart.COLORS, Map.of("topBarTextColor", "#000000"), null));
    // AND a reset of an option of another part is answered in the same terms
    assertEquals("value is not accepted for reset: topBarTextColor", refusal(ThemePart.COLORS, null, List.of("topBarTextColor")));

    // WHEN sending an own option that has no declared default
    // THEN it is answered as not accepted
    assertEquals("value is not accepted for options: topBarSticky",
                 refusal(ThemePart.TOPBAR, Map.of("topBarSticky", "true"), null));

    // WHEN sending an empty payload
    // THEN it is answered as not accepted
    assertEquals("value is not accepted for options", refusal(ThemePart.COLORS, Map.of(), List.of()));

    // WHEN setting and resetting the same option
    // THEN the reset is refused
    assertEquals("value is not accepted for reset: primaryColor", refusal(ThemePart.COLORS, Map.of("primaryColor", "#123456"), List.of("primaryColor")));

    // WHEN a background image is sent to the side bars
    // THEN it is refused
    assertEquals("value is not accepted for options: sideBarBackgroundImage",
                 refusal(ThemePart.SIDEBARS, Map.of("sideBarBackgroundImage", "url(https://cdn/x.png)"), null));

    // WHEN the app title background image holds a url() reference, a chain of several values or a global keyword
    // THEN it is refused
    for (String gameable : List.of("linear-gradient(#fff, #000), url(https://cdn/x.png)",
                                   "linear-gradient(#fff, #000), URL(x.png)",
                                   "linear-gradient(red, url(x.png))",
                                   "linear-gradient(red, URL(x.png))",
                                   "linear-gradient(#fff, #000), linear-gradient(#000, #fff)",
                                   "initial")) {
      // The third argument reports which value got through if the assertion fails.
      assertEquals("value is not accepted for options: appTextTitleBackgroundImage",
                   refusal(ThemePart.PAGE_AND_APPS, Map.of("appTextTitleBackgroundImage", gameable), null),
                   gameable);
    }

    // AND the branding is neither loaded nor written
    verify(brandingService, never()).getBrandingInformation(anyBoolean());
    // Every refusal in this test happens before the branding is read, not only before it is
    // written.
    verify(brandingService, never()).updateBrandingInformation(any());
  }

  @Test
  public void pageFieldsAreSetAndResetOnTheBrandingItself() throws Exception {
    // GIVEN the page tab sending page fields, app style options, and resetting a page field
    administrator();
    loaded();
    // pageWidth is a page field, appMarginTop and appBackgroundImage are theme style options, and
    // pageBackgroundColor is a page field being reset.
    service.updateTheme(ThemePart.PAGE_AND_APPS,
                        Map.of("pageWidth", "1200px", "appMarginTop", "24px", "appBackgroundImage", "radial-gradient(circle, #fff, #000)"),
                        List.of("pageBackgroundColor"),
                        USER);

    // THEN page fields are set on the branding itself, and a gradient is accepted as app background image
    Branding submitted = submitted();
    assertEquals("1200px", submitted.getPageWidth());
    assertEquals("radial-gradient(circle, #fff, #000)", submitted.getThemeStyle().get("appBackgroundImage"));
    // AND a page field reset returns it to its default by clearing it
    assertNull(submitted.getPageBackgroundColor());
    // AND the app options stay on the theme style, and the other stored values of this part survive
    assertEquals("24px", submitted.getThemeStyle().get("appMarginTop"));
    // secondaryColor belongs to COLORS, yet it survives a PAGE_AND_APPS update because it differs
    // from its default.
    assertEquals("#111111", submitted.getThemeStyle().get("secondaryColor"));
  }

  @Test
  public void pageFieldValuesAreValidatedAgainstThePageDrawerVocabularyBeforeAnyWrite() throws Exception {
    // GIVEN page field values the page vocabulary accepts
    administrator();
    loaded();
    // Every page field is sent at once, so each value must pass the validator for the write to
    // happen.
    service.updateTheme(ThemePart.PAGE_AND_APPS,
                        Map.of("pageWidth",
                               "100%",
                               "pageBackgroundColor",
                               "#FFFFFFAA",
                               "pageBackgroundEffect",
                               "linear-gradient(90deg, rgba(255, 255, 255, 0.5) 0%, #000000 100%)",
                               "pageBackgroundSize",
                               "cover",
                               "pageBackgroundPosition",
                               "left top",
                               "pageBackgroundRepeat",
                               "no-repeat",
                               "pageBackgroundAttachment",
                               "fixed"),
                        null,
                        USER);

    // THEN the value is written
    assertEquals("100%", submitted().getPageWidth());
    // AND the bounds of the page width are accepted
    assertTrue(BrandingPageStyleValidator.isAccepted("pageWidth", "100px"));
    // 100px and 3000px are the accepted bounds. 99px and 3001px are refused below.
    assertTrue(BrandingPageStyleValidator.isAccepted("pageWidth", "3000px"));
    // AND short hex colors are accepted
    assertTrue(BrandingPageStyleValidator.isAccepted("pageBackgroundColor", "#FFF"));
    assertTrue(BrandingPageStyleValidator.isAccepted("pageBackgroundColor", "#FFFA"));
    // AND "none" is accepted as an effect
    assertTrue(BrandingPageStyleValidator.isAccepted("pageBackgroundEffect", "none"));

    // GIVEN values the page vocabulary refuses
    Map<String, String> refused = Map.of("pageWidth",
                                         "1320px; background:url(https://x)",
                                         "pageBackgroundColor",
                                         "red",
                                         "pageBackgroundEffect",
                                         "url(https://x)",
                                         "pageBackgroundSize",
                                         "cover; color: red",
                                         "pageBackgroundAttachment",
                                         "javascript:alert(1)");

    // THEN widths out of bounds or without a length unit, malformed colors, and effects holding a url() reference or
    // unbalanced parentheses are refused by the validator
    Map.of("pageWidth",
           List.of("0px", "99px", "3001px", "9999px", "5%", "1320"),
           "pageBackgroundColor",
           List.of("#12345", "#1234567", "#GGGGGG"),
           "pageBackgroundEffect",
           List.of("linear-gradient(#fff 0%, #000 100%), url(evil.png)",
                   "linear-gradient(#fff, #000)), url(evil.png",
                   "linear-gradient(red, url(evil.png))",
                   "linear-gradient(red, URL(evil.png))",
                   "linear-gradient(90deg, #fff, #000"))
           .forEach((field, values) -> values.forEach(value -> assertFalse(BrandingPageStyleValidator.isAccepted(field, value),
                                                                           field + " " + value)));
    // AND each refused value submitted is answered as not accepted
    refused.forEach((field, value) -> assertEquals("value is not accepted for options: " + field,
                                                   refusal(ThemePart.PAGE_AND_APPS, Map.of(field, value), null)));
    // AND an unbalanced gradient is refused
    assertEquals("value is not accepted for options: pageBackgroundEffect",
                 refusal(ThemePart.PAGE_AND_APPS, Map.of("pageBackgroundEffect", "linear-gradient(90deg, #fff, #000"), null));
    // Only the first updateTheme wrote. None of the refused submissions reached the branding
    // service.
    verify(brandingService).updateBrandingInformation(any());
  }

  @Test
  public void brandingServiceValueRefusalIsAnsweredAsTheOptionItNames() {
    // GIVEN the branding service refusing a value with a code naming the option
    administrator();
    loaded();
    // The option name follows the colon in the code, and the refusal reports that name back as the
    // option.
    doThrow(new IllegalArgumentException("branding.theme.invalidValue:" + "primaryColor")).when(brandingService)
                                                                                          .updateBrandingInformation(any());

    // WHEN updating the option
    // THEN the refusal names the option
    assertEquals("value is not accepted for options: primaryColor", refusal(ThemePart.COLORS, Map.of("primaryColor", "red"), null));
  }

  @Test
  public void brandingServiceCodeNamingNoOptionIsAnsweredAsTheOptionsRefused() {
    // GIVEN the branding service refusing a style value with a code that names no option
    administrator();
    loaded();
    // With no option after the code, the refusal ends without a name, as for an empty payload.
    doThrow(new IllegalArgumentException("branding.css.forbiddenValue")).when(brandingService).updateBrandingInformation(any());

    // WHEN updating an option
    // THEN the refusal is answered as the options refused, naming none
    assertEquals("value is not accepted for options", refusal(ThemePart.COLORS, Map.of("primaryColor", "red"), null));
  }

  @Test
  public void brandingServiceFailureIsAnsweredAsTheThemeNotSavedWithoutItsText() {
    // GIVEN the branding service failing with a message naming a server path, then with another failure
    administrator();
    loaded();
    // The chained doThrow makes the first save throw IllegalArgumentException and the second
    // IllegalStateException. Both must come back as the same generic message.
    doThrow(new IllegalArgumentException("Cannot update /var/data/logo.png"))
                                                                             .doThrow(new IllegalStateException("db down"))
                                                                             .when(brandingService)
                                                                             .updateBrandingInformation(any());
    // THEN both are answered as the theme not saved, without the original message
    assertEquals("could not be saved: theme", notSaved());
    assertEquals("could not be saved: theme", notSaved());
  }

  /**
   * @return the message of the failure to save the theme
   */
  private String notSaved() {
    // Asserting IllegalStateException shows that an IllegalArgumentException whose text is not a
    // known code is not passed on as a refusal of the request.
    return assertThrows(IllegalStateException.class,
                        () -> service.updateTheme(ThemePart.COLORS, Map.of("primaryColor", "red"), null, USER)).getMessage();
  }

  @Test
  public void returnsThePartAsStoredAfterTheUpdate() throws Exception {
    // GIVEN a branding loaded before the update and another as stored after it
    administrator();
    Branding before = branding();
    Branding after = branding();
    after.setThemeStyle(Map.of("primaryColor",
                               "#123456",
                               "secondaryColor",
                               "#111111",
                               "tertiaryColor",
                               "#e25d5d",
                               "topBarTextColor",
                               "#222222"));
    // Consecutive answers: the first read gets before and the second gets after, so the result
    // must come from a read made after the write.
    when(brandingService.getBrandingInformation(false)).thenReturn(before, after);

    // WHEN updating
    Map<String, String> result =
                               service.updateTheme(ThemePart.COLORS, Map.of("primaryColor", "#123456"), null, USER);

    // THEN the part options are returned as stored after the update, and nothing of the other parts
    assertEquals(Map.of("primaryColor", "#123456", "secondaryColor", "#111111", "tertiaryColor", "#e25d5d"), result);
  }

  @Test
  public void everyPartOptionIsADeclaredVariableTheBrandingPageWrites() {
    // WHEN comparing with the declared variables of the branding page
    for (ThemePart part : ThemePart.values()) {
      // The part name is the failure message, so a failure names the offending part.
      assertTrue(DECLARED.containsAll(part.getThemeOptions()), part.name());
      // AND no part writes a variable left out of the UI
      assertTrue(part.getThemeOptions().stream().noneMatch(NEVER_IN_THE_UI::contains), part.name());
      // AND only pages and apps carry the page fields
      assertEquals(part == ThemePart.PAGE_AND_APPS ? ThemeOptions.PAGE_FIELDS : Set.<String> of(),
                   part.getBrandingFields(),
                   part.name());
    }

    // AND the colors tab writes only primary, secondary and tertiary colors
    assertEquals(Set.of("primaryColor", "secondaryColor", "tertiaryColor"), ThemePart.COLORS.getThemeOptions());
    // AND the font tab writes only fontFamily
    assertEquals(Set.of("fontFamily"), ThemePart.FONT.getThemeOptions());
    // AND the top bar tab writes the sticky, scroll, background and icon options, and no background image
    assertTrue(ThemePart.TOPBAR.getThemeOptions().containsAll(Set.of("topBarSticky",
                                                                     "topBarBackgroundScrollColor",
                                                                     "topBarBackgroundColor",
                                                                     "topBarIconColor")));
    assertFalse(ThemePart.TOPBAR.getThemeOptions().contains("topBarBackgroundImage"));
    // AND each tab keeps its icon color
    assertTrue(ThemePart.SIDEBARS.getThemeOptions().contains("sideBarIconColor"));
    assertTrue(ThemePart.DRAWERS.getThemeOptions().contains("drawerIconColor"));
    assertTrue(ThemePart.PAGE_AND_APPS.getThemeOptions().contains("appIconColor"));
    // AND pages and apps keeps the borders and the cross-block app options
    assertTrue(ThemePart.PAGE_AND_APPS.getThemeOptions().containsAll(Set.of("borderRadius",
                                                                            "appTextHeaderBackgroundRadius",
                                                                            "pageMarginLeft")));
  }

  @Test
  public void acceptedOptionsFollowTheDeclaration() {
    // GIVEN a declaration of everything but `topBarSticky`
    Set<String> declared = new HashSet<>(DECLARED);
    // A copy is used so the shared DECLARED set stays whole for the other tests.
    declared.remove("topBarSticky");

    // WHEN building the acceptance vocabulary of a part
    Set<String> accepted = service.acceptedOptions(ThemePart.TOPBAR, declared);

    // THEN only the declared member reaches it
    assertFalse(accepted.contains("topBarSticky"));
    assertTrue(accepted.contains("topBarTextColor"));
    // AND the page fields are accepted whatever the declaration
    assertTrue(service.acceptedOptions(ThemePart.PAGE_AND_APPS, Set.of()).containsAll(ThemeOptions.PAGE_FIELDS));
  }

  /**
   * @return the message of the {@link IllegalArgumentException} refusing the update
   */
  private String refusal(ThemePart part, Map<String, String> options, List<String> reset) {
    // The caller gets only the message, so tests compare exact wording.
    return assertThrows(IllegalArgumentException.class, () -> service.updateTheme(part, options, reset, USER)).getMessage();
  }

  /**
   * Let the user pass the ACL and give the default theme style.
   */
  private void administrator() {
    // The default theme style is stubbed here because the tests that pass the ACL also read it.
    when(aclService.isAdministrator(USER)).thenReturn(true);
    when(brandingService.getDefaultThemeStyle()).thenReturn(defaults());
  }

  /**
   * The default theme style: every declared variable, empty unless given a default here.
   */
  private Map<String, String> defaults() {
    Map<String, String> defaults = new HashMap<>();
    // An empty default still counts as declared, so any non-empty stored value differs from it.
    DECLARED.forEach(variable -> defaults.put(variable, ""));
    defaults.put("primaryColor", "#3f8487");
    defaults.put("secondaryColor", "#e25d5d");
    defaults.put("tertiaryColor", "#e25d5d");
    defaults.put("fontFamily", "Arimo");
    defaults.put("topBarTextColor", "#20282c");
    defaults.put("topBarSticky", "false");
    // Page fields are not in DECLARED, but they need a default so a stored value can be compared
    // and cleared.
    defaults.put("pageWidth", "1320px");
    defaults.put("pageBackgroundColor", "#F0F0F0");
    return defaults;
  }

  private Branding loaded() {
    Branding branding = branding();
    // The stub answers only for the argument false.
    when(brandingService.getBrandingInformation(false)).thenReturn(branding);
    return branding;
  }

  /**
   * primaryColor, fontFamily and pageWidth are stored at their defaults, while secondaryColor,
   * topBarTextColor and pageBackgroundColor are not. The maps are mutable HashMaps.
   */
  private Branding branding() {
    Branding branding = new Branding();
    Map<String, String> themeStyle = new HashMap<>();
    themeStyle.put("primaryColor", "#3f8487");
    themeStyle.put("fontFamily", "Arimo");
    themeStyle.put("secondaryColor", "#111111");
    themeStyle.put("topBarTextColor", "#222222");
    branding.setThemeStyle(themeStyle);
    branding.setPageWidth("1320px");
    branding.setPageBackgroundColor("#ABCDEF");
    branding.setLogo(new Logo());
    branding.setLoginTitle(new HashMap<>(Map.of("en", "Welcome")));
    return branding;
  }

  private Branding submitted() {
    ArgumentCaptor<Branding> captor = ArgumentCaptor.forClass(Branding.class);
    // verify expects exactly one write. A test that saves twice would fail here.
    verify(brandingService).updateBrandingInformation(captor.capture());
    return captor.getValue();
  }

}
