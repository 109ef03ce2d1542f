/*
 * Screens text for the entity types in ALWAYS and masks them, serving as the privacy filter's
 * check for sensitive content. detect runs one detector per type and reports the lower-cased names
 * of the types that matched. redact runs the compliance engine with a policy that sets MASK for
 * the same types. Detectors, engine and policy are built once when the class loads and are shared
 * through the single INSTANCE.
 */
package io.obronor.memory.service;

import io.skylite.compliance.ComplianceEngine;
import io.skylite.compliance.CompliancePolicy;
import io.skylite.compliance.ComplianceProfile;
import io.skylite.compliance.Detector;
import io.skylite.compliance.Detectors;
import io.skylite.compliance.EntityType;
import io.skylite.compliance.RedactionMode;
import io.skylite.memory.learn.PrivacyFilter;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Detects sensitive content via the host's compliance detection surface ({@link Detectors}
 * / {@link Detector}) and redacts it with a built-in policy that masks every type in {@link #ALWAYS}.
 */
public final class CompliancePrivacy implements PrivacyFilter.Sensitive {

    /** The entity types that are always screened for. */
    public static final Set<EntityType> ALWAYS = EnumSet.of(
        EntityType.CREDIT_CARD,
        EntityType.IBAN_CODE,
        EntityType.US_BANK_ROUTING,
        EntityType.US_SSN,
        EntityType.US_ITIN,
        EntityType.US_PASSPORT,
        EntityType.UK_NINO,
        EntityType.IN_AADHAAR,
        EntityType.SG_NRIC_FIN,
        EntityType.IN_PAN,
        EntityType.ES_NIF,
        EntityType.IT_FISCAL_CODE,
        EntityType.AU_ABN,
        EntityType.EMAIL_ADDRESS,
        EntityType.PHONE_NUMBER,
        EntityType.AWS_ACCESS_KEY,
        EntityType.API_KEY,
        EntityType.CRYPTO,
        EntityType.MEDICAL_RECORD_NUMBER
    );

    /**
     * The only instance; the constructor is private.
     */
    public static final CompliancePrivacy INSTANCE = new CompliancePrivacy();

    /**
     * Static fields initialize in textual order, and ALWAYS is declared above, so it is already
     * filled when forTypes and redactPolicy read it.
     */
    private static final List<Detector> DETECTORS = Detectors.forTypes(ALWAYS);
    private static final ComplianceEngine ENGINE = new ComplianceEngine();
    private static final CompliancePolicy REDACT = redactPolicy();

    private CompliancePrivacy() {}

    @Override
    public List<String> detect(String text) {
        List<String> out = new ArrayList<>();
        for (Detector d : DETECTORS) {
            if (d.detect(text).isEmpty() == false) {
                // Each type is reported once however many hits it has. For example, two card
                // numbers in one text add a single "credit_card". Output order follows DETECTORS.
                out.add(d.type().name().toLowerCase(Locale.ROOT));
            }
        }
        return out;
    }

    @Override
    public String redact(String text) {
        return ENGINE.scan(text, REDACT).text();
    }

    private static CompliancePolicy redactPolicy() {
        // The policy starts from ComplianceProfile.NONE, and each ALWAYS type is then set to MASK,
        // so detect and redact cover the same set of types.
        CompliancePolicy.Builder b = CompliancePolicy.forProfile(ComplianceProfile.NONE);
        for (EntityType t : ALWAYS) {
            b.mode(t, RedactionMode.MASK);
        }
        return b.build();
    }
}
