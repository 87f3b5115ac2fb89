// A plain stand-in for ML Kit's on-device translator: no registry here serves it, nor any package
// that translates offline. Its "translation" is the text tagged with its language pair, and its
// language pack has nothing to fetch.
package com.google.mlkit.nl.translate;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.common.model.DownloadConditions;

public final class Translator {
    private final String source, target;

    Translator(String source, String target) { this.source = source; this.target = target; }

    public Task<Void> downloadModelIfNeeded(DownloadConditions conditions) { return Tasks.forResult(null); }

    public Task<String> translate(String text) { return Tasks.forResult("[" + source + ">" + target + "] " + text); }

    public void close() {}
}
