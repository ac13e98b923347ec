/*
 * Robolectric tests of app-level behaviour on a freshly started app. They cover settings edits
 * reaching an open session, the About dialog and its licence list, and the Lite caps on bookmarks,
 * macros and keys, with purchases unavailable. They also check that the Exit menu ends the
 * process. Each test drives MainActivity through its menus and reads results from alerts, started
 * intents and the shared managers.
 */
package com.obletec.vssh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.preference.ListPreference;
import android.widget.ListView;

import com.obletec.vssh.core.SSHActivityManager;
import com.obletec.vssh.core.SSHMacroItem;
import com.obletec.vssh.core.SSHPreferences;
import com.obletec.vssh.core.SSHSessionManager;
import com.obletec.vssh.ui.activities.SettingsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class AppTest extends AppTestCase {

    @Test
    public void settingsChangeTakesEffectInOpenSessions() throws Exception {
        // A session is opened before the setting changes, so the font check below covers a session
        // that already existed.
        SSHActivityManager.getIntance().connectTo(main, SessionHarness.bookmark("s", 22, ""), false, null);
        shadowOf(main).clickMenuItem(R.id.menu_settings);
        Intent intent = shadowOf(main).getNextStartedActivity();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        ((ListPreference) settings.findPreference("font-size-2")).setValue("16");
        assertEquals(16, SSHPreferences.getListKeyValue("font-size-2"));
        assertTrue(settings.findPreference("sync-keys-enabled") != null);

        SessionHarness.tapRow(main, 1, 0);
        assertEquals(16f, SessionHarness.current().getFontSize(), 0);
    }

    @Test
    public void aboutListsTheLicencesAndOpensOne() {
        shadowOf(main).clickMenuItem(R.id.menu_about);
        AlertDialog about = AppHarness.latestAlert();
        ListView rows = AppHarness.find(about.getWindow().getDecorView(), ListView.class);
        assertEquals("SSH Terminal Lite", ((java.util.Map<?, ?>) rows.getItemAtPosition(1)).get("title"));
        // Row 4 is a licence entry; clicking it opens a second alert above About, which is why
        // about keeps its own reference.
        rows.performItemClick(null, 4, 0);
        AlertDialog licence = AppHarness.latestAlert();
        assertTrue(AppHarness.alertMessage(licence).contains("MIT"));
        AppHarness.click(licence, AlertDialog.BUTTON_POSITIVE);
        // The neutral button of About launches a VIEW intent; the assertion checks only its
        // action.
        AppHarness.click(about, AlertDialog.BUTTON_NEUTRAL);
        assertEquals(Intent.ACTION_VIEW, shadowOf(main).getNextStartedActivity().getAction());
    }

    @Test
    public void liteLimitsBookmarksMacrosAndKeysAndBuyIsUnavailable() throws Exception {
        // Five bookmarks reach the Lite cap, so adding one more brings up an alert instead of
        // opening the editor.
        for (int i = 0; i < 5; i++) {
            SessionHarness.bookmark("b" + i, 22, "");
        }
        shadowOf(main).clickMenuItem(R.id.menu_add_connection);
        AlertDialog lite = AppHarness.latestAlert();
        assertTrue(AppHarness.alertMessage(lite).startsWith("Maximum 5 bookmarks"));
        // The positive button of the cap alert leads to the purchase-unavailable alert and starts
        // no activity.
        AppHarness.click(lite, AlertDialog.BUTTON_POSITIVE);
        assertEquals("In-app purchases are not available", AppHarness.alertMessage(AppHarness.latestAlert()));
        assertEquals(null, shadowOf(main).getNextStartedActivity());

        for (int i = 0; i < 2; i++) {
            SSHSessionManager.getInstance().saveMacro(new SSHMacroItem("m" + i, "ls", new HashMap<>()));
        }
        // Navigation item 1 is the macros tab and item 2 the keys tab; idling lets the tab's
        // fragment attach before it is looked up by tag.
        main.getSupportActionBar().setSelectedNavigationItem(1);
        AppHarness.idle();
        main.getSupportFragmentManager().findFragmentByTag("macros")
                .onOptionsItemSelected(new RoboMenuItem(R.id.menu_add_macro));
        assertTrue(AppHarness.alertMessage(AppHarness.latestAlert()).startsWith("Maximum 2 macros"));

        SSHSessionManager.getInstance().addKeyWithContent("a");
        SSHSessionManager.getInstance().addKeyWithContent("b");
        main.getSupportActionBar().setSelectedNavigationItem(2);
        AppHarness.idle();
        main.getSupportFragmentManager().findFragmentByTag("keys")
                .onOptionsItemSelected(new RoboMenuItem(R.id.menu_add_key));
        assertTrue(AppHarness.alertMessage(AppHarness.latestAlert()).startsWith("Maximum 2 keys"));
    }

    @Test
    public void exitEndsTheProcess() {
        SecurityManager previous = System.getSecurityManager();
        // checkExit turns System.exit into an exception the test can catch, and carries the status
        // so that exit 0 can be asserted.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }

            // An empty checkPermission allows every other permission check, so neither the test
            // runner nor the restore in finally is refused.
            @Override
            public void checkPermission(java.security.Permission permission) {
            }
        });
        try {
            shadowOf(main).clickMenuItem(R.id.menu_exit);
            fail("Exit returned");
        } catch (SecurityException e) {
            assertEquals("exit 0", e.getMessage());
        } finally {
            // Restores the earlier manager so later tests can exit normally.
            System.setSecurityManager(previous);
        }
    }
}
