/* Stand-in for the host engine's UUIDs: random ids. */
package io.skylite.common;

import java.util.Base64;

/** Random ids. */
public final class UUIDs {
    private UUIDs() {}

    /** 16 random bytes, URL-safe base64 without padding (22 characters). */
    public static String randomBase64UUID() {
        byte[] bytes = new byte[16];
        Randomness.get().nextBytes(bytes);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }
}
