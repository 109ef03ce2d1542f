/* Stand-in for the agent engine's MCP tool description: one tool to register. */
package io.obronor.agent.transport.mcpserver.requests.register;

import java.time.Instant;
import java.util.Map;

/** A tool to expose over MCP; {@code parameters} and the two times may be null. */
public record McpToolRegisterInput(String name, String type, String description, Map<String, Object> parameters,
                                   Map<String, Object> attributes, Instant createdTime, Instant lastUpdatedTime) {}
