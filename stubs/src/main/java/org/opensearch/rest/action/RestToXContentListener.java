/* Stand-in for the host engine's RestToXContentListener: answers a REST request with a response's JSON. */
package org.opensearch.rest.action;

import io.skylite.common.action.ActionListener;
import io.skylite.core.rest.RestChannel;
import io.skylite.core.rest.RestStatus;
import io.skylite.core.xcontent.ToXContent;
import io.skylite.core.xcontent.ToXContentObject;
import io.skylite.core.xcontent.XContentBuilder;

/** Sends 200 with the response's JSON (wrapped in an object unless it renders a whole one), or the failure. */
public class RestToXContentListener<R extends ToXContent> implements ActionListener<R> {
    private final RestChannel channel;

    public RestToXContentListener(RestChannel channel) {
        this.channel = channel;
    }

    @Override
    public void onResponse(R response) {
        try (XContentBuilder b = new XContentBuilder()) {
            boolean fragment = !(response instanceof ToXContentObject);
            if (fragment) b.startObject();
            response.toXContent(b, ToXContent.EMPTY_PARAMS);
            if (fragment) b.endObject();
            channel.sendResponse(RestStatus.OK, b.toString());
        } catch (Exception e) {
            channel.sendFailure(e);
        }
    }

    @Override
    public void onFailure(Exception e) {
        channel.sendFailure(e);
    }
}
