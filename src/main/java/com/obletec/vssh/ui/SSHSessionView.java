/*
 * Shows one terminal session on screen. It wraps an SSHTerminalView and a native session, turns
 * keyboard, input-method and touch input into terminal byte sequences, and passes native callbacks
 * on to the screen, the clipboard and a listener. Keys and text go through sendChar or sendText
 * into internalSendText, which reads the session's current keyboard modes and hands the encoded
 * sequence to the native session. connectAsync or connect builds the forwarding list, collects
 * results through out-parameters and notifies the listener; disconnect and a remote exit both end
 * in internalDisconnect. Touch gestures become taps, double taps, selections or arrow-key presses
 * depending on selectionMode, and after close the native session is gone.
 */
package com.obletec.vssh.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PointF;
import android.os.Build;
import android.os.Handler;
import android.text.ClipboardManager;
import android.text.Editable;
import android.text.Selection;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.obletec.vssh.core.SSHApplication;
import com.obletec.vssh.core.SSHConnectionItem;
import com.obletec.vssh.core.SSHPreferences;
import com.obletec.vssh.core.SSHPrivateKeyItem;
import com.obletec.vssh.core.SSHSessionManager;
import com.obletec.vssh.core.ObletecKeyEvent;
import com.obletec.vssh.core.jni.SSHNativeSession;

import java.io.Closeable;
import java.net.ConnectException;
import java.nio.ByteBuffer;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Dictionary;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * A FrameLayout that stacks the terminal view under a centred progress spinner. It is also the
 * native session's callback target, the terminal view's session provider and a read-only Map
 * exposing its title. The native session is created in the constructor and released in close.
 */
@SuppressLint("ViewConstructor")
public class SSHSessionView extends FrameLayout implements Closeable, Map<String, Object>, SSHNativeSession.SSHSessionCallback, SSHTerminalView.SSHTerminalViewSessionProvider {

	private static final String LOG_TAG = "SSHSessionView";

	public static final String KEY_TITLE = "title";

	/**
	 * Constant key list behind the Map view; every Map query derives from it, so size is 1 and the
	 * only key is KEY_TITLE.
	 */
	private final static Collection<String> mapKeys = Arrays.asList(KEY_TITLE);

	/**
	 * Editable for the input method that never builds up text: each edit collapses the buffer so
	 * it holds either the newly inserted characters or the one-character placeholder.
	 */
	public static class EditableAccomodatingLatinIMETypeNullIssues extends SpannableStringBuilder {
		/**
		 * Placeholder kept in the buffer so there is always a character before the cursor for the
		 * input method to delete.
		 */
		public static CharSequence ONE_UNPROCESSED_CHARACTER = String.valueOf(Character.valueOf((char) 0xAF));

		EditableAccomodatingLatinIMETypeNullIssues(CharSequence source) {
			super(source);
		}

		/**
		 * Inserting characters replaces the whole buffer with only the new text; for example,
		 * typing "ab" into a buffer holding the placeholder leaves "ab". Deleting a non-empty
		 * range without inserting resets the buffer to the placeholder. A call that inserts
		 * nothing over an empty range falls through to the normal replace.
		 */
		@Override
		public SpannableStringBuilder replace(int spannableStringStart, int spannableStringEnd, CharSequence replacementSequence, int replacementStart, int replacementEnd) {
			SpannableStringBuilder result;
			if (replacementEnd > replacementStart) {
				super.replace(0, length(), "", 0, 0);
				result = super.replace(0, 0, replacementSequence, replacementStart, replacementEnd);
			} else if (spannableStringEnd > spannableStringStart) {
				super.replace(0, length(), "", 0, 0);
				result = super.replace(0, 0, ONE_UNPROCESSED_CHARACTER, 0, 1);
			} else {
				result = super.replace(spannableStringStart, spannableStringEnd, replacementSequence, replacementStart, replacementEnd);
			}
			return result;
		}
	}

	/**
	 * Input connection that supplies the placeholder-backed editable on API 14 and later, and
	 * turns single backspaces into DEL key events on API 14 to 18.
	 */
	public static class InputConnectionAccomodatingLatinIMETypeNullIssues extends BaseInputConnection {
		Editable myEditable = null;

		public InputConnectionAccomodatingLatinIMETypeNullIssues(View targetView, boolean fullEditor) {
			super(targetView, fullEditor);
		}

		/**
		 * Creates the editable lazily, with the cursor after the placeholder, and refills it
		 * whenever an edit has emptied it, so on these API levels the input method never sees a
		 * zero-length buffer. Older levels use the base editable.
		 */
		@Override
		public Editable getEditable() {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
				if (myEditable == null) {
					myEditable = new EditableAccomodatingLatinIMETypeNullIssues(EditableAccomodatingLatinIMETypeNullIssues.ONE_UNPROCESSED_CHARACTER);
					Selection.setSelection(myEditable, 1);
				} else {
					final int myEditableLength = myEditable.length();

					if (myEditableLength == 0) {
						myEditable.append(EditableAccomodatingLatinIMETypeNullIssues.ONE_UNPROCESSED_CHARACTER);
						Selection.setSelection(myEditable, 1);
					}
				}
				return myEditable;
			} else {
				return super.getEditable();
			}
		}

		@Override
		public boolean deleteSurroundingText(int beforeLength, int afterLength) {
			boolean result;

			// Single backspace is turned into a DEL key press on these API levels
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH
					&& Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT && beforeLength == 1 && afterLength == 0) {
				result = super.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
				result = result && super.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DEL));
			} else {
				result = super.deleteSurroundingText(beforeLength, afterLength);
			}
			return result;
		}
	}

	/**
	 * Callbacks raised by the view. Several callers (the connect runnable, the tap handlers and
	 * the rect selection) invoke the listener without a null check, so a listener is expected to
	 * be set before connecting or before touch input arrives.
	 */
	public interface SSHSessionViewListener {
		public void sessionViewTitleChanged(SSHSessionView sessionView, String title);

		public void sessionViewConnected(SSHSessionView sessionView, boolean connected);

		public void sessionViewOpenURL(SSHSessionView sessionView, String url);

		public void sessionViewError(SSHSessionView sessionView, String title, String message);

		public void sessionViewAlert(SSHSessionView sessionView, String title, String message, String positiveButton, String negativeButton, String neutralButton, Object context, ObletecAlertDialogFragment.SSHAlertDialogListener listener);

		public void sessionViewTap(SSHSessionView sessionView, float x, float y, boolean twoFinger);

		public void sessionViewDoubleTap(SSHSessionView sessionView, float x, float y, boolean twoFinger);

		public void sessionViewDisplayStatus(SSHSessionView sessionView, String status);

		public void sessionViewRectSelected(SSHSessionView sessionView, float x, float y, float width, float height);
	}

	/**
	 * title holds the host title set by connect or by the remote side, and getTitle falls back to
	 * connection details when it is empty. internalDisconnect sets it, the hosts and the version
	 * strings to null rather than to empty strings.
	 */
	private String title = "";
	private SSHTerminalView terminalView;
	private boolean connected = false;
	/**
	 * Set by sshSessionSetBusy. It lets connect leave the spinner to the native busy signal if
	 * that signal arrived while connecting.
	 */
	private boolean busyFired = false;
	private String localHost = "";
	private int localPort = 0;
	private String remoteHost = "";
	private int remotePort = 0;
	/**
	 * True only while releaseSelection runs the RELEASE touch action. During that time
	 * sshSessionSetClipboard stores text in selectedText instead of the system clipboard.
	 */
	private boolean clipToSelection;
	private String serverVersion = "";
	private String clientVersion = "";
	private SSHNativeSession session = null;
	private String selectedText;

	private SSHSessionViewListener listener = null;

	/**
	 * Both handlers are bound to the looper of the thread that constructs the view, so posted
	 * connects, disconnects and autorun commands run on that thread one at a time.
	 */
	private final Handler mCommandHandler = new Handler();
	private final Handler mConnectionHandler = new Handler();
	/**
	 * Queued by connectAsync. A failed connect is printed and reported to the listener as an error
	 * with no title.
	 */
	private final Runnable mConnectionRunnable = new Runnable() {
		@Override
		public void run() {
			try {
				connect();
			} catch (ConnectException e) {
				e.printStackTrace();
				listener.sessionViewError(sessionView, null, e.getMessage());
			}
		}
	};
	private final Runnable mDisconnectionRunnable = new Runnable() {
		@Override
		public void run() {
			disconnect();
		}
	};

	/**
	 * Answers the host-verification prompt. The dialog context is the {callback, context} pair
	 * from sshSessionAskVerifyHost, and the buttons map to 0 (Yes, Once), 1 (Cancel) and 2 (Yes,
	 * Permanently) in session.callback.
	 */
	ObletecAlertDialogFragment.SSHAlertDialogListener callbackDialogListener = new ObletecAlertDialogFragment.SSHAlertDialogListener() {
		@Override
		public void onAlertDialogPositiveClick(ObletecAlertDialogFragment dialog) {
			session.callback(((ByteBuffer[]) dialog.getObletecContext())[0], ((ByteBuffer[]) dialog.getObletecContext())[1], 0);
		}

		@Override
		public void onAlertDialogNegativeClick(ObletecAlertDialogFragment dialog) {
			session.callback(((ByteBuffer[]) dialog.getObletecContext())[0], ((ByteBuffer[]) dialog.getObletecContext())[1], 1);
		}

		@Override
		public void onAlertDialogNeutralClick(ObletecAlertDialogFragment dialog) {
			session.callback(((ByteBuffer[]) dialog.getObletecContext())[0], ((ByteBuffer[]) dialog.getObletecContext())[1], 2);
		}
	};

	/**
	 * One-element arrays used as out-parameters. internalSendText has getKeyboardConfiguration
	 * refill them before each key is encoded, so they mirror the terminal's modes at that moment.
	 */
	private boolean[] bksp_is_delete = {false};
	private boolean[] nethack_keypad = {false};
	private boolean[] app_keypad_keys = {false};
	private boolean[] no_applic_k = {false};
	private boolean[] vt52_mode = {false};
	private boolean[] rxvt_homeend = {false};
	private boolean[] app_cursor_keys = {false};
	private boolean[] no_applic_c = {false};
	private int[] funky_type = {0};

	/**
	 * isRightEdge records which half of the view a touch started in and picks rightTouchKeys or
	 * leftTouchKeys. Each list holds {keyCode, metaState} pairs indexed by drag direction: 0
	 * leftward, 1 rightward, 2 upward, 3 downward.
	 */
	private boolean isRightEdge = false;
	private List<int[]> rightTouchKeys, leftTouchKeys;

	private SSHConnectionItem connectionItem;
	private byte[] keyData;
	private String keyName;
	private boolean displayStatus;
	/**
	 * Self reference used by the inner runnables; close sets it to null.
	 */
	private SSHSessionView sessionView = this;
	private boolean boldColors;
	private boolean logEnabled;
	private int bufferedLines;
	private boolean selectionMode;
	private ProgressBar progressBar;

	public SSHSessionViewListener getListener() {
		return listener;
	}

	public void setListener(SSHSessionViewListener listener) {
		this.listener = listener;
	}

	/**
	 * Maps each gesture action to a {keyCode, metaState} pair, keeping the input order. Disabled
	 * or unknown actions become {0, 0}, which sendChar rejects, so those gestures send nothing.
	 * touchMoved reads indexes 0 to 3, so four actions are expected.
	 */
	List<int[]> keysForTouchActions(int[] actions) {
		List<int[]> result = new ArrayList<>(actions.length);

		for (int action : actions) {
			int[] key = null;
			switch (action) {
				case SSHPreferences.TouchGestureActionKeyDisabled:
					key = new int[]{0, 0};
					break;
				case SSHPreferences.TouchGestureActionKeyLeft:
					key = new int[]{KeyEvent.KEYCODE_DPAD_LEFT, 0};
					break;
				case SSHPreferences.TouchGestureActionKeyRight:
					key = new int[]{KeyEvent.KEYCODE_DPAD_RIGHT, 0};
					break;
				case SSHPreferences.TouchGestureActionKeyUp:
					key = new int[]{KeyEvent.KEYCODE_DPAD_UP, 0};
					break;
				case SSHPreferences.TouchGestureActionKeyDown:
					key = new int[]{KeyEvent.KEYCODE_DPAD_DOWN, 0};
					break;
				case SSHPreferences.TouchGestureActionKeyPageUp:
					key = new int[]{KeyEvent.KEYCODE_PAGE_UP, 0};
					break;
				case SSHPreferences.TouchGestureActionKeyPageDown:
					key = new int[]{KeyEvent.KEYCODE_PAGE_DOWN, 0};
					break;
				case SSHPreferences.TouchGestureActionKeyCtrlPageUp:
					key = new int[]{KeyEvent.KEYCODE_PAGE_UP, ObletecKeyEvent.META_CTRL_ON};
					break;
				case SSHPreferences.TouchGestureActionKeyCtrlPageDown:
					key = new int[]{KeyEvent.KEYCODE_PAGE_DOWN, ObletecKeyEvent.META_CTRL_ON};
					break;
				case SSHPreferences.TouchGestureActionKeyAltLeft:
					key = new int[]{KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.META_ALT_ON};
					break;
				case SSHPreferences.TouchGestureActionKeyAltRight:
					key = new int[]{KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.META_ALT_ON};
					break;
				case SSHPreferences.TouchGestureActionKeyAltUp:
					key = new int[]{KeyEvent.KEYCODE_DPAD_UP, KeyEvent.META_ALT_ON};
					break;
				case SSHPreferences.TouchGestureActionKeyAltDown:
					key = new int[]{KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.META_ALT_ON};
					break;
				case SSHPreferences.TouchGestureActionKeyCtrlLeft:
					key = new int[]{KeyEvent.KEYCODE_DPAD_LEFT, ObletecKeyEvent.META_CTRL_ON};
					break;
				case SSHPreferences.TouchGestureActionKeyCtrlRight:
					key = new int[]{KeyEvent.KEYCODE_DPAD_RIGHT, ObletecKeyEvent.META_CTRL_ON};
					break;
				case SSHPreferences.TouchGestureActionKeyCtrlUp:
					key = new int[]{KeyEvent.KEYCODE_DPAD_UP, ObletecKeyEvent.META_CTRL_ON};
					break;
				case SSHPreferences.TouchGestureActionKeyCtrlDown:
					key = new int[]{KeyEvent.KEYCODE_DPAD_DOWN, ObletecKeyEvent.META_CTRL_ON};
					break;
				default:
					break;
			}
			if (key == null) {
				key = new int[]{0, 0};
			}
			result.add(key);
		}

		return result;
	}

	public void setLeftSideTouchActions(int[] actions) {
		leftTouchKeys = keysForTouchActions(actions);
	}

	public void setRightSideTouchActions(int[] actions) {
		rightTouchKeys = keysForTouchActions(actions);
	}

	/**
	 * Returning true lets the soft keyboard attach to this view.
	 */
	@Override
	public boolean onCheckIsTextEditor() {
		return true;
	}

	/**
	 * Declares a TYPE_NULL editor and turns off the enter action and the full-screen extract UI.
	 * The returned connection supplies the placeholder editable.
	 */
	@Override
	public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
		BaseInputConnection fic = new InputConnectionAccomodatingLatinIMETypeNullIssues(this, false);
		outAttrs.inputType = EditorInfo.TYPE_NULL;
		outAttrs.imeOptions |= EditorInfo.IME_FLAG_NO_ENTER_ACTION | EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_ACTION_NONE;
		return fic;
	}

	/**
	 * Stores the connection settings, installs the default drag gestures, then builds the children
	 * in order: the terminal view first and the spinner after it, since FrameLayout draws later
	 * children on top. The native session is created last so that terminalView already exists when
	 * session callbacks reach it.
	 */
	public SSHSessionView(Context context, SSHSessionViewListener listener, SSHConnectionItem connectionItem, String keyName, byte[] keyData, float fontSize, boolean boldEnabled, int bufferedLines, boolean logEnabled, boolean boldColors, final int[] colors, boolean displayStatus, boolean selectionMode) {
		super(context);

		this.listener = listener;
		this.connectionItem = connectionItem;
		this.keyName = keyName;
		this.keyData = keyData;
		this.bufferedLines = bufferedLines;
		this.logEnabled = logEnabled;
		this.boldColors = boldColors;
		this.displayStatus = displayStatus;

		// left / right / up / down actions for each half of the screen
		setLeftSideTouchActions(new int[]{SSHPreferences.TouchGestureActionKeyLeft,
				SSHPreferences.TouchGestureActionKeyRight, SSHPreferences.TouchGestureActionKeyUp,
				SSHPreferences.TouchGestureActionKeyDown});
		setRightSideTouchActions(new int[]{SSHPreferences.TouchGestureActionKeyLeft,
				SSHPreferences.TouchGestureActionKeyRight, SSHPreferences.TouchGestureActionKeyCtrlPageDown,
				SSHPreferences.TouchGestureActionKeyCtrlPageUp});

		setBackgroundColor(Color.BLACK);
		setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		setFocusable(true);
		setFocusableInTouchMode(true);

		terminalView = new SSHTerminalView(getContext(), this, null, null, fontSize, connectionItem.getScreenWidth(), connectionItem.getScreenHeight(), boldEnabled);
		addView(terminalView);

		progressBar = new ProgressBar(getContext(), null, android.R.attr.progressBarStyleLarge);
		progressBar.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
		setProgressBarVisible(false);
		addView(progressBar);

		this.selectionMode = selectionMode;

		initializeSession(colors);
	}

	/**
	 * Creates the native session with this view as its callback target and loads the colour
	 * palette before any connect.
	 */
	private void initializeSession(final int[] colors) {
		session = new SSHNativeSession(this);
		session.paletteReset(colors);
	}

	/**
	 * Rejects an all-zero key, so an empty gesture slot produces no output. Returns whether
	 * internalSendText sent or handled anything.
	 */
	public boolean sendChar(int ch, int chm, int keyCode, int modifiers) {
		if ((ch != 0) || (chm != 0) || (modifiers != 0) || (keyCode != 0)) {
			return internalSendText(null, null, ch, chm, keyCode, modifiers);
		} else {
			return false;
		}
	}

	/**
	 * Sends a command one character at a time and appends a newline if it is missing. processChar
	 * turns each '\n' into '\r', which internalSendText sends as Enter; for example, "ls" becomes
	 * 'l', 's', '\r'. Nothing is sent while disconnected.
	 */
	public void executeCommand(String command) {
		if (!command.endsWith("\n")) {
			command += '\n';
		}
		for (int i = 0; i < command.length(); i++) {
			sendChar(command.charAt(i), 0, 0, 0);
		}
	}

	public void executeMacro(Object macroId, Dictionary<String, String> variables) {
		String macro = new String();
		for (String key : Collections.list(variables.keys())) {
			macro = macro.replaceAll(key, variables.get(key));
		}
		executeCommand(macro);
	}

	public void sendText(String text, int modifiers) {
		internalSendText(text, null, 0, 0, 0, modifiers);
	}

	/**
	 * The second form takes an already processed modText and skips processText for it.
	 */
	public void sendText(String text, String modText, int modifiers) {
		internalSendText(text, modText, 0, 0, 0, modifiers);
	}

	/**
	 * Encodes typed text. With Ctrl, each character whose upper-case form lies in '@'..'_' is
	 * replaced by that value minus 0x40, so "c" becomes 0x03. Line feeds then become carriage
	 * returns.
	 */
	public String processText(String text, int modifiers) {
		if ((modifiers & ObletecKeyEvent.META_CTRL_ON) != 0) {
			char[] new_text = text.toCharArray();

			String text2 = text.toUpperCase(Locale.getDefault());
			for (int i = 0; i < text2.length(); i++) {
				char val = text2.charAt(i);

				if (val >= '@' && val <= '_')
					new_text[i] = (char) (val - 0x40);
			}
			text = new String(new_text);
		}

		text = text.replace("\n", "\r");
		return text;
	}

	/**
	 * Single-character form of processText, which applies the newline change before the Ctrl
	 * mapping; for example, Ctrl with '[' gives 0x5B - 0x40 = 0x1B.
	 */
	public int processChar(int ch, int modifiers) {
		if (ch == '\n') {
			ch = '\r';
		}

		if ((modifiers & ObletecKeyEvent.META_CTRL_ON) != 0) {
			char val = Character.toUpperCase((char) ch);
			if (val >= '@' && val <= '_')
				ch = val - 0x40;
		}

		return ch;
	}

	/**
	 * Encodes one key or a run of text into a terminal sequence and sends it. ch_orig and text
	 * carry the unmodified input, mod_ch and modText the Ctrl/newline-processed form, and keyCode
	 * the Android key. Scroll shortcuts return early. Otherwise the special-character rules, then
	 * keypad, function, editing and cursor keys are tried in turn, writing from output[1] and
	 * advancing offt. If nothing was written, the plain characters are copied. Returns false when
	 * disconnected or when nothing results.
	 */
	public boolean internalSendText(String text, String modText, int ch_orig, int mod_ch, int keyCode, int modifiers) {
		if (!connected) return false;
		// output[0] is kept free for an optional ESC prefix (Alt)
		int start = 1, cnt, offt = start;

		// The processed forms are derived only when the caller did not supply them; each missing
		// character is then taken from the first character of its matching string.
		if (modText == null && text != null) modText = processText(text, modifiers);

		if (mod_ch == 0 && ch_orig != 0) mod_ch = processChar(ch_orig, modifiers);

		// cnt is the number of input characters. A lone key or character counts as 1, which the
		// single-key rules below require.
		if (TextUtils.isEmpty(text)) {
			cnt = 1;
		} else {
			cnt = text.length();
		}

		boolean handled = false;

		if (mod_ch == 0 && !TextUtils.isEmpty(modText)) mod_ch = modText.charAt(0);

		if (ch_orig == 0 && !TextUtils.isEmpty(text)) ch_orig = text.charAt(0);

		char output[] = new char[32];
		char coutput[] = new char[32]; boolean use_coutput = false;
		boolean special = false;

		// Refresh the mode flags from the session so each key uses the modes in force now, such as
		// application cursor keys switched on by the remote side.
		session.getKeyboardConfiguration(
				bksp_is_delete,
				nethack_keypad,
				app_keypad_keys,
				no_applic_k,
				vt52_mode,
				rxvt_homeend,
				app_cursor_keys,
				no_applic_c,
				funky_type
		);

		// Shift+PageUp/PageDown scroll the scrollback by half the screen (24 rows gives 12), and
		// Ctrl+PageUp/PageDown scroll by one line. Nothing is sent to the host for these.
		if (cnt == 1 && keyCode == KeyEvent.KEYCODE_PAGE_UP && (modifiers & KeyEvent.META_SHIFT_ON) != 0) {
			session.scrollBy(-terminalView.getTermRows() / 2);

			return true;
		} else if (cnt == 1 && keyCode == KeyEvent.KEYCODE_PAGE_UP && (ObletecKeyEvent.META_CTRL_ON & modifiers) != 0) {
			session.scrollBy(-1);

			return true;
		} else if (cnt == 1 && keyCode == KeyEvent.KEYCODE_PAGE_DOWN && (modifiers & KeyEvent.META_SHIFT_ON) != 0) {
			session.scrollBy(terminalView.getTermRows() / 2);

			return true;
		} else if (cnt == 1 && keyCode == KeyEvent.KEYCODE_PAGE_DOWN && (ObletecKeyEvent.META_CTRL_ON & modifiers) != 0) {
			session.scrollBy(1);

			return true;
		} else {
			// Each of these single-key rules writes one byte to output[1] and sets offt to 2. A
			// later rule may overwrite that byte, and any offt past start skips the plain-text
			// fallback.
			if ((modifiers & ObletecKeyEvent.META_CTRL_ON) != 0 && cnt == 1 && ch_orig == '`' && mod_ch == '`') { // Ctrl+`
				output[1] = 0x001c;
				offt = 2;
			}
			// Enter and the two delete rules write into coutput, which is sent with a different
			// flag combination on session.sendText than ordinary output.
			if (cnt == 1 && mod_ch == '\r') { // Enter
				coutput[1] = '\r';
				special = true; use_coutput = true;
				offt = 2;
			}
			if (cnt == 1 && (ObletecKeyEvent.META_CTRL_ON & modifiers) != 0 && (modifiers & KeyEvent.META_SHIFT_ON) != 0 && ch_orig == ' ') { // Ctrl+Shift+Space
				output[1] = 160;
				offt = 2;
			}
			if ((modifiers & ObletecKeyEvent.META_CTRL_ON) != 0 &&
					cnt == 1 &&
					(ch_orig == '2' || ch_orig == '@' || ch_orig == ' ') &&
					(mod_ch == ch_orig)) // Ctrl+@, Ctrl+2, Ctrl+Space
			{
				output[1] = 0;
				offt = 2;
			}
			// bksp_is_delete picks which of 127 and 8 the key sends, and Shift swaps the choice.
			// With the flag off, Delete gives 8 and Shift+Delete gives 127.
			if (ch_orig == 127 && (modifiers & KeyEvent.META_SHIFT_ON) == 0) { // Delete
				coutput[1] = bksp_is_delete[0] ? (char) 127 : (char) 8;
				special = true; use_coutput = true;
				offt = 2;
			}
			if (ch_orig == 127 && (modifiers & KeyEvent.META_SHIFT_ON) != 0) { // Shift+Delete
				coutput[1] = bksp_is_delete[0] ? (char) 8 : (char) 127;
				special = true; use_coutput = true;
				offt = 2;
			}
			// Character 25 with Shift but without Ctrl restarts at output[1] and sends ESC [ Z.
			if (ch_orig == 25 && (modifiers & KeyEvent.META_SHIFT_ON) != 0 && (modifiers & ObletecKeyEvent.META_CTRL_ON) == 0) {
				offt = 1;
				output[offt++] = 27;
				output[offt++] = '[';
				output[offt++] = 'Z';
			}
			//nethack_keypad
			if (nethack_keypad[0]) {
				char key = 0;

				// In nethack mode the numeric keypad digits become movement letters, upper-cased
				// with Shift, and handled skips the remaining key stages.
				switch (keyCode) {
					case KeyEvent.KEYCODE_NUMPAD_1:
						key = 'b';
						break;
					case KeyEvent.KEYCODE_NUMPAD_2:
						key = 'j';
						break;
					case KeyEvent.KEYCODE_NUMPAD_3:
						key = 'n';
						break;
					case KeyEvent.KEYCODE_NUMPAD_4:
						key = 'h';
						break;
					case KeyEvent.KEYCODE_NUMPAD_5:
						key = '.';
						break;
					case KeyEvent.KEYCODE_NUMPAD_6:
						key = 'l';
						break;
					case KeyEvent.KEYCODE_NUMPAD_7:
						key = 'y';
						break;
					case KeyEvent.KEYCODE_NUMPAD_8:
						key = 'k';
						break;
					case KeyEvent.KEYCODE_NUMPAD_9:
						key = 'u';
						break;
					default:
						break;
				}

				if (key != 0) {
					handled = true;
					offt = 2;

					if ((modifiers & KeyEvent.META_SHIFT_ON) != 0) {
						output[1] = Character.toUpperCase(key);
					} else {
						output[1] = key;
					}
				}
			}
			// In application keypad mode, unless no_applic_k suppresses it, keypad keys send ESC O
			// plus a letter. In VT52 mode they send ESC plus the letter for P..S and ESC ? plus
			// the letter otherwise. For example, keypad 5 sends ESC O u.
			if (!handled && (app_keypad_keys[0] && !no_applic_k[0])) {
				char xkey = 0;

				switch (keyCode) {
					case 3:
						xkey = 'M';
						break;
					case KeyEvent.KEYCODE_NUM_LOCK:
						xkey = 'P';
						break;
					case KeyEvent.KEYCODE_NUMPAD_0:
						xkey = 'p';
						break;
					case KeyEvent.KEYCODE_NUMPAD_1:
						xkey = 'q';
						break;
					case KeyEvent.KEYCODE_NUMPAD_2:
						xkey = 'r';
						break;
					case KeyEvent.KEYCODE_NUMPAD_3:
						xkey = 's';
						break;
					case KeyEvent.KEYCODE_NUMPAD_4:
						xkey = 't';
						break;
					case KeyEvent.KEYCODE_NUMPAD_5:
						xkey = 'u';
						break;
					case KeyEvent.KEYCODE_NUMPAD_6:
						xkey = 'v';
						break;
					case KeyEvent.KEYCODE_NUMPAD_7:
						xkey = 'w';
						break;
					case KeyEvent.KEYCODE_NUMPAD_8:
						xkey = 'x';
						break;
					case KeyEvent.KEYCODE_NUMPAD_9:
						xkey = 'y';
						break;
					case KeyEvent.KEYCODE_NUMPAD_DIVIDE:
						xkey = 'R';
						break;
					case KeyEvent.KEYCODE_NUMPAD_MULTIPLY:
						xkey = 'S';
						break;
					case KeyEvent.KEYCODE_NUMPAD_DOT:
						xkey = 'n';
						break;
					case KeyEvent.KEYCODE_NUMPAD_EQUALS:
						xkey = 'Q';
						break;
					default:
						break;
				}

				if (xkey != 0) {
					if (vt52_mode[0]) {
						if (xkey >= 'P' && xkey <= 'S') {
							output[offt++] = 27;
							output[offt++] = xkey;
						} else {
							output[offt++] = 27;
							output[offt++] = '?';
							output[offt++] = xkey;
						}
					} else {
						output[offt++] = 27;
						output[offt++] = 'O';
						output[offt++] = xkey;
					}

					handled = true;
				}
			}
			if (!handled) { // mapped keys (F1..F20, Home, End etc.)
				int code = 0;

				// Function keys get a code for the tilde form ESC [ code ~ used below. Unshifted
				// F1..F10 map to 11..21 skipping 16, so F6 is 17. Shift on F1..F10 gives the code
				// of F11..F20, so Shift+F1 gives 23, the same as F11.
				if (keyCode == ObletecKeyEvent.KEYCODE_F1) {
					if ((modifiers & KeyEvent.META_SHIFT_ON) != 0)
						code = 23;
					else
						code = 11;
				} else if (keyCode == ObletecKeyEvent.KEYCODE_F2) {
					if ((modifiers & KeyEvent.META_SHIFT_ON) != 0)
						code = 24;
					else
						code = 12;
				} else if (keyCode == ObletecKeyEvent.KEYCODE_F3) {
					if ((modifiers & KeyEvent.META_SHIFT_ON) != 0)
						code = 25;
					else
						code = 13;
				} else if (keyCode == ObletecKeyEvent.KEYCODE_F4) {
					if ((modifiers & KeyEvent.META_SHIFT_ON) != 0)
						code = 26;
					else
						code = 14;
				} else if (keyCode == ObletecKeyEvent.KEYCODE_F5) {
					if ((modifiers & KeyEvent.META_SHIFT_ON) != 0)
						code = 28;
					else
						code = 15;
				} else if (keyCode == ObletecKeyEvent.KEYCODE_F6) {
					if ((modifiers & KeyEvent.META_SHIFT_ON) != 0)
						code = 29;
					else
						code = 17;
				} else if (keyCode == ObletecKeyEvent.KEYCODE_F7) {
					if ((modifiers & KeyEvent.META_SHIFT_ON) != 0)
						code = 31;
					else
						code = 18;
				} else if (keyCode == ObletecKeyEvent.KEYCODE_F8) {
					if ((modifiers & KeyEvent.META_SHIFT_ON) != 0)
						code = 32;
					else
						code = 19;
				} else if (keyCode == ObletecKeyEvent.KEYCODE_F9) {
					if ((modifiers & KeyEvent.META_SHIFT_ON) != 0)
						code = 33;
					else
						code = 20;
				} else if (keyCode == ObletecKeyEvent.KEYCODE_F10) {
					if ((modifiers & KeyEvent.META_SHIFT_ON) != 0)
						code = 34;
					else
						code = 21;
				} else if (keyCode == ObletecKeyEvent.KEYCODE_F11) {
					code = 23;
				} else if (keyCode == ObletecKeyEvent.KEYCODE_F12) {
					code = 24;
				} else if (keyCode == ObletecKeyEvent.KEYCODE_F13) {
					code = 25;
				} else if (keyCode == ObletecKeyEvent.KEYCODE_F14) {
					code = 26;
				} else if (keyCode == ObletecKeyEvent.KEYCODE_F15) {
					code = 27;
				} else if (keyCode == ObletecKeyEvent.KEYCODE_F16) {
					code = 28;
				} else if (keyCode == ObletecKeyEvent.KEYCODE_F17) {
					code = 29;
				} else if (keyCode == ObletecKeyEvent.KEYCODE_F18) {
					code = 30;
				} else if (keyCode == ObletecKeyEvent.KEYCODE_F19) {
					code = 31;
				} else if (keyCode == ObletecKeyEvent.KEYCODE_F20) {
					code = 32;
				}
				// Without Ctrl the editing keys get codes 1..6. With Ctrl they get no code and
				// none of the later rules match them.
				if ((ObletecKeyEvent.META_CTRL_ON & modifiers) == 0) {
					switch (keyCode) {
						case KeyEvent.KEYCODE_PAGE_UP:
							code = 5;
							break;
						case KeyEvent.KEYCODE_PAGE_DOWN:
							code = 6;
							break;
						case KeyEvent.KEYCODE_INSERT:
							code = 2;
							break;
						default:
							if (keyCode == ObletecKeyEvent.KEYCODE_MOVE_HOME)
								code = 1;
							else if (keyCode == ObletecKeyEvent.KEYCODE_FORWARD_DEL)
								code = 3;
							else if (keyCode == ObletecKeyEvent.KEYCODE_MOVE_END)
								code = 4;
							break;
					}
				}
				// The VT400 type renumbers the editing-key codes through a lookup indexed by code.
				// Code 0 stays 0, and the code <= 6 bound keeps the index inside the seven-entry
				// table.
				if (funky_type[0] == SSHNativeSession.FUNKY_VT400 && code <= 6) {
					code = "\0\2\1\4\5\3\6".toCharArray()[code];
				}

				// VT52 mode sends ESC plus the character at index code of the string, so code 1
				// gives ESC H.
				if (vt52_mode[0] && code > 0 && code <= 6) {
					output[offt++] = 27;
					output[offt++] = " HLMEIG".toCharArray()[code];

					handled = true;
				}

				// SCO function keys: the F-key position is raised by 12 for Shift and by 24 for
				// Ctrl, then picks a letter from fmap. For example, Shift+F2 has code 24, index 1
				// + 12 = 13, and sends ESC [ Z.
				if (!handled && funky_type[0] == SSHNativeSession.FUNKY_SCO && code >= 11 && code <= 34) {
					char[] fmap = "MNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz@[\\]^_`{".toCharArray();

					int index = 0;

					if (keyCode == ObletecKeyEvent.KEYCODE_F1)
						index = 0;
					else if (keyCode == ObletecKeyEvent.KEYCODE_F2)
						index = 1;
					else if (keyCode == ObletecKeyEvent.KEYCODE_F3)
						index = 2;
					else if (keyCode == ObletecKeyEvent.KEYCODE_F4)
						index = 3;
					else if (keyCode == ObletecKeyEvent.KEYCODE_F5)
						index = 4;
					else if (keyCode == ObletecKeyEvent.KEYCODE_F6)
						index = 5;
					else if (keyCode == ObletecKeyEvent.KEYCODE_F7)
						index = 6;
					else if (keyCode == ObletecKeyEvent.KEYCODE_F8)
						index = 7;
					else if (keyCode == ObletecKeyEvent.KEYCODE_F9)
						index = 8;
					else if (keyCode == ObletecKeyEvent.KEYCODE_F10)
						index = 9;
					else if (keyCode == ObletecKeyEvent.KEYCODE_F11)
						index = 10;
					else if (keyCode == ObletecKeyEvent.KEYCODE_F12)
						index = 11;
					else if (keyCode == ObletecKeyEvent.KEYCODE_F13)
						index = 12;
					else if (keyCode == ObletecKeyEvent.KEYCODE_F14)
						index = 13;
					else if (keyCode == ObletecKeyEvent.KEYCODE_F15)
						index = 14;
					else if (keyCode == ObletecKeyEvent.KEYCODE_F16)
						index = 15;
					else if (keyCode == ObletecKeyEvent.KEYCODE_F17)
						index = 16;
					else if (keyCode == ObletecKeyEvent.KEYCODE_F18)
						index = 17;
					else if (keyCode == ObletecKeyEvent.KEYCODE_F19)
						index = 18;
					else if (keyCode == ObletecKeyEvent.KEYCODE_F20)
						index = 19;
					else if (keyCode == ObletecKeyEvent.KEYCODE_F21)
						index = 20;
					else if (keyCode == ObletecKeyEvent.KEYCODE_F22)
						index = 21;
					else if (keyCode == ObletecKeyEvent.KEYCODE_F23)
						index = 22;
					else if (keyCode == ObletecKeyEvent.KEYCODE_F24)
						index = 23;
					else if (keyCode == ObletecKeyEvent.KEYCODE_F25)
						index = 24;
					else if (keyCode == ObletecKeyEvent.KEYCODE_F26)
						index = 25;
					else if (keyCode == ObletecKeyEvent.KEYCODE_F27)
						index = 26;
					else if (keyCode == ObletecKeyEvent.KEYCODE_F28)
						index = 27;
					else if (keyCode == ObletecKeyEvent.KEYCODE_F29)
						index = 28;
					else if (keyCode == ObletecKeyEvent.KEYCODE_F30)
						index = 29;
					else if (keyCode == ObletecKeyEvent.KEYCODE_F31)
						index = 30;
					else if (keyCode == ObletecKeyEvent.KEYCODE_F32)
						index = 31;
					else if (keyCode == ObletecKeyEvent.KEYCODE_F33)
						index = 32;
					else if (keyCode == ObletecKeyEvent.KEYCODE_F34)
						index = 33;
					else if (keyCode == ObletecKeyEvent.KEYCODE_F35)
						index = 34;
					// Shift & Control
					if ((modifiers & KeyEvent.META_SHIFT_ON) != 0)
						index += 12;
					if ((ObletecKeyEvent.META_CTRL_ON & modifiers) != 0)
						index += 2 * 12;

					output[offt++] = 27;
					output[offt++] = '[';
					output[offt++] = fmap[index];

					handled = true;
				}

				// SCO editing keys use fmap[code - 1]. Code 3 sends a single 127 instead of a
				// letter.
				if (!handled && funky_type[0] == SSHNativeSession.FUNKY_SCO && code >= 1 && code <= 6) {
					char[] fmap = "HL.FIG".toCharArray();

					if (code == 3) {
						output[1] = 127;
						offt = 2;
					} else {
						output[offt++] = 27;
						output[offt++] = '[';
						output[offt++] = fmap[code - 1];
					}
					handled = true;
				}

				// VT100+ or VT52: the F1..F12 codes map to letters from P onward after the gaps at
				// 16 and 22 are removed. F6 (code 17) has gap 1 and gives P + 5 = U, sent as ESC O
				// U, or as ESC U in VT52 mode.
				if (!handled && (vt52_mode[0] || funky_type[0] == SSHNativeSession.FUNKY_VT100P) && code >= 11 && code <= 24) {
					int gap = 0;

					if (code > 15) gap += 1;
					if (code > 21) gap += 1;

					if (vt52_mode[0]) {
						output[offt++] = 27;
						output[offt++] = (char) ('P' + code - 11 - gap);
					} else {
						output[offt++] = 27;
						output[offt++] = 'O';
						output[offt++] = (char) ('P' + code - 11 - gap);
					}

					handled = true;
				}

				// Linux type: F1..F5 (codes 11..15) send ESC [ [ followed by A..E.
				if (!handled && funky_type[0] == SSHNativeSession.FUNKY_LINUX && code >= 11 && code <= 15) {
					output[offt++] = 27;
					output[offt++] = '[';
					output[offt++] = '[';
					output[offt++] = (char) ('A' + code - 11);

					handled = true;
				}

				// Xterm type: F1..F4 send ESC O P..S, or ESC P..S in VT52 mode.
				if (!handled && funky_type[0] == SSHNativeSession.FUNKY_XTERM && code >= 11 && code <= 14) {
					if (vt52_mode[0]) {
						output[offt++] = 27;
						output[offt++] = (char) ('P' + code - 11);
					} else {
						output[offt++] = 27;
						output[offt++] = 'O';
						output[offt++] = (char) ('P' + code - 11);
					}

					handled = true;
				}

				// With rxvt home/end, Home sends ESC [ H and End sends ESC O w instead of the
				// tilde form.
				if (!handled && rxvt_homeend[0] && (code == 1 || code == 4)) {
					if (code == 1) {
						output[offt++] = 27;
						output[offt++] = '[';
						output[offt++] = 'H';
					} else {
						output[offt++] = 27;
						output[offt++] = 'O';
						output[offt++] = 'w';
					}

					handled = true;
				}

				// Any remaining code uses the tilde form: PageUp (code 5) sends ESC [ 5 ~ and F5
				// (code 15) sends ESC [ 15 ~.
				if (!handled && code != 0) {
					String p = String.format(Locale.US, "\033[%d~", code);
					char[] buf = p.toCharArray();

					for (int i = 0; i < buf.length; i++) {
						output[offt++] = buf[i];
					}

					handled = true;
				}
			}

			// For the listed types PF1..PF4 send ESC O P..S, or ESC P..S in VT52 mode.
			if (!handled) {
				String p = null;

				int code = 0;

				// PF1..PF4 map only for the VT400, Linux and tilde function-key types.
				if (funky_type[0] == SSHNativeSession.FUNKY_VT400 || funky_type[0] == SSHNativeSession.FUNKY_LINUX
						|| funky_type[0] == SSHNativeSession.FUNKY_TILDE) {
					if (keyCode == ObletecKeyEvent.KEYCODE_PF1)
						code = 'P';
					else if (keyCode == ObletecKeyEvent.KEYCODE_PF2)
						code = 'Q';
					else if (keyCode == ObletecKeyEvent.KEYCODE_PF3)
						code = 'R';
					else if (keyCode == ObletecKeyEvent.KEYCODE_PF4)
						code = 'S';
				}

				if (vt52_mode[0] && code != 0) {
					if (code >= 'P' && code <= 'S')
						p = String.format("\033%c", code);
					else
						p = String.format("\033?%c", code);
				}
				if (!vt52_mode[0] && code != 0) {
					p = String.format("\033O%c", code);
				}
				if (p != null) {
					char[] buf = p.toCharArray();

					for (int i = 0; i < buf.length; i++) {
						output[offt++] = buf[i];
					}

					handled = true;
				}
			}
			// Cursor
			if (!handled) {
				// Arrow keys: VT52 mode sends ESC plus A..D. Otherwise application cursor mode
				// (unless no_applic_c) picks ESC O over ESC [, and Ctrl inverts that choice, so in
				// normal mode Up sends ESC [ A and Ctrl+Up sends ESC O A.
				char code = 0;

				switch (keyCode) {
					case KeyEvent.KEYCODE_DPAD_UP:
						code = 'A';
						break;
					case KeyEvent.KEYCODE_DPAD_DOWN:
						code = 'B';
						break;
					case KeyEvent.KEYCODE_DPAD_LEFT:
						code = 'D';
						break;
					case KeyEvent.KEYCODE_DPAD_RIGHT:
						code = 'C';
						break;
					default:
						break;
				}

				if (code != 0) {
					boolean doapp, fl;

					String p = "";

					if (vt52_mode[0]) {
						p += String.format("\033%c", code);
					} else {
						doapp = (app_cursor_keys[0] && !no_applic_c[0]);

						fl = ((ObletecKeyEvent.META_CTRL_ON & modifiers) != 0);
						if (fl) doapp = !(doapp);

						if (doapp) {
							p += String.format("\033O%c", code);
						} else {
							p += String.format("\033[%c", code);
						}

					}

					char[] buf = p.toCharArray();

					for (int i = 0; i < buf.length; i++) {
						output[offt++] = buf[i];
					}
				}
			}

			// Fallback when no rule wrote output: copy modText, clamped to 31 characters because
			// output has 32 slots and slot 0 is kept for ESC. A 40-character text sends only its
			// first 31.
			if (offt == start) {
				final int MAX_CNT = output.length - start;
				cnt = cnt > MAX_CNT ? MAX_CNT : cnt;

				if (!TextUtils.isEmpty(modText)) {
					for (int i = 0; i < cnt; i++) {
						output[i + start] = modText.charAt(i);
					}
				} else if (cnt > 0) {
					// For a single character the processed mod_ch is preferred. With Alt and an
					// unmodified ch_orig present, ch_orig is sent instead, so Alt+x becomes ESC x.
					// With neither character, cnt drops to 0 and the call returns false below.
					if (mod_ch > 0 && (ch_orig == 0 || (modifiers & KeyEvent.META_ALT_ON) == 0)) {
						output[start] = (char) mod_ch;
					} else if (ch_orig > 0) {
						output[start] = (char) ch_orig;
					} else {
						cnt = 0;
					}
				}

				offt = start + cnt;
			}

			// Nothing to send, for example a key with no mapping and no character.
			if (start >= offt) return false;

			// Alt sends an ESC prefix
			if ((modifiers & KeyEvent.META_ALT_ON) != 0) {
				start = 0; output[0] = (char) 27;
			}

			// The length passed is offt - start, so after the Alt step the ESC in slot 0 is
			// counted. coutput carries the Enter and delete bytes from the rules above.
			if (use_coutput) {
				assert special;
				assert offt < coutput.length;

				session.sendText(coutput, start, offt - start, false, true, true);
			} else {
				session.sendText(output, start, offt - start, true, false, true);
			}

			return true;
		}
	}

	private void setProgressBarVisible(boolean visible) {
		progressBar.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
	}

	/**
	 * Shows the spinner unless already connected and queues connect on the view's handler, after
	 * delay milliseconds when delay is positive. Errors are reported through mConnectionRunnable,
	 * not thrown to the caller.
	 */
	public void connectAsync(long delay) {
		if (!this.connected)
			setProgressBarVisible(true);

		if (delay > 0) {
			mConnectionHandler.postDelayed(mConnectionRunnable, delay);
		} else {
			mConnectionHandler.post(mConnectionRunnable);
		}
	}

	/**
	 * Queues disconnect on the same handler, so it runs after any connect already posted with no
	 * delay.
	 */
	public void disconnectAsync() {
		mConnectionHandler.post(mDisconnectionRunnable);
	}

	/**
	 * Connects synchronously and returns true on success or if already connected. On failure it
	 * disconnects and throws ConnectException with the native error text, or with "Connection
	 * error" when there is none. Host, port and error results come back through one-element arrays
	 * filled by session.connect.
	 */
	public boolean connect() throws ConnectException {
		if (this.connected) return true;

		// Resets any half-open native state and clears busyFired, so only a busy signal from this
		// attempt counts.
		disconnect();
		setProgressBarVisible(true);
		busyFired = false;

		String[] lhost = new String[1];
		String[] rhost = new String[1];
		String[] error = new String[1];
		String[] realhost = new String[1];

		int[] lport = new int[1];
		int[] rport = new int[1];

		// A port of zero or less selects the protocol's default port.
		int port = connectionItem.getPort();
		if (port <= 0)
			port = SSHConnectionItem.getDefaultPort(connectionItem.getProtocol());

		List<String> portFwd = new ArrayList<>();

		// Each forwarding adds a key and a value in order. Dynamic gives key L[host:]port with
		// value D; local or remote with a remote host gives L or R plus [host:]port with value
		// host:port. For example, local port 8080 to db:5432 without a local host gives "L8080"
		// and "db:5432". Non-dynamic entries without a remote host are dropped.
		for (SSHConnectionItem.SSHPortForwardingItem item : connectionItem.getPortForwardings()) {
			String key = null, val = null;

			if (item.getType() == SSHConnectionItem.PortForwardingType.Dynamic) {
				if (!TextUtils.isEmpty(item.getLocalHost())) {
					key = String.format(Locale.US, "L%s:%d", item.getLocalHost(), item.getLocalPort());
				} else {
					key = String.format(Locale.US, "L%d", item.getLocalPort());
				}

				val = "D";
			} else if (!TextUtils.isEmpty(item.getRemoteHost())) {
				if (!TextUtils.isEmpty(item.getLocalHost())) {
					key = String.format(Locale.US, "%s%s:%d", (item.getType() == SSHConnectionItem.PortForwardingType.Remote ? "R" : "L"), item.getLocalHost(), item.getLocalPort());
					val = String.format(Locale.US, "%s:%d", item.getRemoteHost(), item.getRemotePort());
				} else {
					key = String.format(Locale.US, "%s%d", (item.getType() == SSHConnectionItem.PortForwardingType.Remote ? "R" : "L"), item.getLocalPort());
					val = String.format(Locale.US, "%s:%d", item.getRemoteHost(), item.getRemotePort());
				}
			}

			// Accept-all appends a tab and 1 to the key, for example "L8080\t1".
			if (key != null) {
				if (item.isAcceptAll()) {
					key += "\t1";
				}

				portFwd.add(key);
				portFwd.add(val);
			}
		}

		// session.connect fills realhost, lhost, lport, rhost, rport and error, and its boolean
		// result becomes the connected flag.
		connected = session.connect(connectionItem.getProtocol().getValue(),
				connectionItem.getHost(), port, connectionItem.getUsername(), connectionItem.getPassword(),
				keyName, keyData, connectionItem.isKeyForwarding(), portFwd.toArray(new String[portFwd.size()]),
				bufferedLines, logEnabled, boldColors, connectionItem.isNoShell(),
				connectionItem.getAddressType(),
				connectionItem.getKeySequenceBackpace(),
				connectionItem.getKeySequenceHomeEnd(),
				connectionItem.getKeySequenceFunction(),
				false, connectionItem.getTerminalType(), connectionItem.getCharSet(),
				realhost, lhost, lport, rhost, rport, error);

		if (!connected) {
			disconnect();

			if (TextUtils.isEmpty(error[0])) {
				throw new ConnectException("Connection error");
			} else {
				throw new ConnectException(error[0]);
			}
		}

		// The title becomes user@host from the resolved host name, or the bare host when there is
		// no user. If no resolved name comes back, the previous title stays.
		if (!TextUtils.isEmpty(realhost[0])
				) {
			if (!TextUtils.isEmpty(connectionItem.getUsername())
					) {
				title = String.format("%s@%s", connectionItem.getUsername(), realhost[0]);
			} else {
				title = realhost[0];
			}
		}

		localHost = lhost[0];
		localPort = lport[0];
		remoteHost = rhost[0];
		remotePort = rport[0];

		if (listener != null) {
			listener.sessionViewConnected(this, connected);
		}

		// resizeTerminal runs after connected is true, when terminalSessionActive answers true.
		terminalView.resizeTerminal();

		// If the session signalled busy during connect, the spinner stays under
		// sshSessionSetBusy's control.
		if (!busyFired)
			setProgressBarVisible(false);

		return true;
	}

	/**
	 * Clears the connection details. Only on a change from connected to disconnected does it
	 * notify the listener and resize the terminal, so repeated calls report once. The spinner is
	 * hidden in every case.
	 */
	public void internalDisconnect() {
		title = null;
		serverVersion = null;
		clientVersion = null;
		localHost = null; localPort = 0;
		remoteHost = null; remotePort = 0;

		if (connected) {
			connected = false;

			if (listener != null) {
				listener.sessionViewConnected(this, connected);
			}

			terminalView.resizeTerminal();
		}

		setProgressBarVisible(false);
	}

	/**
	 * Stops the native session if there is one, then resets local state. connect calls it before
	 * each attempt and after a failed one.
	 */
	public void disconnect() {
		if (session != null) {
			session.disconnect();
		}

		internalDisconnect();
	}

	public void deselectText() {
		session.deselect();
		setSelectedText(null);
	}

	public void releaseTapTimer() {
		mTouchHandler.removeCallbacks(mDoubleTouchRunnable);
	}

	/**
	 * sshSessionGetClipboard caps what it returns at 255 characters, so longer text is put on the
	 * clipboard one piece at a time, each followed by doPaste, and the full text is restored
	 * afterwards. For example, 600 characters paste as 255, 255 and 90.
	 */
	public void pasteText() {
		if (isConnected()) {
			ClipboardManager clipboard = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
			if (clipboard.hasText()) {
				CharSequence text = clipboard.getText();

				// Long text is pasted in chunks of 255 characters through the clipboard
				if (text.length() > 255) {
					for (int chunk = 0; chunk < text.length(); chunk += 255) {
						CharSequence subSequence = text.subSequence(chunk, Math.min(text.length() - chunk, 255) + chunk);

						clipboard.setText(subSequence);
						session.doPaste();
					}
					clipboard.setText(text);
				} else {
					session.doPaste();
				}

			}
		}
	}

	public void copyAllText() {
		session.copyAll();
	}

	/**
	 * Copies the text captured by the last selection release, not the live terminal selection.
	 */
	public void copySelectedText() {
		if (hasSelectedText()) {
			ClipboardManager clipboard = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);

			clipboard.setText(selectedText);
		}
	}

	public boolean hasSelectedText() {
		return !TextUtils.isEmpty(selectedText);
	}

	public boolean hasTextToPaste() {
		ClipboardManager clipboard = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);

		return clipboard.hasText();
	}

	void setSelectedText(String text) {
		selectedText = text;
	}

	/**
	 * Title shown to the user: the session title if there is one, else user@host or the host,
	 * always followed by telnet or ssh in brackets, as in "root@server (ssh)".
	 */
	public String getTitle() {
		final String protocol = (connectionItem.getProtocol() == SSHConnectionItem.NetworkProtocol.Telnet) ? "telnet" : "ssh";
		return !TextUtils.isEmpty(title) ?
				String.format("%s (%s)", title, protocol) :
				!TextUtils.isEmpty(connectionItem.getUsername()) ?
						String.format("%s@%s (%s)", connectionItem.getUsername(), connectionItem.getHost(), protocol) :
						String.format("%s (%s)", connectionItem.getHost(), protocol);
	}

	public boolean getSelectionMode() {
		return selectionMode;
	}

	public void setSelectionMode(boolean selectionMode) {
		this.selectionMode = selectionMode;
	}

	/**
	 * Ends the session locally only while connected and only for a non-negative exit code.
	 */
	@Override
	public void sshSessionNotifyRemoteExit(SSHNativeSession session, int code) {
		if (connected && code >= 0) {
			internalDisconnect();
		}
	}

	@Override
	public void sshSessionSetColour(SSHNativeSession session, int n, int r, int g, int b) {
		terminalView.setColour(n, r, g, b);
	}

	@Override
	public void sshSessionDoText(SSHNativeSession session, String text, int x, int y, boolean bold, int nfg, int nbg, int widefactor, int len, boolean redraw) {
		terminalView.doText(text, x, y, bold, nfg, nbg, widefactor, len, redraw);
	}

	@Override
	public void sshSessionSetTitle(SSHNativeSession session, String title) {
		this.title = title;
		if (listener != null) {
			listener.sessionViewTitleChanged(this, this.title);
		}
	}

	/**
	 * Gives the native session the clipboard text with line feeds turned into carriage returns and
	 * cut to 255 characters. An empty clipboard yields an empty string.
	 */
	@Override
	public String sshSessionGetClipboard(SSHNativeSession session) {
		ClipboardManager clipboard = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
		String result;

		if (clipboard.hasText()) {
			String text = clipboard.getText().toString();
			text = processText(text, 0);

			result = text.length() > 255 ? text.substring(0, 255) : text;
		} else {
			result = "";
		}

		return result;
	}

	/**
	 * During a selection release the text is kept in selectedText; otherwise it goes to the system
	 * clipboard.
	 */
	@Override
	public void sshSessionSetClipboard(SSHNativeSession session, String text) {
		if (clipToSelection) {
			setSelectedText(text);
		} else {
			ClipboardManager clipboard = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
			clipboard.setText(text);
		}
	}

	@Override
	public void sshSessionRequestPaste(SSHNativeSession session) {
		this.pasteText();
	}

	/**
	 * Forwards status text only when status display is on and a listener is set.
	 */
	public void displayStatus(String text) {
		if (this.displayStatus && listener != null) {
			listener.sessionViewDisplayStatus(this, text);
		}
	}

	@Override
	public void sshSessionLogEvent(SSHNativeSession session, String text) {
		Log.i(LOG_TAG, String.format("[session] %s", text));

		displayStatus(text);
	}

	/**
	 * Records that the session reported its own busy state, which connect then leaves in charge of
	 * the spinner.
	 */
	@Override
	public void sshSessionSetBusy(SSHNativeSession session, boolean isBusy) {
		busyFired = true;
		setProgressBarVisible(isBusy);
	}

	@Override
	public void sshSessionAskAppendLog(SSHNativeSession session, String path, ByteBuffer callback, ByteBuffer context) {
	}

	@Override
	public void sshSessionAskAlg(SSHNativeSession session, String msg, ByteBuffer callback, ByteBuffer context) {
	}

	/**
	 * Asks the user through the listener. The answer comes back through callbackDialogListener,
	 * with the callback and context buffers as the dialog context. Without a listener the message
	 * is shown as a notification.
	 */
	@Override
	public void sshSessionAskVerifyHost(SSHNativeSession session, String msg, ByteBuffer callback, ByteBuffer context) {
		if (listener != null) {
			listener.sessionViewAlert(this, getTitle(), msg, "Yes, Once", "Cancel", "Yes, Permanently", new ByteBuffer[]{callback, context}, callbackDialogListener);
		} else {
			SSHApplication.notification(msg);
		}
	}

	@Override
	public void sshSessionConnectionFatal(SSHNativeSession session, String message) {
		if (listener != null) {
			listener.sessionViewError(this, getTitle(), message);
		} else {
			SSHApplication.notification(message);
		}
	}

	@Override
	public void sshSessionSetServerVersion(SSHNativeSession session, String ver) {
		this.serverVersion = ver;
	}

	@Override
	public void sshSessionSetClientVersion(SSHNativeSession session, String ver) {
		this.clientVersion = ver;
	}

	/**
	 * Runs the autorun script through executeCommand on the command handler rather than inside
	 * this callback, and asks the listener to open the autorun URL.
	 */
	@Override
	public void sshSessionSessionInitialized(SSHNativeSession session) {
		if (!TextUtils.isEmpty(connectionItem.getAutorunScript()
		)) {
			Log.i(LOG_TAG, "Execute autorun script");

			mCommandHandler.post(new Runnable() {
				@Override
				public void run() {
					executeCommand(connectionItem.getAutorunScript());
				}
			});
		}

		if (!TextUtils.isEmpty(connectionItem.getAutorunURL()
		)) {
			Log.i(LOG_TAG, "Open autorun URL");

			if (listener != null) {
				listener.sessionViewOpenURL(this, connectionItem.getAutorunURL());
			}
		}
	}

	@Override
	public boolean terminalSessionActive(SSHTerminalView view) {
		return (session != null && connected);
	}

	@Override
	public void terminalScreenResized(SSHTerminalView view, int width, int height) {
		this.session.resize(width, height);
	}

	/**
	 * Releases the native session and the screen cache. Other session calls on this view are not
	 * valid afterwards, and a connect still queued by connectAsync is dropped.
	 */
	@Override
	public void close() {
		mConnectionHandler.removeCallbacks(mConnectionRunnable);
		if (session != null) {
			session.release();
			session = null;
		}
		if (this.terminalView != null) {
			this.terminalView.releaseScreenCache();
		}

		this.sessionView = null;
	}

	/**
	 * Map support: the view exposes one read-only entry, title, which getTitle computes on each
	 * read. put, putAll, remove and clear change nothing.
	 */
	public Collection<String> mapKeys() {
		return mapKeys;
	}

	/**
	 * Any String key other than title gives an empty string.
	 */
	public String mapValueForKey(String key) {
		return key.equals(KEY_TITLE) ? getTitle() : "";
	}

	@Override
	public void clear() {

	}

	@Override
	public boolean containsKey(Object key) {
		return mapKeys().contains(key);
	}

	@Override
	public boolean containsValue(Object value) {
		return false;
	}

	@Override
	public Set<Entry<String, Object>> entrySet() {
		Set<Entry<String, Object>> result = new HashSet<>();
		for (String key : mapKeys()) {
			result.add(new AbstractMap.SimpleEntry<String, Object>(key, mapValueForKey(key)));
		}
		return result;
	}

	@Override
	public Object get(Object key) {
		return mapValueForKey((String) key);
	}

	@Override
	public boolean isEmpty() {
		return mapKeys().isEmpty();
	}

	@Override
	public Set<String> keySet() {
		return new HashSet<>(mapKeys());
	}

	@Override
	public Object put(String key, Object value) {
		return null;
	}

	@Override
	public void putAll(Map<? extends String, ? extends Object> map) {

	}

	@Override
	public Object remove(Object key) {
		return null;
	}

	@Override
	public int size() {
		return mapKeys().size();
	}

	@Override
	public Collection<Object> values() {
		Collection<Object> result = new ArrayList<>();
		for (String key : mapKeys()) {
			result.add(mapValueForKey(key));
		}
		return result;
	}

	/**
	 * Window in milliseconds for a second tap to count as a double tap. It is also the delay
	 * before a lone tap is reported.
	 */
	private static final long kDoubleTapTime = 200;
	private final Handler mTouchHandler = new Handler();
	/**
	 * Reports a single tap once the double-tap window passes without a second touch, then clears
	 * the tap flags.
	 */
	private final Runnable mDoubleTouchRunnable = new Runnable() {
		@Override
		public void run() {
			listener.sessionViewTap(sessionView, touchStartPoint.x, touchStartPoint.y, isTwiceTap);
			releaseTapTimer();
			isTap = false;
			isTwiceTap = false;
		}
	};

	/**
	 * touchStartPoint is where the gesture began, and lastMovePoint moves by whole character cells
	 * during drags. isTap stays true until the finger moves more than one density unit or the tap
	 * is reported. isTwiceTap marks a two-finger gesture, and lastTapTime is when the last tap
	 * ended.
	 */
	private final PointF touchStartPoint = new PointF();
	private final PointF lastMovePoint = new PointF();
	private boolean isTap = false, isDoubleTap = false, isTwiceTap = false;
	private long lastTapTime = 0;

	public boolean isConnected() {
		return connected;
	}

	/**
	 * Routes the primary touch actions to the handlers below and consumes every event. Secondary
	 * pointer actions do not match any case; extra fingers are counted from MOVE events instead.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent e) {
		float x = e.getX();
		float y = e.getY();
		int pointerCount = e.getPointerCount();

		switch (e.getAction()) {
			case MotionEvent.ACTION_DOWN:
				touchStart(x, y, pointerCount);
				break;
			case MotionEvent.ACTION_MOVE:
				touchMoved(x, y, pointerCount);
				break;
			case MotionEvent.ACTION_UP:
				touchEnd(x, y, pointerCount);
				break;
			case MotionEvent.ACTION_CANCEL:
				touchCancel(x, y, pointerCount);
				break;
		}

		return true;
	}

	/**
	 * Ends a selection drag. The RELEASE action lets the session report the selection through
	 * sshSessionSetClipboard, which clipToSelection diverts into selectedText. If text arrived,
	 * the selection is turned into a pixel rectangle for the listener.
	 */
	void releaseSelection(float x, float y) {
		if (isConnected()) {
			int offX = terminalView.graphToTextX(x);
			int offY = terminalView.graphToTextY(y);

			setSelectedText(null);

			clipToSelection = true;
			session.touchAction(offX, offY, SSHNativeSession.TOUCH_EVENT_ACTION_RELEASE);
			clipToSelection = false;

			if (!TextUtils.isEmpty(selectedText)) {
				int[] startPos = new int[2];
				int[] endPos = new int[2];

				session.getSelection(startPos, endPos);

				// Order the two ends by row, then by column, so start comes before end even when
				// the drag ran backwards.
				if ((startPos[1] > endPos[1]) || (startPos[1] == endPos[1] && startPos[0] > endPos[0])) {
					int[] temp = endPos;
					endPos = startPos;
					startPos = temp;
				}

				// A selection spanning several rows covers whole rows, so the rectangle runs from
				// column 0 to the last column.
				if (startPos[1] != endPos[1]) {
					startPos[0] = 0;
					endPos[0] = terminalView.getTermCols() - 1;
				}

				float startX = terminalView.textToGraphX(startPos[0], false);
				float startY = terminalView.textToGraphY(startPos[1], false);
				float w = terminalView.textToGraphX(endPos[0], true) - startX;
				float h = terminalView.textToGraphY(endPos[1], true) - startY;

				listener.sessionViewRectSelected(this, startX, startY, w, h);
			}
		}
	}

	/**
	 * A touch that starts while the previous tap is still pending (touchEnd left isTap true) is a
	 * double tap if it comes within kDoubleTapTime of that tap's end; the pending single-tap
	 * callback is then cancelled. Touches that start on the right half of the view use
	 * rightTouchKeys.
	 */
	void touchStart(float x, float y, int pc) {
		touchStartPoint.x = x;
		touchStartPoint.y = y;

		lastMovePoint.x = x;
		lastMovePoint.y = y;

		if (isTap) {
			long tapTime = System.currentTimeMillis();

			isDoubleTap = (tapTime - lastTapTime) < kDoubleTapTime;

			if (isDoubleTap)
				releaseTapTimer();
		} else {
			isDoubleTap = false;
		}
		isTap = true;
		isTwiceTap = (pc > 1);
		isRightEdge = (touchStartPoint.x > (getWidth() / 2));
	}

	/**
	 * Handles a one-finger drag. In selectionMode, once the finger moves more than one density
	 * unit (or the tap was already dropped), a CLICK at the start cell begins the selection and
	 * each move sends a DRAG. Otherwise the drag becomes key presses, one per whole character cell
	 * moved. A second finger arriving during a tap marks the gesture as two-finger.
	 */
	void touchMoved(float x, float y, int pc) {
		if (!isTwiceTap && (pc == 1)) {
			double d = Math.sqrt((touchStartPoint.x - x) * (touchStartPoint.x - x) + (touchStartPoint.y - y) * (touchStartPoint.y - y));

			if (this.selectionMode) {
				int oldX, oldY;
				setSelectedText(null);
				if (isConnected() && ((!isTap) || (d > getContext().getResources().getDisplayMetrics().density))) {
					if (isTap) {
						isTap = false;

						oldX = terminalView.graphToTextX(touchStartPoint.x);
						oldY = terminalView.graphToTextY(touchStartPoint.y);

						session.touchAction(oldX, oldY, SSHNativeSession.TOUCH_EVENT_ACTION_CLICK);
					}

					oldX = terminalView.graphToTextX(x);
					oldY = terminalView.graphToTextY(y);

					session.touchAction(oldX, oldY, SSHNativeSession.TOUCH_EVENT_ACTION_DRAG); // select
				}
			} else {
				if (d > getContext().getResources().getDisplayMetrics().density) {
					isTap = false;
					isDoubleTap = false;
				}
				deselectText();

				float offX = x - lastMovePoint.x;
				float offY = y - lastMovePoint.y;

				float fw = terminalView.getFontWidth();
				float fh = terminalView.getFontHeight();

				if ((fw > 0) && (fh > 0)) {
					// Counts whole cells moved since lastMovePoint. lastMovePoint moves only by
					// whole cells, so the remainder carries over: with fw 10, a 25-pixel move
					// right gives 2 presses of keys.get(1) and moves lastMovePoint by 20, keeping
					// 5.
					int xsoffset = (int) (offX / fw), ysoffset = (int) (offY / fh);

					List<int[]> keys = (isRightEdge ? rightTouchKeys : leftTouchKeys);

					if (xsoffset != 0) {
						lastMovePoint.x += xsoffset * fw;

						while (xsoffset > 0) {
							if (isConnected()) {
								sendChar(0, 0, keys.get(1)[0], keys.get(1)[1]);
							}
							xsoffset--;
						}

						while (xsoffset < 0) {
							if (isConnected()) {
								sendChar(0, 0, keys.get(0)[0], keys.get(0)[1]);
							}
							xsoffset++;
						}
					}

					// Vertical moves use index 3 for downward and 2 for upward. With the
					// right-half defaults, a downward drag sends Ctrl+PageUp, which
					// internalSendText turns into scrollBy(-1).
					if (ysoffset != 0) {
						lastMovePoint.y += ysoffset * fh;

						while (ysoffset > 0) {
							if (isConnected()) {
								sendChar(0, 0, keys.get(3)[0], keys.get(3)[1]);
							}
							ysoffset--;
						}

						while (ysoffset < 0) {
							if (isConnected()) {
								sendChar(0, 0, keys.get(2)[0], keys.get(2)[1]);
							}
							ysoffset++;
						}
					}
				}
			} // normal mode
		} else if (!isTwiceTap && isTap && pc > 1) {
			isTwiceTap = true;
		}
	}

	/**
	 * On lift, a double tap is reported at once. A single tap is only scheduled, and touchStart
	 * cancels it if another touch begins within kDoubleTapTime. A drag in selectionMode finishes
	 * the selection.
	 */
	void touchEnd(float x, float y, int pc) {
		if (isTap) {
			this.releaseTapTimer();

			if (isDoubleTap) {
				Log.d(LOG_TAG, String.format("Double %stap", isTwiceTap ? "two-finger " : ""));
				deselectText();

				listener.sessionViewDoubleTap(this, touchStartPoint.x, touchStartPoint.y, isTwiceTap);
				isTap = false;
				isTwiceTap = false;
			} else {
				lastTapTime = System.currentTimeMillis();
				mTouchHandler.postDelayed(mDoubleTouchRunnable, kDoubleTapTime);
			}
		} else if (selectionMode) {
			releaseSelection(x, y);
		}

		isDoubleTap = false;

		touchStartPoint.x = 0;
		touchStartPoint.y = 0;

		lastMovePoint.x = 0;
		lastMovePoint.y = 0;
	}

	/**
	 * A cancelled gesture still completes any selection drag, then clears all tap state without
	 * reporting a tap.
	 */
	void touchCancel(float x, float y, int pc) {
		if (!isTap && selectionMode) {
			releaseSelection(x, y);
		}

		isDoubleTap = false;
		isTap = false;
		isTwiceTap = false;

		touchStartPoint.x = 0;
		touchStartPoint.y = 0;

		lastMovePoint.x = 0;
		lastMovePoint.y = 0;
	}

	public boolean isDisplayStatus() {
		return displayStatus;
	}

	public void setDisplayStatus(boolean displayStatus) {
		this.displayStatus = displayStatus;
	}

	public String getLocalHost() {
		return localHost;
	}

	public int getLocalPort() {
		return localPort;
	}

	public String getRemoteHost() {
		return remoteHost;
	}

	public int getRemotePort() {
		return remotePort;
	}

	public String getServerVersion() {
		return serverVersion;
	}

	public String getClientVersion() {
		return clientVersion;
	}

	public float getFontSize() {
		return terminalView.getFontSize();
	}

	public void setFontSize(float fontSize) {
		terminalView.setFontSize(fontSize);
	}

	public boolean isBoldEnabled() {
		return terminalView.isBoldEnabled();
	}

	public void setBoldEnabled(boolean boldEnabled) {
		terminalView.setBoldEnabled(boldEnabled);
	}

	public void showHint() {
		terminalView.showHint();
	}

	public void hideHint() {
		terminalView.hideHint();
	}

	/**
	 * Supplies keys for agent forwarding as {name, key bytes} pairs, opening each stored private
	 * key with a null second argument. Keys that fail to open are logged as session events and
	 * left out.
	 */
	@Override
	public Object[][] sshSessionGetKeysForForwarding(final SSHNativeSession session) {
		final SSHSessionManager man = SSHSessionManager.getInstance();

		List<Object[]> keyList = new ArrayList<>();

		for (final SSHPrivateKeyItem key : man.getPrivateKeys()) {
			try {
				final byte[] data = man.openPrivateKey(key, null);
				keyList.add(new Object[]{key.getKeyName(), data});
			} catch (SSHSessionManager.SSHException e) {
				sshSessionLogEvent(session, String.format("[key forwarding] Couldn't load key '%s': %S", key.getName(), e.getLocalizedMessage()));
			}
		}

		return keyList.toArray(new Object[][]{});
	}
}
