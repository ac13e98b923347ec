/*
 * Makes a two-line list row checkable by passing every Checkable call to its first direct child
 * that implements Checkable. setChecked, isChecked and toggle each search the children again on
 * every call, so a checkable child added or replaced later is used. With no such child, setting
 * and toggling do nothing and isChecked reports false.
 */
package com.obletec.common.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Checkable;
import android.widget.TwoLineListItem;

public class CheckedTwoLineListItem extends TwoLineListItem implements Checkable {

    public CheckedTwoLineListItem(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public CheckedTwoLineListItem(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CheckedTwoLineListItem(Context context) {
        super(context);
    }

    /**
     * Scans only direct children in index order and returns the first match, so with two checkable
     * children the second is never reached; nested views are not searched.
     */
    private Checkable findChildCheckable() {
        Checkable result = null;
        for (int i=0; i<getChildCount(); i++) {
            View child = getChildAt(i);
            if (child instanceof Checkable) {
                result = (Checkable)child;
                break;
            }
        }

        return result;
    }

    @Override
    public void setChecked(boolean checked) {
        Checkable checkableChild = findChildCheckable();
        if (checkableChild != null) {
            checkableChild.setChecked(checked);
        }
    }

    @Override
    public boolean isChecked() {
        boolean  result = false;

        Checkable checkableChild = findChildCheckable();
        if (checkableChild != null) {
            result = checkableChild.isChecked();
        }

        return result;
    }

    @Override
    public void toggle() {
        Checkable checkableChild = findChildCheckable();
        if (checkableChild != null) {
            checkableChild.toggle();
        }
    }
}
