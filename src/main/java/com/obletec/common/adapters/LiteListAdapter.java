/*
 * Caps the number of rows a SimpleAdapter reports at a limit from an optional callback, so the
 * list shows at most that many of its bound map rows.
 */
package com.obletec.common.adapters;

import android.content.Context;
import android.widget.SimpleAdapter;

import java.util.List;
import java.util.Map;

public class LiteListAdapter extends SimpleAdapter {

	public static interface LiteListAdapterCallback {
		public int maximumNumberOfRows();
	}
	
	private LiteListAdapterCallback mCallback = null;
	
	public LiteListAdapter(Context context,
			List<? extends Map<String, ?>> data, int resource, String[] from,
			int[] to) {
		super(context, data, resource, from, to);
	}
	
	public void setCallback(LiteListAdapterCallback callback) {
		mCallback = callback;
	}
	
	@Override
	public int getCount() {
		int result = super.getCount();
		if (mCallback != null) {
			int n = mCallback.maximumNumberOfRows();
			// A negative limit means no cap: a limit of 5 with 12 rows gives 5, and a limit of -1
			// gives 12.
			if (n >= 0) {
				result = Math.min(n, result);
			}
		}
		return result;
	}

}
