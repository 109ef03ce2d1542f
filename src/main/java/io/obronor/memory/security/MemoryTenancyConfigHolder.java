/*
 * Keeps the current tenancy config in a volatile field so set() can swap it at runtime and get()
 * on any thread sees the latest one.
 */
package io.obronor.memory.security;

import java.util.Objects;

public final class MemoryTenancyConfigHolder {
    private volatile MemoryTenancyConfig config;

    public MemoryTenancyConfigHolder(MemoryTenancyConfig config) {
        this.config = Objects.requireNonNull(config, "config");
    }

    public MemoryTenancyConfig get() {
        return config;
    }

    public void set(MemoryTenancyConfig config) {
        this.config = Objects.requireNonNull(config, "config");
    }
}
