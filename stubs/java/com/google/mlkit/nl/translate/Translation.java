// Stand-in for ML Kit's translation entry point, which no registry here serves: only what
// RFTranslate calls.
package com.google.mlkit.nl.translate;

public final class Translation {
    private Translation() {}

    public static Translator getClient(TranslatorOptions options) { return new Translator(options.source, options.target); }
}
