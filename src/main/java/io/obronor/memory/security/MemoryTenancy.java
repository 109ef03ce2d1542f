/*
 * Turns the caller on the request thread into an org and user, and binds memory scopes to them.
 * resolve asks VerifiedOrg for the caller and falls back to DEFAULT_ORG for unauthenticated
 * requests; otherwise it lower-cases and validates the raw org. resolveOperator runs the same path
 * with the org requirement turned off. effectiveScope builds on resolve: it rejects a requested
 * user or tenant that differs from the verified one, writes an audit line, and returns a scope
 * whose tenant and user come from the identity. Every refusal is a FORBIDDEN status exception, and
 * the class keeps no state beyond its audit logger.
 */
package io.obronor.memory.security;

import io.skylite.SkyliteStatusException;
import io.skylite.core.common.concurrent.ThreadContext;
import io.skylite.core.rest.RestStatus;
import io.skylite.core.security.auth.VerifiedOrg;
import io.skylite.memory.model.MemoryScope;
import io.skylite.memory.transport.MemoryOrgPutRequest;

import java.util.Locale;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Membership tenancy: derives the verified organization and user for the authenticated caller, so memory
 * reads and writes are bound to the caller's tenant/user.
 */
public final class MemoryTenancy {

    /**
     * Audit lines go to this fixed logger name rather than one derived from the class: grants at
     * info level from effectiveScope, denials at warn level from rejectMismatch.
     */
    private static final Logger AUDIT = LogManager.getLogger("io.obronor.memory.audit");

    /** The implicit org for unauthenticated callers so single-tenant use never has to set one. */
    public static final String DEFAULT_ORG = "default";

    /**
     * Not instantiable; every member is static.
     */
    private MemoryTenancy() {}

    /**
     * The verified caller identity.
     *
     * @param org           the resolved tenant ({@link #DEFAULT_ORG} when unauthenticated or when no org is
     *                      present and none is required)
     * @param user          the verified user name, or null when unauthenticated
     * @param authenticated whether a verified principal was present
     */
    public record Identity(String org, String user, boolean authenticated) {}

    /**
     * Resolves the caller's verified identity. Unauthenticated requests fall back to {@link #DEFAULT_ORG}.
     * The org claim is lower-cased; a claim that is not a valid tenancy label fails closed.
     *
     * <p>When the caller is authenticated but no organization can be derived and the config requires one,
     * this fails closed rather than falling back to the shared {@link #DEFAULT_ORG} bucket.
     */
    public static Identity resolve(ThreadContext threadContext, MemoryTenancyConfig config) {
        // The org attribute and backend-role prefix from the config are passed through to
        // VerifiedOrg, which derives the raw org and the authenticated flag from the thread
        // context.
        VerifiedOrg.Caller caller =
            VerifiedOrg.resolveCaller(threadContext, config.orgAttribute(), config.orgBackendRolePrefix());
        if (caller.authenticated() == false) {
            // Unauthenticated callers keep the DEFAULT_ORG fallback.
            return new Identity(DEFAULT_ORG, null, false);
        }
        final String raw = caller.rawOrg();
        // Blank counts as missing here, matching normalizeOrg, so a whitespace-only claim is
        // handled the same as an absent one.
        if ((raw == null || raw.isBlank()) && config.requireOrg()) {
            // Authenticated but unresolvable org -> deny instead of collapsing into the shared DEFAULT_ORG
            // bucket. requireOrg=false restores the DEFAULT_ORG fallback.
            throw new SkyliteStatusException("no organization resolved for the authenticated identity", RestStatus.FORBIDDEN);
        }
        // A present org is lower-cased and checked. For example, raw "Acme" becomes "acme" if it
        // fits ORG_PATTERN; otherwise normalizeOrg throws FORBIDDEN.
        return new Identity(normalizeOrg(raw), caller.username(), true);
    }

    /**
     * Resolves the caller identity for operator actions: the same as {@link #resolve}, but with a config
     * built from the same org attribute and backend-role prefix and the org requirement flag set to false.
     */
    public static Identity resolveOperator(ThreadContext threadContext, MemoryTenancyConfig config) {
        // Only requireOrg changes. An authenticated operator with no org resolves to DEFAULT_ORG
        // instead of being refused, while a non-blank invalid org is still refused by
        // normalizeOrg.
        return resolve(
            threadContext,
            new MemoryTenancyConfig(config.orgAttribute(), config.orgBackendRolePrefix(), false)
        );
    }

    /** Lower-cases the org; a missing or blank org becomes the default, an invalid label fails closed. */
    private static String normalizeOrg(String rawOrg) {
        // An authenticated caller reaches this branch only when requireOrg is false, because
        // resolve throws before calling here otherwise.
        if (rawOrg == null || rawOrg.isBlank()) {
            return DEFAULT_ORG;
        }
        // Locale.ROOT keeps the lower-casing independent of the JVM default locale, so the same
        // claim always maps to the same label.
        String org = rawOrg.toLowerCase(Locale.ROOT);
        // The pattern is checked after case folding, so it decides on the lower-cased value.
        if (MemoryOrgPutRequest.ORG_PATTERN.matcher(org).matches() == false) {
            // Refuse to surface an uncheckable label anywhere.
            throw new SkyliteStatusException(
                "the authenticated organization identifier is not a valid tenancy label",
                RestStatus.FORBIDDEN
            );
        }
        return org;
    }

    /**
     * The effective scope the caller may act on. The verified org + user are bound; a request value that
     * contradicts a verified principal is rejected, and every decision is logged so an action cannot cross
     * a tenant or user boundary silently. Absent fields are filled from the verified identity.
     *
     * @param threadContext the request context
     * @param requested     the scope the request carries
     * @param action        the action being authorized (for the audit line)
     */
    public static MemoryScope effectiveScope(
        ThreadContext threadContext,
        MemoryScope requested,
        String action,
        MemoryTenancyConfig config
    ) {
        // resolve runs first, so a caller missing a required org or carrying an invalid one is
        // refused before any scope field is compared.
        Identity identity = resolve(threadContext, config);
        // A null request is treated as an empty scope, so every field is then either filled from
        // the identity or left null.
        MemoryScope req = requested == null ? MemoryScope.builder().build() : requested;
        if (identity.authenticated() == false) {
            // Unauthenticated callers get the requested scope unchanged, with no tenant or user
            // binding and no audit line.
            return req;
        }

        // User is checked before org, so a request wrong in both fields is logged and refused as a
        // user mismatch. Example: requested "bob" against verified "alice" throws, while a null or
        // blank requested user passes.
        rejectMismatch(action, "user", req.user(), identity.user());
        // The request's tenant is compared with the already lower-cased org, and equals is
        // case-sensitive, so a requested "Acme" is refused against a verified "acme".
        rejectMismatch(action, "org", req.tenant(), identity.org());

        AUDIT.info(
            "memory access granted action=[{}] org=[{}] user=[{}] namespace=[{}]",
            action,
            identity.org(),
            identity.user(),
            req.namespace()
        );
        // Tenant and user always come from the identity; namespace, agent and session are carried
        // over from the request as given.
        return MemoryScope.builder()
            .tenant(identity.org())
            .user(identity.user())
            .namespace(req.namespace())
            .agent(req.agent())
            .session(req.session())
            .build();
    }

    /**
     * Throws only when the request names a non-blank value that differs. A null identity value
     * counts as different, so any non-blank request for that field is refused.
     */
    private static void rejectMismatch(String action, String field, String requested, String identity) {
        if (requested != null && requested.isBlank() == false && requested.equals(identity) == false) {
            AUDIT.warn(
                "memory access DENIED action=[{}] reason=scope-{}-mismatch requested=[{}] identity=[{}]",
                action,
                field,
                requested,
                identity
            );
            throw new SkyliteStatusException(
                "memory scope [" + field + "] does not match the authenticated identity",
                RestStatus.FORBIDDEN
            );
        }
    }
}
