/* Stand-in for the agent engine's MCP tool-registration response. */
package io.obronor.agent.transport.mcpserver.responses.register;

import io.skylite.core.action.ActionResponse;

import java.util.List;

/** The names of the tools registered. */
public class MLMcpToolsRegisterNodesResponse extends ActionResponse {
    private final List<String> registered;

    public MLMcpToolsRegisterNodesResponse(List<String> registered) {
        this.registered = registered;
    }

    public List<String> getRegistered() {
        return registered;
    }
}
