/*
 * Android service that hosts the native SSH core: onCreate builds the core with paths under the
 * app's private files directory, and the intent sent by start() runs the core's blocking select
 * loop on the IntentService worker thread. The core reports back through the callback methods,
 * which post result processing and timer runs to a Handler so that they run on the thread that
 * created the service rather than the select thread. Bound activities get an ISSHServiceBinder to
 * move the service into and out of the foreground, and onDestroy releases the core.
 */
package com.obletec.vssh.core;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import com.obletec.vssh.core.jni.SSHNativeCore;

import java.io.File;

public class SSHService extends IntentService implements SSHNativeCore.SSHCoreCallback {
    private static final String LOG_TAG = "SSHService";
    private SSHNativeCore nativeCore = null;
    /**
     * Static guard for start(): true from the first start until onDestroy, so repeated calls do
     * not bind and start again.
     */
    private static boolean isServiceStarted = false;

    Handler mSSHHandler = new Handler();

    /**
     * Runnable that carries the core's current time from the latest timer notification into
     * runTimers.
     */
    private static abstract class SSHRunnable implements Runnable {
        private long now = 0;

        public long getNow() {
            return now;
        }

        public void setNow(long now) {
            this.now = now;
        }
    }

    SSHRunnable mSSHRunnable = new SSHRunnable() {
        @Override
        public void run() {
            if (nativeCore != null) {
                nativeCore.runTimers(getNow());
            }
        }
    };

    public SSHService() {
        super("SSHService");
    }

    /**
     * Runs the core's select loop for as long as it blocks; an exception ends the loop with only a
     * log entry, and nativeCore is present because onCreate runs first.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        try {
            Log.d(LOG_TAG, "Selection thread started");

            nativeCore.select();

            Log.d(LOG_TAG, "Selection thread finished");
        } catch (Exception e) {
            Log.e(LOG_TAG, "Selection thread finished with error");
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        Log.d(LOG_TAG, "SSH Service created");

        if (nativeCore == null) {
            // The core receives the log file path, the root, the sessions directory, the host-keys
            // file and the random-seed directory, all derived from getFilesDir().
            nativeCore = new SSHNativeCore(this, new File(getSSHLogDir(this), "vssh-android-&h.log").getPath(), getSSHRootDir(this).getPath(), getSSHSessionsDir(this).getPath(), getSSHHostKeysFile(this).getPath(), getSSHRandomDir(this).getPath());
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        isServiceStarted = false;

        Log.d(LOG_TAG, "SSH Service destroyed");

        if (nativeCore != null) {
            nativeCore.release();
            nativeCore = null;
        }
    }

    public static File getSSHLogDir(Context context) {
        return new File(getSSHRootDir(context), "log");
    }

    /**
     * All other paths are children of the app's private files directory, for example
     * files/sessions and files/ssh_host_keys.
     */
    public static File getSSHRootDir(Context context) {
        return context.getFilesDir();
    }

    public static File getSSHSessionsDir(Context context) {
        return new File(getSSHRootDir(context), "sessions");
    }

    public static File getSSHHostKeysFile(Context context) {
        return new File(getSSHRootDir(context), "ssh_host_keys");
    }

    public static File getSSHRandomDir(Context context) {
        return new File(getSSHRootDir(context), "randomseed");
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new SSHServiceBinder(this);
    }

    /**
     * Called from the core, possibly on the select thread; posting moves processResults onto the
     * handler's thread.
     */
    @Override
    public void sshCoreProcessResults(SSHNativeCore core) {
        mSSHHandler.post(new Runnable() {
            @Override
            public void run() {
                // This and the timer above may run after onDestroy has released the core.
                if (nativeCore != null) {
                    nativeCore.processResults();
                }
            }
        });
    }

    @Override
    public void sshCoreFatalError(SSHNativeCore core, String e) {
        Log.e(LOG_TAG, String.format("Fatal error: %s", e));
        SSHApplication.notification(e);
    }

    @Override
    public void sshCoreTimerChangeNotify(SSHNativeCore core, long now, long timeout) {
        mSSHHandler.removeCallbacks(mSSHRunnable);
        mSSHRunnable.setNow(now);
        mSSHHandler.postDelayed(mSSHRunnable, timeout);
    }

    /**
     * Binds first so that the caller's connection receives the binder, then starts the service so
     * that its intent reaches onHandleIntent and begins the select loop.
     */
    public static void start(ServiceConnection serviceConnection) {
        if (!isServiceStarted) {
            Log.i(LOG_TAG, "Starting vssh service");

            Intent intent = new Intent(SSHApplication.getAppContext(), SSHService.class);
            SSHApplication.getAppContext().bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            SSHApplication.getAppContext().startService(intent);

            isServiceStarted = true;
        }
    }

    // Interface to the service to provide service methods to the Activities.
    public interface ISSHServiceBinder {
        void startForeground(int id, Notification notification);

        void stopForeground();
    }

    /**
     * Holds the service itself so that bound clients can change its foreground state;
     * stopForeground(true) also removes the notification.
     */
    private static class SSHServiceBinder extends Binder implements ISSHServiceBinder {
        private final SSHService mService;

        public SSHServiceBinder(SSHService service) {
            mService = service;
        }

        @Override
        public void startForeground(int id, Notification notification) {
            mService.startForeground(id, notification);
        }

        @Override
        public void stopForeground() {
            mService.stopForeground(true);
        }
    }
}
