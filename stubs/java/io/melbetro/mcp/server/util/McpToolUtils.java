// Stand-in for the host's McpToolUtils: tool name conversions and the reading of tool definition files.
package io.melbetro.mcp.server.util;

import io.melbetro.mcp.server.model.SimpleToolDefinition;
import io.melbetro.mcp.server.model.ToolAnnotations;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import tools.jackson.databind.JsonNode;
import tools.jackson.databind.json.JsonMapper;

public final class McpToolUtils {

  private static final JsonMapper MAPPER = JsonMapper.builder().build();

  private McpToolUtils() {
  }

  /**
   * "setLayoutStyles" gives "set_layout_styles".
   */
  public static String toSnakeCase(String name) {
    if (name == null) {
      return null;
    }
    return name.replaceAll("([a-z0-9])([A-Z])", "$1_$2")
               .replaceAll("([A-Z])([A-Z][a-z])", "$1_$2")
               .toLowerCase(Locale.ROOT);
  }

  /**
   * "page_ref" gives "pageRef".
   */
  public static String toCamelCase(String name) {
    if (name == null) {
      return null;
    }
    StringBuilder camel = new StringBuilder();
    for (String part : name.split("_")) {
      if (part.isEmpty()) {
        continue;
      }
      if (camel.isEmpty()) {
        camel.append(part);
      } else {
        camel.append(Character.toUpperCase(part.charAt(0))).append(part.substring(1));
      }
    }
    return camel.toString();
  }

  /**
   * Reads a JSON array of tools: {"name", "description", "inputSchema" (a JSON
   * schema object, kept as its JSON text), "annotations" {"title",
   * "readOnlyHint", "destructiveHint", "idempotentHint", "openWorldHint"},
   * "requireApproval"}.
   */
  public static List<SimpleToolDefinition> parseToolDefinitions(URL url) {
    JsonNode root;
    try (InputStream input = url.openStream()) {
      root = MAPPER.readTree(input);
    } catch (IOException e) {
      throw new UncheckedIOException("Tool definitions could not be read from " + url, e);
    }
    if (root == null || !root.isArray()) {
      throw new IllegalArgumentException("Tool definitions must be a JSON array: " + url);
    }
    List<SimpleToolDefinition> definitions = new ArrayList<>();
    for (JsonNode tool : root) {
      definitions.add(new SimpleToolDefinition(text(tool.get("name")),
                                               text(tool.get("description")),
                                               schemaText(tool.get("inputSchema")),
                                               annotations(tool.get("annotations")),
                                               tool.path("requireApproval").asBoolean(false)));
    }
    return definitions;
  }

  // the schema object as JSON text; a schema already given as a string is kept
  private static String schemaText(JsonNode schema) {
    if (schema == null || schema.isNull()) {
      return null;
    }
    return schema.isString() ? schema.asString() : MAPPER.writeValueAsString(schema);
  }

  private static ToolAnnotations annotations(JsonNode node) {
    if (node == null || node.isNull()) {
      return null;
    }
    return new ToolAnnotations(text(node.get("title")),
                               flag(node.get("readOnlyHint")),
                               flag(node.get("destructiveHint")),
                               flag(node.get("idempotentHint")),
                               flag(node.get("openWorldHint")));
  }

  private static String text(JsonNode node) {
    return node == null || node.isNull() ? null : node.asString();
  }

  private static Boolean flag(JsonNode node) {
    return node == null || node.isNull() ? null : node.asBoolean();
  }

}
