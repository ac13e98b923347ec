/*
 * Helpers that act out session steps the way a user meets them. They save a bookmark, tap its row,
 * build the session screen from the intent the tap started, wait for text on the terminal and type
 * keys. Terminal text is read by picking Copy all from the session menu and then reading the
 * clipboard, so each read replaces what the clipboard held. sessionScreen keeps the screen's
 * controller in lastScreen so a test can recreate the screen.
 */
package com.obletec.vssh;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.widget.ExpandableListView;

import com.obletec.vssh.core.SSHActivityManager;
import com.obletec.vssh.core.SSHConnectionItem;
import com.obletec.vssh.core.SSHSessionManager;
import com.obletec.vssh.ui.SSHSessionView;
import com.obletec.vssh.ui.activities.MainActivity;
import com.obletec.vssh.ui.activities.SSHSessionActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Sessions as a user meets them: a bookmark on the Connections tab, tapped, and the session
 * screen that it opens.
 */
public final class SessionHarness {
    /** The last session screen's controller, to recreate the screen as a rotation does. */
    public static ActivityController<SSHSessionActivity> lastScreen;

    private SessionHarness() {
    }

    public static SSHConnectionItem bookmark(String name, int port, String password) throws Exception {
        SSHConnectionItem item = new SSHConnectionItem(SSHConnectionItem.NetworkProtocol.SSH);
        item.setName(name);
        item.setHost("127.0.0.1");
        item.setPort(port);
        item.setUsername(TestSshServer.USER);
        item.setPassword(password);
        SSHSessionManager.getInstance().saveNetworkConnection(item);
        return item;
    }

    /** Taps a row of the Connections tab (group 0 bookmarks, group 1 sessions). */
    public static void tapRow(MainActivity main, int group, int child) {
        ExpandableListView list = (ExpandableListView) main.findViewById(R.id.listview);
        // Idling first lets pending layout and list updates run, so the positions read below are
        // current.
        AppHarness.idle();
        // The flat position counts the group rows. With group 0 expanded, child 1 of group 0 is at
        // flat position 2. getChildAt counts only laid-out rows, so flat position 5 with first
        // visible position 3 becomes view index 2.
        int flat = list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, child));
        list.performItemClick(list.getChildAt(flat - list.getFirstVisiblePosition()), flat, 0);
    }

    /** The session screen that the last connect started. */
    public static SSHSessionActivity sessionScreen(Activity from) {
        // The started activity is built from the intent the tap recorded, after checking that the
        // intent targets the session screen.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertTrue(intent.getComponent().getClassName().endsWith("SSHSessionActivity"));
        lastScreen = Robolectric.buildActivity(SSHSessionActivity.class, intent).setup();
        AppHarness.idle();
        return lastScreen.get();
    }

    public static SSHSessionView current() {
        return SSHActivityManager.getIntance().getInitialSessionView();
    }

    /** Copy all from the session menu, read back from the clipboard. */
    public static String copyAll(SSHSessionActivity activity) {
        shadowOf(activity).clickMenuItem(R.id.menu_session_copy_all_text);
        return clipboard();
    }

    public static String clipboard() {
        ClipboardManager clipboard = (ClipboardManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CLIPBOARD_SERVICE);
        // An empty clipboard reads as an empty string. A clip item without text reads as "null"
        // through String.valueOf.
        return clipboard.hasPrimaryClip() ? String.valueOf(clipboard.getPrimaryClip().getItemAt(0).getText()) : "";
    }

    public static void waitForScreen(SSHSessionActivity activity, String text) {
        try {
            AppHarness.waitFor("\"" + text + "\" on the terminal", () -> copyAll(activity).contains(text));
        } catch (AssertionError e) {
            AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
            throw new AssertionError(e.getMessage() + "; the terminal shows [" + copyAll(activity) + "], the last alert: "
                    + (alert == null ? null : AppHarness.alertMessage(alert)));
        }
    }

    /** Types text as key presses; "\n" is the Enter key. */
    public static void type(Activity activity, String text) {
        KeyCharacterMap map = KeyCharacterMap.load(KeyCharacterMap.VIRTUAL_KEYBOARD);
        // The virtual keyboard map turns each character into down and up events, with Enter for a
        // newline. getEvents returns null for text the map cannot produce.
        for (KeyEvent event : map.getEvents(text.toCharArray())) {
            activity.dispatchKeyEvent(event);
        }
        AppHarness.idle();
    }
}
