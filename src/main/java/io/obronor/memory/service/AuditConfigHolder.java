/*
 * Holds the current audit config in a volatile field that set() can replace at runtime; null is
 * rejected, so get() never returns null.
 */
package io.obronor.memory.service;

import java.util.Objects;

public final class AuditConfigHolder {
    private volatile AuditConfig config;

    public AuditConfigHolder(AuditConfig config) {
        this.config = Objects.requireNonNull(config, "config");
    }

    public AuditConfig get() {
        return config;
    }

    public void set(AuditConfig config) {
        this.config = Objects.requireNonNull(config, "config");
    }
}
