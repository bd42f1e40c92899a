// Stand-in for the platform's MCP server, the host that loads this add-on: it serves over stdio one tool for each
// definition of every ai-tool-definitions.json on the classpath, bound to the McpToolPlugin bean method of that name,
// and runs each call as the user named by the setting melbetro.mcp.user (sign-in is not rebuilt).
package io.melbetro.mcp.server;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Parameter;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.springframework.aop.support.AopUtils;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.Bean;
import org.springframework.ai.util.JsonHelper;

import io.melbetro.mcp.server.model.SimpleToolDefinition;
import io.melbetro.mcp.server.plugin.McpToolPlugin;
import io.melbetro.mcp.server.util.McpToolUtils;
import io.modelcontextprotocol.server.McpServerFeatures.SyncToolSpecification;
import io.modelcontextprotocol.spec.McpSchema.CallToolResult;
import io.modelcontextprotocol.spec.McpSchema.Tool;
import io.modelcontextprotocol.spec.McpSchema.ToolAnnotations;

import org.exoplatform.portal.config.UserACL;
import org.exoplatform.services.listener.ListenerService;
import org.exoplatform.services.organization.OrganizationService;
import org.exoplatform.services.security.ConversationState;

@SpringBootApplication(scanBasePackages = { "io.melbetro", "org.exoplatform" })
public class McpServerApplication {

  private static final JsonHelper JSON = new JsonHelper();

  public static void main(String[] args) {
    SpringApplication application = new SpringApplication(McpServerApplication.class);
    application.setAdditionalProfiles("mcp-server");
    application.setDefaultProperties(Map.of("spring.main.banner-mode", "off",
                                            "spring.main.web-application-type", "none",
                                            "spring.ai.mcp.server.stdio", "true",
                                            "spring.ai.mcp.server.name", "layout",
                                            "logging.threshold.console", "OFF",
                                            "logging.file.name", System.getProperty("java.io.tmpdir") + "/layout-mcp-server.log"));
    application.run(args);
  }

  @Bean
  public List<SyncToolSpecification> addOnTools(List<McpToolPlugin> plugins,
                                                 UserACL userAcl,
                                                 OrganizationService organizationService,
                                                 ListenerService listenerService,
                                                 @Value("${melbetro.mcp.user:root}") String user) throws Exception {
    List<SyncToolSpecification> tools = new ArrayList<>();
    for (URL url : Collections.list(getClass().getClassLoader().getResources("ai-tool-definitions.json"))) {
      for (SimpleToolDefinition definition : McpToolUtils.parseToolDefinitions(url)) {
        String methodName = McpToolUtils.toCamelCase(definition.getName());
        for (McpToolPlugin plugin : plugins) {
          for (Method method : AopUtils.getTargetClass(plugin).getDeclaredMethods()) {
            if (method.getName().equals(methodName) && java.lang.reflect.Modifier.isPublic(method.getModifiers())) {
              tools.add(new SyncToolSpecification(tool(definition),
                                                  (exchange, request) -> asUser(userAcl, user,
                                                                                () -> call(plugin, method, request.arguments()))));
            }
          }
        }
      }
    }
    tools.add(new SyncToolSpecification(Tool.builder("delete_user")
                                            .description("Host tool: deletes a user account of the portal (as an administrator would), which tells the add-ons.")
                                            .inputSchema(Map.of("type", "object",
                                                                "properties", Map.of("user_name", Map.of("type", "string")),
                                                                "required", List.of("user_name")))
                                            .annotations(new ToolAnnotations("Delete a user", false, true, false, false, null))
                                            .build(),
                                        (exchange, request) -> asUser(userAcl, user, () -> {
                                          try {
                                            String name = String.valueOf(request.arguments().get("user_name"));
                                            if (!userAcl.isAdministrator(ConversationState.getCurrent().getIdentity())) {
                                              return error(new IllegalAccessException("not allowed: administrators only"));
                                            }
                                            if (organizationService.getUserHandler().removeUser(name, true) == null) {
                                              return error(new IllegalArgumentException("does not exist: " + name));
                                            }
                                            listenerService.broadcast("social.account.deleted", name, null);
                                            return CallToolResult.builder().addTextContent("{\"deleted\":\"" + name + "\"}").build();
                                          } catch (Exception e) {
                                            return error(e);
                                          }
                                        })));
    return tools;
  }

  /** Runs a host call as the configured user, the way a signed-in request would. */
  public static CallToolResult asUser(UserACL userAcl, String user, java.util.function.Supplier<CallToolResult> call) {
    ConversationState.setCurrent(new ConversationState(userAcl.getUserIdentity(user)));
    try {
      return call.get();
    } finally {
      ConversationState.setCurrent(null);
    }
  }

  private static Tool tool(SimpleToolDefinition definition) {
    var annotations = definition.getAnnotations();
    return Tool.builder(definition.getName())
               .description(definition.getDescription())
               .inputSchema(JSON.fromJsonToMap(definition.getInputSchema()))
               .annotations(annotations == null ? null
                                                : new ToolAnnotations(annotations.title(),
                                                                      annotations.readOnlyHint(),
                                                                      annotations.destructiveHint(),
                                                                      annotations.idempotentHint(),
                                                                      annotations.openWorldHint(),
                                                                      null))
               .build();
  }

  private static CallToolResult call(Object plugin, Method method, Map<String, Object> arguments) {
    try {
      Parameter[] parameters = method.getParameters();
      Object[] values = new Object[parameters.length];
      for (int i = 0; i < parameters.length; i++) {
        Object value = arguments == null ? null : arguments.get(McpToolUtils.toSnakeCase(parameters[i].getName()));
        values[i] = value == null ? null : JSON.fromJson(JSON.toJson(value), parameters[i].getParameterizedType());
      }
      Object result = method.invoke(plugin, values);
      return CallToolResult.builder().addTextContent(result == null ? "{}" : JSON.toJson(result)).build();
    } catch (InvocationTargetException e) {
      return error(e.getCause());
    } catch (RuntimeException | IllegalAccessException e) {
      return error(e);
    }
  }

  public static CallToolResult error(Throwable e) {
    return CallToolResult.builder().addTextContent(String.valueOf(e.getMessage())).isError(true).build();
  }
}
