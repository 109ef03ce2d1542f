/* Stand-in for the host engine's Randomness: the node's source of random numbers. */
package io.skylite.common;

import java.security.SecureRandom;
import java.util.Random;

/** Hands out a random generator. */
public final class Randomness {
    private static final Random RANDOM = new SecureRandom();

    private Randomness() {}

    public static Random get() {
        return RANDOM;
    }
}
