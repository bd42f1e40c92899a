/*
 * Checks branding page style values by field name, judging each value by pattern rather than by
 * content. `isAccepted` sends each field to a width, color, gradient effect or keyword check and
 * rejects unknown fields and null values. The effect check chains three tests that must all pass:
 * the regex, a parenthesis balance walk, and a case-insensitive ban on `url(`. All members are
 * static and share only constant patterns.
 */
package io.melbetro.layout.util;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Validates branding page style values against a restricted set of accepted
 * widths, colors, gradient effects and background keywords.
 */
public final class BrandingPageStyleValidator {

  public static final int    MIN_WIDTH_PX         = 100;

  public static final int    MAX_WIDTH_PX         = 3000;

  public static final String FULL_WIDTH           = "100%";

  private static final String URL_FUNCTION        = "url(";

  /**
   * Three or four digits are allowed here, and the range check narrows them further: "099px"
   * parses to 99 and fails, and "3001px" fails too.
   */
  private static final Pattern WIDTH_PATTERN      = Pattern.compile("^(\\d{3,4})px$");

  private static final Pattern COLOR_PATTERN       =
                                                  Pattern.compile("^(#([0-9a-fA-F]{3,4}|[0-9a-fA-F]{6}|[0-9a-fA-F]{8})|transparent)$");

  /**
   * The character class admits parentheses so that nested colors like rgba(...) fit inside, which
   * also lets two joined gradients match; `isOneFunction` rejects those.
   */
  private static final Pattern EFFECT_PATTERN     =
                                                  Pattern.compile("^(none|(linear|radial|conic)-gradient\\([#0-9a-zA-Z(),.%\\s-]{1,300}\\))$");

  private static final Pattern KEYWORD_PATTERN    = Pattern.compile("^[a-zA-Z -]{1,30}$");

  private BrandingPageStyleValidator() {
    // Utility class
  }

  public static boolean isAccepted(String field, String value) {
    if (value == null) {
      return false;
    }
    return switch (field) {
    case "pageWidth" -> isAcceptedWidth(value);
    case "pageBackgroundColor" -> COLOR_PATTERN.matcher(value).matches();
    case "pageBackgroundEffect" -> isAcceptedEffect(value);
    case "pageBackgroundSize", "pageBackgroundRepeat",
        "pageBackgroundPosition", "pageBackgroundAttachment" ->
                                                               KEYWORD_PATTERN.matcher(value).matches();
    default -> false;
    };
  }

  public static boolean isAcceptedEffect(String value) {
    return value != null && EFFECT_PATTERN.matcher(value).matches()
           && isOneFunction(value)
           && !value.toLowerCase(Locale.ROOT).contains(URL_FUNCTION);
  }

  private static boolean isAcceptedWidth(String value) {
    if (FULL_WIDTH.equals(value)) {
      return true;
    }
    Matcher matcher = WIDTH_PATTERN.matcher(value);
    if (!matcher.matches()) {
      return false;
    }
    // At most four digits are captured, so `parseInt` cannot overflow here.
    int pixels = Integer.parseInt(matcher.group(1));
    return pixels >= MIN_WIDTH_PX && pixels <= MAX_WIDTH_PX;
  }

  /**
   * Checks that parentheses are balanced and that the outermost function
   * closes only at the last character.
   */
  private static boolean isOneFunction(String value) {
    int depth = 0;
    for (int i = 0; i < value.length(); i++) {
      char c = value.charAt(i);
      if (c == '(') {
        depth++;
      } else if (c == ')' && (--depth < 0 || (depth == 0 && i < value.length() - 1))) {
        return false;
      }
    }
    return depth == 0;
  }
}
