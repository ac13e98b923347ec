/*
 * Runs a terminal screen for shared SSH session views. It shows one session view at a time inside
 * a container, lets the action-bar spinner switch between sessions, and turns hardware keys,
 * on-screen extra keys, taps and menu items into input and commands for the shown session. Key
 * input flows from dispatchKeyEvent or the extra-key listener into handleKey, which fills in
 * control characters, merges toggled modifier buttons and passes the result to the session view's
 * sendChar. A single Handler schedules hiding and showing of the action bar and bottom controls,
 * and the hint display. Session views outlive the activity, so onStart makes this activity their
 * listener, onStop releases them, and onDestroy detaches them from the layout.
 */
package com.obletec.vssh.ui.activities;

import android.animation.Animator;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.NavUtils;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import com.obletec.common.commands.CommandExecutor;
import com.obletec.vssh.R;
import com.obletec.vssh.core.SSHActivityManager;
import com.obletec.vssh.core.SSHMacroItem;
import com.obletec.vssh.core.SSHPreferences;
import com.obletec.vssh.core.SSHPurchases;
import com.obletec.vssh.core.SSHSessionManager;
import com.obletec.vssh.core.ObletecKeyEvent;
import com.obletec.vssh.ui.ExtendedKeyboardView;
import com.obletec.vssh.ui.SSHSessionView;
import com.obletec.vssh.ui.ObletecActivity;
import com.obletec.vssh.ui.ObletecAlertDialogFragment;
import com.obletec.vssh.util.SystemUiHider;

import java.util.List;

public class SSHSessionActivity extends ObletecActivity implements ActionBar.OnNavigationListener, SSHSessionView.SSHSessionViewListener {
	
	//** Fields **//
	
	private static final String LOG_TAG = "SSHSessionActivity";
    /**
     * Negative tags for the F* and MORE popup toggles; keyboardListener checks for them before
     * treating a button as a key to send.
     */
    private static final int KEYBOARD_TAG_F = -1000;
    private static final int KEYBOARD_TAG_MORE_KEYS = -1010;

    /**
     * keyboardView is the main bar in the keyboard container; keyboardMoreView and keyboardFView
     * are popups in the popup container. All three are created in setupKeyboardViews, which must
     * run before any method here that reads them.
     */
    private ExtendedKeyboardView keyboardView = null;
    private ExtendedKeyboardView keyboardMoreView = null;
    private ExtendedKeyboardView keyboardFView = null;    
    private boolean isResizing = false;
    private boolean wasAutoconnected = false;
    private boolean wasHintShown = false;
    /**
     * Spinner adapter over the shared session list; sessionViewTitleChanged refreshes it.
     */
    private SimpleAdapter mSessionAdapter;
    /**
     * Counts Enter presses in the lite version; see processTrialText.
     */
    private int mCommandCount = 0;
    
    /**
     * Builds a meta-state mask from the toggle buttons, checking both bars because a modifier may
     * sit on either one, depending on the extended-keys preference. Example: CTRL pressed on the
     * more bar and SHIFT on the main bar gives META_CTRL_ON | META_SHIFT_ON. dispatchKeyEvent ORs
     * this with the hardware modifiers.
     */
    int currentKeyboardModifiers() {
    	int modifiers = 0;
    	if (keyboardView.isButtonWithTagPressed(ObletecKeyEvent.KEYCODE_CTRL_LEFT)
    			|| keyboardMoreView.isButtonWithTagPressed(ObletecKeyEvent.KEYCODE_CTRL_LEFT))
    		modifiers|=ObletecKeyEvent.META_CTRL_ON;
    	if (keyboardView.isButtonWithTagPressed(KeyEvent.KEYCODE_SHIFT_LEFT)
    			|| keyboardMoreView.isButtonWithTagPressed(KeyEvent.KEYCODE_SHIFT_LEFT))
    		modifiers|=KeyEvent.META_SHIFT_ON;
    	if (keyboardView.isButtonWithTagPressed(KeyEvent.KEYCODE_ALT_LEFT)
    			|| keyboardMoreView.isButtonWithTagPressed(KeyEvent.KEYCODE_ALT_LEFT))
    		modifiers|=KeyEvent.META_ALT_ON;
    	return modifiers;
    }

    /**
     * Releases every modifier toggle and the F* toggle on both bars. handleKey calls this after a
     * key is sent when "auto-modifier-key-up" is on, so a toggled CTRL applies to one key only.
     * The F popup's own visibility is not changed here.
     */
    void resetKeyboardModifiers() {
    	keyboardView.setButtonPressed(false, ObletecKeyEvent.KEYCODE_CTRL_LEFT);
    	keyboardMoreView.setButtonPressed(false, ObletecKeyEvent.KEYCODE_CTRL_LEFT);
    	keyboardView.setButtonPressed(false, KeyEvent.KEYCODE_SHIFT_LEFT);
    	keyboardMoreView.setButtonPressed(false, KeyEvent.KEYCODE_SHIFT_LEFT);
    	keyboardView.setButtonPressed(false, KeyEvent.KEYCODE_ALT_LEFT);
    	keyboardMoreView.setButtonPressed(false, KeyEvent.KEYCODE_ALT_LEFT);
    	keyboardView.setButtonPressed(false, KEYBOARD_TAG_F);
    	keyboardMoreView.setButtonPressed(false, KEYBOARD_TAG_F);

    }

    /**
     * Each callback looks up the current session when it runs, so macro input goes to whichever
     * session is shown at that moment, and nothing is sent while none is shown.
     */
    private CommandExecutor mCommandExecutor = new CommandExecutor(new CommandExecutor.Session() {
		
		@Override
		public void executeCommandCode(int code, int meta, Object tag) {
			SSHSessionView sessionView = getCurrentSessionView();
			if (sessionView != null)
				sessionView.sendChar(0, 0, code, meta);
		
		}
		
		// Sends the macro text one character at a time with key code 0. The null check sits in the
		// loop condition, so a missing session sends nothing.
		@Override
		public void executeCommand(String command, int meta, Object tag) {
			SSHSessionView sessionView = getCurrentSessionView();
			for (int i = 0; sessionView != null && i < command.length(); i++)
			{
				char ch = command.charAt(i);
				sessionView.sendChar(ch, 0, 0, meta);
			}
		}
		
		@Override
		public void commandExecutionFinish(Object tag) {
		}
		
		@Override
		public void commandExecutionCancel(Object tag) {
		}

		@Override
		public FragmentActivity commandExecutorActivity() {
			return self();
		}
    	
    });
    
    /**
     * Hides and shows the support action bar and reports each change to a single listener;
     * onCreate uses that listener to slide the bottom controls along with the bar.
     */
    private static class ActionBarHider {
    	private final ActionBarActivity activity;
    	
    	public ActionBarHider(ActionBarActivity activity) {
    		this.activity = activity;
    	}
    	
    	public void show() {
    		activity.getSupportActionBar().show();
    		// The listener is never null here, because setOnVisibilityChangeListener replaces null
    		// with the no-op listener.
    		mOnVisibilityChangeListener.onVisibilityChange(true);
    	}

    	public void hide() {
    		activity.getSupportActionBar().hide();
    		mOnVisibilityChangeListener.onVisibilityChange(false);
    	}
    	
    	/**
    	 * Reads the action bar's own state, so a toggle still works when something else has hidden
    	 * or shown the bar.
    	 */
    	public boolean isVisible() {
    		return activity.getSupportActionBar().isShowing();
    	}

    	
    	/**
    	 * A dummy no-op callback for use when there is no other listener set.
    	 */
    	private static SystemUiHider.OnVisibilityChangeListener sDummyListener = new SystemUiHider.OnVisibilityChangeListener() {
    		@Override
    		public void onVisibilityChange(boolean visible) {
    		}
    	};
    	
    	/**
    	 * The current visibility change listener.
    	 */
    	private SystemUiHider.OnVisibilityChangeListener mOnVisibilityChangeListener = sDummyListener;

    	/**
    	 * Set the supplied {@link SystemUiHider.OnVisibilityChangeListener} to run when the
    	 * visibility of the UI is changed.
    	 * 
    	 * @param onVisibilityChangeListener
    	 *            Listener to set
    	 */
    	public void setOnVisibilityChangeListener(SystemUiHider.OnVisibilityChangeListener onVisibilityChangeListener) {
    		if (onVisibilityChangeListener == null) {
    			onVisibilityChangeListener = sDummyListener;
    		}

    		mOnVisibilityChangeListener = onVisibilityChangeListener;
    	}

    }
    
	/**
	 * A single Handler, created while the activity is built on the UI thread, runs all bar and
	 * hint runnables there in the order they were posted.
	 */
	Handler mHideHandler = new Handler();
	private ActionBarHider mSystemUiHider;
	Runnable mHideRunnable = new Runnable() {
		@Override
		public void run() {
			mSystemUiHider.hide();
		}		
	};
	Runnable mShowRunnable = new Runnable() {
		@Override
		public void run() {
			mSystemUiHider.show();
		}
	};
	/**
	 * Picks hide or show when it runs, not when it is posted, so the choice follows the bar's
	 * state at the end of the delay.
	 */
	Runnable mToggleRunnable = new Runnable() {
		@Override
		public void run() {
			if (mSystemUiHider.isVisible())
				mHideRunnable.run();
			else
				mShowRunnable.run();
		}		
	};
	
	/**
	 * Shows the hint on the current session only and schedules mHideHints 10 seconds later.
	 * onStart posts this once, 30 seconds after start.
	 */
	Runnable mShowHints = new Runnable() {
		@Override
		public void run() {
			SSHSessionView sessionView = getCurrentSessionView();
			if (sessionView != null) {
				sessionView.showHint();
				mHideHandler.postDelayed(mHideHints, 10000);
			}
		}		
	};
	/**
	 * Hides hints on every session view, because the user may have switched sessions during the 10
	 * seconds the hint was shown.
	 */
	Runnable mHideHints = new Runnable() {
		@Override
		public void run() {
			List<SSHSessionView> views = getSessionViews();
			for (SSHSessionView sessionView: views) {
				sessionView.hideHint();
			}
			
		}		
	};
	
	/**
	 * Cancels a pending hide before posting, so repeated calls restart the delay instead of
	 * stacking hides. For example, two calls 50 ms apart give one hide, 100 ms after the second
	 * call.
	 */
	private void delayedHide(int delay) {
		mHideHandler.removeCallbacks(mHideRunnable);
		mHideHandler.postDelayed(mHideRunnable, delay);
	}
	
	/**
	 * Cancels only a pending hide, so a hide posted earlier cannot undo the show that is posted
	 * here.
	 */
	private void delayedShow(int delay) {
		mHideHandler.removeCallbacks(mHideRunnable);
		mHideHandler.postDelayed(mShowRunnable, delay);
	}
	
	/**
	 * As in delayedShow, only a pending hide is cancelled before the toggle is posted.
	 */
	private void delayedToogle(int delay) {
		mHideHandler.removeCallbacks(mHideRunnable);
		mHideHandler.postDelayed(mToggleRunnable, delay);
	}
	
	//** Public members **//
    public void setCurrentSessionView(SSHSessionView sessionView) {

    	// Empties the container first, so getCurrentSessionView finds at most the one view added
    	// here; passing null leaves the container empty.
    	ViewGroup sessionContainerView = (ViewGroup)this.findViewById(R.id.session_activity_session_container);
    	sessionContainerView.removeAllViews();
    	if (sessionView != null) {
    		Log.d(LOG_TAG, "Set current session view to " + sessionView.getTitle());
    		// Session views are shared and may still sit in another activity's container. A View
    		// that has a parent cannot be added elsewhere, so it is detached first.
    		ViewParent parent = sessionView.getParent();
    		if (parent != null) {
    			((ViewGroup)parent).removeView(sessionView);
    		}
    		sessionContainerView.addView(sessionView);
    		sessionView.bringToFront();    		
    	} else {
    		Log.d(LOG_TAG, "Set current session view to nil");
    	}
    	// Rebuilds the menu so the connect, copy and mode items match the new session.
    	supportInvalidateOptionsMenu();
    }
	
	//** Private members **//
    private void activateSessionView(SSHSessionView sessionView) {

    	// The soft keyboard is only requested when the view has taken focus; otherwise the method
    	// stops after the warning.
    	if(sessionView == null || !sessionView.requestFocus()) {
    		Log.w(LOG_TAG, "Cannot request focus");
    		return;
    	}
        ((InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(sessionView, InputMethodManager.SHOW_IMPLICIT);
    }


    /**
     * Returns the first SSHSessionView child of the container, or null when none is shown. Most
     * actions in this activity do nothing on null.
     */
    private SSHSessionView getCurrentSessionView() {
    	ViewGroup sessionContainerView = (ViewGroup)this.findViewById(R.id.session_activity_session_container);
    	for (int i = 0; i < sessionContainerView.getChildCount(); i++) {
    		View child = sessionContainerView.getChildAt(i);
    		if (child instanceof SSHSessionView)
    			return (SSHSessionView)child;
    	}
    	return null;
    }
    
    private List<SSHSessionView> getSessionViews() {
    	return SSHActivityManager.getIntance().getSessionViews();
    }
    
    private SSHSessionView getInitialSessionView() {
    	return SSHActivityManager.getIntance().getInitialSessionView();
    }
    
    /**
     * One Toast is reused for all status messages; toastText holds the text it currently shows.
     */
    Toast toast = null;
    String toastText = "";

	//** SSHSessionViewListener implementation **//
	@Override
	public void sessionViewConnected(SSHSessionView sessionView, boolean connected) {
		
		// When connected, the action bar is hidden after 100 ms to give the terminal room; on
		// disconnect it is shown again. The menu is rebuilt in both cases.
		supportInvalidateOptionsMenu();
		if (connected) {
			delayedHide(100);
		} else {
			delayedShow(100);
		}
	}


    /**
     * The action comes from the gesture's preference list value; 0 and unknown values do nothing.
     * The status is shown before the action runs. TapActionTouchSelectionMode toggles between touch
     * and selection mode, and its status comes from handleMenuItem.
     */
    private void executeActionForTapEvent(String eventName, String actionTitle) {
    	// Without a shown session no status can be displayed, so the gesture is dropped.
    	SSHSessionView sessionView = getCurrentSessionView();
    	if (sessionView == null)
    		return;
    	switch (SSHPreferences.getListKeyValue(eventName))
    	{
	    	case SSHPreferences.TapActionShowHideKeyboard:
	    		sessionView.displayStatus(String.format("%s: Keyboard toggle", actionTitle));
	    		handleMenuItem(R.id.menu_showhide_keyboard);
	    		break;
	    	case SSHPreferences.TapActionCopyAll:
	    		sessionView.displayStatus(String.format("%s: Copy all", actionTitle));
	    		handleMenuItem(R.id.menu_session_copy_all_text);
	    		break;
	    	case SSHPreferences.TapActionPaste:
	    		sessionView.displayStatus(String.format("%s: Paste", actionTitle));
	    		handleMenuItem(R.id.menu_session_paste);
	    		break;
	    	// No status is shown here, because handleMenuItem's mode items display "Touch mode" or
	    	// "Selection mode" themselves.
	    	case SSHPreferences.TapActionTouchSelectionMode:
	    		if (sessionView.getSelectionMode())
	    			handleMenuItem(R.id.menu_touches_mode);
	    		else
	    			handleMenuItem(R.id.menu_sel_mode);
	    		break;
	    	case SSHPreferences.TapActionReturnKey:
	    		sessionView.displayStatus(String.format("%s: Return key", actionTitle));
	    		// Passing ch as 0 lets handleKey fill in the control character for the key code.
	    		handleKey(KeyEvent.KEYCODE_ENTER, 0, 0, 0);
	    		break;
	    	case SSHPreferences.TapActionTabKey:
	    		sessionView.displayStatus(String.format("%s: Tab key", actionTitle));
	    		handleKey(KeyEvent.KEYCODE_TAB, 0, 0, 0);
	    		break;
	    	case SSHPreferences.TapActionEscKey:
	    		sessionView.displayStatus(String.format("%s: Esc key", actionTitle));
	    		handleKey(ObletecKeyEvent.KEYCODE_ESCAPE, 0, 0, 0);
	    	default:
	    		break;
    	}    	
    }
    
	@Override
	public void sessionViewDoubleTap(SSHSessionView sessionView, float x, float y, boolean two) {
		// The first argument is the preference key for the gesture; the second is only the label
		// used in the status message.
		if (two)
			executeActionForTapEvent("double-two-finger-tap", "Double two finger tap");
		else
			executeActionForTapEvent("double-tap", "Double tap");
		
	}

	@Override
	public void sessionViewTap(SSHSessionView sessionView, float x, float y, boolean two) {
		if (two)
			executeActionForTapEvent("two-finger-tap", "Two finger tap");
		else {
			// A one-finger tap closes both popups and toggles the action bar after 100 ms.
			dismissKeyboard(keyboardFView, KEYBOARD_TAG_F, true);
    		dismissKeyboard(keyboardMoreView, KEYBOARD_TAG_MORE_KEYS, true);
			delayedToogle(100);
		}
			
	}

	@Override
	public void sessionViewRectSelected(SSHSessionView sessionView, float x0, float y0, float x1, float y1) {
	}

	/**
	 * Only in the lite version: each newline or carriage return counts as one command. On the 20th
	 * the notice is shown and the count starts over, so 19 Enters show nothing and the 20th shows
	 * it.
	 */
	private void processTrialText(int ch) {
		if (!SSHPurchases.instance().isFullVersion()) {
			
			if (ch == 0x0a || ch == 0x0d)
				mCommandCount++;

			if (mCommandCount >= 20) {
				showLiteVersionError(String.format("You are using Lite version of the app. To remove Ad and limitations please buy Full version."));
				mCommandCount = 0;
			}
		}
	}

	/**
	 * Turns a key into the arguments sendChar needs: ch is the plain character, chWithMeta the
	 * character with modifiers applied, keyCode the Android key. It returns true only when a
	 * session is shown and its sendChar accepts the input, so dispatchKeyEvent can pass unhandled
	 * keys to the system.
	 */
	public boolean handleKey(int keyCode, int metaStateNoShift, int ch, int chWithMeta) {
		// When the key gives no character, a few keys get a control code: delete becomes 127,
		// Enter '\n', Tab '\t' and Esc 0x1b. Other keys keep ch at 0 and rely on keyCode.
		if (ch == 0) {
			switch (keyCode) {
			case KeyEvent.KEYCODE_DEL:
				ch = 127;
				break;
			case KeyEvent.KEYCODE_ENTER:
				ch = '\n';
				break;
			case KeyEvent.KEYCODE_TAB:
				ch = '\t';
				break;
			default:
				if (keyCode == ObletecKeyEvent.KEYCODE_ESCAPE) ch = 0x1b;
				break;
			}
		}

		processTrialText(ch);
		// A character that modifiers left unchanged is cleared from chWithMeta, so sendChar sees
		// chWithMeta only when modifiers changed it. For example, 'a' typed with no modifiers
		// arrives as ch 'a' with chWithMeta 0.
		if (ch == chWithMeta)
			chWithMeta = 0;
		
		// Nothing is sent when all three values are zero or negative.
		if(ch > 0 || chWithMeta > 0 || keyCode > 0) {
	        SSHSessionView sessionView = getCurrentSessionView();
	        if (sessionView != null && sessionView.sendChar(ch, chWithMeta, keyCode, metaStateNoShift)) {
	        	if (SSHPreferences.getBoolean("auto-modifier-key-up"))
	        		resetKeyboardModifiers();
	        	return true;
	        }
		}
		return false;
	}

    /**
     * isCtrlPressed and isMetaPressed exist only from Honeycomb (API 11), so older devices report
     * only Alt and Shift.
     */
    private int getKeyEventModifiers(KeyEvent event) {	      
        int modifiers = 0;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            if (event.isCtrlPressed()) 
            	modifiers |= ObletecKeyEvent.META_CTRL_ON;
            if (event.isMetaPressed()) 
            	modifiers |= ObletecKeyEvent.META_META_ON;
            
        }
		if (event.isAltPressed()) modifiers |= KeyEvent.META_ALT_ON;
	    if (event.isShiftPressed()) modifiers |= KeyEvent.META_SHIFT_ON;
	    return modifiers;
    }
    
	/**
	 * Only key-down events are handled here; key-ups and unhandled key-downs go to the default
	 * dispatch.
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			int metaState = getKeyEventModifiers(event) | currentKeyboardModifiers();
			int keyCode = event.getKeyCode();
			// getUnicodeChar(0) gives the character with no modifiers. The second call applies
			// both the hardware modifiers and the toggled on-screen ones.
			int ch = event.getUnicodeChar(0);
			int chWithMeta = event.getUnicodeChar(metaState);
	        
	        // The session view's placeholder character is consumed without sending anything.
	        if (ch != SSHSessionView.EditableAccomodatingLatinIMETypeNullIssues.ONE_UNPROCESSED_CHARACTER.charAt(0)) {
				if (handleKey(keyCode, metaState, ch, chWithMeta))
			        return true;
	        } else {
	        	return true;
	        }
		}
	        
        // If here, we clearly can't process the event ourselves.
		return super.dispatchKeyEvent(event);
	}

	//** Implementation **//
	@Override
	public void sessionViewTitleChanged(SSHSessionView sessionView, String title) {
		// Redraws the spinner so it shows the new session title.
		mSessionAdapter.notifyDataSetChanged();
	}

	@Override
	public void sessionViewError(SSHSessionView session, String title, String text) {
		ObletecAlertDialogFragment.ErrorDialog(title, text)
		.show(getSupportFragmentManager(), "");
	}

	@Override
	public void sessionViewAlert(SSHSessionView session, String title, String text, String positive,
			String negative, String neutral, Object tag, ObletecAlertDialogFragment.SSHAlertDialogListener listener) {
		ObletecAlertDialogFragment.AlertDialog(title, text, positive, negative, neutral, tag, listener)
		.show(getSupportFragmentManager(), "");
	}

	@Override
	public void sessionViewDisplayStatus(SSHSessionView session, String status) {
		// If the previous status is still on screen, the new one is added on a new line; otherwise
		// it replaces the old text. For example, with "Touch mode" still visible, a "Paste" status
		// shows "Touch mode\nPaste".
		if (toast != null && toast.getView() != null && toast.getView().isShown()) {
			toastText = toastText + "\n" + status;
		} else {
			toastText = status;
		}
		if (toast == null)
		{
			toast = Toast.makeText(this, toastText, Toast.LENGTH_SHORT);
			toast.setGravity(Gravity.CENTER, 0, 0);
		} else {
			toast.setText(toastText);
		}
		
		toast.show();
	}

	@Override
	public void sessionViewOpenURL(SSHSessionView session, String url) {
		// Opens the URL in whatever app handles ACTION_VIEW. If no app can handle it, the
		// exception is printed and nothing else happens.
		Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		try {
		    startActivity(myIntent);
		} catch (ActivityNotFoundException e) {
		    e.printStackTrace();
		}
	}

	//** UI Related Implementation **//

    private View.OnClickListener keyboardListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {

        	// Each button carries a key-code tag and a character, set by addButton or
        	// addToggleButton in setupKeyboardViews.
        	int keyCode  = ExtendedKeyboardView.keyForButton(view);
        	char character = ExtendedKeyboardView.charForButton(view);
        	// The F* and MORE popups exclude each other: opening one closes the other, and the
        	// toggle's pressed state decides whether its own popup opens or closes.
        	if (keyCode == KEYBOARD_TAG_F)
        	{
        		dismissKeyboard(keyboardMoreView, KEYBOARD_TAG_MORE_KEYS, true);
	        	if(ExtendedKeyboardView.isButtonPressed(view))
        			presentExtKeyboard(keyboardFView, view);
	        	else
	        		dismissKeyboard(keyboardFView, KEYBOARD_TAG_F, true);
        	} else if (keyCode == KEYBOARD_TAG_MORE_KEYS)
        	{
        		dismissKeyboard(keyboardFView, KEYBOARD_TAG_F, true);
	        	if(ExtendedKeyboardView.isButtonPressed(view))
        			presentExtKeyboard(keyboardMoreView, view);
	        	else
	        		dismissKeyboard(keyboardMoreView, KEYBOARD_TAG_MORE_KEYS, true);
        	}
        	else {
	        	// With "auto-hide-keyboard" on, any ordinary key closes both popups.
	        	if (SSHPreferences.getBoolean("auto-hide-keyboard"))
	        	{
	        		dismissKeyboard(keyboardFView, KEYBOARD_TAG_F, true);
	        		dismissKeyboard(keyboardMoreView, KEYBOARD_TAG_MORE_KEYS, true);
	        	}
	        	// Modifier toggles send nothing themselves; currentKeyboardModifiers reads their
	        	// pressed state on the next key.
	        	if (keyCode != ObletecKeyEvent.KEYCODE_CTRL_LEFT && keyCode != KeyEvent.KEYCODE_SHIFT_LEFT && keyCode != KeyEvent.KEYCODE_ALT_LEFT)
	        		handleKey(keyCode, currentKeyboardModifiers(), character, 0);
        	}
        	
		}

    };

    /**
     * On Honeycomb MR2 and later with animation, showing sets VISIBLE and slides the keyboard to
     * 0, while hiding only slides it down by its own height and leaves it VISIBLE. Otherwise the
     * visibility switches between VISIBLE and GONE. The animation time is read once and cached in
     * mKeyboardShortAnimTime, where 0 means not yet read.
     */
    @SuppressLint("NewApi")
    void changeExtKeyboardVisibility(ExtendedKeyboardView keyboard, boolean visible, boolean animated) {
    	
        if (animated && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) { 
            if (mKeyboardShortAnimTime == 0)
            	mKeyboardShortAnimTime = getResources().getInteger(
                    android.R.integer.config_shortAnimTime);
                          
            if (visible)
            	keyboard.setVisibility(View.VISIBLE);
            
            keyboard.animate()
                .translationY(visible ? 0 : keyboard.getHeight())
                .setDuration(mKeyboardShortAnimTime);
        } else {
        	keyboard.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }
    
    /**
     * Closes the popup and releases the toggle with that tag on both bars, because that toggle may
     * sit on either bar.
     */
    void dismissKeyboard(ExtendedKeyboardView keyboard, int tag, boolean animated) {
		changeExtKeyboardVisibility(keyboard, false, animated);
    	keyboardView.setButtonPressed(false, tag);
    	keyboardMoreView.setButtonPressed(false, tag);
    }
    
    /**
     * view is the toggle that opened the popup. It is kept pressed so the next click on it closes
     * the popup.
     */
    void presentExtKeyboard(ExtendedKeyboardView keyboard, View view) {
		changeExtKeyboardVisibility(keyboard, true, true);
    	ExtendedKeyboardView.setButtonPressed(view, true);
    }

    
    /**
     * Builds the three bars from the "extended-keys" string, one character per button. The first
     * characters go on the main bar and the rest on the more popup.
     */
    void setupKeyboardViews() {
	    ViewGroup keyboardContainer = (ViewGroup)findViewById(R.id.session_activity_keyboard_container);
	    ViewGroup popupKeyboardContainer = (ViewGroup)findViewById(R.id.session_activity_popup_keyboard_container);
    	
    	keyboardView = new ExtendedKeyboardView(this);
    	keyboardMoreView = new ExtendedKeyboardView(this);
        keyboardFView = new ExtendedKeyboardView(this);

    	String extKeys = SSHPreferences.getString("extended-keys");
    	// A string of up to ten characters fits entirely on the main bar. Longer strings keep nine
    	// there, leaving room for MORE, and put at most ten on the more bar. Examples: 15
    	// characters give 9 basic and 6 more; 10 give 10 basic and no MORE; 25 give 9 and 10, and
    	// the last 6 are ignored.
    	int cntBasic = (extKeys.length() > 10) ? 9 : extKeys.length();
    	int cntExt = Math.min(10, extKeys.length() - cntBasic);
    	
    	for (int i = 0; i < extKeys.length() && i < (cntBasic + cntExt); i++)
    	{
    		ExtendedKeyboardView currentKeyboard = (i < cntBasic) ? keyboardView : keyboardMoreView;
    		char code = extKeys.charAt(i);

    		// The letters listed here map to special keys; any other character becomes a button
    		// that types that character with key code 0.
    		switch (code)
    		{
    		case 's':
    			currentKeyboard.addToggleButton("SHFT", KeyEvent.KEYCODE_SHIFT_LEFT, '\0', keyboardListener);
    			break;
    		case 'c':
    			currentKeyboard.addToggleButton("CTRL", ObletecKeyEvent.KEYCODE_CTRL_LEFT, '\0', keyboardListener);
    			break;
    		case 'a':
    			currentKeyboard.addToggleButton("ALT", KeyEvent.KEYCODE_ALT_LEFT, '\0', keyboardListener);
    			break;
    	    case 't':
    	    	currentKeyboard.addButton("TAB", KeyEvent.KEYCODE_TAB, '\t', keyboardListener);
    	        break;
    	    case 'e':
    	    	currentKeyboard.addButton("ESC", ObletecKeyEvent.KEYCODE_ESCAPE, '\u001b', keyboardListener);
    	        break;
    	    case 'd':
    	    	currentKeyboard.addButton("DEL", ObletecKeyEvent.KEYCODE_FORWARD_DEL, '\0', keyboardListener);
    	        break;
    	    case 'i':
    	    	currentKeyboard.addButton("INS", KeyEvent.KEYCODE_INSERT, '\0', keyboardListener);
    		    break;
    		case 'h':
    		    currentKeyboard.addButton("HOM", ObletecKeyEvent.KEYCODE_MOVE_HOME, '\0', keyboardListener);
    		    break;
    		case 'n':
    		    currentKeyboard.addButton("END", ObletecKeyEvent.KEYCODE_MOVE_END, '\0', keyboardListener);
    		    break;
    		case 'u':
    		    currentKeyboard.addButton("PGUP", KeyEvent.KEYCODE_PAGE_UP, '\0', keyboardListener);
    		    break;
    		case 'w':
    		    currentKeyboard.addButton("PGDW", KeyEvent.KEYCODE_PAGE_DOWN, '\0', keyboardListener);
    		    break;
    		case 'l':
    		    currentKeyboard.addButton(new String(new char[] { (char)8592 }), KeyEvent.KEYCODE_DPAD_LEFT, '\0', keyboardListener);
    		    break;
    		case 'r':
    		    currentKeyboard.addButton(new String(new char[] { (char)8594 }), KeyEvent.KEYCODE_DPAD_RIGHT, '\0', keyboardListener);
    		    break;
    		case 'q':
    		    currentKeyboard.addButton(new String(new char[] { (char)8593 }), KeyEvent.KEYCODE_DPAD_UP, '\0', keyboardListener);
    		    break;
    		case 'z':
    		    currentKeyboard.addButton(new String(new char[] { (char)8595 }), KeyEvent.KEYCODE_DPAD_DOWN, '\0', keyboardListener);
    		    break;
    		case 'f':
    			currentKeyboard.addToggleButton("F*", KEYBOARD_TAG_F, '\0', keyboardListener);
    			break;
    		default:
    			currentKeyboard.addButton(new String(new char[] {code}), 0, code, keyboardListener);
    		    break;
    		}
    		
    	}
		// MORE is added last on the main bar, and only when extra keys exist.
		if (cntExt > 0) {
			keyboardView.addToggleButton("MORE", KEYBOARD_TAG_MORE_KEYS, '\0', keyboardListener);
		}

		keyboardFView.addButton("F1", ObletecKeyEvent.KEYCODE_F1, '\0', keyboardListener);
		keyboardFView.addButton("F2", ObletecKeyEvent.KEYCODE_F2, '\0', keyboardListener);
		keyboardFView.addButton("F3", ObletecKeyEvent.KEYCODE_F3, '\0', keyboardListener);
		keyboardFView.addButton("F4", ObletecKeyEvent.KEYCODE_F4, '\0', keyboardListener);
		keyboardFView.addButton("F5", ObletecKeyEvent.KEYCODE_F5, '\0', keyboardListener);
		keyboardFView.addButton("F6", ObletecKeyEvent.KEYCODE_F6, '\0', keyboardListener);
		keyboardFView.addButton("F7", ObletecKeyEvent.KEYCODE_F7, '\0', keyboardListener);
		keyboardFView.addButton("F8", ObletecKeyEvent.KEYCODE_F8, '\0', keyboardListener);
		keyboardFView.addButton("F9", ObletecKeyEvent.KEYCODE_F9, '\0', keyboardListener);
		keyboardFView.addButton("F10", ObletecKeyEvent.KEYCODE_F10, '\0', keyboardListener);
		keyboardFView.addButton("F11", ObletecKeyEvent.KEYCODE_F11, '\0', keyboardListener);
		keyboardFView.addButton("F12", ObletecKeyEvent.KEYCODE_F12, '\0', keyboardListener);
	    
		
		// Both popups start INVISIBLE; changeExtKeyboardVisibility makes one VISIBLE when its
		// toggle opens it.
		keyboardMoreView.setVisibility(View.INVISIBLE);
		keyboardFView.setVisibility(View.INVISIBLE);
		
		keyboardContainer.addView(keyboardView);
		
		popupKeyboardContainer.addView(keyboardFView);
		popupKeyboardContainer.addView(keyboardMoreView);
		
    }

    private int mKeyboardShortAnimTime = 0;
    
    private final Rect mVisibleRect = new Rect();
    private final Rect mViewRect = new Rect();
    private int keyboardHeight = 0;
    /**
     * Decides whether the soft keyboard is up in two ways: by comparing the root view's on-screen
     * bottom with the window's visible frame, and the root view's bottom with its top-level view's
     * bottom. A gap of more than 100 pixels in either counts as the keyboard being up. For
     * example, a view bottom of 1800 and a frame bottom of 1100 give 700, so updateKeyboard(true)
     * is called.
     */
    private void adjustScreenForKeyboard() {
    	ViewGroup rootView = (ViewGroup)findViewById(R.id.session_activity_root);
    	
    	// When the root view is not on screen there is nothing to measure.
    	if(rootView.getGlobalVisibleRect(mViewRect))
    		rootView.getWindowVisibleDisplayFrame(mVisibleRect);
        else
        	return;

    	keyboardHeight = mViewRect.bottom - mVisibleRect.bottom;
    	int imeHeight = rootView.getRootView().getBottom() - rootView.getBottom();
    	updateKeyboard(keyboardHeight > 100 || imeHeight > 100);
    }
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sshsession);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		// The keyboard bars must exist before updateKeyboard runs and before any key can arrive.
		// Passing false shows the bar only when the preference or a hardware keyboard calls for
		// it.
		setupKeyboardViews();
        updateKeyboard(false);        
        
		ViewGroup onscreenControlsView = (ViewGroup)findViewById(R.id.session_activity_ad_container);
		ViewGroup rootView = (ViewGroup)findViewById(R.id.session_activity_root);
	            
        ActionBar actionBar = getSupportActionBar();
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
        actionBar.setDisplayShowTitleEnabled(false);

		// Every layout pass rechecks the soft keyboard state, and that check shows or hides the
		// extra-keys bar.
		rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {            
            	if (!isResizing)
            	{            		
            		adjustScreenForKeyboard();
            	}
            }
        });

        // The remembered session is shown before the spinner is built, so the selected spinner
        // index matches the shown view.
        this.setCurrentSessionView(this.getInitialSessionView());
                
		mSessionAdapter = new SimpleAdapter(this, getSessionViews(), 
				R.layout.list_item_spinner,
				new String[]{"title"}, new int[]{android.R.id.text1});
        
        actionBar.setListNavigationCallbacks(mSessionAdapter, this);
        actionBar.setSelectedNavigationItem(getSessionViews().indexOf(getInitialSessionView()));

        mSystemUiHider = new ActionBarHider(this);
		// The listener slides the bottom control container with the action bar: down by its own
		// height when the bar hides, and back to 0 when it shows.
		mSystemUiHider.setOnVisibilityChangeListener(new SystemUiHider.OnVisibilityChangeListener() {
			// Cached values.
			int mControlsHeight;
			int mShortAnimTime;
			
			Animator.AnimatorListener mOnscreenHideListener = null;
			Animator.AnimatorListener mOnscreenShowListener = null;

			@Override
			@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
			public void onVisibilityChange(boolean visible) {			
				
		        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {

					// The animator listeners are created once and reused. The hide listener sets
					// GONE after the slide ends; the show listener sets VISIBLE at the start so
					// the slide-in can be seen.
					if (mOnscreenHideListener == null)
					{
						mOnscreenHideListener = new Animator.AnimatorListener() {						
							@Override public void onAnimationStart(Animator animation) {}
							@Override public void onAnimationRepeat(Animator animation) {}						
							@Override public void onAnimationEnd(Animator animation) {
				                onscreenControlsView.setVisibility(View.GONE);							}
							@Override public void onAnimationCancel(Animator animation) {}
						};
					}		
					
					if (mOnscreenShowListener == null)
					{
						mOnscreenShowListener = new Animator.AnimatorListener() {						
							@Override public void onAnimationStart(Animator animation) {
								onscreenControlsView.setVisibility(View.VISIBLE);
							}
							@Override public void onAnimationRepeat(Animator animation) {}						
							@Override public void onAnimationEnd(Animator animation) {}
							@Override public void onAnimationCancel(Animator animation) {}
						};
					}
		            // If the ViewPropertyAnimator API is available
		            // (Honeycomb MR2 and later), use it to animate the
		            // in-layout UI controls at the bottom of the
		            // screen.
		            if (mControlsHeight == 0) {
		            	// The height is read on the first change, after layout. If it is still 0,
		            	// it is read again on the next change.
		            	mControlsHeight = onscreenControlsView.getHeight();
		            }
		            if (mShortAnimTime == 0) {
		            	mShortAnimTime = getResources().getInteger(
		                    android.R.integer.config_shortAnimTime);
		            }
		            onscreenControlsView.animate()
		                .translationY(visible ? 0 : mControlsHeight)
		                .setDuration(mShortAnimTime)
		                .setListener(visible ? mOnscreenShowListener : mOnscreenHideListener);
				} else {
					onscreenControlsView.setVisibility(visible ? View.VISIBLE : View.GONE);
				}

			}
		});

	}

    @Override
    protected void onStart() {
        super.onStart();

        // Session views are shared, so on each start this activity becomes the listener of every
        // one of them.
        for(SSHSessionView view: getSessionViews()) {
        	view.setListener(this);
        }

        SSHSessionView sessionView = getCurrentSessionView();
        this.activateSessionView(sessionView);
        Intent i = getIntent();
        // The autoconnect extra is honoured once per activity instance; wasAutoconnected stops it
        // from repeating on later starts. The connection starts after a 1 s delay, and only if the
        // session is not already connected.
        if (i.getBooleanExtra("autoconnect", false) && !this.wasAutoconnected)
        {
            this.wasAutoconnected = true;
            if (sessionView != null && !sessionView.isConnected())
            	sessionView.connectAsync(1000);
        }
        
        // An already connected session starts with the action bar hidden.
        if (sessionView != null && sessionView.isConnected())
        	delayedHide(100);
        
        // Hints are scheduled once per instance, 30 seconds after the first start.
        if (SSHPreferences.getBoolean("display-hints") && !wasHintShown)
        {
        	wasHintShown = true;
        	mHideHandler.postDelayed(mShowHints, 30000);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Clears only listeners that still point here, so an activity that took over in its own
        // onStart keeps its listeners.
        for(SSHSessionView view: getSessionViews()) {
        	if (view.getListener() == this) {
        		view.setListener(null);
        	}
        }
    }

   @Override
    protected void onDestroy() {
   	super.onDestroy();
       // Detaches every shared session view so the next activity can add it to its own container.
       for(SSHSessionView view: getSessionViews()) {
       	if (view.getParent() != null) {
       		((ViewGroup)view.getParent()).removeView(view);
       	}
       }

   }

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
	}

	private void updateKeyboard(boolean keyboardToggled) {
		// The extra-keys bar is visible at or above ExtendedKeyboardAlways; at or above
		// OnscreenAndExternal when the configuration reports a hardware keyboard; and at or above
		// Onscreen only while keyboardToggled is true.
		int extKeyboard = SSHPreferences.getListKeyValue("extended-keyboard");
		View extKeyboardView = findViewById(R.id.session_activity_keyboard_container);
		boolean visible =
				(extKeyboard >= SSHPreferences.ExtendedKeyboardAlways) ||
				((extKeyboard >= SSHPreferences.ExtendedKeyboardOnscreenAndExternal)
						&& (getResources().getConfiguration().keyboard != Configuration.KEYBOARD_NOKEYS)) ||
				((extKeyboard >= SSHPreferences.ExtendedKeyboardOnscreen) && (keyboardToggled));
		int visibility = visible ? View.VISIBLE : View.GONE;
		if (extKeyboardView.getVisibility() != visibility)
			extKeyboardView.setVisibility(visibility);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		// Macros go into their own menu group so onPrepareOptionsMenu can show them only while
		// connected.
		getMenuInflater().inflate(R.menu.activity_sshsession, menu);

		int cnt = 0;
		for (final SSHMacroItem macro : SSHSessionManager.getInstance().getMacroses()) {
			MenuItem item = menu.add(R.id.menu_group_macros, 0, 0, macro.getName());
			item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
				
				@Override
				public boolean onMenuItemClick(MenuItem item) {
					// The executor receives the macro's name and variable values; its session
					// callbacks send the text to whichever session is shown at that moment.
					mCommandExecutor.executeCommand(macro.getValue(), macro.getName(), macro.getVariableValues(), null, null);
					return true;
				}
			});

			// The lite version stops after adding two macro items; the full version adds all of
			// them.
			if (!SSHPurchases.instance().isFullVersion()) {
				cnt++;
				if (cnt >= 2)
					break;
			}

		}

		return true;
	}
	
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
    	// With no shown session, the items keep their inflated state.
    	SSHSessionView session = getCurrentSessionView();
    	if (session != null) {
        	menu.findItem(R.id.menu_session_connect)
        		.setTitle(session.isConnected() ? R.string.menu_title_disconnect : R.string.menu_title_connect)
        		.setIcon(session.isConnected() ? R.drawable.menu_item_stop : R.drawable.menu_item_play);
	    	menu.findItem(R.id.menu_session_paste)
	    		.setEnabled(session.isConnected() && session.hasTextToPaste());
	    	menu.findItem(R.id.menu_session_copy_all_text)
    		.setEnabled(session.isConnected());
	    	menu.findItem(R.id.menu_session_copy)
	    		.setEnabled(session.isConnected() && session.hasSelectedText());
        	menu.findItem(R.id.menu_touches_mode)
        		.setVisible(session.getSelectionMode());
	    	menu.findItem(R.id.menu_sel_mode)
	    		.setVisible(!session.getSelectionMode());
        	menu.setGroupVisible(R.id.menu_group_macros, session.isConnected());
    	}
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Shared by the options menu and tap gestures. Home and the keyboard toggle work without a
     * session; the other items need one. It returns false for unknown IDs or when no session is
     * shown, so onOptionsItemSelected passes those items to super.
     */
    private boolean handleMenuItem(int itemId) {
        final SSHSessionView sessionView = getCurrentSessionView();
        boolean isProcessed = true;
        switch (itemId) {
        case android.R.id.home:
            NavUtils.navigateUpFromSameTask(this);
        	break;
        case R.id.menu_showhide_keyboard:
        	InputMethodManager inputMgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        	// Flips the soft keyboard between shown and hidden.
        	inputMgr.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
        	break;
        default:
	        if ( sessionView != null) {
	            switch (itemId) {
		            case R.id.menu_session_connect:
		                // The same item connects or disconnects, depending on the current state,
		                // matching the title set in onPrepareOptionsMenu.
		                if (sessionView.isConnected()) {
		                    sessionView.disconnectAsync();
		                } else {
		                    sessionView.connectAsync(100);
		                }
			            break;
		            case R.id.menu_session_paste:
		            	sessionView.pasteText();
		            	break;
		            case R.id.menu_session_copy_all_text:
		            	sessionView.copyAllText();
		            	break;
		            case R.id.menu_session_copy:
		            	sessionView.copySelectedText();
		            	break;
		            case R.id.menu_touches_mode:
		            	sessionView.setSelectionMode(false);
		            	sessionView.displayStatus("Touch mode");
		            	break;
		            case R.id.menu_sel_mode:
		            	sessionView.setSelectionMode(true);
		            	sessionView.displayStatus("Selection mode");
		            	break;
		            default:
		            	isProcessed = false;
	            }
	        } else
	        	isProcessed = false;
        }
        return isProcessed;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

    	if (!handleMenuItem(item.getItemId()))
    		return super.onOptionsItemSelected(item);
    	return true;
    }

	/**
	 * The position is checked against the current list size before use. The chosen view is shown,
	 * remembered as the initial session for the next time the activity is created, and focused
	 * with the soft keyboard. The method returns true in every case.
	 */
	@Override
	public boolean onNavigationItemSelected(int itemPosition, long itemId) {
		List<SSHSessionView> views = getSessionViews();
		if (itemPosition < views.size()) {
			SSHSessionView sessionView = views.get(itemPosition);
			setCurrentSessionView(sessionView);
			SSHActivityManager.getIntance().setInitialSessionView(sessionView);
			activateSessionView(sessionView);
		}
	    return true;
	}
 
}
