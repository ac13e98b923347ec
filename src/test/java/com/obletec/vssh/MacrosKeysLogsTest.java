/*
 * Drives the macros, keys and logs tabs of the main screen through the calls the framework makes
 * when a user picks a menu item, a context item or a dialog button. It then checks both what the
 * screens show and what storage holds. Editors and dialogs are built by hand from the intents the
 * tabs start. reloadFromDisk drops the session manager singleton, so later reads come from the
 * stored files. Context items are addressed by menu id, with AdapterContextMenuInfo positions into
 * each list.
 */
package com.obletec.vssh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.ListFragment;
import android.support.v4.view.ViewPager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ExpandableListView;

import com.obletec.vssh.core.SSHMacroItem;
import com.obletec.vssh.core.SSHPrivateKeyItem;
import com.obletec.vssh.core.SSHService;
import com.obletec.vssh.core.SSHSessionManager;
import com.obletec.vssh.ui.activities.MacroEditActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class MacrosKeysLogsTest extends AppTestCase {

    private Fragment tab(int index, String tag) {
        // The tab index and the fragment tag must name the same tab. Idling lets the fragment
        // transaction that shows the tab commit before the lookup.
        main.getSupportActionBar().setSelectedNavigationItem(index);
        AppHarness.idle();
        return main.getSupportFragmentManager().findFragmentByTag(tag);
    }

    private DialogFragment dialog(android.support.v4.app.FragmentActivity activity, Class<?> type) {
        // Pending fragment transactions run first, so a dialog that was just requested is already
        // listed. The first fragment of the type is returned, and finding none fails the test.
        AppHarness.idle();
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                return (DialogFragment) f;
            }
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    /** Taps the first row of the first variable on the Variables page: "+ Add value" or its first value. */
    private DialogFragment valueDialog(MacroEditActivity editor) {
        ViewPager pager = (ViewPager) editor.findViewById(R.id.pager);
        // Page 1 of the editor's pager holds the variables. Its list is expanded so that the first
        // child row of group 0 exists.
        pager.setCurrentItem(1);
        AppHarness.idle();
        ExpandableListView values = (ExpandableListView) ((android.support.v4.app.FragmentPagerAdapter) pager
                .getAdapter()).getItem(1).getView().findViewById(R.id.listview);
        values.expandGroup(0);
        AppHarness.idle();
        // With group 0 expanded, child 0 sits at flat position 1, just below the group row.
        // getChildAt takes the flat position directly, which equals the view index only while the
        // list is scrolled to the top.
        int first = values.getFlatListPosition(ExpandableListView.getPackedPositionForChild(0, 0));
        values.performItemClick(values.getChildAt(first), first, 0);
        return dialog(editor, com.obletec.vssh.ui.fragments.MacroValueEditDialogFragment.class);
    }

    private void reloadFromDisk() {
        // Clearing the static field makes the next getInstance build a new manager, so the asserts
        // after it see what was written out rather than the old in-memory lists.
        ReflectionHelpers.setStaticField(SSHSessionManager.class, "instance", null);
    }

    @Test
    public void macroWithVariableValuesIsAddedEditedAndDeleted() {
        Fragment macros = tab(1, "macros");
        macros.onOptionsItemSelected(new RoboMenuItem(R.id.menu_add_macro));
        // Robolectric records started activities without running them, so the editor is built from
        // the intent that the menu item started.
        MacroEditActivity editor = Robolectric.buildActivity(MacroEditActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        ((EditText) editor.findViewById(R.id.editName)).setText("greet");
        ((EditText) editor.findViewById(R.id.editScript)).setText("echo hello %WHO%");
        DialogFragment valueDialog = valueDialog(editor);
        assertEquals("Value", shadowOf(valueDialog.getDialog()).getTitle());
        List<EditText> fields = AppHarness.findAll(valueDialog.getView(), EditText.class);
        // The reload below expects the text of field 1 to be stored under the key value.
        fields.get(0).setText("World");
        fields.get(1).setText("world");
        AppHarness.button(valueDialog.getView(), "Save").performClick();
        shadowOf(editor).clickMenuItem(R.id.menu_ok_connection);
        AppHarness.idle();

        reloadFromDisk();
        List<SSHMacroItem> saved = SSHSessionManager.getInstance().getMacroses();
        assertEquals(1, saved.size());
        assertEquals("echo hello %WHO%", saved.get(0).getValue());
        Map<String, String> value = saved.get(0).getVariableValues().get("%WHO%").get(0);
        assertEquals("world", value.get("value"));

        main = AppHarness.launchMain().get();
        macros = tab(1, "macros");
        android.widget.ListView list = ((ListFragment) macros).getListView();
        list.performItemClick(list.getChildAt(0), 0, 0);
        editor = Robolectric.buildActivity(MacroEditActivity.class, shadowOf(main).getNextStartedActivity()).setup()
                .get();
        valueDialog = valueDialog(editor);
        AppHarness.findAll(valueDialog.getView(), EditText.class).get(1).setText("planet");
        AppHarness.button(valueDialog.getView(), "Save").performClick();
        // The changed value was saved in its own dialog, yet Cancel on the editor must leave the
        // stored macro as it was.
        shadowOf(editor).clickMenuItem(R.id.menu_cancel_connection);
        assertEquals("Cancel keeps the stored value", "world", SSHSessionManager.getInstance().getMacroses().get(0)
                .getVariableValues().get("%WHO%").get(0).get("value"));
        list.performItemClick(list.getChildAt(0), 0, 0);
        // The controller is kept so this editor can be recreated later in the test.
        org.robolectric.android.controller.ActivityController<MacroEditActivity> controller = Robolectric
                .buildActivity(MacroEditActivity.class, shadowOf(main).getNextStartedActivity()).setup();
        editor = controller.get();
        ((EditText) editor.findViewById(R.id.editName)).setText("");
        shadowOf(editor).clickMenuItem(R.id.menu_ok_connection);
        AppHarness.idle();
        assertEquals("Name cannot be empty", AppHarness.alertMessage(AppHarness.latestAlert()));
        // An empty directory takes the place of macros.plist, so the next save fails. The alert
        // must name the file, and an empty ups list means the editor stayed open. The directory is
        // deleted afterwards so the later save can succeed.
        File store = new File(editor.getFilesDir(), "macros.plist");
        store.delete();
        store.mkdir(); // the store cannot be written
        ((EditText) editor.findViewById(R.id.editName)).setText("hello");
        List<Intent> ups = AppHarness.navigationsUp(editor);
        shadowOf(editor).clickMenuItem(R.id.menu_ok_connection);
        AppHarness.idle();
        assertTrue(AppHarness.alertMessage(AppHarness.latestAlert()).contains("macros.plist"));
        assertTrue("a failed write keeps the editor open", ups.isEmpty());
        store.delete();
        // A value dialog is left open while the editor is recreated, as on a rotation. The
        // recreated editor must still save and navigate up exactly once.
        valueDialog(editor);
        controller.recreate(); // a rotation while a value is being edited
        editor = controller.get();
        ((EditText) editor.findViewById(R.id.editName)).setText("hi");
        ups = AppHarness.navigationsUp(editor);
        shadowOf(editor).clickMenuItem(R.id.menu_ok_connection);
        AppHarness.idle();
        assertEquals(1, ups.size());
        assertEquals("hi", SSHSessionManager.getInstance().getMacroses().get(0).getName());

        // The macros fragment found on the relaunched main screen still handles this context item
        // after the editors have come and gone.
        macros.onContextItemSelected(AppHarness.contextItem(4003, new AdapterView.AdapterContextMenuInfo(null, 0, 0)));
        assertTrue(SSHSessionManager.getInstance().getMacroses().isEmpty());
    }

    @Test
    public void keysAreAddedFromAFileAndTheClipboardRenamedViewedAndDeleted() throws Exception {
        Fragment keys = tab(2, "keys");
        ClipboardManager clipboard = (ClipboardManager) main.getSystemService(Context.CLIPBOARD_SERVICE);
        // With the clipboard cleared, pasting must stop at an alert rather than open the key
        // dialog.
        clipboard.clearPrimaryClip();
        keys.onOptionsItemSelected(new RoboMenuItem(R.id.menu_paste_key));
        assertEquals("The clipboard is empty. Firstly, copy a key to the clipboard.",
                AppHarness.alertMessage(AppHarness.latestAlert()));

        File file = new File(main.getCacheDir(), "id_test");
        Files.write(file.toPath(), "KEY FROM FILE".getBytes(StandardCharsets.UTF_8));
        keys.onOptionsItemSelected(new RoboMenuItem(R.id.menu_add_key));
        // Adding a key starts a chooser for a result. The result is delivered by hand with the
        // file's URI, and the key takes its name, id_test, from the file.
        ShadowActivity.IntentForResult chooser = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
        shadowOf(main).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        SSHPrivateKeyItem fromFile = SSHSessionManager.getInstance().keyByName("id_test");
        assertEquals("KEY FROM FILE", SSHSessionManager.getInstance().directPathToPrivateKey(fromFile).readString());

        clipboard.setText("PASTED KEY");
        keys.onOptionsItemSelected(new RoboMenuItem(R.id.menu_paste_key));
        // The name id_test already belongs to the key from the file, so Save must keep the dialog
        // up and show an error label.
        DialogFragment edit = dialog(main, com.obletec.vssh.ui.fragments.KeyEditDialogFragment.class);
        List<EditText> fields = AppHarness.findAll(edit.getView(), EditText.class);
        fields.get(0).setText("id_test");
        AppHarness.button(edit.getView(), "Save").performClick();
        AppHarness.idle();
        assertTrue("a taken name keeps the dialog open", edit.isAdded());
        assertTrue(AppHarness.findAll(edit.getView(), android.widget.TextView.class).stream()
                .anyMatch(label -> "Key 'id_test' already exists".contentEquals(label.getText())));
        fields.get(0).setText("pasted");
        fields.get(1).setText("pass");
        AppHarness.button(edit.getView(), "Save").performClick();

        // Position 1 is the pasted key, whose text the alert must show.
        keys.onContextItemSelected(AppHarness.contextItem(2002, new AdapterView.AdapterContextMenuInfo(null, 1, 0)));
        assertEquals("PASTED KEY", AppHarness.alertMessage(AppHarness.latestAlert()));
        keys.onContextItemSelected(AppHarness.contextItem(2003, new AdapterView.AdapterContextMenuInfo(null, 0, 0)));
        reloadFromDisk();
        List<SSHPrivateKeyItem> saved = SSHSessionManager.getInstance().getPrivateKeys();
        assertEquals(1, saved.size());
        assertEquals("pasted", saved.get(0).getName());
        assertEquals("pass", saved.get(0).getPassphrase());
        // ANOTHER KEY has just been added without a name. A key then added from the URI with a
        // null name must be numbered Key 2 rather than named after the file.
        SSHSessionManager.getInstance().addKeyWithContent("ANOTHER KEY");
        assertEquals("an unnamed key is numbered from Key", "Key 2",
                SSHSessionManager.getInstance().addKeyWithUri(Uri.fromFile(file), null).getName());
    }

    @Test
    public void logsAreListedViewedOpenedThroughTheProviderAndDeleted() throws Exception {
        File dir = SSHService.getSSHLogDir(main);
        // Two log files are written straight into the log directory, and the tab lists the a file
        // first.
        dir.mkdirs();
        Files.write(new File(dir, "vssh-android-a.log").toPath(), "session a".getBytes(StandardCharsets.UTF_8));
        Files.write(new File(dir, "vssh-android-b.log").toPath(), "session b".getBytes(StandardCharsets.UTF_8));
        ListFragment logs = (ListFragment) tab(3, "logs");
        assertEquals(2, logs.getListAdapter().getCount());
        assertEquals("vssh-android-a.log", logs.getListAdapter().getItem(0).toString());

        logs.onContextItemSelected(AppHarness.contextItem(3002, new AdapterView.AdapterContextMenuInfo(null, 1, 0)));
        assertEquals("session b", AppHarness.alertMessage(AppHarness.latestAlert()));

        logs.onContextItemSelected(AppHarness.contextItem(3001, new AdapterView.AdapterContextMenuInfo(null, 0, 0)));
        // The open intent's URI is the provider authority followed by the file's absolute path.
        // Reading that URI through the ContentResolver shows the provider serves the file's
        // content.
        Intent open = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals("content://com.obletec.vssh.logprovider" + new File(dir, "vssh-android-a.log").getPath(),
                open.getData().toString());
        try (InputStream in = main.getContentResolver().openInputStream(open.getData())) {
            assertEquals("session a", new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }

        logs.onContextItemSelected(AppHarness.contextItem(3003, new AdapterView.AdapterContextMenuInfo(null, 0, 0)));
        assertEquals(1, logs.getListAdapter().getCount());
        assertFalse(new File(dir, "vssh-android-a.log").exists());
    }
}
