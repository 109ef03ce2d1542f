/*
 * Stand-in for the host's hashing embedder: deterministic feature-hash vectors. Each lower-cased
 * word (runs of letters/digits) adds +-1 to the bucket its FNV-1a hash picks, the sign taken from
 * the hash's top bit; the vector is then L2-normalised. Texts sharing words score closer. A text
 * with no words gets a fixed unit vector, so no vector is ever zero. Images hash 4-byte shingles.
 */
package io.skylite.core.embeddings;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** Feature-hashing embedder, model {@code hashing-v1}; stateless and thread-safe. */
public final class HashingEmbeddingProvider implements EmbeddingProvider {
    private static final long FNV_OFFSET = 0xcbf29ce484222325L;
    private static final long FNV_PRIME = 0x100000001b3L;

    private final int dim;

    public HashingEmbeddingProvider(int dim) {
        if (dim < 1) {
            throw new IllegalArgumentException("hashing embedding dimension must be >= 1, got " + dim);
        }
        this.dim = dim;
    }

    @Override
    public String name() {
        return "hashing";
    }

    @Override
    public String modelId() {
        return "hashing-v1";
    }

    @Override
    public int dimension() {
        return dim;
    }

    @Override
    public boolean supportsImages() {
        return false;
    }

    @Override
    public EmbeddingResult embedInputs(List<EmbeddingInput> inputs) {
        List<float[]> vectors = new ArrayList<>(inputs.size());
        long tokens = 0;
        for (EmbeddingInput in : inputs) {
            float[] v = new float[dim];
            if (in.hasImage()) {
                byte[] b = in.getImageBytes();
                for (int i = 0; i + 4 <= b.length; i++) {
                    add(v, fnv(b, i, 4));
                }
            } else if (in.getText() != null) {
                for (String word : in.getText().toLowerCase(Locale.ROOT).split("[^\\p{L}\\p{Nd}]+")) {
                    if (word.isEmpty() == false) {
                        byte[] w = word.getBytes(StandardCharsets.UTF_8);
                        add(v, fnv(w, 0, w.length));
                        tokens++;
                    }
                }
            }
            vectors.add(normalise(v));
        }
        return new EmbeddingResult(vectors, tokens);
    }

    private void add(float[] v, long hash) {
        v[(int) Long.remainderUnsigned(hash, dim)] += hash < 0 ? -1f : 1f;
    }

    private static long fnv(byte[] b, int from, int len) {
        long h = FNV_OFFSET;
        for (int i = from; i < from + len; i++) {
            h = (h ^ (b[i] & 0xff)) * FNV_PRIME;
        }
        return h;
    }

    /** Scales to unit length; a vector with no features (or cancelled ones) becomes the fixed unit vector e0. */
    private static float[] normalise(float[] v) {
        double sum = 0;
        for (float x : v) {
            sum += x * x;
        }
        if (sum == 0) {
            v[0] = 1f;
            return v;
        }
        float norm = (float) Math.sqrt(sum);
        for (int i = 0; i < v.length; i++) {
            v[i] /= norm;
        }
        return v;
    }
}
