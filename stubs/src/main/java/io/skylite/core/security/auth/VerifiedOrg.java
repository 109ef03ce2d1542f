/* Stand-in for the security plug-in's verified-organization lookup: reads the caller from the transients the sign-in sets. */
package io.skylite.core.security.auth;

import io.skylite.core.common.concurrent.ThreadContext;

import java.util.Map;

/** Resolves who the caller is and which organization the sign-in vouches for. */
public final class VerifiedOrg {
    /** Transient the sign-in sets: {@code name|backendRole,..|role,..}. */
    public static final String USER_INFO = "_opendistro_security_user_info";
    /** Transient the sign-in sets: the caller's attributes, name to value. */
    public static final String USER_ATTRIBUTES = "_security_user_attributes";

    private VerifiedOrg() {}

    /** The caller; {@code rawOrg} as the sign-in gave it (null when none), {@code username} null when anonymous. */
    public record Caller(boolean authenticated, String username, String rawOrg) {}

    /**
     * Anonymous when no user is signed in. Otherwise the org is the value of attribute
     * {@code orgAttribute}, else the first backend role starting with a non-blank
     * {@code orgBackendRolePrefix} (prefix stripped), else null.
     */
    public static Caller resolveCaller(ThreadContext threadContext, String orgAttribute, String orgBackendRolePrefix) {
        User user = User.parse(threadContext.getTransient(USER_INFO));
        if (user == null) {
            return new Caller(false, null, null);
        }
        Map<String, String> attributes = threadContext.getTransient(USER_ATTRIBUTES);
        if (attributes != null && orgAttribute != null && attributes.get(orgAttribute) != null) {
            return new Caller(true, user.getName(), attributes.get(orgAttribute));
        }
        if (orgBackendRolePrefix != null && orgBackendRolePrefix.isBlank() == false) {
            for (String role : user.getBackendRoles()) {
                if (role.startsWith(orgBackendRolePrefix)) {
                    return new Caller(true, user.getName(), role.substring(orgBackendRolePrefix.length()));
                }
            }
        }
        return new Caller(true, user.getName(), null);
    }
}
