/*
 * Robolectric tests of RFAppUpdate's install flow, read back from the "install result" lines
 * logged under the RF tag. Each test calls installApk as the engine would and drains the main
 * looper. It then waits for the rf_install copy thread and plays the installer's status broadcast
 * through the session's PendingIntent. The unknown-sources setting on the shadow package manager
 * decides the path. When it is allowed, the updater commits at once; otherwise it opens the
 * settings screen first and continues from the activity's onResume.
 */
package com.zallafen.rfonline;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.os.Looper;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.stream.Collectors;

/** In-app self-update, every outcome seen as the engine logs it. */
@RunWith(RobolectricTestRunner.class)
public class RFAppUpdateTest {
    ActivityController<RFActivity> controller=Robolectric.buildActivity(RFActivity.class).setup();
    RFActivity activity=controller.get();

    String apk() throws Exception{
        // A few bytes in the cache directory are enough for installApk to accept the path, whereas
        // a missing file is refused (see missing.apk below).
        File f=new File(activity.getCacheDir(),"update.apk");
        Files.write(f.toPath(),new byte[]{'P','K',3,4});
        return f.getPath();
    }

    List<String> results(){
        // Keeps only lines starting with the 15-character prefix "install result " and strips it,
        // so "install result 5 signatures differ" becomes "5 signatures differ".
        return ShadowLog.getLogsForTag("RF").stream().map(l -> l.msg)
            .filter(m -> m.startsWith("install result ")).map(m -> m.substring(15)).collect(Collectors.toList());
    }

    // As the engine calls it: from another thread, so the work is posted to the main thread.
    boolean install(String path){
        boolean accepted=activity.mAppUpdate.installApk(path);
        shadowOf(Looper.getMainLooper()).idle();
        return accepted;
    }

    // Waits for the copy thread, then delivers what it sent to the main thread.
    int committedSession() throws Exception{
        // Joins every thread named rf_install, so whatever it posted to the main looper is queued
        // before the idle below.
        for(Thread t: Thread.getAllStackTraces().keySet()) if(t.getName().equals("rf_install")) t.join();
        shadowOf(Looper.getMainLooper()).idle();
        List<PackageInstaller.SessionInfo> s=activity.getPackageManager().getPackageInstaller().getAllSessions();
        assertEquals(1,s.size());
        return s.get(0).getSessionId();
    }

    void status(int session,Intent fill) throws Exception{
        // FLAG_NO_CREATE fetches the existing broadcast whose request code is the session id; if
        // the updater made none it returns null and the send fails. FLAG_MUTABLE lets the extras
        // of fill be merged in.
        PendingIntent.getBroadcast(activity,session,new Intent(RFAppUpdate.ACTION_INSTALL).setPackage(activity.getPackageName()),
            PendingIntent.FLAG_NO_CREATE|PendingIntent.FLAG_MUTABLE).send(activity,0,fill);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test public void installsWhenAllowed() throws Exception{
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
        assertTrue(install(apk()));
        int session=committedSession();
        ShadowLog.clear();
        status(session,new Intent().putExtra(PackageInstaller.EXTRA_STATUS,PackageInstaller.STATUS_SUCCESS));
        assertEquals(asList("0 "),results());
    }

    @Test public void asksForUnknownSourcesThenInstallsOnReturn() throws Exception{
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(false);   // outlives a test
        // A missing file is refused before any prompt appears or any result is logged.
        assertFalse(install(new File(activity.getCacheDir(),"missing.apk").getPath()));
        assertEquals(asList(),results());

        assertTrue(install(apk()));
        Intent ask=shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,ask.getAction());
        assertEquals("package:com.zallafen.rfonline",ask.getDataString());
        controller.pause().stop().restart().resume();   // came back without the permission
        // The results so far are the prompt's "0 " and, after returning still without the
        // permission, "100 ".
        assertEquals(asList("0 ","100 "),results());

        install(apk());
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
        controller.pause().stop().restart().resume();
        committedSession();
        // The index is 3 because the list holds "0 " and "100 " from the first try, then the
        // second prompt's "0 ", then the commit's "0 ".
        assertEquals("0 ",results().get(3));   // the commit, after the prompt's own 0
    }

    @Test public void reportsEachInstallStatus() throws Exception{
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
        install(apk());
        int session=committedSession();
        ShadowLog.clear();

        Intent confirm=new Intent("android.content.pm.action.CONFIRM_INSTALL");
        // With a confirmation intent, the updater starts that intent as a new task and reports "0
        // ". The same status without an intent gives "101 no confirmation screen".
        status(session,new Intent().putExtra(PackageInstaller.EXTRA_STATUS,PackageInstaller.STATUS_PENDING_USER_ACTION)
            .putExtra(Intent.EXTRA_INTENT,confirm));
        Intent shown=shadowOf(activity).getNextStartedActivity();
        assertEquals(confirm.getAction(),shown.getAction());
        assertTrue((shown.getFlags()&Intent.FLAG_ACTIVITY_NEW_TASK)!=0);
        status(session,new Intent().putExtra(PackageInstaller.EXTRA_STATUS,PackageInstaller.STATUS_PENDING_USER_ACTION));
        // Other failures pass on the status number and its message, so STATUS_FAILURE_CONFLICT
        // comes out as "5 signatures differ".
        status(session,new Intent().putExtra(PackageInstaller.EXTRA_STATUS,PackageInstaller.STATUS_FAILURE_CONFLICT)
            .putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE,"signatures differ"));
        assertEquals(asList("0 ","101 no confirmation screen","5 signatures differ"),results());

        controller.pause().stop().destroy();   // the receiver is gone with the activity
        status(session,new Intent().putExtra(PackageInstaller.EXTRA_STATUS,PackageInstaller.STATUS_SUCCESS));
        assertEquals(3,results().size());
    }
}
