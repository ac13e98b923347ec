/*
 * Merges several list adapters into one list, inserting a title row before each non-empty section
 * that has a matching entry in the title array. Every position-based method first calls
 * findGlobalPosition, which maps a flat position onto shared fields naming either a title or an
 * adapter and item index. The method then reads those fields, so they are valid only right after
 * that call. Observers are forwarded to each section adapter, and ids and view types are offset
 * per section.
 */
package com.obletec.vssh.ui;

import android.content.Context;
import android.database.DataSetObserver;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;
import android.widget.TextView;

public class GroupedListAdapter implements ListAdapter {
	private final ListAdapter[] sectionItems;
	private final String[] sectionTitles;

	private final Context context;
	private final int sectionResId;
	private final int sectionTextViewResId;

	/**
	 * Result of the last findGlobalPosition call: sectionIndex is set for a title row,
	 * adapterIndex and itemIndex for an item row, and the unused ones stay -1.
	 */
	private int sectionIndex, adapterIndex, itemIndex;

	public GroupedListAdapter(Context context, ListAdapter[] sectionItems,
			String[] sectionTitles, int sectionResId, int sectionTextViewResId) {
		this.context = context;
		this.sectionItems = sectionItems;
		this.sectionTitles = sectionTitles;
		this.sectionResId = sectionResId;
		this.sectionTextViewResId = sectionTextViewResId;
	}

	/**
	 * Walks the sections, counting a title row and then the items of each non-empty one. Example:
	 * titled sections of 2, 0 and 3 items give a title, 2 items, a title and 3 items. Position 4
	 * skips rows 0 to 2, passes the empty section, skips the second title at 3 and lands on
	 * adapter 2, item 0. Returns false past the end.
	 */
	private boolean findGlobalPosition(int position) {
		sectionIndex = -1;
		adapterIndex = -1;
		itemIndex = -1;

		for (int i = 0, len = 0; i < sectionItems.length; i++) {
			ListAdapter adapter = sectionItems[i];
			int count = adapter.getCount();

			if (count > 0) {
				// Sections beyond the end of the title array get no title row.
				if (i < sectionTitles.length) {
					if (len == position) {
						sectionIndex = i;
						return true;
					} else
						len++;
				}

				if (position >= len && position < len + count) {
					adapterIndex = i;
					itemIndex = position - len;
					return true;
				} else
					len += count;
			}
		}

		return false;
	}

	public int getCount() {
		int count = 0;

		// Must count rows the same way findGlobalPosition walks them; the example there gives 3 +
		// 0 + 4 = 7.
		for (int i = 0; i < sectionItems.length; i++) {
			ListAdapter adapter = sectionItems[i];
			int itemCount = adapter.getCount();

			if (itemCount > 0 && i < sectionTitles.length)
				itemCount++;

			count += itemCount;
		}

		return count;
	}

	public Object getItem(int position) {
		boolean found = findGlobalPosition(position);
		if (!found)
			return null;

		if (sectionIndex >= 0)
			return sectionTitles[sectionIndex];

		return sectionItems[adapterIndex].getItem(itemIndex);
	}

	public long getItemId(int position) {
		boolean found = findGlobalPosition(position);
		if (!found)
			return 0;

		// Titles get the section index plus one; items get (adapter index + 1) * 1000 plus the
		// inner id, so item id 5 of adapter 2 yields 3005.
		if (sectionIndex >= 0)
			return sectionIndex + 1;

		return (adapterIndex + 1) * 1000 + sectionItems[adapterIndex].getItemId(itemIndex);
	}

	public int getItemViewType(int position) {
		boolean found = findGlobalPosition(position);
		if (!found)
			return -1;

		if (sectionIndex >= 0)
			return 0;

		// Type 0 is reserved for titles, and each adapter's types follow those of earlier
		// adapters: with 2 types in adapter 0, type 0 of adapter 1 becomes 1 + 2 + 0 = 3.
		int viewType = 1;

		for (int j = 0; j < adapterIndex; j++)
			viewType += sectionItems[j].getViewTypeCount();

		return viewType + sectionItems[adapterIndex].getItemViewType(itemIndex);
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		View view = null;
		boolean found = findGlobalPosition(position);
		if (!found)
			return null;

		if (sectionIndex >= 0) {
			// Title rows are inflated anew each time and ignore convertView.
			LayoutInflater li = LayoutInflater.from(context);
			view = li.inflate(sectionResId, null);

			TextView labelView = (TextView) view.findViewById(sectionTextViewResId);
			labelView.setText(sectionTitles[sectionIndex]);
		} else
			view = sectionItems[adapterIndex].getView(itemIndex, convertView, parent);

		return view;
	}

	public int getViewTypeCount() {
		int count = 0;

		for (ListAdapter adapter : sectionItems)
			count += adapter.getViewTypeCount();

		// One extra type for title rows, added only when the sections report any types at all.
		if (count > 0)
			count++;

		return count;
	}

	public boolean hasStableIds() {
		for (ListAdapter adapter : sectionItems) {
			if (!adapter.hasStableIds())
				return false;
		}

		return true;
	}

	public boolean isEmpty() {
		for (ListAdapter adapter : sectionItems) {
			if (!adapter.isEmpty())
				return false;
		}

		return true;
	}

	public void registerDataSetObserver(DataSetObserver dataSetObserver) {
		// Each section adapter gets the observer, so a change in any section reaches the list.
		for (ListAdapter adapter : sectionItems)
			adapter.registerDataSetObserver(dataSetObserver);
	}

	public void unregisterDataSetObserver(DataSetObserver dataSetObserver) {
		for (ListAdapter adapter : sectionItems)
			adapter.unregisterDataSetObserver(dataSetObserver);
	}

	public void notifyDataSetChanged() {
		// Stops after the first BaseAdapter found.
		for (ListAdapter adapter : sectionItems)
			if (adapter instanceof BaseAdapter) {
				((BaseAdapter) adapter).notifyDataSetChanged();
				break;
			}
	}

	public boolean areAllItemsEnabled() {
		for (ListAdapter adapter : sectionItems)
			if (!adapter.areAllItemsEnabled())
				return false;

		// Title rows are never enabled, and a section with items has one.
		for (int i = 0; i < sectionItems.length && i < sectionTitles.length; i++)
			if (sectionItems[i].getCount() > 0)
				return false;

		return true;
	}

	public boolean isEnabled(int position) {
		boolean found = findGlobalPosition(position);
		if (!found)
			return false;

		// Title rows are never enabled; items defer to their own adapter.
		return (sectionIndex < 0) ? sectionItems[adapterIndex].isEnabled(itemIndex) : false;
	}
}
