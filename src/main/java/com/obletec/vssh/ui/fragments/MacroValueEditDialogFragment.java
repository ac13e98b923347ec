/*
 * Edits a name and value pair that the caller passes as a map under the keys "name" and "value",
 * and hands the same map back through a listener. instanctinate stores the map and listener
 * directly on a new instance, and onCreateView builds a three-column grid that fillView fills from
 * the map. Save requires a non-empty value, writes both fields back into the map in place, then
 * calls the listener and closes; Cancel calls the listener and closes without writing. If the
 * framework recreates the fragment, map and listener are null and onCreateView closes it instead.
 */
package com.obletec.vssh.ui.fragments;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v7.widget.GridLayout;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.obletec.vssh.ui.ObletecDialogFragment;
import com.obletec.vssh.ui.ObletecGridBuilder;

import java.util.Map;

public class MacroValueEditDialogFragment  extends ObletecDialogFragment
{
	private EditText txtName = null;
	private EditText txtValue = null;
	private TextView txtError = null;
    /**
     * The caller's map, edited in place, so the caller sees new values in the same object it
     * passed.
     */
    private Map<String,String> mEditValue = null;
    private MacroValueEditDialogFragmentListener mListener = null;

    // -----------------------------------------------------------------------------------------------------------------
    public interface MacroValueEditDialogFragmentListener
    {
        void onMacroValueEditCancel();
        void onMacroValueEditSave( Map<String,String> value );
    }
    // -----------------------------------------------------------------------------------------------------------------
    public static MacroValueEditDialogFragment instanctinate(Map<String,String> value, MacroValueEditDialogFragmentListener listener)
    {
        MacroValueEditDialogFragment instance = new MacroValueEditDialogFragment();
        instance.mEditValue = value;
        instance.mListener = listener;
        return instance;
    }
    // -----------------------------------------------------------------------------------------------------------------
    public void fillView(ObletecGridBuilder builder, GridLayout rootView)
    {
        builder.addTextLabel("Name:");
        // A key missing from the map starts its field with null.
        txtName = builder.addEditView(   mEditValue.get("name"),"name",
                                         true,0,
                                         0,null,
                                         0,null);

        builder.addTextLabel("Value:");
        txtValue = builder.addEditView(  mEditValue.get("value"),
                                          "value",
                                          true,0,
                                          0,null,
                                          0,txtName );
        txtError = builder.addErrorLabel("");

        builder.addButtons( "Save",Dialog.BUTTON_POSITIVE, mButtonListener,
                            "Cancel",Dialog.BUTTON_NEGATIVE, mButtonListener);
    }

    // -----------------------------------------------------------------------------------------------------------------
    @Override
    public void showEditErrorMessage(String error, View focusView)
    {
        txtError.setText(error);
        super.showEditErrorMessage(error, focusView);
    }

    // -----------------------------------------------------------------------------------------------------------------
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // A copy that the framework recreated, as on a rotation, has no value or listener, so it
        // closes without showing.
        if (mEditValue == null)
        {
            setShowsDialog(false);
            dismiss();
            return null;
        }
        getDialog().setTitle("Value");
        getDialog().setCancelable(false);
        setCancelable(false);

        final GridLayout gl = new GridLayout(getActivity());
        gl.setColumnCount(3);
        gl.setMinimumWidth(200);
        GridLayout.LayoutParams params = new GridLayout.LayoutParams();
        params.width = GridLayout.LayoutParams.MATCH_PARENT;
        params.height = GridLayout.LayoutParams.WRAP_CONTENT;
        params.leftMargin = 5;
        params.rightMargin = 5;
        params.topMargin = 5;
        params.bottomMargin = 5;
        gl.setLayoutParams(params);
        gl.setOrientation(GridLayout.HORIZONTAL);
        gl.setScrollContainer(true);
        gl.setVerticalScrollBarEnabled(true);
        gl.setHorizontalScrollBarEnabled(false);

        fillView(new ObletecGridBuilder(getActivity(),gl),gl);

        return gl;
    }

    // -----------------------------------------------------------------------------------------------------------------
    private boolean checkValues()
    {
        boolean ok = true;

        // Only the value is required here; an empty name is accepted.
        if (TextUtils.isEmpty( txtValue.getText().toString()) )
        {
            showEditErrorMessage("Value cannot be empty", txtValue);
            ok = false;
        }

        return ok;
    }

    // -----------------------------------------------------------------------------------------------------------------
    private final View.OnClickListener mButtonListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            if ( (Integer)v.getTag() == Dialog.BUTTON_POSITIVE )
            {
                // saveValues runs first so the map handed to the listener already holds the edited
                // text.
                if (checkValues())
                {   saveValues();
                    mListener.onMacroValueEditSave(mEditValue);
                    dismiss();
                }
            } else if ( (Integer)v.getTag() == Dialog.BUTTON_NEGATIVE )
            {
                // Cancel skips saveValues, so the caller's map keeps its old contents.
                mListener.onMacroValueEditCancel();
                dismiss();
            }
        }
    };

    // -----------------------------------------------------------------------------------------------------------------
	private  void saveValues()
	{
        // put replaces existing entries or adds the keys if the map lacked them.
        mEditValue.put("name",txtName.getText().toString());
        mEditValue.put("value",txtValue.getText().toString());
	}
}
