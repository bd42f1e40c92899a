/*
 * Tests the layout styling service along two paths. The static merge folds a styling call into a
 * stored styling description. applyStyling and applyDisplay check a description or display mode
 * against a destination and write what they accept onto a LayoutModel as strings, numbers and
 * class tokens. Most tests reuse one model across several calls, so each assertion reads what the
 * latest call left on top of the earlier ones. Refusals are read through two helpers that return
 * the message of the expected IllegalArgumentException. An ImageConsumption passed as a sixth
 * argument is the path by which upload ids become stored placeholders and recorded image targets.
 */
package io.melbetro.layout.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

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
import io.melbetro.layout.model.ImageTarget;
import io.melbetro.layout.model.LayoutModel;
import io.melbetro.layout.model.MarginsBlock;
import io.melbetro.layout.model.SidesBlock;
import io.melbetro.layout.model.StylingDescription;
import io.melbetro.layout.model.TextBackgroundBlock;
import io.melbetro.layout.model.TextBlock;
import io.melbetro.layout.model.TextRoleBlock;

import java.util.List;

import org.exoplatform.commons.exception.ObjectNotFoundException;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

/**
 * Unit behaviour of {@link LayoutStylingService}: the merge keeps as stored the
 * fields a call leaves unset and clears the blocks it turns off, the blocks the
 * destination does not offer are refused before any field is written, and the
 * writers translate every accepted value to the stored token.
 */
public class LayoutStylingServiceTest {

    /**
     * Prefix of the refusal messages; each check appends a field path such as "margins.top"
     * straight after the trailing dot, so the paths below are written without a leading dot.
     * Several merge checks spell the whole message out instead of using this constant, so a change
     * to the wording has to be made in both forms.
     */
    private static final String REFUSED = "value is not accepted for styling.";

  /**
   * One service instance per test method, because JUnit Jupiter builds a new instance of the test
   * class for each method by default; the calls inside one method all share it.
   */
  private LayoutStylingService service = new LayoutStylingService();

  /**
   * Each destination has its own margin range, and an off switch or an absent block behaves
   * differently; every refusal names the exact side that fails.
   */
  @Test
  public void marginsAreWrittenOnTheDestinationScale() {
    LayoutModel container = new LayoutModel();
    // MarginsBlock arguments run as enabled flag, a value for every side, then top, right, bottom
    // and left. Traced: the shared 10 fills top, bottom and left while the explicit -60 wins on
    // the right, which the four asserts below check. The banner accepts a negative margin this
    // large.
    service.applyStyling(container,
                         styling(new MarginsBlock(true, 10, null, -60, null, null),
                                 null, null, null, null, null),
                         StylingDestination.BANNER,
                         false,
                         false);
    assertEquals(10, container.getMarginTop());
    assertEquals(-60, container.getMarginRight());
    assertEquals(10, container.getMarginBottom());
    assertEquals(10, container.getMarginLeft());

    // A fresh model for the site-container-application destination shows that an unset side is not
    // left null there: only the top (80) is sent, yet the right margin reads back 20, so this
    // destination writes a value of its own for sides the call leaves out.
    LayoutModel application = new LayoutModel();
    service.applyStyling(application,
                         styling(new MarginsBlock(true, null, 80, null, null, null),
                                 null, null, null, null, null),
                         StylingDestination.SITE_CONTAINER_APPLICATION,
                         false,
                         false);
    assertEquals(80, application.getMarginTop());
    assertEquals(20, application.getMarginRight());

    // The same number can pass on one destination and fail on another. 80 on top was just accepted
    // for a site container application, but 61 on a sidebar is refused, and the message path names
    // the top side rather than the block.
    assertEquals(REFUSED + "margins.top",
                 refused(() -> service.applyStyling(container,
                                                    styling(new MarginsBlock(true, null, 61, null, null, null),
                                                            null,
                                                            null,
                                                            null,
                                                            null,
                                                            null),
                                                    StylingDestination.SIDEBAR,
                                                    false,
                                                    false)));
    // A left margin of -41 is refused for a plain application though the banner took -60. The side
    // is reported even though the all value is unset, so a failing side is named whichever way it
    // was set.
    assertEquals(REFUSED + "margins.left",
                 refused(() -> service.applyStyling(application,
                                                    styling(new MarginsBlock(true, null, null, null, null, -41),
                                                            null,
                                                            null,
                                                            null,
                                                            null,
                                                            null),
                                                    StylingDestination.APPLICATION,
                                                    false,
                                                    false)));

    // The off flag takes precedence over values the block still carries. Every side is 10 here,
    // yet the stored top and left read back null, not 10, so the flag is checked before any side
    // is written.
    service.applyStyling(container,
                         styling(new MarginsBlock(false, 10, 10, 10, 10, 10), null, null, null, null, null),
                         StylingDestination.BANNER,
                         false,
                         false);
    assertNull(container.getMarginTop());
    assertNull(container.getMarginLeft());

    // A null description leaves the model untouched, so the top margin of 80 written earlier
    // survives. The next call sends a margins block that is present but off, and that call is the
    // one that clears it.
    service.applyStyling(application, null, StylingDestination.APPLICATION, false, false);
    assertEquals(80, application.getMarginTop());
    service.applyStyling(application,
                         styling(new MarginsBlock(false, null, null, null, null, null), null, null, null, null, null),
                         StylingDestination.APPLICATION,
                         false,
                         false);
    assertNull(application.getMarginTop());
  }

  /**
   * Merge cases, each comparing records by value. The third boolean argument to merge changes the
   * outcome for backgrounds, so every case keeps the value under which its result holds.
   */
  @Test
  public void mergeKeepsWhatTheCallLeavesNullAndClearsWhatItTurnsOff() {
    // Stored side of the merge. Every block is on. Corners carry both the all value 8 and 8 on
    // each corner. The background is a LINEAR gradient from #AAAAAA to #BBBBBB at ratio 30 toward
    // to_right. The text has a title role and an icon colour, and the height uses the LARGE
    // preset.
    StylingDescription stored = new StylingDescription(new MarginsBlock(true, null, 4, 5, 6, 7),
                                                       new BorderBlock(true, "#111111", 2, true),
                                                       new CornersBlock(true, 8, 8, 8, 8, 8),
                                                       new BackgroundBlock(true,
                                                                           BackgroundMode.LINEAR,
                                                                           null,
                                                                           "#AAAAAA",
                                                                           "#BBBBBB",
                                                                           30,
                                                                           "to_right",
                                                                           null,
                                                                           null,
                                                                           null),
                                                       new TextBlock(true,
                                                                     new TextRoleBlock("#222222", 18, true, null, null),
                                                                     null,
                                                                     null,
                                                                     null,
                                                                     "#333333"),
                                                       new HeightBlock(true, HeightPreset.LARGE, null));
    // Expected result when the call names no block: six null blocks. The stored blocks do not pass
    // into the result on their own.
    StylingDescription untouched = new StylingDescription(null, null, null, null, null, null);

    // A call that declares nothing merges into nothing
    assertEquals(untouched, LayoutStylingService.merge(stored, null, false));
    // A description whose six blocks are all null merges like a null call, so the wrapper alone
    // does not pull stored blocks in.
    assertEquals(untouched,
                 LayoutStylingService
                                     .merge(stored,
                                            styling(null,
                                                    null,
                                                    null,
                                                    null,
                                                    null,
                                                    null),
                                            false));

    // Only the fields the call sets replace the stored ones; a block the
    // call turns off is cleared
    assertEquals(new MarginsBlock(true, null, 4, 10, 6, 7),
                 LayoutStylingService
                                     .merge(stored,
                                            styling(new MarginsBlock(true, null, null, 10, null, null),
                                                    null,
                                                    null,
                                                    null,
                                                    null,
                                                    null),
                                            false)
                                     .margins());

    // One call mixes every kind of edit. It changes a margin, turns the border off, changes one
    // corner, sends a new gradient ratio, sends a title role with only the italic flag and adds a
    // header role the store lacks. Height is left out so its absence in the result can be checked.
    StylingDescription merged = LayoutStylingService.merge(stored,
                                                           styling(new MarginsBlock(true, null, 10, null, null, null),
                                                                   new BorderBlock(false, null, null, null),
                                                                   new CornersBlock(true, null, null, 20, null, null),
                                                                   new BackgroundBlock(true,
                                                                                       null,
                                                                                       null,
                                                                                       null,
                                                                                       null,
                                                                                       60,
                                                                                       null,
                                                                                       null,
                                                                                       null,
                                                                                       null),
                                                                   new TextBlock(true,
                                                                                 new TextRoleBlock(null,
                                                                                                   null,
                                                                                                   null,
                                                                                                   true,
                                                                                                   null),
                                                                                 new TextRoleBlock("#444444",
                                                                                                   null,
                                                                                                   null,
                                                                                                   null,
                                                                                                   null),
                                                                                 null,
                                                                                 null,
                                                                                 null),
                                                                   null),
                                                           false);
    // Traced: the stored margins (true, null, 4, 5, 6, 7) take only the call's top of 10, giving
    // (true, null, 10, 5, 6, 7).
    assertEquals(new MarginsBlock(true, null, 10, 5, 6, 7), merged.margins());
    // The disabled border replaces the stored block entirely. The stored colour, size and shadow
    // are not kept beside the false flag.
    assertEquals(new BorderBlock(false, null, null, null), merged.border());
    // Worked corner merge: the stored all value 8 is first spread onto the four corners and
    // cleared, and then the call's top-right 20 replaces its corner. So (true, 8, 8, 8, 8, 8)
    // merged with (true, null, null, 20, null, null) gives (true, null, 8, 20, 8, 8).
    assertEquals(new CornersBlock(true, null, 8, 20, 8, 8), merged.corners());
    // Only the ratio moves, from 30 to 60. Mode, stops and direction come from the store because
    // the call leaves them null and sends no colour that would switch the mode.
    assertEquals(new BackgroundBlock(true,
                                     BackgroundMode.LINEAR,
                                     null,
                                     "#AAAAAA",
                                     "#BBBBBB",
                                     60,
                                     "to_right",
                                     null,
                                     null,
                                     null),
                 merged.background());
    // Role fields merge one at a time: the stored colour #222222, size 18 and bold flag stay, and
    // the call adds italic true.
    assertEquals(new TextRoleBlock("#222222", 18, true, true, null), merged.text().title());
    // A role absent from the store is taken as the call sent it, with its unset fields left null.
    assertEquals(new TextRoleBlock("#444444", null, null, null, null), merged.text().header());
    // The icon colour is kept from the store though the call's text block leaves it null. The
    // content role is null on both sides and stays null.
    assertEquals("#333333", merged.text().iconColor());
    assertNull(merged.text().content());
    // Height was stored, but the call names no height block, so the merged result has none. The
    // result only carries blocks the call declares, which is the same rule as the empty-call check
    // above.
    assertNull(merged.height());

    // A colour alone switches a stored gradient to solid and drops its stops
    StylingDescription restated =
                                LayoutStylingService
                                                    .merge(stored,
                                                           styling(null,
                                                                   null,
                                                                   null,
                                                                   new BackgroundBlock(true,
                                                                                       null,
                                                                                       "#555555",
                                                                                       null,
                                                                                       null,
                                                                                       null,
                                                                                       null,
                                                                                       null,
                                                                                       null,
                                                                                       null),
                                                                   null,
                                                                   null),
                                                           false);
    // Traced: the stored LINEAR block, with stops #AAAAAA and #BBBBBB, ratio 30 and direction
    // to_right, becomes SOLID #555555. Its stops, ratio and direction are null; none of the
    // gradient fields are carried into the solid result.
    assertEquals(new BackgroundBlock(true, BackgroundMode.SOLID, "#555555", null, null, null, null, null, null, null),
                 restated.background());

    // A call without an image keeps the stored one
    BackgroundImageBlock image = new BackgroundImageBlock(null, "/image", "cover", null, null, null, null, null);
    // Stored background with an image. It is solid, and its colour holds the combined
    // "colour@scroll colour" string that applyStyling writes for a sticky solid banner further
    // down. The scroll colour #222222 is also stored on its own, and the image sits at /image with
    // cover size.
    StylingDescription withImage = new StylingDescription(null,
                                                          null,
                                                          null,
                                                          new BackgroundBlock(true,
                                                                              BackgroundMode.SOLID,
                                                                              "#111111@#222222",
                                                                              null,
                                                                              null,
                                                                              null,
                                                                              null,
                                                                              "#222222",
                                                                              null,
                                                                              image),
                                                          null,
                                                          null);
    // The call sends only a new colour and no image, with the third argument true. The stored
    // image comes back equal to the one stored.
    assertEquals(image,
                 LayoutStylingService
                                     .merge(withImage,
                                            styling(null,
                                                    null,
                                                    null,
                                                    background(null, "#666666", null, null, null, null, null),
                                                    null,
                                                    null),
                                            true)
                                     .background()
                                     .image());

    // With the third argument true, a null call yields no background at all, and the stored image
    // is gone with it.
    assertNull(LayoutStylingService.merge(withImage, null, true).background());

    // With the third argument false, the same null call keeps the background and its image. The
    // separate scroll colour is dropped, while the combined string "#111111@#222222" is kept
    // exactly as stored.
    assertNull(LayoutStylingService.merge(withImage, null, false).background().scrollColor());
    assertEquals("#111111@#222222", LayoutStylingService.merge(withImage, null, false).background().color());

    // A switch away from solid drops the stored scroll colour
    assertNull(LayoutStylingService
                                   .merge(withImage,
                                          styling(null,
                                                  null,
                                                  null,
                                                  background(BackgroundMode.LINEAR,
                                                             null,
                                                             "#AAAAAA",
                                                             "#BBBBBB",
                                                             null,
                                                             null,
                                                             null),
                                                  null,
                                                  null),
                                          true)
                                   .background()
                                   .scrollColor());

    // A scroll colour resent unchanged is dropped
    BackgroundBlock echoedScroll = background(null, "#111111", null, null, null, null, "#222222");
    // Echo rule traced: the call's scroll colour #222222 equals the stored one, so merge drops it
    // instead of keeping a duplicate.
    assertNull(LayoutStylingService
                                   .merge(withImage,
                                          styling(null, null, null, echoedScroll, null, null),
                                          false)
                                   .background()
                                   .scrollColor());
    // The call's plain #111111 replaces the stored combined string "#111111@#222222". It is not
    // joined back with the scroll colour that was just dropped.
    assertEquals("#111111",
                 LayoutStylingService
                                     .merge(withImage,
                                            styling(null, null, null, echoedScroll, null, null),
                                            false)
                                     .background()
                                     .color());

    // The same echo on a gradient is dropped too
    BackgroundBlock gradientWithEcho = background(BackgroundMode.LINEAR, null, "#AAAAAA", "#BBBBBB", null, null, "#222222");
    // With a LINEAR call and the third argument true, the echoed #222222 is dropped as well, so
    // the echo check does not depend on the call staying solid.
    assertNull(LayoutStylingService.merge(withImage,
                                          styling(null, null, null, gradientWithEcho, null, null),
                                          true)
                                   .background()
                                   .scrollColor());

    // A different scroll colour is carried over
    BackgroundBlock otherScroll = background(null, "#111111", null, null, null, null, "#333333");
    // #333333 differs from the stored #222222, so it is no echo and is carried into the merged
    // block.
    assertEquals("#333333",
                 LayoutStylingService.merge(withImage, styling(null, null, null, otherScroll, null, null), false)
                                     .background()
                                     .scrollColor());

    // A partial title background only replaces the fields the call sets
    TextBackgroundBlock storedTitleBackground =
                                              new TextBackgroundBlock(true,
                                                                      BackgroundMode.SOLID,
                                                                      "#777777",
                                                                      null,
                                                                      null,
                                                                      null,
                                                                      null,
                                                                      null,
                                                                      null,
                                                                      new SidesBlock(8, 8, 8, 8),
                                                                      new CornersBlock(true, 6, 6, 6, 6, 6));
    // The stored title role carries only a background. It is solid #777777, with padding 8 on each
    // side and corners given as all 6 plus 6 on each corner. Every other role and block is null.
    StylingDescription withTitle = new StylingDescription(null,
                                                          null,
                                                          null,
                                                          null,
                                                          new TextBlock(true,
                                                                        new TextRoleBlock(null,
                                                                                          null,
                                                                                          null,
                                                                                          null,
                                                                                          storedTitleBackground),
                                                                        null,
                                                                        null,
                                                                        null,
                                                                        null),
                                                          null);
    // The call's title background sets only padding top 4 and a top-right corner of 12. Its mode
    // and colour are null.
    TextBackgroundBlock partial =
                                new TextBackgroundBlock(true,
                                                        null,
                                                        null,
                                                        null,
                                                        null,
                                                        null,
                                                        null,
                                                        null,
                                                        null,
                                                        new SidesBlock(4, null, null, null),
                                                        new CornersBlock(true, null, null, 12, null, null));
    // The merge result is read straight down to the title background, so the checks below compare
    // the merged TextBackgroundBlock and its parts directly.
    TextBackgroundBlock mergedTitle = LayoutStylingService.merge(
                                                                   withTitle,
                                                                   styling(null,
                                                                           null,
                                                                           null,
                                                                           null,
                                                                           text(new TextRoleBlock(null, null, null, null, partial),
                                                                                null,
                                                                                null),
                                                                           null),
                                                                   false).text().title().background();
    // Padding merges per side: top 4 comes from the call, and right, bottom and left 8 come from
    // the store. SidesBlock runs top, right, bottom, left.
    assertEquals(new SidesBlock(4, 8, 8, 8), mergedTitle.padding());
    // Inner corners merge like the outer ones: the stored all value 6 is spread to each corner and
    // cleared, then top-right takes 12, giving (true, null, 6, 12, 6, 6).
    assertEquals(new CornersBlock(true, null, 6, 12, 6, 6), mergedTitle.corners());
    // The stored colour survives because the call's colour is null; a padding or corner edit does
    // not reset the colour.
    assertEquals("#777777", mergedTitle.color());

    // A colour-only edit keeps the stored padding and corners
    TextBackgroundBlock colourOnly = new TextBackgroundBlock(true,
                                                             null,
                                                             "#555555",
                                                             null,
                                                             null,
                                                             null,
                                                             null,
                                                             null,
                                                             null,
                                                             null,
                                                             null);
    // This call changes only the colour, with null padding and corners, to set against the partial
    // edit above.
    TextBackgroundBlock recoloured =
                                   LayoutStylingService
                                                       .merge(withTitle,
                                                              styling(null,
                                                                      null,
                                                                      null,
                                                                      null,
                                                                      text(new TextRoleBlock(null, null, null, null, colourOnly),
                                                                           null,
                                                                           null),
                                                                      null),
                                                              false)
                                                       .text()
                                                       .title()
                                                       .background();
    // The call's #555555 replaces the stored #777777.
    assertEquals("#555555", recoloured.color());
    // Null padding in the call keeps the stored four 8s rather than clearing them.
    assertEquals(new SidesBlock(8, 8, 8, 8), recoloured.padding());
    // The comparison is with the stored corners object itself. A call without corners leaves the
    // all value 6 in place; it is spread only when the call sends corners of its own, as in the
    // partial edit above.
    assertEquals(storedTitleBackground.corners(), recoloured.corners());

    // A background turned off drops the stored image
    assertNull(LayoutStylingService
                                   .merge(withImage,
                                          styling(null,
                                                  null,
                                                  null,
                                                  new BackgroundBlock(Boolean.FALSE, null, null, null, null, null, null, null, null, null),
                                                  null,
                                                  null),
                                          true)
                                   .background()
                                   .image());

    // Without a flag the block counts as on and keeps the stored image
    BackgroundBlock noFlag = new BackgroundBlock(null, null, "#666666", null, null, null, null, null, null, null);
    // The call block's enabled flag is null. The merge reports it as Boolean.TRUE, and since the
    // block counts as on, the stored image stays beside the new colour #666666.
    BackgroundBlock mergedNoFlag = LayoutStylingService.merge(withImage,
                                                             styling(null, null, null, noFlag, null, null),
                                                             true).background();
    assertEquals(Boolean.TRUE, mergedNoFlag.enabled());
    assertEquals("#666666", mergedNoFlag.color());
    assertEquals(image, mergedNoFlag.image());

    // The flag defaults to on when at least one field of the call is set
    assertEquals(Boolean.TRUE,
                 LayoutStylingService
                                     .merge(stored,
                                            styling(new MarginsBlock(null, 3, null, null, null, null),
                                                    null,
                                                    null,
                                                    null,
                                                    null,
                                                    null),
                                            false)
                                     .margins()
                                     .enabled());
    // Only the SMALL preset is set, with a null flag, and the merged flag reads TRUE, as it did
    // for margins where only the all value 3 was set.
    assertEquals(Boolean.TRUE,
                 LayoutStylingService
                                     .merge(stored,
                                            styling(null,
                                                    null,
                                                    null,
                                                    null,
                                                    null,
                                                    new HeightBlock(null, HeightPreset.SMALL, null)),
                                            false)
                                     .height()
                                     .enabled());

    // A resent stored image may not change its size; resent without options
    // it is kept as stored
    assertEquals("value is not accepted for styling.background.image.size",
                 refused(() -> LayoutStylingService.merge(withImage,
                                                          styling(null,
                                                                  null,
                                                                  null,
                                                                  new BackgroundBlock(true,
                                                                                      null,
                                                                                      null,
                                                                                      null,
                                                                                      null,
                                                                                      null,
                                                                                      null,
                                                                                      null,
                                                                                      null,
                                                                                      new BackgroundImageBlock(null,
                                                                                                               "/image",
                                                                                                               "contain",
                                                                                                               null,
                                                                                                               null,
                                                                                                               null,
                                                                                                               null,
                                                                                                               null)),
                                                                  null,
                                                                  null),
                                                          true)));
    // The same location /image is resent with every option null, and the stored image comes back
    // unchanged with its cover size. An option that differs from the stored one, as contain does
    // just above, is refused instead.
    assertEquals(image,
                 LayoutStylingService
                                     .merge(withImage,
                                            styling(null,
                                                    null,
                                                    null,
                                                    new BackgroundBlock(Boolean.TRUE,
                                                                        null,
                                                                        null,
                                                                        null,
                                                                        null,
                                                                        null,
                                                                        null,
                                                                        null,
                                                                        null,
                                                                        new BackgroundImageBlock(null,
                                                                                                 "/image",
                                                                                                 null,
                                                                                                 null,
                                                                                                 null,
                                                                                                 null,
                                                                                                 null,
                                                                                                 null)),
                                                    null,
                                                    null),
                                            true)
                                     .background()
                                     .image());

    // Margins and corners resent in another form but with the stored values
    // keep the image, while another corner radius is refused
    BackgroundImageBlock decorated = new BackgroundImageBlock(null,
                                                              "/image",
                                                              "cover",
                                                              null,
                                                              null,
                                                              null,
                                                              new SidesBlock(4, 4, 4, 4),
                                                              new CornersBlock(true, 8, 8, 8, 8, 8));
    // This stored image also carries margins of 4 on each side and corners given as all 8 plus 8
    // on each corner, so the checks below can compare against both.
    StylingDescription withDecoratedImage = new StylingDescription(null,
                                                                   null,
                                                                   null,
                                                                   new BackgroundBlock(true,
                                                                                       BackgroundMode.SOLID,
                                                                                       "#111111",
                                                                                       null,
                                                                                       null,
                                                                                       null,
                                                                                       null,
                                                                                       null,
                                                                                       null,
                                                                                       decorated),
                                                                   null,
                                                                   null);
    // Same values in another shape: the margins give only top 4, the corners give only the all
    // value 8 with a null flag, and the location is null.
    BackgroundImageBlock sameInAnotherForm = new BackgroundImageBlock(null,
                                                                      null,
                                                                      null,
                                                                      null,
                                                                      null,
                                                                      null,
                                                                      new SidesBlock(4, null, null, null),
                                                                      new CornersBlock(null, 8, null, null, null, null));
    // Each value sent matches the store: top margin 4 against 4, and corner all 8 against all 8.
    // So the stored image is returned whole, and nothing is refused.
    assertEquals(decorated,
                 LayoutStylingService
                                     .merge(withDecoratedImage,
                                            styling(null,
                                                    null,
                                                    null,
                                                    new BackgroundBlock(Boolean.TRUE,
                                                                        null,
                                                                        null,
                                                                        null,
                                                                        null,
                                                                        null,
                                                                        null,
                                                                        null,
                                                                        null,
                                                                        sameInAnotherForm),
                                                    null,
                                                    null),
                                            false)
                                     .background()
                                     .image());
    // Top-right 12 against a stored 8 changes a corner, so merge refuses it under the corners
    // path, without a per-corner suffix.
    BackgroundImageBlock otherCorner = new BackgroundImageBlock(null,
                                                                "/image",
                                                                null,
                                                                null,
                                                                null,
                                                                null,
                                                                null,
                                                                new CornersBlock(true, null, null, 12, null, null));
    assertEquals("value is not accepted for styling.background.image.corners",
                 refused(() -> LayoutStylingService
                                                   .merge(withDecoratedImage,
                                                          styling(null,
                                                                  null,
                                                                  null,
                                                                  new BackgroundBlock(true,
                                                                                      null,
                                                                                      null,
                                                                                      null,
                                                                                      null,
                                                                                      null,
                                                                                      null,
                                                                                      null,
                                                                                      null,
                                                                                      otherCorner),
                                                                  null,
                                                                  null),
                                                          false)));

    // Changing the all value to 12 is refused in the same way, so a different all value counts as
    // a change to every corner.
    BackgroundImageBlock allOther = new BackgroundImageBlock(null,
                                                             "/image",
                                                             null,
                                                             null,
                                                             null,
                                                             null,
                                                             null,
                                                             new CornersBlock(true, 12, null, null, null, null));
    assertEquals("value is not accepted for styling.background.image.corners",
                 refused(() -> LayoutStylingService
                                                   .merge(withDecoratedImage,
                                                          styling(null,
                                                                  null,
                                                                  null,
                                                                  new BackgroundBlock(true,
                                                                                      null,
                                                                                      null,
                                                                                      null,
                                                                                      null,
                                                                                      null,
                                                                                      null,
                                                                                      null,
                                                                                      null,
                                                                                      allOther),
                                                                  null,
                                                                  null),
                                                          false)));

    // Turning off the stored corners is refused, while corners turned off on
    // an image without any are accepted
    BackgroundImageBlock unrounded = new BackgroundImageBlock(null,
                                                              "/image",
                                                              null,
                                                              null,
                                                              null,
                                                              null,
                                                              null,
                                                              new CornersBlock(false, null, null, null, null, null));
    // The stored corners are on, so a call that turns them off counts as a change and is refused.
    assertEquals("value is not accepted for styling.background.image.corners",
                 refused(() -> LayoutStylingService
                                                   .merge(withDecoratedImage,
                                                          styling(null,
                                                                  null,
                                                                  null,
                                                                  new BackgroundBlock(true,
                                                                                      null,
                                                                                      null,
                                                                                      null,
                                                                                      null,
                                                                                      null,
                                                                                      null,
                                                                                      null,
                                                                                      null,
                                                                                      unrounded),
                                                                  null,
                                                                  null),
                                                          false)));
    BackgroundImageBlock offCorners = new BackgroundImageBlock(null,
                                                               "/image",
                                                               null,
                                                               null,
                                                               null,
                                                               null,
                                                               null,
                                                               new CornersBlock(false, null, null, null, null, null));
    // The plain image stores no corners. Corners sent turned off match that, so the image is kept
    // as stored.
    assertEquals(image,
                 LayoutStylingService
                                     .merge(withImage,
                                            styling(null,
                                                    null,
                                                    null,
                                                    new BackgroundBlock(Boolean.TRUE,
                                                                        null,
                                                                        null,
                                                                        null,
                                                                        null,
                                                                        null,
                                                                        null,
                                                                        null,
                                                                        null,
                                                                        offCorners),
                                                    null,
                                                    null),
                                            true)
                                     .background()
                                     .image());

    // Empty corners on a plain image are accepted
    BackgroundImageBlock emptyCorners = new BackgroundImageBlock(null,
                                                                 "/image",
                                                                 null,
                                                                 null,
                                                                 null,
                                                                 null,
                                                                 null,
                                                                 new CornersBlock(null, null, null, null, null, null));
    // A corners block with every field null, flag included, is also accepted against the
    // cornerless image and changes nothing.
    assertEquals(image,
                 LayoutStylingService
                                     .merge(withImage,
                                            styling(null,
                                                    null,
                                                    null,
                                                    new BackgroundBlock(Boolean.TRUE,
                                                                        null,
                                                                        null,
                                                                        null,
                                                                        null,
                                                                        null,
                                                                        null,
                                                                        null,
                                                                        null,
                                                                        emptyCorners),
                                                    null,
                                                    null),
                                            true)
                                     .background()
                                     .image());

    // Another margin on a stored image is refused
    BackgroundImageBlock otherMargin = new BackgroundImageBlock(null,
                                                                "/image",
                                                                null,
                                                                null,
                                                                null,
                                                                null,
                                                                new SidesBlock(null, 2, null, null),
                                                                null);
    // A right margin of 2 against the stored 4 is refused. The message stops at margins without
    // naming the side, unlike the outer margin checks, which name it.
    assertEquals("value is not accepted for styling.background.image.margins",
                 refused(() -> LayoutStylingService
                                                   .merge(withDecoratedImage,
                                                          styling(null,
                                                                  null,
                                                                  null,
                                                                  new BackgroundBlock(true,
                                                                                      null,
                                                                                      null,
                                                                                      null,
                                                                                      null,
                                                                                      null,
                                                                                      null,
                                                                                      null,
                                                                                      null,
                                                                                      otherMargin),
                                                                  null,
                                                                  null),
                                                          false)));
    // Stored background with no mode and no image, but with an effect string beside the colour
    // #111111.
    StylingDescription unparsed = new StylingDescription(null,
                                                         null,
                                                         null,
                                                         new BackgroundBlock(true,
                                                                             null,
                                                                             "#111111",
                                                                             null,
                                                                             null,
                                                                             null,
                                                                             null,
                                                                             null,
                                                                             "linear-gradient(red, blue)",
                                                                             null),
                                                         null,
                                                         null);
    // With no image in the store, a null call drops this background entirely, as it did for the
    // gradient store at the top.
    assertNull(LayoutStylingService.merge(unparsed, null, false).background());
    // An enabled call block with every field null carries the stored effect string across
    // unchanged.
    assertEquals("linear-gradient(red, blue)",
                 LayoutStylingService
                                     .merge(unparsed,
                                            styling(null,
                                                    null,
                                                    null,
                                                    new BackgroundBlock(true, null, null, null, null, null, null, null, null, null),
                                                    null,
                                                    null),
                                            false)
                                     .background()
                                     .effect());

    // A mode switch drops a stored effect
    assertNull(LayoutStylingService
                                   .merge(unparsed,
                                          styling(null,
                                                  null,
                                                  null,
                                                  background(BackgroundMode.RADIAL, null, "#AAAAAA", "#BBBBBB", null, null, null),
                                                  null,
                                                  null),
                                          false)
                                   .background()
                                   .effect());

    // The store here has no scroll colour of its own, so the call's #222222 is no echo. With the
    // third argument true it is refused under background.scroll_color.
    assertEquals("value is not accepted for styling.background.scroll_color",
                 refused(() -> LayoutStylingService.merge(unparsed,
                                                          styling(null,
                                                                  null,
                                                                  null,
                                                                  new BackgroundBlock(true,
                                                                                      null,
                                                                                      null,
                                                                                      null,
                                                                                      null,
                                                                                      null,
                                                                                      null,
                                                                                      "#222222",
                                                                                      null,
                                                                                      null),
                                                                  null,
                                                                  null),
                                                          true)));
    }

  /**
   * Border and corner writes on applications, their off values, and the block-level refusal on
   * containers.
   */
  @Test
  public void borderAndCornersAreOfferedToApplicationsOnly() {
    LayoutModel application = new LayoutModel();
    // BorderBlock runs as enabled, colour, size and shadow. With size null the stored size is the
    // string "1", and shadow true is stored as the string "true". Corners use the same
    // all-then-corner order as margins: all 8, top-right 20.
    service.applyStyling(application,
                         styling(null,
                                 new BorderBlock(true, "#123456", null, true),
                                 new CornersBlock(true, 8, null, 20, null, null),
                                 null,
                                 null,
                                 null),
                         StylingDestination.SITE_CONTAINER_APPLICATION,
                         false,
                         false);
    assertEquals("#123456", application.getBorderColor());
    assertEquals("1", application.getBorderSize());
    assertEquals("true", application.getBoxShadow());
    // Top-left and bottom-right read 8 from the all value, and top-right reads 20. That 20 is
    // inside the limit here, while 21 is refused for an application at the end of this test.
    assertEquals(8, application.getRadiusTopLeft());
    assertEquals(20, application.getRadiusTopRight());
    assertEquals(8, application.getRadiusBottomRight());

    // Both blocks sent turned off on the same model, to check which stored field each off switch
    // clears.
    service.applyStyling(application,
                         styling(null,
                                 new BorderBlock(false, null, null, null),
                                 new CornersBlock(false, null, null, null, null, null),
                                 null,
                                 null,
                                 null),
                         StylingDestination.SITE_CONTAINER_APPLICATION,
                         false,
                         false);
    assertNull(application.getBorderColor());
    // The off border writes size "0" rather than null, while colour, shadow and radius become
    // null.
    assertEquals("0", application.getBorderSize());
    assertNull(application.getBoxShadow());
    assertNull(application.getRadiusTopLeft());

    LayoutModel banner = new LayoutModel();
    // A banner refuses a border turned on, and a sidebar refuses corners turned on. The message
    // names only the block, since the destination does not offer it at all.
    assertEquals(REFUSED + "border",
                 refused(() -> service.applyStyling(banner,
                                                    styling(null,
                                                            new BorderBlock(true, "#123456", 1, null),
                                                            null,
                                                            null,
                                                            null,
                                                            null),
                                                    StylingDestination.BANNER,
                                                    false,
                                                    false)));
    assertEquals(REFUSED + "corners",
                 refused(() -> service.applyStyling(banner,
                                                    styling(null,
                                                            null,
                                                            new CornersBlock(true, 4, null, null, null, null),
                                                            null,
                                                            null,
                                                            null),
                                                    StylingDestination.SIDEBAR,
                                                    false,
                                                    false)));
    // A null description writes no border on a banner, so the size, never set on this new model,
    // stays null instead of becoming "0".
    service.applyStyling(banner, null, StylingDestination.BANNER, false, false);
    assertNull(banner.getBorderSize());

    // A size of 9 is refused for an application border, while the default 1 written above was
    // accepted.
    assertEquals(REFUSED + "border.size",
                 refused(() -> service.applyStyling(application,
                                                    styling(null,
                                                            new BorderBlock(true, "#123456", 9, null),
                                                            null,
                                                            null,
                                                            null,
                                                            null),
                                                    StylingDestination.APPLICATION,
                                                    false,
                                                    false)));
    // A colour name is refused. Only the hex form, such as #123456 above, has been accepted.
    assertEquals(REFUSED + "border.color",
                 refused(() -> service.applyStyling(application,
                                                    styling(null,
                                                            new BorderBlock(true, "red", 1, null),
                                                            null,
                                                            null,
                                                            null,
                                                            null),
                                                    StylingDestination.APPLICATION,
                                                    false,
                                                    false)));
    // The sixth CornersBlock argument is bottom-left, as the path shows, and 21 is one above the
    // 20 accepted earlier.
    assertEquals(REFUSED + "corners.bottom_left",
                 refused(() -> service.applyStyling(application,
                                                    styling(null,
                                                            null,
                                                            new CornersBlock(true, null, null, null, null, 21),
                                                            null,
                                                            null,
                                                            null),
                                                    StylingDestination.APPLICATION,
                                                    false,
                                                    false)));
  }

  /**
   * The last two arguments of applyStyling decide whether a scroll colour may be sent and how the
   * solid colour is stored.
   */
  @Test
  public void solidBackgroundCarriesTheScrollColourOfAStickyContainerOnly() {
    LayoutModel banner = new LayoutModel();
    // With the arguments (true, true), colour #111111 and scroll colour #222222 are written as the
    // single string "#111111@#222222". No effect is stored for a solid background.
    service.applyStyling(banner,
                         styling(null,
                                 null,
                                 null,
                                 background(BackgroundMode.SOLID, "#111111", null, null, null, null, "#222222"),
                                 null,
                                 null),
                         StylingDestination.BANNER,
                         true,
                         true);
    assertEquals("#111111@#222222", banner.getBackgroundColor());
    assertNull(banner.getBackgroundEffect());

    // Without colours a sticky solid background falls back to white for both
    service.applyStyling(banner, styling(null, null, null, background(null, null, null, null, null, null, null), null, null),
                         StylingDestination.BANNER,
                         true,
                         true);
    // Traced fallback: both colours are unset, so each side takes #FFFFFF, giving
    // "#FFFFFF@#FFFFFF".
    assertEquals("#FFFFFF@#FFFFFF", banner.getBackgroundColor());

    // With the fourth argument false and the fifth true, the colour is written alone, with no @
    // part.
    service.applyStyling(banner, styling(null, null, null, background(null, "#111111", null, null, null, null, null), null, null),
                         StylingDestination.BANNER,
                         false,
                         true);
    assertEquals("#111111", banner.getBackgroundColor());
    // The same (false, true) arguments refuse a scroll colour, which was accepted above with the
    // fourth argument true.
    assertEquals(REFUSED + "background.scroll_color",
                 refused(() -> service.applyStyling(banner,
                                                    styling(null,
                                                            null,
                                                            null,
                                                            background(null, "#111111", null, null, null, null, "#222222"),
                                                            null,
                                                            null),
                                                    StylingDestination.BANNER,
                                                    false,
                                                    true)));

    // A colour outside the hex form is refused
    assertEquals(REFUSED + "background.color",
                 refused(() -> service.applyStyling(banner,
                                                    styling(null,
                                                            null,
                                                            null,
                                                            background(null, "white", null, null, null, null, null),
                                                            null,
                                                            null),
                                                    StylingDestination.BANNER,
                                                    false,
                                                    true)));

    // Turning the block off clears the page colour
    service.applyStyling(banner,
                         styling(null,
                                 null,
                                 null,
                                 new BackgroundBlock(Boolean.FALSE, null, "#111111", null, null, null, null, null, null, null),
                                 null,
                                 null),
                         StylingDestination.BANNER,
                         true,
                         true);
    // The off flag wins over the #111111 still in the block, and the stored colour becomes null.
    assertNull(banner.getBackgroundColor());
  }

  /**
   * Gradient strings for each mode, written with their stop positions, and the refusals for stops,
   * directions and ratios that do not fit.
   */
  @Test
  public void gradientsAreWrittenAsTheEditorWritesThem() {
    // One sidebar model is reused, and each call overwrites the effect of the previous one, so
    // every assertion reads only the latest gradient.
    LayoutModel cell = new LayoutModel();

    // A gradient leaves a transparent page colour
    service.applyStyling(cell,
                         styling(null,
                                 null,
                                 null,
                                 background(BackgroundMode.LINEAR, null, "#AAAAAA", "#BBBBBB", 30, null, null),
                                 null,
                                 null),
                         StylingDestination.SIDEBAR,
                         false,
                         false);
    // The page colour is the eight-digit hex white whose last pair is 00.
    assertEquals("#FFFFFF00", cell.getBackgroundColor());
    // Worked linear string: ratio 30 holds the first stop from 0% to 30%, and the second stop
    // comes at 100%. With no direction, the direction part is left out of the string.
    assertEquals("linear-gradient(#AAAAAA 0%, #AAAAAA 30%, #BBBBBB 100%)", cell.getBackgroundEffect());

    // A missing ratio defaults to 50%
    service.applyStyling(cell,
                         styling(null,
                                 null,
                                 null,
                                 background(BackgroundMode.LINEAR, null, "#AAAAAA", "#BBBBBB", null, "to_right", null),
                                 null,
                                 null),
                         StylingDestination.SIDEBAR,
                         false,
                         false);
    // The direction token to_right is written as "to right", underscore to space, as the first
    // argument; with no ratio the middle stop sits at 50%.
    assertEquals("linear-gradient(to right, #AAAAAA 0%, #AAAAAA 50%, #BBBBBB 100%)", cell.getBackgroundEffect());

    service.applyStyling(cell,
                         styling(null, null, null, background(BackgroundMode.RADIAL, null, "#AAAAAA", "#BBBBBB", 70, null, null),
                                 null,
                                 null),
                         StylingDestination.SIDEBAR,
                         false,
                         false);
    // Radial uses the same three-stop layout, here with ratio 70 and no direction.
    assertEquals("radial-gradient(#AAAAAA 0%, #AAAAAA 70%, #BBBBBB 100%)", cell.getBackgroundEffect());

    service.applyStyling(cell,
                         styling(null, null, null, background(BackgroundMode.ANGULAR, null, "#AAAAAA", "#BBBBBB", 50, "top_left", null),
                                 null,
                                 null),
                         StylingDestination.SIDEBAR,
                         false,
                         false);
    // Worked angular case: top_left gives a start of 90deg at top left and a 90deg sweep. Ratio 50
    // puts the middle stop at 50% of 90 = 45.00deg, which is written with two decimals.
    assertEquals("conic-gradient(from 90deg at top left, #AAAAAA 0deg, #AAAAAA 45.00deg, #BBBBBB 90deg)",
                 cell.getBackgroundEffect());

    service.applyStyling(cell,
                         styling(null, null, null, background(BackgroundMode.ANGULAR, null, "#AAAAAA", "#BBBBBB", 30, "top_right", null),
                                 null,
                                 null),
                         StylingDestination.SIDEBAR,
                         false,
                         false);
    // With top_right the start becomes 180deg and the colours are swapped: #BBBBBB opens at 0deg,
    // and #AAAAAA starts at 90 × (100 − 30) / 100 = 63.00deg and holds to 90deg.
    assertEquals("conic-gradient(from 180deg at top right, #BBBBBB 0deg, #AAAAAA 63.00deg, #AAAAAA 90deg)",
                 cell.getBackgroundEffect());

    // A banner takes no gradient
    assertEquals(REFUSED + "background.mode",
                 refused(() -> service.applyStyling(cell,
                                                    styling(null,
                                                            null,
                                                            null,
                                                            background(BackgroundMode.LINEAR, null, "#AAAAAA", "#BBBBBB", null, null, null),
                                                            null,
                                                            null),
                                                    StylingDestination.BANNER,
                                                    false,
                                                    true)));
    // The ratio is a percentage, so 101 is refused.
    assertEquals(REFUSED + "background.ratio",
                 refused(() -> service.applyStyling(cell,
                                                    styling(null,
                                                            null,
                                                            null,
                                                            background(BackgroundMode.RADIAL, null, "#AAAAAA", "#BBBBBB", 101, null, null),
                                                            null,
                                                            null),
                                                    StylingDestination.SIDEBAR,
                                                    false,
                                                    false)));

    // A direction must fit the mode
    assertEquals(REFUSED + "background.direction",
                 refused(() -> service.applyStyling(cell,
                                                    styling(null,
                                                            null,
                                                            null,
                                                            background(BackgroundMode.ANGULAR, null, "#AAAAAA", "#BBBBBB", null, "left", null),
                                                            null,
                                                            null),
                                                    StylingDestination.SIDEBAR,
                                                    false,
                                                    false)));
    // A radial gradient refuses to_right just as an angular one refuses left. Angular took corner
    // tokens such as top_left, linear took to_ tokens, and no radial call above sent a direction.
    assertEquals(REFUSED + "background.direction",
                 refused(() -> service.applyStyling(cell,
                                                    styling(null,
                                                            null,
                                                            null,
                                                            background(BackgroundMode.RADIAL, null, "#AAAAAA", "#BBBBBB", null, "to_right", null),
                                                            null,
                                                            null),
                                                    StylingDestination.SIDEBAR,
                                                    false,
                                                    false)));

    // A gradient needs both stops and no page colour
    assertEquals(REFUSED + "background.to",
                 refused(() -> service.applyStyling(cell,
                                                    styling(null,
                                                            null,
                                                            null,
                                                            background(BackgroundMode.LINEAR, null, "#AAAAAA", null, null, null, null),
                                                            null,
                                                            null),
                                                    StylingDestination.SIDEBAR,
                                                    false,
                                                    false)));
    // A page colour sent next to gradient stops is refused; the page colour of a gradient is
    // written by the service itself.
    assertEquals(REFUSED + "background.color",
                 refused(() -> service.applyStyling(cell,
                                                    styling(null,
                                                            null,
                                                            null,
                                                            background(BackgroundMode.LINEAR, "#111111", "#AAAAAA", "#BBBBBB", null, null, null),
                                                            null,
                                                            null),
                                                    StylingDestination.SIDEBAR,
                                                    false,
                                                    false)));

    // Gradient stops are refused on a solid background
    assertEquals(REFUSED + "background.mode",
                 refused(() -> service.applyStyling(cell,
                                                    styling(null,
                                                            null,
                                                            null,
                                                            background(BackgroundMode.SOLID, "#111111", "#AAAAAA", null, null, null, null),
                                                            null,
                                                            null),
                                                    StylingDestination.SIDEBAR,
                                                    false,
                                                    false)));
  }

  /**
   * Image checks that need no ImageConsumption: without one, a new upload id and a new effect
   * string are refused.
   */
  @Test
  public void imagesAreNotWrittenHere() {
    // The five-argument applyStyling takes no ImageConsumption, so an image with the upload id u1
    // has no path to acceptance here.
    LayoutModel cell = new LayoutModel();

    // Without an image consumption a new image is refused
    BackgroundImageBlock image = new BackgroundImageBlock("u1", null, null, null, null, null, null, null);
    assertEquals(REFUSED + "background.image",
                 refused(() -> service.applyStyling(cell,
                                                    styling(null,
                                                            null,
                                                            null,
                                                            new BackgroundBlock(true, null, "#111111", null, null, null, null, null, null, image),
                                                            null,
                                                            null),
                                                    StylingDestination.SIDEBAR,
                                                    false,
                                                    false)));

    // The title block's own background is checked like the page background
    TextBackgroundBlock textBackground =
                                      new TextBackgroundBlock(true, null, null, null, null, null, null, null, image, null, null);
    // A title background is checked under its own path, text.title.background.image, so refusals
    // point into the text block.
    assertEquals(REFUSED + "text.title.background.image",
                 refused(() -> service.applyStyling(cell,
                                                    styling(null,
                                                            null,
                                                            null,
                                                            null,
                                                            text(new TextRoleBlock(null, null, null, null, textBackground),
                                                                 null,
                                                                 null),
                                                            null),
                                                    StylingDestination.SIDEBAR,
                                                    false,
                                                    false)));

    // An effect is only carried over from a stored declaration: as a new
    // declaration it is refused
    assertEquals(REFUSED + "background.effect",
                 refused(() -> service.applyStyling(cell,
                                                    styling(null,
                                                            null,
                                                            null,
                                                            new BackgroundBlock(true, null, null, null, null, null, null, null,
                                                                                "url(x)", null),
                                                            null,
                                                            null),
                                                    StylingDestination.SIDEBAR,
                                                    false,
                                                    false)));
  }

  /**
   * A stored image is kept when the call sends it back, is replaced only under refusal rules, and
   * is removed together with its options and class tokens.
   */
  @Test
  public void aStoredImageSurvivesWhenRepeatedAndGoesWithItsTokensWhenCleared() {
    LayoutModel cell = new LayoutModel();
    cell.setBackgroundColor("#111111");
    // The model is set up through setters with an image location, colour, size, attachment and
    // class tokens, so the calls below meet a stored image without any upload.
    cell.setBackgroundImage("/portal/rest/v1/social/attachments/containerBackground/site_5_12/7");
    cell.setBackgroundSize("cover");
    cell.setBackgroundAttachment("fixed");
    // The image margin and radius tokens live in the class list
    cell.setCssClass("custom layout-bg-margin-top-4 layout-bg-radius-tl-8");

    // An unchanged image repeated back is not a new image: the colour
    // change goes through next to the stored image and its options
    BackgroundImageBlock stored = new BackgroundImageBlock(null, cell.getBackgroundImage(), "cover", null, "fixed", null, null, null);
    // The call's image has no upload id, but it carries the stored location with the same cover
    // and fixed options. It matches the model's stored image and passes without an
    // ImageConsumption.
    service.applyStyling(cell,
                         styling(null, null, null, new BackgroundBlock(true, null, "#222222", null, null, null, null, null, null, stored),
                                 null,
                                 null),
                         StylingDestination.SIDEBAR,
                         false,
                         false);
    assertEquals("#222222", cell.getBackgroundColor());
    assertEquals(stored.url(), cell.getBackgroundImage());
    assertEquals("cover", cell.getBackgroundSize());
    assertEquals("fixed", cell.getBackgroundAttachment());
    // Its tokens stay too
    assertEquals("custom layout-bg-margin-top-4 layout-bg-radius-tl-8", cell.getCssClass());

    // A different location is still a new image and stays refused
    BackgroundImageBlock other = new BackgroundImageBlock(null, "/other", null, null, null, null, null, null);
    // /other differs from the stored location, so it counts as a new image and, with no
    // ImageConsumption, is refused.
    assertEquals(REFUSED + "background.image",
                 refused(() -> service.applyStyling(cell,
                                                    styling(null,
                                                            null,
                                                            null,
                                                            new BackgroundBlock(true, null, "#222222", null, null, null, null, null, null, other),
                                                            null,
                                                            null),
                                                    StylingDestination.SIDEBAR,
                                                    false,
                                                    false)));

    // A colour-only edit drops the image, its options and its tokens
    service.applyStyling(cell,
                         styling(null, null, null, background(null, "#333333", null, null, null, null, null), null, null),
                         StylingDestination.SIDEBAR,
                         false,
                         false);
    // A colour-only edit sets the image, size and attachment back to null.
    assertNull(cell.getBackgroundImage());
    assertNull(cell.getBackgroundSize());
    assertNull(cell.getBackgroundAttachment());
    // The layout-bg margin and radius tokens are removed from the class list, while the unrelated
    // custom token stays.
    assertEquals("custom", cell.getCssClass());

    // A stored effect resent unchanged survives
    cell.setBackgroundEffect("linear-gradient(red, blue)");
    // The effect is set on the model, and the call repeats the same string. It matches what is
    // stored, so it is not a new declaration like the refused url(x) earlier.
    service.applyStyling(cell,
                         styling(null,
                                 null,
                                 null,
                                 new BackgroundBlock(true, null, "#333333", null, null, null, null, null, "linear-gradient(red, blue)", null),
                                 null,
                                 null),
                         StylingDestination.SIDEBAR,
                         false,
                         false);
    assertEquals("linear-gradient(red, blue)", cell.getBackgroundEffect());
    assertEquals("#333333", cell.getBackgroundColor());

    // The title background follows the same rules: a repeated stored image
    // survives and a colour-only edit drops it
    cell.setTextTitleBackgroundImage("/title");
    cell.setTextTitleBackgroundColor("#444444");
    // The title background sends no upload id but the stored location /title, so it is accepted
    // with a new colour.
    TextBackgroundBlock repeated =
                                 new TextBackgroundBlock(true,
                                                         null,
                                                         "#555555",
                                                         null,
                                                         null,
                                                         null,
                                                         null,
                                                         null,
                                                         new BackgroundImageBlock(null, "/title", null, null, null, null, null, null),
                                                         null,
                                                         null);
    service.applyStyling(cell,
                         styling(null, null, null, null, text(new TextRoleBlock(null, null, null, null, repeated), null, null), null),
                         StylingDestination.SIDEBAR,
                         false,
                         false);
    assertEquals("/title", cell.getTextTitleBackgroundImage());
    assertEquals("#555555", cell.getTextTitleBackgroundColor());

    // A title background with only a colour removes the stored title image.
    service.applyStyling(cell,
                         styling(null,
                                 null,
                                 null,
                                 null,
                                 text(new TextRoleBlock(null,
                                                        null,
                                                        null,
                                                        null,
                                                        new TextBackgroundBlock(true,
                                                                                null,
                                                                                "#666666",
                                                                                null,
                                                                                null,
                                                                                null,
                                                                                null,
                                                                                null,
                                                                                null,
                                                                                null,
                                                                                null)),
                                      null,
                                      null),
                                 null),
                         StylingDestination.SIDEBAR,
                         false,
                         false);
    assertNull(cell.getTextTitleBackgroundImage());
    assertEquals("#666666", cell.getTextTitleBackgroundColor());

    // Corners turned off drop the radius
    cell.setTextTitleBackgroundRadius("6px 6px 6px 6px");
    // The radius is stored as four pixel values in one string; corners turned off set it back to
    // null.
    service.applyStyling(cell,
                         styling(null,
                                 null,
                                 null,
                                 null,
                                 text(new TextRoleBlock(null,
                                                        null,
                                                        null,
                                                        null,
                                                        new TextBackgroundBlock(true,
                                                                                null,
                                                                                "#666666",
                                                                                null,
                                                                                null,
                                                                                null,
                                                                                null,
                                                                                null,
                                                                                null,
                                                                                null,
                                                                                new CornersBlock(false, null, null, null, null, null))),
                                      null,
                                      null),
                                 null),
                         StylingDestination.SIDEBAR,
                         false,
                         false);
    assertNull(cell.getTextTitleBackgroundRadius());
  }

  /**
   * How text roles map to stored fields: pixel sizes, weight and style keywords, background
   * padding and radius strings, and the reset when text is turned off.
   */
  @Test
  public void textRolesStoreTheirSizeInPixelsAndTheirStyleAsAKeyword() {
    LayoutModel cell = new LayoutModel();

    // Title background with padding top 4, bottom 4 and left 8, and corners all 6, top-left 6 and
    // top-right 12; no colour.
    TextBackgroundBlock titleBackground =
                                        new TextBackgroundBlock(true,
                                                                null,
                                                                null,
                                                                null,
                                                                null,
                                                                null,
                                                                null,
                                                                null,
                                                                null,
                                                                new SidesBlock(4, null, 4, 8),
                                                                new CornersBlock(true, 6, null, 12, null, null));
    // TextBlock runs as enabled, title, header, content, a fifth role left null, and icon colour.
    // The title is bold, the header is not bold but italic, and the content has colour #333333 at
    // size 16.
    TextBlock text = new TextBlock(true,
                                   new TextRoleBlock("#111111", 20, true, null, titleBackground),
                                   new TextRoleBlock(null, null, false, true, null),
                                   new TextRoleBlock("#333333", 16, null, null, null),
                                   null,
                                   "#444444");
    service.applyStyling(cell, styling(null, null, null, null, text, null), StylingDestination.SIDEBAR, false, false);

    // Sizes are stored in pixels
    assertEquals("#111111", cell.getTextTitleColor());
    // Size 20 is stored as "20px".
    assertEquals("20px", cell.getTextTitleFontSize());
    // Bold true is stored as "bold", and italic null as "normal".
    assertEquals("bold", cell.getTextTitleFontWeight());
    assertEquals("normal", cell.getTextTitleFontStyle());
    // A background without a colour defaults to opaque white
    assertEquals("#FFFFFFFF", cell.getTextTitleBackgroundColor());
    assertNull(cell.getTextTitleBackgroundEffect());
    // The padding is stored as top, right, bottom and left in pixels, an
    // unset side as 0
    assertEquals("4px 0px 4px 8px", cell.getTextTitleBackgroundPadding());
    // Radius traced in top-left, top-right, bottom-right, bottom-left order: 6 from top-left, 12
    // from top-right, and the all value 6 for the two bottom corners.
    assertEquals("6px 12px 6px 6px", cell.getTextTitleBackgroundRadius());

    // Header: bold false gives "normal", italic true gives "italic", and the null colour is stored
    // as null.
    assertNull(cell.getTextHeaderColor());
    assertEquals("normal", cell.getTextHeaderFontWeight());
    assertEquals("italic", cell.getTextHeaderFontStyle());
    assertNull(cell.getTextHeaderBackgroundColor());
    // The content role is stored in the unprefixed text colour and font size fields.
    assertEquals("#333333", cell.getTextColor());
    assertEquals("16px", cell.getTextFontSize());
    // A role left out of the call keeps null fields; it is not written as "normal" the way a sent
    // role is.
    assertNull(cell.getTextSubtitleColor());
    assertNull(cell.getTextSubtitleFontWeight());
    assertEquals("#444444", cell.getIconColor());

    // A partial role resets its unset weight to normal
    service.applyStyling(cell,
                         styling(null, null, null, null, text(new TextRoleBlock(null, 24, null, null, null), null, null), null),
                         StylingDestination.SIDEBAR,
                         false,
                         false);
    // A role sent with only size 24 takes "24px". Its unset bold flag writes "normal" over the
    // stored bold.
    assertEquals("24px", cell.getTextTitleFontSize());
    assertEquals("normal", cell.getTextTitleFontWeight());
    // The title keeps its stored background padding
    assertEquals("4px 0px 4px 8px", cell.getTextTitleBackgroundPadding());
    // A role the call omits is left alone
    assertEquals("italic", cell.getTextHeaderFontStyle());

    // Turning the text off resets every role
    service.applyStyling(cell,
                         styling(null, null, null, null, new TextBlock(Boolean.FALSE, null, null, null, null, null), null),
                         StylingDestination.SIDEBAR,
                         false,
                         false);
    // With text turned off, colours and padding become null, every role's weight and style become
    // "normal", and the icon colour becomes null.
    assertNull(cell.getTextTitleColor());
    assertEquals("normal", cell.getTextTitleFontWeight());
    assertEquals("normal", cell.getTextHeaderFontStyle());
    assertEquals("normal", cell.getTextSubtitleFontWeight());
    assertNull(cell.getTextTitleBackgroundPadding());
    assertNull(cell.getIconColor());

    // A dynamic section takes no text block
    assertEquals(REFUSED + "text",
                 refused(() -> service.applyStyling(cell,
                                                    styling(null, null, null, null, text, null),
                                                    StylingDestination.DYNAMIC_SECTION,
                                                    false,
                                                    false)));

    // The content role takes no background
    assertEquals(REFUSED + "text.content.background",
                 refused(() -> service.applyStyling(cell,
                                                    styling(null, null, null, null,
                                                            text(null, null,
                                                                 new TextRoleBlock(null, null, null, null, titleBackground)),
                                                            null),
                                                    StylingDestination.SIDEBAR,
                                                    false,
                                                    false)));

    // Sizes above the limit are refused
    assertEquals(REFUSED + "text.header.size",
                 refused(() -> service.applyStyling(cell,
                                                    styling(null,
                                                            null,
                                                            null,
                                                            null,
                                                            text(null, new TextRoleBlock(null, 61, null, null, null), null),
                                                            null),
                                                    StylingDestination.SIDEBAR,
                                                    false,
                                                    false)));
    // Nor paddings above the limit
    assertEquals(REFUSED + "text.title.background.padding.top",
                 refused(() -> service.applyStyling(cell,
                                                    styling(null,
                                                            null,
                                                            null,
                                                            null,
                                                            text(new TextRoleBlock(null,
                                                                                   null,
                                                                                   null,
                                                                                   null,
                                                                                   new TextBackgroundBlock(true,
                                                                                                           null,
                                                                                                           null,
                                                                                                           null,
                                                                                                           null,
                                                                                                           null,
                                                                                                           null,
                                                                                                           null,
                                                                                                           null,
                                                                                                           new SidesBlock(401,
                                                                                                                          null,
                                                                                                                          null,
                                                                                                                          null),
                                                                                                           null)),
                                                                 null,
                                                                 null),
                                                            null),
                                                    StylingDestination.SIDEBAR,
                                                    false,
                                                    false)));

    // The icon colour must be a hex colour
    assertEquals(REFUSED + "text.icon_color",
                 refused(() -> service.applyStyling(cell,
                                                    styling(null,
                                                            null,
                                                            null,
                                                            null,
                                                            new TextBlock(true, null, null, null, null, "blue"),
                                                            null),
                                                    StylingDestination.SIDEBAR,
                                                    false,
                                                    false)));
  }

  /**
   * Height presets and custom pixels on applications, and the refusals on containers and site
   * container applications.
   */
  @Test
  public void heightIsAnApplicationBlockAndNeverTouchesAContainersHeight() {
    LayoutModel application = new LayoutModel();
    service.applyStyling(application,
                         styling(null, null, null, null, null, new HeightBlock(true, HeightPreset.MEDIUM, null)),
                         StylingDestination.APPLICATION,
                         false,
                         false);
    // The MEDIUM preset is stored as "300px".
    assertEquals("300px", application.getHeight());
    service.applyStyling(application,
                         styling(null, null, null, null, null, new HeightBlock(true, HeightPreset.CUSTOM, 420)),
                         StylingDestination.APPLICATION,
                         false,
                         false);
    // A CUSTOM preset of 420 is stored as "420" with no unit, unlike the preset form.
    assertEquals("420", application.getHeight());
    // A null description keeps the stored "420".
    service.applyStyling(application, null, StylingDestination.APPLICATION, false, false);
    assertEquals("420", application.getHeight());
    // An off height sets the stored value back to null.
    service.applyStyling(application,
                         styling(null, null, null, null, null, new HeightBlock(false, null, null)),
                         StylingDestination.APPLICATION,
                         false,
                         false);
    assertNull(application.getHeight());
    // A custom value of 1001 is refused, while 420 was accepted.
    assertEquals(REFUSED + "height.custom_px",
                 refused(() -> service.applyStyling(application,
                                                    styling(null,
                                                            null,
                                                            null,
                                                            null,
                                                            null,
                                                            new HeightBlock(true, HeightPreset.CUSTOM, 1001)),
                                                    StylingDestination.APPLICATION,
                                                    false,
                                                    false)));
    // A pixel value without the CUSTOM preset is refused under height.fixed.
    assertEquals(REFUSED + "height.fixed",
                 refused(() -> service.applyStyling(application,
                                                    styling(null,
                                                            null,
                                                            null,
                                                            null,
                                                            null,
                                                            new HeightBlock(true, null, 100)),
                                                    StylingDestination.APPLICATION,
                                                    false,
                                                    false)));

    LayoutModel banner = new LayoutModel();
    // The height is set through the setter; a null description leaves it at "60" on a banner.
    banner.setHeight("60");
    service.applyStyling(banner, null, StylingDestination.BANNER, false, false);
    assertEquals("60", banner.getHeight());

    // Containers and site container applications take no height block
    assertEquals(REFUSED + "height",
                 refused(() -> service.applyStyling(banner,
                                                    styling(null, null, null, null, null, new HeightBlock(true, HeightPreset.SMALL, null)),
                                                    StylingDestination.BANNER,
                                                    false,
                                                    false)));
    // The same preset is refused for a site container application too, under the block-level path.
    assertEquals(REFUSED + "height",
                 refused(() -> service.applyStyling(banner,
                                                    styling(null,
                                                            null,
                                                            null,
                                                            null,
                                                            null,
                                                            new HeightBlock(true, HeightPreset.SMALL, null)),
                                                    StylingDestination.SITE_CONTAINER_APPLICATION,
                                                    false,
                                                    false)));
  }

  /**
   * Display modes stored as hide tokens in the class list, their refusals per destination, and the
   * removal of margin and radius tokens by applyStyling.
   */
  @Test
  public void displayIsAClassTokenAndASiteContainerHidesOnMobileOnly() {
    LayoutModel cell = new LayoutModel();
    cell.setCssClass("custom hidden-md-and-up");
    service.applyDisplay(cell, DisplayMode.HIDE_MOBILE, StylingDestination.SIDEBAR, "refused display");
    // Traced: HIDE_MOBILE writes hidden-sm-and-down and removes the stored hidden-md-and-up, so at
    // most one hide token remains.
    assertEquals("custom hidden-sm-and-down", cell.getCssClass());
    // An undeclared display does not clear a stored one
    service.applyDisplay(cell, null, StylingDestination.SIDEBAR, "refused display");
    assertEquals("custom hidden-sm-and-down", cell.getCssClass());
    // An explicit "both" clears it
    service.applyDisplay(cell, DisplayMode.BOTH, StylingDestination.SIDEBAR, "refused display");
    assertEquals("custom", cell.getCssClass());

    // The fourth argument is the text of the IllegalArgumentException: the banner refuses
    // HIDE_DESKTOP, and the grid section refuses HIDE_MOBILE.
    assertEquals("refused display",
                 refused(() -> service.applyDisplay(cell,
                                                    DisplayMode.HIDE_DESKTOP,
                                                    StylingDestination.BANNER,
                                                    "refused display")));
    assertEquals("refused display",
                 refused(() -> service.applyDisplay(cell,
                                                    DisplayMode.HIDE_MOBILE,
                                                    StylingDestination.GRID_SECTION,
                                                    "refused display")));

    LayoutModel application = new LayoutModel();
    application.setCssClass("mt-n2 brtr-2 custom brbl-0");
    // A site container application accepts HIDE_DESKTOP, which writes hidden-md-and-up.
    service.applyDisplay(application,
                         DisplayMode.HIDE_DESKTOP,
                         StylingDestination.SITE_CONTAINER_APPLICATION,
                         "refused display");
    // A null description on this destination still removes the short margin and radius tokens
    // mt-n2, brtr-2 and brbl-0 from the class list, keeping custom and the hide token.
    service.applyStyling(application, null, StylingDestination.SITE_CONTAINER_APPLICATION, false, false);
    // The margin and radius class tokens are dropped
    assertEquals("custom hidden-md-and-up", application.getCssClass());
    // Without a class, showing on both leaves none
    application.setCssClass(null);
    // BOTH on a model with no class list leaves it null rather than an empty string.
    service.applyDisplay(application,
                         DisplayMode.BOTH,
                         StylingDestination.SITE_CONTAINER_APPLICATION,
                         "refused display");
    assertNull(application.getCssClass());
  }

  /**
   * Every block is checked against the destination before any block is written.
   */
  @Test
  public void aBlockTheDestinationDoesNotOfferIsRefusedTurnedOnBeforeAnyFieldIsWritten() {
    // The text block is refused, so the valid margins are not written either
    LayoutModel section = new LayoutModel();
    // The text block's enabled flag is null, which counts as on. DYNAMIC_SECTION refuses it, so
    // the valid top margin of 10 is never written.
    assertEquals(REFUSED + "text",
                 refused(() -> service.applyStyling(section,
                                                    styling(new MarginsBlock(true, 10, null, null, null, null),
                                                            null,
                                                            null,
                                                            null,
                                                            new TextBlock(null, new TextRoleBlock("#333333", null, null, null, null), null, null, null, null),
                                                            null),
                                                    StylingDestination.DYNAMIC_SECTION,
                                                    false,
                                                    false)));
    assertNull(section.getMarginTop());

    // A grid cell application refuses a height block turned on.
    assertEquals(REFUSED + "height",
                 refused(() -> service.applyStyling(section,
                                                    styling(null, null, null, null, null, new HeightBlock(true, HeightPreset.SMALL, null)),
                                                    StylingDestination.GRID_CELL_APPLICATION,
                                                    false,
                                                    false)));
  }

  /**
   * Blocks the destination does not offer, sent turned off, are not refused and clear nothing.
   */
  @Test
  public void aBlockTheDestinationDoesNotOfferIsDroppedTurnedOffWritingNothing() {
    LayoutModel section = new LayoutModel();
    section.setTextTitleFontWeight("bold");
    section.setBorderSize("2");
    section.setRadiusTopLeft(4);
    section.setHeight("300px");
    // Border, corners, text and height are all sent turned off on a dynamic section, next to
    // margins that are on.
    service.applyStyling(section,
                         styling(new MarginsBlock(true, 10, null, null, null, null),
                                 new BorderBlock(false, null, null, null),
                                 new CornersBlock(false, null, null, null, null, null),
                                 null,
                                 new TextBlock(false, null, null, null, null, null),
                                 new HeightBlock(false, null, null)),
                         StylingDestination.DYNAMIC_SECTION,
                         false,
                         false);
    // The offered margins are written
    assertEquals(10, section.getMarginTop());
    // The blocks turned off that the destination does not offer leave the
    // stored fields alone
    assertEquals("bold", section.getTextTitleFontWeight());
    assertEquals("2", section.getBorderSize());
    assertEquals(4, section.getRadiusTopLeft());
    assertEquals("300px", section.getHeight());
  }

  private String refused(Runnable call) {
    // Runs the call, requires an IllegalArgumentException and returns its message. Any other
    // outcome, including no exception at all, fails the test inside assertThrows.
    return assertThrows(IllegalArgumentException.class, call::run).getMessage();
  }

  private String refusedImage(Executable call) {
    // Takes an Executable instead of a Runnable, so the lambda may call methods that declare
    // checked exceptions, such as the six-argument applyStyling in the image tests.
    return assertThrows(IllegalArgumentException.class, call).getMessage();
  }

  private StylingDescription styling(MarginsBlock margins,
                                     BorderBlock border,
                                     CornersBlock corners,
                                     BackgroundBlock background,
                                     TextBlock text,
                                     HeightBlock height) {
    // Builds a description with the six blocks in the constructor order: margins, border, corners,
    // background, text, height.
    return new StylingDescription(margins, border, corners, background, text, height);
  }

  private BackgroundBlock background(BackgroundMode mode,
                                     String color,
                                     String from,
                                     String to,
                                     Integer ratio,
                                     String direction,
                                     String scrollColor) {
    // Builds an enabled background from the seven fields most tests vary; effect and image are
    // always null here.
    return new BackgroundBlock(true, mode, color, from, to, ratio, direction, scrollColor, null, null);
  }

  private TextBlock text(TextRoleBlock title, TextRoleBlock header, TextRoleBlock content) {
    // Builds an enabled text block from three roles, leaving the fifth role and the icon colour
    // null.
    return new TextBlock(true, title, header, content, null, null);
  }

  /**
   * A new upload writes a placeholder location, its options and class tokens, and records where
   * the upload must be stored.
   */
  @Test
  public void aNewBackgroundImageWritesThePlaceholderAndTheOptionsTheEditorStores() throws Exception {
    // The ImageConsumption gets a prefix and a test for known upload ids; here only u1 is known.
    ImageConsumption images = new ImageConsumption("page_3", id -> "u1".equals(id));
    LayoutModel section = new LayoutModel();
    section.setStorageId("12");
    section.setCssClass("custom layout-bg-margin-top-4");
    // The new image's margin and radius tokens replace the stored ones
    BackgroundImageBlock image =
                               new BackgroundImageBlock("u1", null, "contain", "top left", "fixed", "repeat",
                                                        new SidesBlock(10, null, 0, 400), new CornersBlock(true, 8, null, 120, null, null));
    // Token trace: margins (10, null, 0, 400) give top-10, bottom-0 and left-400, with no right
    // token. Corners all 8 and top-right 120 give tl-8, tr-120, br-8 and bl-8. The stored
    // margin-top-4 token is dropped. 400 and 120 lie within the image limits, while 401 is refused
    // later.
    service.applyStyling(section,
                         styling(null, null, null,
                                 new BackgroundBlock(true, null, "#222222", null, null, null, null, null, null, image),
                                 null, null),
                         StylingDestination.DYNAMIC_SECTION, false, false, images);
    // The stored location is "upload_" followed by the upload id.
    assertEquals("upload_u1", section.getBackgroundImage());
    assertEquals("contain", section.getBackgroundSize());
    assertEquals("top left", section.getBackgroundPosition());
    assertEquals("fixed", section.getBackgroundAttachment());
    assertEquals("repeat", section.getBackgroundRepeat());
    // Margins and corners are written as class tokens
    assertEquals("custom layout-bg-margin-top-10 layout-bg-margin-bottom-0 layout-bg-margin-left-400"
                     + " layout-bg-radius-tl-8 layout-bg-radius-tr-120 layout-bg-radius-br-8"
                     + " layout-bg-radius-bl-8",
                 section.getCssClass());
    assertEquals("#222222", section.getBackgroundColor());
    // The target joins the prefix and the storage id 12 as page_3_12 under the page background
    // kind.
    assertEquals(new ImageTarget("containerBackground", "page_3_12"), images.getTargets().get("u1"));
  }

  /**
   * Defaults for a new image, and the target key when the model has no storage id.
   */
  @Test
  public void aNewBackgroundImageTakesTheEditorsDefaultsAndKeysANewElementOnItsUploadId() throws Exception {
    ImageConsumption images = new ImageConsumption("site_5", id -> "u1".equals(id));
    LayoutModel application = new LayoutModel();
    service.applyStyling(application,
                         styling(null, null, null,
                                 new BackgroundBlock(true, null, null, null, null, null, null, null, null,
                                                     new BackgroundImageBlock("u1", null, null, null, null, null, null, null)),
                                 null, null),
                         StylingDestination.SITE_CONTAINER_APPLICATION, false, false, images);
    // All four options are null in the call and take the defaults checked below.
    assertEquals("upload_u1", application.getBackgroundImage());
    // Unset options take their defaults
    assertEquals("cover", application.getBackgroundSize());
    assertEquals("center", application.getBackgroundPosition());
    assertEquals("scroll", application.getBackgroundAttachment());
    assertEquals("no-repeat", application.getBackgroundRepeat());
    // Without a storage id the element is keyed on the upload id
    assertEquals(new ImageTarget("containerBackground", "site_5_u1"), images.getTargets().get("u1"));
  }

  /**
   * Refusals that happen after ids are recorded, an unknown id, a reused id and a missing
   * ImageConsumption.
   */
  @Test
  public void aNewBackgroundImageIsRefusedOutsideTheVocabularyAndOnAnUnknownOrRepeatedId() throws Exception {
    ImageConsumption images = new ImageConsumption("page_3", id -> List.of("u1", "u3", "u4").contains(id));
    LayoutModel section = new LayoutModel();

    // Options outside the vocabulary or range are refused, the ids being
    // consumed already
    assertEquals("value is not accepted for styling.background.image.position",
                 refusedImage(() -> service.applyStyling(section,
                                                         withImage(new BackgroundImageBlock("u3", null, null, "middle", null, null, null, null)),
                                                         StylingDestination.DYNAMIC_SECTION, false, false, images)));
    // 401 is one above the 400 accepted for an image margin in the earlier test.
    assertEquals("value is not accepted for styling.background.image.margins.top",
                 refusedImage(() -> service.applyStyling(section,
                                                         withImage(new BackgroundImageBlock("u4",
                                                                                            null,
                                                                                            null,
                                                                                            null,
                                                                                            null,
                                                                                            null,
                                                                                            new SidesBlock(401, null, null, null),
                                                                                            null)),
                                                         StylingDestination.DYNAMIC_SECTION, false, false, images)));
    // Both refused calls still recorded their ids, u3 then u4. The comparison is order-sensitive,
    // so the targets must come back in that order.
    assertEquals(List.of("u3", "u4"), List.copyOf(images.getTargets().keySet()));

    // An unknown upload id is not found
    assertEquals("does not exist: upload",
                 assertThrows(ObjectNotFoundException.class,
                              () -> service.applyStyling(section,
                                                         withImage(new BackgroundImageBlock("u2", null, null, null, null, null, null, null)),
                                                         StylingDestination.DYNAMIC_SECTION, false, false, images)).getMessage());

    // An upload id is used once only
    service.applyStyling(section,
                         withImage(new BackgroundImageBlock("u1", null, null, null, null, null, null, null)),
                         StylingDestination.DYNAMIC_SECTION, false, false, images);
    // u1 was consumed by the call just above, so sending it again, even for a new model, is
    // refused with this message.
    assertEquals("upload id used twice",
                     refusedImage(() -> service.applyStyling(new LayoutModel(),
                                                             withImage(new BackgroundImageBlock("u1", null, null, null, null, null, null, null)),
                                                             StylingDestination.DYNAMIC_SECTION, false, false, images)));

    // Without an image consumption a new image is refused
    assertEquals(REFUSED + "background.image",
              refusedImage(() -> service.applyStyling(new LayoutModel(),
                                                                withImage(new BackgroundImageBlock("u1", null, null, null, null, null, null, null)),
                                                                StylingDestination.DYNAMIC_SECTION, false, false)));
  }

  /**
   * New title and header background images: placeholder, size or repeat, position, and targets per
   * role.
   */
  @Test
  public void aNewTextBackgroundImageWritesThePlaceholderWithItsSizeOrRepeatAndItsCorner() throws Exception {
    // Both u1 and u2 are known, so both roles can take a new image in one call.
    ImageConsumption images = new ImageConsumption("page_3", id -> "u1".equals(id) || "u2".equals(id));
    LayoutModel application = new LayoutModel();
    application.setStorageId("12");
    TextBackgroundBlock title = new TextBackgroundBlock(true, null, "#777777", null, null, null, null, null,
                                                        new BackgroundImageBlock("u1", null, null, "bottom right", null, null, null, null),
                                                        null, null);
    TextBackgroundBlock header = new TextBackgroundBlock(true, null, null, null, null, null, null, null,
                                                         new BackgroundImageBlock("u2", null, null, null, null, "repeat", null, null), null, null);
    service.applyStyling(application,
                         styling(null, null, null, null,
                                 new TextBlock(true, new TextRoleBlock(null, null, null, null, title),
                                               new TextRoleBlock(null, null, null, null, header), null, null, null),
                                 null),
                         StylingDestination.APPLICATION, false, false, images);
    // The title's location is the placeholder upload_u1, and its position bottom right is stored
    // as sent.
    assertEquals("upload_u1", application.getTextTitleBackgroundImage());
    // Without a repeat, an unset size defaults to cover
    assertEquals("cover", application.getTextTitleBackgroundSize());
    assertNull(application.getTextTitleBackgroundRepeat());
    assertEquals("bottom right", application.getTextTitleBackgroundPosition());
    assertEquals("#777777", application.getTextTitleBackgroundColor());
    assertEquals("upload_u2", application.getTextHeaderBackgroundImage());
    // The header sent repeat, so its size stays null and the repeat is stored instead.
    assertNull(application.getTextHeaderBackgroundSize());
    assertEquals("repeat", application.getTextHeaderBackgroundRepeat());
    // An unset position is not written
    assertNull(application.getTextHeaderBackgroundPosition());
    // Each role records its own target kind, while sharing the storage key page_3_12.
    assertEquals(new ImageTarget("containerTextTitleBackground", "page_3_12"), images.getTargets().get("u1"));
    assertEquals(new ImageTarget("containerTextHeaderBackground", "page_3_12"), images.getTargets().get("u2"));

    // Size and repeat together are refused on a title background, under the size path.
    assertEquals(REFUSED + "text.title.background.image.size",
                 refusedImage(() -> service.applyStyling(new LayoutModel(),
                                                   styling(null, null, null, null,
                                                           new TextBlock(true,
                                                                         new TextRoleBlock(null, null, null, null,
                                                                                           new TextBackgroundBlock(true, null, null, null,
                                                                                                                   null, null, null, null,
                                                                                                                   new BackgroundImageBlock("u1",
                                                                                                                                            null,
                                                                                                                                            "cover",
                                                                                                                                            null,
                                                                                                                                            null,
                                                                                                                                            "repeat",
                                                                                                                                            null,
                                                                                                                                            null),
                                                                                                                   null,
                                                                                                                   null)),
                                                                         null, null, null, null), null),
                                                   StylingDestination.APPLICATION, false, false, new ImageConsumption("page_3", id -> "u1".equals(id)))));
  }

  private StylingDescription withImage(BackgroundImageBlock image) {
    // Wraps an image in an enabled background with every other field null, which is the shape the
    // new-image tests send.
    return styling(null, null, null, new BackgroundBlock(true, null, null, null, null, null, null, null, null, image), null, null);
  }

}
