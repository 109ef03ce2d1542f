/* Stand-in for the host engine's SecureSetting: a secret setting read from the secure part of Settings. */
package io.skylite.core.settings;

import io.skylite.common.SecureString;

/** A secret string setting; never dynamic. */
public final class SecureSetting extends Setting<SecureString> {
    private final Setting<SecureString> fallback;

    private SecureSetting(String key, Setting<SecureString> fallback) {
        super(key, "", s -> new SecureString(s.toCharArray()), Property.NodeScope);
        this.fallback = fallback;
    }

    /** A secure string setting; unset it reads the {@code fallback}, or an empty value when that is null. */
    public static Setting<SecureString> secureString(String key, Setting<SecureString> fallback) {
        return new SecureSetting(key, fallback);
    }

    @Override
    public boolean isSecure() {
        return true;
    }

    /** A fresh copy of the secret; the caller closes it. */
    @Override
    public SecureString get(Settings settings) {
        SecureString v = settings.getSecure(getKey());
        if (v != null) return v;
        return fallback != null ? fallback.get(settings) : new SecureString(new char[0]);
    }
}
