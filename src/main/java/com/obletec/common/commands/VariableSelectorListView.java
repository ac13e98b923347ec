package com.obletec.common.commands;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ExpandableListView;

/**
 * Expandable command editor listview. This one allows to block layout in situations
 * when immediate layout cant be realized while allowing the listview to do its best.
 */

public class VariableSelectorListView extends ExpandableListView {

    /**
     * While true, requestLayout calls are dropped, not deferred.
     */
    private boolean mBlockLayout;

    public VariableSelectorListView(Context context) {
        super(context);
        mBlockLayout = false;
    }

    public VariableSelectorListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mBlockLayout = false;
    }

    public VariableSelectorListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mBlockLayout = false;
    }

    @Override
    public void requestLayout() {
        if (!mBlockLayout) super.requestLayout();
    }

    /**
     * This checks exactly one child in the group and unchecks the rest. With updateLayout false,
     * layout requests raised meanwhile are discarded, so the caller must lay out later.
     */
    public void setSingleChildItemChecked(int groupPosition, int childPosition, boolean value, boolean updateLayout) {
        if (!updateLayout) mBlockLayout = true;
        for (int i = 0; i < getExpandableListAdapter().getChildrenCount(groupPosition); i++) {
            setItemChecked(getFlatListPosition(getPackedPositionForChild(groupPosition, i)), i == childPosition);
        }
        if (!updateLayout) mBlockLayout = false;
    }

}
