// Stand-in for ML Kit's language identification, which no registry here serves: only what
// RFTranslate calls. The detection itself is the served language-detector's (see LanguageIdentifier).
package com.google.mlkit.nl.languageid;

public final class LanguageIdentification {
    private LanguageIdentification() {}

    public static LanguageIdentifier getClient(LanguageIdentificationOptions options) {
        return new LanguageIdentifier(options.confidenceThreshold);
    }
}
