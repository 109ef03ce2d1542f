/* Stand-in for the host engine's ingest service: extracts the text of attachment content, as an attachment
 * processor would, for the types the JDK can read (text of any charset, HTML with its markup stripped); any other
 * type (PDF, office documents, images) is refused with an UnsupportedOperationException naming it. */
package io.skylite.core.ingest;

import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** The node's ingest service. */
public class BaseIngestService {

    private static final Pattern CHARSET = Pattern.compile("(?i)charset\\s*=\\s*\"?([^\";\\s]+)");
    private static final Map<String, String> ENTITIES = Map.of("amp", "&", "lt", "<", "gt", ">", "quot", "\"",
        "apos", "'", "nbsp", " ");

    /**
     * The text of the content: text types decoded (charset from the mime type, else UTF-8), HTML stripped
     * to its text. A null mime type is sniffed. Throws IllegalArgumentException when the bytes do not
     * decode, UnsupportedOperationException for a type this stand-in cannot read.
     */
    public String extractText(byte[] content, String mimeType) {
        final String mime = mimeType == null ? sniff(content) : mimeType.split(";")[0].trim().toLowerCase(Locale.ROOT);
        final boolean html = mime.equals("text/html") || mime.equals("application/xhtml+xml");
        final boolean text = mime.startsWith("text/") || mime.equals("application/json") || mime.equals("application/xml")
            || mime.endsWith("+json") || mime.endsWith("+xml");
        if (html == false && text == false) {
            throw new UnsupportedOperationException("the ingest stand-in reads text and HTML content only, not [" + mime + "]");
        }
        final Matcher m = CHARSET.matcher(mimeType == null ? "" : mimeType);
        final Charset charset;
        try {
            charset = m.find() ? Charset.forName(m.group(1)) : StandardCharsets.UTF_8;
        } catch (IllegalArgumentException e) {
            throw new IllegalArgumentException("unknown charset in [" + mimeType + "]");
        }
        final String decoded = decode(content, charset);
        if (decoded == null) {
            throw new IllegalArgumentException("the content is not valid " + charset.name() + " text");
        }
        return html ? stripHtml(decoded) : decoded;
    }

    private static String sniff(byte[] content) {
        if (startsWith(content, "%PDF-")) {
            return "application/pdf";
        }
        if (startsWith(content, "PK\u0003\u0004")) {
            return "application/zip";
        }
        final String s = decode(content, StandardCharsets.UTF_8);
        if (s == null) {
            return "application/octet-stream";
        }
        return s.stripLeading().toLowerCase(Locale.ROOT).matches("(?s)^(<!doctype html|<html).*") ? "text/html" : "text/plain";
    }

    private static boolean startsWith(byte[] b, String prefix) {
        final byte[] p = prefix.getBytes(StandardCharsets.ISO_8859_1);
        if (b.length < p.length) {
            return false;
        }
        for (int i = 0; i < p.length; i++) {
            if (b[i] != p[i]) {
                return false;
            }
        }
        return true;
    }

    private static String decode(byte[] content, Charset charset) {
        try {
            return charset.newDecoder().onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT).decode(ByteBuffer.wrap(content)).toString();
        } catch (CharacterCodingException e) {
            return null;
        }
    }

    private static String stripHtml(String html) {
        String s = html.replaceAll("(?is)<(script|style|head)\\b.*?</\\1\\s*>", " ")
            .replaceAll("(?s)<!--.*?-->", " ")
            .replaceAll("(?i)<br\\s*/?>|</(p|div|li|tr|h[1-6]|table|ul|ol)\\s*>", "\n")
            .replaceAll("(?s)<[^>]*>", " ");
        final Matcher m = Pattern.compile("&(#x[0-9a-fA-F]+|#[0-9]+|[a-zA-Z]+);").matcher(s);
        final StringBuilder b = new StringBuilder();
        while (m.find()) {
            final String e = m.group(1);
            String r = ENTITIES.getOrDefault(e.toLowerCase(Locale.ROOT), m.group());
            if (e.startsWith("#")) {
                try {
                    final boolean hex = e.startsWith("#x") || e.startsWith("#X");
                    r = new String(Character.toChars(Integer.parseInt(e.substring(hex ? 2 : 1), hex ? 16 : 10)));
                } catch (IllegalArgumentException notACodePoint) {
                    r = m.group();
                }
            }
            m.appendReplacement(b, Matcher.quoteReplacement(r));
        }
        m.appendTail(b);
        return b.toString().replaceAll("[ \\t\\x0B\\f\\r\\u00A0]+", " ").replaceAll(" *\\n[ \\n]*", "\n").trim();
    }
}
