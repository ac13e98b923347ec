/*
 * Limits how many child rows each group of an expandable list reports. When a callback is set, it
 * asks the callback for a per-group maximum each time the list view queries the child count. With
 * no callback, the counts from the child data are used unchanged.
 */
package com.obletec.common.adapters;

import android.content.Context;
import android.widget.SimpleExpandableListAdapter;

import java.util.List;
import java.util.Map;

/**
 * Caps the children shown in each group of a SimpleExpandableListAdapter at a limit supplied by a
 * callback.
 */
public class LiteExpandableListAdapter extends SimpleExpandableListAdapter {

	public static interface LiteExpandableListAdapterCallback {
		public int maximumNumberOfRows(int groupPosition);
	}

	private LiteExpandableListAdapterCallback mCallback = null;

	public LiteExpandableListAdapter(Context context,
			List<? extends Map<String, ?>> groupData, int groupLayout, String[] groupFrom, int[] groupTo,
			List<? extends List<? extends Map<String, ?>>> childData, int childLayout, String[] childFrom,
			int[] childTo) {
		super(context, groupData, groupLayout, groupFrom, groupTo, childData, childLayout, childFrom, childTo);
	}

	public void setCallback(LiteExpandableListAdapterCallback callback) {
		mCallback = callback;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		int result = super.getChildrenCount(groupPosition);
		if (mCallback != null) {
			// The callback is asked on every count query, so the limit it returns can change
			// between calls without rebuilding the adapter.
			int n = mCallback.maximumNumberOfRows(groupPosition);
			// A negative limit means no cap.
			if (n >= 0) {
				// Example: a group with 12 children and a limit of 5 reports 5; a limit of 20
				// leaves it at 12, and a limit of 0 hides every child.
				result = Math.min(n, result);
			}
		}
		return result;
	}

}
