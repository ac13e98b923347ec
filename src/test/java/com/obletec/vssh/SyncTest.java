/*
 * Tests synchronization of connection bookmarks against a fresh temporary folder, whose
 * connections.plist the tests write as the remote side and read back to see what the app saved
 * there. Each test turns sync on, either through the Synchronization list in SettingsActivity or
 * through the first-start prompt in MainActivity. It then plays the link flow by hand: it builds
 * DbxAuthActivity from the intent that was started for a result, clicks Allow, and hands that
 * activity's result code back. After that the tests compare the local connection names from
 * SSHSessionManager with the remote names, across a restart, later saves and turning sync off.
 */
package com.obletec.vssh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.preference.ListPreference;

import com.dropbox.sync.android.DbxAuthActivity;
import com.obletec.vssh.core.SSHConnectionItem;
import com.obletec.vssh.core.SSHService;
import com.obletec.vssh.core.SSHSessionManager;
import com.obletec.vssh.ui.activities.MainActivity;
import com.obletec.vssh.ui.activities.SettingsActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import xmlwise.Plist;

@RunWith(RobolectricTestRunner.class)
public class SyncTest {
    private ServiceController<SSHService> service;
    private File folder;

    @Before
    public void setUp() throws Exception {
        service = AppHarness.startService();
        folder = Files.createTempDirectory("dropbox").toFile();
        // The folder path goes through a system property, so the app code run in this test finds
        // it without a reference passed in.
        System.setProperty("dropbox.app.folder", folder.getPath());
    }

    @After
    public void tearDown() throws Exception {
        // Cleared so that a later test in the same JVM does not sync into this test's folder.
        System.clearProperty("dropbox.app.folder");
        AppHarness.stop(service);
    }

    /**
     * Builds one remote entry, with the host derived from the name, so "other device" gets the
     * host "other device.example.org". The object-id and version are what the merge compares: the
     * same id with a higher version replaces the local copy.
     */
    private static Map<String, Object> remoteBookmark(String id, int version, String name) {
        Map<String, Object> item = new HashMap<>();
        item.put("object-id", id);
        item.put("version", version);
        item.put("name", name);
        item.put("host", name + ".example.org");
        return item;
    }

    /**
     * Loads the file afresh on each call, so it shows what the app last wrote. The file must exist
     * and hold an "items" array, or the load or the cast fails.
     */
    private List<String> remoteNames() throws Exception {
        List<String> names = new ArrayList<>();
        for (Object item : (List<?>) Plist.load(new File(folder, "connections.plist")).get("items")) {
            names.add((String) ((Map<?, ?>) item).get("name"));
        }
        return names;
    }

    /**
     * Overwrites the whole file with exactly these bookmarks, inside a mutable list under "items".
     */
    private void writeRemote(Map<String, Object>... bookmarks) throws Exception {
        Map<String, Object> root = new HashMap<>();
        root.put("items", new ArrayList<>(Arrays.asList(bookmarks)));
        Plist.store(root, new File(folder, "connections.plist"));
    }

    /**
     * Asks getInstance each time, so after the singleton is cleared the names come from a newly
     * built manager.
     */
    private static List<String> localNames() {
        List<String> names = new ArrayList<>();
        for (SSHConnectionItem item : SSHSessionManager.getInstance().getNetworkConnections()) {
            names.add(item.getName());
        }
        return names;
    }

    /** Picks an entry in the Synchronization list, as its dialog does. */
    private static void choose(ListPreference preference, String value) {
        // This works the way the list's own dialog does: the change listener may refuse the value,
        // and only an accepted value is stored.
        if (preference.getOnPreferenceChangeListener().onPreferenceChange(preference, value)) {
            preference.setValue(value);
        }
    }

    @Test
    public void settingsTurnItOnAndOffAndAStartMergesTheFolder() throws Exception {
        // The folder already holds one bookmark before sync is turned on. If "other device" is the
        // only local name after linking, then enabling sync merged the folder in.
        writeRemote(remoteBookmark("remote-1", 1, "other device"));
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        ListPreference type = (ListPreference) settings.findPreference("sync-type");
        choose(type, "1");
        // Choosing "1" made the listener start an activity for a result. The next three lines play
        // it: they build the auth activity from that intent, press Allow, and pass its result code
        // back to settings.
        ShadowActivity.IntentForResult link = shadowOf(settings).getNextStartedActivityForResult();
        DbxAuthActivity auth = Robolectric.buildActivity(DbxAuthActivity.class, link.intent).setup().get();
        AppHarness.button(auth.getWindow().getDecorView(), "Allow").performClick();
        shadowOf(settings).receiveResult(link.intent, shadowOf(auth).getResultCode(), null);
        assertEquals("1", type.getValue());
        assertEquals(Arrays.asList("other device"), localNames());

        writeRemote(remoteBookmark("remote-1", 1, "other device"), remoteBookmark("remote-2", 1, "while away"));
        // Clearing the static instance acts as a restart: the next getInstance builds a new
        // manager, which loads the folder again and picks up "while away".
        ReflectionHelpers.setStaticField(SSHSessionManager.class, "instance", null);
        assertTrue("listed after a restart", localNames().contains("while away"));
        // With sync on, a newly saved bookmark must appear in the remote file next to the entries
        // that were already there.
        SessionHarness.bookmark("shared", 22, "");
        assertTrue(remoteNames().containsAll(Arrays.asList("while away", "shared")));

        // Choosing "0" turns sync off, so the bookmark saved next stays local only.
        choose(type, "0");
        SessionHarness.bookmark("private", 22, "");
        assertFalse(remoteNames().contains("private"));
    }

    @Test
    public void enablingFromTheFirstStartPromptMergesTheFolderAndLaterSavesGoThere() throws Exception {
        // A local bookmark with id "shared" and the name "old" exists before sync is on. The
        // remote file holds the same id at version 5 named "new", so the merge has to pick one of
        // them.
        SSHConnectionItem shared = new SSHConnectionItem(SSHConnectionItem.NetworkProtocol.SSH);
        shared.setObjectId("shared");
        shared.setName("old");
        SSHSessionManager.getInstance().saveNetworkConnection(shared);
        SessionHarness.bookmark("local only", 22, "");
        writeRemote(remoteBookmark("shared", 5, "new"), remoteBookmark("remote-1", 1, "other device"));

        // Sync is not on yet, so building MainActivity brings up the first-start prompt. Its
        // positive button starts the same link flow as the settings list.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        AlertDialog prompt = AppHarness.latestAlert();
        assertEquals("Synchronization", shadowOf(prompt).getTitle());
        AppHarness.click(prompt, AlertDialog.BUTTON_POSITIVE);
        ShadowActivity.IntentForResult link = shadowOf(main).getNextStartedActivityForResult();
        DbxAuthActivity auth = Robolectric.buildActivity(DbxAuthActivity.class, link.intent).setup().get();
        AppHarness.button(auth.getWindow().getDecorView(), "Allow").performClick();
        shadowOf(main).receiveResult(link.intent, shadowOf(auth).getResultCode(), null);
        // Idling lets any work posted after the link result run before the connections are
        // checked.
        AppHarness.idle();

        List<SSHConnectionItem> local = SSHSessionManager.getInstance().getNetworkConnections();
        // There are three entries: "shared" merged under one id, "local only", and "other device".
        // The order keeps local entries first and appends the remote-only one at index 2.
        assertEquals(3, local.size());
        assertEquals("the newer version wins", "new", local.get(0).getName());
        assertEquals("other device", local.get(2).getName());
        assertTrue(remoteNames().containsAll(Arrays.asList("new", "local only", "other device")));

        // Once linked from the prompt, later saves still go to the folder.
        SessionHarness.bookmark("added later", 22, "");
        assertTrue(remoteNames().contains("added later"));
    }
}
