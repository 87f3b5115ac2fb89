package com.zallafen.rfonline;

import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.mlkit.common.model.DownloadConditions;
import com.google.mlkit.nl.languageid.LanguageIdentification;
import com.google.mlkit.nl.languageid.LanguageIdentificationOptions;
import com.google.mlkit.nl.languageid.LanguageIdentifier;
import com.google.mlkit.nl.translate.TranslateLanguage;
import com.google.mlkit.nl.translate.Translation;
import com.google.mlkit.nl.translate.Translator;
import com.google.mlkit.nl.translate.TranslatorOptions;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * On-device translation (Google ML Kit) on a single worker thread. Callers submit a request and
 * collect results with poll(); availability and engine state can be read at any time.
 */
public final class RFTranslate {
    static final String TAG="RF";

    // Completion codes.
    static final int OK=1, SAME=2, FAIL=3, UNSUPPORTED=4;
    // Engine-state events, queued like results under id 0, carrying the pair tag of the language pack.
    static final int EV_DOWNLOAD=10, EV_READY=11, EV_DOWNLOAD_FAILED=12;

    static final long RETRY_MS=10*60*1000L;   // a failed pair waits this long before a retry

    /**
     * All map, set and sLangId access happens on this one thread, and every task listener is
     * registered on sExec. That is why plain HashMaps are enough. state() is the only reader from
     * other threads.
     */
    static final ExecutorService sExec=Executors.newSingleThreadExecutor(r -> {
        Thread t=new Thread(r,"rf_translate"); t.setDaemon(true); t.setPriority(Thread.MIN_PRIORITY); return t;
    });
    static final ConcurrentLinkedQueue<String> sDone=new ConcurrentLinkedQueue<>();
    // Tab-separated "id<TAB>code<TAB>lang<TAB>text".
    static void done(int id,int code,String lang,String text){
        // Tabs and line breaks in the text are replaced, so each result stays one line with four
        // fields.
        String line=id+"\t"+code+"\t"+(lang==null?"":lang)+"\t"+(text==null?"":text.replace('\t',' ').replace('\n',' ').replace('\r',' '));
        // Self-test answers go only to the file. Events (id 0) go to both the file and the queue.
        if(sSelfTestOut!=null && (id==0 || id>=SELFTEST_BASE)){
            selfTestWrite(line+"\t"+(System.currentTimeMillis()-sSelfTestStart)+" ms");
            if(id!=0) return;   // events still reach the queue
        }
        sDone.add(line);
    }

    // Built-in self-test: translate_selftest.txt in the given directory holds a feed (one
    // "targetLang<TAB>text" line per request); every answer and event lands in
    // translate_selftest_result.txt as "id TAB code TAB lang TAB text TAB ms". Driven through the
    // regular request path, downloading language packs as needed.
    static final int SELFTEST_BASE=900000000;
    static volatile java.io.File sSelfTestOut;
    static long sSelfTestStart;
    public static void selfTest(java.io.File d){
        try{
            if(d==null) return;
            java.io.File in=new java.io.File(d,"translate_selftest.txt");
            // The 64 KiB cap keeps the int cast and the single buffer small.
            if(!in.isFile() || in.length()>65536) return;
            byte[] b=new byte[(int)in.length()];
            try(java.io.FileInputStream fi=new java.io.FileInputStream(in)){
                // read may return fewer bytes than asked, so reading loops until the buffer is
                // full or the stream ends.
                int o=0, n; while(o<b.length && (n=fi.read(b,o,b.length-o))>=0) o+=n;
            }
            // Renaming the feed makes it run only once.
            in.renameTo(new java.io.File(d,"translate_selftest.done"));
            sSelfTestOut=new java.io.File(d,"translate_selftest_result.txt");
            sSelfTestStart=System.currentTimeMillis();
            selfTestWrite("selftest start (available "+available()+")");
            int id=0;
            for(String l: new String(b,java.nio.charset.StandardCharsets.UTF_8).split("\r?\n")){
                int t=l.indexOf('\t');
                // Lines with no tab, or with an empty target, are skipped.
                if(t<=0) continue;
                request(SELFTEST_BASE+id++, l.substring(t+1), l.substring(0,t), false);
            }
        }catch(Throwable e){ Log.w(TAG,"translate selftest: "+e); }
    }
    static synchronized void selfTestWrite(String s){
        Log.i(TAG,"translate selftest: "+s);
        try(java.io.FileOutputStream f=new java.io.FileOutputStream(sSelfTestOut,true)){
            f.write((s+"\n").getBytes(java.nio.charset.StandardCharsets.UTF_8));
        }catch(Throwable ignored){}
    }

    static final int KEEP_TRANSLATORS=3;   // each holds model resources
    /**
     * Access order: iteration starts with the least recently used pair.
     */
    static final LinkedHashMap<String,Translator> sTranslators=
        new LinkedHashMap<String,Translator>(8,0.75f,true);
    static final HashMap<String,Task<Void>> sDownloads=new HashMap<>();   // in-flight pack fetches
    static final HashMap<String,Long> sFailedUntil=new HashMap<>();       // pair -> retry after
    static final HashSet<String> sReady=new HashSet<>();                  // pairs whose pack is local
    static volatile String sLast="";        // last status line, reported by state()
    static void note(String s){ sLast=s; Log.i(TAG,"translate: "+s); }    // diagnosable from the device log
    static LanguageIdentifier sLangId;
    static volatile boolean sBroken;

    /** False once the library failed to load. */
    public static boolean available(){ return !sBroken; }

    public static void request(int id,String text,String targetTag,boolean wifiOnly){
        // Every id gets exactly one result, even when the request is refused.
        if(sBroken || text==null || targetTag==null){ done(id,FAIL,"",""); return; }
        try{
            sExec.execute(() -> identify(id,text,targetTag,wifiOnly));
        }catch(Throwable t){ done(id,FAIL,"",""); }   // rejected execute(): still report the failure
    }

    public static String poll(){ return sDone.poll(); }

    /** The engine state for diagnostics - non-blocking, degrades to the last status line on a race. */
    public static String state(){
        try{
            return (sBroken ? "broken " : "")+"ready="+sReady+" downloading="+sDownloads.keySet()
                +" failed="+sFailedUntil.keySet()+" last="+sLast;
        }catch(Throwable t){ return "last="+sLast; }   // concurrent-map iteration race
    }

    static void identify(int id,String text,String targetTag,boolean wifiOnly){
        try{
            if(sLangId==null){
                // Created lazily on the worker thread. Results below 0.5 confidence come back as
                // "und", which translate treats as nothing to do.
                sLangId=LanguageIdentification.getClient(new LanguageIdentificationOptions.Builder()
                    .setConfidenceThreshold(0.5f).build());
            }
            sLangId.identifyLanguage(text)
                .addOnSuccessListener(sExec, lang -> translate(id,text,lang,targetTag,wifiOnly))
                .addOnFailureListener(sExec, e -> { note("language id failed: "+e.getClass().getSimpleName()); done(id,FAIL,"",""); });
        }catch(Throwable t){ sBroken=true; note("the library failed: "+t.getClass().getSimpleName()); done(id,FAIL,"",""); }
    }

    static void translate(int id,String text,String detected,String targetTag,boolean wifiOnly){
        try{
            if(detected==null || detected.isEmpty() || "und".equals(detected)
                    || detected.endsWith("-Latn")){   // undetermined or romanized text: nothing to translate
                done(id,SAME,detected,""); return;
            }
            if("fil".equals(detected) || detected.startsWith("fil-")) detected="tl";   // ML Kit knows Filipino as "tl"
            String src=TranslateLanguage.fromLanguageTag(detected);
            if(src==null){   // a subtag the library lacks: try the primary language of the tag
                int dash=detected.indexOf('-');
                if(dash>0) src=TranslateLanguage.fromLanguageTag(detected.substring(0,dash));
            }
            String tgt=TranslateLanguage.fromLanguageTag(targetTag);
            if(tgt==null){ done(id,FAIL,detected,""); return; }
            if(src==null){ done(id,UNSUPPORTED,detected,""); return; }
            if(src.equals(tgt)){ done(id,SAME,src,""); return; }

            String pair=src+">"+tgt;
            Long retryAt=sFailedUntil.get(pair);
            if(retryAt!=null){
                if(System.currentTimeMillis()<retryAt){ done(id,FAIL,src,""); return; }   // still cooling off
                // If the retry fails, the failure listener sets a new window.
                sFailedUntil.remove(pair);   // one retry after the window lapses
            }
            Translator tr=sTranslators.get(pair);
            if(tr==null){
                tr=Translation.getClient(new TranslatorOptions.Builder().setSourceLanguage(src).setTargetLanguage(tgt).build());
                sTranslators.put(pair,tr);
                // LRU: keep at most KEEP_TRANSLATORS clients open.
                Iterator<Map.Entry<String,Translator>> it=sTranslators.entrySet().iterator();
                // Eviction skips the current pair and pairs still downloading, so the map can stay
                // above KEEP_TRANSLATORS.
                while(sTranslators.size()>KEEP_TRANSLATORS && it.hasNext()){
                    Map.Entry<String,Translator> eld=it.next();
                    if(!eld.getKey().equals(pair) && !sDownloads.containsKey(eld.getKey())){   // keep clients with a download in flight
                        try{ eld.getValue().close(); }catch(Throwable ignore){}
                        it.remove();
                    }
                }
            }
            if(sReady.contains(pair)){
                run(id,tr,text,src);   // model known to be local
            } else {
                // Later requests for the same pair attach to this task. If it has already
                // finished, their listeners run right away.
                Task<Void> dl=sDownloads.get(pair);   // one download task per pair, others wait on it
                if(dl==null){
                    DownloadConditions.Builder cond=new DownloadConditions.Builder();
                    if(wifiOnly) cond.requireWifi();
                    note("language pack "+pair+": checking / downloading");
                    // Sent before every first check, even when the pack turns out to be local
                    // already.
                    done(0,EV_DOWNLOAD,pair,"");
                    dl=tr.downloadModelIfNeeded(cond.build());
                    sDownloads.put(pair,dl);
                    dl.addOnSuccessListener(sExec, v -> { sDownloads.remove(pair); sReady.add(pair); note("language pack "+pair+" ready");
                            done(0,EV_READY,pair,""); })
                      .addOnFailureListener(sExec, e -> { sDownloads.remove(pair); sFailedUntil.put(pair,System.currentTimeMillis()+RETRY_MS);
                            note("language pack "+pair+" failed: "+e.getClass().getSimpleName()); done(0,EV_DOWNLOAD_FAILED,pair,""); });   // failed pairs cool off before a retry
                }
                final Translator trf=tr; final String srcf=src;
                dl.addOnSuccessListener(sExec, v -> run(id,trf,text,srcf))
                  .addOnFailureListener(sExec, e -> done(id,FAIL,srcf,""));
            }
        }catch(Throwable t){ note("translate failed: "+t.getClass().getSimpleName()); done(id,FAIL,"",""); }   // always report a result
    }

    static void run(int id,Translator tr,String text,String src){
        try{
            tr.translate(text)
              .addOnSuccessListener(sExec, out -> done(id,OK,src,out))
              .addOnFailureListener(sExec, e -> done(id,FAIL,src,""));
        }catch(Throwable t){ done(id,FAIL,src,""); }   // always report a result
    }
}
