/* Stand-in for the agent engine's MCP tool-registration action type. */
package io.obronor.agent.transport.mcpserver.action;

import io.obronor.agent.transport.mcpserver.responses.register.MLMcpToolsRegisterNodesResponse;
import io.skylite.core.action.ActionType;

/** Registers tools with the MCP server's registry on the given nodes. */
public final class MLMcpToolsRegisterAction extends ActionType<MLMcpToolsRegisterNodesResponse> {
    public static final String NAME = "cluster:admin/ml/mcp_tools/register";
    public static final MLMcpToolsRegisterAction INSTANCE = new MLMcpToolsRegisterAction();

    private MLMcpToolsRegisterAction() {
        super(NAME);
    }
}
