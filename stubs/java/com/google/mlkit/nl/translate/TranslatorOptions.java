// Stand-in for ML Kit's translator options, which no registry here serves: only what RFTranslate
// calls.
package com.google.mlkit.nl.translate;

public final class TranslatorOptions {
    final String source, target;

    TranslatorOptions(String source, String target) { this.source = source; this.target = target; }

    public static final class Builder {
        private String source, target;

        public Builder setSourceLanguage(String language) { source = language; return this; }

        public Builder setTargetLanguage(String language) { target = language; return this; }

        public TranslatorOptions build() { return new TranslatorOptions(source, target); }
    }
}
