/* Stand-in for the security plug-in's User: the caller parsed from the user-info thread-context transient. */
package io.skylite.core.security.auth;

import java.util.Arrays;
import java.util.List;

/** A signed-in caller: name, backend roles and roles. */
public final class User {
    private final String name;
    private final List<String> backendRoles;
    private final List<String> roles;

    private User(String name, List<String> backendRoles, List<String> roles) {
        this.name = name;
        this.backendRoles = backendRoles;
        this.roles = roles;
    }

    /**
     * Parses {@code name|backendRole1,backendRole2|role1,role2} (trailing parts optional; blank
     * entries dropped). Null or blank (no signed-in caller) gives null.
     */
    public static User parse(String userInfo) {
        if (userInfo == null || userInfo.isBlank()) {
            return null;
        }
        String[] parts = userInfo.split("\\|", -1);
        return new User(parts[0], list(parts, 1), list(parts, 2));
    }

    private static List<String> list(String[] parts, int i) {
        return i < parts.length ? Arrays.stream(parts[i].split(",")).map(String::trim).filter(s -> s.isEmpty() == false).toList() : List.of();
    }

    public String getName() {
        return name;
    }

    public List<String> getBackendRoles() {
        return backendRoles;
    }

    public List<String> getRoles() {
        return roles;
    }
}
