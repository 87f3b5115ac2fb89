/*
 * Tests RFTranslate's request and poll protocol, using the translator shown here, whose output is
 * the text tagged "[source>target] ". Each request(id, text, target, flag) is answered by a polled
 * line of the form id, code, detected language and translation, separated by tabs. Lines with id 0
 * report on a language pair. The self-test reads a feed file when RFActivity is created and writes
 * its answers to a result file.
 */
package com.zallafen.rfonline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Chat translation and its self-test. RFTranslate's state outlives a test, so each
 * test takes language pairs of its own where first-time events count.
 */
@RunWith(RobolectricTestRunner.class)
public class RFTranslateTest {
    static final String GERMAN="Das Wetter ist heute sehr schön und wir gehen am Nachmittag im Park spazieren.";
    final List<String> lines=new ArrayList<>();

    // Polls until the answer for id arrives; every line polled on the way is kept.
    String answer(int id) throws InterruptedException{
        // 600 polls 50 ms apart give each answer about 30 seconds to arrive.
        for(int i=0;i<600;i++){
            // Every drained line is kept, so an answer polled while waiting for another id is
            // still found by a later call.
            for(String l; (l=RFTranslate.poll())!=null; ) lines.add(l);
            for(String l: lines) if(l.startsWith(id+"\t")) return l;
            Thread.sleep(50);
        }
        throw new AssertionError("no answer for "+id+" in "+lines);
    }

    @Test public void translatesAfterTheLanguagePackIsReady() throws Exception{
        RFTranslate.request(1,GERMAN,"en",false);
        assertEquals("1\t1\tde\t[de>en] "+GERMAN,answer(1));
        assertTrue(lines.indexOf("0\t10\tde>en\t")>=0 && lines.indexOf("0\t10\tde>en\t")<lines.indexOf("0\t11\tde>en\t"));
        assertTrue(RFTranslate.available());
        assertTrue(RFTranslate.state().contains("de>en"));
    }

    @Test public void selfTestFeedRunsOnceFromTheStart() throws Exception{
        File dir=RuntimeEnvironment.getApplication().getExternalFilesDir(null);
        // The feed has two usable lines and one without a tab. Ids 900000000 and 900000001 go to
        // the ja and es lines, so the malformed line takes no id, and nothing may reach 900000002.
        Files.write(new File(dir,"translate_selftest.txt").toPath(),
            ("ja\t"+GERMAN+"\nno tab on this line\nes\tThe weather is very nice today and we are going for a walk in the park.\n")
                .getBytes(StandardCharsets.UTF_8));
        Robolectric.buildActivity(RFActivity.class).setup();
        // The feed is gone and a .done file exists, so the next start finds nothing to run.
        assertFalse(new File(dir,"translate_selftest.txt").exists());
        assertTrue(new File(dir,"translate_selftest.done").exists());
        File out=new File(dir,"translate_selftest_result.txt");
        String result="";
        for(int i=0;i<600 && !result.contains("\n900000001\t");i++){ Thread.sleep(50); result=new String(Files.readAllBytes(out.toPath()),StandardCharsets.UTF_8); }
        assertTrue(result,result.startsWith("selftest start (available true)\n"));
        assertTrue(result,result.contains("\n900000000\t1\tde\t[de>ja] "+GERMAN+"\t"));
        assertTrue(result,result.contains("\n0\t10\ten>es\t\t"));
        assertTrue(result,result.contains("\n900000001\t1\ten\t[en>es] The weather"));
        assertFalse(result,result.contains("900000002"));
    }

    @Test public void answersSameUnsupportedAndFail() throws Exception{
        // The expected cases are: English into en, digits detected as "und", and Basque, whose tag
        // "eu" is not in TranslateLanguage. Then an unknown target "xx", and null text, which
        // gives an empty detected language.
        RFTranslate.request(2,"The weather is very nice today and we are going for a walk in the park.","en",false);
        RFTranslate.request(3,"12345 67890 !!!","en",false);
        RFTranslate.request(4,"Gaur eguraldi oso ona dago eta parkean paseatzera goaz arratsaldean lagunekin.","en",false);
        RFTranslate.request(5,GERMAN,"xx",false);
        RFTranslate.request(6,null,"en",false);
        assertEquals("2\t2\ten\t",answer(2));
        assertEquals("3\t2\tund\t",answer(3));
        assertEquals("4\t4\teu\t",answer(4));
        assertEquals("5\t3\tde\t",answer(5));
        assertEquals("6\t3\t\t",answer(6));
    }

    @Test public void keepsThreeTranslatorsAndCoolsOffAFailedPair() throws Exception{
        String[] targets={"fr","it","nl","pt"};
        // Four pairs in turn leave only the last three, so de>fr is dropped. The maps are read and
        // changed through sExec, and get() waits for each of these tasks.
        for(int i=0;i<targets.length;i++){ RFTranslate.request(10+i,GERMAN,targets[i],false); answer(10+i); }
        assertEquals("[de>it, de>nl, de>pt]",RFTranslate.sExec.submit(() -> RFTranslate.sTranslators.keySet().toString()).get());

        // A de>sv deadline RETRY_MS ahead makes request 20 fail without text; once the deadline is
        // moved into the past, request 21 translates.
        RFTranslate.sExec.submit(() -> RFTranslate.sFailedUntil.put("de>sv",System.currentTimeMillis()+RFTranslate.RETRY_MS)).get();
        RFTranslate.request(20,GERMAN,"sv",false);
        assertEquals("20\t3\tde\t",answer(20));
        RFTranslate.sExec.submit(() -> RFTranslate.sFailedUntil.put("de>sv",System.currentTimeMillis()-1)).get();
        RFTranslate.request(21,GERMAN,"sv",false);
        assertEquals("21\t1\tde\t[de>sv] "+GERMAN,answer(21));
    }
}
