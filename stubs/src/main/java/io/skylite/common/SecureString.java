/* Stand-in for the host engine's SecureString: a secret's characters, wiped on close. */
package io.skylite.common;

import java.util.Arrays;

/** A secret value; {@link #close()} clears the characters. */
public final class SecureString implements AutoCloseable {
    private char[] chars;

    public SecureString(char[] chars) {
        this.chars = chars;
    }

    public int length() {
        return chars.length;
    }

    /** The secret's characters. */
    @Override
    public String toString() {
        return new String(chars);
    }

    @Override
    public void close() {
        Arrays.fill(chars, '\0');
        chars = new char[0];
    }
}
