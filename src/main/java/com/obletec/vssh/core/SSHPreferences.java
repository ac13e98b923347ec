/*
 * Reads and writes app settings in the default SharedPreferences, keyed by the string constants
 * declared here, and defines the integer codes that some of those settings hold. Every accessor
 * gets the preference store through sharedPreferences(), so callers need only the application
 * context to be available. Reads never fail on a missing key: strings come back empty, numbers
 * zero and booleans false. List-style settings are stored as text and converted by
 * getListKeyValue, while colors are stored as hexadecimal text and converted to a 32-bit int by
 * getColor.
 */
package com.obletec.vssh.core;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import java.math.BigInteger;

public class SSHPreferences {
    /**
     * Keys into the default SharedPreferences; the string values are what is persisted, so
     * changing one leaves values stored under the old text unreachable.
     */
    public static final String kUserDefaultTextColor = "text-color";
    public static final String kUserDefaultTextBoldColor = "text-color-bold";
    public static final String kUserDefaultBackgroundColor = "background-color";
    public static final String kUserDefaultBackgroundBoldColor = "background-color-bold";
    public static final String kUserDefaultCursorColor = "cursor-background-color";
    public static final String kUserDefaultCursorTextColor = "cursor-text-color";

    public static final String kUserDefaultANSIBlackColor = "color-ansi-black";
    public static final String kUserDefaultANSIWhiteColor = "color-ansi-white";
    public static final String kUserDefaultANSIYellowColor = "color-ansi-yellow";
    public static final String kUserDefaultANSICyanColor = "color-ansi-cyan";
    public static final String kUserDefaultANSIGreenColor = "color-ansi-green";
    public static final String kUserDefaultANSIMagentaColor = "color-ansi-magenta";
    public static final String kUserDefaultANSIRedColor = "color-ansi-red";
    public static final String kUserDefaultANSIBlueColor = "color-ansi-blue";

    public static final String kUserDefaultANSIBlackBoldColor = "color-ansi-black-bold";
    public static final String kUserDefaultANSIWhiteBoldColor = "color-ansi-white-bold";
    public static final String kUserDefaultANSIYellowBoldColor = "color-ansi-yellow-bold";
    public static final String kUserDefaultANSICyanBoldColor = "color-ansi-cyan-bold";
    public static final String kUserDefaultANSIGreenBoldColor = "color-ansi-green-bold";
    public static final String kUserDefaultANSIMagentaBoldColor = "color-ansi-magenta-bold";
    public static final String kUserDefaultANSIRedBoldColor = "color-ansi-red-bold";
    public static final String kUserDefaultANSIBlueBoldColor = "color-ansi-blue-bold";

    public static final String kUserDefaultFontSize = "font-size-2";
    public static final String kUserDefaultLinesBufferSize = "lines-buffer-size";
    public static final String kUserDefaultAutoHideKeyboard = "auto-hide-keyboard";
    public static final String kUserDefaultAutoconnectToExternalLinks = "autoconnect-external-links";
    public static final String kUserDefaultDoubleTap = "double-tap";
    public static final String kUserDefaultDoubleTwoFingerTap = "double-two-finger-tap";
    public static final String kUserDefaultTwoFingerTap = "two-finger-tap";
    public static final String kUserDefaultResetHostKeys = "reset-host-keys";
    public static final String kUserDefaultDisplayHints = "display-hints";
    public static final String kUserDefaultDisplayStatus = "display-status";
    public static final String kUserDefaultSelectionMode = "selection-mode";
    public static final String kUserDefaultLogEnabled = "log-enabled";
    public static final String kUserDefaultFontName = "font-name";
    public static final String kUserDefaultFirstTimeSessionHelp = "first-session-help-1";
    public static final String kUserDefaultBackgroundAlert = "background-alert";
    public static final String kUserDefaultAutoModifierKeyUp = "auto-modifier-key-up";
    public static final String kUserDefaultBackgroundTimeout = "background-timeout";
    public static final String kUserDefaultDifferentBoldColor = "different-bold-color";
    public static final String kUserDefaultBoldEnabled = "bold-enabled";

    public static final String kUserDefaultSyncType = "sync-type";
    public static final String kSettingSyncAsked = "sync-asked";
    public static final String kUserDefaultSyncAskFirstTime = "sync-enable-ask-first-2";
    public static final String kUserDefaultSyncConnectionsEnabled = "sync-connections-enabled";
    public static final String kUserDefaultSyncKeysEnabled = "sync-keys-enabled";
    public static final String kUserDefaultSyncMacrosEnabled = "sync-macros-enabled";

    public static final String kUserDefaultExtendedKeys = "extended-keys";
    public static final String kUserDefaultExtendedKeyboard = "extended-keyboard";
    public static final String kUserDefaultLeftSideSwipeLeft = "left-side-swipe-left";
    public static final String kUserDefaultLeftSideSwipeRight = "left-side-swipe-right";
    public static final String kUserDefaultLeftSideSwipeUp = "left-side-swipe-up";
    public static final String kUserDefaultLeftSideSwipeDown = "left-side-swipe-down";
    public static final String kUserDefaultRightSideSwipeLeft = "right-side-swipe-left";
    public static final String kUserDefaultRightSideSwipeRight = "right-side-swipe-right";
    public static final String kUserDefaultRightSideSwipeUp = "right-side-swipe-up";
    public static final String kUserDefaultRightSideSwipeDown = "right-side-swipe-down";

    /**
     * Integer codes for the sync type; None is 0, which is also what getInt or getListKeyValue
     * returns for an unset key.
     */
    public static final int SynchronizationTypeNone       = 0;
    public static final int SynchronizationTypeDropbox   = 1;


    /**
     * Every color key, 22 in all, with each normal color followed by its bold variant; the cursor
     * pair lists text before background, and the ANSI colors follow the standard ANSI index order
     * black, red, green, yellow, blue, magenta, cyan, white.
     */
    public static String[] kColorSettings = {
            kUserDefaultTextColor, kUserDefaultTextBoldColor, kUserDefaultBackgroundColor, kUserDefaultBackgroundBoldColor,
            kUserDefaultCursorTextColor, kUserDefaultCursorColor, kUserDefaultANSIBlackColor, kUserDefaultANSIBlackBoldColor,
            kUserDefaultANSIRedColor, kUserDefaultANSIRedBoldColor, kUserDefaultANSIGreenColor, kUserDefaultANSIGreenBoldColor,
            kUserDefaultANSIYellowColor, kUserDefaultANSIYellowBoldColor, kUserDefaultANSIBlueColor, kUserDefaultANSIBlueBoldColor,
            kUserDefaultANSIMagentaColor, kUserDefaultANSIMagentaBoldColor, kUserDefaultANSICyanColor, kUserDefaultANSICyanBoldColor,
            kUserDefaultANSIWhiteColor, kUserDefaultANSIWhiteBoldColor
    };

    /**
     * ExtendedKeyboardAlways is an alias of OnscreenAndExternal, so the two compare equal as 2.
     */
    public static final int ExtendedKeyboardDisabled = 0;
    public static final int ExtendedKeyboardOnscreen = 1;
    public static final int ExtendedKeyboardOnscreenAndExternal = 2;
    public static final int ExtendedKeyboardAlways = ExtendedKeyboardOnscreenAndExternal;

    /**
     * Tap action codes 0 to 7; 0 means disabled, which matches the fallback getListKeyValue
     * returns for an unset or unparsable value.
     */
    public static final int TapActionDisabled = 0;
    public static final int TapActionShowHideKeyboard = 1;
    public static final int TapActionCopyAll = 2;
    public static final int TapActionPaste = 3;
    public static final int TapActionTouchSelectionMode = 4;
    public static final int TapActionReturnKey = 5;
    public static final int TapActionTabKey = 6;
    public static final int TapActionEscKey = 7;

    /**
     * Gesture codes 0 to 16 map a swipe to a key press, with Ctrl variants for the page keys and
     * both Alt and Ctrl variants for the arrows; 0 again means disabled.
     */
    public static final int TouchGestureActionKeyDisabled = 0;
    public static final int TouchGestureActionKeyLeft = 1;
    public static final int TouchGestureActionKeyRight = 2;
    public static final int TouchGestureActionKeyUp = 3;
    public static final int TouchGestureActionKeyDown = 4;
    public static final int TouchGestureActionKeyPageUp = 5;
    public static final int TouchGestureActionKeyPageDown = 6;
    public static final int TouchGestureActionKeyCtrlPageUp = 7;
    public static final int TouchGestureActionKeyCtrlPageDown = 8;
    public static final int TouchGestureActionKeyAltLeft = 9;
    public static final int TouchGestureActionKeyAltRight = 10;
    public static final int TouchGestureActionKeyAltUp = 11;
    public static final int TouchGestureActionKeyAltDown = 12;
    public static final int TouchGestureActionKeyCtrlLeft = 13;
    public static final int TouchGestureActionKeyCtrlRight = 14;
    public static final int TouchGestureActionKeyCtrlUp = 15;
    public static final int TouchGestureActionKeyCtrlDown = 16;

    /**
     * Looks up the application context's default preferences on every call instead of caching
     * them, so it works wherever SSHApplication.getAppContext() returns a context.
     */
    private static SharedPreferences sharedPreferences() {
        return PreferenceManager.getDefaultSharedPreferences(SSHApplication.getAppContext());
    }

    /**
     * Reads a setting stored as text and parses it as a decimal int: "3" gives 3, a missing or
     * empty value gives 0, and text such as "abc" logs the NumberFormatException and also gives 0.
     */
    public static int getListKeyValue(String key) {
        String value = getString(key);
        if (!TextUtils.isEmpty(value)) {
            try {
                return Integer.parseInt(value);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }
        return 0;
    }

    public static String getString(String key) {
        // A missing key reads as an empty string, never null.
        return sharedPreferences().getString(key, "");
    }

    /**
     * A missing key reads as 0 here and in the long and float getters; in all of the getters, a
     * value stored under the key with another type makes SharedPreferences throw
     * ClassCastException.
     */
    public static int getInt(String key) {
        return sharedPreferences().getInt(key, 0);
    }

    public static long getLong(String key) {
        return sharedPreferences().getLong(key, 0);
    }

    public static float getFloat(String key) {
        return sharedPreferences().getFloat(key, 0);
    }

    public static boolean getBoolean(String key) {
        return sharedPreferences().getBoolean(key, false);
    }

    /**
     * Argument order is value then key, unlike the getters; apply() updates the in-memory store at
     * once and writes to disk in the background, so a later getBoolean in the same process already
     * sees the value.
     */
    public static void setBoolean(boolean value, String key) {
        SharedPreferences.Editor editor = sharedPreferences().edit();
        editor.putBoolean(key, value);
        editor.apply();
    }

    /**
     * Parses a hexadecimal color string into an int, returning 0 when the setting is empty or not
     * valid hex.
     */
    public static int getColor(String key) {
        int color = 0;
        String strColor = getString(key);
        if(!TextUtils.isEmpty(strColor)) {
            // Left-pads with zeros to 8 digits, so "ff0000" becomes "00ff0000", which yields
            // 0x00FF0000 with a zero top byte.
            while(strColor.length() < 8)
                strColor = "0" + strColor;

            // Longer text keeps only its first 8 digits: "FF00FF00AA" is read as FF00FF00.
            if(strColor.length() > 8) {
                strColor = strColor.substring(0, 8);
            }

            try {
                // BigInteger is used because values above 7FFFFFFF, such as FFFF0000, make
                // Integer.parseInt throw; intValue keeps the low 32 bits, turning 4294901760 into
                // -65536, the same bit pattern 0xFFFF0000.
                BigInteger bigColor = new BigInteger(strColor, 16);
                color = bigColor.intValue();
            } catch (NumberFormatException e) {
            }
        }

        return color;
    }
}
