/*
 * Keeps personal data out of learned memory. The detector reports entity types (credit_card,
 * email_address, ...); each maps to a category (payment, account, identity, contact), and a text
 * touching a category the profile drops is refused. redact masks text before it reaches the model.
 */
package io.skylite.memory.learn;

import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/** Drops extracted work that touches the profile's dropped categories, and masks text. */
public final class PrivacyFilter {

    /** Detection and masking of sensitive entities. */
    public interface Sensitive {
        /** The lower-cased entity type names found in the text. */
        List<String> detect(String text);

        /** The text with every sensitive entity masked. */
        String redact(String text);
    }

    private static final Map<String, String> CATEGORY = Map.ofEntries(
        Map.entry("credit_card", "payment"), Map.entry("crypto", "payment"),
        Map.entry("iban_code", "account"), Map.entry("us_bank_routing", "account"),
        Map.entry("aws_access_key", "account"), Map.entry("api_key", "account"),
        Map.entry("us_ssn", "identity"), Map.entry("us_itin", "identity"), Map.entry("us_passport", "identity"),
        Map.entry("uk_nino", "identity"), Map.entry("in_aadhaar", "identity"), Map.entry("sg_nric_fin", "identity"),
        Map.entry("in_pan", "identity"), Map.entry("es_nif", "identity"), Map.entry("it_fiscal_code", "identity"),
        Map.entry("au_abn", "identity"), Map.entry("medical_record_number", "identity"),
        Map.entry("email_address", "contact"), Map.entry("phone_number", "contact"));

    private final Set<String> drop;
    private final Sensitive sensitive;

    /** {@code drop} names categories (payment, account, identity, contact) or entity types. */
    public PrivacyFilter(Collection<String> drop, Sensitive sensitive) {
        this.drop = Set.copyOf(drop);
        this.sensitive = sensitive;
    }

    /** The dropped category (or entity type) the text touches, or null when it may be kept. */
    public String dropped(String text) {
        if (text == null || text.isBlank() || drop.isEmpty()) {
            return null;
        }
        for (String type : sensitive.detect(text)) {
            final String t = type.toLowerCase(Locale.ROOT);
            final String category = CATEGORY.getOrDefault(t, t);
            if (drop.contains(category)) {
                return category;
            }
            if (drop.contains(t)) {
                return t;
            }
        }
        return null;
    }

    /** The text with sensitive entities masked; null stays null. */
    public String redact(String text) {
        return text == null || text.isBlank() ? text : sensitive.redact(text);
    }
}
