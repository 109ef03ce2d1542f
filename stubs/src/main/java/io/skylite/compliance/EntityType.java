/* Stand-in for the compliance library's entity types: the kinds of sensitive data the detectors find. */
package io.skylite.compliance;

/** Sensitive-data types; detectors and policies iterate them in this order. */
public enum EntityType {
    CREDIT_CARD,
    IBAN_CODE,
    US_BANK_ROUTING,
    US_SSN,
    US_ITIN,
    US_PASSPORT,
    UK_NINO,
    IN_AADHAAR,
    SG_NRIC_FIN,
    IN_PAN,
    ES_NIF,
    IT_FISCAL_CODE,
    AU_ABN,
    EMAIL_ADDRESS,
    PHONE_NUMBER,
    AWS_ACCESS_KEY,
    API_KEY,
    CRYPTO,
    MEDICAL_RECORD_NUMBER
}
