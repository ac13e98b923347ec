/*
 * The base simple adapter builds group and child rows from the given maps. For the final child of
 * a group, this adapter looks up the EditText and, only on a freshly inflated row, attaches a text
 * watcher and a focus listener that forward to whatever listener setEditListener last stored. The
 * group position is written into the field's tag on every bind, and the listeners read it only
 * when an event fires, so one set of listeners serves whatever group the recycled row currently
 * shows. A null listener turns both callbacks into no-ops.
 */
package com.obletec.common.commands;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.SimpleExpandableListAdapter;

import com.obletec.vssh.R;

import java.util.List;
import java.util.Map;

/**
 * Variable values grouped by variable. The last child of each group is the custom value row,
 * whose editor reports its text and focus to the OnCustomEditorListener.
 */
public class VariableSelectorAdapter extends SimpleExpandableListAdapter {

    public interface OnCustomEditorListener {
        void onCustomEditorTextChanged(VariableSelectorAdapter adapter, int groupPosition, CharSequence text);

        void onCustomEditorFocused(VariableSelectorAdapter adapter, EditText editText, int groupPosition, CharSequence text);
    }

    private OnCustomEditorListener mEditListener = null;

    public VariableSelectorAdapter(Context context, List<? extends Map<String, ?>> groupData,
            int expandedGroupLayout, int collapsedGroupLayout, String[] groupFrom, int[] groupTo,
            List<? extends List<? extends Map<String, ?>>> childData, int childLayout, int lastChildLayout,
            String[] childFrom, int[] childTo) {
        // Uses the base constructor with separate expanded and collapsed group layouts and a
        // separate layout for the last child, which is where the row with the editor comes from.
        super(context, groupData, expandedGroupLayout, collapsedGroupLayout, groupFrom, groupTo, childData,
                childLayout, lastChildLayout, childFrom, childTo);
    }

    public void setEditListener(OnCustomEditorListener listener) {
        mEditListener = listener;
    }

    /** The custom value row has a layout of its own, so rows are recycled by kind. */
    @Override
    public int getChildTypeCount() {
        return 2;
    }

    @Override
    public int getChildType(int groupPosition, int childPosition) {
        // Type 1 marks the last child, matching the row built from the last-child layout. For
        // example, with 4 children position 3 is type 1 and positions 0 to 2 are type 0, so the
        // list only passes back a recycled view of the same layout.
        return childPosition == getChildrenCount(groupPosition) - 1 ? 1 : 0;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView,
            ViewGroup parent) {
        View view = super.getChildView(groupPosition, childPosition, isLastChild, convertView, parent);
        if (isLastChild) {
            // The last-child layout has to contain an EditText with the id custom_value for this
            // cast and the calls below to work.
            final EditText editText = (EditText) view.findViewById(R.id.custom_value);
            // The group travels in the tag, so a recycled row reports the group it shows now.
            if (convertView == null) {
                editText.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        // Sends the whole current text after each change, not just the changed
                        // range.
                        if (mEditListener != null) {
                            mEditListener.onCustomEditorTextChanged(VariableSelectorAdapter.this,
                                    (Integer) editText.getTag(), s.toString());
                        }
                    }
                });
                editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View v, boolean hasFocus) {
                        // Only gaining focus is reported; losing focus is ignored. The EditText
                        // itself is passed along with its text.
                        if (hasFocus && mEditListener != null) {
                            mEditListener.onCustomEditorFocused(VariableSelectorAdapter.this, editText,
                                    (Integer) editText.getTag(), editText.getText().toString());
                        }
                    }
                });
            }
            editText.setTag(groupPosition);
        }
        return view;
    }
}
