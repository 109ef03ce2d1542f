/* Stand-in for the host engine's RestToXContentListener: answers a REST request with a response's JSON. */
package org.opensearch.rest.action;

import io.skylite.common.action.ActionListener;
import io.skylite.core.rest.RestChannel;
import io.skylite.core.rest.RestStatus;
import io.skylite.core.xcontent.ToXContent;
import io.skylite.core.xcontent.ToXContentObject;
import io.skylite.core.xcontent.XContentBuilder;

/** Sends 200 with the JSON object the response renders, or the failure. */
public class RestToXContentListener<R extends ToXContentObject> implements ActionListener<R> {
    private final RestChannel channel;

    public RestToXContentListener(RestChannel channel) {
        this.channel = channel;
    }

    @Override
    public void onResponse(R response) {
        try (XContentBuilder b = new XContentBuilder()) {
            response.toXContent(b, ToXContent.EMPTY_PARAMS);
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
