/* Stand-in for the host's embedding result: the vectors of one call and the tokens it used. */
package io.skylite.core.embeddings;

import java.util.List;

/** One vector per input, in input order; {@code totalTokens} is 0 when the backend reports none. */
public record EmbeddingResult(List<float[]> vectors, long totalTokens) {}
