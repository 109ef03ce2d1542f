/* Stand-in for the host engine's XContentParser: a JSON token reader through Jackson. */
package io.skylite.core.xcontent;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.Closeable;
import java.io.EOFException;
import java.io.IOException;
import java.util.List;
import java.util.Map;

/** Reads JSON token by token, or a whole object as a map or array as a list. */
public class XContentParser implements Closeable {
    private static final ObjectMapper MAPPER = new ObjectMapper();
    private final JsonParser parser;

    /** Token kinds. */
    public enum Token { START_OBJECT, END_OBJECT, START_ARRAY, END_ARRAY, FIELD_NAME, VALUE_STRING, VALUE_NUMBER, VALUE_BOOLEAN, VALUE_NULL }

    public XContentParser(String json) throws IOException {
        this.parser = new JsonFactory().createParser(json);
    }

    /** The next token; null at the end of a complete value; end of input inside one throws. */
    public Token nextToken() throws IOException {
        JsonToken t = parser.nextToken();
        if (t == null) {
            if (parser.getParsingContext().inRoot()) return null;
            throw new EOFException("unexpected end of JSON input");
        }
        return convert(t);
    }

    /** At an object or array start, skips to its matching end; otherwise does nothing. */
    public void skipChildren() throws IOException {
        parser.skipChildren();
    }

    public String text() throws IOException {
        return parser.getText();
    }

    /** Reads the object at the current position (or the next one) as a map. */
    @SuppressWarnings("unchecked")
    public Map<String, Object> map() throws IOException {
        if (parser.currentToken() == null) parser.nextToken();
        return MAPPER.readValue(parser, Map.class);
    }

    /** Reads the array at the current position (or the next one) as a list. */
    @SuppressWarnings("unchecked")
    public List<Object> list() throws IOException {
        if (parser.currentToken() == null) parser.nextToken();
        return MAPPER.readValue(parser, List.class);
    }

    private static Token convert(JsonToken t) {
        switch (t) {
            case START_OBJECT: return Token.START_OBJECT;
            case END_OBJECT: return Token.END_OBJECT;
            case START_ARRAY: return Token.START_ARRAY;
            case END_ARRAY: return Token.END_ARRAY;
            case FIELD_NAME: return Token.FIELD_NAME;
            case VALUE_STRING: return Token.VALUE_STRING;
            case VALUE_NUMBER_INT:
            case VALUE_NUMBER_FLOAT: return Token.VALUE_NUMBER;
            case VALUE_TRUE:
            case VALUE_FALSE: return Token.VALUE_BOOLEAN;
            default: return Token.VALUE_NULL;
        }
    }

    @Override
    public void close() throws IOException {
        parser.close();
    }
}
