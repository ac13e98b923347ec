package com.obletec.vssh.util;

/**
 * Hides and shows the system UI; the session screen uses only its visibility listener.
 */
public abstract class SystemUiHider {

    public interface OnVisibilityChangeListener {
        void onVisibilityChange(boolean visible);
    }
}
