/* Stand-in for the host engine's SecureSetting: a secret setting read from the secure part of Settings. */
package io.skylite.core.settings;

import io.skylite.common.SecureString;

/** A secret string setting; never dynamic. */
public final class SecureSetting extends Setting<SecureString> {

    private SecureSetting(String key) {
        super(key, "", s -> new SecureString(s.toCharArray()), Property.NodeScope);
    }

    /** A secure string setting; unset it reads an empty value. The {@code fallback} is not read (callers pass null). */
    public static Setting<SecureString> secureString(String key, Setting<SecureString> fallback) {
        return new SecureSetting(key);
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
        return new SecureString(new char[0]);
    }
}
