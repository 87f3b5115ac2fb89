package com.zallafen.rfonline;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInstaller;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * In-app self-update via PackageInstaller. Every outcome is reported through
 * RFActivity.nativeInstallResult; onResume / onDestroy drive the unknown-app-sources return flow.
 */
final class RFAppUpdate {
    final RFActivity activity;

    /**
     * Kept above the PackageInstaller status codes, which are forwarded unchanged, so all outcomes
     * share one code space.
     */
    static final int INSTALL_NOT_ALLOWED=100, INSTALL_ERROR=101; // result codes besides the install session status

    // Broadcast action that carries the install session status back to the receiver.
    static final String ACTION_INSTALL="com.zallafen.rfonline.INSTALL_STATUS";
    /**
     * Created on the first commit and reused for later installs; only onDestroy releases it.
     */
    BroadcastReceiver mInstallReceiver;

    // Pending "allow this app to install unknown apps" round trip: that step leaves the app for the
    // settings screen, and the install continues in onResume().
    String mPendingApk;
    boolean mAskedInstall;

    RFAppUpdate(RFActivity a) { activity=a; }

    void onResume(){
        // Returned from granting "install unknown apps": finish the queued install.
        if(mAskedInstall){
            // The flag is cleared before acting so a later onResume cannot run the same install
            // twice.
            mAskedInstall=false;
            String apk=mPendingApk; mPendingApk=null;
            if(apk!=null){
                // The user can come back without granting the permission, so it is checked again
                // here.
                if(activity.getPackageManager().canRequestPackageInstalls()) commitInstall(apk);
                else RFActivity.nativeInstallResult(INSTALL_NOT_ALLOWED,"");
            }
        }
    }

    void onDestroy(){
        // Release the install-status receiver.
        if(mInstallReceiver!=null){
            try{ activity.unregisterReceiver(mInstallReceiver); }catch(Exception ignored){}
            mInstallReceiver=null;
        }
    }

    // Install a downloaded APK in-app. Returns false only if the file is missing; otherwise the
    // outcome arrives via nativeInstallResult.
    boolean installApk(String path){
        // A missing file is the only synchronous failure; in that case no nativeInstallResult
        // follows.
        if(!new File(path).isFile()) return false;
        // The permission check and startActivity run on the UI thread, so installApk may be called
        // from any thread.
        activity.runOnUiThread(() -> {
            if(!activity.getPackageManager().canRequestPackageInstalls()){
                // Route through "allow this app to install unknown apps"; the install runs on return.
                mPendingApk=path; mAskedInstall=true;
                try{
                    activity.startActivity(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                        Uri.parse("package:"+activity.getPackageName())));
                    // 0 means no error so far. One install can report 0 several times: prompt,
                    // commit, confirmation and success.
                    RFActivity.nativeInstallResult(0,"");   // 0 = prompt opened, installing resumes on return
                }catch(Exception e){
                    Log.w("RF","installApk: "+e);
                    // Clears the pending state so onResume does not try the install.
                    mPendingApk=null; mAskedInstall=false;
                    RFActivity.nativeInstallResult(INSTALL_NOT_ALLOWED,String.valueOf(e.getMessage()));
                }
            } else {
                commitInstall(path);
            }
        });
        return true;
    }

    // Stream the APK into a PackageInstaller session. Runs off the caller's thread.
    void commitInstall(String path){
        // Registered before the session is committed, so the status broadcast always has a
        // listener.
        registerInstallReceiver();
        // Copying the APK is blocking file I/O, so it runs on its own thread.
        new Thread(() -> {
            try{
                File f=new File(path);
                PackageInstaller installer=activity.getPackageManager().getPackageInstaller();
                PackageInstaller.SessionParams p=new PackageInstaller.SessionParams(
                    PackageInstaller.SessionParams.MODE_FULL_INSTALL);
                p.setAppPackageName(activity.getPackageName());
                p.setSize(f.length());
                int sid=installer.createSession(p);
                try(PackageInstaller.Session session=installer.openSession(sid)){
                    try(InputStream in=new FileInputStream(f);
                        OutputStream out=session.openWrite("base.apk",0,f.length())){
                        byte[] buf=new byte[65536]; int n;
                        while((n=in.read(buf))>0) out.write(buf,0,n);
                        // Flushes the written bytes to storage before commit reads them.
                        session.fsync(out);
                    }
                    // The package name makes the broadcast explicit, so only this app receives it.
                    Intent status=new Intent(ACTION_INSTALL).setPackage(activity.getPackageName());
                    // From API 31 a PendingIntent must state its mutability. It must be mutable so
                    // the installer can add the status extras.
                    int flags=PendingIntent.FLAG_UPDATE_CURRENT
                        |(Build.VERSION.SDK_INT>=Build.VERSION_CODES.S?PendingIntent.FLAG_MUTABLE:0);
                    // Using the session id as the request code gives each session its own
                    // PendingIntent, so FLAG_UPDATE_CURRENT does not overwrite another session's.
                    session.commit(PendingIntent.getBroadcast(activity,sid,status,flags).getIntentSender());
                }catch(Exception e){
                    // A failed copy or commit abandons the session, so none is left in the installer.
                    installer.abandonSession(sid); throw e;
                }
                RFActivity.nativeInstallResult(0,"");   // commit accepted, outcome arrives via the receiver
            }catch(Exception e){
                Log.w("RF","commitInstall: "+e);
                RFActivity.nativeInstallResult(INSTALL_ERROR,String.valueOf(e.getMessage()));
            }
        },"rf_install").start();
    }

    // Receive the commit outcome: on STATUS_PENDING_USER_ACTION launch the PackageInstaller
    // confirmation screen, otherwise nativeInstallResult with success / the install status / an error.
    void registerInstallReceiver(){
        if(mInstallReceiver!=null) return;
        mInstallReceiver=new BroadcastReceiver(){
            @Override public void onReceive(Context c, Intent intent){
                // A missing status is treated as failure.
                int st=intent.getIntExtra(PackageInstaller.EXTRA_STATUS,PackageInstaller.STATUS_FAILURE);
                if(st==PackageInstaller.STATUS_PENDING_USER_ACTION){
                    Intent request=intent.getParcelableExtra(Intent.EXTRA_INTENT);
                    if(request==null){ RFActivity.nativeInstallResult(INSTALL_ERROR,"no confirmation screen"); return; }
                    request.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    try{ activity.startActivity(request); RFActivity.nativeInstallResult(0,""); }
                    catch(Exception e){ RFActivity.nativeInstallResult(INSTALL_ERROR,String.valueOf(e.getMessage())); }
                } else if(st==PackageInstaller.STATUS_SUCCESS){
                    RFActivity.nativeInstallResult(0,"");
                } else {
                    String m=intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE);
                    Log.w("RF","install: status "+st+" "+m);
                    RFActivity.nativeInstallResult(st,m!=null?m:"");
                }
            }
        };
        IntentFilter f=new IntentFilter(ACTION_INSTALL);
        // From API 33 a dynamic receiver must state whether it is exported. NOT_EXPORTED limits it
        // to broadcasts from this app; below 33 a signature permission that only this app holds does.
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.TIRAMISU) activity.registerReceiver(mInstallReceiver,f,Context.RECEIVER_NOT_EXPORTED);
        else activity.registerReceiver(mInstallReceiver,f,Manifest.permission.DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION,null);
    }
}
