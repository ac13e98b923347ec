/*
 * Gathers the key codes and meta masks used for keyboard input under one class. Platform KeyEvent
 * values are copied into static fields when the class loads, and fixed numbers are defined for the
 * function keys F13 to F35 and PF1 to PF4. The static initializer fills the non-final fields, so
 * they hold their values once the class is first touched. Because the class extends KeyEvent, its
 * two-argument constructor can wrap any of these codes in a real event.
 */
package com.obletec.vssh.core;

import android.os.Build;
import android.view.KeyEvent;

public class ObletecKeyEvent extends KeyEvent {

    public static final int CUSTOM_KEY_BASE = 300;
    /**
     * These fields are non-final so the static block can pick their values at class load. Java
     * runs that block before any outside read, so callers always see the assigned codes.
     */
    public static int KEYCODE_ESCAPE;
    public static int KEYCODE_CTRL_LEFT;
    public static int KEYCODE_FORWARD_DEL;
    public static int KEYCODE_MOVE_END;
    public static int KEYCODE_MOVE_HOME;

    public static int KEYCODE_F1;
    public static int KEYCODE_F2;
    public static int KEYCODE_F3;
    public static int KEYCODE_F4;
    public static int KEYCODE_F5;
    public static int KEYCODE_F6;
    public static int KEYCODE_F7;
    public static int KEYCODE_F8;
    public static int KEYCODE_F9;
    public static int KEYCODE_F10;
    public static int KEYCODE_F11;
    public static int KEYCODE_F12;
    /**
     * F13 through F35 form one run of consecutive codes, each one more than the last. F13 is 443,
     * F14 is 444 and F35 ends at 465, which is 23 codes in all.
     */
    public static final int KEYCODE_F13 = 443;
    public static final int KEYCODE_F14 = KEYCODE_F13 + 1;
    public static final int KEYCODE_F15 = KEYCODE_F14 + 1;
    public static final int KEYCODE_F16 = KEYCODE_F15 + 1;
    public static final int KEYCODE_F17 = KEYCODE_F16 + 1;
    public static final int KEYCODE_F18 = KEYCODE_F17 + 1;
    public static final int KEYCODE_F19 = KEYCODE_F18 + 1;
    public static final int KEYCODE_F20 = KEYCODE_F19 + 1;
    public static final int KEYCODE_F21 = KEYCODE_F20 + 1;
    public static final int KEYCODE_F22 = KEYCODE_F21 + 1;
    public static final int KEYCODE_F23 = KEYCODE_F22 + 1;
    public static final int KEYCODE_F24 = KEYCODE_F23 + 1;
    public static final int KEYCODE_F25 = KEYCODE_F24 + 1;
    public static final int KEYCODE_F26 = KEYCODE_F25 + 1;
    public static final int KEYCODE_F27 = KEYCODE_F26 + 1;
    public static final int KEYCODE_F28 = KEYCODE_F27 + 1;
    public static final int KEYCODE_F29 = KEYCODE_F28 + 1;
    public static final int KEYCODE_F30 = KEYCODE_F29 + 1;
    public static final int KEYCODE_F31 = KEYCODE_F30 + 1;
    public static final int KEYCODE_F32 = KEYCODE_F31 + 1;
    public static final int KEYCODE_F33 = KEYCODE_F32 + 1;
    public static final int KEYCODE_F34 = KEYCODE_F33 + 1;
    public static final int KEYCODE_F35 = KEYCODE_F34 + 1;

    /**
     * PF1 through PF4 run from 501 to 504. That keeps them clear of the F-key run, which ends at
     * 465, so the two ranges cannot overlap.
     */
    public static final int KEYCODE_PF1 = 501;
    public static final int KEYCODE_PF2 = KEYCODE_PF1 + 1;
    public static final int KEYCODE_PF3 = KEYCODE_PF2 + 1;
    public static final int KEYCODE_PF4 = KEYCODE_PF3 + 1;

    /**
     * The meta masks are copied from KeyEvent as well, so modifier tests and key codes can both be
     * taken from this class.
     */
    public static int META_CTRL_ON;
    public static int META_META_ON;

    static {
        // Both branches assign the same KeyEvent values except for forward delete. From Honeycomb
        // on it takes KEYCODE_FORWARD_DEL; on older versions it takes KEYCODE_DEL, so forward
        // delete shares the ordinary delete code there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            KEYCODE_ESCAPE = KeyEvent.KEYCODE_ESCAPE;
            KEYCODE_CTRL_LEFT = KeyEvent.KEYCODE_CTRL_LEFT;
            KEYCODE_FORWARD_DEL = KeyEvent.KEYCODE_FORWARD_DEL;
            KEYCODE_MOVE_END = KeyEvent.KEYCODE_MOVE_END;
            KEYCODE_MOVE_HOME = KeyEvent.KEYCODE_MOVE_HOME;

            KEYCODE_F1 = KeyEvent.KEYCODE_F1;
            KEYCODE_F2 = KeyEvent.KEYCODE_F2;
            KEYCODE_F3 = KeyEvent.KEYCODE_F3;
            KEYCODE_F4 = KeyEvent.KEYCODE_F4;
            KEYCODE_F5 = KeyEvent.KEYCODE_F5;
            KEYCODE_F6 = KeyEvent.KEYCODE_F6;
            KEYCODE_F7 = KeyEvent.KEYCODE_F7;
            KEYCODE_F8 = KeyEvent.KEYCODE_F8;
            KEYCODE_F9 = KeyEvent.KEYCODE_F9;
            KEYCODE_F10 = KeyEvent.KEYCODE_F10;
            KEYCODE_F11 = KeyEvent.KEYCODE_F11;
            KEYCODE_F12 = KeyEvent.KEYCODE_F12;
            META_CTRL_ON = KeyEvent.META_CTRL_ON;
            META_META_ON = KeyEvent.META_META_ON;
        } else {
            KEYCODE_ESCAPE = KeyEvent.KEYCODE_ESCAPE;
            KEYCODE_CTRL_LEFT = KeyEvent.KEYCODE_CTRL_LEFT;
            KEYCODE_FORWARD_DEL = KeyEvent.KEYCODE_DEL;
            KEYCODE_MOVE_END = KeyEvent.KEYCODE_MOVE_END;
            KEYCODE_MOVE_HOME = KeyEvent.KEYCODE_MOVE_HOME;

            KEYCODE_F1 = KeyEvent.KEYCODE_F1;
            KEYCODE_F2 = KeyEvent.KEYCODE_F2;
            KEYCODE_F3 = KeyEvent.KEYCODE_F3;
            KEYCODE_F4 = KeyEvent.KEYCODE_F4;
            KEYCODE_F5 = KeyEvent.KEYCODE_F5;
            KEYCODE_F6 = KeyEvent.KEYCODE_F6;
            KEYCODE_F7 = KeyEvent.KEYCODE_F7;
            KEYCODE_F8 = KeyEvent.KEYCODE_F8;
            KEYCODE_F9 = KeyEvent.KEYCODE_F9;
            KEYCODE_F10 = KeyEvent.KEYCODE_F10;
            KEYCODE_F11 = KeyEvent.KEYCODE_F11;
            KEYCODE_F12 = KeyEvent.KEYCODE_F12;
            META_CTRL_ON = KeyEvent.META_CTRL_ON;
            META_META_ON = KeyEvent.META_META_ON;
        }
    }

    /**
     * Passes the action and key code straight to KeyEvent's two-argument constructor, so the
     * custom F13 to PF4 numbers can be carried in an ordinary KeyEvent.
     */
    public ObletecKeyEvent(int action, int code) {
        super(action, code);
    }

}
