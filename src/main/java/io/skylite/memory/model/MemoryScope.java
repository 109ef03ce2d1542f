/*
 * The tenancy scope of a memory: tenant (org), namespace, agent, session and user; blank parts are
 * unset.
 */
package io.skylite.memory.model;

import io.skylite.core.common.io.stream.StreamInput;
import io.skylite.core.common.io.stream.StreamOutput;
import io.skylite.core.common.io.stream.Writeable;

import java.io.IOException;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Where a memory lives. Every part is optional; a scope with no part set is global. The stored field
 * names of the parts are {@link #TENANT}, {@link #NAMESPACE}, {@link #AGENT}, {@link #SESSION} and {@link #USER}.
 */
public record MemoryScope(String tenant, String namespace, String agent, String session, String user) implements Writeable {

    public static final String TENANT = "tenant";
    public static final String NAMESPACE = "namespace";
    public static final String AGENT = "agent";
    public static final String SESSION = "session";
    public static final String USER = "user";

    /** Blank parts become null, so "absent" has one form everywhere. */
    public MemoryScope {
        tenant = blankToNull(tenant);
        namespace = blankToNull(namespace);
        agent = blankToNull(agent);
        session = blankToNull(session);
        user = blankToNull(user);
    }

    public MemoryScope(StreamInput in) throws IOException {
        this(in.readOptionalString(), in.readOptionalString(), in.readOptionalString(), in.readOptionalString(),
            in.readOptionalString());
    }

    @Override
    public void writeTo(StreamOutput out) throws IOException {
        out.writeOptionalString(tenant);
        out.writeOptionalString(namespace);
        out.writeOptionalString(agent);
        out.writeOptionalString(session);
        out.writeOptionalString(user);
    }

    public static Builder builder() {
        return new Builder();
    }

    /** The set parts, stored field name to value, in tenant, namespace, agent, session, user order. */
    public Map<String, String> presentFields() {
        Map<String, String> out = new LinkedHashMap<>();
        put(out, TENANT, tenant);
        put(out, NAMESPACE, namespace);
        put(out, AGENT, agent);
        put(out, SESSION, session);
        put(out, USER, user);
        return Collections.unmodifiableMap(out);
    }

    /** True when no part is set. */
    public boolean isGlobal() {
        return tenant == null && namespace == null && agent == null && session == null && user == null;
    }

    /**
     * Deterministic text of the scope, hashed into stored ids: {@code name=value} of the set parts joined
     * by {@code ;} (empty for the global scope). Never change the format once data exists.
     */
    public String key() {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> e : presentFields().entrySet()) {
            if (sb.length() > 0) {
                sb.append(';');
            }
            sb.append(e.getKey()).append('=').append(e.getValue());
        }
        return sb.toString();
    }

    /** This scope with another session. */
    public MemoryScope withSession(String newSession) {
        return new MemoryScope(tenant, namespace, agent, newSession, user);
    }

    /** The scope parts of a stored document (non-string values are ignored). */
    public static MemoryScope fromSource(Map<String, ?> src) {
        return new MemoryScope(text(src.get(TENANT)), text(src.get(NAMESPACE)), text(src.get(AGENT)),
            text(src.get(SESSION)), text(src.get(USER)));
    }

    private static String text(Object o) {
        return o instanceof String s ? s : null;
    }

    private static void put(Map<String, String> out, String key, String value) {
        if (value != null) {
            out.put(key, value);
        }
    }

    private static String blankToNull(String s) {
        return s == null || s.isBlank() ? null : s;
    }

    /** Builds a scope part by part. */
    public static final class Builder {
        private String tenant;
        private String namespace;
        private String agent;
        private String session;
        private String user;

        public Builder tenant(String tenant) {
            this.tenant = tenant;
            return this;
        }

        public Builder namespace(String namespace) {
            this.namespace = namespace;
            return this;
        }

        public Builder agent(String agent) {
            this.agent = agent;
            return this;
        }

        public Builder session(String session) {
            this.session = session;
            return this;
        }

        public Builder user(String user) {
            this.user = user;
            return this;
        }

        public MemoryScope build() {
            return new MemoryScope(tenant, namespace, agent, session, user);
        }
    }
}
