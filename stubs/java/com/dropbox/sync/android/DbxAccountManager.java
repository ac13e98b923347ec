/*
 * Stand-in for the Dropbox Sync account manager: Dropbox sign-in and cloud storage can't be had
 * here. Linking is a local screen (DbxAuthActivity) whose answer marks the account linked, and the
 * app folder is a local directory: the system property "dropbox.app.folder" points at it, else
 * "Dropbox" under the app's files.
 */
package com.dropbox.sync.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.io.File;

public class DbxAccountManager {
    private static final String PREFERENCES = "dropbox-stand-in";
    private static final String KEY_LINKED = "linked";

    private final Context context;

    private DbxAccountManager(Context context) {
        this.context = context.getApplicationContext();
    }

    public static DbxAccountManager getInstance(Context context) {
        return new DbxAccountManager(context);
    }

    private SharedPreferences preferences() {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    public boolean hasLinkedAccount() {
        return preferences().getBoolean(KEY_LINKED, false);
    }

    public void startLink(Activity activity, int requestCode) {
        activity.startActivityForResult(new Intent(activity, DbxAuthActivity.class), requestCode);
    }

    public void unlink() {
        setLinked(false);
    }

    void setLinked(boolean linked) {
        preferences().edit().putBoolean(KEY_LINKED, linked).commit();
    }

    /**
     * The linked account's app folder.
     */
    public File getAppFolder() {
        File folder = new File(System.getProperty("dropbox.app.folder",
                new File(context.getFilesDir(), "Dropbox").getPath()));
        folder.mkdirs();
        return folder;
    }
}
