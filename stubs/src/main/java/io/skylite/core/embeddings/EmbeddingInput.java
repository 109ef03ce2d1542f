/* Stand-in for the host's embedding input: one text or one image to embed. */
package io.skylite.core.embeddings;

/** A text or an image to embed. */
public final class EmbeddingInput {
    private final String text;
    private final byte[] imageBytes;

    private EmbeddingInput(String text, byte[] imageBytes) {
        this.text = text;
        this.imageBytes = imageBytes;
    }

    /** A text input ({@code text} may be null or blank). */
    public static EmbeddingInput text(String text) {
        return new EmbeddingInput(text, null);
    }

    /** An image input; the media type is not used by these stand-ins. */
    public static EmbeddingInput image(byte[] bytes, String mimeType) {
        return new EmbeddingInput(null, bytes);
    }

    public boolean hasText() {
        return imageBytes == null;
    }

    public String getText() {
        return text;
    }

    public boolean hasImage() {
        return imageBytes != null;
    }

    public byte[] getImageBytes() {
        return imageBytes;
    }
}
