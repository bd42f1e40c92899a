/*
 * Exercises LayoutDescriptionService in both directions. It reads stored pages, site layouts,
 * navigation trees and the portlet catalog into description records, and it turns edited section
 * or site descriptions back into a LayoutModel ready to save. Only the description and styling
 * services are real; every collaborator is a Mockito bean that each test stubs, and setUp grants
 * the test user access to every element, so a test hides something by stubbing that one object to
 * false. Page and site trees are built by hand with the container, cell, application and children
 * helpers, or loaded from the shipped section templates, and many writes are read back to check
 * the round trip. Refusals are checked by exception type and exact message, and several tests
 * verify that no portlet instance or preference was touched, which shows that validation finishes
 * before anything is built.
 */
package io.melbetro.layout.service;
import static io.melbetro.layout.constant.LayoutVersion.PUBLISHED;
import static java.lang.Boolean.FALSE;
import static java.lang.Boolean.TRUE;
import static java.util.Arrays.asList;
import static java.util.Collections.nCopies;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.ArgumentCaptor.forClass;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyBoolean;
import static org.mockito.ArgumentMatchers.anyInt;
import static org.mockito.ArgumentMatchers.anyLong;
import static org.mockito.ArgumentMatchers.argThat;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.ArgumentMatchers.isNull;
import static org.mockito.Mockito.atLeastOnce;
import static org.mockito.Mockito.doAnswer;
import static org.mockito.Mockito.doReturn;
import static org.mockito.Mockito.lenient;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import io.melbetro.layout.constant.Alignment;
import io.melbetro.layout.constant.BackgroundMode;
import io.melbetro.layout.constant.DisplayMode;
import io.melbetro.layout.constant.HeightPreset;
import io.melbetro.layout.constant.LayoutVersion;
import io.melbetro.layout.constant.NavigationItemType;
import io.melbetro.layout.constant.SectionType;
import io.melbetro.layout.model.ApplicationCode;
import io.melbetro.layout.model.ApplicationDescription;
import io.melbetro.layout.model.ApplicationSettingsContext;
import io.melbetro.layout.model.BackgroundBlock;
import io.melbetro.layout.model.BackgroundImageBlock;
import io.melbetro.layout.model.BorderBlock;
import io.melbetro.layout.model.CellDescription;
import io.melbetro.layout.model.CornersBlock;
import io.melbetro.layout.model.ElementStyling;
import io.melbetro.layout.model.ImageConsumption;
import io.melbetro.layout.model.ImageTarget;
import io.melbetro.layout.model.LayoutApplicationEntry;
import io.melbetro.layout.model.LayoutModel;
import io.melbetro.layout.model.MarginsBlock;
import io.melbetro.layout.model.NodeLabel;
import io.melbetro.layout.model.PageDescription;
import io.melbetro.layout.model.PortletInstance;
import io.melbetro.layout.model.PortletInstanceCategory;
import io.melbetro.layout.model.PortletInstanceContext;
import io.melbetro.layout.model.PortletInstancePreference;
import io.melbetro.layout.model.SectionDescription;
import io.melbetro.layout.model.SidesBlock;
import io.melbetro.layout.model.SiteColumnDescription;
import io.melbetro.layout.model.SiteContainerDescription;
import io.melbetro.layout.model.SiteContainerOptions;
import io.melbetro.layout.model.SiteDescription;
import io.melbetro.layout.model.SiteLayoutUpdate;
import io.melbetro.layout.model.SiteSummary;
import io.melbetro.layout.model.StylingDescription;
import io.melbetro.layout.model.TextBlock;
import io.melbetro.layout.model.TextRoleBlock;
import io.melbetro.layout.model.WidgetCodeDescription;
import io.melbetro.layout.util.EntityMapper;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import lombok.SneakyThrows;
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
import org.exoplatform.portal.mop.SiteKey;
import org.exoplatform.portal.mop.SiteType;
import org.exoplatform.portal.mop.Visibility;
import org.exoplatform.portal.mop.navigation.NodeContext;
import org.exoplatform.portal.mop.navigation.NodeState;
import org.exoplatform.portal.mop.page.PageContext;
import org.exoplatform.portal.mop.page.PageKey;
import org.exoplatform.portal.mop.page.PageState;
import org.exoplatform.portal.mop.service.LayoutService;
import org.exoplatform.portal.mop.service.NavigationService;
import org.exoplatform.portal.pom.spi.portlet.Portlet;
import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.junit.jupiter.api.function.Executable;
import org.mockito.ArgumentCaptor;
import org.mockito.ArgumentMatchers;
import org.mockito.Mockito;
import org.mockito.junit.jupiter.MockitoExtension;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.context.bean.override.mockito.MockitoBean;
import tools.jackson.databind.JsonNode;
import tools.jackson.databind.json.JsonMapper;

@SpringBootTest(classes = {
  LayoutDescriptionService.class,
  LayoutStylingService.class
})
@ExtendWith(MockitoExtension.class)
public class LayoutDescriptionServiceTest {

  // Name of the test user. Most stubs and calls below repeat the same literal instead of using
  // this constant, so changing the value here alone would leave those stubs aimed at another user,
  // and elements meant to be hidden would no longer be hidden.
  private static final String        USER          = "john";

  // Page reference in site-type::site-name::page-name form, the same shape PageKey.parse reads in
  // the navigation tests. It names the portal site test, which matches SITE_KEY, and it is passed
  // as the page a description stands for.
  private static final String        PAGE_REF      = "portal::test::home";

  private static final String        WIDGET_CONTENT_ID = "ide/WidgetPortlet";

  // Mapper used only by shippedSection. It walks the descriptor list of section-templates.json,
  // then parses each template's content field a second time, because that field holds a
  // LayoutModel encoded as JSON text.
  private static final JsonMapper    JSON          = JsonMapper.builder().build();

  // Portal site named test. The navigation tests stub loadNode and the navigation rights on this
  // key, and the settings tests expect it both as the site that holds a draft page and as the site
  // whose settings are read.
  private static final SiteKey       SITE_KEY      = SiteKey.portal("test");

  // Class written on a new dynamic section: a twelve-column grid at the md, lg and xl breakpoints
  // plus the sticky token. Written sections must equal it exactly, and the shipped flexSection
  // template equals it once trimmed, which ties the writer to the shipped template.
  private static final String FLEX_CLASS =
                                         "d-flex flex-column d-md-grid layout-sticky-application grid-cols grid-cols-md-12 grid-cols-lg-12 grid-cols-xl-12";

  // Mocked layout service. setUp makes getId answer layout/Test for any application state, so
  // every window reads that content id unless a test stubs its own state object. Sites, site
  // names, portal configs and page contexts are stubbed per test.
  @MockitoBean
  private LayoutService             layoutService;

  // Mocked catalog service. setUp maps every window to instance 0 unless a test stubs a specific
  // id. The instance(id, contentId, name) helper stubs single lookups by id, and a few tests stub
  // the whole list for category 0, which placement by content id reads.
  @MockitoBean
  private PortletInstanceService    portletInstanceService;

  // Mocked ACL service. setUp grants access to every element for the test user; a test makes an
  // element hidden by stubbing that exact object to false, and Mockito answers with the most
  // recent matching stub. Site view and navigation rights are stubbed per test.
  @MockitoBean
  private LayoutAclService          aclService;

  // Mocked navigation service. Only loadNode is stubbed, and for a site key with no stub the mock
  // answers null, which the tests use as a site without navigation.
  @MockitoBean
  private NavigationService         navigationService;

  // Mocked label lookup for navigation nodes. Tests make it throw a not-found or an access error
  // for some node ids to show that the node is still described, only without its labels.
  @MockitoBean
  private NavigationLayoutService   navigationLayoutService;

  // Mocked draft service. The navigation tests answer isDraftNode from the node name, so that
  // nodes named with the draft marker are left out of every description.
  @MockitoBean
  private LayoutDraftService        layoutDraftService;

  // Mocked application-code service. It supplies the applications that have no catalog instance,
  // through newApplications and newApplication, and the widget code read for a page through
  // hasPlugin and read.
  @MockitoBean
  private ApplicationCodeService    applicationCodeService;

  // Mocked settings service. Unstubbed calls answer false or null, so an application is not
  // configurable and has no settings unless a test stubs isConfigurable, newContext and
  // readSettings for it.
  @MockitoBean
  private ApplicationSettingsService applicationSettingsService;

  // The real service under test, wired by Spring with the mocks above and the real styling
  // service.
  @Autowired
  private LayoutDescriptionService  descriptionService;

  // Shared defaults for every test. They are marked lenient because only some tests reach each of
  // them, and a test may override any of them with a more specific stub.
  @BeforeEach
  public void setUp() {
    // Every element is visible to the test user unless a test stubs that one object to false; the
    // later, more specific stub takes precedence for that object only, so the other elements stay
    // visible.
    lenient().when(aclService.hasAccessPermission(any(), eq(USER))).thenReturn(true);
    // A single content id for every window. The site settings test relies on it when it stubs
    // isConfigurable for layout/Test with the site flag.
    lenient().when(layoutService.getId(any())).thenReturn("layout/Test");
    // Every window maps to catalog instance 0 by default. The one test that checks instanceId
    // stubs its window's numeric id, 42, to answer 7 instead.
    lenient().when(portletInstanceService.getApplicationPortletInstanceId(anyLong())).thenReturn(0L);
  }

  // Pins the exact refusal texts of the two assemblers. Later tests compare thrown messages
  // against literal copies of these strings, so rewording a refusal means changing those copies as
  // well.
  @Test
  public void hiddenElementsRefusalPointsToTheToolsThatWorkAroundThem() {
    assertEquals("not allowed: page holds elements you cannot see; adjust it with move_layout_application, set_layout_styles and set_layout_visibility",
                 PageLayoutAssembler.PAGE_LAYOUT_HIDDEN);

    assertEquals("not allowed: site layout holds elements you cannot see; adjust it with move_layout_application, set_layout_styles and set_layout_visibility",
                 SiteLayoutAssembler.SITE_LAYOUT_HIDDEN);

    // The keep-cell form takes only the cell id, which lands between the refusal and the advice on
    // the three tools.
    assertEquals("not allowed: page holds elements you cannot see; keep cell_id 7; adjust it with move_layout_application, set_layout_styles and set_layout_visibility",
                 String.format(PageLayoutAssembler.KEEP_CELL_FORMAT, "7"));

    // The keep-section form takes the section id first and the column count second; with 9 and 3
    // it asks to keep section 9 with 3 columns.
    assertEquals("not allowed: page holds elements you cannot see; keep section_id 9 with 3 columns; adjust it with move_layout_application, set_layout_styles and set_layout_visibility",
                 String.format(PageLayoutAssembler.KEEP_SECTION_FORMAT, "9", 3));
  }

  // Reads the shipped flexSection template and checks that it is described as the editor writes a
  // new three-column section, so the tokens written for new sections stay in step with the shipped
  // template.
  @Test
  public void shippedFlexSectionReadsAsAThreeColumnDynamicSection() {
    Container section = shippedSection("flexSection");
    // Trimmed because only the tokens matter; surrounding spaces in the shipped JSON would
    // otherwise fail the comparison with the class the assembler writes.
    assertEquals(FLEX_CLASS, section.getCssClass().trim());
    assertEquals(3, section.getChildren().size());
    section.getChildren().forEach(cell -> {
      assertEquals("CellContainer", ((Container) cell).getTemplate());
      // breakpointValue reads the number carried by a token prefix. Each of the three cells spans
      // 12 / 3 = 4 grid columns and one row.
      assertEquals(4, descriptionService.breakpointValue(cell.getCssClass(), "grid-cell-colspan"));
      assertEquals(1, descriptionService.breakpointValue(cell.getCssClass(), "grid-cell-rowspan"));
    });

    // The page helper wraps the section in an editor parent, UIPageLayout, inside a plain
    // container, the shape toPageDescription reads sections from.
    PageDescription description = descriptionService.toPageDescription(page(section), PAGE_REF, LayoutVersion.PUBLISHED);

    // editorCompatible is null for a page the editor can handle; the incompatible pages in later
    // tests carry FALSE, so null and FALSE mean different things.
    assertNull(description.editorCompatible());
    assertEquals(LayoutVersion.PUBLISHED, description.version());
    assertEquals(1, description.sections().size());
    SectionDescription dynamic = description.sections().get(0);
    // A FlexContainer reads as a DYNAMIC section whose id is the container's storage id, so the id
    // can be sent back to keep the section.
    assertEquals(SectionType.DYNAMIC, dynamic.type());
    assertEquals(section.getStorageId(), dynamic.sectionId());
    assertEquals(3, dynamic.columns());
    assertEquals(3, dynamic.columnsContent().size());
    // Dynamic sections list their windows per column in columnsContent and leave cells null; grid
    // sections fill cells and leave columnsContent null.
    assertNull(dynamic.cells());
    assertEquals(DisplayMode.BOTH, dynamic.display());
    assertNotNull(dynamic.styling());
    // A section gets a styling record even when nothing is set: margins come back switched off,
    // while border and height blocks are absent altogether.
    assertFalse(dynamic.styling().margins().enabled());
    assertNull(dynamic.styling().border());
    assertNull(dynamic.styling().height());
  }

  // Reads the shipped gridSection template, a grid of 12 columns by 5 rows with one single cell
  // per position.
  @Test
  public void shippedGridSectionReadsAsATwelveByFiveGrid() {
    Container section = shippedSection("gridSection");

    PageDescription description = descriptionService.toPageDescription(page(section), PAGE_REF, LayoutVersion.DRAFT);

    SectionDescription grid = description.sections().get(0);
    assertEquals(SectionType.GRID, grid.type());
    assertEquals(12, grid.columns());
    assertEquals(5, grid.rows());
    assertNull(grid.columnsContent());
    // A grid section has no display mode at all, while a dynamic one reads BOTH; sending a display
    // mode for a grid is refused in pageLayoutRefusesEachValueOutsideTheGrammar.
    assertNull(grid.display());
    // 12 columns × 5 rows = 60 single cells, listed in reading order: row by row, and left to
    // right within each row.
    assertEquals(60, grid.cells().size());

    CellDescription first = grid.cells().get(0);
    assertEquals(1, first.row());
    assertEquals(1, first.column());
    // Spans of one are not reported: a single cell keeps rowSpan and columnSpan null, and only
    // larger spans come back as numbers.
    assertNull(first.rowSpan());
    assertNull(first.columnSpan());

    // The last cell, at index 59, is row 5 and column 12, the bottom-right corner.
    CellDescription last = grid.cells().get(59);
    assertEquals(5, last.row());
    assertEquals(12, last.column());
  }

  // A window in a grid cell is described without a height block, although it stores a height,
  // while its other blocks such as the border are still built.
  @Test
  public void gridCellApplicationHasNoHeightBlock() {
    Container section = container("GridContainer", "d-flex flex-column d-md-grid grid-cols grid-cols-xl-1 grid-rows grid-rows-xl-1");
    Container cell = cell("grid-cell");
    Application application = application("42", null, null);
    // In a dynamic column 300px reads as the MEDIUM preset
    // (applicationCarriesItsIdentifiersAndStyling); inside a grid cell no height block is given.
    application.setHeight("300px");
    children(cell, application);
    children(section, cell);

    ApplicationDescription description =
                                       descriptionService.toPageDescription(page(section), PAGE_REF, LayoutVersion.PUBLISHED)
                                                         .sections()
                                                         .get(0)
                                                         .cells()
                                                         .get(0)
                                                         .application();

    assertEquals("42", description.applicationId());
    assertNull(description.styling().height());
    // The border block is still present, so only the height block is dropped for grid cells and
    // the rest of the styling reads as usual.
    assertNotNull(description.styling().border());
    assertEquals(DisplayMode.BOTH, description.display());
  }

  // For each column count the assembler accepts, writes a new dynamic section into an empty page
  // and checks the tokens written, then reads the section back to check type, count and display.
  @Test
  public void pageLayoutWritesTheEditorsTokensForEachDynamicColumnCount() throws Exception {
    // The shipped three-column cell, kept to compare against: written three-column cells must
    // carry exactly its tokens.
    Container shippedCell = (Container) shippedSection("flexSection").getChildren().get(0);

    // DYNAMIC_COLUMNS is the assembler's own list of accepted counts, so the test covers each of
    // them if the list changes.
    for (int columns : PageLayoutAssembler.DYNAMIC_COLUMNS) {
      // SectionDescription arguments are id, type, columns, rows, columnsContent, cells, styling
      // and display. A null id asks for a new section, and null content leaves every column empty.
      SectionDescription section = new SectionDescription(null, SectionType.DYNAMIC, columns, null, null, null, null, null);

      // storedPage() with no argument is a page holding only an empty editor parent, so the
      // written section is the only one.
      LayoutModel result = toPageLayout(List.of(section), storedPage());
      LayoutModel parent = result.getChildren().get(0);
      // The root's first child is the editor parent; the written sections sit inside it in the
      // order sent.
      assertEquals("system:/groovy/portal/webui/container/UIPageLayout.gtmpl", parent.getTemplate());

      LayoutModel written = parent.getChildren().get(0);
      assertEquals("FlexContainer", written.getTemplate());
      assertEquals(FLEX_CLASS, written.getCssClass());
      // One cell is written per requested column, each a CellContainer with the flex-cell class.
      assertEquals(columns, written.getChildren().size());
      written.getChildren().forEach(cell -> {
        assertEquals("CellContainer", cell.getTemplate());
        assertTrue(cell.getCssClass().startsWith("flex-cell "),
                   cell.getCssClass());
        // The width is split evenly over 12 grid columns, 12 / columns: one column spans 12, two
        // span 6 each, three span 4 each.
        assertEquals(12 / columns, descriptionService.breakpointValue(cell.getCssClass(), "grid-cell-colspan"));
        assertEquals(1, descriptionService.breakpointValue(cell.getCssClass(), "grid-cell-rowspan"));
      });
      // The three-column cells carry the same tokens as the shipped flexSection
      if (columns == 3) {
        assertEquals(shippedCell.getCssClass().trim(), written.getChildren().get(0).getCssClass());
      }

      // Reading the written model back through toPage gives the same type, column count and
      // display, so the writer and the reader agree on every count.
      SectionDescription read = descriptionService.toPageDescription(result.toPage(), PAGE_REF, LayoutVersion.DRAFT)
                                                  .sections()
                                                  .get(0);
      assertEquals(SectionType.DYNAMIC, read.type());
      assertEquals(columns, read.columns());
      assertEquals(DisplayMode.BOTH, read.display());
    }
  }

  // Writes a 3 × 2 grid with two placed windows, then checks the filler cells, the span tokens and
  // the positions read back.
  @Test
  public void pageLayoutWritesTheGridMatrixInReadingOrderAndReadsBackAtTheSamePositions() throws Exception {
    // Makes instance 10 resolvable; the news window below is placed by instance id.
    instance(10L, "content/NewsListView", "News");
    PortletInstance linksInstance = instance(11L, "layout/Links", "Links");
    // The links window is placed by content id alone, so it is resolved through the enabled
    // catalog list of category 0, whose only entry carries layout/Links.
    when(portletInstanceService.getPortletInstances(0L, USER, Locale.ENGLISH, true)).thenReturn(List.of(linksInstance));
    Container shippedCell = (Container) shippedSection("gridSection").getChildren().get(0);

    // ApplicationDescription takes application id, content id, instance id, title, styling,
    // display, settings and two more values left null here. A null application id with an instance
    // id asks for a new window of that instance.
    ApplicationDescription news = new ApplicationDescription(null, null, 10L, null, null, null, null, null, null);
    ApplicationDescription links =
                                 new ApplicationDescription(null, "layout/Links", null, "Links", null, DisplayMode.HIDE_MOBILE, null, null, null);
    // CellDescription arguments are cell id, row, column, row span, column span and window: news
    // starts at row 1 column 1 spanning two columns, and links sits alone at row 2 column 3.
    SectionDescription grid =
                            new SectionDescription(null, SectionType.GRID, 3, 2, null,
                                                   List.of(new CellDescription(null, 1, 1, null, 2, news),
                                                           new CellDescription(null, 2, 3, null, null, links)),
                                                   null, null);

    LayoutModel result = toPageLayout(List.of(grid), storedPage());

    LayoutModel written = result.getChildren().get(0).getChildren().get(0);
    assertEquals("GridContainer", written.getTemplate());
    assertEquals("d-flex flex-column d-md-grid grid-cols grid-cols-md-3 grid-cols-lg-3 grid-cols-xl-3 grid-rows grid-rows-md-2 grid-rows-lg-2 grid-rows-xl-2",
                 written.getCssClass());
    // Five cells fill the six positions: news covers (1,1) and (1,2), then (1,3), (2,1), (2,2) and
    // links at (2,3) each take one cell.
    assertEquals(5, written.getChildren().size());

    LayoutModel first = written.getChildren().get(0);
    // Spans are written as a base token plus md, lg and xl tokens; news gets column span 2 and the
    // default row span of 1.
    assertEquals("grid-cell grid-cell-colspan grid-cell-colspan-md-2 grid-cell-colspan-lg-2 grid-cell-colspan-xl-2 grid-cell-rowspan grid-cell-rowspan-md-1 grid-cell-rowspan-lg-1 grid-cell-rowspan-xl-1",
                 first.getCssClass());
    assertEquals("content/NewsListView", first.getChildren().get(0).getContentId());
    // A filler cell gets exactly the classes of the shipped grid cell and holds no window.
    assertEquals(shippedCell.getCssClass().trim(), written.getChildren().get(1).getCssClass());
    assertTrue(written.getChildren().get(1).getChildren().isEmpty());
    LayoutModel last = written.getChildren().get(4);
    assertEquals("Links", last.getChildren().get(0).getTitle());
    // HIDE_MOBILE is written as the hidden-sm-and-down token on the window itself.
    assertTrue(last.getChildren().get(0).getCssClass().contains("hidden-sm-and-down"));

    SectionDescription read = descriptionService.toPageDescription(result.toPage(), PAGE_REF, LayoutVersion.DRAFT)
                                                .sections()
                                                .get(0);
    assertEquals(SectionType.GRID, read.type());
    assertEquals(3, read.columns());
    assertEquals(2, read.rows());
    // Read back, the same five cells come out in reading order: news first with span 2, the empty
    // filler at index 1 at row 1 column 3, and links at index 4 with its title and display.
    assertEquals(5, read.cells().size());
    assertEquals(1, read.cells().get(0).row());
    assertEquals(1, read.cells().get(0).column());
    assertEquals(2, read.cells().get(0).columnSpan());
    assertEquals("content/NewsListView", read.cells().get(0).application().contentId());
    assertNull(read.cells().get(1).application());
    assertEquals(1, read.cells().get(1).row());
    assertEquals(3, read.cells().get(1).column());
    assertEquals(2, read.cells().get(4).row());
    assertEquals(3, read.cells().get(4).column());
    assertEquals("Links", read.cells().get(4).application().title());
    assertEquals(DisplayMode.HIDE_MOBILE, read.cells().get(4).application().display());
  }

  // Each case sends one value outside what the assembler accepts and checks the exact exception
  // type and message. The stored page is an empty editor page unless a case passes its own.
  @Test
  public void pageLayoutRefusesEachValueOutsideTheGrammar() throws Exception {
    ApplicationDescription news = new ApplicationDescription(null, null, 10L, null, null, null, null, null, null);

    // Section count and total element count limits
    assertPageRefused(IllegalArgumentException.class,
                      "value is not accepted for sections",
                      Collections.nCopies(21, dynamic(1, null)));
    assertPageRefused(IllegalArgumentException.class,
                      "value is not accepted for sections",
                      Collections.singletonList(null));
    // 20 sections of ten windows each: the 200 windows alone reach the limit, and the sections and
    // cells that hold them push the total past 200.
    assertPageRefused(IllegalArgumentException.class,
                      "value is not accepted for layout: more than 200 elements",
                      Collections.nCopies(20, dynamic(1, List.of(Collections.nCopies(10, news)))));

    // A section with no type is refused on type.
    assertPageRefused(IllegalArgumentException.class,
                      "value is not accepted for type",
                      List.of(new SectionDescription(null, null, 1, null, null, null, null, null)));
    // Five is not among the accepted dynamic column counts, and a dynamic section must give a
    // count: both are refused on columns.
    assertPageRefused(IllegalArgumentException.class,
                      "value is not accepted for columns",
                      List.of(dynamic(5, null)));
    assertPageRefused(IllegalArgumentException.class,
                      "value is not accepted for columns",
                      List.of(dynamic(null, null)));
    // columns_content must hold one list per column, so two columns sent with a single list are
    // refused.
    assertPageRefused(IllegalArgumentException.class,
                      "value is not accepted for columns_content",
                      List.of(dynamic(2, List.of(List.of()))));
    // rows and cells belong to grid sections; a dynamic section sending rows, or even an empty
    // cell list, is refused.
    assertPageRefused(IllegalArgumentException.class,
                      "value is not accepted for rows",
                      List.of(new SectionDescription(null, SectionType.DYNAMIC, 1, 1, null, null, null, null)));
    assertPageRefused(IllegalArgumentException.class,
                      "value is not accepted for cells",
                      List.of(new SectionDescription(null, SectionType.DYNAMIC, 1, null, null, List.of(), null, null)));

    // The reverse for grids: a grid section may not send columns_content, not even an empty list.
    assertPageRefused(IllegalArgumentException.class,
                      "value is not accepted for columns_content",
                      List.of(new SectionDescription(null, SectionType.GRID, 1, 1, List.of(), null, null, null)));
    // Grid columns stop at 12, so 13 is refused, and a grid needs at least one row, so 0 is
    // refused.
    assertPageRefused(IllegalArgumentException.class,
                      "value is not accepted for columns",
                      List.of(grid(13, 1)));
    assertPageRefused(IllegalArgumentException.class,
                      "value is not accepted for rows",
                      List.of(grid(1, 0)));
    // Cells must fit the grid: row 3 of a two-row grid is outside it, and a cell at column 2 with
    // span 2 would end at column 2 + 2 − 1 = 3, past the second column.
    assertPageRefused(IllegalArgumentException.class,
                      "value is not accepted for cells",
                      List.of(grid(2, 2, new CellDescription(null, 3, 1, null, null, null))));
    assertPageRefused(IllegalArgumentException.class,
                      "value is not accepted for cells",
                      List.of(grid(2, 2, new CellDescription(null, 1, 2, null, 2, null))));
    // Overlap through a span: the first cell spans columns 1 and 2 of row 1, so a second cell at
    // row 1 column 2 collides with it and the cells are refused.
    assertPageRefused(IllegalArgumentException.class,
                      "value is not accepted for cells",
                      List.of(grid(2, 2, new CellDescription(null, 1, 1, null, 2, null), new CellDescription(null, 1, 2, null, null, null))));
    // Two cells at the very same position, the second one holding a window, give the separate cell
    // already taken refusal.
    assertPageRefused(IllegalArgumentException.class, "cell already taken",
                      List.of(grid(2, 2, new CellDescription(null, 1, 1, null, null, null), new CellDescription(null, 1, 1, null, null, news))));

    // A grid section may not carry a display mode
    assertPageRefused(IllegalArgumentException.class,
                      "value is not accepted for display",
                      List.of(new SectionDescription(null, SectionType.GRID, 1, 1, null, null, null, DisplayMode.HIDE_MOBILE)));

    // Unknown section and cell ids are refused
    assertPageRefused(ObjectNotFoundException.class,
                      "does not exist: section",
                      List.of(new SectionDescription("999", SectionType.DYNAMIC, 1, null, null, null, null, null)));
    assertPageRefused(ObjectNotFoundException.class,
                      "does not exist: cell",
                      List.of(grid(1, 1, new CellDescription("999", 1, 1, null, null, null))));

    // A grid cell may not reuse the id of a dynamic section's cell
    Container dynamic = flexSection("1", "2");
    String flexCellId = dynamic.getChildren().get(0).getStorageId();
    SectionDescription keptDynamic = new SectionDescription(dynamic.getStorageId(), SectionType.DYNAMIC, 3, null, null, null, null, null);
    SectionDescription takesFlexCell = grid(1, 1, new CellDescription(flexCellId, 1, 1, null, null, null));
    // Refused whether the dynamic section comes after the grid and is kept whole, or comes first
    // and is narrowed to two columns: the order of the sections does not let the grid take the
    // cell.
    assertPageRefused(IllegalArgumentException.class, "value is not accepted for cell_id", List.of(takesFlexCell, keptDynamic), storedPage(dynamic));
    SectionDescription narrowedDynamic = new SectionDescription(dynamic.getStorageId(), SectionType.DYNAMIC, 2, null, null, null, null, null);
    assertPageRefused(IllegalArgumentException.class, "value is not accepted for cell_id", List.of(narrowedDynamic, takesFlexCell), storedPage(dynamic));

    // A window must name an application id, a content id or an instance id; one naming none of
    // them is refused on applications.
    assertPageRefused(IllegalArgumentException.class, "value is not accepted for applications",
                      List.of(dynamic(1, List.of(List.of(new ApplicationDescription(null, null, null, null, null, null, null, null, null))))));
    // Settings may not be sent with a window on this path; a window carrying any settings map is
    // refused on applications.
    assertPageRefused(IllegalArgumentException.class, "value is not accepted for applications",
                      List.of(dynamic(1, List.of(List.of(new ApplicationDescription(null, null, 10L, null, null, null, Map.of("k", "v"), null, null))))));
    assertPageRefused(ObjectNotFoundException.class, "does not exist: application",
                      List.of(dynamic(1, List.of(List.of(new ApplicationDescription("999", null, null, null, null, null, null, null, null))))));
    // Ids of the page itself or of its containers do not resolve to applications
    Page pageItself = storedPage(flexSection("1", "2"));
    assertPageRefused(ObjectNotFoundException.class, "does not exist: application",
                      List.of(dynamic(1, List.of(List.of(new ApplicationDescription(pageItself.getStorageId(), null, null, null, null, null, null, null, null))))),
                      pageItself);
    String sectionId = ((Container) pageItself.getChildren().get(0)).getChildren().get(0).getStorageId();
    assertPageRefused(ObjectNotFoundException.class, "does not exist: application",
                      List.of(dynamic(1, List.of(List.of(new ApplicationDescription(sectionId, null, null, null, null, null, null, null, null))))),
                      pageItself);
    Container templateLess = container(null, null);
    Page withTemplateLessContainer = storedPage(templateLess);
    assertPageRefused(ObjectNotFoundException.class, "does not exist: application",
                      List.of(dynamic(1, List.of(List.of(new ApplicationDescription(templateLess.getStorageId(), null, null, null, null, null, null, null, null))))),
                      withTemplateLessContainer);

    // Makes instance 10 resolvable so that the only fault left is the title of 201 characters,
    // which is refused on title.
    instance(10L, "content/NewsListView", "News");
    assertPageRefused(IllegalArgumentException.class, "value is not accepted for title",
                      List.of(dynamic(1, List.of(List.of(new ApplicationDescription(null, null, 10L, "x".repeat(201), null, null, null, null, null))))));

    // None of the refused calls got as far as expanding a window's preferences, so each refusal
    // comes before any window is built.
    verify(portletInstanceService, never()).expandPortletPreferences(any(), any());
  }

  // Windows the test user has no access right on stay where they are stored: a kept section keeps
  // them in their column ahead of the shown ones, and a change that would drop them is refused
  // with a message naming what to keep.
  @Test
  public void keptSectionKeepsItsCellsAndHiddenWindowsStayPinnedOrRefuseTheCall() throws Exception {
    // flexSection puts both windows, 7 and 8, in the middle cell; the first and last cells are
    // empty.
    Container section = flexSection("7", "8");
    Container hiddenCell = (Container) section.getChildren().get(1);
    Application hidden = (Application) hiddenCell.getChildren().get(0);
    // the second column holds a window the user cannot see: keeping the
    // section keeps that window in its column, before the shown one
    when(aclService.hasAccessPermission(hidden, "john")).thenReturn(false);
    // Window 8 is the only one the test user sees, and it is sent alone in the middle column of
    // the kept section.
    ApplicationDescription shown = new ApplicationDescription("8", null, null, null, null, null, null, null, null);
    SectionDescription kept = new SectionDescription(section.getStorageId(),
                                                     SectionType.DYNAMIC,
                                                     3,
                                                     null,
                                                     List.of(List.of(), List.of(shown), List.of()),
                                                     null,
                                                     null,
                                                     null);
    // The section and the hidden window's cell keep their storage ids, and the middle column lists
    // hidden 7 first, then the sent 8.
    LayoutModel result = toPageLayout(List.of(kept), storedPage(section));
    LayoutModel written = result.getChildren().get(0).getChildren().get(0);
    assertEquals(section.getStorageId(), written.getStorageId());
    assertEquals(hiddenCell.getStorageId(), written.getChildren().get(1).getStorageId());
    List<LayoutModel> column = written.getChildren().get(1).getChildren();
    assertEquals(2, column.size());
    assertEquals("7", column.get(0).getStorageId());
    assertEquals("8", column.get(1).getStorageId());
    // the first column was answered empty and stays empty
    assertTrue(written.getChildren().get(0).getChildren().isEmpty());

    // narrowing the section holding a hidden window is refused, and the
    // refusal names the section and its column count to keep
    section = flexSection("7", "8");
    hidden = (Application) ((Container) section.getChildren().get(1)).getChildren().get(0);
    when(aclService.hasAccessPermission(hidden, "john")).thenReturn(false);
    SectionDescription narrowed = new SectionDescription(section.getStorageId(),
                                                         SectionType.DYNAMIC,
                                                         2,
                                                         null,
                                                         null,
                                                         null,
                                                         null,
                                                         null);
    // The expected refusal names the stored section and its three stored columns, built with the
    // same text as the assembler's keep-section form.
    String keepSection = String.format("not allowed: page holds elements you cannot see; keep section_id %s with %d columns; adjust it with move_layout_application, set_layout_styles and set_layout_visibility",
                                       section.getStorageId(),
                                       3);
    assertPageRefused(IllegalAccessException.class, keepSection, List.of(narrowed), storedPage(section));
    // leaving the section out means removing it, which is refused the same way
    assertPageRefused(IllegalAccessException.class, keepSection, List.of(), storedPage(section));
    // a stored dynamic section cannot be sent back as a grid
    assertPageRefused(IllegalArgumentException.class,
                      "value is not accepted for section_id",
                      List.of(new SectionDescription(section.getStorageId(),
                                                    SectionType.GRID,
                                                    1,
                                                    1,
                                                    null,
                                                    null,
                                                    null,
                                                    null)),
                      storedPage(section));
    // naming the hidden window in a new section reports it as missing
    assertPageRefused(ObjectNotFoundException.class,
                      "does not exist: application",
                      List.of(dynamic(1,
                                      List.of(List.of(new ApplicationDescription("7", null, null, null, null, null, null, null, null)))))
                                                                                                                                         ,
                      storedPage(section));
    // a hidden cell as well: the refusal names nothing to keep
    when(aclService.hasAccessPermission(section.getChildren().get(0), "john")).thenReturn(false);
    assertPageRefused(IllegalAccessException.class,
                      "not allowed: page holds elements you cannot see; adjust it with move_layout_application, set_layout_styles and set_layout_visibility",
                      List.of(kept),
                      storedPage(section));
    // a grid cell holding a hidden window cannot receive another window,
    // and dropping it is refused with the cell to keep
    Container grid = container("GridContainer",
                               "d-flex flex-column d-md-grid grid-cols grid-cols-xl-2 grid-rows grid-rows-xl-1");
    Container pinnedCell = cell("grid-cell");
    Application pinned = application("9", null, null);
    children(pinnedCell, pinned);
    children(grid, pinnedCell, cell("grid-cell"));
    when(aclService.hasAccessPermission(pinned, "john")).thenReturn(false);
    SectionDescription taken = grid(2, 1, new CellDescription(pinnedCell.getStorageId(),
                                                              1,
                                                              1,
                                                              null,
                                                              null,
                                                              shown));
    // Sending window 8 into the pinned cell gives the taken-cell refusal; window 8 is not on this
    // page, so the cell check answers before the window would be looked up.
    assertPageRefused(IllegalArgumentException.class, "cell already taken", List.of(taken), storedPage(grid));
    // Sending the grid without that cell is refused, and the message names the cell to keep.
    assertPageRefused(IllegalAccessException.class,
                      String.format("not allowed: page holds elements you cannot see; keep cell_id %s; adjust it with move_layout_application, set_layout_styles and set_layout_visibility",
                                    pinnedCell.getStorageId()),
                      List.of(grid(2, 1)),
                      storedPage(grid));
    // keeping the cell without content keeps its hidden window
    SectionDescription keptCell = grid(2, 1, new CellDescription(pinnedCell.getStorageId(),
                                                                 1,
                                                                 1,
                                                                 null,
                                                                 null,
                                                                 null));
    // The written cell is the stored one, by id, and it still holds hidden window 9 though no
    // window was sent for it.
    LayoutModel gridResult = toPageLayout(List.of(keptCell), storedPage(grid));
    LayoutModel writtenCell = gridResult.getChildren().get(0).getChildren().get(0).getChildren().get(0);
    assertEquals(pinnedCell.getStorageId(), writtenCell.getStorageId());
    assertEquals("9", writtenCell.getChildren().get(0).getStorageId());
  }

  // Hidden windows at the top of a column keep their stored order, 9 then 8, while the shown
  // windows follow in the order sent, 6 then 5.
  @Test
  public void hiddenWindowsOfOneColumnKeepTheirStoredOrder() throws Exception {
    String cellClass = "flex-cell grid-cell-colspan grid-cell-colspan-xl-12 grid-cell-rowspan grid-cell-rowspan-xl-1";
    Container section = container("FlexContainer",
                                  "d-flex flex-column d-md-grid layout-sticky-application grid-cols grid-cols-md-12 grid-cols-lg-12 grid-cols-xl-12");
    Container column = cell(cellClass);
    Application firstHidden = application("9", null, null);
    Application secondHidden = application("8", null, null);
    // two hidden windows sit at the top of the column; the shown ones are
    // reordered and the hidden ones stay first, in their stored order
    children(column,
             firstHidden,
             secondHidden,
             application("5", null, null),
             application("6", null, null));
    children(section, column);
    when(aclService.hasAccessPermission(firstHidden, "john")).thenReturn(false);
    when(aclService.hasAccessPermission(secondHidden, "john")).thenReturn(false);
    SectionDescription kept = new SectionDescription(section.getStorageId(),
                                                     SectionType.DYNAMIC,
                                                     1,
                                                     null,
                                                     List.of(List.of(new ApplicationDescription("6", null, null, null, null, null, null, null, null),
                                                                     new ApplicationDescription("5",
                                                                                                null,
                                                                                                null,
                                                                                                null,
                                                                                                null,
                                                                                                null,
                                                                                                null,
                                                                                                null,
                                                                                                null))),
                                                     null,
                                                     null,
                                                     null);
    LayoutModel result = toPageLayout(List.of(kept), storedPage(section));
    LayoutModel written = result.getChildren().get(0).getChildren().get(0).getChildren().get(0);
    // Expected result: hidden 9 and 8 first as stored, then 6 and 5 as sent, although 5 was stored
    // before 6.
    assertEquals(List.of("9", "8", "6", "5"), written.getChildren().stream().map(LayoutModel::getStorageId).toList());
  }

  // A kept dynamic section keeps its stored cell widths and its sticky choice while its column
  // count is unchanged; a new section, or a change of count, splits the width evenly.
  @Test
  public void keptDynamicSectionKeepsItsColumnWidthsAndItsStickyChoice() throws Exception {
    // a stored dynamic section with unequal columns, read and written back
    Container section = container("FlexContainer",
                                  "d-flex flex-column d-md-grid grid-cols grid-cols-md-12 grid-cols-lg-12 grid-cols-xl-12");
    String wide = "flex-cell grid-cell-colspan grid-cell-colspan-md-8 grid-cell-colspan-lg-8 grid-cell-colspan-xl-8 grid-cell-rowspan grid-cell-rowspan-md-1 grid-cell-rowspan-lg-1 grid-cell-rowspan-xl-1";
    String narrow = "flex-cell grid-cell-colspan grid-cell-colspan-md-4 grid-cell-colspan-lg-4 grid-cell-colspan-xl-4 grid-cell-rowspan grid-cell-rowspan-md-1 grid-cell-rowspan-lg-1 grid-cell-rowspan-xl-1";
    children(section, cell(wide), cell(narrow));
    // Reading the stored section gives two columns, and the description read is sent back
    // unchanged.
    SectionDescription read = descriptionService.toPageDescription(storedPage(section), "portal::test::home", LayoutVersion.DRAFT)
                                                .sections()
                                                .get(0);
    assertEquals(2, read.columns());

    // The unequal widths, 8 and 4 of 12, survive the write instead of being reset to 6 and 6.
    LayoutModel result = toPageLayout(List.of(read), storedPage(section));
    // each cell keeps its own widths
    LayoutModel written = result.getChildren().get(0).getChildren().get(0);
    assertEquals("d-flex flex-column d-md-grid grid-cols grid-cols-md-12 grid-cols-lg-12 grid-cols-xl-12",
                 written.getCssClass());
    assertEquals(wide, written.getChildren().get(0).getCssClass());
    assertEquals(narrow, written.getChildren().get(1).getCssClass());

    // a new dynamic section is sticky and splits the width evenly
    LayoutModel fresh = toPageLayout(List.of(dynamic(2, null)), storedPage()).getChildren().get(0).getChildren().get(0);
    assertEquals("d-flex flex-column d-md-grid layout-sticky-application grid-cols grid-cols-md-12 grid-cols-lg-12 grid-cols-xl-12",
                 fresh.getCssClass());
    assertEquals(6, descriptionService.breakpointValue(fresh.getChildren().get(0).getCssClass(), "grid-cell-colspan"));

    // widening a kept sticky section keeps its classes and splits the width
    // in three
    Container stickySection = container("FlexContainer",
                                        "d-flex flex-column d-md-grid layout-sticky-application grid-cols grid-cols-md-12 grid-cols-lg-12 grid-cols-xl-12 hidden-sm-and-down");
    children(stickySection, cell(wide), cell(narrow));
    SectionDescription widened = new SectionDescription(stickySection.getStorageId(),
                                                        SectionType.DYNAMIC,
                                                        3,
                                                        null,
                                                        null,
                                                        null,
                                                        null,
                                                        null);
    LayoutModel keptSticky = toPageLayout(List.of(widened), storedPage(stickySection)).getChildren().get(0).getChildren().get(0);
    assertEquals("d-flex flex-column d-md-grid layout-sticky-application grid-cols grid-cols-md-12 grid-cols-lg-12 grid-cols-xl-12 hidden-sm-and-down",
                 keptSticky.getCssClass());
    assertEquals(3, keptSticky.getChildren().size());
    assertEquals(4, descriptionService.breakpointValue(keptSticky.getChildren().get(0).getCssClass(), "grid-cell-colspan"));

    // a kept section that was not sticky stays so
    Container emptySection = container("FlexContainer",
                                       "d-flex flex-column d-md-grid grid-cols grid-cols-md-12 grid-cols-lg-12 grid-cols-xl-12");
    SectionDescription keptEmpty = new SectionDescription(emptySection.getStorageId(),
                                                          SectionType.DYNAMIC,
                                                          1,
                                                          null,
                                                          null,
                                                          null,
                                                          null,
                                                          null);
    LayoutModel stillNotSticky = toPageLayout(List.of(keptEmpty), storedPage(emptySection)).getChildren().get(0).getChildren().get(0);
    assertEquals("d-flex flex-column d-md-grid grid-cols grid-cols-md-12 grid-cols-lg-12 grid-cols-xl-12",
                 stillNotSticky.getCssClass());
    assertEquals(1, stillNotSticky.getChildren().size());
  }

  // A window kept by id keeps that id and a persistent state when the model is turned back into a
  // page, so it remains the stored window and not a new one.
  @Test
  public void aPageWriteKeepsTheKeptWindowsIdsAndTheirPersistentState() throws Exception {
    // Used only for its type, count and column content; the section id comes from the stored
    // section built next.
    SectionDescription kept = new SectionDescription(null,
                                                     SectionType.DYNAMIC,
                                                     3,
                                                     null,
                                                     List.of(List.of(new ApplicationDescription("1", null, null, null, null, null, null, null, null)),
                                                             List.of(),
                                                             List.of()),
                                                     null,
                                                     null,
                                                     null);
    // the stored page holding that window
    Container section = flexSection("1", "2");

    // the kept window keeps its id and its persistent state
    SectionDescription keptAgain = new SectionDescription(section.getStorageId(),
                                                          kept.type(),
                                                          kept.columns(),
                                                          null,
                                                          kept.columnsContent(),
                                                          null,
                                                          null,
                                                          null);
    // Window 1 ends up first in the first column as sent, although flexSection stored it in the
    // middle column.
    LayoutModel later = toPageLayout(List.of(keptAgain), storedPage(section));
    LayoutModel keptWindow = later.getChildren().get(0).getChildren().get(0).getChildren().get(0).getChildren().get(0);
    assertEquals("1", keptWindow.getStorageId());
    // toPage turns the model back into portal objects; the kept window's state is still a
    // PersistentApplicationState rather than a transient one.
    Application persistent = (Application) ((Container) ((Container) ((Container) later.toPage()
                                                                                       .getChildren()
                                                                                       .get(0)).getChildren()
                                                                                               .get(0)).getChildren()
                                                                                                       .get(0)).getChildren()
                                                                                                               .get(0);
    assertTrue(persistent.getState() instanceof PersistentApplicationState);
  }

  // Pages with no editor parent, or with other containers beside it, are rebuilt around the single
  // parent the editor renders; kept sections move into it and the containers they leave keep the
  // rest of their content.
  @Test
  public void emptySectionsEmptyThePageAndAPageWithoutTheEditorsParentIsRebuilt() throws Exception {
    // a legacy page answered with no section becomes one empty editor parent
    Container legacy = container("system:/groovy/portal/webui/container/UIContainer.gtmpl", null);
    children(legacy, application("9", null, null));
    Page stored = new Page("page");
    children(stored, legacy);
    // No sections sent: the result holds one empty editor parent, and the legacy container with
    // window 9 is gone.
    LayoutModel result = toPageLayout(List.of(), stored);
    assertEquals(1, result.getChildren().size());
    assertEquals("system:/groovy/portal/webui/container/UIPageLayout.gtmpl", result.getChildren().get(0).getTemplate());
    assertTrue(result.getChildren().get(0).getChildren().isEmpty());

    // the same page placing the window is rebuilt into the one parent the
    // editor renders
    stored = new Page("page");
    legacy = container("system:/groovy/portal/webui/container/UIContainer.gtmpl", null);
    children(legacy, application("9", null, null));
    children(stored, legacy);
    // One new section placing window 9, the window stored in the legacy container.
    SectionDescription placed = dynamic(1,
                                        List.of(List.of(new ApplicationDescription("9", null, null, null, null, null, null, null, null))));
    // The window ends up at parent, section, cell, window, and the legacy container is dropped,
    // leaving one child.
    LayoutModel rebuilt = toPageLayout(List.of(placed), stored);
    assertEquals("9",
                 rebuilt.getChildren()
                        .get(0)
                        .getChildren()
                        .get(0)
                        .getChildren()
                        .get(0)
                        .getChildren()
                        .get(0)
                        .getStorageId());
    // the legacy container is gone
    assertEquals(1, rebuilt.getChildren().size());

    // a page whose first container already carries the editor's template is
    // filled in place; its other container stays, without the moved window
    stored = new Page("page");
    Container footer = container("system:/groovy/portal/webui/container/UIContainer.gtmpl", null);
    children(footer, application("9", null, null));
    Container parent = container("system:/groovy/portal/webui/container/UIPageLayout.gtmpl", null);
    children(stored, parent, footer);
    // The stored UIPageLayout parent is filled in place, and the footer stays second but loses
    // window 9, which moved into the section.
    LayoutModel moved = toPageLayout(List.of(placed), stored);
    assertEquals(2, moved.getChildren().size());
    assertEquals("9",
                 moved.getChildren()
                      .get(0)
                      .getChildren()
                      .get(0)
                      .getChildren()
                      .get(0)
                      .getChildren()
                      .get(0)
                      .getStorageId());
    assertTrue(moved.getChildren().get(1).getChildren().isEmpty());

    // sections kept from another container move into the editor's parent,
    // and the container they left stays with its other content
    stored = new Page("page");
    // A dynamic section and a grid stored inside a legacy footer, while the editor parent before
    // it stands empty.
    Container section = flexSection("1", "2");
    Container gridCell = cell("grid-cell");
    Container legacyGrid = container("GridContainer",
                                     "d-flex flex-column d-md-grid grid-cols grid-cols-xl-1 grid-rows grid-rows-xl-1");
    children(legacyGrid, gridCell);
    footer = container("system:/groovy/portal/webui/container/UIContainer.gtmpl", null);
    children(footer, section, legacyGrid);
    children(stored, container("system:/groovy/portal/webui/container/UIPageLayout.gtmpl", null), footer);
    SectionDescription keptSection = new SectionDescription(section.getStorageId(),
                                                            SectionType.DYNAMIC,
                                                            3,
                                                            null,
                                                            null,
                                                            null,
                                                            null,
                                                            null);
    SectionDescription keptCell = grid(1, 1, new CellDescription(gridCell.getStorageId(), 1, 1, null, null, null));
    // The kept section moves into the editor parent as it is, and the kept grid cell moves into a
    // new grid section there.
    LayoutModel movedContainers = toPageLayout(List.of(keptSection, keptCell), stored);
    List<LayoutModel> sections = movedContainers.getChildren().get(0).getChildren();
    assertEquals(section.getStorageId(), sections.get(0).getStorageId());
    assertEquals(gridCell.getStorageId(), sections.get(1).getChildren().get(0).getStorageId());
    // The footer keeps its other container, the grid it held, which is now empty since its cell
    // moved away.
    assertEquals(1, movedContainers.getChildren().get(1).getChildren().size());
    assertTrue(movedContainers.getChildren().get(1).getChildren().get(0).getChildren().isEmpty());

    // emptying a legacy page that holds a hidden window is refused
    stored = new Page("page");
    legacy = container("system:/groovy/portal/webui/container/UIContainer.gtmpl", null);
    Application hidden = application("9", null, null);
    children(legacy, hidden);
    children(stored, legacy);
    when(aclService.hasAccessPermission(hidden, "john")).thenReturn(false);
    // Emptying a legacy page whose window is hidden is refused with the plain message, without any
    // keep hint.
    assertPageRefused(IllegalAccessException.class,
                      "not allowed: page holds elements you cannot see; adjust it with move_layout_application, set_layout_styles and set_layout_visibility",
                      List.of(),
                      stored);

    // a parent mixing an editor section holding a hidden window with another
    // container: dropping the section is refused, keeping it writes the page
    // back without the other container
    Container editorSection = flexSection("7", "8");
    Application hiddenInSection = (Application) ((Container) editorSection.getChildren().get(1)).getChildren().get(0);
    when(aclService.hasAccessPermission(hiddenInSection, "john")).thenReturn(false);
    Container foreign = container("system:/groovy/portal/webui/container/UIContainer.gtmpl", null);
    Container mixedParent = container("system:/groovy/portal/webui/container/UIPageLayout.gtmpl", null);
    children(mixedParent, editorSection, foreign);
    Page mixed = new Page("page");
    children(mixed, mixedParent);
    // The foreign container makes the page incompatible for the editor, yet the writes below still
    // run against it.
    assertFalse(descriptionService.toPageDescription(mixed, "portal::test::home", LayoutVersion.DRAFT).editorCompatible());
    // Leaving the section out is refused, naming the section and its three columns to keep.
    assertPageRefused(IllegalAccessException.class,
                      String.format("not allowed: page holds elements you cannot see; keep section_id %s with %d columns; adjust it with move_layout_application, set_layout_styles and set_layout_visibility",
                                    editorSection.getStorageId(),
                                    3),
                      List.of(),
                      mixed);
    SectionDescription keptEditorSection = new SectionDescription(editorSection.getStorageId(),
                                                                  SectionType.DYNAMIC,
                                                                  3,
                                                                  null,
                                                                  null,
                                                                  null,
                                                                  null,
                                                                  null);
    // Sending the section back keeps hidden window 7 in its middle column, and the parent is
    // written with the section alone: the foreign container is dropped.
    LayoutModel resent = toPageLayout(List.of(keptEditorSection), mixed);
    assertEquals(1, resent.getChildren().get(0).getChildren().size());
    assertEquals("7",
                 resent.getChildren().get(0).getChildren().get(0).getChildren().get(1).getChildren().get(0).getStorageId());
  }

  // With a blank keyword describeSites lists only the portal sites the user may view, sorted by
  // display order; the forbidden site is left out.
  @Test
  public void sitesAreThePortalSitesWithoutAKeyword() {
    PortalConfig visible = new PortalConfig("portal", "visible", "portal_1");
    visible.setLabel("Visible");
    visible.setDisplayOrder(2);
    PortalConfig forbidden = new PortalConfig("portal", "forbidden", "portal_2");
    PortalConfig first = new PortalConfig("portal", "first", "portal_3");
    first.setDisplayOrder(1);
    PortalConfig alpha = new PortalConfig("portal", "alpha", "portal_4");
    alpha.setLabel("Alpha");
    alpha.setDisplayOrder(2);
    // The argThat matcher accepts only a filter for portal sites, so any other filter would get
    // the mock's empty default list.
    when(layoutService.getSites(argThat(filter -> filter != null && filter.getSiteType() == SiteType.PORTAL)))
                                                                                                                 .thenReturn(List.of(visible, forbidden, alpha, first));
    // View right for every site, then denied for forbidden alone; the specific stub wins for that
    // key.
    when(aclService.canViewSite(any(), eq("john"))).thenReturn(true);
    when(aclService.canViewSite(forbidden.getSiteKey(), "john")).thenReturn(false);
    // A keyword of one space counts as blank.
    List<SiteSummary> sites = descriptionService.describeSites("john", " ");
    // first has order 1, while alpha and visible share order 2 and come out alpha before visible;
    // forbidden is missing because its view is denied.
    assertEquals(List.of("first", "alpha", "visible"), sites.stream().map(SiteSummary::name).toList());
    assertEquals("Visible", sites.get(2).label());
    // type reads portal for a portal site and group for a group site.
    assertEquals("portal", sites.get(0).type());
    // a blank keyword lists the portal sites, not the site names
    verify(layoutService).getSites(argThat(filter -> filter != null && filter.getSiteType() == SiteType.PORTAL));
    // With a blank keyword the group and space name lists are never read.
    verify(layoutService, never()).getSiteNames(any(), anyInt(), anyInt());
  }

  // Group sites are matched by their names: only the portal configs of the
  // matching names are loaded and checked against the user's view right
  @Test
  public void keywordAddsTheMatchingGroupSitesWithoutLoadingTheOthers() {
    // A keyword adds group and space sites whose names match, and also matches portal sites on
    // their label; only the portal configs of matching names are loaded and checked for the view
    // right.
    var portal = new PortalConfig("portal", "intranet", "portal_1");
    portal.setLabel("Marketing portal");
    var otherPortal = new PortalConfig("portal", "public", "portal_2");
    when(layoutService.getSites(argThat(filter -> filter != null && filter.getSiteType() == SiteType.PORTAL)))
                                                                                                                            .thenReturn(List.of(portal,
                                                                                                                                                otherPortal));
    // Space and group names are read in pages of 200 from offset 0, and /spaces/marketing appears
    // in both lists.
    when(layoutService.getSiteNames(SiteType.SPACE, 0, 200))
                                                            .thenReturn(List.of("/spaces/marketing",
                                                                                "/spaces/sales",
                                                                                "/spaces/marketing_private"));
    when(layoutService.getSiteNames(SiteType.GROUP, 0, 200))
                                                            .thenReturn(List.of("/spaces/marketing",
                                                                                "/platform/marketing-team",
                                                                                "/platform/users"));
    // Portal configs exist only for the three names that match MARKET; /spaces/sales and
    // /platform/users do not match.
    var marketing = new PortalConfig("group", "/spaces/marketing", "group_3");
    var marketingPrivate = new PortalConfig("group", "/spaces/marketing_private", "group_4");
    var team = new PortalConfig("group", "/platform/marketing-team", "group_5");
    when(layoutService.getPortalConfig(SiteKey.group("/spaces/marketing"))).thenReturn(marketing);
    when(layoutService.getPortalConfig(SiteKey.group("/spaces/marketing_private"))).thenReturn(marketingPrivate);
    when(layoutService.getPortalConfig(SiteKey.group("/platform/marketing-team"))).thenReturn(team);
    when(aclService.canViewSite(portal.getSiteKey(), "john")).thenReturn(true);
    when(aclService.canViewSite(marketing.getSiteKey(), "john")).thenReturn(true);
    // The private space matches the keyword but is not viewable, so it is loaded and then left
    // out.
    when(aclService.canViewSite(marketingPrivate.getSiteKey(), "john")).thenReturn(false);
    when(aclService.canViewSite(team.getSiteKey(), "john")).thenReturn(true);

    // MARKET matches without regard to case: the intranet portal through its label Marketing
    // portal, then /spaces/marketing and /platform/marketing-team; public has neither a matching
    // name nor a label.
    List<SiteSummary> sites = descriptionService.describeSites("john", "MARKET");
    assertEquals(3, sites.size());
    assertEquals("intranet", sites.get(0).name());
    assertEquals("/spaces/marketing", sites.get(1).name());
    assertEquals("group", sites.get(1).type());
    assertEquals("/platform/marketing-team", sites.get(2).name());
    verify(layoutService, never()).getPortalConfig(SiteKey.group("/spaces/sales"));
    verify(layoutService, never()).getPortalConfig(SiteKey.group("/platform/users"));
    // The name found in both the space list and the group list is loaded once, not twice.
    verify(layoutService, times(1)).getPortalConfig(SiteKey.group("/spaces/marketing"));

    // spaces appears in every space path but matches none of them, so the /spaces/ prefix is not
    // part of what the keyword is compared with.
    assertTrue(descriptionService.describeSites("john", "spaces")
                                 .stream()
                                 .noneMatch(site -> "group".equals(site.type())));
    // Portal sites are listed only with the portal filter, once per describeSites call, so twice
    // in this test.
    verify(layoutService, never()).getSites(argThat(filter -> filter == null || filter.getSiteType() != SiteType.PORTAL));
    verify(layoutService, times(2)).getSites(argThat(filter -> filter != null && filter.getSiteType() == SiteType.PORTAL));
  }

  // Groups narrowed by the keyword are found in the group names alone, paged
  // and capped, and only the group portal configs of those names are
  // ACL-filtered.
  @Test
  public void groupSiteLookupsAreCappedAndPagedWhateverTheUserMayView() {
    // No portal sites, 201 space names over two pages, and two group names that repeat the first
    // two space names.
    doReturn(List.of()).when(layoutService).getSites(any());
    var firstSpacePage = new ArrayList<String>();
    for (int i = 0; i < 200; i++) {
      firstSpacePage.add("/spaces/team" + i);
    }
    doReturn(firstSpacePage).when(layoutService).getSiteNames(SiteType.SPACE, 0, 200);
    doReturn(List.of("/spaces/team200")).when(layoutService).getSiteNames(SiteType.SPACE, 200, 200);
    doReturn(List.of("/spaces/team0", "/spaces/team1")).when(layoutService).getSiteNames(SiteType.GROUP, 0, 200);
    // Answers a config for whatever key is asked, so every matching name resolves to a site.
    doAnswer(invocation -> new PortalConfig(
                                            "group",
                                            invocation.getArgument(0, SiteKey.class).getName(),
                                            "group_1"))
                                                         .when(layoutService)
                                                         .getPortalConfig(any(SiteKey.class));
    // Every site is viewable for the first call.
    doReturn(true).when(aclService).canViewSite(any(), eq("john"));

    // Portal config lookups stop at 50 per call, whether or not the user may
    // view the matching sites
    assertEquals(50, descriptionService.describeSites("john", "team").size());
    // Exactly 50 config lookups, although far more than 50 names match team.
    verify(layoutService, times(50)).getPortalConfig(any(SiteKey.class));

    // With the view denied everywhere the call still stops after 50 lookups and returns nothing:
    // the cap counts lookups, not returned sites.
    doReturn(false).when(aclService).canViewSite(any(), eq("john"));
    assertTrue(descriptionService.describeSites("john", "team").isEmpty());

    // Two calls of 50 lookups each make 100 in total.
    verify(layoutService, times(100)).getPortalConfig(any(SiteKey.class));

    doReturn(true).when(aclService).canViewSite(any(), eq("john"));

    // Site names are paged: the second page of space names is read too
    assertEquals(11, descriptionService.describeSites("john", "team19").size());
    // team19 matches team19 and team190 to team199, 11 names, all on the first page; the second
    // page, offset 200, is still read after the first returned its full 200, and then the group
    // names.
    verify(layoutService).getSiteNames(SiteType.SPACE, 200, 200);
    verify(layoutService).getSiteNames(SiteType.GROUP, 0, 200);
  }

  // describeNavigation returns what the viewer may see: drafts, hidden nodes for a non-editor and
  // nodes whose page the viewer may not view are dropped, while labels, page data, targets and
  // schedules are filled in.
  @Test
  public void navigationIsDescribedAsTheViewerSeesIt() throws Exception { // NOSONAR
    var homePageKey = PageKey.parse("portal::test::home");
    var linkPageKey = PageKey.parse("portal::test::link");
    var secretPageKey = PageKey.parse("portal::test::secret");
    var childPageKey = PageKey.parse("portal::test::child");

    // node(id, name, page, visibility) builds a mocked node whose real state carries label Label
    // and target NEW_TAB, with no children until nodes is called.
    var root = node(0, "default", null, Visibility.DISPLAYED);
    var home = node(1, "home", homePageKey, Visibility.DISPLAYED);
    var child = node(2, "child", childPageKey, Visibility.TEMPORAL);
    // The child's target is switched to SAME_TAB by rebuilding its state, and the mock is stubbed
    // again to return the new state.
    NodeState childState = child.getState()
                                .builder()
                                .target("SAME_TAB")
                                .build();
    when(child.getState()).thenReturn(childState);
    var link = node(3, "link", linkPageKey, Visibility.DISPLAYED);
    // Dropped for a non-editor because it is HIDDEN.
    var hidden = node(4, "hidden", homePageKey, Visibility.HIDDEN);
    // Dropped as a draft, since its name holds the draft marker.
    var draft = node(5, "home_draft_john", homePageKey, Visibility.DISPLAYED);
    // Dropped because the viewer may not view the secret page it points to.
    var hiddenPage = node(6, "secret", secretPageKey, Visibility.DISPLAYED);
    // This node is not a draft, since its name has no "_draft_". With no
    // page key it describes as a GROUP.
    var group = node(7, "group", null, Visibility.DISPLAYED);
    // Root children in order are home, link, hidden, draft, secret and group; only home, link and
    // group remain in the result.
    nodes(root, home, link, hidden, draft, hiddenPage, group);
    nodes(home, child);

    doReturn(root).when(navigationService).loadNode(SITE_KEY);
    // isDraftNode answers true exactly when the name contains _draft_.
    doAnswer(invocation -> invocation.<String> getArgument(0).contains("_draft_"))
                                                                                  .when(layoutDraftService)
                                                                                  .isDraftNode(any());
    // No edit right on the navigation, so hidden nodes stay out.
    doReturn(false).when(aclService).canEditNavigation(SITE_KEY, "john");
    // View right on every page, then denied for the secret page only.
    doReturn(true).when(aclService).canViewNavigation(eq(SITE_KEY), any(), eq("john"));
    doReturn(false).when(aclService).canViewNavigation(SITE_KEY, secretPageKey, "john");

    // Every node reads Label as its English label, except home, which reads Home.
    when(navigationLayoutService.getNodeLabels(anyLong(), eq("john"))).thenReturn(nodeLabel("Label"));
    when(navigationLayoutService.getNodeLabels(1, "john")).thenReturn(nodeLabel("Home"));

    // Labels of the link node fail with not-found; the node is still described, with labels null.
    when(navigationLayoutService.getNodeLabels(3, "john")).thenThrow(new ObjectNotFoundException("gone"));

    var homePageContext = new PageContext(homePageKey,
                                          pageState("PAGE", null, "*:/platform/users", "Everyone"));
    var linkPageContext = new PageContext(linkPageKey,
                                          pageState("LINK",
                                                    "https://melbetro.io",
                                                    "*:/platform/administrators"));
    // Page contexts: home is a PAGE open to Everyone with an edit permission, link is a LINK with
    // its url, and child has no context, so it carries no permissions.
    when(layoutService.getPageContext(homePageKey)).thenReturn(homePageContext);
    when(layoutService.getPageContext(linkPageKey)).thenReturn(linkPageContext);
    when(layoutService.getPageContext(childPageKey)).thenReturn(null);

    var items = descriptionService.describeNavigation(SITE_KEY, true, "john");

    // Three items at the top: home with its child, link and group.
    assertEquals(3, items.size());

    // PAGE node with its labels and permissions
    var first = items.get(0);
    assertEquals(1L, first.nodeId());
    assertEquals("Home", first.name());
    assertEquals(Map.of("en", "Home"), first.labels());
    assertEquals("home", first.urlName());
    assertEquals(NavigationItemType.PAGE, first.type());
    assertEquals("portal::test::home", first.pageRef());
    // Targets come out in lower case: NEW_TAB reads new_tab.
    assertEquals("new_tab", first.target());
    assertTrue(first.visible());
    assertNull(first.scheduled());
    // accessPermissions and editPermission are taken from the home page's state.
    assertEquals(List.of("Everyone"), first.accessPermissions());
    assertEquals("*:/platform/users", first.editPermission());

    // Temporal child start and end are serialized as UTC ISO-8601 strings
    assertEquals(1, first.children().size());
    var scheduledChild = first.children().get(0);
    // The TEMPORAL child's publication times of 1000 ms and 2000 ms come back as the instants one
    // and two seconds past the epoch.
    assertEquals("1970-01-01T00:00:01Z", scheduledChild.scheduled().start());
    assertEquals("1970-01-01T00:00:02Z", scheduledChild.scheduled().end());
    // The child's page has no context, so its permissions stay null.
    assertNull(scheduledChild.accessPermissions());

    // LINK node describes its url and target, its labels are not found
    var second = items.get(1);
    assertEquals(NavigationItemType.LINK, second.type());
    assertEquals("Label", second.name());
    assertNull(second.labels());
    assertEquals("https://melbetro.io", second.url());
    assertEquals("new_tab", second.target());
    // The child rebuilt with SAME_TAB reads same_tab.
    assertEquals("same_tab", items.get(0).children().get(0).target());

    // GROUP node is a group of children without a linked page
    var third = items.get(2);
    assertEquals(NavigationItemType.GROUP, third.type());
    assertNull(third.pageRef());
    // A group has neither a page nor a target, although its node state stored NEW_TAB.
    assertNull(third.target());
    assertTrue(third.children().isEmpty());
  }

  // describeNavigationItem describes one node and its children to a navigation editor even when
  // the view check on its page fails; a non-editor asking for the same hidden node is refused.
  @Test
  public void oneItemIsDescribedToItsWriterWithItsChildrenAndWithoutTheViewFilter() throws Exception { // NOSONAR
    var pageKey = PageKey.parse("portal::test::team");

    var root = node(0, "default", null, Visibility.DISPLAYED);
    var item = node(5, "team", pageKey, Visibility.HIDDEN);
    var child = node(6, "child", null, Visibility.DISPLAYED);
    // A DRAFT node named with the draft marker; asking for it by id gives null.
    var draft = node(7, "team_draft_john", pageKey, Visibility.DRAFT);
    nodes(root, item, draft);
    nodes(item, child);

    doReturn(root).when(navigationService).loadNode(SITE_KEY);
    doReturn(true).when(layoutDraftService).isDraftNode("team_draft_john");
    lenient().when(navigationLayoutService.getNodeLabels(anyLong(), eq("john")))
             .thenReturn(nodeLabel("Label"));
    // Labels of node 5 fail with an access error; the item is still described, with labels null
    // and name Label.
    when(navigationLayoutService.getNodeLabels(5, "john"))
                                                          .thenThrow(new IllegalAccessException("no view right after the write"));

    // Edit permission for one group and access for another; the item reports the access list as
    // accessPermissions.
    var pageContext = new PageContext(pageKey,
                                      pageState("PAGE",
                                                null,
                                                "*:/platform/users",
                                                "*:/platform/administrators"));
    when(layoutService.getPageContext(pageKey)).thenReturn(pageContext);

    // The view right on the item's page is denied, yet a navigation editor
    // still gets the item described
    doReturn(true).when(aclService).canViewNavigation(eq(SITE_KEY), any(), eq("john"));
    doReturn(false).when(aclService).canViewNavigation(SITE_KEY, pageKey, "john");

    doReturn(true).when(aclService).canEditNavigation(SITE_KEY, "john");

    var itemDescription = descriptionService.describeNavigationItem(SITE_KEY, 5L, "john");

    assertNotNull(itemDescription);
    assertEquals(5L, itemDescription.nodeId());
    assertEquals("team", itemDescription.urlName());
    assertEquals("Label", itemDescription.name());
    assertNull(itemDescription.labels());
    assertEquals("Label", itemDescription.children().get(0).name());
    // HIDDEN reads as visible false.
    assertFalse(itemDescription.visible());
    assertEquals(List.of("*:/platform/administrators"), itemDescription.accessPermissions());
    assertEquals(1, itemDescription.children().size());
    assertEquals(6L, itemDescription.children().get(0).nodeId());

    // A draft node is not described
    assertNull(descriptionService.describeNavigationItem(SITE_KEY, 7L, "john"));

    // An unknown id and a site without navigation give no description
    assertNull(descriptionService.describeNavigationItem(SITE_KEY, 8L, "john"));
    // An editor of a site with no loaded navigation gets null as well, since loadNode has no stub
    // for that key.
    doReturn(true).when(aclService).canEditNavigation(SiteKey.portal("empty"), "john");
    assertNull(descriptionService.describeNavigationItem(SiteKey.portal("empty"), 5L, "john"));

    // Without the edit right, the hidden item is refused
    doReturn(false).when(aclService).canEditNavigation(SITE_KEY, "john");
    // A non-editor asking for the same hidden node gets IllegalAccessException instead of null.
    assertThrows(IllegalAccessException.class,
                 () -> descriptionService.describeNavigationItem(SITE_KEY, 5L, "john"));
  }

  @Test
  public void hiddenItemsAreDescribedToNavigationEditorsOnly() throws Exception { // NOSONAR
    // HIDDEN and SYSTEM nodes are listed only when an editor asks for them with the second
    // argument true, and then they read visible false.
    var pageKey = PageKey.parse("portal::test::home");

    var root = node(0, "default", null, Visibility.DISPLAYED);
    var hidden = node(4, "hidden", pageKey, Visibility.HIDDEN);
    var system = node(8, "system", pageKey, Visibility.SYSTEM);
    nodes(root, hidden, system);

    doReturn(root).when(navigationService).loadNode(SITE_KEY);
    doReturn(true).when(aclService).canViewNavigation(eq(SITE_KEY), any(), eq("john"));
    lenient().when(navigationLayoutService.getNodeLabels(anyLong(), eq("john"))).thenReturn(nodeLabel("Label"));

    var pageContext = new PageContext(pageKey, pageState("PAGE", null, null));
    lenient().when(layoutService.getPageContext(pageKey)).thenReturn(pageContext);

    // A non-editor gets nothing even when asking for hidden nodes.
    doReturn(false).when(aclService).canEditNavigation(SITE_KEY, "john");
    assertTrue(descriptionService.describeNavigation(SITE_KEY, true, "john").isEmpty());

    // An editor asking with false gets nothing either.
    doReturn(true).when(aclService).canEditNavigation(SITE_KEY, "john");
    assertTrue(descriptionService.describeNavigation(SITE_KEY, false, "john").isEmpty());

    var items = descriptionService.describeNavigation(SITE_KEY, true, "john");
    assertEquals(2, items.size());
    items.forEach(item -> assertFalse(item.visible()));

    // A site without navigation gives an empty list rather than null.
    assertTrue(descriptionService.describeNavigation(SiteKey.portal("empty"), true, "john").isEmpty());
  }

  // describeApplications lists enabled catalog instances, narrowed to one category or by a
  // keyword, and attaches the name of each instance's category when that category is among those
  // the user sees.
  @Test
  public void applicationsAreDescribedByKeywordAndCategory() {
    var category = new PortletInstanceCategory();
    category.setId(1L);
    category.setName("Content");

    // instance(id, category, name, description, disabled); the content id is content/NewsListView
    // for id 10 and layout/Links for the others.
    var news = instance(10L, 1L, "News list", "Latest news", false);
    var orphaned = instance(11L, 1L, "News archive", null, true);
    var standalone = instance(12L, 2L, "Links", "Useful links", false);

    // Categories as the test user sees them in French; only category 1 is known.
    when(portletInstanceService.getPortletInstanceCategories("john", Locale.FRENCH, true)).thenReturn(List.of(category));
    // A null category asks for category 0, which answers all three instances; category 2 answers
    // only the standalone one.
    when(portletInstanceService.getPortletInstances(0, "john", Locale.FRENCH, true))
                                                                                    .thenReturn(List.of(news,
                                                                                                        orphaned,
                                                                                                        standalone));
    when(portletInstanceService.getPortletInstances(2, "john", Locale.FRENCH, true)).thenReturn(List.of(standalone));

    var all = descriptionService.describeApplications(null, null, "john", Locale.FRENCH);
    // Two entries, because the disabled archive is left out.
    assertEquals(2, all.size());
    assertEquals("Content", all.get(0).category());
    // Category 2 is not among the categories returned, so the standalone entry reports no category
    // name.
    assertNull(all.get(1).category());
    assertFalse(all.get(0).configurable());

    // The keyword is trimmed and compared without regard to case: NEWS matches News list, while
    // News archive also matches but is disabled.
    var filtered = descriptionService.describeApplications(null, " NEWS ", "john", Locale.FRENCH);
    assertEquals(1, filtered.size());
    assertEquals(10L, filtered.get(0).instanceId());
    assertEquals("content/NewsListView", filtered.get(0).contentId());

    // A category id is passed through to the catalog call for that category.
    assertEquals(12L,
                 descriptionService.describeApplications(2L, null, "john", Locale.FRENCH).get(0).instanceId());
  }

  // Applications without a catalog instance come from newApplications and are listed with no
  // instance id, until an enabled catalog instance with the same content id exists.
  @Test
  public void applicationWithoutCatalogInstanceIsListedOnlyWhileNoPlaceableInstanceCarriesIt() {
    PortletInstance news = instance(10, 1, "News list", "Latest news", false);
    when(portletInstanceService.getPortletInstances(0, "john", Locale.FRENCH, true)).thenReturn(List.of(news));
    when(portletInstanceService.getPortletInstances(2, "john", Locale.FRENCH, true)).thenReturn(List.of());
    // thenAnswer builds a fresh widget on each call, so no two calls share one PortletInstance.
    when(applicationCodeService.newApplications()).thenAnswer(invocation -> List.of(widgetApplication()));

    List<LayoutApplicationEntry> all = descriptionService.describeApplications(null, null, "john", Locale.FRENCH);
    assertEquals(2, all.size());
    LayoutApplicationEntry widget = all.get(1);
    // Listed after the catalog entries, with no instance id, no category and not configurable.
    assertNull(widget.instanceId());
    assertEquals("ide/WidgetPortlet", widget.contentId());
    assertEquals("Widget", widget.name());
    assertNull(widget.category());
    assertFalse(widget.configurable());

    // The keyword matches the application's name, Widget.
    assertEquals("ide/WidgetPortlet",
                 descriptionService.describeApplications(null, "widget", "john", Locale.FRENCH)
                                   .get(0)
                                   .contentId());
    assertTrue(descriptionService.describeApplications(null, "news", "john", Locale.FRENCH)
                                 .stream()
                                 .noneMatch(entry -> "ide/WidgetPortlet".equals(entry.contentId())));
    // a category filter excludes application-backed entries
    assertTrue(descriptionService.describeApplications(2L, null, "john", Locale.FRENCH).isEmpty());

    // Once an enabled catalog instance carries the widget's content id, it takes the application
    // entry's place: still two entries, the second now instance 20.
    PortletInstance catalogWidget = instance(20, 1, "My widget", null, false);
    catalogWidget.setContentId("ide/WidgetPortlet");
    when(portletInstanceService.getPortletInstances(0, "john", Locale.FRENCH, true)).thenReturn(List.of(news,
                                                                                                        catalogWidget));
    List<LayoutApplicationEntry> withCatalogWidget = descriptionService.describeApplications(null, null, "john", Locale.FRENCH);
    assertEquals(2, withCatalogWidget.size());
    assertEquals(20L, withCatalogWidget.get(1).instanceId());
    assertTrue(descriptionService.describeApplications(null, "news", "john", Locale.FRENCH)
                                 .stream()
                                 .noneMatch(entry -> "ide/WidgetPortlet".equals(entry.contentId())));
    // instances are computed at call time, never cached
    catalogWidget.setDisabled(true);
    // Disabling instance 20 brings the application entry back, with no instance id.
    List<LayoutApplicationEntry> withDisabledCatalogWidget = descriptionService.describeApplications(null, null,
                                                                                                     "john",
                                                                                                     Locale.FRENCH);
    assertEquals(2, withDisabledCatalogWidget.size());
    assertNull(withDisabledCatalogWidget.get(1).instanceId());
    // Six calls without a category each read the category-0 list once, six reads in all; the call
    // for category 2 reads its own list.
    verify(portletInstanceService, times(6)).getPortletInstances(0, "john", Locale.FRENCH, true);
  }

  // An application without catalog instance placed by content id gets a new window from
  // newApplication for each occurrence, with the application's title and preferences.
  @Test
  public void applicationWithoutCatalogInstanceIsPlacedByContentIdAsANewWindowEachTime() throws Exception {
    // No catalog instance carries the content id, so placement falls back to the application.
    when(portletInstanceService.getPortletInstances(0, "john", Locale.ENGLISH, true)).thenReturn(List.of());
    when(applicationCodeService.newApplication("ide/WidgetPortlet")).thenAnswer(invocation -> widgetApplication());
    ApplicationDescription widget = new ApplicationDescription(null,
                                                               "ide/WidgetPortlet",
                                                               null,
                                                               null,
                                                               null,
                                                               null,
                                                               null,
                                                               null,
                                                               null);

    // The same description twice in one column.
    LayoutModel result = toPageLayout(List.of(dynamic(1, List.of(List.of(widget, widget)))), storedPage());

    List<LayoutModel> windows = result.getChildren().get(0).getChildren().get(0).getChildren().get(0).getChildren();
    assertEquals(2, windows.size());
    for (LayoutModel window : windows) {
      assertEquals("ide/WidgetPortlet", window.getContentId());
      assertEquals("Widget", window.getTitle());
      // Each window carries the application's one preference.
      assertEquals(List.of(new PortletInstancePreference("data.init", "{}")), window.getPreferences());
    }
    // each occurrence owns its own preferences list: no alias is introduced
    assertFalse(windows.get(0).getPreferences() == windows.get(1).getPreferences());
    // One newApplication call per occurrence, two in all.
    verify(applicationCodeService, times(2)).newApplication("ide/WidgetPortlet");
  }

  // When catalog instances exist for the content id they decide instead of the application: a
  // single instance is placed as a shared instance window, and several are refused.
  @Test
  public void catalogInstancesOfAnApplicationWithoutCatalogInstanceKeepTheirRule() throws Exception {
    // one catalog instance: place it as a shared instance window
    PortletInstance catalogWidget = instance(20, "ide/WidgetPortlet", "My widget");
    when(portletInstanceService.getPortletInstances(0, "john", Locale.ENGLISH, true)).thenReturn(List.of(catalogWidget));
    // Lenient, because the verification below shows newApplication is never reached in this test.
    lenient().when(applicationCodeService.newApplication("ide/WidgetPortlet")).thenAnswer(invocation -> widgetApplication());
    ApplicationDescription widget = new ApplicationDescription(null,
                                                               "ide/WidgetPortlet",
                                                               null,
                                                               null,
                                                               null,
                                                               null,
                                                               null,
                                                               null,
                                                               null);

    LayoutModel shared = toPageLayout(List.of(dynamic(1, List.of(List.of(widget)))), storedPage());
    // The title comes from the catalog instance, My widget, not from the application.
    assertEquals("My widget",
                 shared.getChildren().get(0).getChildren().get(0).getChildren().get(0).getChildren().get(0).getTitle());

    // several catalog instances: impossible to pick one, rejecting
    PortletInstance secondWidget = instance(21, "ide/WidgetPortlet", "Other widget");
    when(portletInstanceService.getPortletInstances(0, "john", Locale.ENGLISH, true)).thenReturn(List.of(catalogWidget,
                                                                                                         secondWidget));
    // Two instances for one content id leave no way to choose, so content_id is refused.
    assertPageRefused(IllegalArgumentException.class,
                      "value is not accepted for content_id",
                      List.of(dynamic(1, List.of(List.of(widget)))));
    // newApplication was not called in any case here, including the single-instance placement.
    verify(applicationCodeService, never()).newApplication("ide/WidgetPortlet");

    // a content id with no catalog instance and no application is refused
    when(portletInstanceService.getPortletInstances(0, "john", Locale.ENGLISH, true)).thenReturn(List.of());
    // layout/Links has no catalog instance and no stubbed application, so placing it by content id
    // is refused.
    assertPageRefused(IllegalArgumentException.class,
                      "value is not accepted for content_id",
                      List.of(dynamic(1, List.of(List.of(new ApplicationDescription(null,
                                                                                    "layout/Links",
                                                                                    null,
                                                                                    null,
                                                                                    null,
                                                                                    null,
                                                                                    null,
                                                                                    null,
                                                                                    null))))));
  }

  // A configurable instance is listed with configurable true and the settings schema returned for
  // its content id.
  @Test
  public void configurableApplicationsAreListedWithTheSchemaOfTheirSettings() {
    PortletInstance links = instance(12, 2, "Links", "Useful links", false);
    links.setContentId("content/Links");
    when(portletInstanceService.getPortletInstances(0, "john", Locale.FRENCH, true)).thenReturn(List.of(links));
    // The second argument false is the form page windows use; the site layout test asks with true.
    when(applicationSettingsService.isConfigurable("content/Links", false)).thenReturn(true);
    when(applicationSettingsService.getSettingsSchema("content/Links")).thenReturn(Map.of("type", "object"));

    LayoutApplicationEntry entry = descriptionService.describeApplications(null, null, "john", Locale.FRENCH).get(0);
    assertTrue(entry.configurable());
    assertEquals(Map.of("type", "object"), entry.settingsSchema());
  }

  // Widget code is read through the code plugin only for windows whose content id has a plugin,
  // and only when a reader is passed; the three-argument toPageDescription reads none.
  @Test
  public void widgetCodeIsReadThroughTheCodePluginForTheReaderOnly() {
    Container section = shippedSection("flexSection");
    Application widget = application("20", null, null);
    Application image = application("21", null, null);
    children((Container) section.getChildren().get(0), widget, image);
    Container parent = container("system:/groovy/portal/webui/container/UIPageLayout.gtmpl", null);
    children(parent, section);
    // A draft copy of the home page, described for page reference portal::test::home, the page it
    // stands for.
    Page draft = new Page("portal", "test", "home_draft_john");
    children(draft, parent);
    // the first widget has a code plugin, the second one does not
    when(layoutService.getId(widget.getState())).thenReturn("ide/WidgetPortlet");
    when(layoutService.getId(image.getState())).thenReturn("content/Image");
    when(applicationCodeService.hasPlugin("ide/WidgetPortlet")).thenReturn(true);
    // the settings context is the reader's
    ApplicationSettingsContext context = new ApplicationSettingsContext();
    // The context is built for the widget with the draft page key, the site key twice, the live
    // page reference, true and the reader; only these exact arguments get the stubbed context.
    when(applicationSettingsService.newContext(widget,
                                               draft.getPageKey(),
                                               SITE_KEY,
                                               SITE_KEY,
                                               "portal::test::home",
                                               true,
                                               "john")).thenReturn(context);
    when(applicationCodeService.read("ide/WidgetPortlet",
                                     context)).thenReturn(new ApplicationCode("<b>a</b>", "b{}", "c()"));

    // Four-argument form with a reader, so the widget's code is read.
    List<ApplicationDescription> read = descriptionService.toPageDescription(draft,
                                                                             "portal::test::home",
                                                                             LayoutVersion.DRAFT,
                                                                             "john")
                                                          .sections()
                                                          .get(0)
                                                          .columnsContent()
                                                          .get(0);
    List<ApplicationDescription> withoutReader = descriptionService.toPageDescription(draft,
                                                                                      "portal::test::home",
                                                                                      LayoutVersion.DRAFT)
                                                                   .sections()
                                                                   .get(0)
                                                                   .columnsContent()
                                                                   .get(0);

    // The code's three parts come through unchanged in a WidgetCodeDescription.
    assertEquals(new WidgetCodeDescription("<b>a</b>", "b{}", "c()"), read.get(0).widgetCode());
    assertNull(read.get(1).widgetCode());
    assertNull(withoutReader.get(0).widgetCode());
    // One code read and one context in all: the image window and the readerless call build
    // neither.
    verify(applicationCodeService, times(1)).read(any(), any());
    verify(applicationSettingsService, times(1)).newContext(any(),
                                                            any(),
                                                            any(),
                                                            any(),
                                                            any(),
                                                            anyBoolean(),
                                                            any());
  }

  // Configurable windows of a draft page carry the settings their reader may read; without a
  // reader, configurable is still reported but no settings are read.
  @Test
  public void configurableApplicationsOfADraftPageAnswerTheSettingsTheirReaderMayRead() {
    Container section = shippedSection("flexSection");
    Application links = application("20", null, null);
    Application image = application("21", null, null);
    children((Container) section.getChildren().get(0), links, image);
    Container parent = container("system:/groovy/portal/webui/container/UIPageLayout.gtmpl", null);
    children(parent, section);
    Page draft = new Page("portal", "test", "home_draft_john");
    children(draft, parent);
    when(layoutService.getId(links.getState())).thenReturn("content/Links");
    when(layoutService.getId(image.getState())).thenReturn("content/Image");
    when(applicationSettingsService.isConfigurable("content/Links", false)).thenReturn(true);
    // the settings context is the reader's
    ApplicationSettingsContext context = new ApplicationSettingsContext();
    when(applicationSettingsService.newContext(links,
                                               draft.getPageKey(),
                                               SITE_KEY,
                                               SITE_KEY,
                                               "portal::test::home",
                                               true,
                                               "john")).thenReturn(context);
    // Settings are answered only for the context built for the reader.
    when(applicationSettingsService.readSettings(context)).thenReturn(Map.of("type", "CARD"));

    List<ApplicationDescription> read = descriptionService.toPageDescription(draft,
                                                                             "portal::test::home",
                                                                             LayoutVersion.DRAFT,
                                                                             "john")
                                                          .sections()
                                                          .get(0)
                                                          .columnsContent()
                                                          .get(0);
    List<ApplicationDescription> withoutReader = descriptionService.toPageDescription(draft,
                                                                                      "portal::test::home",
                                                                                      LayoutVersion.DRAFT)
                                                                   .sections()
                                                                   .get(0)
                                                                   .columnsContent()
                                                                   .get(0);

    assertTrue(read.get(0).configurable());
    assertEquals(Map.of("type", "CARD"), read.get(0).settings());
    // a non-configurable application has no settings
    assertFalse(read.get(1).configurable());
    assertNull(read.get(1).settings());
    // without a reader no settings are read
    assertTrue(withoutReader.get(0).configurable());
    assertNull(withoutReader.get(0).settings());
    // One settings read across both calls.
    verify(applicationSettingsService, times(1)).readSettings(any());
  }

  // Windows of a site layout read their settings in a context built for the draft site and the
  // site it stands for, with that site's home page as reference and no page key.
  @Test
  public void configurableApplicationsOfASiteContainerAreReadFromTheSiteHoldingTheLayout() {
    Container layout = storedSiteLayout();
    // A draft site key, which the call below says stands for SITE_KEY.
    SiteKey draftSiteKey = SiteKey.draft("portal_test_draft_john");
    // true marks the site form of the configurable check.
    when(applicationSettingsService.isConfigurable("layout/Test", true)).thenReturn(true);
    when(applicationSettingsService.getSiteHomePageReference(SITE_KEY)).thenReturn("portal::test::home");
    // the draft site is read in the context of the site it stands for
    ApplicationSettingsContext context = new ApplicationSettingsContext();
    // Matched with isNull for the page key, since site windows are not on a page.
    when(applicationSettingsService.newContext(any(),
                                               isNull(),
                                               eq(draftSiteKey),
                                               eq(SITE_KEY),
                                               eq("portal::test::home"),
                                               eq(true),
                                               eq("john"))).thenReturn(context);
    when(applicationSettingsService.readSettings(context)).thenReturn(Map.of("max_apps_to_list", 6));

    // Arguments are site, layout, label, description, draft site key, the flag read back as draft,
    // and the reader.
    SiteDescription description = descriptionService.toSiteDescription(describedPortalSite(),
                                                                       layout,
                                                                       "Test site",
                                                                       null,
                                                                       draftSiteKey,
                                                                       true,
                                                                       "john");

    // The top bar's first column holds window 2.
    ApplicationDescription topbarApplication = description.topbars().get(0).columns().get(0).applications().get(0);
    assertTrue(topbarApplication.configurable());
    assertEquals(Map.of("max_apps_to_list", 6), topbarApplication.settings());
    // a settings context is created for each window of the layout
    ArgumentCaptor<Application> window = ArgumentCaptor.forClass(Application.class);
    // Two contexts, one per window of the layout: window 1 in the left sidebar and window 2 in the
    // top bar.
    verify(applicationSettingsService, times(2)).newContext(window.capture(),
                                                            isNull(),
                                                            eq(draftSiteKey),
                                                            eq(SITE_KEY),
                                                            eq("portal::test::home"),
                                                            eq(true),
                                                            eq("john"));
    // Sorted because the order in which the two contexts are built is not asserted.
    assertEquals(List.of("1", "2"), window.getAllValues().stream().map(ModelObject::getStorageId).sorted().toList());
    // the homepage reference is looked up once
    verify(applicationSettingsService, times(1)).getSiteHomePageReference(SITE_KEY);
  }

  // Grid cells are placed in order, each taking the first position, row by row, not covered by
  // earlier cells and their spans.
  @Test
  public void gridCellsTakeTheFirstFreePositionTheirSpansLeave() {
    Container section = container("GridContainer",
                                  "d-flex flex-column d-md-grid grid-cols grid-cols-md-2 grid-cols-lg-2 grid-cols-xl-2 grid-rows grid-rows-md-2 grid-rows-lg-2 grid-rows-xl-2");
    // wide spans both columns of the first row, so nothing else fits there.
    Container wide = cell("grid-cell grid-cell-colspan grid-cell-colspan-xl-2 grid-cell-rowspan grid-cell-rowspan-xl-1");
    Container second = cell("grid-cell grid-cell-colspan grid-cell-colspan-xl-1 grid-cell-rowspan grid-cell-rowspan-xl-1");
    Container third = cell("grid-cell");
    children(section, wide, second, third);

    List<CellDescription> cells = descriptionService.toPageDescription(page(section), "portal::test::home", PUBLISHED)
                                                    .sections()
                                                    .get(0)
                                                    .cells();
    assertEquals(1, cells.get(0).row());
    assertEquals(1, cells.get(0).column());
    assertEquals(2, cells.get(0).columnSpan());
    // the first row is full: the second cell lands on the second row
    assertEquals(2, cells.get(1).row());
    assertEquals(1, cells.get(1).column());
    // the third cell takes the next free position of the second row
    assertEquals(2, cells.get(2).row());
    assertEquals(2, cells.get(2).column());
  }

  // A grid without count tokens reads as 1 × 1, and breakpointValue gives 1 for a null class
  // string.
  @Test
  public void missingGridTokenReadsAsOne() {
    Container section = container("GridContainer", "d-flex");
    children(section, cell("grid-cell"));

    SectionDescription grid = descriptionService.toPageDescription(page(section), "portal::test::home", PUBLISHED)
                                                .sections()
                                                .get(0);
    assertEquals(1, grid.columns());
    assertEquals(1, grid.rows());
    assertEquals(1, descriptionService.breakpointValue(null, "grid-cols"));
  }

  // editorCompatible is FALSE when the page has no UIPageLayout parent, or when that parent holds
  // no editor section.
  @Test
  public void pageWithoutEditorSectionsIsNotEditorCompatible() {
    // a page without UIPageLayout has no editor sections
    Container legacy = container("system:/groovy/portal/webui/container/UIContainer.gtmpl", null);
    // A plain Container as the page root; toPageDescription reads any container.
    Container page = new Container();
    children(page, legacy);
    PageDescription description = descriptionService.toPageDescription(page, "portal::test::home", PUBLISHED);
    assertEquals(Boolean.FALSE, description.editorCompatible());
    assertTrue(description.sections().isEmpty());

    // a UIPageLayout holding no editor section is not compatible either
    Container parent = container("system:/groovy/portal/webui/container/UIPageLayout.gtmpl", null);
    children(parent, legacy);
    Container other = new Container();
    children(other, parent);

    assertEquals(Boolean.FALSE, descriptionService.toPageDescription(other, "portal::test::home", PUBLISHED).editorCompatible());
  }

  // Spacing tokens from the older class scheme read as margins, with the values the service maps
  // mt-3 and mb-n2 to; only top and bottom are given, so right and all stay null.
  @Test
  public void legacyMarginTokensReadAsMargins() {
    ApplicationDescription description = firstApplication(application("42", "mt-3 mb-n2", null));
    assertTrue(description.styling().margins().enabled());
    assertEquals(32, description.styling().margins().top());
    assertEquals(12, description.styling().margins().bottom());
    assertNull(description.styling().margins().right());
    assertNull(description.styling().margins().all());
  }

  // display is read from hidden tokens matched as whole class words, and from the legacy
  // mobileHidden flag of the stored style.
  @Test
  public void displayIsReadFromTheHiddenTokens() {
    // hidden tokens hide on mobile or on desktop
    assertEquals(DisplayMode.HIDE_MOBILE, firstApplication(application("1", "hidden-sm-and-down", null)).display());
    // A token among other classes is still found.
    assertEquals(DisplayMode.HIDE_DESKTOP, firstApplication(application("2", "my-class hidden-md-and-up", null)).display());
    // tokens embedded in other words never read as the real ones
    assertEquals(DisplayMode.BOTH, firstApplication(application("3", "my-hidden-sm-and-down-ish", null)).display());
    // a legacy model hidden flag counts as hidden on mobile
    ModelStyle style = new ModelStyle();
    style.setMobileHidden(true);
    assertEquals(DisplayMode.HIDE_MOBILE, firstApplication(application("4", null, style)).display());
    // sections read the same way
    Container section = container("FlexContainer",
                                  "d-flex flex-column d-md-grid layout-sticky-application grid-cols grid-cols-md-12 grid-cols-lg-12 grid-cols-xl-12 hidden-md-and-up");
    children(section, cell("flex-cell"));
    assertEquals(DisplayMode.HIDE_DESKTOP,
                 descriptionService.toPageDescription(page(section), "portal::test::home", PUBLISHED)
                                   .sections()
                                   .get(0)
                                   .display());
  }

  // A window's ids, title and stored ModelStyle all come back in the description; this pins the
  // mapping from stored style values to styling blocks.
  @Test
  public void applicationCarriesItsIdentifiersAndStyling() {
    ModelStyle style = new ModelStyle();
    style.setBorderColor("#000000");
    style.setBorderSize("2");
    style.setBoxShadow("true");
    // Four equal radii read as one corners.all value of 8.
    style.setRadiusTopLeft(8);
    style.setRadiusTopRight(8);
    style.setRadiusBottomRight(8);
    style.setRadiusBottomLeft(8);
    style.setBackgroundColor("#FFFFFF");
    style.setTextTitleColor("#123456");
    style.setTextTitleFontSize("18px");
    style.setTextTitleFontWeight("bold");
    style.setTextFontStyle("italic");
    style.setIconColor("#ABCDEF");

    Application application = application("42", null, style);
    application.setHeight("300px");
    application.setTitle("News");

    // Window 42 maps to instance 7, overriding the setUp default of 0.
    when(portletInstanceService.getApplicationPortletInstanceId(42L)).thenReturn(7L);
    when(layoutService.getId(application.getState())).thenReturn("content/NewsListView");

    ApplicationDescription description = firstApplication(application);
    assertEquals("42", description.applicationId());
    assertEquals("content/NewsListView", description.contentId());
    assertEquals(7L, description.instanceId());
    assertEquals("News", description.title());
    assertFalse(description.configurable());
    assertNull(description.settings());
    assertNull(description.widgetCode());

    assertTrue(description.styling().border().enabled());
    assertEquals(2, description.styling().border().size());
    assertEquals(TRUE, description.styling().border().shadow());
    assertEquals(8, description.styling().corners().all());
    assertEquals(BackgroundMode.SOLID, description.styling().background().mode());
    assertEquals("#FFFFFF", description.styling().background().color());
    // A stored 300px height reads as the MEDIUM preset with no custom pixel value.
    assertEquals(HeightPreset.MEDIUM, description.styling().height().fixed());
    assertNull(description.styling().height().customPx());
    assertEquals(18, description.styling().text().title().size());
    assertEquals(TRUE, description.styling().text().title().bold());
    assertEquals(TRUE, description.styling().text().content().italic());
    assertEquals("#ABCDEF", description.styling().text().iconColor());
    // No subtitle style was stored, so there is no subtitle block.
    assertNull(description.styling().text().subtitle());
  }

  // A stored height of 420 reads as CUSTOM with its pixel count, and a window without height reads
  // with the height block disabled.
  @Test
  public void customHeightReadsItsPixels() {
    Application application = application("42", null, null);
    application.setHeight("420");

    assertEquals(HeightPreset.CUSTOM, firstApplication(application).styling().height().fixed());
    assertEquals(420, firstApplication(application).styling().height().customPx());
    assertFalse(firstApplication(application("43",
                                             null,
                                             null)).styling().height().enabled());
  }

  // Background effect strings read back into mode, direction, end colours and ratio; strings not
  // in a recognised form stay as the raw effect.
  @Test
  public void gradientBackgroundsAreReadBack() {
    // Linear: the ratio is the percent of the middle stop, 30, and from and to are the first and
    // last stop colours.
    BackgroundBlock linear = background("linear-gradient(to right, #FF0000FF 0%, #FF0000FF 30%, #0000FFFF 100%)");
    assertEquals(BackgroundMode.LINEAR, linear.mode());
    assertEquals("to_right", linear.direction());
    assertEquals("#FF0000FF", linear.from());
    assertEquals("#0000FFFF", linear.to());
    assertEquals(30, linear.ratio());
    assertNull(linear.color());

    // No direction word reads as to_bottom.
    BackgroundBlock vertical = background("linear-gradient(#FF0000FF 0%, #FF0000FF 50%, #0000FFFF 100%)");
    assertEquals("to_bottom", vertical.direction());

    BackgroundBlock radial = background("radial-gradient(#AAAAAAFF 0%, #AAAAAAFF 50%, #BBBBBBFF 100%)");
    assertEquals(BackgroundMode.RADIAL, radial.mode());
    assertNull(radial.direction());

    // Conic from the top left: the middle stop at 22.5deg of the 90deg span gives 22.5 / 90 = 25
    // percent.
    BackgroundBlock angular = background("conic-gradient(from 90deg at top left, #AAAAAAFF 0deg, #AAAAAAFF 22.50deg, #BBBBBBFF 90deg)");
    assertEquals(BackgroundMode.ANGULAR, angular.mode());
    assertEquals("top_left", angular.direction());
    assertEquals("#AAAAAAFF", angular.from());
    assertEquals("#BBBBBBFF", angular.to());
    assertEquals(25, angular.ratio());

    // Colours stored reversed with the middle stop at 67.5deg: from and to come out swapped back,
    // and the ratio is (90 − 67.5) / 90 = 25 percent.
    BackgroundBlock reversed = background("conic-gradient(from 180deg at top right, #BBBBBBFF 0deg, "
        + "#AAAAAAFF 67.50deg, #AAAAAAFF 90deg)");
    assertEquals(BackgroundMode.ANGULAR, reversed.mode());
    assertEquals("top_right", reversed.direction());
    assertEquals("#AAAAAAFF", reversed.from());
    assertEquals("#BBBBBBFF", reversed.to());
    assertEquals(25, reversed.ratio());

    // Middle stop at 45deg of 90, so the ratio is 50, and the colours read reversed as in the case
    // above.
    BackgroundBlock bottomLeft = background("conic-gradient(from 0deg at bottom left, #BBBBBBFF 0deg, "
        + "#AAAAAAFF 45.00deg, #AAAAAAFF 90deg)");
    assertEquals("bottom_left", bottomLeft.direction());
    assertEquals("#AAAAAAFF", bottomLeft.from());
    assertEquals(50, bottomLeft.ratio());

    // conic values that are not in the expected form are kept verbatim
    BackgroundBlock malformedConic = background("conic-gradient(from 0deg at bottom left, #BBBBBBFF 0%, #AAAAAAFF 100%)");
    assertNull(malformedConic.mode());
    assertEquals("conic-gradient(from 0deg at bottom left, #BBBBBBFF 0%, #AAAAAAFF 100%)", malformedConic.effect());

    // an unknown background stays enabled and is kept as its effect
    BackgroundBlock unknown = background("url(/image.png)");
    assertTrue(unknown.enabled());
    assertNull(unknown.mode());
    assertEquals("url(/image.png)", unknown.effect());
  }

  // A background image keeps its url, size and repeat, and the layout-bg-margin and
  // layout-bg-radius class tokens become the image's margins and corners.
  @Test
  public void imageBackgroundReadsItsUrlAndTokens() {
    ModelStyle style = new ModelStyle();
    style.setBackgroundImage("/portal/rest/v1/social/attachments/containerBackground/page_1_42/9");
    style.setBackgroundSize("cover");
    style.setBackgroundRepeat("no-repeat");

    Application application = application("42", "layout-bg-margin-top-10 layout-bg-radius-tl-4 layout-bg-radius-tr-4", style);
    BackgroundBlock background = firstApplication(application).styling().background();
    assertTrue(background.enabled());
    assertEquals(BackgroundMode.SOLID, background.mode());
    assertEquals("/portal/rest/v1/social/attachments/containerBackground/page_1_42/9", background.image().url());
    assertEquals("cover", background.image().size());
    assertEquals("no-repeat", background.image().repeat());
    // Only margin-top and the two top radii were given, so the other sides and corners stay null.
    assertEquals(10, background.image().margins().top());
    assertNull(background.image().margins().left());
    assertEquals(4, background.image().corners().topLeft());
    assertNull(background.image().corners().bottomLeft());
  }

  // filterAccessible drops windows the user may not access, and returns null for an inaccessible
  // element itself.
  @Test
  public void filterDropsWhatTheUserCannotAccess() {
    Application visible = application("1", null, null);
    Application hidden = application("2", null, null);
    // hasAccessPermission decides access here, stubbed to false; the permission array is not what
    // the mock reads.
    hidden.setAccessPermissions(new String[] { "*:/platform/administrators" });
    when(aclService.hasAccessPermission(hidden, "john")).thenReturn(false);

    Container section = container("FlexContainer",
                                  "d-flex flex-column d-md-grid layout-sticky-application "
                                      + "grid-cols grid-cols-md-12 grid-cols-lg-12 grid-cols-xl-12");
    Container cell = cell("flex-cell");
    children(cell, visible, hidden);
    children(section, cell);
    Container page = page(section);

    // The filtered copy keeps window 1 only.
    ModelObject filtered = descriptionService.filterAccessible(page, "john");
    List<ApplicationDescription> applications = descriptionService.toPageDescription(filtered,
                                                                                    "portal::test::home",
                                                                                    LayoutVersion.PUBLISHED)
                                                                 .sections()
                                                                 .get(0)
                                                                 .columnsContent()
                                                                 .get(0);
    assertEquals(1, applications.size());
    assertEquals("1", applications.get(0).applicationId());

    // an inaccessible application is dropped entirely
    assertNull(descriptionService.filterAccessible(hidden, "john"));
  }

  // Reads the hand-built site layout: the outer left sidebar, and the inner right sidebar, since
  // the outer right sidebar holds no cell.
  @Test
  public void siteLayoutIsDescribedByItsSidebars() {
    SiteDescription description = describedSite();

    // Site id 5 matches the storage id portal_5 given in describedPortalSite.
    assertEquals(5L, description.siteId());
    assertEquals("Test site", description.label());
    // The site has a banner file id.
    assertTrue(description.bannerPresent());
    // describedSite passes true for the flag read back as draft.
    assertTrue(description.draft());
    assertEquals(List.of("Everyone"), description.accessPermissions());

    // The left sidebar is the outer one, so fullHeight is TRUE; width 310 and hidden-sm-and-down
    // on its cell give HIDE_MOBILE.
    assertEquals(TRUE, description.leftSidebar().options().fullHeight());
    assertEquals(310, description.leftSidebar().options().width());
    assertEquals(DisplayMode.HIDE_MOBILE, description.leftSidebar().options().display());
    assertFalse(description.leftSidebar().options().sticky());
    assertNotNull(description.leftSidebar().containerId());
    assertEquals(1, description.leftSidebar().applications().size());

    // The right sidebar is the inner one: fullHeight FALSE, width 250 from 250px, and sticky from
    // layout-sticky-section on its Sidebar.
    assertEquals(FALSE, description.rightSidebar().options().fullHeight());
    assertEquals(250, description.rightSidebar().options().width());
    assertTrue(description.rightSidebar().options().sticky());
  }

  // Top and bottom banners read height, sticky, display, columns and their own styling.
  @Test
  public void siteLayoutIsDescribedByItsBanners() {
    SiteDescription description = describedSite();

    assertEquals(1, description.topbars().size());
    // Height 60 and the sticky token of the stored Banner.
    assertEquals(60, description.topbars().get(0).options().height());
    assertTrue(description.topbars().get(0).options().sticky());
    assertEquals(DisplayMode.BOTH, description.topbars().get(0).options().display());
    // applications live inside columns, the banner holds none directly
    assertNull(description.topbars().get(0).applications());
    assertEquals(2, description.topbars().get(0).columns().size());
    assertEquals(List.of("2"),
                 description.topbars().get(0).columns().get(0).applications().stream()
                            .map(ApplicationDescription::applicationId)
                            .toList());
    assertNotNull(description.topbars().get(0).columns().get(0).columnId());
    // The first column's width, 180, and its window 2.
    assertEquals(180, description.topbars().get(0).columns().get(0).width());
    // empty columns are returned as well
    assertTrue(description.topbars().get(0).columns().get(1).applications().isEmpty());
    // An unset width reads null.
    assertNull(description.topbars().get(0).columns().get(1).width());
    // the banner's own styling is returned too, scroll mode carries its scroll color
    assertEquals("#111111", description.topbars().get(0).styling().background().color());
    assertEquals("#222222", description.topbars().get(0).styling().background().scrollColor());
    assertNull(description.topbars().get(0).styling().border());
    assertNotNull(description.topbars().get(0).styling().text());

    assertEquals(1, description.bottomBars().size());
    // hidden-sm-and-down on the bottom banner reads HIDE_MOBILE, and it has no cells, so no
    // columns.
    assertEquals(DisplayMode.HIDE_MOBILE, description.bottomBars().get(0).options().display());
    assertTrue(description.bottomBars().get(0).columns().isEmpty());
  }

  /**
   * Describes the stored site layout built by {@link #storedSiteLayout()}.
   */
  private SiteDescription describedSite() {
    // Label Test site, description A site, and true for the flag read back as draft.
    return descriptionService.toSiteDescription(describedPortalSite(), storedSiteLayout(), "Test site", "A site", true);
  }

  // Site with storage id portal_5, access for Everyone, an edit permission, a banner file and the
  // displayed flag set.
  private PortalConfig describedPortalSite() {
    PortalConfig site = new PortalConfig("portal", "test", "portal_5");
    site.setAccessPermissions(new String[] { "Everyone" });
    site.setEditPermission("*:/platform/administrators");
    site.setBannerFileId(3L);
    site.setDisplayed(true);
    return site;
  }

  /**
   * Stored site layout: outer sidebars at the top level, banners and inner
   * sidebars inside the middle body.
   */
  private Container storedSiteLayout() {
    // <- outer left: full height, fixed width, hidden on mobile
    Container outerLeftCell = container("SidebarCell", "hidden-sm-and-down");
    // Width stored as 310 with no unit, while the inner cell stores 250px; both read back as plain
    // numbers.
    outerLeftCell.setWidth("310");
    children(outerLeftCell, application("1", null, null));
    Container outerLeft = container("Sidebar", null);
    children(outerLeft, outerLeftCell);
    // <- outer right: empty sidebar
    Container outerRight = container("Sidebar", null);
    // top banner: sticky, two columns
    Container topCell = container("BannerCell", null);
    topCell.setWidth("180");
    children(topCell, application("2", null, null));
    // The top-section class marks a top bar, and layout-sticky-section makes it sticky.
    Container top = container("Banner", "layout-banner-top-section layout-sticky-section");
    top.setHeight("60");
    ModelStyle topStyle = new ModelStyle();
    // Two colours joined by @: the first reads as the background colour, the second as the scroll
    // colour.
    topStyle.setBackgroundColor("#111111@#222222");
    top.setCssStyle(topStyle);
    children(top, topCell, container("BannerCell", null));
    // bottom banner: classes but no height
    Container bottom = container("Banner", "layout-banner-bottom-section hidden-sm-and-down");
    // <- inner right: fixed width, sticky
    Container innerRightCell = container("SidebarCell", null);
    innerRightCell.setWidth("250px");
    Container innerRight = container("Sidebar", "layout-sticky-section");
    children(innerRight, innerRightCell);
    // center body: empty inner left sidebar, page body and inner right sidebar
    Container center = container("SiteMiddleCenterBody", null);
    // The center body holds an empty inner left sidebar, the page body and the inner right
    // sidebar, in that order.
    children(center, container("Sidebar", null), new PageBody(), innerRight);
    Container middle = container("SiteMiddleBody", null);
    children(middle, top, center, bottom);
    Container root = container("system:/groovy/portal/webui/container/UISiteLayout.gtmpl", null);
    // Root order is outer left sidebar, middle body, outer right sidebar.
    children(root, outerLeft, middle, outerRight);
    return root;
  }

  // toSiteLayout rebuilds the whole site layout in the editor's shape from one update: kept ids
  // stay, new containers and windows have none, and options become classes, widths and heights.
  @Test
  public void siteLayoutIsRebuiltInTheEditorsShape() throws Exception {
    PortalConfig site = storedSite();
    Container stored = site.getPortalLayout();
    // findContainer counts matching containers depth first, so SidebarCell 0 is the outer left
    // cell and Banner 0 the top banner.
    Container outerLeftCell = findContainer(stored, "SidebarCell", 0);
    Container topBanner = findContainer(stored, "Banner", 0);
    instance(10L, "content/NewsListView", "News");

    // SiteContainerOptions arguments are height, width, sticky, display and full height: here
    // width 250, sticky, and hidden on mobile.
    SiteContainerDescription left = new SiteContainerDescription(outerLeftCell.getStorageId(),
                                                                 new SiteContainerOptions(null,
                                                                                          250,
                                                                                          true,
                                                                                          DisplayMode.HIDE_MOBILE,
                                                                                          null),
                                                                 null,
                                                                 List.of(new ApplicationDescription("1",
                                                                                                    null,
                                                                                                    null,
                                                                                                    "Menu",
                                                                                                    null,
                                                                                                    null,
                                                                                                    null,
                                                                                                    false,
                                                                                                    null)));

    String firstColumnId = ((Container) topBanner.getChildren().get(0)).getStorageId();
    String secondColumnId = ((Container) topBanner.getChildren().get(1)).getStorageId();
    // Three columns: the first kept with width 200 and window 2, the second kept with a new window
    // of instance 10 hidden on desktop, the third new.
    SiteContainerDescription top = banner(topBanner.getStorageId(),
                                          new SiteContainerOptions(60, null, false, null, null),
                                          null,
                                          column(firstColumnId,
                                                 200,
                                                 new ApplicationDescription("2",
                                                                            null,
                                                                            null,
                                                                            null,
                                                                            null,
                                                                            null,
                                                                            null,
                                                                            false,
                                                                            null)),
                                          column(secondColumnId,
                                                 null,
                                                 new ApplicationDescription(null,
                                                                            null,
                                                                            10L,
                                                                            null,
                                                                            null,
                                                                            DisplayMode.HIDE_DESKTOP,
                                                                            null,
                                                                            false,
                                                                            null)),
                                          column(null, null));
    // A new bottom banner with one new column and no options.
    SiteContainerDescription bottom = banner(null, null, null, column(null, null));

    // SiteLayoutUpdate arguments are left, right, topbars and bottom bars; no right sidebar is
    // sent here.
    LayoutModel result = descriptionService.toSiteLayout(new SiteLayoutUpdate(left, null, List.of(top), List.of(bottom)),
                                                         site,
                                                         false,
                                                         "john",
                                                         Locale.ENGLISH);
    List<LayoutModel> rootChildren = result.getChildren();
    assertEquals(3, rootChildren.size());

    LayoutModel outerLeft = rootChildren.get(0);
    assertEquals("Sidebar", outerLeft.getTemplate());
    // Sticky is written on the Sidebar, not on its cell.
    assertEquals("layout-sticky-section", outerLeft.getCssClass());
    LayoutModel cell = outerLeft.getChildren().get(0);
    // the wrapper keeps its id
    assertEquals(outerLeftCell.getStorageId(), cell.getStorageId());
    assertEquals("250", cell.getWidth());
    // HIDE_MOBILE is written on the cell as hidden-sm-and-down.
    assertEquals("hidden-sm-and-down", cell.getCssClass());
    assertEquals(1, cell.getChildren().size());
    assertEquals("1", cell.getChildren().get(0).getStorageId());
    assertEquals("Menu", cell.getChildren().get(0).getTitle());
    // the empty right sidebar is kept
    LayoutModel outerRight = rootChildren.get(2);
    assertEquals("Sidebar", outerRight.getTemplate());
    assertTrue(outerRight.getChildren().isEmpty());
    assertNull(outerRight.getCssClass());

    LayoutModel middle = rootChildren.get(1);
    assertEquals(3, middle.getChildren().size());
    // the top banner keeps its id and gets its height
    LayoutModel writtenTop = middle.getChildren().get(0);
    assertEquals(topBanner.getStorageId(), writtenTop.getStorageId());
    assertEquals("60", writtenTop.getHeight());
    // Sticky false drops layout-sticky-section, leaving only the top-section class.
    assertEquals("layout-banner-top-section", writtenTop.getCssClass());
    assertEquals(3, writtenTop.getChildren().size());
    // each column keeps its id
    LayoutModel firstColumn = writtenTop.getChildren().get(0);
    assertEquals(firstColumnId, firstColumn.getStorageId());
    assertEquals("200", firstColumn.getWidth());
    assertEquals(List.of("2"),
                 firstColumn.getChildren().stream()
                            .map(LayoutModel::getStorageId)
                            .toList());
    // a new application is created from its portlet instance
    LayoutModel secondColumn = writtenTop.getChildren().get(1);
    assertEquals(secondColumnId, secondColumn.getStorageId());
    assertNull(secondColumn.getWidth());
    assertEquals(1, secondColumn.getChildren().size());
    // A new window has no storage id until it is saved.
    assertNull(secondColumn.getChildren().get(0).getStorageId());
    assertEquals("content/NewsListView", secondColumn.getChildren().get(0).getContentId());
    assertEquals("News", secondColumn.getChildren().get(0).getTitle());
    assertEquals("hidden-md-and-up", secondColumn.getChildren().get(0).getCssClass());
    // a column added in the editor has no id yet
    LayoutModel thirdColumn = writtenTop.getChildren().get(2);
    assertNull(thirdColumn.getStorageId());
    assertEquals("BannerCell", thirdColumn.getTemplate());
    assertTrue(thirdColumn.getChildren().isEmpty());

    LayoutModel center = middle.getChildren().get(1);
    assertEquals("SiteMiddleCenterBody", center.getTemplate());
    assertEquals(3, center.getChildren().size());
    assertTrue(center.getChildren().get(0).getChildren().isEmpty());
    assertEquals("PageBody", center.getChildren().get(1).getTemplate());
    assertTrue(center.getChildren().get(2).getChildren().isEmpty());
    // the added bottom banner is created
    LayoutModel writtenBottom = middle.getChildren().get(2);
    assertNull(writtenBottom.getStorageId());
    assertEquals("layout-banner-bottom-section", writtenBottom.getCssClass());
    // A new bottom banner gets height 57 and the bottom-section class.
    assertEquals("57", writtenBottom.getHeight());
    assertEquals(1, writtenBottom.getChildren().size());
    assertEquals("BannerCell", writtenBottom.getChildren().get(0).getTemplate());

    // a kept application stays persistent once saved
    Container saved = result.toSite().getPortalLayout();
    Application kept = (Application) ((Container) ((Container) saved.getChildren().get(0)).getChildren().get(0))
                                                                                                           .getChildren()
                                                                                                           .get(0);
    // toSite turns the model back into portal objects, and the kept window 1 still has a
    // PersistentApplicationState.
    assertTrue(kept.getState() instanceof PersistentApplicationState);
  }

  // A kept sidebar window keeps its stored height when the call sends no styling for it.
  @Test
  public void aSidebarApplicationKeepsTheHeightTheSiteEditorGaveIt() throws Exception {
    PortalConfig site = storedSite();
    Container outerLeft = findContainer(site.getPortalLayout(), "SidebarCell", 0);
    ((Application) outerLeft.getChildren().get(0)).setHeight("300px");

    SiteContainerDescription leftDescription = new SiteContainerDescription(
                                                                            outerLeft.getStorageId(),
                                                                            null,
                                                                            null,
                                                                            List.of(new ApplicationDescription("1",
                                                                                                               null,
                                                                                                               null,
                                                                                                               null,
                                                                                                               null,
                                                                                                               null,
                                                                                                               null,
                                                                                                               false,
                                                                                                               null)));

    LayoutModel result = descriptionService.toSiteLayout(new SiteLayoutUpdate(leftDescription, null, null, null),
                                                         site,
                                                         false,
                                                         "john",
                                                         Locale.ENGLISH);
    assertEquals("300px",
                 result.getChildren().get(0).getChildren().get(0).getChildren().get(0).getHeight());
  }

  // A right sidebar sent without id and with full height false is created as a new inner sidebar;
  // the left sidebar is not sent, which leaves the outer left slot empty.
  @Test
  public void innerSidebarsSitBetweenTheBanners() throws Exception {
    PortalConfig site = storedSite();
    SiteContainerDescription rightDescription = new SiteContainerDescription(
                                                                             null,
                                                                             new SiteContainerOptions(null, null, false, null, false),
                                                                             null,
                                                                             null);
    LayoutModel result = descriptionService.toSiteLayout(new SiteLayoutUpdate(null, rightDescription, null, null),
                                                         site,
                                                         false,
                                                         "john",
                                                         Locale.ENGLISH);
    assertTrue(result.getChildren().get(0).getChildren().isEmpty());
    assertTrue(result.getChildren().get(2).getChildren().isEmpty());

    LayoutModel middleBanner = result.getChildren().get(1);
    assertEquals(1, middleBanner.getChildren().size());
    LayoutModel middle = middleBanner.getChildren().get(0);
    LayoutModel newRightSidebar = middle.getChildren().get(2);
    assertEquals(1, newRightSidebar.getChildren().size());
    LayoutModel newInnerRightContainer = newRightSidebar.getChildren().get(0);
    // A new sidebar gets width 310 and no storage id.
    assertEquals("310", newInnerRightContainer.getWidth());
    assertNull(newInnerRightContainer.getStorageId());
  }

  // When the draft is built from the live layout, fourth argument true, kept containers and
  // windows become copies without ids, and each window's preferences are expanded into a transient
  // state.
  @Test
  public void keptWindowsBecomeCopiesWithTheirPreferencesWhenTheDraftIsBuiltFromTheLiveLayout() throws Exception {
    PortalConfig site = storedSite();
    Container outerLeft = findContainer(site.getPortalLayout(), "SidebarCell", 0);
    // The stubbed expansion sets a transient social/Menu state holding one preference on the
    // window it receives.
    doAnswer(invocation -> {
      Application application = invocation.getArgument(0);
      TransientApplicationState state = new TransientApplicationState("social/Menu");
      Portlet content = new Portlet();
      content.setValue("key", "value");
      state.setContentState(content);
      application.setState(state);
      return null;
    }).when(portletInstanceService).expandPortletPreferences(any(), any());

    SiteContainerDescription leftDescription = new SiteContainerDescription(
                                                                            outerLeft.getStorageId(),
                                                                            null,
                                                                            null,
                                                                            List.of(new ApplicationDescription("1",
                                                                                                               null,
                                                                                                               null,
                                                                                                               null,
                                                                                                               null,
                                                                                                               null,
                                                                                                               null,
                                                                                                               false,
                                                                                                               null)));

    LayoutModel result = descriptionService.toSiteLayout(new SiteLayoutUpdate(leftDescription, null, null, null),
                                                         site,
                                                         true,
                                                         "john",
                                                         Locale.ENGLISH);
    // Every expansion was asked for a draft copy, not an export.
    assertCopiedForADraft();

    LayoutModel cell = result.getChildren().get(0).getChildren().get(0);
    // Copies lose their ids: both the cell and the window have none.
    assertNull(cell.getStorageId());
    LayoutModel copiedApplication = cell.getChildren().get(0);
    assertNull(copiedApplication.getStorageId());
    assertEquals("social/Menu", copiedApplication.getContentId());
    assertEquals("value", copiedApplication.getPreferences().get(0).getValue());

    Container savedLayout = result.toSite().getPortalLayout();
    Application writtenApplication = (Application) ((Container) ((Container) savedLayout.getChildren().get(0))
                                                                                                              .getChildren()
                                                                                                              .get(0))
                                                                                                                      .getChildren()
                                                                                                                      .get(0);
    // Once saved, the copy holds the transient state set by the expansion.
    assertTrue(writtenApplication.getState() instanceof TransientApplicationState);
    assertEquals("social/Menu", ((TransientApplicationState) writtenApplication.getState()).getContentId());
  }

  // Hidden site elements stay in their stored place, and an update that would drop or move them is
  // refused.
  @Test
  public void hiddenElementsStayInPlaceOrRefuseTheCall() throws Exception {
    PortalConfig site = storedSite();
    Container topBanner = findContainer(site.getPortalLayout(), "Banner", 0);
    // Window 2 in the top banner's first column is hidden.
    Application hiddenApplication = (Application) ((Container) topBanner.getChildren().get(0)).getChildren().get(0);
    when(aclService.hasAccessPermission(hiddenApplication, "john")).thenReturn(false);
    instance(10, "content/NewsListView", "News");

    // The hidden application stays in its stored column, the new one is added to the second column.
    String storedFirstColumn = ((Container) topBanner.getChildren().get(0)).getStorageId();
    String storedSecondColumn = ((Container) topBanner.getChildren().get(1)).getStorageId();
    // Both columns kept: the first sent empty, the second with a new window.
    SiteContainerDescription keptBanner = banner(topBanner.getStorageId(),
                                                 null,
                                                 null,
                                                 column(storedFirstColumn, null),
                                                 column(storedSecondColumn,
                                                        null,
                                                        new ApplicationDescription(null,
                                                                                   null,
                                                                                   10L,
                                                                                   null,
                                                                                   null,
                                                                                   null,
                                                                                   null,
                                                                                   false,
                                                                                   null)));
    LayoutModel result = descriptionService.toSiteLayout(new SiteLayoutUpdate(null, null, List.of(keptBanner), null),
                                                         site,
                                                         false,
                                                         "john",
                                                         Locale.ENGLISH);
    List<LayoutModel> rebuiltColumns = result.getChildren().get(1).getChildren().get(0).getChildren();
    // Window 2 is still in the first column although it was not sent.
    assertEquals(List.of("2"), rebuiltColumns.get(0).getChildren().stream().map(LayoutModel::getStorageId).toList());
    assertEquals("content/NewsListView", rebuiltColumns.get(1).getChildren().get(0).getContentId());

    // Leaving out the column that holds the hidden application is refused.
    SiteContainerDescription strippedBanner = banner(topBanner.getStorageId(),
                                                     null,
                                                     null,
                                                     column(storedSecondColumn, null));
    // Leaving out the first column, which holds window 2, is refused with the plain site message.
    IllegalAccessException strippedRefusal = assertThrows(IllegalAccessException.class,
                                                          () -> descriptionService
                                                                                  .toSiteLayout(new SiteLayoutUpdate(null,
                                                                                                                     null,
                                                                                                                     List.of(strippedBanner),
                                                                                                                     null),
                                                                                                site,
                                                                                                false,
                                                                                                "john",
                                                                                                Locale.ENGLISH));
    assertEquals("not allowed: site layout holds elements you cannot see; adjust it with move_layout_application, set_layout_styles and set_layout_visibility",
                 strippedRefusal.getMessage());

    // Sending no top bar at all is refused too.
    IllegalAccessException missingRefusal = assertThrows(IllegalAccessException.class,
                                                         () -> descriptionService
                                                                                 .toSiteLayout(new SiteLayoutUpdate(null,
                                                                                                                    null,
                                                                                                                    null,
                                                                                                                    null),
                                                                                               site,
                                                                                               false,
                                                                                               "john",
                                                                                               Locale.ENGLISH));
    assertEquals("not allowed: site layout holds elements you cannot see; adjust it with move_layout_application, set_layout_styles and set_layout_visibility",
                 missingRefusal.getMessage());

    // Replacing the banner with a new one is refused as well.
    SiteContainerDescription freshBanner = banner(null, null, null, column(null, null));
    // A new banner replacing the stored one would drop window 2 as well.
    IllegalAccessException freshRefusal = assertThrows(IllegalAccessException.class,
                                                       () -> descriptionService
                                                                               .toSiteLayout(new SiteLayoutUpdate(null,
                                                                                                                  null,
                                                                                                                  List.of(freshBanner),
                                                                                                                  null),
                                                                                             site,
                                                                                             false,
                                                                                             "john",
                                                                                             Locale.ENGLISH));
    assertEquals("not allowed: site layout holds elements you cannot see; adjust it with move_layout_application, set_layout_styles and set_layout_visibility",
                 freshRefusal.getMessage());

    // Naming the hidden application to move it reports it as missing.
    SiteContainerDescription movedHidden = banner(topBanner.getStorageId(),
                                                  null,
                                                  null,
                                                  column(storedFirstColumn, null),
                                                  column(storedSecondColumn,
                                                         null,
                                                         new ApplicationDescription("2", null, null, null, null, null, null, null, null)));
    // Naming hidden window 2 reads as a missing application, as it does on pages.
    ObjectNotFoundException movedHiddenRefusal = assertThrows(ObjectNotFoundException.class,
                                                              () -> descriptionService
                                                                                      .toSiteLayout(new SiteLayoutUpdate(null,
                                                                                                                         null,
                                                                                                                         List.of(movedHidden),
                                                                                                                         null),
                                                                                                    site,
                                                                                                    false,
                                                                                                    "john",
                                                                                                    Locale.ENGLISH));
    assertEquals("does not exist: application", movedHiddenRefusal.getMessage());

    // A hidden column of the banner refuses the call as well.
    PortalConfig siteWithHiddenContainer = storedSite();
    // The second column of the top banner hidden as a container makes the previously accepted
    // update refused.
    Container hiddenColumn = findContainer(siteWithHiddenContainer.getPortalLayout(), "BannerCell", 1);
    when(aclService.hasAccessPermission(hiddenColumn, "john")).thenReturn(false);
    IllegalAccessException safetyNetRefusal = assertThrows(IllegalAccessException.class,
                                                           () -> descriptionService
                                                                                   .toSiteLayout(new SiteLayoutUpdate(null,
                                                                                                                      null,
                                                                                                                      List.of(keptBanner),
                                                                                                                      null),
                                                                                                 siteWithHiddenContainer,
                                                                                                 false,
                                                                                                 "john",
                                                                                                 Locale.ENGLISH));
    assertEquals("not allowed: site layout holds elements you cannot see; adjust it with move_layout_application, set_layout_styles and set_layout_visibility",
                 safetyNetRefusal.getMessage());
  }

  // A kept container sent without options or styling keeps its stored height, classes, colours and
  // window styling; options and blocks that are sent replace only what they cover.
  @Test
  public void aKeptContainerKeepsWhatTheCallLeavesNull() throws Exception {
    PortalConfig site = storedSite();
    Container topBanner = findContainer(site.getPortalLayout(), "Banner", 0);
    topBanner.setHeight("auto");
    topBanner.setCssClass("layout-banner-top-section layout-sticky-section hidden-sm-and-down");
    ModelStyle bannerStyle = new ModelStyle();
    bannerStyle.setBackgroundColor("#111111@#222222");
    bannerStyle.setTextTitleColor("#333333");
    topBanner.setCssStyle(bannerStyle);

    Container outerLeft = findContainer(site.getPortalLayout(), "SidebarCell", 0);
    Container leftSidebar = findContainer(site.getPortalLayout(), "Sidebar", 0);
    leftSidebar.setCssClass("layout-sticky-section");
    outerLeft.setWidth("250");

    Application kept = (Application) outerLeft.getChildren().get(0);
    ModelStyle applicationStyle = new ModelStyle();
    applicationStyle.setBorderColor("#444444");
    kept.setCssStyle(applicationStyle);
    kept.setCssClass("hidden-md-and-up");
    // storedColumns resends the banner's columns by id with no width and no windows.
    SiteContainerDescription topDescription = banner(topBanner.getStorageId(), null, null, storedColumns(topBanner));
    SiteContainerDescription leftDescription = new SiteContainerDescription(outerLeft.getStorageId(),
                                                                            null,
                                                                            null,
                                                                            List.of(new ApplicationDescription("1", null, null, null, null, null, null, null, null)));
    // build is toSiteLayout for a live, non-draft update.
    LayoutModel result = build(site, leftDescription, List.of(topDescription), null);

    // No options and no styling in the call -> the stored ones are kept.
    LayoutModel rebuiltTop = result.getChildren().get(1).getChildren().get(0);
    assertEquals("auto", rebuiltTop.getHeight());
    // Compared as sets because the class order is not asserted.
    assertEquals(Set.of("layout-banner-top-section", "layout-sticky-section", "hidden-sm-and-down"),
                 Set.of(rebuiltTop.getCssClass().split(" ")));
    // Stored colours, the scroll colour included, stay when no styling is sent.
    assertEquals("#111111@#222222", rebuiltTop.getBackgroundColor());
    assertEquals("#333333", rebuiltTop.getTextTitleColor());
    LayoutModel rebuiltLeft = result.getChildren().get(0);
    assertEquals("layout-sticky-section", rebuiltLeft.getCssClass());
    assertEquals("250", rebuiltLeft.getChildren().get(0).getWidth());
    LayoutModel keptApplication = rebuiltLeft.getChildren().get(0).getChildren().get(0);
    assertEquals("#444444", keptApplication.getBorderColor());
    assertEquals("hidden-md-and-up", keptApplication.getCssClass());

    // Options sent with sticky off and both display modes -> only the section class stays,
    // and the background keeps its first colour only.
    SiteContainerDescription unstickyBanner = banner(topBanner.getStorageId(),
                                                   new SiteContainerOptions(null, null, false, DisplayMode.BOTH, null),
                                                   null,
                                                   storedColumns(topBanner));
    // Sticky false with BOTH removes the sticky and hidden tokens, and the scroll colour after @
    // is removed too.
    LayoutModel unstuckResult = build(site, null, List.of(unstickyBanner), null);
    LayoutModel unstuck = unstuckResult.getChildren().get(1).getChildren().get(0);
    assertEquals("layout-banner-top-section", unstuck.getCssClass());
    assertEquals("#111111", unstuck.getBackgroundColor());

    // Blocks left null stay intact.
    bannerStyle.setBackgroundImage("/portal/rest/v1/social/attachments/containerBackground/site_5_1/7");
    bannerStyle.setBackgroundSize("cover");
    topBanner.setCssClass("layout-banner-top-section layout-bg-margin-top-4");
    // Only a background block is sent: its colour replaces the stored one, while the stored image,
    // size, margin token and title colour stay.
    SiteContainerDescription recolouredBanner = banner(topBanner.getStorageId(),
                                                       null,
                                                       new StylingDescription(null,
                                                                              null,
                                                                              null,
                                                                              new BackgroundBlock(true, null, "#777777", null, null, null, null, null, null, null),
                                                                              null,
                                                                              null),
                                                       storedColumns(topBanner));
    result = build(site, null, List.of(recolouredBanner), null);
    rebuiltTop = result.getChildren().get(1).getChildren().get(0);
    assertEquals("#777777", rebuiltTop.getBackgroundColor());
    assertEquals("/portal/rest/v1/social/attachments/containerBackground/site_5_1/7", rebuiltTop.getBackgroundImage());
    assertEquals("cover", rebuiltTop.getBackgroundSize());
    assertEquals(Set.of("layout-banner-top-section", "layout-bg-margin-top-4"),
                 Set.of(rebuiltTop.getCssClass().split(" ")));
    assertEquals("#333333", rebuiltTop.getTextTitleColor());
  }

  // Stored style values of a kept window that the call does not style are copied as they are:
  // margin-top 99 and the title padding come back unchanged.
  @Test
  public void aKeptElementTheCallDoesNotStyleIsNeitherRewrittenNorRevalidated() throws Exception {
    PortalConfig site = storedSite();
    Container outerLeft = findContainer(site.getPortalLayout(), "SidebarCell", 0);
    Application application = (Application) outerLeft.getChildren().get(0);

    // The call doesn't style this element: its stored style must stay as it is.
    ModelStyle applicationStyle = new ModelStyle();
    applicationStyle.setBackgroundImage("/portal/rest/v1/social/attachments/containerBackground/site_5_1/7");
    applicationStyle.setMarginTop(99);
    applicationStyle.setTextTitleBackgroundPadding("8px 8px 8px 8px");
    application.setCssStyle(applicationStyle);

    SiteContainerDescription leftDescription = new SiteContainerDescription(outerLeft.getStorageId(),
                                                                            null,
                                                                            null,
                                                                            List.of(new ApplicationDescription("1", null, null, null, null, null, null, null, null)));
    LayoutModel result = build(site, leftDescription, null, null);
    LayoutModel rebuilt = result.getChildren().get(0).getChildren().get(0).getChildren().get(0);
    // No colour was stored and none is added.
    assertNull(rebuilt.getBackgroundColor());
    assertEquals("/portal/rest/v1/social/attachments/containerBackground/site_5_1/7", rebuilt.getBackgroundImage());
    assertEquals(99, rebuilt.getMarginTop());
    assertEquals("8px 8px 8px 8px", rebuilt.getTextTitleBackgroundPadding());
  }

  // An inner sidebar sent back by id in the right slot stays inner, between the banners.
  @Test
  public void aKeptInnerSidebarStaysInItsSlot() throws Exception {
    PortalConfig site = storedSite();
    Container innerRight = findContainer(site.getPortalLayout(), "SidebarCell", 1);
    SiteContainerDescription rightDescription = new SiteContainerDescription(innerRight.getStorageId(), null, null, null);
    LayoutModel result = build(site, null, null, null, rightDescription);

    // The outer right slot stays empty and the inner sidebar stays between the banners.
    assertTrue(result.getChildren().get(2).getChildren().isEmpty());
    // Middle body, then center body, then its third child, the inner right Sidebar.
    LayoutModel keptInnerRight = result.getChildren().get(1).getChildren().get(0).getChildren().get(2);
    assertEquals(innerRight.getStorageId(), keptInnerRight.getChildren().get(0).getStorageId());
  }

  // Moving the outer left cell to the right slot with full height false puts it in the inner right
  // Sidebar, and its sticky class goes with it.
  @Test
  public void aStickySidebarMovedBetweenTheSlotsStaysSticky() throws Exception {
    PortalConfig site = storedSite();
    Container outerLeft = findContainer(site.getPortalLayout(), "SidebarCell", 0);
    Container leftSidebar = findContainer(site.getPortalLayout(), "Sidebar", 0);
    leftSidebar.setCssClass("layout-sticky-section");

    SiteContainerDescription rightDescription = new SiteContainerDescription(outerLeft.getStorageId(),
                                                                             new SiteContainerOptions(null, null, null, null, false),
                                                                             null,
                                                                             List.of(new ApplicationDescription("1",
                                                                                                                null,
                                                                                                                null,
                                                                                                                null,
                                                                                                                null,
                                                                                                                null,
                                                                                                                null,
                                                                                                                null,
                                                                                                                null)));
    LayoutModel result = build(site, rightDescription, null, null);

    assertTrue(result.getChildren().get(0).getChildren().isEmpty());
    // The emptied outer left Sidebar loses its sticky class.
    assertNull(result.getChildren().get(0).getCssClass());
    LayoutModel movedSidebar = result.getChildren().get(1).getChildren().get(0).getChildren().get(0);
    assertEquals("layout-sticky-section", movedSidebar.getCssClass());
    assertEquals(outerLeft.getStorageId(), movedSidebar.getChildren().get(0).getStorageId());
  }

  // A style block sent with a null enabled flag is applied as if it were on.
  @Test
  public void aBlockSentWithoutItsFlagIsOn() throws Exception {
    PortalConfig site = storedSite();
    Container topBanner = findContainer(site.getPortalLayout(), "Banner", 0);
    ModelStyle bannerStyle = new ModelStyle();
    bannerStyle.setBackgroundColor("#111111");
    bannerStyle.setBackgroundImage("/portal/rest/v1/social/attachments/containerBackground/site_5_1/7");
    topBanner.setCssStyle(bannerStyle);

    // A background block sent without its flag is applied, the stored image stays.
    SiteContainerDescription banner = banner(topBanner.getStorageId(), null,
                                             new StylingDescription(null,
                                                                    null,
                                                                    null,
                                                                    new BackgroundBlock(null, null, "#777777", null, null, null, null, null, null, null),
                                                                    null,
                                                                    null),
                                             storedColumns(topBanner));
    // The sent colour replaces the stored one, and the image the block does not mention stays.
    LayoutModel rebuilt = build(site, null, List.of(banner), null).getChildren().get(1).getChildren().get(0);
    assertEquals("#777777", rebuilt.getBackgroundColor());
    assertEquals("/portal/rest/v1/social/attachments/containerBackground/site_5_1/7", rebuilt.getBackgroundImage());
  }

  // Only a top bar may be sticky or carry a scroll colour; a stored bottom bar with either is
  // cleaned on write unless the call asks for something new.
  @Test
  public void onlyATopbarCanBeSticky() throws Exception {
    PortalConfig site = storedSite();
    // A sticky bottom bar is refused.
    SiteContainerDescription stickyBottom = banner(null, new SiteContainerOptions(null, null, true, null, null),
                                                   null, column(null, null));
    // refused requires an IllegalArgumentException and returns its message.
    assertEquals("value is not accepted for options.sticky",
                 refused(() -> build(site, null, null, List.of(stickyBottom))));

    // The same bar sent as a top bar becomes sticky.
    LayoutModel rebuiltTop = build(site, null, List.of(stickyBottom), null)
                                                                           .getChildren().get(1)
                                                                           .getChildren().get(0);
    assertEquals(Set.of("layout-banner-top-section", "layout-sticky-section"),
                 Set.of(rebuiltTop.getCssClass().split(" ")));

    // A stored bottom bar loses its sticky class and its scroll colour,
    // whether the options are repeated or absent.
    Container storedBottom = findContainer(site.getPortalLayout(), "Banner", 1);
    // Banner 1 is the bottom banner, given a sticky class and a scroll colour in storage.
    storedBottom.setCssClass("layout-banner-bottom-section layout-sticky-section");
    ModelStyle bottomStyle = new ModelStyle();
    bottomStyle.setBackgroundColor("#111111@#222222");
    storedBottom.setCssStyle(bottomStyle);
    // Echoing the stored sticky flag and scroll colour is accepted, but both are dropped.
    SiteContainerDescription echoedBottom = banner(storedBottom.getStorageId(),
                                                   new SiteContainerOptions(null, null, true, null, null),
                                                   new StylingDescription(null,
                                                                          null,
                                                                          null,
                                                                          new BackgroundBlock(true, null, "#111111", null, null, null, null, "#222222", null, null),
                                                                          null,
                                                                          null),
                                                   column(null, null));
    LayoutModel rebuiltBottom = build(site, null, null, List.of(echoedBottom))
                                                                              .getChildren().get(1)
                                                                              .getChildren().get(1);
    assertEquals("layout-banner-bottom-section", rebuiltBottom.getCssClass());
    assertEquals("#111111", rebuiltBottom.getBackgroundColor());

    // Without options or styling the same cleanup happens.
    SiteContainerDescription plainBottom = banner(storedBottom.getStorageId(), null, null, column(null, null));
    rebuiltBottom = build(site, null, null, List.of(plainBottom))
                                                                 .getChildren().get(1)
                                                                 .getChildren().get(1);
    assertEquals("layout-banner-bottom-section", rebuiltBottom.getCssClass());
    assertEquals("#111111", rebuiltBottom.getBackgroundColor());

    // A new scroll colour on a bottom bar is refused.
    SiteContainerDescription fixedBottom = banner(storedBottom.getStorageId(),
                                                  null,
                                                  new StylingDescription(null,
                                                                         null,
                                                                         null,
                                                                         new BackgroundBlock(true, null, "#111111", null, null, null, null, "#333333", null, null),
                                                                         null,
                                                                         null),
                                                  column(null, null));
    // A scroll colour that differs from the stored one is refused on bottom bars.
    assertEquals("value is not accepted for styling.background.scroll_color",
                 refused(() -> build(site, null, null, List.of(fixedBottom))));
  }

  // Column lists of top and bottom bars are checked in full before any window is resolved: count,
  // nulls, width bounds, one window per new column and column ids.
  @Test
  public void columnsOfATopbarOrABottomBarAreCheckedBeforeAnyWrite() throws Exception {
    PortalConfig site = storedSite();
    instance(10, "content/NewsListView", "News");
    Container topBanner = findContainer(site.getPortalLayout(), "Banner", 0);
    Container bottomBanner = findContainer(site.getPortalLayout(), "Banner", 1);
    // The bottom banner gets one stored column.
    children(bottomBanner, container("BannerCell", null));
    String topColumnId = topBanner.getChildren().get(0).getStorageId();
    String bottomColumnId = bottomBanner.getChildren().get(0).getStorageId();
    String sidebarCellId = findContainer(site.getPortalLayout(), "SidebarCell", 0).getStorageId();

    ApplicationDescription news = new ApplicationDescription(null, null, 10L, null, null, null, null, false, null);
    // A top bar sent with applications instead of columns is refused on applications.
    assertEquals("value is not accepted for applications",
                 refused(() -> build(site, null, List.of(new SiteContainerDescription(null, null, null, List.of(news))), null)));

    // Five-argument form with a null column list; a banner without columns is refused.
    SiteContainerDescription noColumns = new SiteContainerDescription(null, null, null, null, null);
    assertEquals("value is not accepted for columns",
                 refused(() -> build(site, null, List.of(noColumns), null)));
    assertEquals("value is not accepted for columns",
                 refused(() -> build(site, null, null, List.of(banner(null, null, null)))));

    // 65 columns is one more than the 64 accepted further down.
    SiteColumnDescription[] sixtyFive = nCopies(65, column(null, null)).toArray(SiteColumnDescription[]::new);
    assertEquals("value is not accepted for columns",
                 refused(() -> build(site, null, List.of(banner(null, null, null, sixtyFive)), null)));

    // asList accepts the null element that List.of would reject.
    SiteContainerDescription nullColumn = new SiteContainerDescription(null, null, null, null,
      asList(column(null, null), null));
    assertEquals("value is not accepted for columns",
                 refused(() -> build(site, null, List.of(nullColumn), null)));

    // Two fixed 200 columns and a single fixed column are refused, as are 49 and 1001, outside 50
    // to 1000; each accepted case below keeps one column without width.
    assertEquals("value is not accepted for columns.width",
                 refused(() -> build(site, null,
                                     List.of(banner(null, null, null, column(null, 200), column(null, 200))), null)));
    assertEquals("value is not accepted for columns.width",
                 refused(() -> build(site, null, List.of(banner(null, null, null, column(null, 200))), null)));
    assertEquals("value is not accepted for columns.width",
                 refused(() -> build(site, null,
                                     List.of(banner(null, null, null, column(null, 49), column(null, null))), null)));
    assertEquals("value is not accepted for columns.width",
                 refused(() -> build(site, null,
                                     List.of(banner(null, null, null, column(null, 1001), column(null, null))), null)));

    // A new column may hold one window at most, so two news windows are refused.
    assertEquals("value is not accepted for columns.applications",
                 refused(() -> build(site, null, List.of(banner(null, null, null, column(null, null, news, news))), null)));

    // An unknown column id in a kept banner is reported missing.
    assertEquals("does not exist: column", assertThrows(ObjectNotFoundException.class,
                                                        () -> build(site, null,
                                                                    List.of(banner(topBanner.getStorageId(), null, null,
                                                                                   column("nope", null))), null)).getMessage());

    // A column id is refused when it belongs to the other banner, is sent in a new banner, is a
    // sidebar cell, or is sent twice.
    assertEquals("value is not accepted for columns.column_id",
                 refused(() -> build(site, null,
                                     List.of(banner(topBanner.getStorageId(), null, null,
                                                    column(bottomColumnId, null))), null)));
    assertEquals("value is not accepted for columns.column_id",
                 refused(() -> build(site, null,
                                     List.of(banner(null, null, null, column(topColumnId, null))), null)));
    assertEquals("value is not accepted for columns.column_id",
                 refused(() -> build(site, null,
                                     List.of(banner(topBanner.getStorageId(), null, null,
                                                    column(sidebarCellId, null))), null)));
    assertEquals("value is not accepted for columns.column_id",
                 refused(() -> build(site, null,
                                     List.of(banner(topBanner.getStorageId(), null, null,
                                                    column(topColumnId, null), column(topColumnId, null))), null)));

    // None of these refusals reached a catalog lookup.
    verify(portletInstanceService, never()).getPortletInstance(anyLong(), any(), any(), anyBoolean());

    // 64 columns, the upper limit, are written.
    SiteColumnDescription[] sixtyFour = nCopies(64, column(null, null)).toArray(SiteColumnDescription[]::new);
    LayoutModel widest = build(site, null, List.of(banner(null, null, null, sixtyFour)), null).getChildren()
            .get(1).getChildren().get(0);
    assertEquals(64, widest.getChildren().size());

    // The bounds 50 and 1000 are accepted, with a third flexible column.
    LayoutModel bounds = build(site, null,
                               List.of(banner(null, null, null,
                                              column(null, 50), column(null, 1000), column(null, null))), null)
            .getChildren().get(1).getChildren().get(0);
    assertEquals(List.of("50", "1000"), bounds.getChildren().subList(0, 2).stream().map(LayoutModel::getWidth).toList());
  }

  // Kept columns are written in the order sent and keep their classes; a stored column left out is
  // removed, and a window sent elsewhere moves with it.
  @Test
  public void keptColumnsAreWrittenInTheOrderGivenAndALeftOutColumnIsRemoved() throws Exception {
    PortalConfig site = storedSite();
    Container topBanner = findContainer(site.getPortalLayout(), "Banner", 0);
    Container firstColumn = (Container) topBanner.getChildren().get(0);
    Container secondColumn = (Container) topBanner.getChildren().get(1);
    // Stored widths 300 and 200, and a third column holding window 6.
    firstColumn.setWidth("300");
    secondColumn.setWidth("200");
    Container thirdColumn = container("BannerCell", null);
    children(thirdColumn, application("6", null, null));
    children(topBanner, firstColumn, secondColumn, thirdColumn);

    // An editor-set class, to check that it survives the rebuild
    firstColumn.setCssClass("hidden-sm-and-down");

    ApplicationDescription two = new ApplicationDescription("2", null, null, null, null, null, null, null, null);
    // Third column first, with width 120 and no windows, then the first column with window 2 and
    // no width.
    SiteContainerDescription top = banner(topBanner.getStorageId(), null, null,
                                          column(thirdColumn.getStorageId(), 120),
                                          column(firstColumn.getStorageId(), null, two));
    LayoutModel writtenTop = build(site, null, List.of(top), null).getChildren().get(1).getChildren().get(0);
    assertEquals(List.of(thirdColumn.getStorageId(), firstColumn.getStorageId()),
                 writtenTop.getChildren().stream().map(LayoutModel::getStorageId).toList());
    assertEquals("120", writtenTop.getChildren().get(0).getWidth());
    // Window 6 is not sent, so the third column is written empty.
    assertTrue(writtenTop.getChildren().get(0).getChildren().isEmpty());
    // Width null clears the stored 300.
    assertNull(writtenTop.getChildren().get(1).getWidth());
    assertEquals("hidden-sm-and-down", writtenTop.getChildren().get(1).getCssClass());
    assertEquals(List.of("2"),
                 writtenTop.getChildren().get(1).getChildren().stream().map(LayoutModel::getStorageId).toList());

    // Sending window 2 into the third column, or into a new column, is refused on applications.
    assertEquals("value is not accepted for columns.applications",
                 refused(() -> build(site, null,
                                     List.of(banner(topBanner.getStorageId(), null, null,
                                                    column(thirdColumn.getStorageId(), 120, two),
                                                    column(firstColumn.getStorageId(), null))), null)));
    assertEquals("value is not accepted for columns.applications",
                 refused(() -> build(site, null,
                                     List.of(banner(topBanner.getStorageId(), null, null,
                                                    column(null, null, two))), null)));

    // A moved application is kept where the left sidebar wants it
    Container outerLeftCell = findContainer(site.getPortalLayout(), "SidebarCell", 0);
    // Window 2 sent in the left sidebar moves there, and the top bar's first column keeps its
    // class but is written empty.
    SiteContainerDescription left = new SiteContainerDescription(outerLeftCell.getStorageId(), null, null, List.of(two));
    LayoutModel movedToSidebar = build(site, left,
                                       List.of(banner(topBanner.getStorageId(), null, null,
                                                      column(firstColumn.getStorageId(), null))), null);
    assertEquals(List.of("2"), movedToSidebar.getChildren().get(0).getChildren().get(0)
            .getChildren().stream().map(LayoutModel::getStorageId).toList());
    LayoutModel leftColumn = movedToSidebar.getChildren().get(1).getChildren().get(0).getChildren().get(0);
    assertEquals(firstColumn.getStorageId(), leftColumn.getStorageId());
    assertEquals("hidden-sm-and-down", leftColumn.getCssClass());
    assertTrue(leftColumn.getChildren().isEmpty());

    // The left sidebar list emptied out: the moved application comes back into the topbar
    SiteContainerDescription emptyLeft = new SiteContainerDescription(outerLeftCell.getStorageId(), null, null, List.of());
    // Window 1 leaves the emptied left sidebar and is placed alone in a new top-bar column.
    ApplicationDescription one = new ApplicationDescription("1", null, null, null, null, null, null, null, null);
    LayoutModel movedFromSidebar = build(site, emptyLeft,
                                         List.of(banner(topBanner.getStorageId(), null, null,
                                                        column(firstColumn.getStorageId(), null, two),
                                                        column(null, null, one))), null);
    assertEquals(List.of("1"), movedFromSidebar.getChildren().get(1).getChildren().get(0)
            .getChildren().get(1).getChildren().stream().map(LayoutModel::getStorageId).toList());
  }

  // A column width of fit-content reads as fitContent TRUE with no width, and fitContent TRUE is
  // written back as that width.
  @Test
  public void aColumnTakingTheWidthOfItsApplicationIsReadAndWrittenAsFitContent() throws Exception {
    PortalConfig site = storedSite();
    Container topBanner = findContainer(site.getPortalLayout(), "Banner", 0);
    Container firstColumn = (Container) topBanner.getChildren().get(0);
    Container secondColumn = (Container) topBanner.getChildren().get(1);
    firstColumn.setWidth("fit-content"); // the column takes its width from the application it holds

    SiteDescription read = descriptionService.toSiteDescription(describedPortalSite(), site.getPortalLayout(), "Test",
                                                                null, true);
    SiteColumnDescription readColumn = read.topbars().get(0).columns().get(0);
    assertEquals(TRUE, readColumn.fitContent());
    assertNull(readColumn.width());
    assertNull(read.topbars().get(0).columns().get(1).fitContent());

    // "fitContent": true is written as the width "fit-content"
    LayoutModel kept = build(site, null,
                             List.of(banner(topBanner.getStorageId(), null, null,
                                            readColumn, column(secondColumn.getStorageId(), null))), null)
            .getChildren().get(1).getChildren().get(0);
    // Sending the read column back keeps fit-content.
    assertEquals("fit-content", kept.getChildren().get(0).getWidth());

    LayoutModel shared = build(site, null,
                               List.of(banner(topBanner.getStorageId(), null, null,
                                              column(firstColumn.getStorageId(), null), column(secondColumn.getStorageId(), null))),
                               null).getChildren().get(1).getChildren().get(0);
    // Sending the column by id without fitContent clears it.
    assertNull(shared.getChildren().get(0).getWidth());

    // Four-argument column: id, width, fitContent and windows.
    SiteColumnDescription lastFitting = new SiteColumnDescription(null, null, true, List.of());
    LayoutModel added = build(site, null,
                              List.of(banner(null, null, null, column(null, 200), lastFitting)), null)
            .getChildren().get(1).getChildren().get(0);
    // A new fitting column beside a 200 column is written as 200 and fit-content.
    assertEquals(List.of("200", "fit-content"), added.getChildren().stream().map(LayoutModel::getWidth).toList());

    // fitContent together with a width is refused.
    assertEquals("value is not accepted for columns.fit_content",
                 refused(() -> build(site, null,
                                     List.of(banner(null, null, null, new SiteColumnDescription(null, 200, true, List.of()),
                                                    column(null, null))), null)));
  }

  // Column alignment is read from application-align tokens, START when none is present, and
  // written back by replacing only those tokens.
  @Test
  public void aColumnAlignmentIsReadFromTheEditorsTokensAndWrittenAsTheEditorDoes() throws Exception {
    PortalConfig site = storedSite();
    Container topBanner = findContainer(site.getPortalLayout(), "Banner", 0);
    Container centered = (Container) topBanner.getChildren().get(0);
    Container plain = (Container) topBanner.getChildren().get(1);

    // A spacing class, and the alignment tokens
    centered.setCssClass("ms-5 application-align-v-center application-align-h-center");

    SiteContainerDescription read = descriptionService.toSiteDescription(describedPortalSite(), site.getPortalLayout(),
                                                                         "Test", null, true).topbars().get(0);
    assertEquals(Alignment.CENTER, read.columns().get(0).hAlign());
    assertEquals(Alignment.CENTER, read.columns().get(0).vAlign());
    // No alignment token, the column reads as the default one
    assertEquals(Alignment.START, read.columns().get(1).hAlign());
    assertEquals(Alignment.START, read.columns().get(1).vAlign());

    // Six-argument column: id, width, fitContent, horizontal and vertical alignment, windows.
    SiteColumnDescription toEnd = new SiteColumnDescription(centered.getStorageId(), null, null, Alignment.END,
                                                            null, List.of());
    SiteColumnDescription untouched = column(plain.getStorageId(), null);
    SiteColumnDescription added = new SiteColumnDescription(null, null, null, Alignment.CENTER, Alignment.END,
                                                            List.of());
    SiteColumnDescription left = new SiteColumnDescription(null, null, null, null, null, List.of());
    List<LayoutModel> written = build(site, null,
                                      List.of(banner(topBanner.getStorageId(), null, null,
                                                     toEnd, untouched, added, left)),
                                      null).getChildren().get(1).getChildren().get(0).getChildren();
    // Only the horizontal token changes, to end; ms-5 and the vertical token stay.
    assertEquals("ms-5 application-align-v-center application-align-h-end", written.get(0).getCssClass());
    // The untouched plain column, sent with no alignment, gets no class.
    assertNull(written.get(1).getCssClass());
    // A new column gets the horizontal token and then the vertical one.
    assertEquals("application-align-h-center application-align-v-end", written.get(2).getCssClass());
    // Null alignments on a new column write no class.
    assertNull(written.get(3).getCssClass());

    // What is read goes back in as such
    SiteColumnDescription sentBack = read.columns().get(0);
    LayoutModel roundTrip = build(site, null,
                                  List.of(banner(topBanner.getStorageId(), null, null,
                                                 sentBack, read.columns().get(1))), null).getChildren().get(1)
            .getChildren().get(0);
    // Sending back what was read restores the same classes in the same order.
    assertEquals("ms-5 application-align-v-center application-align-h-center",
                 roundTrip.getChildren().get(0).getCssClass());

    // Start alignments leave no token, only the spacing class stays
    SiteColumnDescription toStart = new SiteColumnDescription(centered.getStorageId(), null, null, Alignment.START,
                                                              Alignment.START, List.of());
    LayoutModel cleared = build(site, null,
                                List.of(banner(topBanner.getStorageId(), null, null, toStart, untouched)), null)
            .getChildren().get(1).getChildren().get(0);
    // START writes no token, so both alignment tokens are removed and only the spacing class
    // stays.
    assertEquals("ms-5", cleared.getChildren().get(0).getCssClass());
  }

  // A stored column already holding several windows is kept as sent, but it takes no new window
  // and its windows may not be moved into another column.
  @Test
  public void aColumnHoldingSeveralApplicationsIsKeptAsItIsAndTakesNoOther() throws Exception {
    PortalConfig site = storedSite();
    instance(10, "content/NewsListView", "News");
    Container topBanner = findContainer(site.getPortalLayout(), "Banner", 0);
    Container stacked = (Container) topBanner.getChildren().get(0);
    Container empty = (Container) topBanner.getChildren().get(1);
    // The first top column now holds windows 2 and 7.
    children(stacked, stacked.getChildren().get(0), application("7", null, null));
    ApplicationDescription two = new ApplicationDescription("2", null, null, null, null, null, null, null, null);
    ApplicationDescription seven = new ApplicationDescription("7", null, null, null, null, null, null, null, null);
    ApplicationDescription news = new ApplicationDescription(null, null, 10L, null, null, null, null, false, null);

    SiteDescription read = descriptionService.toSiteDescription(describedPortalSite(), site.getPortalLayout(), "Test",
                                                                null, true);
    assertEquals(List.of("2", "7"),
                 read.topbars().get(0).columns().get(0).applications().stream().map(ApplicationDescription::applicationId).toList());

    LayoutModel writtenTop = build(site, null,
                                   List.of(banner(topBanner.getStorageId(), null, null,
                                                  column(stacked.getStorageId(), null, two, seven),
                                                  column(empty.getStorageId(), null))), null)
            .getChildren().get(1).getChildren().get(0);
    // Both windows are kept, in their order.
    assertEquals(List.of("2", "7"),
                 writtenTop.getChildren().get(0).getChildren().stream().map(LayoutModel::getStorageId).toList());

    // Adding news to it, moving 7 into the empty column, or moving both there is refused.
    assertEquals("value is not accepted for columns.applications",
                 refused(() -> build(site, null,
                                     List.of(banner(topBanner.getStorageId(), null, null,
                                                    column(stacked.getStorageId(), null, two, seven, news),
                                                    column(empty.getStorageId(), null))), null)));
    assertEquals("value is not accepted for columns.applications",
                 refused(() -> build(site, null,
                                     List.of(banner(topBanner.getStorageId(), null, null,
                                                    column(stacked.getStorageId(), null, two),
                                                    column(empty.getStorageId(), null, seven, news))), null)));
    assertEquals("value is not accepted for columns.applications",
                 refused(() -> build(site, null,
                                     List.of(banner(topBanner.getStorageId(), null, null,
                                                    column(empty.getStorageId(), null, two, seven))), null)));
  }

  @Test
  public void aColumnHoldingAWindowTheUserCannotSeeTakesNoOtherApplication() throws Exception { // NOSONAR
    // A column holding a window the reader cannot see refuses a new
    // application, while windows already stored in it can be sent back.
    PortalConfig site = storedSite();
    // Window 2 in the left column is hidden from the test user.
    instance(10L, "content/NewsListView", "News");
    Container topbar = findContainer(site.getPortalLayout(), "Banner", 0);
    Container leftColumn = (Container) topbar.getChildren().get(0);
    Container rightColumn = (Container) topbar.getChildren().get(1);
    when(aclService.hasAccessPermission((ModelObject) leftColumn.getChildren().get(0), "john")).thenReturn(false);

    ApplicationDescription newsApplication = new ApplicationDescription(null, null,
                                                                        10l,
                                                                        null,
                                                                        null,
                                                                        null,
                                                                        null,
                                                                        false,
                                                                        null);
    // Adding the news window to the column with the hidden window is refused.
    String merging =
                   refused(() -> build(site,
                                       null,
                                       List.of(banner(topbar.getStorageId(),
                                                      null, null,
                                                      column(leftColumn.getStorageId(),
                                                             null, newsApplication),
                                                      column(rightColumn.getStorageId(), null))),
                                       null));
    assertEquals("value is not accepted for columns.applications", merging);

    // The same window added to the right column is accepted, and the hidden window stays on the
    // left.
    LayoutModel leftLayout = build(site,
                                   null,
                                   List.of(banner(topbar.getStorageId(),
                                                  null, null,
                                                  column(leftColumn.getStorageId(),
                                                         null),
                                                  column(rightColumn.getStorageId(), null,
                                                         newsApplication))),
                                   null).getChildren().get(1);
    LayoutModel leftRow = leftLayout.getChildren().get(0);
    assertEquals(List.of("2"),
                 leftRow.getChildren().get(0).getChildren().stream().map(LayoutModel::getStorageId).toList());
    assertEquals("content/NewsListView",
                 leftRow.getChildren().get(1).getChildren().get(0).getContentId());

    // Adds visible window 8 beside hidden window 2 in the left column.
    children(leftColumn, leftColumn.getChildren().get(0), application("8", null, null));
    ApplicationDescription visibleApplication = new ApplicationDescription("8", null, null, null, null,
                                                                           null, null, null, null);
    // Sending back 8, already stored in that column, is accepted and written after hidden 2.
    LayoutModel mergedLayout = build(site,
                                     null,
                                     List.of(banner(topbar.getStorageId(),
                                                    null, null,
                                                    column(leftColumn.getStorageId(),
                                                           null,
                                                           visibleApplication),
                                                    column(rightColumn.getStorageId(), null))),
                                     null).getChildren().get(1);
    LayoutModel mergedRow = mergedLayout.getChildren().get(0);
    assertEquals(List.of("2", "8"),
                 mergedRow.getChildren().get(0).getChildren().stream().map(LayoutModel::getStorageId).toList());

    // Moving a window from the emptied left sidebar into that column is
    // refused as well.
    Container outerLeftBar = findContainer(site.getPortalLayout(), "SidebarCell", 0);
    SiteContainerDescription emptyLeftBar = new SiteContainerDescription(outerLeftBar.getStorageId(), null, null,
                                                                         List.of());
    ApplicationDescription sidebarApplication = new ApplicationDescription("1", null, null, null, null,
                                                                             null, null, null, null);
    // Moving window 1 from the emptied sidebar into that column is refused too.
    String inSidebar =
                     refused(() -> build(site,
                                         emptyLeftBar,
                                         List.of(banner(topbar.getStorageId(),
                                                        null, null,
                                                        column(leftColumn.getStorageId(),
                                                               null, sidebarApplication),
                                                        column(rightColumn.getStorageId(), null))),
                                         null));
    assertEquals("value is not accepted for columns.applications", inSidebar);
  }

  // A stored width outside the accepted bounds reads back and is kept when resent unchanged; a
  // different width, or a width sent with another column, is refused.
  @Test
  public void aStoredColumnWidthIsKeptWhenSentBackUnchanged() throws Exception { // NOSONAR
    // A stored column width is read back, and kept when sent back unchanged.
    PortalConfig site = storedSite();
    Container topbar = findContainer(site.getPortalLayout(), "Banner", 0);
    Container leftColumn = (Container) topbar.getChildren().get(0);
    Container rightColumn = (Container) topbar.getChildren().get(1);
    // 1400 is above the 1000 bound new widths must meet, and 30 is below 50.
    leftColumn.setWidth("1400");
    rightColumn.setWidth("30");

    SiteDescription description = descriptionService.toSiteDescription(describedPortalSite(),
                                                                       site.getPortalLayout(),
                                                                       "Test", null, true);
    assertEquals(1400,
                 description.topbars()
                                                      .get(0)
                                                      .columns()
                                                      .get(0).width());
    assertEquals(30,
                 description.topbars()
                                                      .get(0)
                                                      .columns()
                                                      .get(1).width());

    // Sent back unchanged, the widths are written back unchanged.
    LayoutModel leftLayout = build(site,
                                   null,
                                   List.of(banner(topbar.getStorageId(),
                                                  null, null,
                                                  column(leftColumn.getStorageId(),
                                                         1400),
                                                  column(rightColumn.getStorageId(), 30))),
                                   null).getChildren().get(1);
    LayoutModel writtenTopbar = leftLayout.getChildren().get(0);
    assertEquals(List.of("1400", "30"),
                 writtenTopbar.getChildren().stream().map(LayoutModel::getWidth).toList());

    // A width that differs from the stored one, or is sent for another
    // column, is refused.
    String changedWidth =
                    refused(() -> build(site,
                                        null,
                                        List.of(banner(topbar.getStorageId(),
                                                       null, null,
                                                       column(leftColumn.getStorageId(),
                                                              1401),
                                                       column(rightColumn.getStorageId(), null))),
                                        null));
    // 1401 differs from the stored 1400.
    assertEquals("value is not accepted for columns.width", changedWidth);

    String movedWidth =
                      refused(() -> build(site,
                                          null,
                                          List.of(banner(topbar.getStorageId(),
                                                         null, null,
                                                         column(rightColumn.getStorageId(),
                                                                1400),
                                                         column(leftColumn.getStorageId(), null))),
                                          null));
    // 1400 sent with the right column, whose stored width is 30.
    assertEquals("value is not accepted for columns.width", movedWidth);

    String changedRightWidth =
                     refused(() -> build(site,
                                         null,
                                         List.of(banner(topbar.getStorageId(),
                                                        null, null,
                                                        column(leftColumn.getStorageId(),
                                                               null),
                                                        column(rightColumn.getStorageId(), 31))),
                                         null));
    // 31 differs from the right column's stored 30.
    assertEquals("value is not accepted for columns.width", changedRightWidth);

    // Stored values outside the accepted bounds are read as unset.
    leftColumn.setWidth("99999999999");
    // Stored values too large for an int, in a width, a margin token, a radius token and a title
    // padding, read as unset while the values beside them read normally.
    ModelStyle topbarStyle = new ModelStyle();
    topbarStyle.setBackgroundImage("/portal/rest/v1/social/attachments/containerBackground/site_5_1/7");
    topbar.setCssStyle(topbarStyle);
    ModelStyle overflowingTitle = new ModelStyle();
    overflowingTitle.setTextTitleBackgroundColor("#111111");
    overflowingTitle.setTextTitleBackgroundPadding("99999999999px 8px 8px 8px");
    ((Application) leftColumn.getChildren().get(0)).setCssStyle(overflowingTitle);
    topbar.setCssClass("layout-banner-top-section "
        + "layout-bg-margin-top-99999999999 layout-bg-margin-left-4 layout-bg-radius-tl-99999999999");

    SiteDescription underOverflowingStyling =
                                            descriptionService.toSiteDescription(describedPortalSite(),
                                                                                 site.getPortalLayout(),
                                                                                 "Test", null, true);
    assertNull(underOverflowingStyling.topbars()
                                                               .get(0)
                                                               .columns()
                                                               .get(0).width());
    // The overflowing margin-top reads null while margin-left 4 reads as usual.
    assertNull(underOverflowingStyling.topbars().get(0).styling().background().image().margins().top());
    assertEquals(4, underOverflowingStyling.topbars().get(0).styling().background().image().margins().left());
    SidesBlock titlePadding = underOverflowingStyling.topbars()
                                                                               .get(0)
                                                                               .columns()
                                                                               .get(0)
                                                                               .applications()
                                                                               .get(0).styling()
                                                                                       .text()
                                                                                       .title()
                                                                                       .background()
                                                                                       .padding();
    // The overflowing top padding reads null, the right padding 8.
    assertNull(titlePadding.top());
    assertEquals(8, titlePadding.right());

    // Resending the column with a null width writes none.
    LayoutModel rebuiltMiddle = build(site,
                                      null,
                                      List.of(banner(topbar.getStorageId(),
                                                     null, null,
                                                     column(leftColumn.getStorageId(),
                                                            null),
                                                     column(rightColumn.getStorageId(), null))),
                                      null).getChildren().get(1);
    LayoutModel clearedTopbar = rebuiltMiddle.getChildren().get(0);
    assertNull(clearedTopbar.getChildren().get(0).getWidth());
  }

  // A second left sidebar, a cell with a window inside the inner left Sidebar, makes any update
  // refused before a catalog list is read.
  @Test
  public void aSideHoldingTwoSidebarsIsRefused() throws Exception { // NOSONAR
    // A left side holding a second sidebar with windows cannot be updated.
    PortalConfig site = storedSite();
    Container middle = findContainer(site.getPortalLayout(), "SiteMiddleCenterBody", 0);
    Container outerSidebar = (Container) middle.getChildren().get(0);
    Container nestedSidebar = container("SidebarCell", null);
    children(nestedSidebar, application("3", null, null));
    children(outerSidebar, nestedSidebar);

    // Refused even though the call sends no panel at all.
    String twoSidebars = refused(() -> build(site, null, null, null));
    assertEquals("cannot be updated: site layout holds two left sidebars", twoSidebars);

    // Refused before any portlet instance list was read.
    verify(portletInstanceService, never()).getPortletInstances(anyLong(), any(), any(), anyBoolean());
  }

  // A stored window width the save would refuse makes the update refused on styling, though the
  // call sends nothing for that window.
  @Test
  public void aStoredValueTheSaveWouldRefuseIsRefusedBeforeAnyWrite() throws Exception { // NOSONAR
    // A stored width the save would refuse makes the whole update refused.
    PortalConfig site = storedSite();
    Container outerSidebar = findContainer(site.getPortalLayout(), "SidebarCell", 0);
    Application leftApplication = (Application) outerSidebar.getChildren().get(0);
    // A width that holds more than a length.
    leftApplication.setWidth("100px; javascript:alert(1)");

    SiteContainerDescription leftSidebar = new SiteContainerDescription(outerSidebar.getStorageId(), null, null,
                                                                        List.of(new ApplicationDescription("1",
                                                                                                           null, null,
                                                                                                           null, null,
                                                                                                           null, null, null,
                                                                                                           null)));
    String rewriting = refused(() -> build(site, leftSidebar, null, null));
    assertEquals("value is not accepted for styling", rewriting);
  }

  // Hidden windows 2 and 4 of the left column come back first in their stored order, then the
  // shown window 5.
  @Test
  public void hiddenWindowsComeBackInTheirStoredOrder() throws Exception { // NOSONAR
    // Windows the reader cannot see are kept in their stored order.
    PortalConfig site = storedSite();
    Container topbar = findContainer(site.getPortalLayout(), "Banner", 0);
    Container leftColumn = (Container) topbar.getChildren().get(0);
    Application hiddenFirst = (Application) leftColumn.getChildren().get(0);
    Application hiddenSecond = application("4", null, null);
    Application visible = application("5", null, null);
    children(leftColumn, hiddenFirst, hiddenSecond, visible);
    when(aclService.hasAccessPermission(hiddenFirst, "john")).thenReturn(false);
    when(aclService.hasAccessPermission(hiddenSecond, "john")).thenReturn(false);

    SiteContainerDescription topbarDescription = banner(topbar.getStorageId(),
                                                        null, null,
                                                        column(leftColumn.getStorageId(),
                                                               null,
                                                               new ApplicationDescription("5", null,
                                                                                          null, null, null,
                                                                                          null, null, null,
                                                                                          null)),
                                                        column(topbar.getChildren().get(1).getStorageId(),
                                                               null));

    LayoutModel leftLayout = build(site, null, List.of(topbarDescription), null);
    LayoutModel leftRowRemains = leftLayout.getChildren().get(1).getChildren().get(0);
    LayoutModel leftColumnLayout = leftRowRemains.getChildren().get(0);
    assertEquals(List.of("2", "4", "5"),
                 leftColumnLayout.getChildren().stream().map(LayoutModel::getStorageId).toList());
  }

  // Five new banners of twenty columns, each holding one window: 5 banners, 100 columns and 100
  // windows make 205 elements, over 200.
  @Test
  public void aCallOfMoreThanTwoHundredElementsIsRefused() throws Exception { // NOSONAR
    // Five banners of twenty columns, each holding one window, pass the
    // element limit.
    PortalConfig site = storedSite();
    SiteColumnDescription[] fullRow = Collections.nCopies(20,
                                                          column(null,
                                                                 null,
                                                                 new ApplicationDescription(null, null,
                                                                                            10l, null, null,
                                                                                            null, null, null,
                                                                                            null)))
                                                 .toArray(SiteColumnDescription[]::new);
    List<SiteContainerDescription> fullPanel = Collections.nCopies(5, banner(null, null, null, fullRow));

    String tooLarge = refused(() -> build(site, null, fullPanel, null));
    assertEquals("value is not accepted for layout: more than 200 elements", tooLarge);

    // Refused as a whole: not one of the hundred windows was resolved.
    verify(portletInstanceService, never()).getPortletInstance(anyLong(), any(), any(), anyBoolean());
  }

  @Test
  public void idsAreCheckedBeforeAnythingIsBuilt() throws Exception { // NOSONAR
    // Unknown, misplaced or repeated identifiers are refused before any
    // portlet instance is read.
    PortalConfig site = storedSite();
    // Stored ids used below: the outer left cell and the top banner.
    Container outerSidebar = findContainer(site.getPortalLayout(), "SidebarCell", 0);
    Container topbar = findContainer(site.getPortalLayout(), "Banner", 0);

    // An unknown container id is reported missing.
    SiteContainerDescription unknownSidebar = new SiteContainerDescription("nope", null, null, null);
    ObjectNotFoundException unknownContainer =
                                             assertThrows(ObjectNotFoundException.class,
                                                          () -> descriptionService.toSiteLayout(new SiteLayoutUpdate(unknownSidebar,
                                                                                                                     null,
                                                                                                                     null,
                                                                                                                     null),
                                                                                                site,
                                                                                                false,
                                                                                                "john",
                                                                                                Locale.ENGLISH));
    assertEquals("does not exist: container", unknownContainer.getMessage());

    // A banner id sent as a sidebar is refused on container_id.
    SiteContainerDescription barAsSidebar = new SiteContainerDescription(topbar.getStorageId(), null, null, null);
    String wrongKind =
                     refused(() -> descriptionService.toSiteLayout(new SiteLayoutUpdate(barAsSidebar,
                                                                                        null,
                                                                                        null,
                                                                                        null),
                                                                   site,
                                                                   false,
                                                                   "john",
                                                                   Locale.ENGLISH));
    assertEquals("value is not accepted for container_id", wrongKind);

    // The same sidebar cell sent as both left and right is refused too.
    SiteContainerDescription sideSidebar = new SiteContainerDescription(outerSidebar.getStorageId(), null, null,
                                                                        null);
    String sideAsSidebar =
                         refused(() -> descriptionService.toSiteLayout(new SiteLayoutUpdate(sideSidebar,
                                                                                            sideSidebar,
                                                                                            null,
                                                                                            null),
                                                                       site,
                                                                       false,
                                                                       "john",
                                                                       Locale.ENGLISH));
    assertEquals("value is not accepted for container_id", sideAsSidebar);

    // An unknown window id reads as a missing application.
    SiteContainerDescription unknownApplication =
                                                new SiteContainerDescription(null, null, null,
                                                                             List.of(new ApplicationDescription("nope",
                                                                                                                null,
                                                                                                                null,
                                                                                                                null,
                                                                                                                null,
                                                                                                                null,
                                                                                                                null,
                                                                                                                false,
                                                                                                                null)));
    ObjectNotFoundException unknownWindow =
                                          assertThrows(ObjectNotFoundException.class,
                                                       () -> descriptionService.toSiteLayout(new SiteLayoutUpdate(unknownApplication,
                                                                                                                  null,
                                                                                                                  null,
                                                                                                                  null),
                                                                                             site,
                                                                                             false,
                                                                                             "john",
                                                                                             Locale.ENGLISH));
    assertEquals("does not exist: application", unknownWindow.getMessage());

    // A container id used as a window id also reads as a missing application.
    SiteContainerDescription containerAsApplication =
                                                    new SiteContainerDescription(null, null, null,
                                                                                 List.of(new ApplicationDescription(outerSidebar.getStorageId(),
                                                                                                                    null,
                                                                                                                    null,
                                                                                                                    null,
                                                                                                                    null,
                                                                                                                    null,
                                                                                                                    null,
                                                                                                                    false,
                                                                                                                    null)));
    ObjectNotFoundException wrongWindowKind =
                                            assertThrows(ObjectNotFoundException.class,
                                                         () -> descriptionService.toSiteLayout(new SiteLayoutUpdate(containerAsApplication,
                                                                                                                    null,
                                                                                                                    null,
                                                                                                                    null),
                                                                                               site,
                                                                                               false,
                                                                                               "john",
                                                                                               Locale.ENGLISH));
    assertEquals("does not exist: application", wrongWindowKind.getMessage());

    // The same window twice in one list is refused on application_id.
    ApplicationDescription twin = new ApplicationDescription("1", null, null, null, null, null, null, false, null);
    SiteContainerDescription twinned = new SiteContainerDescription(null, null, null,
                                                                    List.of(twin, twin));
    String twice =
                 refused(() -> descriptionService.toSiteLayout(new SiteLayoutUpdate(twinned, null, null, null),
                                                               site,
                                                               false,
                                                               "john",
                                                               Locale.ENGLISH));
    assertEquals("value is not accepted for application_id", twice);

    // A sidebar window naming no id, content id or instance is refused.
    SiteContainerDescription idlessSidebar =
                                         new SiteContainerDescription(null, null, null,
                                                                      List.of(new ApplicationDescription(null,
                                                                                                         null,
                                                                                                         null,
                                                                                                         null,
                                                                                                         null,
                                                                                                         null,
                                                                                                         null,
                                                                                                         false,
                                                                                                         null)));
    String noWindow =
                    refused(() -> descriptionService.toSiteLayout(new SiteLayoutUpdate(idlessSidebar, null, null, null),
                                                                  site,
                                                                  false,
                                                                  "john",
                                                                  Locale.ENGLISH));
    assertEquals("value is not accepted for applications", noWindow);

    // Refused before anything was read from the service.
    verify(portletInstanceService, never()).getPortletInstance(anyLong(), any(), any(), anyBoolean());
  }

  // Each option and list size is checked against its bounds, and only where it applies to the
  // container kind.
  @Test
  public void optionsAndBoundsAreChecked() throws Exception { // NOSONAR
    // Options, list sizes, titles and settings are checked against their
    // bounds.
    PortalConfig site = storedSite();

    // Sidebar width must stay within 50 to 1000, so 49 and 1001 are refused.
    assertEquals("value is not accepted for options.width",
                 refused(() -> build(site,
                                     sidebar(new SiteContainerOptions(null, 49, false, null, null)),
                                     null,
                                     null)));
    assertEquals("value is not accepted for options.width",
                 refused(() -> build(site,
                                     sidebar(new SiteContainerOptions(null, 1001, false, null, null)),
                                     null,
                                     null)));
    // Height applies to banners only.
    assertEquals("value is not accepted for options.height",
                 refused(() -> build(site,
                                     sidebar(new SiteContainerOptions(60, null, false, null, null)),
                                     null,
                                     null)));
    // HIDE_DESKTOP is refused on a sidebar and on a top bar.
    assertEquals("value is not accepted for options.display",
                 refused(() -> build(site,
                                     sidebar(new SiteContainerOptions(null, null, false,
                                                                      DisplayMode.HIDE_DESKTOP, null)),
                                     null,
                                     null)));
    // Banner height above 1000 is refused, and a banner takes no width.
    assertEquals("value is not accepted for options.height",
                 refused(() -> build(site,
                                     null,
                                     List.of(banner(null, new SiteContainerOptions(1001, null, false, null, null),
                                                    null, column(null, null))),
                                     null)));
    assertEquals("value is not accepted for options.width",
                 refused(() -> build(site,
                                     null,
                                     List.of(banner(null, new SiteContainerOptions(null, 300, false, null, null),
                                                    null, column(null, null))),
                                     null)));
    // full_height is a sidebar option, so a bottom bar sending it is refused.
    assertEquals("value is not accepted for options.full_height",
                 refused(() -> build(site,
                                     null,
                                     null,
                                     List.of(banner(null, new SiteContainerOptions(null, null, false, null, true),
                                                    null, column(null, null))))));
    assertEquals("value is not accepted for options.display",
                 refused(() -> build(site,
                                     null,
                                     List.of(banner(null, new SiteContainerOptions(null, null, false,
                                                                                   DisplayMode.HIDE_DESKTOP, null),
                                                    null, column(null, null))),
                                     null)));
    // Eleven bars in either list are refused; the sidebar helper only builds an option-less
    // container.
    List<SiteContainerDescription> tooManyBars = Collections.nCopies(11, sidebar(null));
    assertEquals("value is not accepted for topbars",
                 refused(() -> build(site, null, tooManyBars, null)));
    assertEquals("value is not accepted for bottom_bars",
                 refused(() -> build(site, null, null, tooManyBars)));

    // 51 windows in one sidebar are refused.
    List<ApplicationDescription> tooManyApplications = Collections.nCopies(51, new ApplicationDescription(null,
                                                                                                          null,
                                                                                                          10l,
                                                                                                          null,
                                                                                                          null,
                                                                                                          null,
                                                                                                          null,
                                                                                                          false,
                                                                                                          null));
    assertEquals("value is not accepted for applications",
                 refused(() -> build(site,
                                     new SiteContainerDescription(null, null, null, tooManyApplications),
                                     null,
                                     null)));

    instance(10L, "content/NewsListView", "News");
    // A title of 201 characters is refused.
    SiteContainerDescription longTitle =
                                       new SiteContainerDescription(null, null, null,
                                                                    List.of(new ApplicationDescription(null,
                                                                                                       null,
                                                                                                       10l,
                                                                                                       "x".repeat(201),
                                                                                                       null,
                                                                                                       null,
                                                                                                       null,
                                                                                                       false,
                                                                                                       null)));
    assertEquals("value is not accepted for title",
                 refused(() -> build(site, longTitle, null, null)));

    // Settings sent with an application are refused.
    SiteContainerDescription leakedSettings =
                                            new SiteContainerDescription(null, null, null,
                                                                         List.of(new ApplicationDescription(null,
                                                                                                            null,
                                                                                                            10l,
                                                                                                            null,
                                                                                                            null,
                                                                                                            null,
                                                                                                            Map.of("a", "b"),
                                                                                                            false,
                                                                                                            null)));
    assertEquals("value is not accepted for applications",
                 refused(() -> build(site, leakedSettings, null, null)));

    // A site without a layout, or whose layout is not the expected one,
    // cannot be updated.
    assertEquals("cannot be updated: site layout",
                 refused(() -> build(new PortalConfig("portal", "test", "portal_5"), null, null, null)));

    // A layout whose root is a SiteMiddleBody cannot be updated, and neither can a site with no
    // layout.
    PortalConfig siteWithoutBody = new PortalConfig("portal", "test", "portal_5");
    siteWithoutBody.setPortalLayout(container("SiteMiddleBody", null));
    assertEquals("cannot be updated: site layout", refused(() -> build(siteWithoutBody, null, null, null)));
  }

  // A window added by instance or content id must come from the catalog the user may place: an
  // unreadable or disabled instance, a mismatched content id, or a content id shared by two
  // enabled instances is refused.
  @Test
  public void anAddedApplicationComesFromTheCatalogTheUserMayPlace() throws Exception {
    PortalConfig site = storedSite();
    // getPortletInstance throwing an access error makes the instance id refused.
    Mockito.when(portletInstanceService.getPortletInstance(10L, "john", Locale.ENGLISH, true))
           .thenThrow(new IllegalAccessException());
    SiteContainerDescription byInstance = new SiteContainerDescription(null,
                                                                       null,
                                                                       null,
                                                                       List.of(new ApplicationDescription(null,
                                                                                                          null,
                                                                                                          10L,
                                                                                                          null,
                                                                                                          null,
                                                                                                          null,
                                                                                                          null,
                                                                                                          false,
                                                                                                          null)));
    Assertions.assertEquals("value is not accepted for instance_id",
                            refused(() -> build(site, byInstance, null, null)));

    // A disabled instance is refused like an unreadable one.
    PortletInstance disabled = instance(11L, "content/NewsListView", "News");
    disabled.setDisabled(true);
    SiteContainerDescription byDisabledInstance = new SiteContainerDescription(null,
                                                                               null,
                                                                               null,
                                                                               List.of(new ApplicationDescription(null,
                                                                                                                  null,
                                                                                                                  11L,
                                                                                                                  null,
                                                                                                                  null,
                                                                                                                  null,
                                                                                                                  null,
                                                                                                                  false,
                                                                                                                  null)));
    Assertions.assertEquals("value is not accepted for instance_id",
                            refused(() -> build(site, byDisabledInstance, null, null)));

    instance(12L, "content/NewsListView", "News");
    // Instance 12 carries content/NewsListView, so other/Portlet is refused.
    SiteContainerDescription mismatch = new SiteContainerDescription(null,
                                                                     null,
                                                                     null,
                                                                     List.of(new ApplicationDescription(null,
                                                                                                        "other/Portlet",
                                                                                                        12L,
                                                                                                        null,
                                                                                                        null,
                                                                                                        null,
                                                                                                        null,
                                                                                                        false,
                                                                                                        null)));
    Assertions.assertEquals("value is not accepted for content_id",
                            refused(() -> build(site, mismatch, null, null)));

    PortletInstance first = instance(13L, "social/Menu", "Menu");
    PortletInstance second = instance(14L, "social/Menu", "Other menu");
    // Two enabled instances share social/Menu, so placement by content id cannot choose.
    Mockito.when(portletInstanceService.getPortletInstances(0L, "john", Locale.ENGLISH, true))
           .thenReturn(List.of(first, second));
    SiteContainerDescription byContent = new SiteContainerDescription(null,
                                                                      null,
                                                                      null,
                                                                      List.of(new ApplicationDescription(null,
                                                                                                         "social/Menu",
                                                                                                         null,
                                                                                                         null,
                                                                                                         null,
                                                                                                         null,
                                                                                                         null,
                                                                                                         false,
                                                                                                         null)));
    Assertions.assertEquals("value is not accepted for content_id",
                            refused(() -> build(site, byContent, null, null)));

    // With the second disabled, the content id resolves to Menu.
    second.setDisabled(true);
    LayoutModel result = build(site, byContent, null, null);
    LayoutModel added = result.getChildren()
                              .get(0)
                              .getChildren()
                              .get(0)
                              .getChildren()
                              .get(0);
    Assertions.assertEquals("social/Menu", added.getContentId());
    Assertions.assertEquals("Menu", added.getTitle());
  }

  // A site written from a full update reads back through toSiteDescription with the same options,
  // styles, columns and windows.
  @Test
  public void writtenSiteReadsBackThroughTheSiteDescription() throws Exception {
    PortalConfig site = storedSite();
    instance(10L, "content/NewsListView", "News");
    // Banner styling: margin top 4, background with a scroll colour, and a bold 18 title colour.
    // BackgroundBlock takes enabled, mode, colour, from, to, ratio, direction, scroll colour and
    // two more.
    StylingDescription bannerStyling =
                                     new StylingDescription(new MarginsBlock(true,
                                                                             null,
                                                                             4,
                                                                             null,
                                                                             null,
                                                                             null),
                                                            null,
                                                            null,
                                                            new BackgroundBlock(true,
                                                                                null,
                                                                                "#111111",
                                                                                null,
                                                                                null,
                                                                                null,
                                                                                null,
                                                                                "#222222",
                                                                                null,
                                                                                null),
                                                            new TextBlock(true,
                                                                          new TextRoleBlock("#333333",
                                                                                            18,
                                                                                            true,
                                                                                            null,
                                                                                            null),
                                                                          null,
                                                                          null,
                                                                          null,
                                                                          null),
                                                            null);
    // Window styling: margins all 24, a border of 2, corners all 8, and a 30 percent linear
    // gradient to the right.
    StylingDescription applicationStyling =
                                          new StylingDescription(new MarginsBlock(true,
                                                                                  24,
                                                                                  null,
                                                                                  null,
                                                                                  null,
                                                                                  null),
                                                                 new BorderBlock(true, "#444444", 2, false),
                                                                 new CornersBlock(true, 8, null, null, null, null),
                                                                 new BackgroundBlock(true,
                                                                                     BackgroundMode.LINEAR,
                                                                                     null,
                                                                                     "#555555",
                                                                                     "#666666",
                                                                                     30,
                                                                                     "to_right",
                                                                                     null,
                                                                                     null,
                                                                                     null),
                                                                 null,
                                                                 null);
    // A new sticky top bar of height 60 hidden on mobile, with a 240 column holding a new window
    // and a flexible column.
    SiteContainerDescription top = banner(null,
                                          new SiteContainerOptions(60, null, true, DisplayMode.HIDE_MOBILE, null),
                                          bannerStyling,
                                          column(null,
                                                 240,
                                                 new ApplicationDescription(null,
                                                                            null,
                                                                            10L,
                                                                            null,
                                                                            applicationStyling,
                                                                            DisplayMode.HIDE_DESKTOP,
                                                                            null,
                                                                            false,
                                                                            null)),
                                          column(null, null));

    // A new left sidebar of width 200 with full height false.
    SiteContainerDescription left = new SiteContainerDescription(null,
                                                                 new SiteContainerOptions(null, 200, false, null, false),
                                                                 null,
                                                                 null);

    // No right sidebar or bottom bar is sent, so neither exists after the write.
    LayoutModel written = build(site, left, List.of(top), null);
    SiteDescription description = descriptionService.toSiteDescription(site,
                                                                       written.toSite().getPortalLayout(),
                                                                       "Test",
                                                                       null,
                                                                       true);

    Assertions.assertEquals(200, description.leftSidebar().options().width());
    Assertions.assertEquals(false, description.leftSidebar().options().fullHeight());
    Assertions.assertNull(description.rightSidebar());

    Assertions.assertEquals(1, description.topbars().size());
    SiteContainerDescription readTop = description.topbars().get(0);
    Assertions.assertEquals(60, readTop.options().height());
    Assertions.assertTrue(readTop.options().sticky());
    Assertions.assertEquals(DisplayMode.HIDE_MOBILE, readTop.options().display());
    Assertions.assertEquals(4, readTop.styling().margins().top());
    // Margin sides not sent read back as 0 once written.
    Assertions.assertEquals(0, readTop.styling().margins().right());
    Assertions.assertEquals("#111111", readTop.styling().background().color());
    Assertions.assertEquals("#222222", readTop.styling().background().scrollColor());
    Assertions.assertEquals("#333333", readTop.styling().text().title().color());
    Assertions.assertEquals(18, readTop.styling().text().title().size());
    Assertions.assertEquals(true, readTop.styling().text().title().bold());

    Assertions.assertEquals(2, readTop.columns().size());
    Assertions.assertEquals(240, readTop.columns().get(0).width());
    Assertions.assertNull(readTop.columns().get(1).width());
    Assertions.assertTrue(readTop.columns().get(1).applications().isEmpty());

    ApplicationDescription readApplication = readTop.columns().get(0).applications().get(0);
    Assertions.assertEquals("content/NewsListView", readApplication.contentId());
    Assertions.assertEquals(DisplayMode.HIDE_DESKTOP, readApplication.display());
    Assertions.assertEquals(24, readApplication.styling().margins().all());
    Assertions.assertEquals("#444444", readApplication.styling().border().color());
    Assertions.assertEquals(2, readApplication.styling().border().size());
    Assertions.assertEquals(8, readApplication.styling().corners().all());
    Assertions.assertEquals(BackgroundMode.LINEAR, readApplication.styling().background().mode());
    Assertions.assertEquals("#555555", readApplication.styling().background().from());
    Assertions.assertEquals("#666666", readApplication.styling().background().to());
    Assertions.assertEquals(30, readApplication.styling().background().ratio());
    Assertions.assertEquals("to_right", readApplication.styling().background().direction());

    Assertions.assertTrue(description.bottomBars().isEmpty());
  }

  // Live update of the given panels with no right sidebar.
  private LayoutModel build(PortalConfig site,
                            SiteContainerDescription left,
                            List<SiteContainerDescription> topbars,
                            List<SiteContainerDescription> bottomBars) throws Exception {
    return build(site, left, topbars, bottomBars, null);
  }

  // toSiteLayout with draft false, the test user and English; the fifth parameter fills the right
  // slot.
  private LayoutModel build(PortalConfig site,
                            SiteContainerDescription left,
                            List<SiteContainerDescription> topbars,
                            List<SiteContainerDescription> bottomBars,
                            SiteContainerDescription right) throws Exception {
    return descriptionService.toSiteLayout(new SiteLayoutUpdate(left, right, topbars, bottomBars),
                                           site,
                                           false,
                                           "john",
                                           Locale.ENGLISH);
  }

  // Runs the call, requires an IllegalArgumentException and returns its message for comparison.
  private String refused(Executable call) {
    return Assertions.assertThrows(IllegalArgumentException.class, call).getMessage();
  }

  // A sidebar with options only: no id, styling or windows.
  private SiteContainerDescription sidebar(SiteContainerOptions options) {
    return new SiteContainerDescription(null, options, null, null);
  }

  // A banner with columns and no applications list; List.of rejects a null column, so nullColumn
  // above builds its own list.
  private SiteContainerDescription banner(String containerId,
                                          SiteContainerOptions options,
                                          StylingDescription styling,
                                          SiteColumnDescription... columns) {
    return new SiteContainerDescription(containerId, options, styling, null, List.of(columns));
  }

  // Column with id, width and windows; fitContent and alignment stay unset.
  private SiteColumnDescription column(String columnId,
                                       Integer width,
                                       ApplicationDescription... applications) {
    return new SiteColumnDescription(columnId, width, List.of(applications));
  }

  // The banner's stored columns by id with no width and no windows; a null width clears a stored
  // one when written.
  private SiteColumnDescription[] storedColumns(Container banner) {
    return banner.getChildren().stream()
                 .map(cell -> column(((Container) cell).getStorageId(), null))
                 .toArray(SiteColumnDescription[]::new);
  }

  // Builds an enabled instance in category 1 with the given content id, and makes
  // getPortletInstance answer it for the test user in English, the form placement uses.
  private PortletInstance instance(long id, String contentId, String name) throws Exception {
    PortletInstance instance = instance(id, 1L, name, null, false);
    instance.setContentId(contentId);
    Mockito.lenient()
           .when(portletInstanceService.getPortletInstance(id, "john", Locale.ENGLISH, true))
           .thenReturn(instance);
    return instance;
  }

  // Outer sidebars around the middle body, which holds the top banner, the center body and the
  // bottom banner; the center body holds the inner sidebars around the page body.
  private PortalConfig storedSite() {
    Container outerLeftCell = container("SidebarCell", null);
    outerLeftCell.setWidth("310");
    children(outerLeftCell, application("1", null, null));
    Container outerLeft = container("Sidebar", null);
    children(outerLeft, outerLeftCell);
    Container outerRight = container("Sidebar", null);
    Container topCell = container("BannerCell", null);
    children(topCell, application("2", null, null));
    Container top = container("Banner", "layout-banner-top-section");
    // The top banner stores height 57.
    top.setHeight("57");
    children(top, topCell, container("BannerCell", null));
    Container bottom = container("Banner", "layout-banner-bottom-section");
    Container innerRightCell = container("SidebarCell", null);
    Container innerRight = container("Sidebar", null);
    children(innerRight, innerRightCell);
    Container center = container("SiteMiddleCenterBody", null);
    children(center, container("Sidebar", null), new PageBody(), innerRight);
    Container middle = container("SiteMiddleBody", null);
    children(middle, top, center, bottom);
    Container root = container("system:/groovy/portal/webui/container/UISiteLayout.gtmpl", null);
    children(root, outerLeft, middle, outerRight);
    PortalConfig site = new PortalConfig("portal", "test", "portal_5");
    site.setPortalLayout(root);
    Mockito.lenient()
           .when(aclService.hasAccessPermission(ArgumentMatchers.any(), ArgumentMatchers.eq("john")))
           .thenReturn(true);
    return site;
  }

  // Returns the occurrence-th container with that template in depth-first order, parents before
  // children; it throws IndexOutOfBoundsException when there are fewer.
  private Container findContainer(Container parent, String template, int occurrence) {
    List<Container> matches = new ArrayList<>();
    collectContainers(parent, template, matches);
    return matches.get(occurrence);
  }

  // Only containers are visited and collected, each before its children.
  private void collectContainers(ModelObject object, String template, List<Container> matches) {
    if (object instanceof Container container) {
      if (template.equals(container.getTemplate())) {
        matches.add(container);
      }
      if (container.getChildren() != null) {
        container.getChildren()
                 .forEach(child -> collectContainers(child, template, matches));
      }
    }
  }

  // A site layout with no sidebars and no banners reads with null sidebars, empty bar lists and
  // draft false.
  @Test
  public void siteWithoutSidebarsHasNone() {
    Container middle = container("SiteMiddleBody", null);
    Container center = container("SiteMiddleCenterBody", null);
    children(center, new PageBody());
    children(middle, center);
    Container root = container("system:/groovy/portal/webui/container/UISiteLayout.gtmpl", null);
    children(root, middle);

    SiteDescription description = descriptionService.toSiteDescription(new PortalConfig("portal", "test", "portal_5"),
                                                                       root,
                                                                       null,
                                                                       null,
                                                                       false);

    Assertions.assertNull(description.leftSidebar());
    Assertions.assertNull(description.rightSidebar());
    Assertions.assertTrue(description.topbars().isEmpty());
    Assertions.assertTrue(description.bottomBars().isEmpty());
    Assertions.assertFalse(description.draft());
  }

  // Describes a window whose style carries a base colour and the given effect, and returns its
  // background block.
  private BackgroundBlock background(String effect) {
    ModelStyle style = new ModelStyle();
    style.setBackgroundColor("#FFFFFF00");
    style.setBackgroundEffect(effect);
    return firstApplication(application("42", null, style)).styling().background();
  }

  // Wraps the window alone in a one-column dynamic section and returns its description.
  private ApplicationDescription firstApplication(Application application) {
    Container section = container("FlexContainer",
                                  "d-flex flex-column d-md-grid layout-sticky-application grid-cols grid-cols-md-12 grid-cols-lg-12 grid-cols-xl-12");
    Container cell = cell("flex-cell");
    children(cell, application);
    children(section, cell);
    return descriptionService.toPageDescription(page(section), "portal::test::home", LayoutVersion.PUBLISHED)
                             .sections()
                             .get(0)
                             .columnsContent()
                             .get(0)
                             .get(0);
  }

  // A window read from a dynamic section and sent unchanged into a grid cell is placed there by
  // its id and without a height.
  @Test
  public void anApplicationMovedAsReadIntoAGridCellIsPlaced() throws Exception {
    Container grid = container("GridContainer",
                               "d-flex flex-column d-md-grid grid-cols grid-cols-xl-1 grid-rows grid-rows-xl-1");
    children(grid,
             cell("grid-cell grid-cell-colspan grid-cell-colspan-xl-1 grid-cell-rowspan grid-cell-rowspan-xl-1"));
    // A dynamic section with windows 5 and 6 in its middle cell, then a 1 × 1 grid.
    Page stored = storedPage(flexSection("5", "6"), grid);

    PageDescription read = descriptionService.toPageDescription(stored, "portal::test::home", LayoutVersion.PUBLISHED);
    SectionDescription dynamicRead = read.sections().get(0);
    // Window 5 as read; it has no stored height, so its height block is disabled.
    ApplicationDescription moved = dynamicRead.columnsContent().get(1).get(0);

    Assertions.assertEquals(Boolean.FALSE, moved.styling().height().enabled());

    // The dynamic section keeps only window 6 in its middle column, freeing 5 for the grid.
    SectionDescription dynamicKept = new SectionDescription(dynamicRead.sectionId(),
                                                            SectionType.DYNAMIC,
                                                            3,
                                                            null,
                                                            List.of(List.of(),
                                                                    List.of(dynamicRead.columnsContent().get(1).get(1)),
                                                                    List.of()),
                                                            null,
                                                            null,
                                                            null);
    SectionDescription gridRead = read.sections().get(1);
    SectionDescription gridKept = new SectionDescription(gridRead.sectionId(),
                                                         SectionType.GRID,
                                                         1,
                                                         1,
                                                         null,
                                                         List.of(new CellDescription(gridRead.cells().get(0).cellId(),
                                                                                     1,
                                                                                     1,
                                                                                     null,
                                                                                     null,
                                                                                     moved)),
                                                         null,
                                                         null);

    LayoutModel result = toPageLayout(List.of(dynamicKept, gridKept), stored);

    LayoutModel placed =
                       result.getChildren()
                             .get(0)
                             .getChildren()
                             .get(1)
                             .getChildren()
                             .get(0)
                             .getChildren()
                             .get(0);
    Assertions.assertEquals("5", placed.getStorageId());
    Assertions.assertNull(placed.getHeight());
  }

  // A window stored with a height and moved into a grid cell is written without the height.
  @Test
  public void anApplicationMovedIntoAGridCellLeavesItsHeightBehind() throws Exception {
    Container grid = container("GridContainer",
                               "d-flex flex-column d-md-grid grid-cols grid-cols-xl-1 grid-rows grid-rows-xl-1");
    children(grid,
             cell("grid-cell grid-cell-colspan grid-cell-colspan-xl-1 grid-cell-rowspan grid-cell-rowspan-xl-1"));
    Container dynamic = flexSection("5", "6");
    ((Application) ((Container) dynamic.getChildren().get(1)).getChildren().get(0)).setHeight("300px");
    Page stored = storedPage(dynamic, grid);

    PageDescription read = descriptionService.toPageDescription(stored, "portal::test::home", LayoutVersion.PUBLISHED);
    ApplicationDescription withHeight = read.sections().get(0).columnsContent().get(1).get(0);

    // In the dynamic section the height reads enabled.
    Assertions.assertEquals(Boolean.TRUE, withHeight.styling().height().enabled());

    SectionDescription gridKept = new SectionDescription(read.sections().get(1).sectionId(),
                                                         SectionType.GRID,
                                                         1,
                                                         1,
                                                         null,
                                                         List.of(new CellDescription(read.sections().get(1).cells().get(0).cellId(),
                                                                                     1,
                                                                                     1,
                                                                                     null,
                                                                                     null,
                                                                                     new ApplicationDescription("5",
                                                                                                                null,
                                                                                                                null,
                                                                                                                null,
                                                                                                                null,
                                                                                                                null,
                                                                                                                null,
                                                                                                                false,
                                                                                                                null))),
                                                         null,
                                                         null);

    LayoutModel result = toPageLayout(List.of(gridKept), stored);

    LayoutModel placed =
                       result.getChildren()
                             .get(0)
                             .getChildren()
                             .get(0)
                             .getChildren()
                             .get(0)
                             .getChildren()
                             .get(0);
    Assertions.assertEquals("5", placed.getStorageId());
    Assertions.assertNull(placed.getHeight());
  }

  // Live page write for the test user in English, without image tracking.
  private LayoutModel toPageLayout(List<SectionDescription> sections, Page stored) throws Exception {
    return descriptionService.toPageLayout(sections, stored, "john", Locale.ENGLISH);
  }

  // Checks a refusal against an empty editor page.
  private void assertPageRefused(Class<? extends Exception> type, String refusal, List<SectionDescription> sections) {
    assertPageRefused(type, refusal, sections, storedPage());
  }

  // Requires the given exception type and compares its message exactly.
  private void assertPageRefused(Class<? extends Exception> type,
                                 String refusal,
                                 List<SectionDescription> sections,
                                 Page stored) {
    Assertions.assertEquals(refusal, Assertions.assertThrows(type, () -> toPageLayout(sections, stored)).getMessage());
  }

  // A new dynamic section; null content leaves every column empty.
  private SectionDescription dynamic(Integer columns, List<List<ApplicationDescription>> content) {
    return new SectionDescription(null, SectionType.DYNAMIC, columns, null, content, null, null, null);
  }

  // A new grid section with the given cells; positions not covered are filled with empty cells.
  private SectionDescription grid(int columns, int rows, CellDescription... cells) {
    return new SectionDescription(null, SectionType.GRID, columns, rows, null, List.of(cells), null, null);
  }

  // Three-cell dynamic section, 4 of 12 columns each at xl, with both given windows in the middle
  // cell, index 1, the cell the hiding tests use.
  private Container flexSection(String firstWindow, String secondWindow) {
    String cellClass = "flex-cell grid-cell-colspan grid-cell-colspan-xl-4 grid-cell-rowspan grid-cell-rowspan-xl-1";
    Container section = container("FlexContainer",
                                  "d-flex flex-column d-md-grid layout-sticky-application grid-cols grid-cols-md-12 grid-cols-lg-12 grid-cols-xl-12");
    Container middle = cell(cellClass);
    children(middle, application(firstWindow, null, null), application(secondWindow, null, null));
    children(section, cell(cellClass), middle, cell(cellClass));
    return section;
  }

  // A page named page holding one editor parent with the given sections.
  private Page storedPage(Container... sections) {
    Container parent = container("system:/groovy/portal/webui/container/UIPageLayout.gtmpl", null);
    children(parent, sections);
    Page page = new Page("page");
    children(page, parent);
    return page;
  }

  /**
   * @return the page layout shipped as {@code nameId} in
   *         {@code section-templates.json}
   */
  @SneakyThrows
  private Container shippedSection(String nameId) {
    // The template file is read from the test class path.
    try (InputStream inputStream = getClass().getClassLoader().getResourceAsStream("section-templates.json")) {
      for (JsonNode descriptor : JSON.readTree(inputStream).get("descriptors")) {
        // Each descriptor's content is parsed again into a LayoutModel and turned into portal
        // objects by EntityMapper.
        if (nameId.equals(descriptor.get("nameId").asString())) {
          LayoutModel model = JSON.readValue(descriptor.get("content").asString(), LayoutModel.class);
          return (Container) EntityMapper.toModelObject(model);
        }
      }
    }
    // Reached only when no descriptor has the requested name.
    throw new IllegalStateException("No shipped section template named " + nameId);
  }

  // Page-shaped container for the description tests: an editor parent with one section, inside a
  // plain container.
  private Container page(Container section) {
    Container parent = container("system:/groovy/portal/webui/container/UIPageLayout.gtmpl", null);
    children(parent, section);
    Container page = new Container("page");
    children(page, parent);
    return page;
  }

  // A CellContainer with the given classes.
  private Container cell(String cssClass) {
    return container("CellContainer", cssClass);
  }

  // A new background image on a stored page is written as a placeholder and recorded against the
  // live page and section, so its url can be resolved after commit.
  @Test
  public void aNewImageOfAStyledPageSurvivesValidationAsAPlaceholderKeyedOnTheLivePage() throws Exception {
    // given a persisted page with a persisted section
    Container section = container("FlexContainer", "layout-section");
    children(section, container("CellContainer", null));
    Page stored = storedPage(section);
    // and a styling description that points at the not-yet-saved new background image
    ImageConsumption images = new ImageConsumption("page_44", key -> "u1".equals(key));
    StylingDescription styling = new StylingDescription(null, null, null,
                                                        new BackgroundBlock(true,
                                                                            null,
                                                                            "#222222",
                                                                            null,
                                                                            null,
                                                                            null,
                                                                            null,
                                                                            null,
                                                                            null,
                                                                            new BackgroundImageBlock("u1",
                                                                                                     null,
                                                                                                     null,
                                                                                                     null,
                                                                                                     null,
                                                                                                     null,
                                                                                                     null,
                                                                                                     null)),
                                                        null,
                                                        null);
    // when it is applied to the saved page
    LayoutModel result = descriptionService.toStyledPage(List.of(new ElementStyling(section.getStorageId(), styling, null)),
                                                         stored,
                                                         "john",
                                                         images);
    // then the new image is written with a placeholder
    LayoutModel written = result.getChildren().get(0).getChildren().get(0);
    // The placeholder is upload_ plus the upload id, and the size defaults to cover.
    assertEquals("upload_u1", written.getBackgroundImage());
    assertEquals("cover", written.getBackgroundSize());
    // and the image is recorded against the live page and section
    assertEquals(new ImageTarget("containerBackground", "page_44_" + section.getStorageId()),
                 images.getTargets().get("u1"));
    // when the image is committed and its url resolved
    images.setUrl("u1", "/portal/rest/v1/social/attachments/containerBackground/page_44_" + section.getStorageId() + "/9");
    // the placeholder maps to the live image url
    assertEquals("/portal/rest/v1/social/attachments/containerBackground/page_44_" + section.getStorageId() + "/9",
                 images.resolve(written.getBackgroundImage()));
  }

  // A new image on a section without storage id is keyed on the upload id instead.
  @Test
  public void aNewImageOfANewSectionInARebuiltPageIsKeyedOnItsUploadId() throws Exception {
    ImageConsumption images = new ImageConsumption("page_44", key -> "u1".equals(key));
    StylingDescription styling = new StylingDescription(null, null, null,
                                                        new BackgroundBlock(true,
                                                                            null,
                                                                            null,
                                                                            null,
                                                                            null,
                                                                            null,
                                                                            null,
                                                                            null,
                                                                            null,
                                                                            new BackgroundImageBlock("u1",
                                                                                                     null,
                                                                                                     "contain",
                                                                                                     "top left",
                                                                                                     null,
                                                                                                     null,
                                                                                                     null,
                                                                                                     null)),
                                                        null,
                                                        null);
    // given a page description where the new section carries no storage id yet
    SectionDescription section = new SectionDescription(null, SectionType.DYNAMIC, 1, null, List.of(List.of()), null, styling, null);
    // when applied to the previous stored page
    LayoutModel result = descriptionService.toPageLayout(List.of(section), storedPage(), "john", Locale.ENGLISH, images);
    // then the new image is written with a placeholder
    LayoutModel written = result.getChildren().get(0).getChildren().get(0);
    // Size and position are written as sent, and the image as the placeholder.
    assertEquals("upload_u1", written.getBackgroundImage());
    assertEquals("contain", written.getBackgroundSize());
    assertEquals("top left", written.getBackgroundPosition());
    // and the image is recorded against the new section
    assertEquals(new ImageTarget("containerBackground", "page_44_u1"),
                 images.getTargets().get("u1"));
  }

  private Container container(String template, String cssClass) {
    // The storage id is random rather than a fixed value. The first test reads it back
    // through getStorageId() to build the expected keys.
    Container container = new Container(UUID.randomUUID().toString());
    // Children start as an empty list rather than null.
    container.setTemplate(template);
    container.setCssClass(cssClass);
    container.setChildren(new ArrayList<>());
    return container;
  }

  // The storage id also names the persistent state, so a window kept by id stays tied to the same
  // state.
  private Application application(String storageId, String cssClass, ModelStyle style) {
    Application application = new Application(storageId);
    application.setState(new PersistentApplicationState(storageId));
    application.setCssClass(cssClass);
    application.setCssStyle(style);
    return application;
  }

  // Replaces the children with a mutable copy of the given ones.
  private void children(Container container, ModelObject... children) {
    container.setChildren(new ArrayList<>(java.util.List.of(children)));
  }

  // A label with English as default language and one English value.
  private NodeLabel nodeLabel(String english) {
    NodeLabel nodeLabel = new NodeLabel();
    nodeLabel.setDefaultLanguage("en");
    nodeLabel.setLabels(java.util.Map.of("en", english));
    return nodeLabel;
  }

  // Mocked page state; with no access permissions it answers null, not an empty list.
  private PageState pageState(String type, String link, String editPermission, String... accessPermissions) {
    PageState state = mock(PageState.class);
    lenient().when(state.getType()).thenReturn(type);
    lenient().when(state.getLink()).thenReturn(link);
    lenient().when(state.getEditPermission()).thenReturn(editPermission);
    lenient().when(state.getAccessPermissions()).thenReturn(accessPermissions.length == 0 ? null : List.of(accessPermissions));
    return state;
  }

  // A fresh application with its own mutable preference list on each call, so windows built from
  // two calls never share a list.
  private PortletInstance widgetApplication() {
    PortletInstance application = new PortletInstance();
    application.setContentId("ide/WidgetPortlet");
    application.setName("Widget");
    application.setPreferences(new ArrayList<>(java.util.List.of(new PortletInstancePreference("data.init", "{}"))));
    return application;
  }

  // The content id depends on the id alone: content/NewsListView for 10, layout/Links for any
  // other, which callers may overwrite.
  private PortletInstance instance(long id, long categoryId, String name, String description, boolean disabled) {
    PortletInstance instance = new PortletInstance();
    instance.setId(id);
    instance.setCategoryId(categoryId);
    instance.setName(name);
    instance.setDescription(description);
    instance.setDisabled(disabled);
    instance.setContentId(id == 10 ? "content/NewsListView" : "layout/Links");
    return instance;
  }

  // Mocked node with a real NodeState: page, visibility, label Label and target NEW_TAB; a
  // TEMPORAL node gets publication times of 1000 and 2000 ms.
  private NodeContext<NodeContext<Object>> node(long id,
                                                String name,
                                                org.exoplatform.portal.mop.page.PageKey pageRef,
                                                Visibility visibility) {
    @SuppressWarnings("unchecked")
    NodeContext<NodeContext<Object>> node = mock(NodeContext.class);
    lenient().when(node.getId()).thenReturn(String.valueOf(id));
    lenient().when(node.getName()).thenReturn(name);
    org.exoplatform.portal.mop.navigation.NodeState.Builder builder =
                                                                   new org.exoplatform.portal.mop.navigation.NodeState.Builder()
                                                                                                                                .pageRef(pageRef)
                                                                                                                                .visibility(visibility)
                                                                                                                                .label("Label")
                                                                                                                                .target("NEW_TAB");
    if (visibility == Visibility.TEMPORAL) {
      builder.startPublicationTime(1000L).endPublicationTime(2000L);
    }
    lenient().when(node.getState()).thenReturn(builder.build());
    lenient().when(node.getNodeCount()).thenReturn(0);
    return node;
  }

  // Stubs the child count and each child by index; the raw cast lets get(i) answer a NodeContext
  // of this generic type.
  @SuppressWarnings({ "unchecked", "rawtypes" })
  @SafeVarargs
  private void nodes(NodeContext<NodeContext<Object>> parent, NodeContext<NodeContext<Object>>... children) {
    when(parent.getNodeCount()).thenReturn(children.length);
    for (int i = 0; i < children.length; i++) {
      when((NodeContext) parent.get(i)).thenReturn(children[i]);
    }
  }

  // Captures every preference expansion and requires each to be a draft copy: not an export, with
  // the draft property set to true.
  private void assertCopiedForADraft() {
    ArgumentCaptor<PortletInstanceContext> contexts = forClass(PortletInstanceContext.class);
    verify(portletInstanceService,
           atLeastOnce()).expandPortletPreferences((Application) any(), contexts.capture());
    assertTrue(contexts.getAllValues().stream().allMatch(c -> !c.isExport()
                                                              && c.getProperties() != null
                                                              && "true".equals(c.getProperties().get("draft"))));
  }
}
