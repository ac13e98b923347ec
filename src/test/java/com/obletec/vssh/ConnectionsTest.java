/*
 * Robolectric tests of the bookmark editor and the Connections tab. They cover adding a bookmark
 * with validation and a failing store, copy, edit and delete from the long-press menu, quick
 * connect, groups and their filter menu, and port forwardings. Helpers open ConnectionEditActivity
 * from the intent MainActivity started, switch its pager pages and press OK, while navigationsUp
 * records whether the editor closed. Saved data is read back through SSHSessionManager, and the
 * lists it returns show later edits in the assertions.
 */
package com.obletec.vssh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.Spinner;

import com.obletec.vssh.core.SSHConnectionGroup;
import com.obletec.vssh.core.SSHConnectionItem;
import com.obletec.vssh.core.SSHSessionManager;
import com.obletec.vssh.ui.activities.ConnectionEditActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ConnectionsTest extends AppTestCase {

    /**
     * The Connections tab fragment, found by the tag MainActivity gives it.
     */
    private Fragment connections() {
        return main.getSupportFragmentManager().findFragmentByTag("connections");
    }

    /**
     * Kept from the last openEditor call so a test can recreate the same activity.
     */
    private org.robolectric.android.controller.ActivityController<ConnectionEditActivity> editorController;

    private ConnectionEditActivity openEditor(int menuId) {
        shadowOf(main).clickMenuItem(menuId);
        Intent intent = shadowOf(main).getNextStartedActivity();
        // Building from the started intent gives the editor the same extras MainActivity sent; the
        // idle lets its pages attach.
        editorController = Robolectric.buildActivity(ConnectionEditActivity.class, intent).setup();
        AppHarness.idle();
        return editorController.get();
    }

    private Fragment page(ConnectionEditActivity editor, int index) {
        ViewPager pager = (ViewPager) editor.findViewById(R.id.pager);
        // Moving to the page and idling lets the pager attach it before its view is read.
        pager.setCurrentItem(index, false);
        AppHarness.idle();
        return ((android.support.v4.app.FragmentPagerAdapter) pager.getAdapter()).getItem(index);
    }

    /** Name, host, port, user name and password, as the General page lays them out. */
    private List<EditText> generalFields(ConnectionEditActivity editor) {
        return AppHarness.findAll(page(editor, 0).getView(), EditText.class);
    }

    private void longPressBookmark(int child, int menuId) {
        // Packs group 0 and the child index as the list would for a long-pressed bookmark, so the
        // fragment's menu handler sees the same position.
        ExpandableListView.ExpandableListContextMenuInfo info = new ExpandableListView.ExpandableListContextMenuInfo(
                null, ExpandableListView.getPackedPositionForChild(0, child), 0);
        connections().onContextItemSelected(AppHarness.contextItem(menuId, info));
    }

    private void ok(ConnectionEditActivity editor) {
        shadowOf(editor).clickMenuItem(R.id.menu_ok_connection);
        AppHarness.idle();
    }

    private void reloadFromDisk() {
        // Clearing the singleton makes the next getInstance build a new manager, so the checks
        // after it see only what that manager loads, not the old in-memory list.
        ReflectionHelpers.setStaticField(SSHSessionManager.class, "instance", null);
    }

    @Test
    public void addValidatesThenSavesABookmarkThatOutlivesARestart() {
        ConnectionEditActivity editor = openEditor(R.id.menu_add_connection);
        // The protocol is picked before visiting page 3, so the final protocol check shows that
        // the choice survives page switches.
        AppHarness.find(page(editor, 0).getView(), Spinner.class).setSelection(1); // Telnet
        page(editor, 3);
        List<EditText> fields = generalFields(editor);
        fields.get(0).setText("office");
        // Only the name is filled, so host validation fails first.
        ok(editor);
        assertEquals("Host cannot be empty", AppHarness.alertMessage(AppHarness.latestAlert()));
        fields.get(1).setText("example.org");
        // A negative port is rejected with its own message.
        fields.get(2).setText("-1");
        ok(editor);
        assertEquals("Invalid port", AppHarness.alertMessage(AppHarness.latestAlert()));
        fields.get(2).setText("2222");
        fields.get(3).setText("me");
        List<EditText> advanced = AppHarness.findAll(page(editor, 2).getView(), EditText.class);
        // Zero columns on page 2 is rejected; clearing the field afterwards lets the save go
        // through.
        advanced.get(0).setText("0");
        ok(editor);
        assertEquals("Invalid columns number", AppHarness.alertMessage(AppHarness.latestAlert()));
        advanced.get(0).setText("");
        java.io.File store = new java.io.File(editor.getFilesDir(), "connections.plist");
        // A directory in the file's place makes writing the store fail, so the error alert names
        // the file.
        store.mkdir(); // the store cannot be written
        List<Intent> ups = AppHarness.navigationsUp(editor);
        ok(editor);
        assertTrue(AppHarness.alertMessage(AppHarness.latestAlert()).contains("connections.plist"));
        assertTrue("a failed write keeps the editor open", ups.isEmpty());
        store.delete();
        // After recreation only the user name is typed again, yet the saved description still
        // shows the host and port typed before, so field values outlive the rotation.
        editorController.recreate(); // a rotation
        editor = editorController.get();
        generalFields(editor).get(3).setText("you");
        ups = AppHarness.navigationsUp(editor);
        ok(editor);
        // Exactly one up navigation means the editor closed once, on the successful save.
        assertEquals(1, ups.size());

        reloadFromDisk();
        List<SSHConnectionItem> saved = SSHSessionManager.getInstance().getNetworkConnections();
        assertEquals(1, saved.size());
        assertEquals("office", saved.get(0).get("title"));
        assertEquals("you@example.org:2222", saved.get(0).get("description"));
        assertEquals("kept across pages", SSHConnectionItem.NetworkProtocol.Telnet, saved.get(0).getProtocol());
    }

    @Test
    public void editCopyAndDeleteFromTheLongPressMenu() throws Exception {
        SessionHarness.bookmark("first", 22, "");
        AppHarness.idle();
        // The copy opens in the editor, and only saving it adds the second bookmark.
        longPressBookmark(0, 1006); // Copy
        ConnectionEditActivity editor = Robolectric.buildActivity(ConnectionEditActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        generalFields(editor).get(0).setText("second");
        ok(editor);
        List<SSHConnectionItem> saved = SSHSessionManager.getInstance().getNetworkConnections();
        assertEquals(2, saved.size());
        // The copy gets its own object id but carries host 127.0.0.1.
        assertNotSame(saved.get(0).getObjectId(), saved.get(1).getObjectId());
        assertEquals("127.0.0.1", saved.get(1).getHost());

        longPressBookmark(1, 1002); // Edit
        editor = Robolectric.buildActivity(ConnectionEditActivity.class, shadowOf(main).getNextStartedActivity())
                .setup().get();
        generalFields(editor).get(0).setText("renamed");
        ok(editor);
        // saved is the list read before the edit, and it already shows the new name with the count
        // unchanged, so the edit changes the item in place.
        assertEquals("renamed", saved.get(1).getName());
        assertEquals(2, saved.size());

        longPressBookmark(0, 1003); // Delete
        // Deleting row 0 removes first straight away, with no confirmation, leaving the renamed
        // copy.
        assertEquals(1, saved.size());
        assertEquals("renamed", saved.get(0).getName());
    }

    @Test
    public void quickConnectEditsTheSharedItemAndOffersOnlyConnect() {
        ConnectionEditActivity editor = openEditor(R.id.menu_quick_connect);
        assertEquals("Quick connect", editor.getSupportActionBar().getTitle());
        RoboMenu menu = new RoboMenu(editor);
        editor.getMenuInflater().inflate(R.menu.activity_connection_edit, menu);
        // The menu is inflated by hand and prepared as the activity would prepare it, so item
        // visibility reflects quick-connect mode.
        editor.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.menu_connect_connection).isVisible());
        assertFalse(menu.findItem(R.id.menu_ok_connection).isVisible());
    }

    @Test
    public void groupsPageAddsRenamesTicksAndDeletesGroupsAndTheMenuFilters() throws Exception {
        // A bookmark in no group lets the filter tell All from work: two children under All and
        // one under work.
        SessionHarness.bookmark("outside", 22, "");
        ConnectionEditActivity editor = openEditor(R.id.menu_add_connection);
        generalFields(editor).get(1).setText("inside.example.org");
        Fragment groups = page(editor, 3);
        for (String name : new String[] {"work", "old", "home"}) {
            groups.onOptionsItemSelected(new RoboMenuItem(R.id.menu_add_group));
            AlertDialog dialog = AppHarness.latestAlert();
            AppHarness.find(dialog.getWindow().getDecorView(), EditText.class).setText(name);
            AppHarness.click(dialog, AlertDialog.BUTTON_POSITIVE);
        }
        List<SSHConnectionGroup> stored = SSHSessionManager.getInstance().getConnectionGrups();
        ListView list = ((android.support.v4.app.ListFragment) groups).getListView();
        // Ticks work and old for the new bookmark, then deletes old at position 1 with item 2002.
        list.performItemClick(list.getChildAt(0), 0, 0);
        list.performItemClick(list.getChildAt(1), 1, 0);
        groups.onContextItemSelected(AppHarness.contextItem(2002,
                new android.widget.AdapterView.AdapterContextMenuInfo(null, 1, 0)));
        assertEquals(2, stored.size());
        // After the delete, home moves into row 1 and must not inherit old's tick.
        assertFalse("the row in the deleted one's place", list.isItemChecked(1));
        ok(editor);
        // Index 1 is the new bookmark; work is the only group it keeps, stored by object id.
        SSHConnectionItem inside = SSHSessionManager.getInstance().getNetworkConnections().get(1);
        assertEquals(1, inside.getGroups().size());
        assertEquals(stored.get(0).getObjectId(), inside.getGroups().get(0));

        // A PopupMenu supplies a real Menu for the fragment to fill, and the group item's title
        // names the current filter.
        android.view.Menu menu = new android.widget.PopupMenu(main, main.findViewById(R.id.listview)).getMenu();
        connections().onCreateOptionsMenu(menu, new MenuInflater(main));
        MenuItem group = menu.findItem(R.id.menu_group);
        assertEquals("All", group.getTitle());
        // Submenu items are invoked by reflection to run the fragment's handler as a tap would;
        // item 1 is work and item 0 is All.
        ReflectionHelpers.callInstanceMethod(group.getSubMenu().getItem(1), "invoke");
        ExpandableListView bookmarks = (ExpandableListView) main.findViewById(R.id.listview);
        assertEquals(1, bookmarks.getExpandableListAdapter().getChildrenCount(0));
        assertEquals("work", group.getTitle());
        ReflectionHelpers.callInstanceMethod(group.getSubMenu().getItem(0), "invoke");
        assertEquals(2, bookmarks.getExpandableListAdapter().getChildrenCount(0));

        // An editor started with no intent extras is enough to reach the groups page for renaming
        // and deleting.
        editor = Robolectric.buildActivity(ConnectionEditActivity.class).setup().get();
        groups = page(editor, 3);
        // Item 2001 renames the group at position 1, home, through a text dialog.
        groups.onContextItemSelected(AppHarness.contextItem(2001,
                new android.widget.AdapterView.AdapterContextMenuInfo(null, 1, 0)));
        AlertDialog rename = AppHarness.latestAlert();
        AppHarness.find(rename.getWindow().getDecorView(), EditText.class).setText("house");
        AppHarness.click(rename, AlertDialog.BUTTON_POSITIVE);
        assertEquals("house", stored.get(1).getName());
        groups.onContextItemSelected(AppHarness.contextItem(2002,
                new android.widget.AdapterView.AdapterContextMenuInfo(null, 0, 0)));
        assertEquals(1, stored.size());
        // Deleting work removes its id from the bookmark's groups instead of deleting the
        // bookmark.
        assertTrue("a deleted group leaves its bookmarks", inside.getGroups().isEmpty());
    }

    @Test
    public void portForwardingDialogChecksAndAddsAForwardingSavedWithTheBookmark() {
        ConnectionEditActivity editor = openEditor(R.id.menu_add_connection);
        generalFields(editor).get(1).setText("gateway.example.org");
        Fragment forwardings = page(editor, 1);
        forwardings.onOptionsItemSelected(new RoboMenuItem(R.id.menu_add_port_forwarding));
        AppHarness.idle();
        android.support.v4.app.DialogFragment dialog = forwardingDialog(editor);
        List<EditText> fields = AppHarness.findAll(dialog.getView(), EditText.class);
        Button add = AppHarness.button(dialog.getView(), "Add");
        fields.get(0).setText("localhost");
        // With only the first field filled, Add keeps the dialog open.
        add.performClick();
        assertTrue(dialog.isAdded());
        fields.get(1).setText("8080");
        fields.get(2).setText("db.internal");
        fields.get(3).setText("5432");
        // Spinner position 0 is the Local type asserted below.
        AppHarness.find(dialog.getView(), Spinner.class).setSelection(0);
        add.performClick();
        AppHarness.idle();
        ok(editor);
        SSHConnectionItem saved = SSHSessionManager.getInstance().getNetworkConnections().get(0);
        assertEquals(1, saved.getPortForwardings().size());
        SSHConnectionItem.SSHPortForwardingItem item = saved.getPortForwardings().get(0);
        assertEquals(SSHConnectionItem.PortForwardingType.Local, item.getType());
        // The title joins the type, the local host and port, and the remote host and port.
        assertEquals("Local: localhost:8080 -> db.internal:5432", item.get("title"));

        longPressBookmark(0, 1002); // Edit
        editor = Robolectric.buildActivity(ConnectionEditActivity.class, shadowOf(main).getNextStartedActivity())
                .setup().get();
        ListView rows = ((android.support.v4.app.ListFragment) page(editor, 1)).getListView();
        // Tapping a stored forwarding reopens the dialog, this time with a Save button.
        rows.performItemClick(rows.getChildAt(0), 0, 0);
        AppHarness.idle();
        dialog = forwardingDialog(editor);
        AppHarness.findAll(dialog.getView(), EditText.class).get(1).setText("9090");
        AppHarness.button(dialog.getView(), "Save").performClick();
        // Saving in the dialog and then cancelling the editor must leave the stored item's port at
        // 8080.
        shadowOf(editor).clickMenuItem(R.id.menu_cancel_connection);
        assertEquals("Cancel keeps the stored forwarding", 8080, item.getLocalPort());
    }

    /**
     * Finds the first forwarding dialog among the editor's fragments; Optional.get throws
     * NoSuchElementException if none is attached.
     */
    private static android.support.v4.app.DialogFragment forwardingDialog(ConnectionEditActivity editor) {
        return (android.support.v4.app.DialogFragment) editor.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof ConnectionEditActivity.AddPortForwardingDialogFragment).findFirst().get();
    }
}
