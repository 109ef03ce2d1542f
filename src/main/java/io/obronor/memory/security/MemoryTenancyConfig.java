package io.obronor.memory.security;

/**
 * Memory-tenancy configuration.
 *
 * <ul>
 *   <li>{@code orgAttribute} — the attribute the caller's org is read from (default
 *       {@code attr.jwt.org}).
 *   <li>{@code orgBackendRolePrefix} — optional backend role prefix used to resolve the org; empty by
 *       default.
 *   <li>{@code requireOrg} — when {@code true}, an authenticated caller that resolves no org is
 *       rejected instead of falling back to {@code default}.
 * </ul>
 */
public record MemoryTenancyConfig(String orgAttribute, String orgBackendRolePrefix, boolean requireOrg) {
    /**
     * Defaults read the org from attr.jwt.org, use no backend role prefix, and let org-less
     * authenticated callers fall back to the default org.
     */
    public static MemoryTenancyConfig defaults() {
        return new MemoryTenancyConfig("attr.jwt.org", "", false);
    }
}
