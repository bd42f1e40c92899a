/*
 * Applies an administrator's theme change for one part and returns the values that result.
 * updateTheme checks the user, then builds and validates the accepted options, changes and resets
 * before it loads the stored branding. It writes page options into the branding fields and the
 * other options into the themeStyle map, then saves once through saveBranding. saveBranding turns
 * service refusals into IllegalArgumentException or IllegalStateException. describe reads the
 * branding again after the save, and the two field helpers map seven page field names to Branding
 * accessors.
 */
package io.melbetro.layout.service;

import io.melbetro.layout.constant.ThemeOptions;
import io.melbetro.layout.constant.ThemePart;
import io.melbetro.layout.util.BrandingPageStyleValidator;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;
import org.exoplatform.portal.branding.BrandingService;
import org.exoplatform.portal.branding.model.Branding;
import org.exoplatform.services.log.ExoLogger;
import org.exoplatform.services.log.Log;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * One update flow for every part of the theme: page options live in the
 * branding fields, the other options live in the branding {@code themeStyle}.
 * Administrator-only and strict: unknown options, refused values and values
 * that cannot be saved are rejected.
 */
@Service
public class ThemeUpdateService {

  /**
   * Callers can match on these public messages; the option messages are also used as prefixes,
   * followed by ": " and the option name.
   */
  public static final String                  ADMINISTRATORS_ONLY    = "not allowed: administrators only";

  public static final String                  OPTIONS_NOT_ACCEPTED   = "value is not accepted for options";

  public static final String                  RESET_NOT_ACCEPTED     = "value is not accepted for reset";

  public static final String                  THEME_NOT_SAVED        = "could not be saved: theme";

  /**
   * Prefix of branding service messages that are reported with the generic options message and no
   * option name.
   */
  private static final String                 BRANDING_CODE          = "branding.";

  /**
   * Prefix of branding service messages whose remainder is passed on as the refused option.
   */
  private static final String                 INVALID_VALUE_CODE     = "branding.theme.invalidValue:";

  private static final Log                    LOG                    = ExoLogger.getLogger(ThemeUpdateService.class);

  @Autowired
  private BrandingService                     brandingService;

  @Autowired
  private LayoutAclService                    aclService;

  /**
   * A null options map or reset list counts as empty. The result lists every accepted option that
   * has a non-blank value, not only the ones that changed.
   */
  public Map<String, String> updateTheme(ThemePart part,
                                         Map<String, String> options,
                                         List<String> reset,
                                         String username) throws IllegalAccessException {
    if (!aclService.isAdministrator(username)) {
      throw new IllegalAccessException(ADMINISTRATORS_ONLY);
    }

    Map<String, String> defaults = brandingService.getDefaultThemeStyle();
    // The part's theme options count only if the defaults declare them, while all of the part's
    // branding fields are accepted.
    Set<String> accepted = acceptedOptions(part, defaults.keySet());
    // The whole request is validated before anything is touched: a single bad
    // value must not leave half-applied options behind.
    Map<String, String> changes = acceptedChanges(options, accepted);
    // Changes are passed in so that an option cannot be both changed and reset in one request.
    Set<String> resets = acceptedResets(reset, accepted, changes.keySet());
    if (changes.isEmpty() && resets.isEmpty()) {
      // Reached, for example, when options is {a: null} and reset is empty, because null values
      // are skipped, not kept.
      throw new IllegalArgumentException(OPTIONS_NOT_ACCEPTED);
    }

    // Stored values equal to the defaults are dropped unless they are being
    // changed, so that they keep following the defaults.
    Branding branding = brandingService.getBrandingInformation(false);
    // This works on a copy, and the branding only gets the result through setThemeStyle at the
    // end.
    Map<String, String> themeStyle = new HashMap<>(branding.getThemeStyle());
    // Example: with defaults {a: x}, stored {a: x, b: y} and no change to a, the copy becomes {b:
    // y}, assuming b's default differs from y.
    themeStyle.entrySet()
              .removeIf(entry -> !changes.containsKey(entry.getKey())
                  && Objects.equals(entry.getValue(), defaults.get(entry.getKey())));
    // Same for the page fields holding a default value.
    ThemeOptions.PAGE_FIELDS.stream()
                            .filter(field -> !changes.containsKey(field)
                                && Objects.equals(getBrandingField(branding, field), defaults.get(field)))
                            .forEach(field -> setBrandingField(branding, field, null));
    // Branding fields of the part go to Branding setters, and all other accepted options go into
    // the style map.
    changes.forEach((option, value) -> {
      if (part.isBrandingField(option)) {
        setBrandingField(branding, option, value);
      } else {
        themeStyle.put(option, value);
      }
    });
    // Changes and resets never share an option, so the order of these two loops does not matter. A
    // reset clears a branding field to null or removes a style key.
    resets.forEach(option -> {
      if (part.isBrandingField(option)) {
        setBrandingField(branding, option, null);
      } else {
        themeStyle.remove(option);
      }
    });
    branding.setThemeStyle(themeStyle);
    saveBranding(branding, username);
    // Re-reads the saved branding, so the returned map reflects what the service stored.
    return describe(part, accepted);
  }

  private void saveBranding(Branding branding, String username) {
    // Refusals of the branding service are turned into option errors, naming
    // the refused option when the service gives it.
    try {
      brandingService.updateBrandingInformation(branding);
    } catch (IllegalArgumentException e) {
      String code = StringUtils.defaultString(e.getMessage());
      // Example: the message "branding.theme.invalidValue:pageWidth" becomes "value is not
      // accepted for options: pageWidth". A null message becomes "" and falls through to the state
      // error.
      if (code.startsWith(INVALID_VALUE_CODE)) {
        LOG.debug("Theme value refused to {}", username, e);
        throw new IllegalArgumentException(OPTIONS_NOT_ACCEPTED + ": "
            + code.substring(INVALID_VALUE_CODE.length()));
      }
      // Any other branding refusal gets the generic options message.
      if (code.startsWith(BRANDING_CODE)) {
        LOG.debug("Theme value refused to {}", username, e);
        throw new IllegalArgumentException(OPTIONS_NOT_ACCEPTED);
      }
      LOG.warn("Theme could not be saved by {}", username, e);
      throw new IllegalStateException(THEME_NOT_SAVED);
    } catch (RuntimeException e) {
      LOG.warn("Theme could not be saved by {}", username, e);
      throw new IllegalStateException(THEME_NOT_SAVED);
    }
  }

  /**
   * @return the set values of the accepted options, for display
   */
  public Map<String, String> describe(ThemePart part, Set<String> accepted) {
    // TreeMap sorts the options by name, and null or blank values are left out.
    Branding branding = brandingService.getBrandingInformation(false);
    Map<String, String> values = new TreeMap<>();
    accepted.forEach(option -> {
      String value = part.isBrandingField(option) ? getBrandingField(branding, option)
                                                  : branding.getThemeStyle().get(option);
      if (StringUtils.isNotBlank(value)) {
        values.put(option, value);
      }
    });
    return values;
  }

  /**
   * LinkedHashSet keeps the theme options first, in the part's order, then the branding fields,
   * and it collapses duplicates.
   */
  public Set<String> acceptedOptions(ThemePart part, Set<String> declared) {
    return Stream.concat(part.getThemeOptions()
                             .stream()
                             .filter(declared::contains),
                         part.getBrandingFields().stream())
                 .collect(Collectors.toCollection(LinkedHashSet::new));
  }

  private Map<String, String> acceptedChanges(Map<String, String> options, Set<String> accepted) {
    Map<String, String> changes = new LinkedHashMap<>();
    if (options != null) {
      // The first bad entry aborts with its option name. Null values are skipped without error,
      // but blank ones are rejected. Example: {pageWidth: ""} throws "value is not accepted for
      // options: pageWidth".
      options.forEach((option, value) -> {
        if (value != null) {
          // Only accepted, non-blank and validated values are kept.
          if (!accepted.contains(option)
              || StringUtils.isBlank(value)
              || ThemeOptions.PAGE_FIELDS.contains(option) && !BrandingPageStyleValidator.isAccepted(option, value)
              || option.endsWith("BackgroundImage") && !BrandingPageStyleValidator.isAcceptedEffect(value)) {
            throw new IllegalArgumentException(OPTIONS_NOT_ACCEPTED + ": " + option);
          }
          changes.put(option, value);
        }
      });
    }
    return changes;
  }

  private Set<String> acceptedResets(List<String> reset, Set<String> accepted, Set<String> changed) {
    Set<String> resets = new LinkedHashSet<>();
    if (reset != null) {
      // Repeated names collapse, so reset [a, a] gives {a}. One unaccepted or changed name rejects
      // the whole list.
      reset.forEach(option -> {
        if (!accepted.contains(option) || changed.contains(option)) {
          throw new IllegalArgumentException(RESET_NOT_ACCEPTED + ": " + option);
        }
        resets.add(option);
      });
    }
    return resets;
  }

  /**
   * Reads a page field of the branding; unknown fields are refused.
   */
  private String getBrandingField(Branding branding, String field) {
    // Used for every PAGE_FIELDS entry in updateTheme's cleanup and for branding fields in
    // describe, so those names must all appear among these cases.
    return switch (field) {
    case "pageWidth" -> branding.getPageWidth();
    case "pageBackgroundColor" -> branding.getPageBackgroundColor();
    case "pageBackgroundEffect" -> branding.getPageBackgroundEffect();
    case "pageBackgroundSize" -> branding.getPageBackgroundSize();
    case "pageBackgroundRepeat" -> branding.getPageBackgroundRepeat();
    case "pageBackgroundPosition" -> branding.getPageBackgroundPosition();
    case "pageBackgroundAttachment" -> branding.getPageBackgroundAttachment();
    default -> throw new IllegalArgumentException(OPTIONS_NOT_ACCEPTED + ": " + field);
    };
  }

  private void setBrandingField(Branding branding, String field, String value) {
    // A null value clears the field, which is how resets and the default cleanup use it.
    switch (field) {
    case "pageWidth" -> branding.setPageWidth(value);
    case "pageBackgroundColor" -> branding.setPageBackgroundColor(value);
    case "pageBackgroundEffect" -> branding.setPageBackgroundEffect(value);
    case "pageBackgroundSize" -> branding.setPageBackgroundSize(value);
    case "pageBackgroundRepeat" -> branding.setPageBackgroundRepeat(value);
    case "pageBackgroundPosition" -> branding.setPageBackgroundPosition(value);
    case "pageBackgroundAttachment" -> branding.setPageBackgroundAttachment(value);
    default -> throw new IllegalArgumentException(OPTIONS_NOT_ACCEPTED + ": " + field);
    }
  }
}
