/*
 * Application entry point that keeps static access to the application context, applies preference
 * defaults and binds to the SSH service, storing its binder in a static field. Session-count
 * changes arrive through notificationSessionCount, which keeps the service in the foreground with
 * an ongoing notification while any session is open and takes it out of the foreground at zero.
 * The static helpers use context, which onCreate sets first.
 */
package com.obletec.vssh.core;

import android.app.Application;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;

import com.obletec.vssh.R;
import com.obletec.vssh.ui.activities.MainActivity;

public class SSHApplication extends Application{
    public static final boolean DEBUG = false;

    private static Context context;

    public static Context getAppContext() {
        return context;
    }

    /**
     * Calls setDefaultValues with readAgain true for each of the five preference screens, which
     * fills in defaults for keys with no stored value without replacing values already set.
     */
    public static void resetSettings(boolean overwrite) {
        PreferenceManager.setDefaultValues(context, R.xml.pref_general, true);
        PreferenceManager.setDefaultValues(context, R.xml.pref_view, true);
        PreferenceManager.setDefaultValues(context, R.xml.pref_keyboard, true);
        PreferenceManager.setDefaultValues(context, R.xml.pref_touches, true);
        PreferenceManager.setDefaultValues(context, R.xml.pref_sync, true);
    }

    /**
     * Set and cleared by the ServiceConnection callbacks, so it is null until a bind completes and
     * after the service disconnects.
     */
    private static SSHService.ISSHServiceBinder  serviceBinder = null;

    public static void startSSHService() {

        // Each call passes a new ServiceConnection; whichever connects last leaves its binder
        // here.
        SSHService.start(new ServiceConnection() {
            @Override
            public void onServiceDisconnected(ComponentName name) {
                serviceBinder = null;
            }

            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                serviceBinder = (SSHService.ISSHServiceBinder) service;
            }
        });
    }

    @Override
    public void onCreate() {
        super.onCreate();
        context =  getApplicationContext();
        resetSettings(false);
        startSSHService();
    }

    public static final int NOTIFICATION_ID_SESSIONS_RUNNING = 1;

    /**
     * Last count given to notificationSessionCount, read by notificationBuilder for the title.
     */
    private static int sessionCount = 0;
    private static PendingIntent notificationDefaultIntent() {

        Intent resultIntent = new Intent(context, MainActivity.class);
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
        stackBuilder.addParentStack(MainActivity.class);
        stackBuilder.addNextIntent(resultIntent);

        // Request code 0 with FLAG_UPDATE_CURRENT means every notification shares one pending
        // intent that opens MainActivity above its parent stack.
        return stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);

    }

    public static NotificationCompat.Builder notificationBuilder() {
        NotificationCompat.Builder result = new NotificationCompat.Builder(context)
                .setSmallIcon(R.drawable.ic_stat_name)
                .setOngoing(true)
                .setContentIntent(notificationDefaultIntent());


        // Singular wording only for exactly one; 0 and 2 both use the plural, e.g. "2 sessions are
        // running".
        if (sessionCount == 1) {
            result.setContentTitle(
                    String.format("%d session is running", sessionCount)
            );
        }else {

            result.setContentTitle(
                    String.format("%d sessions are running", sessionCount)
            );
        }

        result.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_launcher));

        return result;
    }

    /**
     * Uses the same id as the session-count notification, so it replaces that one, adding a
     * message, the default sound and a light blinking 500 ms on and 500 ms off.
     */
    public static void notification(String textMessage) {
        NotificationCompat.Builder mBuilder = notificationBuilder()
                .setContentText(textMessage)
                .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                .setLights(0xFF0000FF, 500, 500);
        serviceBinder.startForeground(NOTIFICATION_ID_SESSIONS_RUNNING, mBuilder.build());
    }

    public static void notificationSessionCount(int newsessionCount) {
        sessionCount = newsessionCount;

        // Before the service is bound the count is only stored; it is shown by the next call made
        // after binding.
        if (serviceBinder != null) {
            if (sessionCount > 0) {
                NotificationCompat.Builder mBuilder = notificationBuilder();
                serviceBinder.startForeground(NOTIFICATION_ID_SESSIONS_RUNNING, mBuilder.build());
            } else {
                serviceBinder.stopForeground();
            }
        }
    }
}
