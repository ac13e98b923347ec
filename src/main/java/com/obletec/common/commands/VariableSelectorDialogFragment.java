/*
 * Shows a dialog where the user picks a value for each %name% placeholder in a command.
 * instantinate stores the title, command and offered values and extracts the placeholders.
 * onCreateView builds an expanded list with one group per placeholder, whose children are the
 * offered values followed by an editable custom-value row. Row clicks and custom-editor events
 * write into mSelectedValues, keyed by placeholder, and enable OK once every placeholder has an
 * entry. OK passes the command and that map to variableSelected, while Cancel or a dialog cancel
 * calls variableSelectionCancelled.
 */
package com.obletec.common.commands;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;

import com.obletec.vssh.R;
import com.obletec.vssh.ui.ObletecDialogFragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Command variable selector dialog fragment. Can be instantinated with static
 * instantinate method and presented. Fires "variableSelected" callback with the
 * map of selected variable values when user presses "OK" button
 */
public class VariableSelectorDialogFragment extends ObletecDialogFragment {

    /**
     * Dereferenced without a null check by onCancel and both buttons, so setListener must be
     * called before the dialog can be closed.
     */
    private VariableSelectorListener mListener;
    private List<String> mVariables;
    /**
     * Keyed by placeholder including its % signs, such as "%host%"; each list holds maps read
     * through the keys "name" and "value".
     */
    private Map<String, List<Map<String, String>>> mVariableValues;
    private String mTitle;
    private String mCommand;
    /**
     * Maps a placeholder to its chosen value, one entry per group, overwritten on each new choice,
     * so its size counts the groups that have a value.
     */
    private Map<CharSequence, CharSequence> mSelectedValues;

    public VariableSelectorDialogFragment() {
        mSelectedValues = new HashMap<CharSequence, CharSequence>();
        mListener = null;
    }

    /**
     * Create variable selector dialog
     *
     * @param title          Dialog title
     * @param command        command to process
     * @param variableValues possible variable values
     * @return new variable selector dialog instance
     */
    public static VariableSelectorDialogFragment instantinate(String title, String command, Map<String, List<Map<String, String>>> variableValues) {
        VariableSelectorDialogFragment instance = new VariableSelectorDialogFragment();
        instance.mTitle = title;
        instance.mCommand = command;
        instance.mVariableValues = variableValues;
        // Distinct placeholders in first-appearance order; group i of the list shows
        // mVariables.get(i).
        instance.mVariables = CommandHelper.commandVariableNames(command);
        return instance;
    }

    /**
     * The dialog was cancelled; notifies the listener
     *
     * @param dialog Dialog being canceled
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        // Runs on a back press or an outside touch, since onCreateView makes the dialog
        // cancelable.
        mListener.variableSelectionCancelled();
        super.onCancel(dialog);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // A copy that the framework recreated, as on a rotation, has no command or listener, so
        // it closes without showing.
        if (mVariables == null) {
            setShowsDialog(false);
            dismiss();
            return null;
        }

        View rootView = inflater.inflate(R.layout.fragment_variable_values, container);
        getDialog().setTitle(mTitle);
        getDialog().setCancelable(true);
        setCancelable(true);

        final ExpandableListView lv = (ExpandableListView) rootView.findViewById(R.id.listview);
        final Button btnOk = (Button) rootView.findViewById(R.id.button_ok);
        final Button btnCancel = (Button) rootView.findViewById(R.id.button_cancel);

        List<Map<String, Object>> groupsData = new ArrayList<Map<String, Object>>();
        List<List<Map<String, Object>>> childrenData = new ArrayList<List<Map<String, Object>>>();

        for (int i = 0; i < mVariables.size(); i++) {
            String variable = mVariables.get(i);

            Map<String, Object> groupData = new HashMap<String, Object>();
            // The header shows the bare name ("%host%" shows "host"), while "value" keeps the full
            // placeholder used as the key in mSelectedValues.
            groupData.put("name", variable.replace("%", ""));
            groupData.put("value", variable);
            groupsData.add(groupData);

            List<Map<String, Object>> groupItems = new ArrayList<Map<String, Object>>();

            List<Map<String, String>> values = null;
            if (mVariableValues != null) {
                values = mVariableValues.get(variable);
            }
            if (values != null) {
                for (Map<String, String> value : values) {
                    // Rows without a name show their value instead; "original" keeps the source
                    // map next to the display copy.
                    HashMap<String, Object> adapterItem = new HashMap<String, Object>(value);
                    String name = value.get("name");
                    if (TextUtils.isEmpty(name)) {
                        adapterItem.put("name", adapterItem.get("value"));
                    }
                    adapterItem.put("original", value);
                    groupItems.add(adapterItem);
                }
            }
            // Added last in every group, including groups with no offered values, so the listeners
            // find it at getChildrenCount - 1.
            Map<String, Object> customValueItem = new HashMap<String, Object>();
            customValueItem.put("value", "Custom value");
            customValueItem.put("name", "");
            groupItems.add(customValueItem);
            childrenData.add(groupItems);
        }

        // Groups bind "name" to one text view; children bind "name" and "value" to two.
        VariableSelectorAdapter adapter = new VariableSelectorAdapter(
                getActivity(),
                groupsData,
                android.R.layout.simple_expandable_list_item_1,
                android.R.layout.simple_expandable_list_item_1,
                new String[]{"name"},
                new int[]{android.R.id.text1},
                childrenData,
                R.layout.list_item_subtitle_selectable,
                R.layout.list_item_edit_selectable,
                new String[]{"name", "value"},
                new int[]{android.R.id.text1, android.R.id.text2}
        );
        adapter.setEditListener(new VariableSelectorAdapter.OnCustomEditorListener() {

            // Set while the loop below re-checks rows, so a focus callback raised during that loop
            // does not run it again.
            private boolean mNestedEvent = false;

            @Override
            public void onCustomEditorTextChanged(VariableSelectorAdapter adapter, int groupPosition, CharSequence text) {
                String variableName = (String) ((Map<String, Object>) adapter.getGroup(groupPosition)).get("value");
                int targetChild = adapter.getChildrenCount(groupPosition) - 1;
                // Typing is recorded only while the custom row is the checked one in its group, so
                // edits do not overwrite an offered value chosen there.
                if (lv.isItemChecked(lv.getFlatListPosition(ExpandableListView.getPackedPositionForChild(groupPosition, targetChild)))) {
                    mSelectedValues.put(variableName, text);
                }
            }

            @Override
            public void onCustomEditorFocused(VariableSelectorAdapter adapter, EditText editText, int groupPosition, CharSequence text) {
                String variableName = (String) ((Map<String, Object>) adapter.getGroup(groupPosition)).get("value");
                // Focusing the editor records its current text at once and, if the custom row is
                // not yet checked, checks it and unchecks the group's other rows.
                mSelectedValues.put(variableName, text);
                int targetChild = adapter.getChildrenCount(groupPosition) - 1;
                if (!mNestedEvent && !lv.isItemChecked(lv.getFlatListPosition(ExpandableListView.getPackedPositionForChild(groupPosition, targetChild)))) {
                    mNestedEvent = true;
                    for (int i = 0; i < adapter.getChildrenCount(groupPosition); i++) {
                        lv.setItemChecked(lv.getFlatListPosition(ExpandableListView.getPackedPositionForChild(groupPosition, i)), i == targetChild);
                    }
                    new Handler().post(new Runnable() {
                        @Override
                        public void run() {
                            // Re-focus the custom value editor after its item got checked.
                            editText.clearFocus();
                            editText.requestFocus();
                        }
                    });
                    mNestedEvent = false;
                }
                // Keys come only from group placeholders, so reaching mVariables.size() means
                // every group has a value; with one placeholder, the first choice enables OK.
                if (mSelectedValues.size() >= mVariables.size()) {
                    btnOk.setEnabled(true);
                }
            }
        });

        lv.setAdapter(adapter);

        for (int i = 0; i < groupsData.size(); i++) {
            lv.expandGroup(i);
        }

        // Multiple choice lets each group keep its own checked row; the loops over a group's
        // children narrow that to one checked row per group.
        lv.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        lv.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                ExpandableListAdapter adapter = parent.getExpandableListAdapter();
                Map<String, Object> groupData = (Map<String, Object>) adapter.getGroup(groupPosition);
                Map<String, Object> itemData = (Map<String, Object>) adapter.getChild(groupPosition, childPosition);
                String variableName = (String) groupData.get(CommandHelper.kObletecCommandVariableValueValue);
                String variableValue = (String) itemData.get(CommandHelper.kObletecCommandVariableValueValue);
                mSelectedValues.put(variableName, variableValue);
                for (int i = 0; i < adapter.getChildrenCount(groupPosition); i++) {
                    lv.setItemChecked(lv.getFlatListPosition(ExpandableListView.getPackedPositionForChild(groupPosition, i)), i == childPosition);
                }
                if (mSelectedValues.size() >= mVariables.size()) {
                    btnOk.setEnabled(true);
                }
                // Returning true marks the click as handled.
                return true;
            }
        });

        // Starts disabled; only the two size checks above enable it, and nothing disables it
        // again.
        btnOk.setEnabled(false);

        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismissed before the callback, which receives the live map held by this
                // fragment.
                dismiss();
                mListener.variableSelected(mCommand, mSelectedValues);
            }
        });

        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                mListener.variableSelectionCancelled();
            }
        });

        return rootView;
    }

    /**
     * Get variable selection listener
     *
     * @return variable selection listener to move events to
     */
    public VariableSelectorListener getListener() {
        return mListener;
    }

    /**
     * Set variable selection listener
     *
     * @param mListener variable selection listener to move events to
     */
    public void setListener(VariableSelectorListener mListener) {
        this.mListener = mListener;
    }

    public static interface VariableSelectorListener {

        /**
         * User selected values for variables in the command
         *
         * @param command        command in which variables are being replaced
         * @param selectedValues map in which keys are variable placeholders (like
         *                       %login%) and values are variable values
         */
        public void variableSelected(String command, Map<CharSequence, CharSequence> selectedValues);

        /**
         * User canceled the variable selection.
         */
        public void variableSelectionCancelled();

    }

}
