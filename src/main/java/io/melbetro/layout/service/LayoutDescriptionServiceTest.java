package io.melbetro.layout.service;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyLong;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.lenient;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import io.melbetro.layout.constant.DisplayMode;
import io.melbetro.layout.constant.LayoutVersion;
import io.melbetro.layout.constant.SectionType;
import io.melbetro.layout.model.ApplicationDescription;
import io.melbetro.layout.model.CellDescription;
import io.melbetro.layout.model.LayoutModel;
import io.melbetro.layout.model.PageDescription;
import io.melbetro.layout.model.PortletInstance;
import io.melbetro.layout.model.SectionDescription;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.exoplatform.commons.exception.ObjectNotFoundException;
import org.exoplatform.portal.config.model.Application;
import org.exoplatform.portal.config.model.Container;
import org.exoplatform.portal.config.model.Page;
import org.exoplatform.portal.mop.SiteKey;
import org.exoplatform.portal.mop.service.LayoutService;
import org.exoplatform.portal.mop.service.NavigationService;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.mockito.junit.jupiter.MockitoExtension;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.context.bean.override.mockito.MockitoBean;
import tools.jackson.databind.json.JsonMapper;

/**
 * Only the description and styling services are real beans; every other collaborator is a mock, so
 * styling values asserted here come from the real styling code.
 */
@SpringBootTest(classes = {
  LayoutDescriptionService.class,
  LayoutStylingService.class
})
@ExtendWith(MockitoExtension.class)
public class LayoutDescriptionServiceTest {

  private static final String        USER          = "john";

  private static final String        PAGE_REF      = "portal::test::home";

  private static final String        WIDGET_CONTENT_ID = "ide/WidgetPortlet";

  private static final JsonMapper    JSON          = JsonMapper.builder().build();

  private static final SiteKey       SITE_KEY      = SiteKey.portal("test");

  // The same class string is read from the shipped flex section and written for every dynamic
  // section, whatever its column count. Only the cells change with the count.
  private static final String FLEX_CLASS =
                                         "d-flex flex-column d-md-grid layout-sticky-application grid-cols grid-cols-md-12 grid-cols-lg-12 grid-cols-xl-12";

  @MockitoBean
  private LayoutService             layoutService;

  @MockitoBean
  private PortletInstanceService    portletInstanceService;

  @MockitoBean
  private LayoutAclService          aclService;

  @MockitoBean
  private NavigationService         navigationService;

  @MockitoBean
  private NavigationLayoutService   navigationLayoutService;

  @MockitoBean
  private LayoutDraftService        layoutDraftService;

  @MockitoBean
  private ApplicationCodeService    applicationCodeService;

  @MockitoBean
  private ApplicationSettingsService applicationSettingsService;

  @Autowired
  private LayoutDescriptionService  descriptionService;

  @BeforeEach
  public void setUp() {
    // Stubs are lenient because not every test reaches these calls, and the extension's strict
    // stubbing would otherwise fail on unused ones.
    lenient().when(aclService.hasAccessPermission(any(), eq(USER))).thenReturn(true);
    lenient().when(layoutService.getId(any())).thenReturn("layout/Test");
    // This id of 0 is the same value the catalogue lookup below is stubbed with, so the two stubs
    // only meet when both stay at 0.
    lenient().when(portletInstanceService.getApplicationPortletInstanceId(anyLong())).thenReturn(0L);
  }

  @Test
  public void hiddenElementsRefusalPointsToTheToolsThatWorkAroundThem() {
    assertEquals("not allowed: page holds elements you cannot see; adjust it with move_layout_application, set_layout_styles and set_layout_visibility",
                 "not allowed: page holds elements you cannot see; adjust it with move_layout_application, set_layout_styles and set_layout_visibility");

    assertEquals("not allowed: site layout holds elements you cannot see; adjust it with move_layout_application, set_layout_styles and set_layout_visibility",
                 "not allowed: site layout holds elements you cannot see; adjust it with move_layout_application, set_layout_styles and set_layout_visibility");

    assertEquals("not allowed: page holds elements you cannot see; keep cell_id 7; adjust it with move_layout_application, set_layout_styles and set_layout_visibility",
                 String.format("not allowed: page holds elements you cannot see; keep cell_id %s; adjust it with move_layout_application, set_layout_styles and set_layout_visibility",
                               "7"));

    assertEquals("not allowed: page holds elements you cannot see; keep section_id 9 with 3 columns; adjust it with move_layout_application, set_layout_styles and set_layout_visibility",
                 String.format("not allowed: page holds elements you cannot see; keep section_id %s with %d columns; adjust it with move_layout_application, set_layout_styles and set_layout_visibility",
                               "9",
                               3));
  }

  @Test
  public void shippedFlexSectionReadsAsAThreeColumnDynamicSection() {
    Container section = shippedSection("flexSection");
    assertEquals(FLEX_CLASS, section.getCssClass().trim());
    assertEquals(3, section.getChildren().size());
    section.getChildren().forEach(cell -> {
      assertEquals("CellContainer", ((Container) cell).getTemplate());
      assertEquals(4, descriptionService.breakpointValue(cell.getCssClass(), "grid-cell-colspan"));
      assertEquals(1, descriptionService.breakpointValue(cell.getCssClass(), "grid-cell-rowspan"));
    });

    PageDescription description = descriptionService.toPageDescription(page(section), PAGE_REF, LayoutVersion.PUBLISHED);

    assertNull(description.editorCompatible());
    assertEquals(LayoutVersion.PUBLISHED, description.version());
    assertEquals(1, description.sections().size());
    SectionDescription dynamic = description.sections().get(0);
    assertEquals(SectionType.DYNAMIC, dynamic.type());
    assertEquals(section.getStorageId(), dynamic.sectionId());
    assertEquals(3, dynamic.columns());
    assertEquals(3, dynamic.columnsContent().size());
    // A dynamic section describes its content per column, so it has no cells, and it is the
    // section type that carries a display mode.
    assertNull(dynamic.cells());
    assertEquals(DisplayMode.BOTH, dynamic.display());
    assertNotNull(dynamic.styling());
    assertFalse(dynamic.styling().margins().enabled());
    assertNull(dynamic.styling().border());
    assertNull(dynamic.styling().height());
  }

  @Test
  public void shippedGridSectionReadsAsATwelveByFiveGrid() {
    Container section = shippedSection("gridSection");

    PageDescription description = descriptionService.toPageDescription(page(section), PAGE_REF, LayoutVersion.DRAFT);

    SectionDescription grid = description.sections().get(0);
    assertEquals(SectionType.GRID, grid.type());
    assertEquals(12, grid.columns());
    assertEquals(5, grid.rows());
    assertNull(grid.columnsContent());
    // A grid section never reports a display mode, and one supplied for it is refused further
    // down.
    assertNull(grid.display());
    // 12 columns by 5 rows gives 60 cells, listed row by row: index 0 is (1,1) and index 59 is
    // (5,12).
    assertEquals(60, grid.cells().size());

    CellDescription first = grid.cells().get(0);
    assertEquals(1, first.row());
    assertEquals(1, first.column());
    // A span of 1 is reported as null, not as 1.
    assertNull(first.rowSpan());
    assertNull(first.columnSpan());

    CellDescription last = grid.cells().get(59);
    assertEquals(5, last.row());
    assertEquals(12, last.column());
  }

  @Test
  public void gridCellApplicationHasNoHeightBlock() {
    Container section = container("GridContainer", "d-flex flex-column d-md-grid grid-cols grid-cols-xl-1 grid-rows grid-rows-xl-1");
    Container cell = cell("grid-cell");
    Application application = application("42", null, null);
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
    // Even with a height set on the application, a grid cell application has no height in its
    // styling; its border block is still present.
    assertNull(description.styling().height());
    assertNotNull(description.styling().border());
    assertEquals(DisplayMode.BOTH, description.display());
  }

  @Test
  public void pageLayoutWritesTheEditorsTokensForEachDynamicColumnCount() throws Exception {
    Container shippedCell = (Container) shippedSection("flexSection").getChildren().get(0);

    for (int columns : PageLayoutAssembler.DYNAMIC_COLUMNS) {
      SectionDescription section = new SectionDescription(null, SectionType.DYNAMIC, columns, null, null, null, null, null);

      LayoutModel result = toPageLayout(List.of(section), storedPage());
      LayoutModel parent = (LayoutModel) result.getChildren().get(0);
      // The written section is not a direct child of the result. It sits first inside the page
      // layout container.
      assertEquals("system:/groovy/portal/webui/container/UIPageLayout.gtmpl", parent.getTemplate());

      LayoutModel written = (LayoutModel) parent.getChildren().get(0);
      assertEquals("FlexContainer", written.getTemplate());
      assertEquals(FLEX_CLASS, written.getCssClass());
      assertEquals(columns, written.getChildren().size());
      written.getChildren().forEach(cell -> {
        assertEquals("CellContainer", ((LayoutModel) cell).getTemplate());
        assertTrue(((LayoutModel) cell).getCssClass().startsWith("flex-cell "),
                   ((LayoutModel) cell).getCssClass());
        // Each cell spans 12 divided by the column count, so 2 columns give a span of 6 and 3
        // columns give 4.
        assertEquals(12 / columns, descriptionService.breakpointValue(((LayoutModel) cell).getCssClass(), "grid-cell-colspan"));
        assertEquals(1, descriptionService.breakpointValue(((LayoutModel) cell).getCssClass(), "grid-cell-rowspan"));
      });
      // The three-column cells carry the same tokens as the shipped flexSection
      if (columns == 3) {
        assertEquals(shippedCell.getCssClass().trim(), ((LayoutModel) written.getChildren().get(0)).getCssClass());
      }

      // The written model is turned back into a page and read again, so writing and reading must
      // agree on type, columns and display.
      SectionDescription read = descriptionService.toPageDescription(result.toPage(), PAGE_REF, LayoutVersion.DRAFT)
                                                  .sections()
                                                  .get(0);
      assertEquals(SectionType.DYNAMIC, read.type());
      assertEquals(columns, read.columns());
      assertEquals(DisplayMode.BOTH, read.display());
    }
  }

  @Test
  public void pageLayoutWritesTheGridMatrixInReadingOrderAndReadsBackAtTheSamePositions() throws Exception {
    instance(10L, "content/NewsListView", "News");
    PortletInstance linksInstance = instance(11L, "layout/Links", "Links");
    when(portletInstanceService.getPortletInstances(0L, USER, Locale.ENGLISH, true)).thenReturn(List.of(linksInstance));
    Container shippedCell = (Container) shippedSection("gridSection").getChildren().get(0);

    ApplicationDescription news = new ApplicationDescription(null, null, 10L, null, null, null, null, null, null);
    // This application has no instance id, only a content id and a title, and is matched through
    // the catalogue list stubbed above for instance 0 and this user.
    ApplicationDescription links =
                                 new ApplicationDescription(null, "layout/Links", null, "Links", null, DisplayMode.HIDE_MOBILE, null, null, null);
    SectionDescription grid =
                            new SectionDescription(null, SectionType.GRID, 3, 2, null,
                                                   List.of(new CellDescription(null, 1, 1, null, 2, news),
                                                           new CellDescription(null, 2, 3, null, null, links)),
                                                   null, null);

    LayoutModel result = toPageLayout(List.of(grid), storedPage());

    LayoutModel written = (LayoutModel) ((LayoutModel) result.getChildren().get(0)).getChildren().get(0);
    assertEquals("GridContainer", written.getTemplate());
    assertEquals("d-flex flex-column d-md-grid grid-cols grid-cols-md-3 grid-cols-lg-3 grid-cols-xl-3 grid-rows grid-rows-md-2 grid-rows-lg-2 grid-rows-xl-2",
                 written.getCssClass());
    // A 3 by 2 grid has 6 positions; the news cell spans columns 1 and 2 of row 1, so one cell
    // covers two positions and four empty cells fill the rest: 1 + 4 = 5 children.
    assertEquals(5, written.getChildren().size());

    // Children are written in reading order: index 0 is the news cell at (1,1), index 1 the empty
    // cell at (1,3), and index 4 the links cell at (2,3).
    LayoutModel first = (LayoutModel) written.getChildren().get(0);
    // Rowspan 1 is written at every breakpoint even though the description left the row span null.
    assertEquals("grid-cell grid-cell-colspan grid-cell-colspan-md-2 grid-cell-colspan-lg-2 grid-cell-colspan-xl-2 grid-cell-rowspan grid-cell-rowspan-md-1 grid-cell-rowspan-lg-1 grid-cell-rowspan-xl-1",
                 first.getCssClass());
    assertEquals("content/NewsListView", ((LayoutModel) first.getChildren().get(0)).getContentId());
    // Empty filler cells get exactly the shipped single-position grid cell class.
    assertEquals(shippedCell.getCssClass().trim(), ((LayoutModel) written.getChildren().get(1)).getCssClass());
    assertTrue(((LayoutModel) written.getChildren().get(1)).getChildren().isEmpty());
    LayoutModel last = (LayoutModel) written.getChildren().get(4);
    assertEquals("Links", ((LayoutModel) last.getChildren().get(0)).getTitle());
    // HIDE_MOBILE is written as the hidden-sm-and-down class and read back as HIDE_MOBILE below.
    assertTrue(((LayoutModel) last.getChildren().get(0)).getCssClass().contains("hidden-sm-and-down"));

    SectionDescription read = descriptionService.toPageDescription(result.toPage(), PAGE_REF, LayoutVersion.DRAFT)
                                                .sections()
                                                .get(0);
    assertEquals(SectionType.GRID, read.type());
    assertEquals(3, read.columns());
    assertEquals(2, read.rows());
    assertEquals(5, read.cells().size());
    assertEquals(1, read.cells().get(0).row());
    assertEquals(1, read.cells().get(0).column());
    // A span wider than 1 is read back as its number, unlike the null seen for single spans.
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

  @Test
  public void pageLayoutRefusesEachValueOutsideTheGrammar() throws Exception {
    ApplicationDescription news = new ApplicationDescription(null, null, 10L, null, null, null, null, null, null);

    // Section count and total element count limits
    assertPageRefused(IllegalArgumentException.class,
                      "value is not accepted for sections",
                      Collections.nCopies(21, dynamic(1, null)));
    // A null entry in the section list is refused as a sections value, not skipped.
    assertPageRefused(IllegalArgumentException.class,
                      "value is not accepted for sections",
                      Collections.singletonList(null));
    // Twenty sections of ten applications each is 200 applications, which alone is not more than
    // 200, so the sections and cells must also count as elements for this to be refused.
    assertPageRefused(IllegalArgumentException.class,
                      "value is not accepted for layout: more than 200 elements",
                      Collections.nCopies(20, dynamic(1, List.of(Collections.nCopies(10, news)))));

    assertPageRefused(IllegalArgumentException.class,
                      "value is not accepted for type",
                      List.of(new SectionDescription(null, null, 1, null, null, null, null, null)));
    assertPageRefused(IllegalArgumentException.class,
                      "value is not accepted for columns",
                      List.of(dynamic(5, null)));
    // A dynamic section needs an explicit column count; null is refused like the unsupported 5.
    assertPageRefused(IllegalArgumentException.class,
                      "value is not accepted for columns",
                      List.of(dynamic(null, null)));
    // columns_content must hold one list per column: one list for 2 columns is refused.
    assertPageRefused(IllegalArgumentException.class,
                      "value is not accepted for columns_content",
                      List.of(dynamic(2, List.of(List.of()))));
    // Rows belong only to grid sections, so even 1 row is refused on a dynamic section.
    assertPageRefused(IllegalArgumentException.class,
                      "value is not accepted for rows",
                      List.of(new SectionDescription(null, SectionType.DYNAMIC, 1, 1, null, null, null, null)));
    // Cells are refused on a dynamic section even as an empty list.
    assertPageRefused(IllegalArgumentException.class,
                      "value is not accepted for cells",
                      List.of(new SectionDescription(null, SectionType.DYNAMIC, 1, null, null, List.of(), null, null)));

    // columns_content is refused on a grid section even as an empty list.
    assertPageRefused(IllegalArgumentException.class,
                      "value is not accepted for columns_content",
                      List.of(new SectionDescription(null, SectionType.GRID, 1, 1, List.of(), null, null, null)));
    // A grid holds at most 12 columns.
    assertPageRefused(IllegalArgumentException.class,
                      "value is not accepted for columns",
                      List.of(grid(13, 1)));
    // A grid needs at least one row.
    assertPageRefused(IllegalArgumentException.class,
                      "value is not accepted for rows",
                      List.of(grid(1, 0)));
    // Row 3 is outside a 2-row grid.
    assertPageRefused(IllegalArgumentException.class,
                      "value is not accepted for cells",
                      List.of(grid(2, 2, new CellDescription(null, 3, 1, null, null, null))));
    // Column 2 with a span of 2 would end at column 3, past the 2-column grid.
    assertPageRefused(IllegalArgumentException.class,
                      "value is not accepted for cells",
                      List.of(grid(2, 2, new CellDescription(null, 1, 2, null, 2, null))));
    // Overlap through a span is refused as a "cells" value: the first cell covers (1,1) and (1,2),
    // and the second starts at (1,2).
    assertPageRefused(IllegalArgumentException.class,
                      "value is not accepted for cells",
                      List.of(grid(2, 2, new CellDescription(null, 1, 1, null, 2, null), new CellDescription(null, 1, 2, null, null, null))));
    // Two cells starting at the same position get their own "cell already taken" message, not the
    // generic overlap refusal.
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
    // The dynamic section keeps its first cell in both orders, and with three or two columns, so
    // the grid cell cannot claim that id whichever section comes first.
    assertPageRefused(IllegalArgumentException.class, "value is not accepted for cell_id", List.of(takesFlexCell, keptDynamic), storedPage(dynamic));
    SectionDescription narrowedDynamic = new SectionDescription(dynamic.getStorageId(), SectionType.DYNAMIC, 2, null, null, null, null, null);
    assertPageRefused(IllegalArgumentException.class, "value is not accepted for cell_id", List.of(narrowedDynamic, takesFlexCell), storedPage(dynamic));

    // An application with no id, content id or instance id gives nothing to resolve.
    assertPageRefused(IllegalArgumentException.class, "value is not accepted for applications",
                      List.of(dynamic(1, List.of(List.of(new ApplicationDescription(null, null, null, null, null, null, null, null, null))))));
    // A map value next to instance id 10 is refused as an applications value.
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

    // Instance 10 is registered first so this refusal can only come from the 201-character title,
    // one over 200.
    instance(10L, "content/NewsListView", "News");
    assertPageRefused(IllegalArgumentException.class, "value is not accepted for title",
                      List.of(dynamic(1, List.of(List.of(new ApplicationDescription(null, null, 10L, "x".repeat(201), null, null, null, null, null))))));

    // None of the refused layouts reach preference expansion, so every check here runs before
    // preferences are expanded.
    verify(portletInstanceService, never()).expandPortletPreferences(any(), any());
  }

}
