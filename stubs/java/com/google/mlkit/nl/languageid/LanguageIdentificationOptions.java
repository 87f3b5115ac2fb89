// Stand-in for ML Kit's language identification options, which no registry here serves: only what
// RFTranslate calls.
package com.google.mlkit.nl.languageid;

public final class LanguageIdentificationOptions {
    final float confidenceThreshold;

    LanguageIdentificationOptions(float confidenceThreshold) { this.confidenceThreshold = confidenceThreshold; }

    public static final class Builder {
        private float confidenceThreshold = 0.5f;

        public Builder setConfidenceThreshold(float threshold) { confidenceThreshold = threshold; return this; }

        public LanguageIdentificationOptions build() { return new LanguageIdentificationOptions(confidenceThreshold); }
    }
}
