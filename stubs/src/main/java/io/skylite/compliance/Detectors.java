/*
 * Stand-in for the compliance library's detectors. Conservative by design (a false positive drops a
 * learned fact): each type is a pattern plus, where the type has one, its checksum (Luhn, IBAN
 * mod-97, ABA, Verhoeff, NRIC/NIF/fiscal-code check characters, ABN mod-89, Base58Check). Phones must
 * be formatted, passports and medical record numbers need their label, API keys need a known prefix
 * or a long random-looking token mixing upper case, lower case and digits. No [TYPE] mask matches any
 * detector.
 */
package io.skylite.compliance;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** One detector per {@link EntityType}. */
public final class Detectors {

    private static final Map<EntityType, Detector> ALL = new EnumMap<>(EntityType.class);

    static {
        add(EntityType.CREDIT_CARD, "\\b(?:\\d{4}([ -])\\d{4}\\1\\d{4}\\1\\d{1,7}|\\d{4}([ -])\\d{6}\\2\\d{4,5}|\\d{13,19})\\b",
            s -> digits(s).length() >= 13 && digits(s).length() <= 19 && "23456".indexOf(s.charAt(0)) >= 0 && luhn(digits(s)));
        add(EntityType.IBAN_CODE, "\\b[A-Z]{2}\\d{2}(?: ?[A-Z0-9]{4}){2,7}(?: ?[A-Z0-9]{1,4})?\\b", Detectors::iban);
        add(EntityType.US_BANK_ROUTING, "\\b\\d{9}\\b", Detectors::aba);
        add(EntityType.US_SSN, "\\b\\d{3}-\\d{2}-\\d{4}\\b", Detectors::ssn);
        add(EntityType.US_ITIN, "\\b9\\d{2}-(?:5\\d|6[0-5]|7\\d|8[0-8]|9[0-2]|9[4-9])-\\d{4}\\b", s -> true);
        labelled(EntityType.US_PASSPORT, "(?i:\\bpassport)(?:\\s*(?i:no\\.?|number|#))?\\s*[:#]?\\s*([A-Z]?\\d{8,9})\\b");
        add(EntityType.UK_NINO,
            "\\b(?!BG|GB|NK|KN|TN|NT|ZZ)[A-CEGHJ-PR-TW-Z][A-CEGHJ-NPR-TW-Z] ?\\d{2} ?\\d{2} ?\\d{2} ?[A-D]\\b", s -> true);
        add(EntityType.IN_AADHAAR, "\\b[2-9]\\d{3}([ -]?)\\d{4}\\1\\d{4}\\b", s -> verhoeff(digits(s)));
        add(EntityType.SG_NRIC_FIN, "\\b[STFG]\\d{7}[A-Z]\\b", Detectors::nric);
        add(EntityType.IN_PAN, "\\b[A-Z]{3}[ABCFGHJLPT][A-Z]\\d{4}[A-Z]\\b", s -> true);
        add(EntityType.ES_NIF, "\\b(?:\\d{8}|[XYZ]-?\\d{7})-?[A-Z]\\b", Detectors::nif);
        add(EntityType.IT_FISCAL_CODE, "\\b[A-Z]{6}\\d{2}[ABCDEHLMPRST]\\d{2}[A-Z]\\d{3}[A-Z]\\b", Detectors::fiscalCode);
        add(EntityType.AU_ABN, "\\b\\d{2} ?\\d{3} ?\\d{3} ?\\d{3}\\b", s -> abn(digits(s)));
        add(EntityType.EMAIL_ADDRESS,
            "(?<![A-Za-z0-9._%+-])[A-Za-z0-9._%+-]+@[A-Za-z0-9](?:[A-Za-z0-9-]*[A-Za-z0-9])?(?:\\.[A-Za-z0-9](?:[A-Za-z0-9-]*[A-Za-z0-9])?)*\\.[A-Za-z]{2,}\\b",
            s -> true);
        add(EntityType.PHONE_NUMBER,
            "(?<![\\w+])(?:\\+\\d{1,3}(?:[ .-]\\d{1,4}){2,5}|(?:\\+?1[ .-]?)?(?:\\(\\d{3}\\) ?|\\d{3}[ .-])\\d{3}[ .-]\\d{4})(?!\\w)",
            s -> digits(s).length() >= 8 && digits(s).length() <= 15);
        add(EntityType.AWS_ACCESS_KEY, "\\b(?:AKIA|ASIA)[A-Z0-9]{16}\\b", s -> true);
        add(EntityType.API_KEY,
            "(?<![A-Za-z0-9_-])(?:sk-[A-Za-z0-9_-]{20,}|gh[pousr]_[A-Za-z0-9]{36,}|github_pat_[A-Za-z0-9_]{22,}"
                + "|xox[abpors]-[A-Za-z0-9-]{10,}|AIza[0-9A-Za-z_-]{35}|glpat-[A-Za-z0-9_-]{20,}|[rs]k_live_[A-Za-z0-9]{20,}"
                + "|[A-Za-z0-9_-]{32,})(?![A-Za-z0-9_-])",
            Detectors::apiKey);
        add(EntityType.CRYPTO,
            "\\b(?:[13][1-9A-HJ-NP-Za-km-z]{25,34}|bc1[02-9ac-hj-np-z]{38,58}|0x[0-9a-fA-F]{40})\\b",
            s -> s.startsWith("bc1") || s.startsWith("0x") || base58Check(s));
        labelled(EntityType.MEDICAL_RECORD_NUMBER,
            "(?i:\\bMRN|\\bmedical record (?:number|no\\.?|#))\\s*[:#]?\\s*([A-Z]{0,3}-?\\d{4,12})\\b");
    }

    private static final Pattern KNOWN_KEY_PREFIX =
        Pattern.compile("sk-|gh[pousr]_|github_pat_|xox[abpors]-|AIza|glpat-|[rs]k_live_");
    private static final Pattern WORD_RUN = Pattern.compile("[a-z]{3,}");

    private Detectors() {}

    /** The detectors of {@code types}, in enum order. */
    public static List<Detector> forTypes(Collection<EntityType> types) {
        List<Detector> out = new ArrayList<>();
        for (Map.Entry<EntityType, Detector> e : ALL.entrySet()) {
            if (types.contains(e.getKey())) {
                out.add(e.getValue());
            }
        }
        return out;
    }

    private static void add(EntityType type, String regex, Predicate<String> valid) {
        ALL.put(type, new PatternDetector(type, Pattern.compile(regex), 0, valid));
    }

    /** A label followed by the value (group 1); only the value is the finding. */
    private static void labelled(EntityType type, String regex) {
        ALL.put(type, new PatternDetector(type, Pattern.compile(regex), 1, s -> true));
    }

    /** Finds {@code group} of the pattern and keeps the spans {@code valid} accepts. */
    private record PatternDetector(EntityType type, Pattern pattern, int group, Predicate<String> valid) implements Detector {
        @Override
        public List<Match> detect(String text) {
            List<Match> out = new ArrayList<>();
            Matcher m = pattern.matcher(text);
            int pos = 0;
            while (pos < text.length() && m.find(pos)) {
                if (valid.test(m.group(group))) {
                    out.add(new Match(type, m.start(group), m.end(group)));
                    pos = Math.max(m.end(), m.start() + 1);
                } else {
                    pos = m.start() + 1;
                }
            }
            return out;
        }
    }

    private static String digits(String s) {
        return s.replaceAll("\\D", "");
    }

    private static boolean luhn(String d) {
        int sum = 0;
        for (int i = 0; i < d.length(); i++) {
            int n = d.charAt(d.length() - 1 - i) - '0';
            if (i % 2 == 1) {
                n = n * 2 > 9 ? n * 2 - 9 : n * 2;
            }
            sum += n;
        }
        return sum % 10 == 0;
    }

    private static boolean iban(String s) {
        String c = s.replace(" ", "");
        if (c.length() < 15 || c.length() > 34) {
            return false;
        }
        String r = c.substring(4) + c.substring(0, 4);
        int mod = 0;
        for (char ch : r.toCharArray()) {
            int v = Character.isDigit(ch) ? ch - '0' : ch - 'A' + 10;
            mod = (v > 9 ? mod * 100 + v : mod * 10 + v) % 97;
        }
        return mod == 1;
    }

    private static boolean aba(String d) {
        int prefix = Integer.parseInt(d.substring(0, 2));
        if ((prefix >= 1 && prefix <= 12 || prefix >= 21 && prefix <= 32 || prefix >= 61 && prefix <= 72 || prefix == 80) == false) {
            return false;
        }
        int[] n = d.chars().map(c -> c - '0').toArray();
        return (3 * (n[0] + n[3] + n[6]) + 7 * (n[1] + n[4] + n[7]) + n[2] + n[5] + n[8]) % 10 == 0;
    }

    private static boolean ssn(String s) {
        int area = Integer.parseInt(s.substring(0, 3));
        return area != 0 && area != 666 && area < 900 && s.startsWith("00", 4) == false && s.endsWith("0000") == false;
    }

    private static final int[][] VERHOEFF_D = {
        {0, 1, 2, 3, 4, 5, 6, 7, 8, 9}, {1, 2, 3, 4, 0, 6, 7, 8, 9, 5}, {2, 3, 4, 0, 1, 7, 8, 9, 5, 6},
        {3, 4, 0, 1, 2, 8, 9, 5, 6, 7}, {4, 0, 1, 2, 3, 9, 5, 6, 7, 8}, {5, 9, 8, 7, 6, 0, 4, 3, 2, 1},
        {6, 5, 9, 8, 7, 1, 0, 4, 3, 2}, {7, 6, 5, 9, 8, 2, 1, 0, 4, 3}, {8, 7, 6, 5, 9, 3, 2, 1, 0, 4},
        {9, 8, 7, 6, 5, 4, 3, 2, 1, 0}};
    private static final int[][] VERHOEFF_P = {
        {0, 1, 2, 3, 4, 5, 6, 7, 8, 9}, {1, 5, 7, 6, 2, 8, 3, 0, 9, 4}, {5, 8, 0, 3, 7, 9, 6, 1, 4, 2},
        {8, 9, 1, 6, 0, 4, 3, 5, 2, 7}, {9, 4, 5, 3, 1, 2, 7, 6, 8, 0}, {4, 2, 8, 6, 5, 7, 3, 9, 0, 1},
        {2, 7, 9, 3, 8, 0, 6, 4, 1, 5}, {7, 0, 4, 6, 9, 1, 3, 2, 5, 8}};

    private static boolean verhoeff(String d) {
        int c = 0;
        for (int i = 0; i < d.length(); i++) {
            c = VERHOEFF_D[c][VERHOEFF_P[i % 8][d.charAt(d.length() - 1 - i) - '0']];
        }
        return c == 0;
    }

    private static boolean nric(String s) {
        int[] weights = {2, 7, 6, 5, 4, 3, 2};
        int sum = s.charAt(0) == 'T' || s.charAt(0) == 'G' ? 4 : 0;
        for (int i = 0; i < 7; i++) {
            sum += (s.charAt(i + 1) - '0') * weights[i];
        }
        String letters = s.charAt(0) == 'S' || s.charAt(0) == 'T' ? "JZIHGFEDCBA" : "XWUTRQPNMLK";
        return letters.charAt(sum % 11) == s.charAt(8);
    }

    private static boolean nif(String s) {
        String c = s.replace("-", "");
        String number = "XYZ".indexOf(c.charAt(0)) >= 0 ? "XYZ".indexOf(c.charAt(0)) + c.substring(1, 8) : c.substring(0, 8);
        return "TRWAGMYFPDXBNJZSQVHLCKE".charAt(Integer.parseInt(number) % 23) == c.charAt(c.length() - 1);
    }

    /** Values of a character at an odd (1st, 3rd, ...) position: digits 0-9 as A-J. */
    private static final int[] FISCAL_ODD =
        {1, 0, 5, 7, 9, 13, 15, 17, 19, 21, 2, 4, 18, 20, 11, 3, 6, 8, 12, 14, 16, 10, 22, 25, 24, 23};

    private static boolean fiscalCode(String s) {
        int sum = 0;
        for (int i = 0; i < 15; i++) {
            char ch = s.charAt(i);
            int v = Character.isDigit(ch) ? ch - '0' : ch - 'A';
            sum += i % 2 == 0 ? FISCAL_ODD[v] : v;
        }
        return (char) ('A' + sum % 26) == s.charAt(15);
    }

    private static boolean abn(String d) {
        int[] weights = {10, 1, 3, 5, 7, 9, 11, 13, 15, 17, 19};
        int sum = 0;
        for (int i = 0; i < 11; i++) {
            sum += ((d.charAt(i) - '0') - (i == 0 ? 1 : 0)) * weights[i];
        }
        return sum % 89 == 0;
    }

    private static boolean apiKey(String s) {
        if (KNOWN_KEY_PREFIX.matcher(s).lookingAt()) {
            return true;
        }
        long upper = s.chars().filter(c -> c >= 'A' && c <= 'Z').count();
        long lower = s.chars().filter(c -> c >= 'a' && c <= 'z').count();
        long digit = s.chars().filter(c -> c >= '0' && c <= '9').count();
        // Random keys have few lower-case runs of 3+ letters; identifiers made of words have many.
        long runs = WORD_RUN.matcher(s).results().count();
        // A valid legacy coin address is CRYPTO, not a key.
        return upper >= 3 && lower >= 3 && digit >= 3 && runs * 12 <= s.length()
            && ("13".indexOf(s.charAt(0)) < 0 || base58Check(s) == false);
    }

    private static final String BASE58 = "123456789ABCDEFGHJKLMNPQRSTUVWXYZabcdefghijkmnopqrstuvwxyz";

    /** A legacy address: 25 bytes whose last 4 are the first 4 of the double SHA-256 of the other 21. */
    private static boolean base58Check(String s) {
        BigInteger n = BigInteger.ZERO;
        for (char ch : s.toCharArray()) {
            n = n.multiply(BigInteger.valueOf(58)).add(BigInteger.valueOf(BASE58.indexOf(ch)));
        }
        int zeros = 0;
        while (zeros < s.length() && s.charAt(zeros) == '1') {
            zeros++;
        }
        byte[] body = n.toByteArray();
        if (body.length > 1 && body[0] == 0) {
            body = Arrays.copyOfRange(body, 1, body.length);
        }
        if (n.signum() == 0) {
            body = new byte[0];
        }
        byte[] raw = new byte[zeros + body.length];
        System.arraycopy(body, 0, raw, zeros, body.length);
        if (raw.length != 25) {
            return false;
        }
        try {
            MessageDigest sha = MessageDigest.getInstance("SHA-256");
            byte[] hash = sha.digest(sha.digest(Arrays.copyOfRange(raw, 0, 21)));
            return Arrays.equals(Arrays.copyOfRange(hash, 0, 4), Arrays.copyOfRange(raw, 21, 25));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
