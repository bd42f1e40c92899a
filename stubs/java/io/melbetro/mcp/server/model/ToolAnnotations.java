// Stand-in for the host's ToolAnnotations: the MCP hints of a tool definition.
package io.melbetro.mcp.server.model;

public record ToolAnnotations(String title,
                              Boolean readOnlyHint,
                              Boolean destructiveHint,
                              Boolean idempotentHint,
                              Boolean openWorldHint) {
}
