/*
 * Turns partial styling descriptions into checked property values on a layout model. merge
 * combines an incoming partial description with the stored one, block by block. applyStyling then
 * keeps only the blocks the destination offers, checks each value against fixed ranges, hex color
 * syntax and word lists, and writes the results through the model's setters, including CSS class
 * tokens for image layers and display restrictions. A refusal is an IllegalArgumentException whose
 * message is REFUSAL_PREFIX followed by the property path, and it can come after earlier blocks of
 * the same call were already written. The service holds no state between calls.
 */
package io.melbetro.layout.service;

import io.melbetro.layout.constant.BackgroundMode;
import io.melbetro.layout.constant.DisplayMode;
import io.melbetro.layout.constant.HeightPreset;
import io.melbetro.layout.constant.StylingDestination;
import io.melbetro.layout.model.BackgroundBlock;
import io.melbetro.layout.model.BackgroundImageBlock;
import io.melbetro.layout.model.BorderBlock;
import io.melbetro.layout.model.CornersBlock;
import io.melbetro.layout.model.HeightBlock;
import io.melbetro.layout.model.ImageConsumption;
import io.melbetro.layout.model.LayoutModel;
import io.melbetro.layout.model.MarginsBlock;
import io.melbetro.layout.model.SidesBlock;
import io.melbetro.layout.model.StylingDescription;
import io.melbetro.layout.model.TextBackgroundBlock;
import io.melbetro.layout.model.TextBackgroundValues;
import io.melbetro.layout.model.TextBlock;
import io.melbetro.layout.model.TextRoleBlock;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.exoplatform.commons.exception.ObjectNotFoundException;
import org.springframework.stereotype.Service;

/**
 * Merges, validates and applies styling descriptions to layout models. A value
 * outside the accepted values is refused with an error naming the property.
 */
@Service
public class LayoutStylingService {

  /**
   * Prefix of the refusal messages built here; the dotted property path is appended with no
   * separator, so a bad border size gives "value is not accepted for styling.border.size".
   */
  public static final String REFUSAL_PREFIX = "value is not accepted for styling.";

  /**
   * Word lists for new background images; oneOf compares against them exactly, so case or extra
   * spaces cause a refusal. "center" is handled apart from the four corner positions.
   */
  private static final List<String> IMAGE_SIZES           = List.of("cover", "contain");
  private static final List<String> IMAGE_CORNER_POSITIONS=
      List.of("top left", "top right", "bottom left", "bottom right");
  private static final List<String> IMAGE_REPEATS         = List.of("no-repeat", "repeat");
  private static final List<String> IMAGE_ATTACHMENTS     = List.of("scroll", "fixed");

  /**
   * Inclusive margin bounds. Containers accept -60..60 and use 0 for a side with no value;
   * applications accept -40..80 and use APPLICATION_MARGIN_NEUTRAL instead (see applyMargins).
   */
  public static final int     CONTAINER_MARGIN_MIN  = -60;
  public static final int     CONTAINER_MARGIN_MAX  = 60;
  public static final int     APPLICATION_MARGIN_MIN= -40;
  public static final int     APPLICATION_MARGIN_MAX= 80;
  public static final int     APPLICATION_MARGIN_NEUTRAL = 20;
  /**
   * A border size must lie in 0..8, and 1 is used when an enabled border states no size.
   */
  public static final int     BORDER_SIZE_MAX       = 8;
  public static final int     DEFAULT_BORDER_SIZE   = 1;
  /**
   * Upper bound for the four model corner radii; the lower bound is 0 and an unstated corner
   * becomes 0.
   */
  public static final int     CORNER_MAX            = 20;
  /**
   * Text role sizes are accepted in 1..60, text background padding in -400..400 per side and text
   * background radii in 0..120.
   */
  public static final int     TEXT_SIZE_MAX         = 60;
  public static final int     TEXT_PADDING_MAX      = 400;
  public static final int     TEXT_CORNER_MAX       = 120;
  /**
   * Gradient ratio bounds: 0..100, with 50 when no ratio is given; the ratio is the percentage at
   * which the start color stops being pure.
   */
  public static final int     RATIO_MAX             = 100;
  public static final int     DEFAULT_RATIO         = 50;
  /**
   * Inclusive range for a CUSTOM height preset's pixel value.
   */
  public static final int     CUSTOM_HEIGHT_MIN     = 10;
  public static final int     CUSTOM_HEIGHT_MAX     = 1000;
  /**
   * Bounds for the layout-bg-... class tokens a new background image adds: margins 0..400, radii
   * 0..120.
   */
  public static final int     IMAGE_MARGIN_MAX      = 400;
  public static final int     IMAGE_CORNER_MAX      = 120;

  public static final String  IMAGE_SIZE_COVER        = "cover";

  public static final String  IMAGE_SIZE_CONTAIN      = "contain";

  public static final String  IMAGE_POSITION_CENTER   = "center";

  public static final String  IMAGE_REPEAT            = "repeat";

  public static final String  IMAGE_NO_REPEAT         = "no-repeat";

  public static final String  IMAGE_ATTACHMENT_SCROLL = "scroll";

  public static final String  IMAGE_ATTACHMENT_FIXED  = "fixed";

  /**
   * Color written next to a gradient effect, for the model background and for text backgrounds
   * alike; the effect string holds the gradient itself.
   */
  public static final String GRADIENT_BASE_COLOR          = "#FFFFFF00";

  /**
   * Solid background color used when an enabled solid background states none.
   */
  public static final String DEFAULT_COLOR                = "#FFFFFF";

  /**
   * Solid text background color used when an enabled solid text background states none.
   */
  public static final String TEXT_BACKGROUND_DEFAULT_COLOR= "#FFFFFFFF";

  /**
   * Joins the main color and the scroll color into one stored value, e.g. "#112233@#445566".
   */
  public static final String  SCROLL_COLOR_SEPARATOR       = "@";

  /**
   * Class tokens applyDisplay adds; DISPLAY_TOKENS removes either one before a new restriction is
   * set.
   */
  public static final String  HIDE_MOBILE_TOKEN     = "hidden-sm-and-down";

  public static final String  HIDE_DESKTOP_TOKEN    = "hidden-md-and-up";

  /**
   * The two accepted directions of a linear gradient; TO_BOTTOM is also used when none is given.
   */
  public static final String  TO_BOTTOM         = "to_bottom";

  public static final String  TO_RIGHT          = "to_right";

  /**
   * Font weight and style values written by roleValues; NORMAL serves for both weight and style.
   */
  public static final String  BOLD              = "bold";

  public static final String  ITALIC            = "italic";

  public static final String  NORMAL            = "normal";

  /**
   * Six hex digits after "#", optionally two more. hex uses matches(), so the whole trimmed value
   * must fit: "#abc" or "red" is refused.
   */
  private static final Pattern HEX_COLOR             =
      Pattern.compile("#[0-9a-fA-F]{6}(?:[0-9a-fA-F]{2})?");

  /**
   * Whole-word radius tokens such as "brtl-8" and spacing tokens such as "mt-4", "mr-md-n12" or
   * "ms-lg-3". The leading (^| ) group and the (?= |$) lookahead stop partial matches, so "xmt-4"
   * and "mt-123" (three digits) are kept.
   */
  private static final Pattern GENERATED_TOKENS      =
      Pattern.compile("(^| )((brtr|brtl|brbr|brbl)-\\d+|(mt|mr|mb|ml|ms|me)-((md|lg|xl)-)?n?\\d{1,2})(?= |$)");

  /**
   * Matches either hide token as a whole word, built from the two constants so the add and remove
   * sides stay in step.
   */
  private static final Pattern DISPLAY_TOKENS        =
      Pattern.compile("(^| )(" + HIDE_MOBILE_TOKEN + "|" + HIDE_DESKTOP_TOKEN + ")(?= |$)");

  /**
   * Tokens written by applyNewImage, e.g. "layout-bg-margin-top-12" or "layout-bg-radius-tl-8";
   * strip uses this pattern to drop the previous image layer.
   */
  private static final Pattern BACKGROUND_LAYER_TOKENS =
      Pattern.compile("(^| )layout-bg-(margin-(top|right|bottom|left)|radius-(tl|tr|br|bl))-\\d+(?= |$)");

  /**
   * Start angle of the conic gradient for each corner accepted as an angular direction; a
   * direction that is not a key here is refused.
   */
  private static final Map<String, String> ANGULAR_START_ANGLES = Map.of(
      "top_left", "90deg",
      "top_right", "180deg",
      "bottom_right", "270deg",
      "bottom_left", "0deg");

  /**
   * Merges a partial styling description onto the stored one: unstated
   * properties of an enabled block keep their stored value, a disabled block
   * replaces the stored one.
   *
   * @param stored the stored styling description, {@code null} for none
   * @param input  the partial styling description to merge
   * @param sticky true when the background is sticky
   * @return the merged styling description
   */
  public static StylingDescription merge(StylingDescription stored, StylingDescription input, boolean sticky) {
    // With no stored description every stored block is null, so each merge helper starts from an
    // empty block.
    StylingDescription base = stored == null ? new StylingDescription(null, null, null, null, null, null) : stored;
    // Without input only the background is worked out: mergeBackground returns a copy without the
    // scroll color when a non-sticky stored background has one, and null otherwise. Every other
    // block comes back null.
    if (input == null) {
      return new StylingDescription(null, null, null, mergeBackground(base.background(), null, sticky), null, null);
    }
    // Each block merges on its own. Height is never merged with the stored one: an input height
    // that is not disabled is rebuilt as enabled (an unset enabled counts as on), and a null or
    // disabled input height is passed through as given.
    return new StylingDescription(mergeMargins(base.margins(), input.margins()),
                                  mergeBorder(base.border(), input.border()),
                                  mergeCorners(base.corners(), input.corners()),
                                  mergeBackground(base.background(), input.background(), sticky),
                                  mergeText(base.text(), input.text()),
                                  input.height() != null && !off(input.height().enabled()) ?
                                      new HeightBlock(true, input.height().fixed(), input.height().customPx()) :
                                      input.height());
  }

  /**
   * Applies the styling description to the target without image uploads.
   *
   * @param target           the model being prepared
   * @param styling          the styling description, {@code null} changes
   *                         nothing
   * @param destination      the styling context the styling is applied at
   * @param sticky           true when the background is sticky
   * @param plainColorOnly   true when gradient backgrounds are not accepted
   */
  public void applyStyling(LayoutModel target,
                           StylingDescription styling,
                           StylingDestination destination,
                           boolean sticky,
                           boolean plainColorOnly) {
    // Uses ImageConsumption.none() and wraps a checked ObjectNotFoundException in an unchecked
    // one, so callers of this overload do not declare it.
    try {
      applyStyling(target, styling, destination, sticky, plainColorOnly, ImageConsumption.none());
    } catch (ObjectNotFoundException e) {
      throw new IllegalStateException(e);
    }
  }

  /**
   * Applies the styling description to the target. Values outside the accepted
   * limits, malformed colors and incoherent combinations are refused. On an
   * application, the generated spacing and radius classes are removed.
   *
   * @param target           the model being prepared
   * @param styling          the styling description, {@code null} changes nothing
   * @param destination      the styling context the styling is applied at
   * @param sticky           true when the background is sticky
   * @param plainColorOnly   true when gradient backgrounds are not accepted
   * @param images           the uploads to attach, claimed when their image is
   *                         applied
   * @throws ObjectNotFoundException when an image upload is missing
   */
  public void applyStyling(LayoutModel target,
                           StylingDescription styling,
                           StylingDestination destination,
                           boolean sticky,
                           boolean plainColorOnly,
                           ImageConsumption images) throws ObjectNotFoundException {
    // A null styling skips every apply step, but the cleanup of generated tokens below still runs
    // for applications.
    if (styling != null) {
      // Steps run in this fixed order and the first refusal stops the rest, so blocks before it
      // stay written on the target.
      StylingDescription offered = offered(styling, destination);
      applyMargins(target, offered.margins(), destination);
      applyBorder(target, offered.border());
      applyCorners(target, offered.corners());
      applyBackground(target, offered.background(), sticky, plainColorOnly, images);
      applyText(target, offered.text(), images);
      applyHeight(target, offered.height());
      // A grid cell application keeps no height: it is cleared even when applyHeight just set it,
      // so a height block there is only checked.
      if (destination == StylingDestination.GRID_CELL_APPLICATION) {
        target.setHeight(null);
      }
    }
    // Runs after applyBackground. The image layer tokens ("layout-bg-...") do not match
    // GENERATED_TOKENS and survive this step.
    if (destination.isApplication()) {
      target.setCssClass(strip(target.getCssClass(), GENERATED_TOKENS)); // generated spacing and radius
    }
  }

  /**
   * Applies a display restriction to the target's CSS classes, replacing any
   * previous restriction and keeping the other classes.
   *
   * @param target      the model being prepared
   * @param display     the requested restriction, {@code null} changes nothing
   * @param destination the styling context
   * @param refusal     the error message for a restriction the destination does
   *                    not offer
   */
  public void applyDisplay(LayoutModel target, DisplayMode display, StylingDestination destination, String refusal) {
    // A null mode leaves the classes, including any current hide token, untouched.
    if (display == null) {
      return;
    }
    // BOTH is accepted at every destination. Either hiding mode needs hasDisplay, and hiding on
    // desktop also needs hasDesktopHiding; the caller supplies the message.
    if ((display != DisplayMode.BOTH && !destination.hasDisplay()) ||
        (display == DisplayMode.HIDE_DESKTOP && !destination.hasDesktopHiding())) {
      throw new IllegalArgumentException(refusal);
    }

    // Removing any present hide token first makes the new mode replace the old one. BOTH ends here
    // with no token at all.
    String cssClass = strip(target.getCssClass(), DISPLAY_TOKENS);
    if (display == DisplayMode.HIDE_MOBILE) {
      cssClass = append(cssClass, HIDE_MOBILE_TOKEN);
    } else if (display == DisplayMode.HIDE_DESKTOP) {
      cssClass = append(cssClass, HIDE_DESKTOP_TOKEN);
    }
    // strip returns null when nothing remains, so the classes can be set to null.
    target.setCssClass(cssClass);
  }

  /**
   * Each match, with its leading space, becomes one space; runs of spaces are then collapsed and
   * the ends trimmed. Example: "a mt-4 b" with GENERATED_TOKENS gives "a b". A blank input or a
   * blank result gives null.
   */
  public static String strip(String cssClass, Pattern tokens) {
    if (StringUtils.isBlank(cssClass)) {
      return null;
    }
    String stripped = tokens.matcher(cssClass).replaceAll(" ").replaceAll(" {2,}", " ").trim();
    return StringUtils.isBlank(stripped) ? null : stripped;
  }

  /**
   * Appends after the trimmed classes with one space, or returns the token alone for null or blank
   * classes. There is no duplicate check, so callers strip the matching tokens first.
   */
  public static String append(String cssClass, String token) {
    return StringUtils.isBlank(cssClass) ? token : cssClass.trim() + " " + token;
  }

  /**
   * Keeps only the blocks the destination offers: a disabled block the
   * destination does not offer is dropped, an enabled one is refused.
   */
  private StylingDescription offered(StylingDescription styling, StylingDestination destination) {
    // Margins and background are never filtered here; only the border, corners, text and height
    // blocks depend on the destination.
    return new StylingDescription(styling.margins(),
                                  offered(styling.border(), styling.border() == null ? null : styling.border().enabled(), destination.hasBorder(), "border"),
                                  offered(styling.corners(), styling.corners() == null ? null : styling.corners().enabled(), destination.hasCorners(), "corners"),
                                  styling.background(),
                                  offered(styling.text(), styling.text() == null ? null : styling.text().enabled(), destination.hasText(), "text"),
                                  offered(styling.height(), styling.height() == null ? null : styling.height().enabled(), destination.hasHeight(), "height"));
  }

  /**
   * Returns the block when it is null or offered. Otherwise a block whose enabled is FALSE is
   * dropped to null, and one whose enabled is TRUE or null is refused; e.g. a text block with
   * unset enabled at a destination without text throws "...styling.text".
   */
  private <T> T offered(T block, Boolean enabled, boolean offered, String path) {
    if (block == null || offered) {
      return block;
    }
    if (off(enabled)) {
      return null;
    }
    throw refusal(path);
  }

  /**
   * A null or disabled input is returned as given, so a disabled block replaces the stored one.
   * The stored block is used only when enabled TRUE. For each side the input side wins, then the
   * input all, then the stored side. Example: stored top 10, input all 4 and right 8 gives top 4,
   * right 8, bottom 4, left 4, with all reset to null.
   */
  private static MarginsBlock mergeMargins(MarginsBlock stored, MarginsBlock input) {
    if (input == null || off(input.enabled())) {
      return input;
    }
    MarginsBlock base = stored != null && on(stored.enabled()) ? stored : new MarginsBlock(true, null, null, null, null, null);
    return new MarginsBlock(true,
                            null,
                            or(input.top(), input.all(), base.top()),
                            or(input.right(), input.all(), base.right()),
                            or(input.bottom(), input.all(), base.bottom()),
                            or(input.left(), input.all(), base.left()));
  }

  /**
   * Each field falls back to the stored enabled border. The result is enabled TRUE, even when the
   * input left enabled null.
   */
  private static BorderBlock mergeBorder(BorderBlock stored, BorderBlock input) {
    if (input == null || off(input.enabled())) {
      return input;
    }
    BorderBlock base = stored != null && on(stored.enabled()) ? stored : new BorderBlock(true, null, null, null);
    return new BorderBlock(true, or(input.color(), base.color()), or(input.size(), base.size()), or(input.shadow(), base.shadow()));
  }

  /**
   * Same side precedence as mergeMargins, applied to the four corners: input corner, then input
   * all, then stored corner.
   */
  private static CornersBlock mergeCorners(CornersBlock stored, CornersBlock input) {
    if (input == null || off(input.enabled())) {
      return input;
    }
    CornersBlock base = stored != null && on(stored.enabled()) ? stored : new CornersBlock(true, null, null, null, null, null);
    return new CornersBlock(true,
                            null,
                            or(input.topLeft(), input.all(), base.topLeft()),
                            or(input.topRight(), input.all(), base.topRight()),
                            or(input.bottomRight(), input.all(), base.bottomRight()),
                            or(input.bottomLeft(), input.all(), base.bottomLeft()));
  }

  /**
   * Merges the background: the fields of the other mode are replaced rather
   * than carried over, the image merges with the stored one. Without input, a
   * stored scroll color is dropped unless the background is sticky.
   */
  private static BackgroundBlock mergeBackground(BackgroundBlock stored, BackgroundBlock input, boolean sticky) {
    // A stored background that is not enabled TRUE counts as empty, so none of its values are
    // inherited.
    BackgroundBlock base = stored != null && on(stored.enabled()) ? stored :
        new BackgroundBlock(true, null, null, null, null, null, null, null, null, null);
    // With no input, a background is returned only to drop the scroll color of a non-sticky stored
    // background; it keeps every other stored value. Null means the background is left unchanged.
    if (input == null) {
      return !sticky && base.scrollColor() != null ?
          new BackgroundBlock(true, base.mode(), base.color(), base.from(), base.to(), base.ratio(), base.direction(), null,
                              base.effect(), base.image()) : null;
    }
    // A disabled input replaces the stored background as given.
    if (off(input.enabled())) {
      return input;
    }
    // The fill is restated when the input names a mode, a color or either gradient end; the stored
    // effect is then not carried over.
    boolean restated = input.mode() != null || input.color() != null || input.from() != null || input.to() != null;
    // Sending only a scroll color while the stored background has an effect is refused, because
    // the effect would be kept alongside it.
    if (!restated && base.effect() != null && input.scrollColor() != null) {
      throw new IllegalArgumentException(REFUSAL_PREFIX + "background.scroll_color");
    }
    // Mode precedence: an explicit mode, then SOLID when only a color is given, then the stored
    // mode. A null mode is treated as solid.
    BackgroundMode mode = input.mode() != null ? input.mode() :
        input.color() != null ? BackgroundMode.SOLID : base.mode();
    boolean solid = mode == null || mode == BackgroundMode.SOLID;
    // Solid mode merges the color and takes gradient fields only from the input; a gradient mode
    // merges the gradient fields and takes the color only from the input. The scroll color merges
    // only for a sticky solid background; otherwise scrollColorOrEcho drops a repeated stored
    // value. Example: stored SOLID #112233, input mode LINEAR with from and to gives color null.
    return new BackgroundBlock(true,
                               mode,
                               solid ? or(input.color(), base.color()) : input.color(),
                               solid ? input.from() : or(input.from(), base.from()),
                               solid ? input.to() : or(input.to(), base.to()),
                               solid ? input.ratio() : or(input.ratio(), base.ratio()),
                               solid ? input.direction() : or(input.direction(), base.direction()),
                               sticky && solid ? or(input.scrollColor(), base.scrollColor()) :
                                                 scrollColorOrEcho(input.scrollColor(), base.scrollColor()),
                               restated ? input.effect() : or(input.effect(), base.effect()),
                               mergeImage(base.image(), input.image(), "background.image"));
  }

  /**
   * A null input keeps the stored image. An upload id, no stored image or a different url makes
   * the input replace the image as given. Otherwise, with the same url or none, the stored image
   * is kept, and each setting the input states must equal the stored one or is refused under
   * path.size, path.position and so on.
   */
  private static BackgroundImageBlock mergeImage(BackgroundImageBlock stored, BackgroundImageBlock input, String path) {
    if (input == null) {
      return stored;
    }
    if (input.imageUploadId() != null ||
        stored == null ||
        (input.url() != null && !input.url().equals(stored.url()))) {
      return input; // a new or different image replaces the stored one
    }
    // the stored image is kept: its stated settings must match the stored ones
    if (differs(input.size(), stored.size())) {
      throw new IllegalArgumentException(REFUSAL_PREFIX + path + ".size");
    }
    if (differs(input.position(), stored.position())) {
      throw new IllegalArgumentException(REFUSAL_PREFIX + path + ".position");
    }
    if (differs(input.attachment(), stored.attachment())) {
      throw new IllegalArgumentException(REFUSAL_PREFIX + path + ".attachment");
    }
    if (differs(input.repeat(), stored.repeat())) {
      throw new IllegalArgumentException(REFUSAL_PREFIX + path + ".repeat");
    }
    if (sidesDiffer(input.margins(), stored.margins())) {
      throw new IllegalArgumentException(REFUSAL_PREFIX + path + ".margins");
    }
    if (cornersDiffer(input.corners(), stored.corners())) {
      throw new IllegalArgumentException(REFUSAL_PREFIX + path + ".corners");
    }
    return stored;
  }

  /**
   * Only a stated value can differ; a null given value always passes.
   */
  private static boolean differs(Object given, Object stored) {
    return given != null && !given.equals(stored);
  }

  /**
   * When no sides are stored, the comparison runs against nulls, so any stated side differs.
   */
  private static boolean sidesDiffer(SidesBlock given, SidesBlock stored) {
    if (given == null) {
      return false;
    }
    SidesBlock base = stored == null ? new SidesBlock(null, null, null, null) : stored;
    return differs(given.top(), base.top()) || differs(given.right(), base.right()) ||
        differs(given.bottom(), base.bottom()) || differs(given.left(), base.left());
  }

  /**
   * A disabled input differs when the stored corners round at least one corner. Each stated
   * corner, its own value or all, must equal the stored corner. Example: stored top left 8 and
   * others null, input all 8 differs at the top right. The stored enabled flag is not looked at.
   */
  private static boolean cornersDiffer(CornersBlock given, CornersBlock stored) {
    if (given == null) {
      return false;
    }
    CornersBlock base = stored == null ? new CornersBlock(null, null, null, null, null, null) : stored;
    boolean storedRounded = base.topLeft() != null || base.topRight() != null ||
        base.bottomRight() != null || base.bottomLeft() != null;
    return (off(given.enabled()) && storedRounded) ||
        differs(or(given.topLeft(), given.all()), base.topLeft()) ||
        differs(or(given.topRight(), given.all()), base.topRight()) ||
        differs(or(given.bottomRight(), given.all()), base.bottomRight()) ||
        differs(or(given.bottomLeft(), given.all()), base.bottomLeft());
  }

  /**
   * Merges the text block role by role; an unstated role is dropped and an
   * unstated icon color keeps the stored one.
   */
  private static TextBlock mergeText(TextBlock stored, TextBlock input) {
    // Same null, disabled and stored rules as the other blocks. The icon color falls back to the
    // stored one, while the roles follow mergeRole.
    if (input == null || off(input.enabled())) {
      return input;
    }
    TextBlock base = stored != null && on(stored.enabled()) ? stored : new TextBlock(true, null, null, null, null, null);
    return new TextBlock(true,
                         mergeRole(base.title(), input.title()),
                         mergeRole(base.header(), input.header()),
                         mergeRole(base.content(), input.content()),
                         mergeRole(base.subtitle(), input.subtitle()),
                         or(input.iconColor(), base.iconColor()));
  }

  /**
   * An unstated role is null in the result and drops the stored role; a stated one merges field by
   * field with it.
   */
  private static TextRoleBlock mergeRole(TextRoleBlock stored, TextRoleBlock input) {
    if (input == null) {
      return null;
    }
    TextRoleBlock base = stored == null ? new TextRoleBlock(null, null, null, null, null) : stored;
    return new TextRoleBlock(or(input.color(), base.color()),
                             or(input.size(), base.size()),
                             or(input.bold(), base.bold()),
                             or(input.italic(), base.italic()),
                             mergeTextBackground(base.background(), input.background()));
  }

  /**
   * Unlike mergeBackground there is no scroll color, and a null input gives null, so an unstated
   * text background is dropped rather than kept.
   */
  private static TextBackgroundBlock mergeTextBackground(TextBackgroundBlock stored, TextBackgroundBlock input) {
    TextBackgroundBlock base = stored != null && on(stored.enabled()) ? stored :
        new TextBackgroundBlock(true, null, null, null, null, null, null, null, null, null, null);
    if (input == null || off(input.enabled())) {
      return input;
    }
    // Mode choice and the split between solid and gradient fields follow mergeBackground exactly.
    boolean restated = input.mode() != null || input.color() != null || input.from() != null || input.to() != null;
    BackgroundMode mode = input.mode() != null ? input.mode() :
        input.color() != null ? BackgroundMode.SOLID : base.mode();
    boolean solid = mode == null || mode == BackgroundMode.SOLID;
    // The image merges under the path "text.background.image", padding side by side, and corners
    // through mergeTextCorners.
    return new TextBackgroundBlock(true,
                                   mode,
                                   solid ? or(input.color(), base.color()) : input.color(),
                                   solid ? input.from() : or(input.from(), base.from()),
                                   solid ? input.to() : or(input.to(), base.to()),
                                   solid ? input.ratio() : or(input.ratio(), base.ratio()),
                                   solid ? input.direction() : or(input.direction(), base.direction()),
                                   restated ? input.effect() : or(input.effect(), base.effect()),
                                   mergeImage(base.image(), input.image(), "text.background.image"),
                                   mergeSides(base.padding(), input.padding()),
                                   mergeTextCorners(base.corners(), input.corners()));
  }

  /**
   * A null input keeps the stored sides; otherwise each side falls back to the stored side on its
   * own.
   */
  private static SidesBlock mergeSides(SidesBlock stored, SidesBlock input) {
    if (input == null) {
      return stored;
    }
    SidesBlock base = stored == null ? new SidesBlock(null, null, null, null) : stored;
    return new SidesBlock(or(input.top(), base.top()), or(input.right(), base.right()), or(input.bottom(), base.bottom()), or(input.left(), base.left()));
  }

  /**
   * A null input keeps the stored corners here, whereas mergeCorners would return null. A disabled
   * input still replaces them.
   */
  private static CornersBlock mergeTextCorners(CornersBlock stored, CornersBlock input) {
    return input == null ? stored : mergeCorners(stored, input);
  }

  /**
   * A given scroll color equal to the stored one is treated as unstated.
   */
  private static String scrollColorOrEcho(String given, String stored) {
    // Example: stored "#445566" and given "#445566" gives null, given "#778899" is kept, and given
    // null gives null, so the stored color is never carried over.
    return given != null && given.equals(stored) ? null : given;
  }

  /**
   * First non-null of the two, or null.
   */
  private static <T> T or(T value, T fallback) {
    return value != null ? value : fallback;
  }

  /**
   * First non-null of value, all and fallback; this is the precedence of per-side values over the
   * all shorthand.
   */
  private static <T> T or(T value, T all, T fallback) {
    return value != null ? value : all != null ? all : fallback;
  }

  /**
   * Null is neither on nor off. Merge helpers treat a null-enabled input as enabled, while the
   * apply methods test !on and so clear a block whose enabled is null.
   */
  private static boolean on(Boolean enabled) {
    return Boolean.TRUE.equals(enabled);
  }

  private static boolean off(Boolean enabled) {
    return Boolean.FALSE.equals(enabled);
  }

  /**
   * A null block leaves the margins as they are; any block not enabled TRUE clears all four.
   */
  private void applyMargins(LayoutModel target, MarginsBlock margins, StylingDestination destination) {
    if (margins == null) {
      return;
    }
    if (!on(margins.enabled())) {
      target.setMarginTop(null);
      target.setMarginRight(null);
      target.setMarginBottom(null);
      target.setMarginLeft(null);
      return;
    }
    // Applications and containers differ in range and in the value for a side with neither its own
    // value nor all: 20 for an application, 0 for a container. Example: application all -50 is
    // refused as "margins.top", since top is checked first and -40 is the minimum.
    boolean application = destination.isApplication();
    int min = application ? APPLICATION_MARGIN_MIN : CONTAINER_MARGIN_MIN;
    int max = application ? APPLICATION_MARGIN_MAX : CONTAINER_MARGIN_MAX;
    int neutral = application ? APPLICATION_MARGIN_NEUTRAL : 0;
    // All four sides are checked before any setter, so a refused side leaves every margin
    // unchanged.
    int top = side(margins.top(), margins.all(), neutral, min, max, "margins.top");
    int right = side(margins.right(), margins.all(), neutral, min, max, "margins.right");
    int bottom = side(margins.bottom(), margins.all(), neutral, min, max, "margins.bottom");
    int left = side(margins.left(), margins.all(), neutral, min, max, "margins.left");

    target.setMarginTop(top);

    target.setMarginRight(right);

    target.setMarginBottom(bottom);

    target.setMarginLeft(left);
  }

  private void applyBorder(LayoutModel target, BorderBlock border) {
    if (border == null) {
      return;
    }
    // A disabled border writes size "0" as a string, not null, and clears color and shadow.
    if (!on(border.enabled())) {
      target.setBorderColor(null);
      target.setBorderSize("0");
      target.setBoxShadow(null);
      return;
    }
    // The color is required: hex refuses null, so an enabled border without a color is refused.
    String color = hex(border.color(), "border.color");

    int size = range(border.size() == null ? DEFAULT_BORDER_SIZE : border.size(), 0, BORDER_SIZE_MAX, "border.size");

    target.setBorderColor(color);

    target.setBorderSize(String.valueOf(size));

    // The shadow is stored as the string "true" or as null.
    target.setBoxShadow(Boolean.TRUE.equals(border.shadow()) ? "true" : null);
  }

  private void applyCorners(LayoutModel target, CornersBlock corners) {
    if (corners == null) {
      return;
    }
    // Corners not enabled TRUE clear all four radii.
    if (!on(corners.enabled())) {
      target.setRadiusTopLeft(null);
      target.setRadiusTopRight(null);
      target.setRadiusBottomRight(null);
      target.setRadiusBottomLeft(null);
      return;
    }
    // An unstated corner without all becomes 0. Each corner must lie in 0..20 and is refused under
    // its snake_case path.
    int topLeft = side(corners.topLeft(), corners.all(), 0, 0, CORNER_MAX, "corners.top_left");

    int topRight = side(corners.topRight(), corners.all(), 0, 0, CORNER_MAX, "corners.top_right");

    int bottomRight = side(corners.bottomRight(), corners.all(), 0, 0, CORNER_MAX, "corners.bottom_right");

    int bottomLeft = side(corners.bottomLeft(), corners.all(), 0, 0, CORNER_MAX, "corners.bottom_left");

    target.setRadiusTopLeft(topLeft);

    target.setRadiusTopRight(topRight);

    target.setRadiusBottomRight(bottomRight);

    target.setRadiusBottomLeft(bottomLeft);
  }

  private void applyBackground(LayoutModel target, BackgroundBlock background, boolean sticky, boolean plainColorOnly, ImageConsumption images) throws ObjectNotFoundException {
    if (background == null) {
      return;
    }
    // A background not enabled TRUE clears color, effect, image fields and the image layer tokens.
    if (!on(background.enabled())) {
      target.setBackgroundColor(null);
      target.setBackgroundEffect(null);
      clearImage(target);
      return;
    }
    // The image is handled first. No image clears it, an upload id installs a new one, and a url
    // must equal the model's current background image, which is then left as it is.
    BackgroundImageBlock image = background.image();
    if (image == null) {
      clearImage(target);
    } else if (image.imageUploadId() != null) {
      applyNewImage(target, image, images);
    } else if (image.url() == null || !image.url().equals(target.getBackgroundImage())) {
      throw refusal("background.image"); // a kept image must match the stored one
    }
    // A stated effect is accepted only when it equals the model's current effect. Color and effect
    // then stay as they are, and the mode fields go unchecked.
    if (background.effect() != null) {
      if (!background.effect().equals(target.getBackgroundEffect())) {
        throw refusal("background.effect"); // a stated effect must match the stored one
      }
      return;
    }
    // A missing mode counts as SOLID, so a bare color needs no mode.
    BackgroundMode mode = background.mode() == null ? BackgroundMode.SOLID : background.mode();
    if (mode == BackgroundMode.SOLID) {
      if (background.from() != null || background.to() != null || background.ratio() != null || background.direction() != null) {
        throw refusal("background.mode"); // gradient fields are not accepted in solid mode
      }
      String color = hex(background.color() == null ? DEFAULT_COLOR : background.color(), "background.color");
      // Sticky and scroll color combine as follows: a scroll color needs sticky and gives
      // "#112233@#445566"; sticky without one repeats the color, "#112233@#112233"; neither stores
      // just "#112233".
      if (background.scrollColor() != null) {
        if (!sticky) {
          throw refusal("background.scroll_color"); // a scroll color needs a sticky background
        }
        color = color + SCROLL_COLOR_SEPARATOR + hex(background.scrollColor(), "background.scroll_color");
      } else if (sticky) {
        color = color + SCROLL_COLOR_SEPARATOR + color;
      }
      target.setBackgroundColor(color);
      // Clearing the effect makes a solid fill replace a previous gradient.
      target.setBackgroundEffect(null);
    } else {
      // Gradient modes are refused outright when only plain colors are accepted, before any
      // gradient field is checked.
      if (plainColorOnly) {
        throw refusal("background.mode"); // only plain colors are accepted here
      }
      if (background.color() != null) {
        throw refusal("background.color"); // a gradient takes no solid color
      }
      if (background.scrollColor() != null) {
        throw refusal("background.scroll_color"); // a scroll color needs the solid mode
      }
      // The gradient string goes into the effect while the color gets the fixed base color.
      String effect = gradient(mode, background.from(), background.to(), background.ratio(), background.direction(), "background");
      target.setBackgroundColor(GRADIENT_BASE_COLOR);
      target.setBackgroundEffect(effect);
    }
  }

  /**
   * The upload is claimed before any setting is checked, and the value claim returns, not the
   * upload id, is stored as the background image.
   */
  private void applyNewImage(LayoutModel target, BackgroundImageBlock image, ImageConsumption images) throws ObjectNotFoundException {
    String path = "background.image";
    String placeholder = images.claim(image.imageUploadId(), "containerBackground", target.getStorageId(), path);

    // Size defaults to "cover". A null or "center" position gives "center"; any other position
    // must be one of the four corner phrases, with no fallback.
    String size = oneOf(image.size(), "cover", IMAGE_SIZES, path + ".size");

    String position = image.position() != null && !"center".equals(image.position()) ?
                                                                                      oneOf(image.position(), null,
                                                                                            IMAGE_CORNER_POSITIONS,
                                                                                            path + ".position") :
                                                                                      "center";

    // Attachment defaults to "scroll" and repeat to "no-repeat".
    String attachment = oneOf(image.attachment(), "scroll", IMAGE_ATTACHMENTS, path + ".attachment");

    String repeat = oneOf(image.repeat(), "no-repeat", IMAGE_REPEATS, path + ".repeat");
    // Dropping the previous layer tokens makes the new image's margins and radii replace the old
    // ones instead of adding to them.
    String cssClass = strip(target.getCssClass(), BACKGROUND_LAYER_TOKENS); // the previous image layer
    // Each stated margin side adds a token such as "layout-bg-margin-top-12"; an unstated side
    // adds none. Values must lie in 0..400.
    if (image.margins() != null) {
      cssClass = imageToken(cssClass, "layout-bg-margin-top-", image.margins().top(), IMAGE_MARGIN_MAX, path + ".margins.top");
      cssClass = imageToken(cssClass, "layout-bg-margin-right-", image.margins().right(), IMAGE_MARGIN_MAX, path + ".margins.right");
      cssClass = imageToken(cssClass, "layout-bg-margin-bottom-", image.margins().bottom(), IMAGE_MARGIN_MAX, path + ".margins.bottom");
      cssClass = imageToken(cssClass, "layout-bg-margin-left-", image.margins().left(), IMAGE_MARGIN_MAX, path + ".margins.left");
    }
    // Corners enabled TRUE or null add radius tokens from each corner's own value or all, in
    // 0..120. Disabled corners add none.
    if (image.corners() != null && !off(image.corners().enabled())) {
      CornersBlock corners = image.corners();
      cssClass = imageToken(cssClass, "layout-bg-radius-tl-", or(corners.topLeft(), corners.all()), IMAGE_CORNER_MAX, path + ".corners.top_left");
      cssClass = imageToken(cssClass, "layout-bg-radius-tr-", or(corners.topRight(), corners.all()), IMAGE_CORNER_MAX, path + ".corners.top_right");
      cssClass = imageToken(cssClass, "layout-bg-radius-br-", or(corners.bottomRight(), corners.all()), IMAGE_CORNER_MAX, path + ".corners.bottom_right");
      cssClass = imageToken(cssClass, "layout-bg-radius-bl-", or(corners.bottomLeft(), corners.all()), IMAGE_CORNER_MAX, path + ".corners.bottom_left");
    }
    // The setters run only after every check passed, so a refused setting leaves the model's image
    // fields unchanged.
    target.setBackgroundImage(placeholder);
    target.setBackgroundSize(size);
    target.setBackgroundPosition(position);
    target.setBackgroundAttachment(attachment);
    target.setBackgroundRepeat(repeat);
    target.setCssClass(cssClass);
  }

  /**
   * A null value leaves the classes unchanged; otherwise the range-checked number is appended to
   * the prefix.
   */
  private String imageToken(String cssClass, String prefix, Integer value, int max, String path) {
    return value == null ? cssClass : append(cssClass, prefix + range(value, 0, max, path));
  }

  /**
   * Null takes the fallback, or is refused when the fallback is null. A stated value must be in
   * the list exactly, without trimming.
   */
  private String oneOf(String value, String fallback, List<String> accepted, String path) {
    if (value == null) {
      if (fallback == null) {
        throw refusal(path);
      }
      return fallback;
    }
    if (!accepted.contains(value)) {
      throw refusal(path);
    }
    return value;
  }

  /**
   * Also removes the image layer tokens, so margins and radii of a removed image do not linger in
   * the classes.
   */
  private void clearImage(LayoutModel target) {
    target.setBackgroundImage(null);
    target.setBackgroundSize(null);
    target.setBackgroundPosition(null);
    target.setBackgroundRepeat(null);
    target.setBackgroundAttachment(null);
    target.setCssClass(strip(target.getCssClass(), BACKGROUND_LAYER_TOKENS));
  }

  /**
   * Both end colors are required hex values. The ratio defaults to 50, must lie in 0..100, and
   * marks where the start color stops: stops are from at 0%, from at ratio% and to at 100%.
   */
  private String gradient(BackgroundMode mode, String fromValue, String toValue, Integer ratioValue, String direction, String path) {
    String from = hex(fromValue, path + ".from");
    String to = hex(toValue, path + ".to");
    int ratio = range(ratioValue == null ? DEFAULT_RATIO : ratioValue, 0, RATIO_MAX, path + ".ratio");
    return switch (mode) {
      // Example: from #112233, to #445566, ratio 30, no direction gives "linear-gradient(#112233
      // 0%, #112233 30%, #445566 100%)"; "to_right" adds "to right, " before the stops.
      case LINEAR -> {
        String linearDirection = direction == null ? TO_BOTTOM : direction;
        if (!TO_BOTTOM.equals(linearDirection) && !TO_RIGHT.equals(linearDirection)) {
          throw refusal(path + ".direction");
        }
        String stops = from + " 0%, " + from + " " + ratio + "%, " + to + " 100%";
        yield TO_RIGHT.equals(linearDirection) ? "linear-gradient(to right, " + stops + ")" : "linear-gradient(" + stops + ")";
      }
      // A radial gradient takes no direction; any stated one is refused.
      case RADIAL -> {
        if (direction != null) {
          throw refusal(path + ".direction");
        }
        yield "radial-gradient(" + from + " 0%, " + from + " " + ratio + "%, " + to + " 100%)";
      }
      // Corner defaults to "top_left". The gradient spans 90 degrees from the map's start angle,
      // centered on that corner. Example: F to T, ratio 50, top_left gives "conic-gradient(from
      // 90deg at top left, F 0deg, F 45.00deg, T 90deg)".
      case ANGULAR -> {
        String corner = direction == null ? "top_left" : direction;
        String startAngle = ANGULAR_START_ANGLES.get(corner);
        if (startAngle == null) {
          throw refusal(path + ".direction");
        }
        // For top_right and bottom_left the colors swap and the middle becomes 100 minus ratio.
        // Example: ratio 30 at top_right gives T at 0deg, F at 63.00deg and F at 90deg.
        boolean reversed = "top_right".equals(corner) || "bottom_left".equals(corner);
        String edgeColor = reversed ? to : from;
        String farColor = reversed ? from : to;
        int midPercent = reversed ? RATIO_MAX - ratio : ratio;
        // Locale.ROOT keeps a dot as the decimal separator whatever the default locale.
        String midAngle = String.format(Locale.ROOT, "%.2f", midPercent / 100.0 * 90.0);
        String prefix = "conic-gradient(from " + startAngle + " at " + corner.replace('_', ' ') + ", " + edgeColor + " 0deg, ";
        yield reversed ? prefix + farColor + " " + midAngle + "deg, " + farColor + " 90deg)" :
            prefix + edgeColor + " " + midAngle + "deg, " + farColor + " 90deg)";
      }
      // Any other mode is refused under path.mode.
      default -> throw refusal(path + ".mode");
    };
  }

  /**
   * Applies the text block role by role: an unstated role keeps its values, a
   * stated one is set in full, unset properties being cleared to their
   * defaults. Only the title and header roles take a background.
   */
  private void applyText(LayoutModel target, TextBlock text, ImageConsumption images) throws ObjectNotFoundException {
    if (text == null) {
      return;
    }
    // Text not enabled TRUE clears colors and sizes, resets weights and styles to "normal", and
    // clears both role backgrounds.
    if (!on(text.enabled())) {
      target.setIconColor(null);
      target.setTextTitleColor(null);
      target.setTextTitleFontSize(null);
      target.setTextTitleFontWeight(NORMAL);
      target.setTextTitleFontStyle(NORMAL);
      target.setTextHeaderColor(null);
      target.setTextHeaderFontSize(null);
      target.setTextHeaderFontWeight(NORMAL);
      target.setTextHeaderFontStyle(NORMAL);
      target.setTextColor(null);
      target.setTextFontSize(null);
      target.setTextFontWeight(NORMAL);
      target.setTextFontStyle(NORMAL);
      target.setTextSubtitleColor(null);
      target.setTextSubtitleFontSize(null);
      target.setTextSubtitleFontWeight(NORMAL);
      target.setTextSubtitleFontStyle(NORMAL);
      clearTitleBackground(target);
      clearHeaderBackground(target);
      return;
    }
    TextRoleBlock title = text.title();
    TextRoleBlock header = text.header();
    TextRoleBlock content = text.content();
    TextRoleBlock subtitle = text.subtitle();
    // Only the title and header roles take a background; stating one on content or subtitle is
    // refused.
    if (content != null && content.background() != null) {
      throw refusal("text.content.background"); // the content role takes no background
    }
    if (subtitle != null && subtitle.background() != null) {
      throw refusal("text.subtitle.background"); // the subtitle role takes no background
    }
    // The icon color is optional and is set even when null, so an unstated icon color clears it.
    String iconColor = text.iconColor() == null ? null : hex(text.iconColor(), "text.icon_color");
    // Both backgrounds and all role values are worked out before any text setter runs, so a
    // refusal in any role stops every text write.
    TextBackgroundValues titleBackground = textBackground(title == null ? null : title.background(), target, "containerTextTitleBackground", target.getTextTitleBackgroundImage(), target.getTextTitleBackgroundEffect(), "text.title.background", images);
    TextBackgroundValues headerBackground = textBackground(header == null ? null : header.background(), target, "containerTextHeaderBackground", target.getTextHeaderBackgroundImage(), target.getTextHeaderBackgroundEffect(), "text.header.background", images);
    String[] titleValues = roleValues(title, "text.title");
    String[] headerValues = roleValues(header, "text.header");
    String[] contentValues = roleValues(content, "text.content");
    String[] subtitleValues = roleValues(subtitle, "text.subtitle");

    target.setIconColor(iconColor);

    // An unstated role keeps the model's values; a stated one sets all four values, so unset ones
    // are cleared.
    if (title != null) {
      target.setTextTitleColor(titleValues[0]);
      target.setTextTitleFontSize(titleValues[1]);
      target.setTextTitleFontWeight(titleValues[2]);
      target.setTextTitleFontStyle(titleValues[3]);
      // A background not enabled TRUE clears the title background; an unstated background leaves
      // it as it is.
      if (title.background() != null && !on(title.background().enabled())) {
        clearTitleBackground(target);
      } else if (title.background() != null) {
        target.setTextTitleBackgroundColor(titleBackground.color());
        target.setTextTitleBackgroundEffect(titleBackground.effect());
        // Image fields are written only when no image is given or a new one was claimed. No image
        // clears them, while a kept image leaves image, size, repeat and position untouched.
        if (titleBackground.image() == null || titleBackground.newImage()) {
          target.setTextTitleBackgroundImage(titleBackground.image());
          target.setTextTitleBackgroundSize(titleBackground.size());
          target.setTextTitleBackgroundRepeat(titleBackground.repeat());
          target.setTextTitleBackgroundPosition(titleBackground.position());
        }
        target.setTextTitleBackgroundPadding(titleBackground.padding());
        target.setTextTitleBackgroundRadius(titleBackground.radius());
      }
    }
    // Mirrors the title handling for the header role and its own model fields.
    if (header != null) {
      target.setTextHeaderColor(headerValues[0]);
      target.setTextHeaderFontSize(headerValues[1]);
      target.setTextHeaderFontWeight(headerValues[2]);
      target.setTextHeaderFontStyle(headerValues[3]);
      if (header.background() != null && !on(header.background().enabled())) {
        clearHeaderBackground(target);
      } else if (header.background() != null) {
        target.setTextHeaderBackgroundColor(headerBackground.color());
        target.setTextHeaderBackgroundEffect(headerBackground.effect());
        if (headerBackground.image() == null || headerBackground.newImage()) {
          target.setTextHeaderBackgroundImage(headerBackground.image());
          target.setTextHeaderBackgroundSize(headerBackground.size());
          target.setTextHeaderBackgroundRepeat(headerBackground.repeat());
          target.setTextHeaderBackgroundPosition(headerBackground.position());
        }
        target.setTextHeaderBackgroundPadding(headerBackground.padding());
        target.setTextHeaderBackgroundRadius(headerBackground.radius());
      }
    }
    // Content and subtitle take only the four role values.
    if (content != null) {
      target.setTextColor(contentValues[0]);
      target.setTextFontSize(contentValues[1]);
      target.setTextFontWeight(contentValues[2]);
      target.setTextFontStyle(contentValues[3]);
    }
    if (subtitle != null) {
      target.setTextSubtitleColor(subtitleValues[0]);
      target.setTextSubtitleFontSize(subtitleValues[1]);
      target.setTextSubtitleFontWeight(subtitleValues[2]);
      target.setTextSubtitleFontStyle(subtitleValues[3]);
    }
  }

  /**
   * The 4 values of a role - color, size in pixels, font weight and style;
   * all {@code null} for an absent role.
   */
  private String[] roleValues(TextRoleBlock role, String path) {
    // Example: color "#112233", size 14, bold true gives {"#112233", "14px", "bold", "normal"}.
    // Bold or italic null or false give "normal", and sizes must lie in 1..60.
    if (role == null) {
      return new String[]{null, null, null, null};
    }
    return new String[]{role.color() == null ? null : hex(role.color(), path + ".color"),
                        role.size() == null ? null : range(role.size(), 1, TEXT_SIZE_MAX, path + ".size") + "px",
                        Boolean.TRUE.equals(role.bold()) ? BOLD : NORMAL,
                        Boolean.TRUE.equals(role.italic()) ? ITALIC : NORMAL};
  }

  private void clearTitleBackground(LayoutModel target) {
    target.setTextTitleBackgroundColor(null);
    target.setTextTitleBackgroundEffect(null);
    target.setTextTitleBackgroundImage(null);
    target.setTextTitleBackgroundSize(null);
    target.setTextTitleBackgroundRepeat(null);
    target.setTextTitleBackgroundPosition(null);
    target.setTextTitleBackgroundPadding(null);
    target.setTextTitleBackgroundRadius(null);
  }

  private void clearHeaderBackground(LayoutModel target) {
    target.setTextHeaderBackgroundColor(null);
    target.setTextHeaderBackgroundEffect(null);
    target.setTextHeaderBackgroundImage(null);
    target.setTextHeaderBackgroundSize(null);
    target.setTextHeaderBackgroundRepeat(null);
    target.setTextHeaderBackgroundPosition(null);
    target.setTextHeaderBackgroundPadding(null);
    target.setTextHeaderBackgroundRadius(null);
  }

  /**
   * Checks one role's text background into the values applyText writes. A null or not-enabled
   * block gives TextBackgroundValues.off(), which applyText does not read.
   */
  private TextBackgroundValues textBackground(TextBackgroundBlock background,
                                              LayoutModel target,
                                              String objectType,
                                              String storedImage,
                                              String storedEffect,
                                              String path,
                                              ImageConsumption images) throws ObjectNotFoundException {
    if (background == null || !on(background.enabled())) {
      return TextBackgroundValues.off();
    }
    BackgroundImageBlock image = background.image();
    String resolvedImage = null;
    boolean newImage = false;
    String size = null;
    String repeat = null;
    String position = null;
    // A new upload is claimed under objectType. Repeat and size exclude each other: a stated
    // repeat refuses any size and leaves size null; without repeat, size defaults to "cover" and
    // repeat stays null. Position is optional but must be a corner phrase, so "center" is refused
    // here.
    if (image != null && image.imageUploadId() != null) {
      resolvedImage = images.claim(image.imageUploadId(), objectType, target.getStorageId(), path + ".image");
      newImage = true;
      if (image.repeat() != null) {
        if (image.size() != null) {
          throw refusal(path + ".image.size"); // a repeated image takes no size
        }
        repeat = oneOf(image.repeat(), null, IMAGE_REPEATS, path + ".image.repeat");
      } else {
        size = oneOf(image.size(), "cover", IMAGE_SIZES, path + ".image.size");
      }
      position = image.position() == null ? null : oneOf(image.position(), null, IMAGE_CORNER_POSITIONS, path + ".image.position");
    } else if (image != null) {
      if (image.url() == null || !image.url().equals(storedImage)) {
        throw refusal(path + ".image"); // a kept image must match the stored one
      }
      resolvedImage = storedImage;
    }
    // Padding renders all four sides, with 0px for unstated ones, e.g. "8px 0px 8px 0px".
    String padding = background.padding() == null ? null : sides(background.padding(), path + ".padding");
    // A radius is produced only for corners enabled TRUE. Null enabled gives none here, unlike
    // applyNewImage, where null enabled still adds radius tokens.
    String radius = background.corners() != null && on(background.corners().enabled()) ?
        corners(background.corners(), path + ".corners") : null;
    // An echoed effect keeps the stored gradient with the base color; the mode fields are then not
    // checked.
    if (background.effect() != null) {
      if (!background.effect().equals(storedEffect)) {
        throw refusal(path + ".effect"); // a stated effect must match the stored one
      }
      return new TextBackgroundValues(GRADIENT_BASE_COLOR, storedEffect, padding, radius, resolvedImage, newImage, size, repeat, position);
    }
    BackgroundMode mode = background.mode() == null ? BackgroundMode.SOLID : background.mode();
    String color;
    String effect = null;
    if (mode == BackgroundMode.SOLID) {
      if (background.from() != null || background.to() != null || background.ratio() != null || background.direction() != null) {
        throw refusal(path + ".mode"); // gradient fields are not accepted in solid mode
      }
      color = hex(background.color() == null ? TEXT_BACKGROUND_DEFAULT_COLOR : background.color(), path + ".color");
    } else {
      if (background.color() != null) {
        throw refusal(path + ".color"); // a gradient takes no solid color
      }
      // A gradient text background uses the same base color and gradient string as the model
      // background.
      color = GRADIENT_BASE_COLOR;
      effect = gradient(mode, background.from(), background.to(), background.ratio(), background.direction(), path);
    }
    return new TextBackgroundValues(color, effect, padding, radius, resolvedImage, newImage, size, repeat, position);
  }

  /**
   * Padding values in pixels, in the CSS order (top, right, bottom, left).
   */
  private String sides(SidesBlock sides, String path) {
    return pixels(sides.top(), -TEXT_PADDING_MAX, TEXT_PADDING_MAX, path + ".top") + " " +
        pixels(sides.right(), -TEXT_PADDING_MAX, TEXT_PADDING_MAX, path + ".right") + " " +
        pixels(sides.bottom(), -TEXT_PADDING_MAX, TEXT_PADDING_MAX, path + ".bottom") + " " +
        pixels(sides.left(), -TEXT_PADDING_MAX, TEXT_PADDING_MAX, path + ".left");
  }

  /**
   * Radii in pixels, in the CSS order (top left, top right, bottom right,
   * bottom left).
   */
  private String corners(CornersBlock corners, String path) {
    // Example: all 6 gives "6px 6px 6px 6px". An unstated corner without all is 0, and values must
    // lie in 0..120.
    return side(corners.topLeft(), corners.all(), 0, 0, TEXT_CORNER_MAX, path + ".top_left") + "px " +
        side(corners.topRight(), corners.all(), 0, 0, TEXT_CORNER_MAX, path + ".top_right") + "px " +
        side(corners.bottomRight(), corners.all(), 0, 0, TEXT_CORNER_MAX, path + ".bottom_right") + "px " +
        side(corners.bottomLeft(), corners.all(), 0, 0, TEXT_CORNER_MAX, path + ".bottom_left") + "px";
  }

  /**
   * A null block leaves the height; one not enabled TRUE clears it. An enabled block needs a
   * preset.
   */
  private void applyHeight(LayoutModel target, HeightBlock height) {
    if (height == null) {
      return;
    }
    if (!on(height.enabled())) {
      target.setHeight(null);
      return;
    }
    if (height.fixed() == null) {
      throw refusal("height.fixed");
    }
    // CUSTOM needs customPx in 10..1000, since range refuses null; e.g. 250 is stored as "250" and
    // 5 is refused. Any other preset refuses a custom value and stores the preset's stored value.
    if (height.fixed() == HeightPreset.CUSTOM) {
      target.setHeight(String.valueOf(range(height.customPx(), CUSTOM_HEIGHT_MIN, CUSTOM_HEIGHT_MAX, "height.custom_px")));
    } else {
      if (height.customPx() != null) {
        throw refusal("height.custom_px"); // a preset height takes no custom value
      }
      target.setHeight(height.fixed().getStoredValue());
    }
  }

  /**
   * A missing value counts as 0 and is still range-checked.
   */
  private String pixels(Integer value, int min, int max, String path) {
    return range(value == null ? 0 : value, min, max, path) + "px";
  }

  /**
   * Precedence is value, then all, then fallback; the fallback is range-checked too.
   */
  private int side(Integer value, Integer all, int fallback, int min, int max, String path) {
    int resolved = value != null ? value : all != null ? all : fallback;
    return range(resolved, min, max, path);
  }

  /**
   * Inclusive bounds, and null is refused, so a required value with no default must be present.
   */
  private int range(Integer value, int min, int max, String path) {
    if (value != null && value >= min && value <= max) {
      return value;
    }
    throw refusal(path);
  }

  /**
   * Returns the trimmed color when it is a valid hex color, refuses it
   * otherwise.
   */
  private String hex(String value, String path) {
    // Trims before matching and returns the trimmed color, e.g. " #abcdef " gives "#abcdef". A
    // null value is refused.
    String color = StringUtils.trim(value);
    if (color == null || !HEX_COLOR.matcher(color).matches()) {
      throw refusal(path);
    }
    return color;
  }

  /**
   * Only builds the exception; callers write "throw refusal(path)".
   */
  private IllegalArgumentException refusal(String path) {
    return new IllegalArgumentException(REFUSAL_PREFIX + path);
  }

}
