/*
 * Exercises LayoutDescriptionService's four write paths, toStyledPage, toStyledSite,
 * toDisplayedPage and toDisplayedSite, against page and site trees that storedPage and storedSite
 * build in memory, with every collaborator replaced by a Mockito bean. setUp grants the caller
 * access to every object, so a test that hides an element restubs the ACL mock for that one
 * instance. Each returned LayoutModel is walked by child index, so every expected position follows
 * from the tree the builders create. A refused input surfaces as an IllegalArgumentException whose
 * message names the offending field, and an id the read does not answer surfaces as
 * ObjectNotFoundException. storedPage reassigns the section and cell fields, so each test calls it
 * before reading them.
 */
package io.melbetro.layout.service;

import static io.melbetro.layout.constant.DisplayMode.BOTH;
import static io.melbetro.layout.constant.DisplayMode.HIDE_DESKTOP;
import static io.melbetro.layout.constant.DisplayMode.HIDE_MOBILE;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyLong;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.doAnswer;
import static org.mockito.Mockito.lenient;
import static org.mockito.Mockito.when;

import io.melbetro.layout.constant.BackgroundMode;
import io.melbetro.layout.constant.DisplayMode;
import io.melbetro.layout.constant.HeightPreset;
import io.melbetro.layout.model.BackgroundBlock;
import io.melbetro.layout.model.BorderBlock;
import io.melbetro.layout.model.CornersBlock;
import io.melbetro.layout.model.ElementDisplay;
import io.melbetro.layout.model.ElementStyling;
import io.melbetro.layout.model.HeightBlock;
import io.melbetro.layout.model.LayoutModel;
import io.melbetro.layout.model.MarginsBlock;
import io.melbetro.layout.model.StylingDescription;
import io.melbetro.layout.model.TextBlock;
import io.melbetro.layout.model.TextRoleBlock;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.stream.IntStream;

import org.exoplatform.commons.exception.ObjectNotFoundException;
import org.exoplatform.portal.config.model.Application;
import org.exoplatform.portal.config.model.Container;
import org.exoplatform.portal.config.model.ModelObject;
import org.exoplatform.portal.config.model.ModelStyle;
import org.exoplatform.portal.config.model.Page;
import org.exoplatform.portal.config.model.PageBody;
import org.exoplatform.portal.config.model.PersistentApplicationState;
import org.exoplatform.portal.config.model.PortalConfig;
import org.exoplatform.portal.config.model.TransientApplicationState;
import org.exoplatform.portal.mop.service.LayoutService;
import org.exoplatform.portal.mop.service.NavigationService;
import org.exoplatform.portal.pom.spi.portlet.Portlet;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.junit.jupiter.api.function.Executable;
import org.mockito.junit.jupiter.MockitoExtension;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.context.bean.override.mockito.MockitoBean;

@SpringBootTest(classes = { LayoutDescriptionService.class, LayoutStylingService.class })
@ExtendWith(MockitoExtension.class)
public class LayoutStylesAssemblerTest {

  // Caller name passed to every service call and matched by the ACL stub in setUp, so a test that
  // denies access must use this same name.
  private static final String USER                = "john";

  // Class stored on the flex section; tests compare the written class against it to show the
  // section's own tokens survive a write, and append " hidden-md-and-up" when a desktop hiding is
  // expected after them.
  private static final String FLEX_CLASS          = "d-flex flex-column d-md-grid "
      + "layout-sticky-application grid-cols grid-cols-md-12 grid-cols-lg-12 grid-cols-xl-12";

  // Class stored on the grid section; one test swaps it for a double-spaced variant to show that
  // showing on both devices keeps the stored string exactly.
  private static final String GRID_CLASS          = "d-flex flex-column d-md-grid grid-cols grid-cols-xl-2 grid-rows grid-rows-xl-1";

  // Only layoutService, portletInstanceService and aclService receive stubs in this class; the
  // other mocked beans answer with Mockito's defaults for every call.
  @MockitoBean
  private LayoutService layoutService;

  // Stubbed in setUp for the instance id lookup, and by copyWindowsWithPreferences to replace an
  // application's state when its preferences are expanded.
  @MockitoBean
  private PortletInstanceService portletInstanceService;

  // setUp grants USER access to every object; tests that hide one element add a strict stub for
  // that exact instance, which overrides the lenient grant for that argument only.
  @MockitoBean
  private LayoutAclService aclService;

  @MockitoBean
  private NavigationService navigationService;

  @MockitoBean
  private NavigationLayoutService navigationLayoutService;

  @MockitoBean
  private LayoutDraftService layoutDraftService;

  @MockitoBean
  private ApplicationCodeService applicationCodeService;

  @MockitoBean
  private ApplicationSettingsService applicationSettingsService;

  // The real service under test, called directly or through the stylePage, styleSite, displayPage
  // and displaySite helpers.
  @Autowired
  private LayoutDescriptionService   descriptionService;

  // Reassigned by each storedPage call; JUnit creates a fresh test instance per method, so these
  // fields stay null until the test calls storedPage.
  private Container                  flexSection;

  // The single cell of the flex section, holding applications "1" and "2"; its id shows that a
  // flex cell is not an element the read answers.
  private Container                  flexCell;

  // Second section of the stored page, holding one cell with application "3" and one empty cell.
  private Container                  gridSection;

  // First cell of the grid section; its id shows that a grid cell is refused as an element id
  // rather than reported as missing.
  private Container                  gridCell;

  @BeforeEach
  public void setUp() {
    // lenient() keeps the strict stubbing of MockitoExtension from failing tests that never reach
    // this call; a later when() on one object takes precedence for that argument.
    lenient().when(aclService.hasAccessPermission(any(), eq(USER))).thenReturn(true);
    // Every layout answers the same id, whatever object is passed.
    lenient().when(layoutService.getId(any())).thenReturn("layout/Test");
    // Any portlet instance lookup answers 0, so windows never resolve to a distinct instance here.
    lenient().when(portletInstanceService.getApplicationPortletInstanceId(anyLong())).thenReturn(0L);
  }

  // One call styles both sections and two applications, each with the blocks its place accepts,
  // and the test checks that each value lands on the right node and in the form the model keeps.
  @Test
  public void eachPageElementIsWrittenForItsPlaceInTheEditorsMatrix() throws Exception {
    Page page = storedPage();
    String flexSectionId = flexSection.getStorageId();
    String gridSectionId = gridSection.getStorageId();

    // The element ids are the two sections' random storage ids and the fixed application ids "1"
    // and "3"; application "2" is deliberately left out of the call.
    LayoutModel styledPage = descriptionService.toStyledPage(
                                                             List.of(
                                                                     element(flexSectionId,
                                                                             styling(new MarginsBlock(true, 10, null, null, null, null),
                                                                                     null,
                                                                                     solid("#123456"),
                                                                                     null,
                                                                                     null)),
                                                                     element(gridSectionId,
                                                                             styling(new MarginsBlock(true, null, -60, null, 60, null),
                                                                                     null,
                                                                                     null,
                                                                                     null,
                                                                                     null)),
                                                                     element("1",
                                                                             styling(new MarginsBlock(true, 30, null, null, null, null),
                                                                                     new BorderBlock(true, "#123456", 2, true),
                                                                                     null,
                                                                                     null,
                                                                                     new HeightBlock(true, HeightPreset.CUSTOM, 420))),
                                                                     element("3",
                                                                             styling(null,
                                                                                     null,
                                                                                     null,
                                                                                     new TextBlock(true,
                                                                                                   new TextRoleBlock("#333333", 18, true, null, null),
                                                                                                   null,
                                                                                                   null,
                                                                                                   null,
                                                                                                   null),
                                                                                     null))),
                                                             page,
                                                             USER);

    // Sections are the children of the page's UIPageLayout parent, so index 0 is the flex section
    // and index 1 the grid section, in stored order.
    LayoutModel flexSectionChange = sections(styledPage).get(0);
    assertEquals(flexSectionId, flexSectionChange.getStorageId());
    // the whole shorthand assigns all four sides
    assertEquals(10, flexSectionChange.getMarginTop());
    assertEquals(10, flexSectionChange.getMarginLeft());
    // A solid background on a page section is written as the bare color, unlike site containers,
    // which store color and scroll color joined by '@'.
    assertEquals("#123456", flexSectionChange.getBackgroundColor());

    // The grid section's margins block sets top and bottom through its third and fifth arguments.
    LayoutModel gridSectionChange = sections(styledPage).get(1);
    // A negative top margin of -60 is accepted on a section, as is its positive counterpart on the
    // bottom.
    assertEquals(-60, gridSectionChange.getMarginTop());
    assertEquals(60, gridSectionChange.getMarginBottom());
    // The left side, absent from the block, is written as 0 on the addressed section, not left
    // unset.
    assertEquals(0, gridSectionChange.getMarginLeft());

    // Path section 0, its cell 0, application 0, which is application "1".
    LayoutModel dynamicApplicationChange = sections(styledPage).get(0).getChildren().get(0).getChildren().get(0);
    assertEquals(30, dynamicApplicationChange.getMarginTop());
    assertEquals("#123456", dynamicApplicationChange.getBorderColor());
    // The border size given as the integer 2 comes back as the string "2", and the boolean shadow
    // flag as "true".
    assertEquals("2", dynamicApplicationChange.getBorderSize());
    assertEquals("true", dynamicApplicationChange.getBoxShadow());
    // A custom height of 420 is written as "420" with no unit, while the title font size of 18
    // below gains "px".
    assertEquals("420", dynamicApplicationChange.getHeight());

    // Path section 1, its first cell, application "3", the target of the text block.
    LayoutModel gridApplicationChange = sections(styledPage).get(1).getChildren().get(0).getChildren().get(0);
    assertEquals("#333333", gridApplicationChange.getTextTitleColor());
    assertEquals("18px", gridApplicationChange.getTextTitleFontSize());
    // The third TextRoleBlock argument, true, is written as the font weight "bold".
    assertEquals("bold", gridApplicationChange.getTextTitleFontWeight());
    // the section's own classes survive the page write
    assertEquals(FLEX_CLASS, flexSectionChange.getCssClass());
    // The flex cell still holds both applications after the write, even though application "2" was
    // not in the call.
    assertEquals(2, sections(styledPage).get(0).getChildren().get(0).getChildren().size());
    // Application "2" keeps its second position and its stored id.
    assertEquals("2", sections(styledPage).get(0).getChildren().get(0).getChildren().get(1).getStorageId());
  }

  // Each block a place does not accept is refused with a message naming the field path, here one
  // refusal per call.
  @Test
  public void aBlockTheElementsPlaceDoesNotOfferIsRefusedNamingIt() {
    Page page = storedPage();
    String flexSectionId = flexSection.getStorageId();

    // a section offers no border
    assertEquals("value is not accepted for styling.border",
                 refused(() -> stylePage(page,
                                         element(flexSectionId, styling(null,
                                                                        new BorderBlock(true, "#123456", 1, false),
                                                                        null,
                                                                        null,
                                                                        null)))));
    // a section offers no text
    assertEquals("value is not accepted for styling.text",
                 refused(() -> stylePage(page,
                                         element(flexSectionId, styling(null,
                                                                        null,
                                                                        null,
                                                                        new TextBlock(true, new TextRoleBlock("#333333", null, null, null, null), null, null, null, null),
                                                                        null)))));
    // Application "3" sits in a grid cell and is refused a height block, while application "1" in
    // the flex cell accepts one in the first test.
    assertEquals("value is not accepted for styling.height",
                 refused(() -> stylePage(page,
                                         element("3", styling(null, null, null, null, new HeightBlock(true, HeightPreset.SMALL, null))))));
    // A top margin of 61 is refused while 60 and -60 are accepted elsewhere, so the accepted
    // values on a section stop between 60 and 61.
    assertEquals("value is not accepted for styling.margins.top",
                 refused(() -> stylePage(page, element(flexSectionId, styling(new MarginsBlock(true, null, 61, null, null, null),
                                                                              null,
                                                                              null,
                                                                              null,
                                                                              null)))));
  }

  // Blocks that a section does not offer are refused when enabled, but passing them disabled is
  // accepted and writes nothing for them.
  @Test
  public void aBlockThePlaceDoesNotOfferTurnedOffWritesNothingOnTheElement() throws Exception {
    Page page = storedPage();
    String flexSectionId = flexSection.getStorageId();

    LayoutModel styledPage = stylePage(page,
                                       // the turned-off blocks the section does not offer write nothing,
                                       // the enabled background still writes
                                       element(flexSectionId,
                                               new StylingDescription(null, new BorderBlock(false, null, null, null),
                                                                      new CornersBlock(false, null, null, null, null, null),
                                                                      solid("#123456"),
                                                                      new TextBlock(false, null, null, null, null, null),
                                                                      null)),
                                       // a turned-off height is omitted
                                       element("3", styling(null, null, null, null, new HeightBlock(false, null, null))));

    // The background is still written while the disabled text and border leave their model fields
    // null.
    LayoutModel flexSectionChange = sections(styledPage).get(0);
    assertEquals("#123456", flexSectionChange.getBackgroundColor());
    assertNull(flexSectionChange.getTextTitleFontWeight());
    assertNull(flexSectionChange.getBorderSize());
  }

  // An application outside the call is written back with the height it was read with, even though
  // the call addresses a sibling section's application.
  @Test
  public void anApplicationTheCallDoesNotAddressKeepsItsStoredHeight() throws Exception {
    // Application "3" lives in the grid section, not in the flex cell of application "1", which
    // the call addresses.
    Page page = storedPage();
    ((Application) gridCell.getChildren().get(0)).setHeight("300px");

    // the call styles only the first application's margins
    LayoutModel styledPage = stylePage(page, element("1", styling(new MarginsBlock(true, 30, null, null, null, null), null, null, null, null)));

    // the unaddressed application is written back as the reader read it — its height survives
    assertEquals("300px",
                 sections(styledPage).get(1).getChildren().get(0).getChildren().get(0).getHeight());
  }

  /**
   * A sidebar application keeps the height the site editor applied to it while its other
   * styles are written.
   */
  @Test
  public void aSidebarApplicationKeepsTheHeightTheSiteEditorGaveIt() throws Exception {
    // storedSite gives a left sidebar holding a cell with application "1", a middle bar with the
    // topbar, body and bottom bar, and an empty right sidebar.
    PortalConfig site = storedSite();
    // Index 0 picks the first SidebarCell in depth-first order, which is the left sidebar's cell.
    Container leftSidebarCell = findContainer(site.getPortalLayout(), "SidebarCell", 0);
    Application sidebarApplication = (Application) leftSidebarCell.getChildren().get(0);
    sidebarApplication.setHeight("300px");

    LayoutModel styledSite = styleSite(site,
                                       element("1", styling(new MarginsBlock(true, 30, null, null, null, null), null, null, null, null)));

    // Path root, left sidebar, its cell, application "1"; the result root mirrors the site's
    // portal layout.
    LayoutModel sidebarApplicationChange = styledSite.getChildren().get(0).getChildren().get(0).getChildren().get(0);
    // the top margin is written, and the stored height survives
    assertEquals(30, sidebarApplicationChange.getMarginTop());
    assertEquals("300px", sidebarApplicationChange.getHeight());
  }

  // Application "2" is not in the call, yet its class loses the two generated tokens and keeps
  // only "my-class".
  @Test
  public void everyVisibleApplicationIsSavedWithoutItsGeneratedTokens() throws Exception {
    Page page = storedPage();
    // generated tokens on an application's class are dropped, its own classes stay
    ((Application) flexCell.getChildren().get(1)).setCssClass("brtr-4 mt-n2 my-class");

    LayoutModel styledPage = stylePage(page, element("1", styling(new MarginsBlock(true, 30, null, null, null, null), null, null, null, null)));

    assertEquals("my-class", sections(styledPage).get(0).getChildren().get(0).getChildren().get(1).getCssClass());
  }

  // Stored style values survive when the call omits their block or side, while a block sent
  // disabled clears what it covers.
  @Test
  public void aBlockTheCallOmitsKeepsWhatTheElementHoldsAndADisabledOneIsCleared() throws Exception {
    Page page = storedPage();
    // The stored style gives the flex section a background color and a top margin before any
    // write.
    ModelStyle stored = new ModelStyle();
    stored.setBackgroundColor("#ABCDEF");
    stored.setMarginTop(12);
    flexSection.setCssStyle(stored);
    String flexSectionId = flexSection.getStorageId();

    // the call addresses only the bottom margin: the others survive the page write
    LayoutModel margin = sections(stylePage(page, element(flexSectionId, styling(new MarginsBlock(true, null, null, null, 5, null), null, null, null, null))))
                                                                                                                                                             .get(0);
    // The stored background and top margin come back unchanged beside the new bottom margin.
    assertEquals("#ABCDEF", margin.getBackgroundColor());
    assertEquals(12, margin.getMarginTop());
    assertEquals(5, margin.getMarginBottom());

    // a disabled background block clears the stored background
    LayoutModel cleared =
                        sections(stylePage(page,
                                           element(flexSectionId,
                                                   styling(null, null, new BackgroundBlock(false,
                                                                                           null,
                                                                                           null,
                                                                                           null,
                                                                                           null,
                                                                                           null,
                                                                                           null,
                                                                                           null,
                                                                                           null,
                                                                                           null),
                                                           null, null))))
                                                                         .get(0);
    // Sending the background block with its first flag false clears the color instead of keeping
    // the stored one.
    assertNull(cleared.getBackgroundColor());
  }

  // Containers that the read does not offer as elements split into two outcomes: a grid cell is
  // refused as an id, while a flex cell, an unknown id or the sections' parent are reported as
  // missing.
  @Test
  public void aGridCellIsRefusedAndAnIdTheReadDoesNotAnswerDoesNotExist() {
    Page page = storedPage();
    String flexCellId = flexCell.getStorageId();
    String gridCellId = gridCell.getStorageId();
    // The page's first child is the UIPageLayout parent that holds the sections.
    String sectionsParentId = ((Container) page.getChildren().get(0)).getStorageId();

    // a cell is not addressable, just as the read does not address it
    assertEquals("value is not accepted for element_id",
                 refused(() -> stylePage(page, element(gridCellId, null))));
    // neither a flex cell, an unknown id nor the sections' parent is answered by the read
    assertEquals("does not exist: element",
                 assertThrows(ObjectNotFoundException.class,
                              () -> stylePage(page, element(flexCellId, null)))
                                                                               .getMessage());
    // An id matching nothing in the tree gets the same missing-element message as a container the
    // read skips.
    assertEquals("does not exist: element",
                 assertThrows(ObjectNotFoundException.class,
                              () -> stylePage(page, element("unknown", null)))
                                                                               .getMessage());
    assertEquals("does not exist: element",
                 assertThrows(ObjectNotFoundException.class,
                              () -> stylePage(page, element(sectionsParentId, null)))
                                                                                     .getMessage());
  }

  // The elements list and its ids are checked before any lookup: null, empty, a null entry, too
  // many entries, a blank id and a repeated id are all refused.
  @Test
  public void theElementsListIsBoundedAndEachElementGivenOnce() {
    Page page = storedPage();

    // 201 copies of the same id; the refusal names elements rather than element_id, so the size
    // check fires before the duplicate check could.
    List<ElementStyling> oversized = IntStream.range(0, 201).mapToObj(i -> element("1", null)).toList();

    // A list holding a single null entry; List.of rejects nulls, so an ArrayList builds it.
    List<ElementStyling> withGap = new ArrayList<>();
    withGap.add(null);

    // A null list and an empty list are refused with the same message as the oversized one.
    assertEquals("value is not accepted for elements",
                 refused(() -> descriptionService.toStyledPage(null, page, USER)));
    assertEquals("value is not accepted for elements",
                 refused(() -> descriptionService.toStyledPage(List.of(), page, USER)));
    assertEquals("value is not accepted for elements",
                 refused(() -> descriptionService.toStyledPage(withGap, page, USER)));
    assertEquals("value is not accepted for elements",
                 refused(() -> descriptionService.toStyledPage(oversized, page, USER)));
    // a blank id is refused
    assertEquals("value is not accepted for element_id",
                 refused(() -> stylePage(page, element(" ", null))));
    // the same application given twice is refused
    assertEquals("value is not accepted for element_id",
                 refused(() -> stylePage(page, element("1", null), element("1", null))));
  }

  // ElementStyling's third argument carries a device visibility, which the styling write refuses
  // whenever it is set, whatever the element or value.
  @Test
  public void aDeviceVisibilityIsRefusedRatherThanDropped() {
    Page page = storedPage();

    // the styling write cannot set a visibility, so it refuses one rather than drop it
    assertEquals("value is not accepted for display",
                 refused(() -> stylePage(page, new ElementStyling("1", null, HIDE_MOBILE))));
    // even on a section, and even for both devices
    assertEquals("value is not accepted for display",
                 refused(() -> stylePage(page, new ElementStyling(flexSection.getStorageId(), null, BOTH))));
  }

  // An application or section denied to the caller is answered as missing when addressed, and is
  // written back unchanged when a sibling is styled.
  @Test
  public void anElementTheCallerCannotSeeDoesNotExistAndStaysAsStored() throws Exception {
    Page page = storedPage();
    // an application denied to the caller
    Application hidden = (Application) flexCell.getChildren().get(1);
    // A strict stub for this instance overrides the lenient grant from setUp, so only application
    // "2" is denied.
    when(aclService.hasAccessPermission(hidden, USER)).thenReturn(false);
    // and a section denied to the caller
    when(aclService.hasAccessPermission(gridSection, USER)).thenReturn(false);

    // Application "2" exists in the tree but is reported missing to the caller who cannot see it.
    assertEquals("does not exist: element",
                 assertThrows(ObjectNotFoundException.class,
                              () -> stylePage(page, element("2", null)))
                                                                         .getMessage());
    // Application "3" is reported missing because its section, not the application itself, is
    // denied.
    assertEquals("does not exist: element",
                 assertThrows(ObjectNotFoundException.class,
                              () -> stylePage(page, element("3", null)))
                                                                         .getMessage());

    // A top margin of 0 written on application "1"; a zero value is accepted like any other in
    // range.
    LayoutModel styledPage = stylePage(page, element("1", styling(new MarginsBlock(true, 0, null, null, null, null), null, null, null, null)));
    // the hidden application survives the page write as stored
    List<LayoutModel> cellApplications = sections(styledPage).get(0).getChildren().get(0).getChildren();
    assertEquals(2, cellApplications.size());
    assertEquals("2", cellApplications.get(1).getStorageId());
    // The hidden application keeps a null top margin, while addressed elements get missing sides
    // written as 0.
    assertNull(cellApplications.get(1).getMarginTop());
    // and the hidden section itself survives the write-back
    assertEquals(2, sections(styledPage).size());
  }

  // A legacy UIContainer placed among the sections makes every section unanswerable, even the flex
  // section whose id is valid.
  @Test
  public void aPageNotBuiltWithTheEditorsSectionsHasNothingToStyle() {
    // a legacy container among the sections leaves the page with nothing to style
    Container legacy = container("system:/groovy/portal/webui/container/UIContainer.gtmpl", null);
    Page page = storedPage();
    ((Container) page.getChildren().get(0)).getChildren().add(legacy);

    assertEquals("does not exist: element",
                 assertThrows(ObjectNotFoundException.class,
                              () -> stylePage(page, element(flexSection.getStorageId(), null)))
                                                                                                .getMessage());
  }

  /**
   * A legacy container hidden from the caller beside the sections leaves them stylable, and is
   * written back as stored.
   */
  @Test
  public void aHiddenContainerBesideTheSectionsLeavesThemStylableAsTheReadAnswersThem() throws Exception {
    // The same legacy container as the previous test, this time denied to the caller.
    Container legacy = container("system:/groovy/portal/webui/container/UIContainer.gtmpl", null);
    Page page = storedPage();
    ((Container) page.getChildren().get(0)).getChildren().add(legacy);
    // Hiding it lets the read answer the sections as if the legacy container were absent.
    when(aclService.hasAccessPermission(legacy, USER)).thenReturn(false);

    LayoutModel styledPage = stylePage(page, element(flexSection.getStorageId(), styling(null, null, solid("#123456"), null, null)));

    assertEquals("#123456", sections(styledPage).get(0).getBackgroundColor());
    // The hidden legacy container is kept in the written result, so the parent still holds three
    // children.
    assertEquals(3, sections(styledPage).size());
  }

  // A hidden container placed before the sections' parent is skipped when finding the sections,
  // yet stays in the written tree at its own index.
  @Test
  public void aHiddenContainerBeforeTheSectionsParentLeavesTheSectionsStylableAsTheReadAnswersThem() throws Exception {
    // a hidden legacy container placed before the sections' parent
    Container legacy = container("system:/groovy/portal/webui/container/UIContainer.gtmpl", null);
    Page page = storedPage();
    // Inserted at index 0 of the page's children, pushing the UIPageLayout parent to index 1.
    page.getChildren().add(0, legacy);
    when(aclService.hasAccessPermission(legacy, USER)).thenReturn(false);

    LayoutModel styledPage = stylePage(page,
                                       element("1", styling(new MarginsBlock(true, 30, null, null, null, null), null, null, null, null)));

    // the application is styled within its cell, section and parent
    assertEquals(30,
                 styledPage.getChildren().get(1).getChildren().get(0).getChildren().get(0).getChildren().get(0).getMarginTop());
  }

  // Hiding the left sidebar shifts which containers the read sees, so a cell added to the right
  // sidebar is no longer an element, while the topbar stays stylable.
  @Test
  public void aHiddenSidebarShiftsTheSiteContainersAsTheReadSeesThem() throws Exception {
    PortalConfig site = storedSite();
    Container portalLayout = site.getPortalLayout();
    Container leftSidebar = (Container) portalLayout.getChildren().get(0);
    Container rightSidebar = (Container) portalLayout.getChildren().get(2);
    // A SidebarCell added under the right sidebar, the third child of the portal layout.
    Container hiddenCell = container("SidebarCell", null);
    children(rightSidebar, hiddenCell);
    when(aclService.hasAccessPermission(leftSidebar, USER)).thenReturn(false);
    // Index 0 of Banner is the topbar, met first inside the middle bar in depth-first order.
    String topbar = findContainer(portalLayout, "Banner", 0).getStorageId();

    // with the left sidebar hidden, the right sidebar's cell does not exist as the read sees it
    assertEquals("does not exist: element",
                 assertThrows(ObjectNotFoundException.class,
                              () -> styleSite(site, element(hiddenCell.getStorageId(), null)))
                                                                                               .getMessage());

    // Each styleSite call starts from the same site object, so the earlier refusal leaves it
    // unchanged.
    LayoutModel styledSiteLayout = styleSite(site, element(topbar, styling(null, null, solid("#121212"), null, null)));

    // while the topbar is still styled
    assertEquals("#121212@#121212", styledSiteLayout.getChildren().get(1).getChildren().get(0).getBackgroundColor());
  }

  // Validation covers values already stored on elements outside the call, and any such refusal
  // aborts the whole call.
  @Test
  public void aStoredValueTheValidatorRefusesRefusesTheWholeCall() {
    Page page = storedPage();
    ModelStyle badStored = new ModelStyle();
    // A background image value the validator refuses, stored on the grid section rather than on
    // the addressed flex section.
    badStored.setBackgroundImage("url(javascript:alert)");
    gridSection.setCssStyle(badStored);

    // an invalid value stored on another element fails the whole call
    assertEquals("value is not accepted for styling",
                 refused(() -> stylePage(page,
                                         element(flexSection.getStorageId(),
                                                 styling(new MarginsBlock(true, 0, null, null, null, null),
                                                         null,
                                                         null,
                                                         null,
                                                         null)))));
  }

  // One site write styles the topbar, bottom bar, left sidebar cell and the topbar's application,
  // each with blocks its place accepts.
  @Test
  public void eachSiteContainerIsWrittenForItsPlaceAndItsStickiness() throws Exception {
    PortalConfig site = storedSite();
    Container portalLayout = site.getPortalLayout();
    Container topbar = findContainer(portalLayout, "Banner", 0);
    Container bottombar = findContainer(portalLayout, "Banner", 1);
    Container leftSidebarCell = findContainer(portalLayout, "SidebarCell", 0);

    // The boolean argument false keeps storage ids; the draft test passes true to reset them.
    LayoutModel styledSiteLayout = descriptionService.toStyledSite(List.of(
                                                                           // the topbar takes a scroll color
                                                                           element(topbar.getStorageId(),
                                                                                   styling(null, null, scrolled("#111111", "#222222"), null, null)),
                                                                           // the bottom bar takes a plain background
                                                                           element(bottombar.getStorageId(),
                                                                                   styling(null, null, solid("#333333"), null, null)),
                                                                           // the sidebar cell takes margins, background and icon color
                                                                           element(leftSidebarCell.getStorageId(),
                                                                                   styling(new MarginsBlock(true, null, null, 4, null, null),
                                                                                           null,
                                                                                           scrolled("#444444", null),
                                                                                           new TextBlock(true, null, null, null, null, "#555555"),
                                                                                           null)),
                                                                           // a border on the topbar's application
                                                                           element("2",
                                                                                   styling(null, new BorderBlock(true, "#666666", 1, false), null, null, null))),
                                                                   site,
                                                                   false,
                                                                   USER);

    // The middle bar is the portal layout's second child; its children are topbar, content center
    // and bottom bar, in that order.
    LayoutModel middlebar = styledSiteLayout.getChildren().get(1);
    // The topbar's scroll block gives "#111111@#222222", color then scroll color.
    assertEquals("#111111@#222222", middlebar.getChildren().get(0).getBackgroundColor());
    // The bottom bar, index 2 of the middle bar, takes a plain background as the bare color, not
    // the joined form.
    assertEquals("#333333", middlebar.getChildren().get(2).getBackgroundColor());

    // Path root, left sidebar, its cell.
    LayoutModel leftSidebarCellChange = styledSiteLayout.getChildren().get(0).getChildren().get(0);
    // The margins block's fourth argument, 4, lands on the right side.
    assertEquals(4, leftSidebarCellChange.getMarginRight());
    // A scroll block with no scroll color repeats the color, giving "#444444@#444444".
    assertEquals("#444444@#444444", leftSidebarCellChange.getBackgroundColor());
    // The text block's sixth argument carries the icon color.
    assertEquals("#555555", leftSidebarCellChange.getIconColor());

    // the border is written on the topbar's application
    assertEquals("#666666", middlebar.getChildren().get(0).getChildren().get(0).getChildren().get(0).getBorderColor());
    // the topbar keeps its classes
    assertEquals("layout-banner-top-section layout-sticky-section", middlebar.getChildren().get(0).getCssClass());
  }

  // Each site container is checked against what its own place offers: scroll color, gradient,
  // border and height are each refused somewhere, banner cells are refused as ids, and the site
  // root is reported missing.
  @Test
  public void aSiteContainerRefusesWhatItsPlaceDoesNotOffer() {
    PortalConfig site = storedSite();
    Container portalLayout = site.getPortalLayout();
    String topbar = findContainer(portalLayout, "Banner", 0).getStorageId();
    String bottombar = findContainer(portalLayout, "Banner", 1).getStorageId();
    String leftSidebarCell = findContainer(portalLayout, "SidebarCell", 0).getStorageId();
    String bannerCell = findContainer(portalLayout, "BannerCell", 0).getStorageId();
    // A gradient background: mode LINEAR in the second argument with the two colors in the fourth
    // and fifth.
    BackgroundBlock linear = new BackgroundBlock(true, BackgroundMode.LINEAR, null, "#111111", "#222222", null, null, null, null, null);

    // the bottom bar offers no scroll color
    assertEquals("value is not accepted for styling.background.scroll_color",
                 refused(() -> styleSite(site,
                                         element(bottombar,
                                                 styling(null, null, scrolled("#111111", "#222222"), null, null)))));
    // the topbar offers no gradient
    assertEquals("value is not accepted for styling.background.mode",
                 refused(() -> styleSite(site, element(topbar, styling(null, null, linear, null, null)))));
    // sidebar cells offer no border
    assertEquals("value is not accepted for styling.border",
                 refused(() -> styleSite(site, element(leftSidebarCell, styling(null, new BorderBlock(true, "#111111", 1, false), null, null, null)))));
    // a banner application offers no preset height
    assertEquals("value is not accepted for styling.height",
                 refused(() -> styleSite(site, element("2", styling(null, null, null, null, new HeightBlock(true, HeightPreset.SMALL, null))))));
    // the banner cells are not addressable
    assertEquals("value is not accepted for element_id",
                 refused(() -> styleSite(site, element(bannerCell, null))));
    // the site root does not exist as an element
    assertEquals("does not exist: element",
                 assertThrows(ObjectNotFoundException.class,
                              () -> styleSite(site, element(portalLayout.getStorageId(), null)))
                                                                                                 .getMessage());
  }

  // A refused value stored on the bottom bar aborts a site write that addresses only the topbar.
  @Test
  public void aStoredSiteValueTheValidatorRefusesRefusesTheWholeCall() {
    PortalConfig site = storedSite();
    Container portalLayout = site.getPortalLayout();
    ModelStyle badStored = new ModelStyle();
    badStored.setBackgroundImage("url(javascript:alert)");
    findContainer(portalLayout, "Banner", 1).setCssStyle(badStored);
    String topbar = findContainer(portalLayout, "Banner", 0).getStorageId();

    assertEquals("value is not accepted for styling",
                 refused(() -> styleSite(site, element(topbar, styling(null, null, solid("#121212"), null, null)))));
  }

  // With the third flag true, the written tree keeps the styles but clears the storage ids of
  // containers and applications.
  @Test
  public void aSiteDraftBuiltFromTheLiveSiteResetsItsIds() throws Exception {
    PortalConfig site = storedSite();
    Container portalLayout = site.getPortalLayout();
    Container topbar = findContainer(portalLayout, "Banner", 0);
    // Makes preference expansion give each window a transient state carrying one preference.
    copyWindowsWithPreferences();

    LayoutModel styledSiteLayout = descriptionService.toStyledSite(List.of(element(topbar.getStorageId(),
                                                                                   styling(null,
                                                                                           null,
                                                                                           solid("#121212"),
                                                                                           null,
                                                                                           null))),
                                                                   site,
                                                                   true,
                                                                   USER);

    // the styles are written, but the identifiers are reset
    LayoutModel topbarChange = styledSiteLayout.getChildren().get(1).getChildren().get(0);
    // The topbar's id is null in the draft while its background is still written.
    assertNull(topbarChange.getStorageId());
    assertEquals("#121212@#121212", topbarChange.getBackgroundColor());
    // Path topbar, its cell, application "2"; the window's id is cleared as well.
    assertNull(topbarChange.getChildren().get(0).getChildren().get(0).getStorageId());
  }

  // Each visibility is written as a token on the element's own class: HIDE_DESKTOP gives
  // hidden-md-and-up, HIDE_MOBILE gives hidden-sm-and-down, and BOTH removes a stored hiding
  // token.
  @Test
  public void eachPageElementTakesTheDeviceVisibilityGivenOnItsOwnClass() throws Exception {
    // Application "2" starts hidden on mobile next to its own class.
    Page page = storedPage();
    ((Application) flexCell.getChildren().get(1)).setCssClass("hidden-sm-and-down my-class");

    LayoutModel displayedPage = displayPage(page,
                                            visible(flexSection.getStorageId(), HIDE_DESKTOP),
                                            visible("1", HIDE_MOBILE),
                                            visible("2", BOTH),
                                            visible("3", HIDE_DESKTOP));

    LayoutModel flexSectionChange = sections(displayedPage).get(0);
    // the section's own classes survive, followed by the visibility
    assertEquals(FLEX_CLASS + " hidden-md-and-up", flexSectionChange.getCssClass());
    // an application takes its visibility on its own class, and showing on both drops a stored hiding
    assertEquals("hidden-sm-and-down", flexSectionChange.getChildren().get(0).getChildren().get(0).getCssClass());
    // BOTH removes the stored hidden-sm-and-down and keeps my-class.
    assertEquals("my-class", flexSectionChange.getChildren().get(0).getChildren().get(1).getCssClass());
    // Application "3" in the grid section takes HIDE_DESKTOP on its own class.
    assertEquals("hidden-md-and-up", sections(displayedPage).get(1).getChildren().get(0).getChildren().get(0).getCssClass());
  }

  // A section's new visibility replaces its stored one, and the applications inside keep their own
  // tokens, since visibility is not inherited down the tree.
  @Test
  public void aNewVisibilityReplacesTheStoredOneAndAnApplicationOfAHiddenSectionKeepsItsOwn() throws Exception {
    Page page = storedPage();
    // a section hidden on mobile receives a new visibility: the stored one is replaced
    flexSection.setCssClass(FLEX_CLASS + " hidden-sm-and-down");
    // an application of the section keeps its own hiding
    ((Application) flexCell.getChildren().get(0)).setCssClass("hidden-md-and-up");

    // Only the section is addressed; its stored mobile hiding must give way to the desktop one.
    LayoutModel displayedPage = displayPage(page, visible(flexSection.getStorageId(), HIDE_DESKTOP));

    LayoutModel flexSectionChange = sections(displayedPage).get(0);
    assertEquals(FLEX_CLASS + " hidden-md-and-up", flexSectionChange.getCssClass());
    // The untouched application still carries its stored hidden-md-and-up.
    assertEquals("hidden-md-and-up", flexSectionChange.getChildren().get(0).getChildren().get(0).getCssClass());
  }

  // A grid section refuses either hiding, and showing on both devices leaves its class string
  // exactly as stored.
  @Test
  public void aGridSectionRefusesAHidingAndTakesBothAsItIs() throws Exception {
    Page page = storedPage();
    // a double space shows the class is kept as stored
    String gridClass = "d-flex  flex-column d-md-grid grid-cols grid-cols-xl-2 grid-rows grid-rows-xl-1";
    // The double space stays in the written class, proving no rebuilding of the token list happens
    // for BOTH.
    gridSection.setCssClass(gridClass);
    String gridSectionId = gridSection.getStorageId();

    // a grid section takes no hiding
    assertEquals("value is not accepted for display",
                 refused(() -> displayPage(page, visible(gridSectionId, HIDE_MOBILE))));
    assertEquals("value is not accepted for display",
                 refused(() -> displayPage(page, visible(gridSectionId, HIDE_DESKTOP))));

    // The grid section and its own application can be addressed in the same call.
    LayoutModel displayedPage = displayPage(page,
                                            visible(gridSectionId, BOTH),
                                            visible("3", HIDE_MOBILE));

    // showing on both keeps the class as stored, and the application takes its own hiding
    assertEquals(gridClass, sections(displayedPage).get(1).getCssClass());
    // Application "3" takes hidden-sm-and-down even though its section shows on both.
    assertEquals("hidden-sm-and-down", sections(displayedPage).get(1).getChildren().get(0).getChildren().get(0).getCssClass());
  }

  // Site containers accept only a mobile hiding, banner cells are refused as ids, and applications
  // in sidebars and banners take either token.
  @Test
  public void eachSiteContainerTakesTheVisibilityTheSiteEditorOffers() throws Exception {
    PortalConfig site = storedSite();
    Container portalLayout = site.getPortalLayout();
    String topbar = findContainer(portalLayout, "Banner", 0).getStorageId();
    String bottombar = findContainer(portalLayout, "Banner", 1).getStorageId();
    String leftSidebarCell = findContainer(portalLayout, "SidebarCell", 0).getStorageId();
    String bannerCell = findContainer(portalLayout, "BannerCell", 0).getStorageId();

    // the banner cells are not addressable, and the site containers offer no hiding on desktop
    assertEquals("value is not accepted for element_id",
                 refused(() -> displaySite(site, visible(bannerCell, HIDE_MOBILE))));
    // The topbar, bottom bar and left sidebar cell each refuse a desktop hiding.
    assertEquals("value is not accepted for display",
                 refused(() -> displaySite(site, visible(topbar, HIDE_DESKTOP))));
    assertEquals("value is not accepted for display",
                 refused(() -> displaySite(site, visible(bottombar, HIDE_DESKTOP))));
    assertEquals("value is not accepted for display",
                 refused(() -> displaySite(site, visible(leftSidebarCell, HIDE_DESKTOP))));

    LayoutModel displayedSite = displaySite(site,
                                            // the topbar hidden on mobile
                                            visible(topbar, HIDE_MOBILE),
                                            // the sidebar cell hidden on mobile
                                            visible(leftSidebarCell, HIDE_MOBILE),
                                            // the sidebar application hidden on desktop
                                            visible("1", HIDE_DESKTOP),
                                            // the topbar application hidden on mobile
                                            visible("2", HIDE_MOBILE));

    LayoutModel topbarChange = displayedSite.getChildren().get(1).getChildren().get(0);
    // The topbar's stored classes stay in front of the appended token.
    assertEquals("layout-banner-top-section layout-sticky-section hidden-sm-and-down", topbarChange.getCssClass());
    // Path topbar, its cell, application "2", hidden on mobile.
    assertEquals("hidden-sm-and-down", topbarChange.getChildren().get(0).getChildren().get(0).getCssClass());

    LayoutModel leftSidebarCellChange = displayedSite.getChildren().get(0).getChildren().get(0);
    // The left sidebar cell had no class, so it holds the token alone.
    assertEquals("hidden-sm-and-down", leftSidebarCellChange.getCssClass());
    // Application "1" in the sidebar cell takes the desktop hiding.
    assertEquals("hidden-md-and-up", leftSidebarCellChange.getChildren().get(0).getCssClass());

    // the top-level sidebar keeps its class
    assertEquals("layout-sticky-section", displayedSite.getChildren().get(0).getCssClass());
  }

  // The visibility path checks its list like the styling path: null, empty, oversized, blank,
  // repeated, grid-cell and null-display inputs are refused, and a flex cell or unknown id is
  // missing.
  @Test
  public void aVisibilityIsGivenOnceToAnElementTheReadAnswersAndNothingElse() {
    Page page = storedPage();
    String flexCellId = flexCell.getStorageId();
    String gridCellId = gridCell.getStorageId();

    // 201 entries, refused by the size check before the repeated id matters.
    List<ElementDisplay> oversized = IntStream.range(0, 201).mapToObj(i -> visible("1", BOTH)).toList();

    assertEquals("value is not accepted for elements",
                 refused(() -> descriptionService.toDisplayedPage(null, page, USER)));
    assertEquals("value is not accepted for elements",
                 refused(() -> descriptionService.toDisplayedPage(List.of(), page, USER)));
    assertEquals("value is not accepted for elements",
                 refused(() -> descriptionService.toDisplayedPage(oversized, page, USER)));
    assertEquals("value is not accepted for element_id",
                 refused(() -> displayPage(page, visible(" ", BOTH))));
    // Two entries for application "1" are refused even though their visibilities differ.
    assertEquals("value is not accepted for element_id",
                 refused(() -> displayPage(page, visible("1", BOTH), visible("1", HIDE_MOBILE))));
    assertEquals("value is not accepted for element_id",
                 refused(() -> displayPage(page, visible(gridCellId, BOTH))));
    assertEquals("does not exist: element",
                 assertThrows(ObjectNotFoundException.class,
                              () -> displayPage(page, visible(flexCellId, BOTH)))
                                                                                 .getMessage());
    // an unknown id does not exist
    assertEquals("does not exist: element",
                 assertThrows(ObjectNotFoundException.class,
                              () -> displayPage(page, visible("unknown", BOTH)))
                                                                                 .getMessage());
    // A null visibility is refused, so each entry must name one of the three modes.
    assertEquals("value is not accepted for display",
                 refused(() -> displayPage(page, visible("1", null))));
  }

  // ElementDisplay's third argument carries a styling, which the visibility path refuses whether
  // or not a visibility is also set.
  @Test
  public void aStylingIsRefusedRatherThanDroppedBySetLayoutVisibility() {
    Page page = storedPage();
    // A plain top-margin styling, valid on its own for application "1".
    StylingDescription styling = styling(new MarginsBlock(true, 10, null, null, null, null), null, null, null, null);

    // a styling cannot be written from the visibility path, so it is refused rather than dropped
    assertEquals("value is not accepted for styling",
                 refused(() -> displayPage(page, new ElementDisplay("1", HIDE_MOBILE, styling))));
    // even without a visibility
    assertEquals("value is not accepted for styling",
                 refused(() -> displayPage(page, new ElementDisplay("1", null, styling))));
  }

  // A hidden application is missing to the visibility path and keeps its stored hiding token when
  // a sibling is written.
  @Test
  public void anElementTheCallerCannotSeeDoesNotExistForVisibilityAndStaysAsStored() throws Exception {
    Page page = storedPage();
    // an application denied to the caller
    Application hidden = (Application) flexCell.getChildren().get(1);
    // The stored class is what must survive unchanged.
    hidden.setCssClass("hidden-sm-and-down");
    when(aclService.hasAccessPermission(hidden, USER)).thenReturn(false);

    assertEquals("does not exist: element",
                 assertThrows(ObjectNotFoundException.class,
                              () -> displayPage(page, visible("2", BOTH)))
                                                                           .getMessage());

    LayoutModel displayedPage = displayPage(page, visible("1", HIDE_MOBILE));

    // the hidden application survives the page write as stored
    List<LayoutModel> cellApplications = sections(displayedPage).get(0).getChildren().get(0).getChildren();
    assertEquals("2", cellApplications.get(1).getStorageId());
    // The denied application's class keeps hidden-sm-and-down, with no generated-token removal
    // applied.
    assertEquals("hidden-sm-and-down", cellApplications.get(1).getCssClass());
  }

  // The visibility write removes generated tokens from every visible application, whether or not
  // it is addressed.
  @Test
  public void everyVisibleApplicationIsSavedWithoutItsGeneratedTokensBySetLayoutVisibility() throws Exception {
    Page page = storedPage();
    ((Application) flexCell.getChildren().get(0)).setCssClass("brtr-4 mt-n2 first-class");
    ((Application) flexCell.getChildren().get(1)).setCssClass("brtl-2 mb-3 my-class");

    // the visibility write drops the generated tokens of every visible application as well
    LayoutModel displayedPage = displayPage(page, visible("1", HIDE_MOBILE));

    // Application "1" keeps first-class and gains the mobile token after it.
    assertEquals("first-class hidden-sm-and-down",
                 sections(displayedPage).get(0).getChildren().get(0).getChildren().get(0).getCssClass());
    // Application "2", not addressed, keeps only my-class.
    assertEquals("my-class",
                 sections(displayedPage).get(0).getChildren().get(0).getChildren().get(1).getCssClass());
  }

  // A mobile hiding held in the style rather than the class is dropped when the application is
  // shown on both devices.
  @Test
  public void anApplicationStoredHiddenOnMobileThroughItsStyleIsSavedDisplayedOnBoth() throws Exception {
    Page page = storedPage();
    // an application hidden on mobile through its style, shown on both devices
    Application hiddenApplication = (Application) flexCell.getChildren().get(0);
    hiddenApplication.setCssClass("my-class");
    ModelStyle style = new ModelStyle();
    // The stored style marks the application hidden on mobile, with no hiding token in its class.
    style.setMobileHidden(true);
    hiddenApplication.setCssStyle(style);

    LayoutModel displayedPage = displayPage(page, visible("1", BOTH));

    // toPage rebuilds a Page from the written model, so the check reads the saved form rather than
    // the model.
    Page savedPage = displayedPage.toPage();
    // Path page, UIPageLayout parent, flex section, flex cell.
    Container savedCell = (Container) ((Container) ((Container) savedPage.getChildren().get(0)).getChildren().get(0))
                                                                                                                   .getChildren()
                                                                                                                   .get(0);
    Application savedApplication = (Application) savedCell.getChildren().get(0);
    // Only my-class remains on the saved class, with no hiding token added for the style's mobile
    // flag.
    assertEquals("my-class", savedApplication.getCssClass());
  }

  // With preference expansion stubbed, a page visibility write still keeps window ids, while a
  // site draft written with the flag true clears them.
  @Test
  public void aVisibilityPageWriteKeepsItsWindowsIdsAndASiteDraftResetsItsIds() throws Exception {
    Page page = storedPage();
    copyWindowsWithPreferences();

    // a page write keeps its windows' ids
    LayoutModel displayedPage = displayPage(page, visible("1", BOTH));
    // Application "1" keeps its id "1" on the page write.
    assertEquals("1",
                 sections(displayedPage).get(0).getChildren().get(0).getChildren().get(0).getStorageId());

    // a site draft built from the live site resets its identifiers
    PortalConfig site = storedSite();
    String topbar = findContainer(site.getPortalLayout(), "Banner", 0).getStorageId();
    // The third argument true writes a draft from the live site.
    LayoutModel displayedSite = descriptionService.toDisplayedSite(List.of(visible(topbar, HIDE_MOBILE)), site, true, USER);
    // The topbar's storage id is null in the draft while its class gains the mobile token.
    assertNull(displayedSite.getChildren().get(1).getChildren().get(0).getStorageId());
    assertEquals("layout-banner-top-section layout-sticky-section hidden-sm-and-down",
                 displayedSite.getChildren().get(1).getChildren().get(0).getCssClass());
  }

  /** Copying a window gives it a new state carrying portlet preferences. */
  private void copyWindowsWithPreferences() {
    // expandPortletPreferences is void, so doAnswer supplies the behaviour: the first argument's
    // state becomes a transient "social/Menu" state carrying a single preference.
    doAnswer(invocation -> {
      Application application = invocation.getArgument(0);
      TransientApplicationState state = new TransientApplicationState("social/Menu");
      Portlet portlet = new Portlet();
      portlet.setValue("key", "value");
      state.setContentState(portlet);
      application.setState(state);
      return null;
    }).when(portletInstanceService).expandPortletPreferences(any(), any());
  }

  private LayoutModel stylePage(Page page, ElementStyling... elements) throws Exception {
    // Wraps the varargs into a List.of, so a null element here fails inside List.of before
    // reaching the service.
    return descriptionService.toStyledPage(List.of(elements), page, USER);
  }

  private LayoutModel styleSite(PortalConfig site, ElementStyling... elements) throws Exception {
    // Passes false for the draft flag, keeping storage ids.
    return descriptionService.toStyledSite(List.of(elements), site, false, USER);
  }

  private LayoutModel displayPage(Page page, ElementDisplay... elements) throws Exception {
    // Same wrapping for the visibility path on a page.
    return descriptionService.toDisplayedPage(List.of(elements), page, USER);
  }

  private LayoutModel displaySite(PortalConfig site, ElementDisplay... elements) throws Exception {
    // Passes false for the draft flag, like styleSite.
    return descriptionService.toDisplayedSite(List.of(elements), site, false, USER);
  }

  private ElementDisplay visible(String elementId, DisplayMode display) {
    // An entry with a visibility and no styling, the only combination the visibility path accepts.
    return new ElementDisplay(elementId, display, null);
  }

  private String refused(Executable call) {
    // Fails the test unless the call throws IllegalArgumentException, and returns its message for
    // comparison.
    return assertThrows(IllegalArgumentException.class, call).getMessage();
  }

  private ElementStyling element(String elementId, StylingDescription styling) {
    // An entry with a styling and no visibility, the only combination the styling path accepts.
    return new ElementStyling(elementId, styling, null);
  }

  private StylingDescription styling(MarginsBlock margins,
                                     BorderBlock border,
                                     BackgroundBlock background,
                                     TextBlock text,
                                     HeightBlock height) {
    // The third StylingDescription slot is the corners block, always null through this helper.
    return new StylingDescription(margins, border, null, background, text, height);
  }

  private BackgroundBlock solid(String color) {
    // First flag enables the block, no mode is set, and the color sits in the third slot.
    return new BackgroundBlock(true, null, color, null, null, null, null, null, null, null);
  }

  private BackgroundBlock scrolled(String color, String scrollColor) {
    // Same as solid, with the scroll color in the eighth slot.
    return new BackgroundBlock(true, null, color, null, null, null, null, scrollColor, null, null);
  }

  private List<LayoutModel> sections(LayoutModel layout) {
    // Reads the sections under the root's first child; valid only when the UIPageLayout parent is
    // still at index 0.
    return layout.getChildren().get(0).getChildren();
  }

  /** A page built with the editor's sections: a two-app flex section and a grid section with one app. */
  private Page storedPage() {
    // Applications "1" and "2" share this cell, in that order.
    flexCell = container("CellContainer", "flex-cell grid-cell-colspan grid-cell-colspan-xl-12");
    children(flexCell, application("1"), application("2"));
    flexSection = container("FlexContainer", FLEX_CLASS);
    children(flexSection, flexCell);

    // Application "3" goes in the first grid cell; a second, empty grid cell follows in the
    // section.
    gridCell = container("CellContainer", "grid-cell");
    children(gridCell, application("3"));
    gridSection = container("GridContainer", GRID_CLASS);
    children(gridSection, gridCell, container("CellContainer", "grid-cell"));

    // the top-level parent carries the editor's UIPageLayout template
    Container parent = container("system:/groovy/portal/webui/container/UIPageLayout.gtmpl", null);
    // Flex section at index 0 and grid section at index 1, the order sections() relies on.
    children(parent, flexSection, gridSection);
    Page page = new Page("page");
    // The page holds only the parent, so tests can insert before it or among its children.
    children(page, parent);
    return page;
  }

  /** A site storing the editor's sidebars, banners and body. */
  private PortalConfig storedSite() {
    // The left sidebar's cell holds application "1".
    Container leftSidebarCell = container("SidebarCell", null);
    children(leftSidebarCell, application("1"));
    Container leftSidebar = container("Sidebar", "layout-sticky-section");
    children(leftSidebar, leftSidebarCell);

    // The topbar's cell holds application "2"; the bottom bar's cell stays empty.
    Container topbarCell = container("BannerCell", null);
    children(topbarCell, application("2"));
    Container topbar = container("Banner", "layout-banner-top-section layout-sticky-section");
    children(topbar, topbarCell);
    Container bottombar = container("Banner", "layout-banner-bottom-section layout-sticky-section");
    children(bottombar, container("BannerCell", null));

    Container contentCenter = container("SiteMiddleCenterBody", null);
    // The content center holds two unstyled sidebars around the page body.
    children(contentCenter, container("Sidebar", null), new PageBody(), container("Sidebar", null));
    Container middlebar = container("SiteMiddleBody", null);
    // Middle bar order is topbar, content center, bottom bar, which the site tests index as 0 and
    // 2.
    children(middlebar, topbar, contentCenter, bottombar);

    Container portalLayout = container("system:/groovy/portal/webui/container/UISiteLayout.gtmpl", null);
    // Portal layout order is left sidebar, middle bar, right sidebar.
    children(portalLayout, leftSidebar, middlebar, container("Sidebar", null));

    PortalConfig site = new PortalConfig("portal", "test", "portal_5");
    site.setPortalLayout(portalLayout);
    return site;
  }

  // Collects every container with the template in depth-first pre-order and returns the one at the
  // index; a missing match throws IndexOutOfBoundsException.
  private Container findContainer(Container container, String template, int index) {
    List<Container> found = new ArrayList<>();
    collectContainers(container, template, found);
    return found.get(index);
  }

  private void collectContainers(ModelObject object, String template, List<Container> found) {
    // Objects that are not containers, such as applications, end the walk at that branch.
    if (object instanceof Container c) {
      // Parent is checked before its children, so an outer container precedes any nested match.
      if (template.equals(c.getTemplate())) {
        found.add(c);
      }
      // Guards containers whose children list was never set.
      if (c.getChildren() != null) {
        c.getChildren().forEach(child -> collectContainers(child, template, found));
      }
    }
  }

  private Container container(String template, String cssClass) {
    // Each container takes a fresh random storage id, so every section and cell can be
    // addressed on its own. Applications instead carry the fixed ids "1", "2" and "3" that the
    // tests name.
    Container container = new Container(UUID.randomUUID().toString());
    // Template and class are stored as given, so a null class stays null.
    container.setTemplate(template);
    container.setCssClass(cssClass);
    // A mutable list lets tests append children, as the legacy-container tests do.
    container.setChildren(new ArrayList<>());
    return container;
  }

  private Application application(String storageId) {
    // The id also names the persistent state, so storage id and state id match.
    Application application = new Application(storageId);
    application.setState(new PersistentApplicationState(storageId));
    return application;
  }

  private void children(Container container, ModelObject... childObjects) {
    // Copies into a mutable list, since tests later add or insert children.
    container.setChildren(new ArrayList<>(List.of(childObjects)));
  }

}
