/* Stand-in for the agent engine's MCP tool-registration response. */
package io.obronor.agent.transport.mcpserver.responses.register;

import io.skylite.core.action.ActionResponse;

/** The tools were registered. */
public class MLMcpToolsRegisterNodesResponse extends ActionResponse {}
