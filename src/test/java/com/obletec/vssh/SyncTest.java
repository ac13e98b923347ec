package com.obletec.vssh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import com.dropbox.sync.android.DbxAuthActivity;
import com.obletec.vssh.core.SSHConnectionItem;
import com.obletec.vssh.core.SSHService;
import com.obletec.vssh.core.SSHSessionManager;
import com.obletec.vssh.ui.activities.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;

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
        System.setProperty("dropbox.app.folder", folder.getPath());
    }

    @After
    public void tearDown() throws Exception {
        System.clearProperty("dropbox.app.folder");
        AppHarness.stop(service);
    }

    private static Map<String, Object> remoteBookmark(String id, int version, String name) {
        Map<String, Object> item = new HashMap<>();
        item.put("object-id", id);
        item.put("version", version);
        item.put("name", name);
        item.put("host", name + ".example.org");
        return item;
    }

    private List<String> remoteNames() throws Exception {
        List<String> names = new ArrayList<>();
        for (Object item : (List<?>) Plist.load(new File(folder, "connections.plist")).get("items")) {
            names.add((String) ((Map<?, ?>) item).get("name"));
        }
        return names;
    }

    @Test
    public void enablingFromTheFirstStartPromptMergesTheFolderAndLaterSavesGoThere() throws Exception {
        SSHConnectionItem shared = new SSHConnectionItem(SSHConnectionItem.NetworkProtocol.SSH);
        shared.setObjectId("shared");
        shared.setName("old");
        SSHSessionManager.getInstance().saveNetworkConnection(shared);
        SessionHarness.bookmark("local only", 22, "");
        Map<String, Object> root = new HashMap<>();
        root.put("items", new ArrayList<>(Arrays.asList(remoteBookmark("shared", 5, "new"),
                remoteBookmark("remote-1", 1, "other device"))));
        Plist.store(root, new File(folder, "connections.plist"));

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        AlertDialog prompt = AppHarness.latestAlert();
        assertEquals("Synchronization", shadowOf(prompt).getTitle());
        AppHarness.click(prompt, AlertDialog.BUTTON_POSITIVE);
        ShadowActivity.IntentForResult link = shadowOf(main).getNextStartedActivityForResult();
        DbxAuthActivity auth = Robolectric.buildActivity(DbxAuthActivity.class, link.intent).setup().get();
        AppHarness.button(auth.getWindow().getDecorView(), "Allow").performClick();
        shadowOf(main).receiveResult(link.intent, shadowOf(auth).getResultCode(), null);
        AppHarness.idle();

        List<SSHConnectionItem> local = SSHSessionManager.getInstance().getNetworkConnections();
        assertEquals(3, local.size());
        assertEquals("the newer version wins", "new", local.get(0).getName());
        assertEquals("other device", local.get(2).getName());
        assertTrue(remoteNames().containsAll(Arrays.asList("new", "local only", "other device")));

        SessionHarness.bookmark("added later", 22, "");
        assertTrue(remoteNames().contains("added later"));
    }
}
