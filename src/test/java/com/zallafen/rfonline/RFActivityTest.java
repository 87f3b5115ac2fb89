/*
 * Robolectric tests of how RFActivity's lifecycle drives RFKeepAliveService. Setup leaves only the
 * updater and no service running. Stopping the activity starts the service in the foreground with
 * its notification, and coming back stops it. The static flags sForeground and sStopWanted are
 * shared by activity and service. So the order of stop, restart and the service's first start
 * command decides whether the activity stops the service or the service stops itself.
 */
package com.zallafen.rfonline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowService;

/** The start and the keep-alive service it drives. */
@RunWith(RobolectricTestRunner.class)
public class RFActivityTest {
    ActivityController<RFActivity> controller;

    @Before public void launch(){
        // A previous test's service may have left this static flag true, and onStart reads it to
        // choose between calling stopService and setting sStopWanted.
        RFKeepAliveService.sForeground=false;
        controller=Robolectric.buildActivity(RFActivity.class).setup();
    }

    /**
     * Takes the oldest recorded startService call off the application's queue, or returns null
     * when there is none.
     */
    Intent nextStartedService(){ return shadowOf(controller.get().getApplication()).getNextStartedService(); }

    @Test public void startCreatesTheUpdaterAndNoKeepAlive(){
        assertSame(controller.get(),controller.get().mAppUpdate.activity);
        assertNull(nextStartedService());
    }

    @Test public void keepsAliveWhileInTheBackground(){
        // onStop clears sStopWanted and asks for a foreground start, which Robolectric only
        // records.
        controller.pause().stop();
        Intent start=nextStartedService();
        assertEquals(RFKeepAliveService.class.getName(),start.getComponent().getClassName());
        // The service is run by hand from the recorded intent, with a single start command (flags
        // 0, start id 1).
        ServiceController<RFKeepAliveService> service=Robolectric.buildService(RFKeepAliveService.class,start).create().startCommand(0,1);
        assertTrue(RFKeepAliveService.sForeground);
        Notification n=shadowOf(service.get()).getLastForegroundNotification();
        assertEquals("RF",n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals(R.drawable.icon,n.getSmallIcon().getResId());
        assertTrue((n.flags&Notification.FLAG_ONGOING_EVENT)!=0);
        assertEquals(RFActivity.class.getName(),shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
        NotificationManager nm=service.get().getSystemService(NotificationManager.class);
        assertEquals(NotificationManager.IMPORTANCE_LOW,nm.getNotificationChannel(n.getChannelId()).getImportance());

        // sForeground is now true, so onStart stops the service directly.
        controller.restart();
        assertEquals(start.getComponent(),shadowOf(controller.get().getApplication()).getNextStoppedService().getComponent());
        service.destroy();
        assertFalse(RFKeepAliveService.sForeground);
    }

    @Test public void serviceStopsItselfOnAnEarlyStopAFailureOrASwipe(){
        // Back in the foreground before the service ran: it stops right after going foreground.
        controller.pause().stop();
        // The service has not run yet, so onStart finds sForeground false and sets sStopWanted
        // instead of stopping anything.
        controller.restart();
        assertNull(shadowOf(controller.get().getApplication()).getNextStoppedService());
        ShadowService raced=shadowOf(Robolectric.buildService(RFKeepAliveService.class,nextStartedService()).create().startCommand(0,1).get());
        assertTrue(raced.isForegroundStopped() && raced.isStoppedBySelf());
        assertFalse(RFKeepAliveService.sStopWanted);

        // Both a start refused by startForeground and a swipe from recents through onTaskRemoved
        // must end in stopSelf.
        ServiceController<RFKeepAliveService> refused=Robolectric.buildService(RFKeepAliveService.class).create();
        shadowOf(refused.get()).setThrowInStartForeground(new IllegalStateException("not allowed"));
        refused.startCommand(0,1);
        assertTrue(shadowOf(refused.get()).isStoppedBySelf());

        RFKeepAliveService swiped=Robolectric.buildService(RFKeepAliveService.class).create().get();
        swiped.onTaskRemoved(new Intent());
        assertTrue(shadowOf(swiped).isStoppedBySelf());
    }
}
