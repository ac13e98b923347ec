/*
 * End-to-end checks of terminal sessions. A local test SSH server is started fresh for each test,
 * and a plain server socket plays the telnet peer. Each test saves bookmarks, taps them on the
 * main screen and answers the host key question. It then drives the session with key events,
 * session menu items, touches and macros, and reads the terminal back through the clipboard.
 * Session state comes from the session views held by SSHActivityManager, and a new main screen is
 * launched between sessions to tap the next bookmark.
 */
package com.obletec.vssh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.ExpandableListView;

import com.obletec.common.commands.VariableSelectorDialogFragment;
import com.obletec.vssh.core.SSHActivityManager;
import com.obletec.vssh.core.SSHConnectionItem;
import com.obletec.vssh.core.SSHMacroItem;
import com.obletec.vssh.core.SSHPreferences;
import com.obletec.vssh.core.SSHPrivateKeyItem;
import com.obletec.vssh.core.SSHService;
import com.obletec.vssh.core.SSHSessionManager;
import com.obletec.vssh.ui.SSHSessionView;
import com.obletec.vssh.ui.activities.ConnectionEditActivity;
import com.obletec.vssh.ui.activities.MainActivity;
import com.obletec.vssh.ui.activities.SSHSessionActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class SessionTest extends AppTestCase {
    private TestSshServer server;

    @Before
    public void setUp() throws Exception {
        server = new TestSshServer();
    }

    @After
    public void tearDown() throws Exception {
        server.close();
    }

    /** Taps the bookmark, accepts an unknown host key with the given button, waits for the prompt. */
    private SSHSessionActivity connect(int bookmark, int hostKeyButton) {
        SessionHarness.tapRow(main, 0, bookmark);
        SSHSessionActivity session = SessionHarness.sessionScreen(main);
        acceptHostKey(hostKeyButton);
        SessionHarness.waitForScreen(session, "tester$");
        return session;
    }

    /**
     * The tests rely on a difference between the buttons. After the positive one, a later connect
     * to the same server asks again. After the neutral one, it does not.
     */
    private void acceptHostKey(int button) {
        AppHarness.waitFor("the host key question", () -> AppHarness.alertMessage(AppHarness.latestAlert())
                .contains("key fingerprint"));
        AppHarness.click(AppHarness.latestAlert(), button);
    }

    private static void press(SSHSessionActivity session, int keyCode, int meta) {
        // Down and up share one timestamp and carry the same meta state, so a shifted key is still
        // shifted when it is released.
        long now = SystemClock.uptimeMillis();
        session.dispatchKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_DOWN, keyCode, 0, meta));
        session.dispatchKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_UP, keyCode, 0, meta));
    }

    private static void keyboardButton(SSHSessionActivity session, String title) {
        // Buttons on the on-screen key row are found by their title text.
        AppHarness.button(session.findViewById(R.id.session_activity_keyboard_container), title).performClick();
    }

    @Test
    public void quickConnectAsksForTheHostKeyOnceTypesAndEndsOnExit() {
        // Quick connect opens the connection editor. Fields 1 to 4 take host, port, user and
        // password, and Connect in that editor starts the session screen.
        shadowOf(main).clickMenuItem(R.id.menu_quick_connect);
        ConnectionEditActivity editor = Robolectric.buildActivity(ConnectionEditActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        AppHarness.idle();
        List<EditText> fields = AppHarness.findAll(editor.findViewById(R.id.pager), EditText.class);
        fields.get(1).setText("127.0.0.1");
        fields.get(2).setText(String.valueOf(server.port()));
        fields.get(3).setText(TestSshServer.USER);
        fields.get(4).setText(TestSshServer.PASSWORD);
        shadowOf(editor).clickMenuItem(R.id.menu_connect_connection);
        SSHSessionActivity session = SessionHarness.sessionScreen(editor);
        // Neutral stores the host key, which the reconnect check below depends on.
        acceptHostKey(AlertDialog.BUTTON_NEUTRAL);
        SessionHarness.waitForScreen(session, "tester$");

        SessionHarness.type(session, "expr 40 + 2\n");
        // The typed command never contains 42, and the leading newline ties the match to the start
        // of an output line.
        SessionHarness.waitForScreen(session, "\n42");
        SessionHarness.type(session, "echo ab");
        // After echo ab, the left arrow moves the cursor before b, so X lands between a and b and
        // the shell prints aXb.
        keyboardButton(session, "\u2190");
        SessionHarness.type(session, "X\n");
        SessionHarness.waitForScreen(session, "\naXb");

        SSHSessionView view = SessionHarness.current();
        SessionHarness.type(session, "exit\n");
        AppHarness.waitFor("the remote exit", () -> !view.isConnected());

        // Whatever alert is latest now must still be latest after the reconnect, which shows that
        // no new dialog, the host key question included, was raised.
        AlertDialog asked = AppHarness.latestAlert();
        shadowOf(session).clickMenuItem(R.id.menu_session_connect);
        AppHarness.waitFor("the reconnect", view::isConnected);
        SessionHarness.type(session, "echo again\n");
        SessionHarness.waitForScreen(session, "\nagain");
        assertSame("a stored host key is not asked again", asked, AppHarness.latestAlert());
    }

    @Test
    public void keyLoginAsksForThePassphraseUntilItIsRight() throws Exception {
        // The key is stored with passphrase opensesame and the bookmark has an empty password, so
        // the login goes through the key.
        SSHPrivateKeyItem key = SSHSessionManager.getInstance().addKeyWithContent(server.privateKey("opensesame"));
        SSHConnectionItem bookmark = SessionHarness.bookmark("key", server.port(), "");
        bookmark.setPrivateKeyName(key.getName());
        SessionHarness.tapRow(main, 0, 0);
        // The passphrase dialog comes before the session screen. The wrong answer brings it back
        // titled Wrong passphrase, and the right one lets the connect go on.
        for (String passphrase : new String[] {"wrong", "opensesame"}) {
            AlertDialog ask = AppHarness.latestAlert();
            assertEquals(passphrase.equals("wrong") ? "Passphrase" : "Wrong passphrase", shadowOf(ask).getTitle());
            AppHarness.find(ask.getWindow().getDecorView(), EditText.class).setText(passphrase);
            AppHarness.click(ask, AlertDialog.BUTTON_POSITIVE);
        }
        SSHSessionActivity session = SessionHarness.sessionScreen(main);
        acceptHostKey(AlertDialog.BUTTON_POSITIVE);
        SessionHarness.waitForScreen(session, "tester$");
    }

    @Test
    public void badPasswordAndClosedPortShowAnErrorAndDisconnected() throws Exception {
        // The server rejects this password, so after the host key question the connect ends at an
        // authentication error and the view stays disconnected.
        SSHConnectionItem bookmark = SessionHarness.bookmark("bad", server.port(), "wrong");
        SessionHarness.tapRow(main, 0, 0);
        SSHSessionActivity session = SessionHarness.sessionScreen(main);
        acceptHostKey(AlertDialog.BUTTON_POSITIVE);
        AppHarness.waitFor("the error", () -> AppHarness.alertMessage(AppHarness.latestAlert())
                .startsWith("Authentication failed"));
        SSHSessionView view = SessionHarness.current();
        assertFalse(view.isConnected());

        // The same bookmark object is given the right password and reconnected from the menu. The
        // first answer was positive, so the host key question comes again.
        bookmark.setPassword(TestSshServer.PASSWORD);
        shadowOf(session).clickMenuItem(R.id.menu_session_connect);
        acceptHostKey(AlertDialog.BUTTON_NEUTRAL);
        SessionHarness.waitForScreen(session, "tester$");

        int closed;
        // Binding port 0 and closing the socket at once yields a port with no listener, so
        // connecting to it is refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            closed = socket.getLocalPort();
        }
        SessionHarness.bookmark("closed", closed, "x");
        main = AppHarness.launchMain().get();
        SessionHarness.tapRow(main, 0, 1);
        SessionHarness.sessionScreen(main);
        AppHarness.waitFor("the refusal", () -> AppHarness.alertMessage(AppHarness.latestAlert())
                .contains("Connection refused"));
        assertFalse(SessionHarness.current().isConnected());
    }

    @Test
    public void telnetRefusesOptionsAndCarriesText() throws Exception {
        try (ServerSocket listener = new ServerSocket(0)) {
            SSHConnectionItem bookmark = SessionHarness.bookmark("telnet", listener.getLocalPort(), "");
            bookmark.setProtocol(SSHConnectionItem.NetworkProtocol.Telnet);
            SessionHarness.tapRow(main, 0, 0);
            SSHSessionActivity session = SessionHarness.sessionScreen(main);
            // isConnected can turn true before accept runs, because the system completes the TCP
            // handshake for a queued connection. accept then picks that connection up.
            AppHarness.waitFor("the telnet connection", () -> SessionHarness.current().isConnected());
            try (Socket peer = listener.accept()) {
                OutputStream out = peer.getOutputStream();
                // 255 253 24 is telnet IAC DO TERMINAL-TYPE. The three-byte answer must carry 252,
                // WONT, in the middle.
                out.write(new byte[] {(byte) 255, (byte) 253, 24});
                out.write("login: ".getBytes(StandardCharsets.US_ASCII));
                SessionHarness.waitForScreen(session, "login:");
                InputStream in = peer.getInputStream();
                byte[] refusal = in.readNBytes(3);
                assertEquals(252, refusal[1] & 0xff);
                SessionHarness.type(session, "guest\n");
                // Enter is sent as CR followed by NUL, the telnet form of a bare carriage return,
                // giving seven bytes: guest, CR, NUL.
                assertEquals("guest\r\0", new String(in.readNBytes(7), StandardCharsets.US_ASCII));
                out.write("welcome guest\r\n".getBytes(StandardCharsets.US_ASCII));
                SessionHarness.waitForScreen(session, "welcome guest");
                press(session, KeyEvent.KEYCODE_DEL, 0);
                assertEquals("the default Backspace is Control-?", 0x7f, in.read());
            }
            // On a connected session this menu item disconnects, so the backspace setting can
            // change before the next connect.
            shadowOf(session).clickMenuItem(R.id.menu_session_connect);
            AppHarness.waitFor("the disconnect", () -> !SessionHarness.current().isConnected());
            // With ControlH chosen, Backspace sends 0x08 instead of 0x7f. The new connection
            // arrives as a second peer on the same listener.
            bookmark.setKeySequenceBackpace(SSHConnectionItem.SSHKeySequenceBackspaceKey.ControlH);
            shadowOf(session).clickMenuItem(R.id.menu_session_connect);
            AppHarness.waitFor("the reconnect", () -> SessionHarness.current().isConnected());
            try (Socket peer = listener.accept()) {
                press(session, KeyEvent.KEYCODE_DEL, 0);
                assertEquals(0x08, peer.getInputStream().read());
            }
        }
    }

    @Test
    public void scrollbackSelectionAndLongPaste() throws Exception {
        SessionHarness.bookmark("scroll", server.port(), TestSshServer.PASSWORD);
        SSHSessionActivity session = connect(0, AlertDialog.BUTTON_POSITIVE);
        SessionHarness.type(session, "seq 1 300\n");
        // The newline after 300 means the next prompt line has started, so the whole output is on
        // the terminal.
        SessionHarness.waitForScreen(session, "\n300\n");
        assertTrue("the scrollback keeps early lines", SessionHarness.copyAll(session).contains("\n1\n2\n3\n"));

        SSHSessionView view = SessionHarness.current();
        shadowOf(session).clickMenuItem(R.id.menu_sel_mode);
        String bottom = selectTopRow(session, view);
        // Shift with Page Up scrolls the view back, so the number on the top row afterwards must
        // be smaller than before.
        press(session, KeyEvent.KEYCODE_PAGE_UP, KeyEvent.META_SHIFT_ON);
        String scrolled = selectTopRow(session, view);
        assertTrue(bottom + " then " + scrolled, Integer.parseInt(scrolled) < Integer.parseInt(bottom));

        // The command is echo, a space and 300 x's, 305 characters in all. After the paste, the
        // clipboard must hold exactly that text again.
        String text = "echo " + String.join("", Collections.nCopies(300, "x"));
        ((ClipboardManager) session.getSystemService(Context.CLIPBOARD_SERVICE)).setText(text);
        shadowOf(session).clickMenuItem(R.id.menu_session_paste);
        assertEquals("the clipboard is given back", text, SessionHarness.clipboard());
        SessionHarness.type(session, "\n");
        // Once Enter runs the command, the terminal shows 300 x's on the command line and 300 more
        // in its output. So at least 600 remain after every other character is stripped.
        AppHarness.waitFor("the pasted command's output", () -> SessionHarness.copyAll(session)
                .replaceAll("[^x]", "").length() >= 600);
    }

    /** Drags across the top row in selection mode and copies the selection. */
    private static String selectTopRow(SSHSessionActivity session, SSHSessionView view) {
        // y is one hundredth of the view's height, near the top edge. The drag runs from x 1 to a
        // third of the width, with the same timestamp for every event.
        float y = view.getHeight() / 100f;
        long now = SystemClock.uptimeMillis();
        view.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, y, 0));
        view.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, view.getWidth() / 3f, y, 0));
        view.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, view.getWidth() / 3f, y, 0));
        shadowOf(session).clickMenuItem(R.id.menu_session_copy);
        // The copied text is trimmed because callers parse it as one number.
        return SessionHarness.clipboard().trim();
    }

    @Test
    public void autorunScriptRunsAfterLoginAndTheSessionIsLogged() throws Exception {
        // Logging is turned on before connecting, so this session writes a log file named after
        // the host.
        SSHPreferences.setBoolean(true, "log-enabled");
        SSHConnectionItem bookmark = SessionHarness.bookmark("auto", server.port(), TestSshServer.PASSWORD);
        // The shell expands $((40+2)), so auto42 appears only in the command's output, never in
        // the echoed script text.
        bookmark.setAutorunScript("echo auto$((40+2))");
        SSHSessionActivity session = connect(0, AlertDialog.BUTTON_POSITIVE);
        SessionHarness.waitForScreen(session, "\nauto42");
        File log = new File(SSHService.getSSHLogDir(session), "vssh-android-127.0.0.1.log");
        assertTrue(new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8).contains("auto42"));
    }

    @Test
    public void macroFromTheSessionMenuAsksForItsVariablePausesAndLiteLimits() throws Exception {
        Map<String, List<Map<String, String>>> values = new HashMap<>();
        Map<String, String> world = new HashMap<>();
        world.put("name", "World");
        world.put("value", "world");
        values.put("%WHO%", Collections.singletonList(world));
        // In greet, %WHO% has one stored value, world, while %WORD% has none and must be typed.
        // @KEY=ENTER@ runs the first line, and @PAUSE@ stops before echo after.
        SSHSessionManager.getInstance().saveMacro(new SSHMacroItem("greet",
                "echo hi-%WHO%-%WORD%@KEY=ENTER@@PAUSE@echo after", values));
        // x1 waits three seconds between its two lines because of @DELAY=3@.
        SSHSessionManager.getInstance().saveMacro(new SSHMacroItem("x1", "echo one@DELAY=3@echo two", new HashMap<>()));
        SSHSessionManager.getInstance().saveMacro(new SSHMacroItem("x2", "ls", new HashMap<>()));
        SessionHarness.bookmark("macro", server.port(), TestSshServer.PASSWORD);
        SSHSessionActivity session = connect(0, AlertDialog.BUTTON_POSITIVE);

        // A PopupMenu supplies a real Menu for the activity to fill, and only the items in the
        // macros group are kept.
        Menu menu = new android.widget.PopupMenu(session, session.findViewById(R.id.session_activity_root)).getMenu();
        session.onCreateOptionsMenu(menu);
        session.onPrepareOptionsMenu(menu);
        List<MenuItem> macros = new java.util.ArrayList<>();
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == R.id.menu_group_macros) {
                macros.add(menu.getItem(i));
            }
        }
        assertEquals("Lite lists two macros", 2, macros.size());
        assertTrue(macros.get(0).isVisible());
        // The item's invoke method runs the same handling as picking the item from a shown menu.
        ReflectionHelpers.callInstanceMethod(macros.get(0), "invoke");
        AppHarness.idle();
        DialogFragment selector = (DialogFragment) session.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof VariableSelectorDialogFragment).findFirst().get();
        ExpandableListView list = (ExpandableListView) selector.getView().findViewById(R.id.listview);
        // Group 0 is %WHO%, whose child 0 is the stored value world. Group 1 is %WORD%, whose
        // first row holds the editable custom value.
        int flat = list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(0, 0));
        list.performItemClick(list.getChildAt(flat), flat, 0);
        int custom = list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(1, 0));
        EditText word = (EditText) list.getChildAt(custom).findViewById(R.id.custom_value);
        word.requestFocus();
        word.setText("zebra");
        AppHarness.idle();
        AppHarness.button(selector.getView(), "OK").performClick();
        SessionHarness.waitForScreen(session, "\nhi-world-zebra");
        // The pause after the first line shows this alert, and its positive button lets the macro
        // go on to echo after.
        AlertDialog paused = AppHarness.latestAlert();
        assertEquals("Command execution is paused", AppHarness.alertMessage(paused));
        AppHarness.click(paused, AlertDialog.BUTTON_POSITIVE);
        SessionHarness.waitForScreen(session, "\nafter");

        // After twenty Enter presses, the alert about the Lite version's limit must be showing.
        for (int i = 0; i < 20; i++) {
            press(session, KeyEvent.KEYCODE_ENTER, 0);
        }
        assertTrue(AppHarness.alertMessage(AppHarness.latestAlert()).startsWith("You are using Lite version"));

        // The screen is rotated while x1 waits out its delay and the selector is shown.
        ReflectionHelpers.callInstanceMethod(macros.get(1), "invoke");
        ReflectionHelpers.callInstanceMethod(macros.get(0), "invoke");
        AppHarness.idle();
        SessionHarness.lastScreen.recreate();
        // Idling the main looper for four seconds runs past x1's three-second delay on the
        // recreated screen, and no variable selector may remain after that.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(4));
        assertFalse("the recreated selector closes", SessionHarness.lastScreen.get().getSupportFragmentManager()
                .getFragments().stream().anyMatch(f -> f instanceof VariableSelectorDialogFragment));
    }

    @Test
    public void twoSessionsAreSwitchedCountedAndKilled() throws Exception {
        SessionHarness.bookmark("one", server.port(), TestSshServer.PASSWORD);
        SessionHarness.bookmark("two", server.port(), TestSshServer.PASSWORD);
        SessionHarness.tapRow(main, 0, 0);
        SSHSessionActivity left = SessionHarness.sessionScreen(main);
        // Back is pressed before the connect has finished. After two idle seconds, the manager
        // must hold no session views.
        press(left, KeyEvent.KEYCODE_BACK, 0);
        assertTrue(left.isFinishing());
        main = AppHarness.launchMain().get();
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
        assertTrue("Back before the connect leaves no session", SSHActivityManager.getIntance().getSessionViews().isEmpty());
        // Neutral stores the host key, so the second bookmark below reaches the prompt without a
        // host key question.
        SSHSessionActivity first = connect(0, AlertDialog.BUTTON_NEUTRAL);
        main = AppHarness.launchMain().get();
        SessionHarness.tapRow(main, 0, 1);
        SSHSessionActivity second = SessionHarness.sessionScreen(main);
        SessionHarness.waitForScreen(second, "tester$");
        // views is the manager's own list, as its size dropping to 1 after the context item below
        // shows.
        List<SSHSessionView> views = SSHActivityManager.getIntance().getSessionViews();
        assertEquals(2, views.size());
        assertEquals("2 sessions are running",
                shadowOf(shadowOf(service.get()).getLastForegroundNotification()).getContentTitle());
        assertEquals(2, second.getSupportActionBar().getNavigationItemCount());
        // The action bar is drawn into a bitmap. The title colour's luminance is compared with
        // pixel (1, 1) of the bar, and on a scale of 0 to 1 a gap above 0.5 means the session list
        // stands out from the bar.
        android.view.View bar = second.findViewById(android.support.v7.appcompat.R.id.action_bar_container);
        android.graphics.Bitmap shot = android.graphics.Bitmap.createBitmap(bar.getWidth(), bar.getHeight(),
                android.graphics.Bitmap.Config.ARGB_8888);
        bar.draw(new android.graphics.Canvas(shot));
        int title = ((android.widget.TextView) bar.findViewById(android.R.id.text1)).getCurrentTextColor();
        assertTrue("the session list reads on the bar",
                Math.abs(android.graphics.Color.luminance(title) - android.graphics.Color.luminance(shot.getPixel(1, 1))) > 0.5);
        // Picking navigation item 0 makes the first session's view the current one.
        second.getSupportActionBar().setSelectedNavigationItem(0);
        assertEquals(views.get(0), SessionHarness.current());
        assertNotEquals(first, second);

        main = AppHarness.launchMain().get();
        Fragment connections = main.getSupportFragmentManager().findFragmentByTag("connections");
        // Group 1 child 0 is the first running session row. After this item, one session is left
        // and the foreground notification's title follows the new count.
        connections.onContextItemSelected(AppHarness.contextItem(1005, new ExpandableListView.ExpandableListContextMenuInfo(
                null, ExpandableListView.getPackedPositionForChild(1, 0), 0)));
        assertEquals(1, views.size());
        assertEquals("1 session is running",
                shadowOf(shadowOf(service.get()).getLastForegroundNotification()).getContentTitle());
        connections.onContextItemSelected(AppHarness.contextItem(1004, new ExpandableListView.ExpandableListContextMenuInfo(
                null, ExpandableListView.getPackedPositionForChild(1, 0), 0)));
        // getBooleanExtra defaults to true here, so the assertion passes only if the intent
        // carries the autoconnect extra set to false.
        Intent open = shadowOf(main).getNextStartedActivity();
        assertFalse(open.getBooleanExtra(SSHActivityManager.KEY_AUTOCONNECT, true));
    }

    @Test
    public void autoconnectBookmarksConnectOnceAfterStart() throws Exception {
        // autorunDone is static and lives for the whole process, so it is reset to let this
        // MainActivity run the startup autoconnect whatever earlier tests did.
        ReflectionHelpers.setStaticField(MainActivity.class, "autorunDone", false);
        SessionHarness.bookmark("manual", server.port(), TestSshServer.PASSWORD);
        SessionHarness.bookmark("auto", server.port(), TestSshServer.PASSWORD).setAutoconnectOnStartup(true);
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        AppHarness.idle();
        Intent started = shadowOf(main).getNextStartedActivity();
        assertTrue(started.getComponent().getClassName().endsWith("SSHSessionActivity"));
        // connectionItem is read by reflection to tell which bookmark the started session belongs
        // to.
        assertEquals("auto", ((SSHConnectionItem) ReflectionHelpers.getField(SessionHarness.current(),
                "connectionItem")).getName());
        assertEquals(1, SSHActivityManager.getIntance().getSessionViews().size());
        // A second main screen in the same process finds autorunDone already set and starts
        // nothing.
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        AppHarness.idle();
        assertEquals("only once", null, shadowOf(again).getNextStartedActivity());
    }
}
