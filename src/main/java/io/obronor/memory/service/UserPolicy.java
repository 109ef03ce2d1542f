/*
 * Holds one org-and-user model binding and carries it three ways: over the node transport through
 * the stream constructor and writeTo, into a JSON document through toXContent, and back out of a
 * stored source map through fromSource. The stream constructor must read fields in exactly the
 * order writeTo writes them, or every field after the first mismatch is misread.
 */
package io.obronor.memory.service;

import io.skylite.core.common.io.stream.StreamInput;
import io.skylite.core.common.io.stream.StreamOutput;
import io.skylite.core.common.io.stream.Writeable;
import io.skylite.core.xcontent.ToXContent;
import io.skylite.core.xcontent.ToXContentObject;
import io.skylite.core.xcontent.XContentBuilder;

import java.io.IOException;
import java.util.Map;

/**
 * Per-(org, user) embedding policy: lets a single user within an
 * org pin a specific model. {@code model} may be null.
 *
 * <p>Doc id is {@code <org>|<user>}.
 */
public record UserPolicy(
    String org,
    String user,
    String model,
    long createdAtMillis
) implements Writeable, ToXContentObject {

    /**
     * These names are used by both toXContent and fromSource, and by the users index mapping, so a
     * rename has to change all three together.
     */
    public static final String ORG = "org";
    public static final String USER = "user";
    public static final String MODEL = "model";
    public static final String CREATED_AT = "created_at";

    public UserPolicy(StreamInput in) throws IOException {
        // Uses the optional read for model so that a null model survives the round trip through
        // writeTo.
        this(in.readString(), in.readString(), in.readOptionalString(), in.readLong());
    }

    public static String docId(String org, String user) {
        // For org org1 and user u7 the id is org1|u7.
        return org + "|" + user;
    }

    @Override
    public void writeTo(StreamOutput out) throws IOException {
        out.writeString(org);
        out.writeString(user);
        out.writeOptionalString(model);
        out.writeLong(createdAtMillis);
    }

    @Override
    public XContentBuilder toXContent(XContentBuilder b, ToXContent.Params params) throws IOException {
        b.startObject();
        b.field(ORG, org);
        b.field(USER, user);
        // A null model is left out of the document instead of being written as null, and
        // fromSource reads the missing field back as null.
        if (model != null) b.field(MODEL, model);
        b.field(CREATED_AT, createdAtMillis);
        return b.endObject();
    }

    public static UserPolicy fromSource(Map<String, Object> src) {
        String org = src.get(ORG) == null ? null : src.get(ORG).toString();
        String user = src.get(USER) == null ? null : src.get(USER).toString();
        String model = src.get(MODEL) == null ? null : src.get(MODEL).toString();
        // A missing or non-numeric created_at becomes 0, while the other missing fields become
        // null.
        long createdAt = src.get(CREATED_AT) instanceof Number n ? n.longValue() : 0L;
        return new UserPolicy(org, user, model, createdAt);
    }
}
