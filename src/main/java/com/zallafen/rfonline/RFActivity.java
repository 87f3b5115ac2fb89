package com.zallafen.rfonline;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

/**
 * The launcher activity around the native engine: owns the in-app updater, starts the translation
 * self-test and keeps the game alive through RFKeepAliveService while it is in the background.
 */
public class RFActivity extends Activity {
    static { System.loadLibrary("rfonline"); }

    // The engine's callback for every install outcome of RFAppUpdate.
    static native void nativeInstallResult(int code, String msg);

    // The engine calls installApk on it from its own thread.
    RFAppUpdate mAppUpdate;

    @Override protected void onCreate(Bundle b){
        super.onCreate(b);
        mAppUpdate=new RFAppUpdate(this);
        RFTranslate.selfTest(getExternalFilesDir(null));
    }

    @Override protected void onResume(){ super.onResume(); mAppUpdate.onResume(); }

    @Override protected void onDestroy(){ mAppUpdate.onDestroy(); super.onDestroy(); }

    // Back in the foreground: stop the keep-alive, or, while it is not foreground yet, let it stop
    // itself once it is.
    @Override protected void onStart(){
        super.onStart();
        if(RFKeepAliveService.sForeground) stopService(new Intent(this,RFKeepAliveService.class));
        else RFKeepAliveService.sStopWanted=true;
    }

    // Gone to the background: keep the connection alive. Best-effort, a refused start is logged.
    @Override protected void onStop(){
        super.onStop();
        RFKeepAliveService.sStopWanted=false;
        try{ startForegroundService(new Intent(this,RFKeepAliveService.class)); }
        catch(Exception e){ Log.w("RF","keep-alive: not started - "+e); }
    }
}
