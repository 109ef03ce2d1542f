/*
 * Stand-in for the agent engine's MCP tool-registration handler, host side: an in-memory registry
 * keyed by tool name. A request naming a tool the registry already holds (or naming one twice) is
 * refused as a whole with "... already exists"; otherwise every tool is added.
 */
package io.obronor.agent.transport.mcpserver.action;

import io.obronor.agent.transport.mcpserver.requests.register.MLMcpToolsRegisterNodesRequest;
import io.obronor.agent.transport.mcpserver.requests.register.McpToolRegisterInput;
import io.obronor.agent.transport.mcpserver.responses.register.MLMcpToolsRegisterNodesResponse;
import io.skylite.SkyliteStatusException;
import io.skylite.common.action.ActionListener;
import io.skylite.core.action.support.TransportAction;
import io.skylite.core.rest.RestStatus;
import io.skylite.core.tasks.Task;

import java.util.HashSet;
import java.util.Set;

/** Registers MCP tools in this node's in-memory registry. */
public class TransportMcpToolsRegisterAction extends TransportAction<MLMcpToolsRegisterNodesRequest, MLMcpToolsRegisterNodesResponse> {
    private final Set<String> registry = new HashSet<>();

    public TransportMcpToolsRegisterAction() {
        super(MLMcpToolsRegisterAction.NAME);
    }

    @Override
    protected void doExecute(Task task, MLMcpToolsRegisterNodesRequest request,
                             ActionListener<MLMcpToolsRegisterNodesResponse> listener) {
        Set<String> names = new HashSet<>();
        String duplicate = null;
        synchronized (registry) {
            for (McpToolRegisterInput tool : request.getMcpTools()) {
                if (registry.contains(tool.name()) || !names.add(tool.name())) {
                    duplicate = tool.name();
                    break;
                }
            }
            if (duplicate == null) {
                registry.addAll(names);
            }
        }
        if (duplicate != null) {
            listener.onFailure(new SkyliteStatusException("MCP tool [{}] already exists", RestStatus.CONFLICT, duplicate));
            return;
        }
        listener.onResponse(new MLMcpToolsRegisterNodesResponse());
    }
}
