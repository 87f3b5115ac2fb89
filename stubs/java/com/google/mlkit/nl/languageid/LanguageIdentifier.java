// Stand-in for ML Kit's language identifier, which no registry here serves: only what RFTranslate
// calls. It hands on to the served detector com.optimaize.languagedetector.
package com.google.mlkit.nl.languageid;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.optimaize.langdetect.DetectedLanguage;
import com.optimaize.langdetect.LanguageDetector;
import com.optimaize.langdetect.LanguageDetectorBuilder;
import com.optimaize.langdetect.ngram.NgramExtractors;
import com.optimaize.langdetect.profiles.LanguageProfileReader;

import java.util.List;

public final class LanguageIdentifier {
    private final float confidenceThreshold;
    private LanguageDetector detector;

    LanguageIdentifier(float confidenceThreshold) { this.confidenceThreshold = confidenceThreshold; }

    /** The BCP-47 tag of the likeliest language, or "und" when none reaches the threshold. */
    public Task<String> identifyLanguage(String text) {
        try {
            if (detector == null) {
                detector = LanguageDetectorBuilder.create(NgramExtractors.standard())
                        .withProfiles(new LanguageProfileReader().readAllBuiltIn()).build();
            }
            List<DetectedLanguage> found = detector.getProbabilities(text);
            if (found.isEmpty() || found.get(0).getProbability() < confidenceThreshold) return Tasks.forResult("und");
            return Tasks.forResult(found.get(0).getLocale().toString());
        } catch (Exception e) {
            return Tasks.forException(e);
        }
    }
}
