package com.zallafen.rfonline;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

/**
 * Keeps the game connection alive while the app is in the background by tying the process to a
 * foreground notification. Best-effort: if the foreground service cannot start, the failure is
 * logged. A stop that races the async onStartCommand() is handled via sStopWanted.
 */
public class RFKeepAliveService extends Service {
    static final String CHANNEL="rf_game";
    /**
     * Volatile because these flags are read across threads. sForeground is true only between a
     * successful startForeground and onDestroy.
     */
    static volatile boolean sForeground, sStopWanted;

    @Override public IBinder onBind(Intent intent){ return null; }

    @Override public int onStartCommand(Intent intent, int flags, int startId){
        NotificationManager nm=(NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        // The channel is created only when missing. Low importance with no sound keeps the ongoing
        // notification quiet.
        if(nm!=null && nm.getNotificationChannel(CHANNEL)==null){
            NotificationChannel ch=new NotificationChannel(CHANNEL,"Game connection",NotificationManager.IMPORTANCE_LOW);
            ch.setShowBadge(false);
            ch.setSound(null,null);
            nm.createNotificationChannel(ch);
        }
        // REORDER_TO_FRONT brings the running activity forward instead of starting a new one. The
        // intent never needs changes, so it is immutable.
        PendingIntent open=PendingIntent.getActivity(this,0,
            new Intent(this,RFActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_REORDER_TO_FRONT),
            PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_IMMUTABLE);
        CharSequence appName=getApplicationInfo().loadLabel(getPackageManager());
        Notification n=new Notification.Builder(this,CHANNEL)
            .setSmallIcon(getApplicationInfo().icon)
            .setContentTitle(appName)
            .setContentText("In the game - tap to return")
            .setContentIntent(open)
            .setOngoing(true)
            .setShowWhen(false)
            .build();
        try{
            // Android 14+ takes the foreground-service type as an argument (SPECIAL_USE here).
            if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.UPSIDE_DOWN_CAKE)
                startForeground(1,n,ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE);
            else
                startForeground(1,n);
            sForeground=true;
            Log.i("RF","keep-alive: on (the connection stays while the app is in the background)");
        }catch(Exception e){ Log.w("RF","keep-alive: no foreground service - "+e); stopSelf(); return START_NOT_STICKY; }
        // A stop arrived while we were starting: tear down now that the foreground window is open.
        if(sStopWanted){ sStopWanted=false; stopForeground(true); stopSelf(); }
        return START_NOT_STICKY; // do not come back by itself
    }

    /**
     * Swiping the app out of recents ends the service.
     */
    @Override public void onTaskRemoved(Intent rootIntent){ stopSelf(); super.onTaskRemoved(rootIntent); }

    @Override public void onDestroy(){ Log.i("RF","keep-alive: off"); sForeground=false; super.onDestroy(); }
}
