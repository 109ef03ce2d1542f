/* Stand-in for the agent engine's MCP tool-registration request. */
package io.obronor.agent.transport.mcpserver.requests.register;

import io.skylite.core.action.ActionRequest;

import java.util.List;

/** The tools to register; the single stand-in node is every node named. */
public class MLMcpToolsRegisterNodesRequest extends ActionRequest {
    private final List<McpToolRegisterInput> mcpTools;

    public MLMcpToolsRegisterNodesRequest(String[] nodeIds, List<McpToolRegisterInput> mcpTools) {
        this.mcpTools = mcpTools;
    }

    public List<McpToolRegisterInput> getMcpTools() {
        return mcpTools;
    }
}
