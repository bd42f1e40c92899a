// Stand-in for the host's SimpleToolDefinition: one MCP tool as read from a tool definitions file.
package io.melbetro.mcp.server.model;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class SimpleToolDefinition {

  private String          name;

  private String          description;

  /**
   * The JSON text of the input schema.
   */
  private String          inputSchema;

  private ToolAnnotations annotations;

  private boolean         requireApproval;

}
