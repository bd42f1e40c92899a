/*
 * Cross-checks the public tool methods of LayoutMcpTool and BrandingMcpTool against the tool
 * definitions parsed from ai-tool-definitions.json, then checks that client-style JSON arguments
 * bind to and from the model records. Two helpers feed the tests: toolMethods reflects the public
 * methods of both classes keyed by snake_case name, and definitions parses the classpath resource
 * keyed by tool name. The tests compare these maps on tool names, parameter names, required
 * properties and hint annotations. The binding tests parse the sample constants, convert nested
 * values into records, and assert the field values traced from each sample.
 */
package io.melbetro.layout.mcp;

import static java.util.Map.entry;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.melbetro.layout.constant.Alignment;
import io.melbetro.layout.constant.BackgroundMode;
import io.melbetro.layout.constant.DisplayMode;
import io.melbetro.layout.constant.HeightPreset;
import io.melbetro.layout.constant.LayoutVersion;
import io.melbetro.layout.constant.SectionType;
import io.melbetro.layout.mcp.model.ApplicationPlacement;
import io.melbetro.layout.mcp.model.ApplicationSettingsEntry;
import io.melbetro.layout.model.ApplicationDescription;
import io.melbetro.layout.model.ApplicationPosition;
import io.melbetro.layout.model.ApplicationToPlace;
import io.melbetro.layout.model.CellDescription;
import io.melbetro.layout.model.ElementDisplay;
import io.melbetro.layout.model.ElementStyling;
import io.melbetro.layout.model.PageDescription;
import io.melbetro.layout.model.SectionDescription;
import io.melbetro.layout.model.SidebarDisplayOptions;
import io.melbetro.layout.model.SiteColumnDescription;
import io.melbetro.layout.model.SiteContainerDescription;
import io.melbetro.layout.model.TopbarApplicationOption;
import io.melbetro.layout.model.TopbarDisplayOptions;
import io.melbetro.mcp.server.model.SimpleToolDefinition;
import io.melbetro.mcp.server.util.McpToolUtils;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Parameter;
import java.net.URL;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.springframework.ai.util.JsonHelper;

/**
 * Checks that {@code ai-tool-definitions.json} and the public methods of the
 * tool classes describe the same tools, and that sample arguments bind to the
 * parameters of those methods.
 */
public class LayoutMcpToolDefinitionsTest {

  /**
   * One shared helper parses the sample JSON into maps, converts values into typed records and
   * serializes records back to text, so every test exercises the same conversion and naming rules.
   */
  private static final JsonHelper JSON_HELPER     = new JsonHelper();

  /**
   * The second topbar application field is left out on purpose; the nested binding test expects it
   * to come back as null in the record, while the other fields keep their sample values.
   */
  private static final String     NAVIGATION_DISPLAY_SAMPLE = """
      {"topbar": {"display_company_name": true, "display_site_name": false, "display_mobile_company_logo": true,
                  "applications": [{"id": "search", "enabled": false, "mobile": true}]},
       "sidebar": {"allow_user_custom_home": true, "allowed_modes": ["icon", "sticky"], "default_mode": "icon"}}
      """;

  /**
   * Names of the tools that change state; everyToolIsAnnotatedByItsNature expects readOnlyHint
   * false for these 18 names and true for every other tool, such as list_sites or get_page_layout.
   */
  private static final Set<String> WRITE_TOOLS   = Set.of("upload_layout_image",
                                                          "update_theme",
                                                          "update_navigation_display",
                                                          "create_site",
                                                          "update_site",
                                                          "delete_site",
                                                          "set_site_layout",
                                                          "publish_layout",
                                                          "discard_layout_draft",
                                                          "create_page",
                                                          "update_page",
                                                          "delete_page",
                                                          "set_page_layout",
                                                          "set_layout_styles",
                                                          "set_layout_visibility",
                                                          "configure_layout_applications",
                                                          "move_layout_application",
                                                          "remove_layout_application");

  /**
   * These five names are all also write tools; each must carry destructiveHint true and require
   * approval, while any other tool must have both false, e.g. update_site is a write tool with
   * neither flag.
   */
  private static final Set<String> APPROVAL_TOOLS = Set.of("update_theme",
                                                           "update_navigation_display",
                                                           "delete_site",
                                                           "publish_layout",
                                                           "delete_page");

  /**
   * Gives a value for every create_page parameter, because the sample binding test fails on any
   * parameter the sample leaves out, optional or not.
   */
  private static final String     CREATE_PAGE_SAMPLE    = """
      {"site_id": 3, "parent_node_id": 11, "label": "Our team", "labels": {"fr": "Notre équipe"}, "url_name": "our-team",
       "type": "link", "page_template_id": 4, "page_ref": "portal::mysite::home", "url": "https://portal.example", "target": "new_tab",
       "icon": "fa-users", "visible": false, "scheduled": {"start": "2030-01-01T09:00:00Z", "end": "2030-01-02T09:00:00Z"},
       "access_permissions": ["Everyone"], "edit_permission": "*:/platform/administrators"}
      """;

  /**
   * Like the create sample, this names every update_page parameter so each one is bound and
   * type-checked.
   */
  private static final String     UPDATE_PAGE_SAMPLE    = """
      {"node_id": 12, "label": "Our team", "labels": {"fr": "Notre équipe"}, "url_name": "our-team", "type": "existing_page",
       "page_template_id": 4, "page_ref": "portal::mysite::home", "url": "https://portal.example", "target": "same_tab", "icon": "fa-users",
       "visible": true, "scheduled": {"start": "2030-01-01T09:00:00Z", "end": "2030-01-02T09:00:00Z"},
       "access_permissions": ["*:/platform/users"], "edit_permission": "*:/platform/administrators"}
      """;

  /**
   * Mixes a container referenced by container_id with unreferenced ones. The first topbar has no
   * applications key, so the bound record keeps that list null, and its two columns differ: one
   * sets width and alignments, the other only fit_content.
   */
  private static final String     SITE_LAYOUT_SAMPLE    = """
      {"site_id": 3,
       "left_sidebar": {"container_id": "12", "options": {"width": 250, "sticky": true, "display": "hide_mobile", "full_height": true},
                        "styling": {"margins": {"enabled": true, "all": 0}, "background": {"enabled": true, "color": "#111111", "scroll_color": "#222222"}},
                        "applications": [{"application_id": "5"}, {"instance_id": 10, "title": "News", "display": "hide_desktop",
                                          "styling": {"border": {"enabled": true, "color": "#123456", "size": 2, "shadow": true},
                                                      "text": {"enabled": true, "title": {"color": "#333333", "size": 18, "bold": true}}}}]},
       "right_sidebar": {"options": {"width": 300}},
       "topbars": [{"options": {"height": 60, "sticky": true},
                    "columns": [{"column_id": "14", "width": 200, "h_align": "end", "v_align": "center", "applications": [{"content_id": "social/Menu"}]}, {"fit_content": true, "applications": []}]}],
       "bottom_bars": []}
      """;

  private static final String     PAGE_LAYOUT_SAMPLE    = """
      {"page_ref": "portal::mysite::home",
       "sections": [{"section_id": "20", "type": "dynamic", "columns": 2,
                     "columns_content": [[{"application_id": "5", "title": "News"}, {"instance_id": 10, "display": "hide_mobile"}], []],
                     "styling": {"margins": {"enabled": true, "all": 10}}, "display": "both"},
                    {"type": "grid", "rows": 2, "columns": 3,
                     "cells": [{"row": 1, "column": 1, "column_span": 2, "application": {"content_id": "layout/Links",
                                "styling": {"border": {"enabled": true, "color": "#123456", "size": 2, "shadow": true}}}},
                               {"cell_id": "31", "row": 2, "column": 3}]}]}
      """;

  /**
   * The first element uses a negative top margin and a linear gradient with no display key; the
   * second uses the custom height preset and a display mode, so both absent and present display
   * values are traced.
   */
  private static final String     LAYOUT_STYLES_SAMPLE  = """
      {"page_ref": "portal::mysite::home", "site_id": 3,
       "elements": [{"element_id": "20", "styling": {"margins": {"enabled": true, "top": -10, "bottom": 30},
                                                     "background": {"enabled": true, "mode": "linear", "from": "#FF000080",
                                                                    "to": "#0000FFFF", "ratio": 40, "direction": "to_right"}}},
                    {"element_id": "5", "styling": {"height": {"enabled": true, "fixed": "custom", "custom_px": 420},
                                                    "corners": {"enabled": false}},
                     "display": "hide_mobile"}]}
      """;

  /**
   * Each element sets only some of display and styling, checking that styling is optional per
   * entry and that a negative margin still binds.
   */
  private static final String     LAYOUT_VISIBILITY_SAMPLE = """
      {"page_ref": "portal::mysite::home", "site_id": 3,
       "elements": [{"element_id": "20", "display": "hide_desktop"},
                    {"element_id": "5", "display": "both", "styling": {"margins": {"enabled": true, "top": -10}}}]}
      """;

  /**
   * The settings objects are free-form: they carry an explicit null and a snake_case key, both of
   * which must survive conversion unchanged because settings bind to a plain map, not a record.
   */
  private static final String     CONFIGURE_APPLICATIONS_SAMPLE = """
      {"page_ref": "portal::mysite::home", "site_id": 3,
       "applications": [{"application_id": "20", "settings": {"type": "CARD", "header": {"en": "Links", "fr": null},
                                                              "links": [{"name": {"en": "Portal"}, "url": "https://portal.example"}]}},
                        {"application_id": "21", "settings": {"limit": 4, "show_header": null}}]}
      """;

  /**
   * Every position field is set with a distinct value so that a swapped record component would
   * change the bound record and fail the equality check in the move test.
   */
  private static final String     MOVE_APPLICATION_SAMPLE = """
      {"page_ref": "portal::mysite::home", "site_id": 3, "application_id": "5",
       "application": {"instance_id": 10, "content_id": "layout/Links"},
       "position": {"section_id": "20", "container_id": "12", "column": 2, "row": 1, "index": 3, "before": "6", "after": "7"}}
      """;

  private static final String     CREATE_SITE_SAMPLE    = """
      {"name": "marketing", "label": "Marketing", "description": "About us", "template": "basic",
       "banner_upload_id": "u1", "access_permissions": ["Everyone"], "edit_permission": "*:/platform/administrators",
       "displayed": true, "icon": "fa-globe"}
      """;

  private static final String     UPDATE_SITE_SAMPLE    = """
      {"site_id": 3, "label": "Marketing", "description": "About us", "access_permissions": ["*:/platform/users"],
       "edit_permission": "*:/platform/administrators", "displayed": false, "icon": "fa-globe",
       "banner_upload_id": "u1", "remove_banner": false}
      """;

  /**
   * Shared by the sample map, the site layout binding test and the column width schema test, so
   * those three stay on the same tool.
   */
  private static final String     SITE_LAYOUT_TOOL = "set_site_layout";

  /**
   * Public methods of both classes are merged into one name space; a snake_case name repeated
   * across or within them makes Collectors.toMap throw in toolMethods and fails every test that
   * calls it.
   */
  private static final List<Class<?>> TOOL_CLASSES = List.of(LayoutMcpTool.class,
                                                             BrandingMcpTool.class);

  /**
   * One sample call per tool, written with the snake_case argument names a
   * client sends, bound through the server converter.
   */
  private static final Map<String, String> SAMPLE_INPUTS = Map.ofEntries(
    entry("list_sites", """
        {"keyword": "marketing"}
        """),
    entry("get_site", """
        {"site_id": 3, "version": "published"}
        """),
    entry("list_site_pages", """
        {"site_id": 3, "include_hidden": true}
        """),
    entry("get_page_layout", """
        {"page_ref": "portal::mysite::home", "version": "draft"}
        """),
    entry("list_layout_applications", """
        {"category_id": 2, "keyword": "news"}
        """),
    entry("update_theme", """
        {"part": "colors", "options": {"primaryColor": "#123456"}, "reset": ["secondaryColor"]}
        """),
    entry("update_navigation_display", """
        {"topbar": {"display_company_name": true, "display_site_name": false, "display_mobile_company_logo": true,
                    "applications": [{"id": "search", "enabled": false, "mobile": true}]},
         "sidebar": {"allow_user_custom_home": true, "allowed_modes": ["icon", "sticky"], "default_mode": "icon"}}
        """),
    entry("upload_layout_image", """
        {"image_base64": "aGVsbG8=", "file_name": "logo.png"}
        """),
    entry("create_site", """
        {"name": "marketing", "label": "Marketing", "description": "About us", "template": "basic",
         "banner_upload_id": "u1", "access_permissions": ["Everyone"], "edit_permission": "*:/platform/administrators",
         "displayed": true, "icon": "fa-globe"}
        """),
    entry("update_site", """
        {"site_id": 3, "label": "Marketing", "description": "About us", "access_permissions": ["*:/platform/users"],
         "edit_permission": "*:/platform/administrators", "displayed": false, "icon": "fa-globe",
         "banner_upload_id": "u1", "remove_banner": false}
        """),
    entry("delete_site", """
        {"site_id": 3}
        """),
    entry(SITE_LAYOUT_TOOL, """
        {"site_id": 3,
         "left_sidebar": {"container_id": "12", "options": {"width": 250, "sticky": true, "display": "hide_mobile", "full_height": true},
                          "styling": {"margins": {"enabled": true, "all": 0}, "background": {"enabled": true, "color": "#111111", "scroll_color": "#222222"}},
                          "applications": [{"application_id": "5"}, {"instance_id": 10, "title": "News", "display": "hide_desktop",
                                            "styling": {"border": {"enabled": true, "color": "#123456", "size": 2, "shadow": true},
                                                        "text": {"enabled": true, "title": {"color": "#333333", "size": 18, "bold": true}}}}]},
         "right_sidebar": {"options": {"width": 300}},
         "topbars": [{"options": {"height": 60, "sticky": true},
                      "columns": [{"column_id": "14", "width": 200, "h_align": "end", "v_align": "center", "applications": [{"content_id": "social/Menu"}]}, {"fit_content": true, "applications": []}]}],
         "bottom_bars": []}
        """),
    entry("publish_layout", """
        {"site_id": 3, "page_ref": "portal::mysite::home"}
        """),
    entry("discard_layout_draft", """
        {"site_id": 3, "page_ref": "portal::mysite::home"}
        """),
    entry("create_page", CREATE_PAGE_SAMPLE),
    entry("update_page", UPDATE_PAGE_SAMPLE),
    entry("delete_page", """
        {"node_id": 12}
        """),
    entry("set_page_layout", """
        {"page_ref": "portal::mysite::home",
         "sections": [{"section_id": "20", "type": "dynamic", "columns": 2,
                       "columns_content": [[{"application_id": "5", "title": "News"}, {"instance_id": 10, "display": "hide_mobile"}], []],
                       "styling": {"margins": {"enabled": true, "all": 10}}, "display": "both"},
                      {"type": "grid", "rows": 2, "columns": 3,
                       "cells": [{"row": 1, "column": 1, "column_span": 2, "application": {"content_id": "layout/Links",
                                  "styling": {"border": {"enabled": true, "color": "#123456", "size": 2, "shadow": true}}}},
                                 {"cell_id": "31", "row": 2, "column": 3}]}]}
        """),
    entry("set_layout_styles", LAYOUT_STYLES_SAMPLE),
    entry("set_layout_visibility", LAYOUT_VISIBILITY_SAMPLE),
    entry("configure_layout_applications", CONFIGURE_APPLICATIONS_SAMPLE),
    entry("move_layout_application", MOVE_APPLICATION_SAMPLE),
    entry("remove_layout_application", """
        {"page_ref": "portal::mysite::home", "site_id": 3, "application_id": "5"}
        """));

  /**
   * Compares the name sets in both directions: a public method without a definition and a
   * definition without a method both fail.
   */
  @Test
  public void everyPublicMethodHasADefinitionAndEveryDefinitionAMethod() {
    // Keys here are snake_case method names, e.g. a method named deletePage is expected under
    // delete_page.
    Map<String, Method> methods = toolMethods();
    Map<String, SimpleToolDefinition> definitions = definitions();
    // Key sets are compared as sets, so the order of definitions in the JSON file or of methods in
    // the classes does not matter.
    assertEquals(methods.keySet(), definitions.keySet());
  }

  /**
   * Requires that each schema property, once turned to camelCase, equals one method parameter
   * name, and that every required property is declared.
   */
  @Test
  public void everySchemaPropertyNamesACompiledParameter() {
    Map<String, Method> methods = toolMethods();
    definitions().forEach((name, definition) -> {
      // Relies on the first test for a matching method; a definition without one would give null
      // here and fail with a NullPointerException.
      Method method = methods.get(name);
      Set<String> parameterNames = Arrays.stream(method.getParameters())
                                         .map(Parameter::getName)
                                         .collect(Collectors.toSet());
      // When real parameter names are not kept in the class, reflection reports names like arg0
      // and arg1; no schema property would then match and arguments could not be bound by name.
      assertTrue(parameterNames.stream().noneMatch(p -> p.matches("arg\\d+")),
                 "module compiled without -parameters, " + name + " would receive no argument");

      // The input schema is held as JSON text and parsed to a map so its properties and required
      // entries can be read.
      Map<String, Object> schema = JSON_HELPER.fromJsonToMap(definition.getInputSchema());
      Map<String, Object> properties = (Map<String, Object>) schema.get("properties");
      // Schema property names are snake_case, e.g. site_id; after toCamelCase they must equal the
      // parameter names such as siteId.
      Set<String> schemaNames = properties.keySet().stream()
                                          .map(McpToolUtils::toCamelCase)
                                          .collect(Collectors.toSet());
      // Set equality fails both for an undeclared parameter and for a schema property with no
      // parameter; the tool name is the failure message.
      assertEquals(parameterNames, schemaNames, name);

      // Each schema must carry a required array, even an empty one; if the key is absent this is
      // null and containsAll throws a NullPointerException.
      List<String> required = (List<String>) schema.get("required");
      assertTrue(properties.keySet().containsAll(required), name + " requires a property it does not declare");
    });
  }

  /**
   * Every definition must have annotations, and its flags must follow WRITE_TOOLS and
   * APPROVAL_TOOLS rather than being set one by one.
   */
  @Test
  public void everyToolIsAnnotatedByItsNature() {
    definitions().values().forEach(definition -> {
      boolean write = WRITE_TOOLS.contains(definition.getName());
      boolean approval = APPROVAL_TOOLS.contains(definition.getName());
      assertNotNull(definition.getAnnotations(), definition.getName());
      // readOnlyHint is the inverse of write membership: list_sites expects true, set_page_layout
      // expects false.
      assertEquals(!write, definition.getAnnotations().readOnlyHint(), definition.getName());
      // destructiveHint and the approval requirement both follow APPROVAL_TOOLS, so delete_page
      // expects true for both and update_page false for both.
      assertEquals(approval, definition.getAnnotations().destructiveHint(), definition.getName());
      assertEquals(approval, definition.isRequireApproval(), definition.getName());
    });
  }

  /**
   * Converts the topbar and sidebar objects into records by class and compares them with records
   * built by hand, so every field is checked at once through record equality.
   */
  @Test
  public void nestedArgumentsBindEveryFieldThroughTheServerConverter() {
    Map<String, Object> arguments = JSON_HELPER.fromJsonToMap(NAVIGATION_DISPLAY_SAMPLE);
    // convertToTypedObject returns Object, hence the casts; the target class is given explicitly
    // since these arguments are single records, not lists.
    TopbarDisplayOptions topbar = (TopbarDisplayOptions) JSON_HELPER.convertToTypedObject(arguments.get("topbar"), TopbarDisplayOptions.class);
    SidebarDisplayOptions sidebar = (SidebarDisplayOptions) JSON_HELPER.convertToTypedObject(arguments.get("sidebar"), SidebarDisplayOptions.class);

    // The second TopbarApplicationOption component is null because the sample sets only id,
    // enabled and mobile; false and true come from enabled and mobile in that order.
    assertEquals(new TopbarDisplayOptions(true,
                                          false,
                                          true,
                                          List.of(new TopbarApplicationOption("search", null, false, true))),
                 topbar);
    // allowed_modes stays a list of plain strings and default_mode a string; neither is turned
    // into an enum by this record.
    assertEquals(new SidebarDisplayOptions(true, List.of("icon", "sticky"), "icon"), sidebar);

    // an empty object binds to a record with every field absent
    assertEquals(new TopbarDisplayOptions(null, null, null, null),
                 JSON_HELPER.convertToTypedObject(JSON_HELPER.fromJsonToMap("{}"), TopbarDisplayOptions.class));
  }

  /**
   * Converts the topbars list using the generic type of the method parameter, then converts
   * left_sidebar by class, and traces fields from SITE_LAYOUT_SAMPLE through both.
   */
  @Test
  public void siteLayoutListsBindTheirRecordsThroughTheParameterizedType() throws Exception {
    // Looked up through the snake_case key, so renaming the method without updating the tool name
    // breaks this lookup.
    Method method = toolMethods().get(SITE_LAYOUT_TOOL);
    Map<String, Object> arguments = JSON_HELPER.fromJsonToMap(SITE_LAYOUT_SAMPLE);

    // the compiled parameter carries the list element type for the converter
    Parameter topbars = Arrays.stream(method.getParameters()).filter(p -> p.getName().equals("topbars")).findFirst().orElseThrow();
    // convertToTypedObject only takes a Class, which cannot carry the List element type;
    // serializing back to JSON and reading with the parameterized type binds elements as
    // SiteContainerDescription instead of maps.
    List<SiteContainerDescription> typed = JSON_HELPER.fromJson(JSON_HELPER.toJson(arguments.get("topbars")),
                                                                topbars.getParameterizedType());
    // Traced from the first topbar sample entry: options height 60 and sticky true.
    assertEquals(60, typed.get(0).options().height());
    assertTrue(typed.get(0).options().sticky());
    // a plain nested record keeps an absent list absent
    assertNull(typed.get(0).applications());
    // Two columns: the first with column_id 14, width 200, end and center alignment and one
    // content application, the second with only fit_content and an empty list.
    assertEquals(2, typed.get(0).columns().size());
    assertEquals("14", typed.get(0).columns().get(0).columnId());
    assertEquals(200, typed.get(0).columns().get(0).width());
    assertEquals("social/Menu", typed.get(0).columns().get(0).applications().get(0).contentId());
    // The second column gives no width, so the boxed width stays null rather than defaulting to
    // zero.
    assertNull(typed.get(0).columns().get(1).width());
    assertEquals(Boolean.TRUE, typed.get(0).columns().get(1).fitContent());
    // fitContent is only set on the column that asks for it
    assertNull(typed.get(0).columns().get(0).fitContent());
    // Lower-case strings end and center bind to the Alignment constants END and CENTER.
    assertEquals(Alignment.END, typed.get(0).columns().get(0).hAlign());
    assertEquals(Alignment.CENTER, typed.get(0).columns().get(0).vAlign());
    // alignments that are not given stay unset
    assertNull(typed.get(0).columns().get(1).hAlign());
    assertNull(typed.get(0).columns().get(1).vAlign());
    // An empty applications array binds to an empty list, unlike the absent list on the topbar
    // itself, which stays null.
    assertTrue(typed.get(0).columns().get(1).applications().isEmpty());

    // The left sidebar is a single record, so conversion by class is enough here.
    SiteContainerDescription left = (SiteContainerDescription) JSON_HELPER.convertToTypedObject(arguments.get("left_sidebar"), SiteContainerDescription.class);
    assertEquals("12", left.containerId());
    // hide_mobile binds to DisplayMode.HIDE_MOBILE, the same snake-case-to-enum rule as
    // alignments.
    assertEquals(DisplayMode.HIDE_MOBILE, left.options().display());
    assertEquals(0, left.styling().margins().all());
    // scroll_color binds to scrollColor within the nested background styling.
    assertEquals("#222222", left.styling().background().scrollColor());
    assertEquals("5", left.applications().get(0).applicationId());
    // instance_id 10 binds to a Long, so the expected value is written as 10L for equality to
    // hold.
    assertEquals(10L, left.applications().get(1).instanceId());
    assertEquals(DisplayMode.HIDE_DESKTOP, left.applications().get(1).display());
    // The second sidebar application carries a nested border size of 2 and a bold title, traced
    // two and three levels deep.
    assertEquals(2, left.applications().get(1).styling().border().size());
    assertEquals(true, left.applications().get(1).styling().text().title().bold());
  }

  /**
   * Binds the sections parameter through its generic type and traces one dynamic and one grid
   * section from the inline sample.
   */
  @Test
  public void pageLayoutSectionsBindTheirRecordsThroughTheParameterizedType() throws Exception {
    Method method = toolMethods().get("set_page_layout");
    Map<String, Object> arguments = JSON_HELPER.fromJsonToMap("""
        {"page_ref": "portal::mysite::home",
         "sections": [{"section_id": "20", "type": "dynamic", "columns": 2,
                       "columns_content": [[{"application_id": "5", "title": "News"}, {"instance_id": 10, "display": "hide_mobile"}], []],
                       "styling": {"margins": {"enabled": true, "all": 10}}, "display": "both"},
                      {"type": "grid", "rows": 2, "columns": 3,
                       "cells": [{"row": 1, "column": 1, "column_span": 2, "application": {"content_id": "layout/Links",
                                  "styling": {"border": {"enabled": true, "color": "#123456", "size": 2, "shadow": true}}}},
                                 {"cell_id": "31", "row": 2, "column": 3}]}]}
        """);

    // the nested column lists keep their element type
    Parameter sections = Arrays.stream(method.getParameters()).filter(p -> p.getName().equals("sections")).findFirst().orElseThrow();
    // Same JSON round trip as the site layout test; without the parameterized type the sections
    // and the lists nested in them would stay untyped maps.
    List<SectionDescription> typed = JSON_HELPER.fromJson(JSON_HELPER.toJson(arguments.get("sections")),
                                                          sections.getParameterizedType());

    // The dynamic section has two columns: the first holds two applications, the second is empty.
    SectionDescription dynamic = typed.get(0);
    assertEquals("20", dynamic.sectionId());
    assertEquals(SectionType.DYNAMIC, dynamic.type());
    assertEquals(2, dynamic.columns());
    // The empty second column still counts, so columns_content has size 2 and lines up with
    // columns 2.
    assertEquals(2, dynamic.columnsContent().size());
    assertEquals("5", dynamic.columnsContent().get(0).get(0).applicationId());
    assertEquals("News", dynamic.columnsContent().get(0).get(0).title());
    assertEquals(10L, dynamic.columnsContent().get(0).get(1).instanceId());
    // The second application of the first column is referenced by instance_id 10 with hide_mobile
    // display.
    assertEquals(DisplayMode.HIDE_MOBILE, dynamic.columnsContent().get(0).get(1).display());
    assertEquals(10, dynamic.styling().margins().all());
    assertEquals(DisplayMode.BOTH, dynamic.display());

    // The grid section has no section_id; it is defined by rows, columns and cells.
    SectionDescription grid = typed.get(1);
    assertEquals(SectionType.GRID, grid.type());
    assertEquals(2, grid.rows());
    assertEquals(3, grid.columns());
    // The first cell spans two columns from row 1, column 1 and places a content application with
    // its own border styling.
    assertEquals(2, grid.cells().get(0).columnSpan());
    assertEquals("layout/Links", grid.cells().get(0).application().contentId());
    assertEquals(2, grid.cells().get(0).application().styling().border().size());
    // The second cell is referenced by cell_id 31 at row 2, column 3 and carries no application,
    // so that component stays null.
    assertEquals("31", grid.cells().get(1).cellId());
    assertEquals(2, grid.cells().get(1).row());
    assertEquals(3, grid.cells().get(1).column());
    assertNull(grid.cells().get(1).application());
  }

  /**
   * Binds the elements list of set_layout_styles through its generic type and traces styling
   * fields from LAYOUT_STYLES_SAMPLE.
   */
  @Test
  public void layoutStylesElementsBindTheirRecordsThroughTheParameterizedType() throws Exception {
    Method method = toolMethods().get("set_layout_styles");
    Map<String, Object> arguments = JSON_HELPER.fromJsonToMap(LAYOUT_STYLES_SAMPLE);
    Parameter elements = Arrays.stream(method.getParameters()).filter(p -> p.getName().equals("elements")).findFirst().orElseThrow();
    List<ElementStyling> typed = JSON_HELPER.fromJson(JSON_HELPER.toJson(arguments.get("elements")),
                                                      elements.getParameterizedType());

    assertEquals("20", typed.get(0).elementId());
    // A top margin of -10 binds as given, with no clamping to zero during conversion.
    assertEquals(-10, typed.get(0).styling().margins().top());
    assertEquals(30, typed.get(0).styling().margins().bottom());
    // The mode string linear binds to BackgroundMode.LINEAR, while direction stays the plain
    // string to_right.
    assertEquals(BackgroundMode.LINEAR, typed.get(0).styling().background().mode());
    // Colour strings keep their eight hex digits, alpha included, e.g. #FF000080.
    assertEquals("#FF000080", typed.get(0).styling().background().from());
    assertEquals(40, typed.get(0).styling().background().ratio());
    assertEquals("to_right", typed.get(0).styling().background().direction());

    assertEquals("5", typed.get(1).elementId());
    // fixed custom binds to HeightPreset.CUSTOM and custom_px 420 binds to customPx.
    assertEquals(HeightPreset.CUSTOM, typed.get(1).styling().height().fixed());
    assertEquals(420, typed.get(1).styling().height().customPx());
    // corners is given with enabled false and nothing else; the flag still binds as Boolean false.
    assertEquals(false, typed.get(1).styling().corners().enabled());
    // an element without display keeps it absent
    assertNull(typed.get(0).display());
    assertEquals(DisplayMode.HIDE_MOBILE, typed.get(1).display());
  }

  /**
   * Binds the elements list of set_layout_visibility through its generic type; the two entries
   * each set display, and only the second sets styling.
   */
  @Test
  public void layoutVisibilityElementsBindTheirRecordsThroughTheParameterizedType() throws Exception {
    Method method = toolMethods().get("set_layout_visibility");
    Map<String, Object> arguments = JSON_HELPER.fromJsonToMap(LAYOUT_VISIBILITY_SAMPLE);
    Parameter elements = Arrays.stream(method.getParameters()).filter(p -> p.getName().equals("elements")).findFirst().orElseThrow();
    List<ElementDisplay> typed = JSON_HELPER.fromJson(JSON_HELPER.toJson(arguments.get("elements")),
                                                      elements.getParameterizedType());

    assertEquals("20", typed.get(0).elementId());
    // hide_desktop binds to DisplayMode.HIDE_DESKTOP on the first entry.
    assertEquals(DisplayMode.HIDE_DESKTOP, typed.get(0).display());
    // an entry without styling keeps it absent
    assertNull(typed.get(0).styling());

    assertEquals("5", typed.get(1).elementId());
    assertEquals(DisplayMode.BOTH, typed.get(1).display());
    // The second entry carries a margins object whose negative top of -10 binds through the nested
    // styling.
    assertEquals(-10, typed.get(1).styling().margins().top());
  }

  /**
   * Binds the applications list of configure_layout_applications through its generic type; each
   * entry keeps an id and an untyped settings map.
   */
  @Test
  public void configureApplicationsEntriesBindTheirSettingsMapsThroughTheParameterizedType() throws Exception {
    Method method = toolMethods().get("configure_layout_applications");
    Map<String, Object> arguments = JSON_HELPER.fromJsonToMap(CONFIGURE_APPLICATIONS_SAMPLE);
    Parameter applications = Arrays.stream(method.getParameters())
                                   .filter(p -> p.getName().equals("applications"))
                                   .findFirst()
                                   .orElseThrow();
    List<ApplicationSettingsEntry> typed = JSON_HELPER.fromJson(JSON_HELPER.toJson(arguments.get("applications")),
                                                                applications.getParameterizedType());

    assertEquals("20", typed.get(0).applicationId());
    // Settings values stay plain JSON values, so CARD remains a string and nested objects become
    // maps.
    assertEquals("CARD", typed.get(0).settings().get("type"));
    // The header object is read back as a map, which is why it is cast to a string-keyed map.
    Map<String, Object> header = (Map<String, Object>) typed.get(0).settings().get("header");
    assertEquals("Links", header.get("en"));
    // an explicit null survives the conversion as a present key
    assertTrue(header.containsKey("fr"));
    assertNull(header.get("fr"));
    // The links array stays a list without being bound to any record type.
    assertTrue(typed.get(0).settings().get("links") instanceof List);
    // The numeric type inside the map is not fixed by the code, so limit is read through Number
    // rather than compared to an Integer.
    assertEquals(4, ((Number) typed.get(1).settings().get("limit")).intValue());
    // The key show_header keeps its snake_case form and its null value inside settings; map keys
    // are not turned to camelCase.
    assertTrue(typed.get(1).settings().containsKey("show_header"));
  }

  /**
   * Converts position and application by class, compares them with records built by hand, and
   * checks that placements serialize with snake_case keys.
   */
  @Test
  public void moveApplicationArgumentsBindTheirRecordsThroughTheServerConverter() {
    Map<String, Object> arguments = JSON_HELPER.fromJsonToMap(MOVE_APPLICATION_SAMPLE);

    ApplicationPosition position = (ApplicationPosition) JSON_HELPER.convertToTypedObject(arguments.get("position"), ApplicationPosition.class);
    ApplicationToPlace application = (ApplicationToPlace) JSON_HELPER.convertToTypedObject(arguments.get("application"), ApplicationToPlace.class);

    // Components follow the sample order: section_id 20, container_id 12, column 2, row 1, index
    // 3, before 6, after 7.
    assertEquals(new ApplicationPosition("20", "12", 2, 1, 3, "6", "7"), position);
    // instance_id 10 becomes 10L and content_id layout/Links the second component.
    assertEquals(new ApplicationToPlace(10L, "layout/Links"), application);
    // an empty object binds to a record with every field absent
    assertEquals(new ApplicationPosition(null, null, null, null, null, null, null),
                 JSON_HELPER.convertToTypedObject(JSON_HELPER.fromJsonToMap("{}"), ApplicationPosition.class));

    // the placement is serialized with its snake_case key
    assertTrue(JSON_HELPER.toJson(new ApplicationPlacement("9", null)).contains("\"application_id\""));
  }

  /**
   * Checks that every tool has a sample and that each method parameter converts from its sample
   * value to an instance of the parameter's class.
   */
  @Test
  public void everySampleInputBindsThroughTheServerConverter() {
    Map<String, Method> methods = toolMethods();
    // Sample keys must match the tool names exactly, so a new tool method needs a sample before
    // this test passes.
    assertEquals(methods.keySet(), SAMPLE_INPUTS.keySet());
    SAMPLE_INPUTS.forEach((name, json) -> {
      // Top-level sample keys are turned to camelCase so they can be looked up by parameter name;
      // Collectors.toMap throws if a top-level value is null or two keys give the same name.
      Map<String, Object> arguments = JSON_HELPER.fromJsonToMap(json)
                                                 .entrySet()
                                                 .stream()
                                                 .collect(Collectors.toMap(e -> McpToolUtils.toCamelCase(e.getKey()),
                                                                           Map.Entry::getValue));
      for (Parameter parameter : methods.get(name).getParameters()) {
        // Every parameter must appear in the sample, optional ones included; site_id in a sample
        // is found here as siteId.
        Object raw = arguments.get(parameter.getName());
        assertNotNull(raw, name + " sample lacks " + parameter.getName());
        // Only the raw class is used, so a List parameter is checked as a List and not by its
        // element type; the parameterized tests above cover element types.
        Object typed = JSON_HELPER.convertToTypedObject(raw, parameter.getType());
        assertNotNull(typed, name + "." + parameter.getName());
        // The message names the class that came back, e.g. a map where a record was expected.
        assertTrue(parameter.getType().isInstance(typed),
                   name + "." + parameter.getName() + " is " + typed.getClass());
      }
    });
  }

  /**
   * Walks the set_site_layout schema down to the width of banner columns and requires an integer
   * type with no minimum or maximum key.
   */
  @Test
  public void aColumnWidthTheReadReturnsIsNotBoundedByTheSchema() {
    // the column width schema of the banners carries no minimum or maximum
    Map<String, Object> schema = JSON_HELPER.fromJsonToMap(definitions().get(SITE_LAYOUT_TOOL).getInputSchema());
    Map<String, Object> properties = (Map<String, Object>) schema.get("properties");
    // Both topbars and bottom_bars are checked, and each must follow the path items, properties,
    // columns, items, properties, width.
    for (String banners : List.of("topbars", "bottom_bars")) {
      // Each cast assumes that schema shape; a missing level gives a NullPointerException and a
      // different JSON type a ClassCastException, both failing the test.
      Map<String, Object> banner = (Map<String, Object>) ((Map<String, Object>) properties.get(banners)).get("items");
      Map<String, Object> columns = (Map<String, Object>) ((Map<String, Object>) banner.get("properties")).get("columns");
      Map<String, Object> width =
          (Map<String, Object>) ((Map<String, Object>) ((Map<String, Object>) columns.get("items")).get("properties")).get("width");
      // The banner name is the failure message, showing which banner list has a bounded width.
      assertEquals("integer", width.get("type"), banners);
      assertNull(width.get("minimum"), banners);
      assertNull(width.get("maximum"), banners);
    }
  }

  /**
   * Serializes a page and a site container built by hand and looks for snake_case keys and
   * lower-case enum values in the text.
   */
  @Test
  public void outputIsSerializedInSnakeCase() {
    // A dynamic section with id 12, three columns and an empty column content list; the null
    // components are other optional parts.
    SectionDescription section =
        new SectionDescription("12", SectionType.DYNAMIC, 3, null, List.of(), null, null, null);
    // The page uses LayoutVersion.DRAFT, so draft must appear as a lower-case value.
    String json = JSON_HELPER.toJson(new PageDescription("portal::a::b", LayoutVersion.DRAFT, List.of(section), null));

    assertTrue(json.contains("\"page_ref\""), json);
    assertTrue(json.contains("\"section_id\""), json);
    assertTrue(json.contains("\"columns_content\""), json);
    // enum values are written in lower case
    assertTrue(json.contains("\"dynamic\""), json);
    assertTrue(json.contains("\"draft\""), json);
    // No key named editor_compatible may be written for this page, whatever the other nulls
    // produce.
    assertTrue(!json.contains("editor_compatible"), json);

    // A topbar with id 13 whose only set part is one column with id 14, width 200 and no
    // applications; its own applications list is null.
    SiteContainerDescription topbar = new SiteContainerDescription("13",
                                                                   null,
                                                                   null,
                                                                   null,
                                                                   List.of(new SiteColumnDescription("14",
                                                                                                     200,
                                                                                                     List.of())));
    String siteJson = JSON_HELPER.toJson(topbar);
    // The exact text with a colon and no space shows both the key name and the compact output
    // format these checks depend on.
    assertTrue(siteJson.contains("\"column_id\":\"14\""), siteJson);
    assertTrue(siteJson.contains("\"width\":200"), siteJson);
    // an absent list is omitted rather than serialized as null
    assertTrue(!siteJson.contains("\"applications\":null"), siteJson);
  }

  /**
   * Collects public methods declared directly on each tool class, skipping synthetic ones such as
   * bridges, keyed by snake_case name; inherited methods are not included.
   */
  private Map<String, Method> toolMethods() {
    return TOOL_CLASSES.stream()
                       .flatMap(c -> Arrays.stream(c.getDeclaredMethods()))
                       .filter(m -> Modifier.isPublic(m.getModifiers()) && !m.isSynthetic())
                       .collect(Collectors.toMap(m -> McpToolUtils.toSnakeCase(m.getName()), m -> m));
  }

  /**
   * Loads the definitions resource from the test classpath and keys each parsed definition by its
   * tool name.
   */
  private Map<String, SimpleToolDefinition> definitions() {
    URL url = getClass().getClassLoader().getResource("ai-tool-definitions.json");
    // Fails with an assertion rather than an error deeper in parsing when the resource is not on
    // the classpath.
    assertNotNull(url);
    // Two definitions with the same name make Collectors.toMap throw, so duplicate tool names fail
    // every test that uses definitions.
    return McpToolUtils.parseToolDefinitions(url)
                       .stream()
                       .collect(Collectors.toMap(SimpleToolDefinition::getName, d -> d));
  }

}
