/* Stand-in for the agent engine's MCP tool-registration request. */
package io.obronor.agent.transport.mcpserver.requests.register;

import io.skylite.core.action.ActionRequest;

import java.util.List;

/** The tools to register, and the nodes to register them on. */
public class MLMcpToolsRegisterNodesRequest extends ActionRequest {
    private final String[] nodeIds;
    private final List<McpToolRegisterInput> mcpTools;

    public MLMcpToolsRegisterNodesRequest(String[] nodeIds, List<McpToolRegisterInput> mcpTools) {
        this.nodeIds = nodeIds;
        this.mcpTools = mcpTools;
    }

    public String[] getNodeIds() {
        return nodeIds;
    }

    public List<McpToolRegisterInput> getMcpTools() {
        return mcpTools;
    }
}
