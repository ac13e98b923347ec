/*
 * Edits the name and body of one macro held in the shared SSHActivityManager, which must have the
 * macro and, optionally, a listener set before the dialog opens. onCreateView builds a
 * three-column grid and fillView adds a name field, a multi-line body field, an error label and
 * Save and Cancel buttons. Save requires a non-empty name, copies both fields into the item and
 * stores it through SSHSessionManager; only a successful save closes the dialog and notifies the
 * listener. Cancel closes and notifies the listener without changing the item.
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

import com.obletec.vssh.core.SSHActivityManager;
import com.obletec.vssh.core.SSHMacroItem;
import com.obletec.vssh.core.SSHSessionManager;
import com.obletec.vssh.ui.ObletecDialogFragment;
import com.obletec.vssh.ui.ObletecGridBuilder;

import java.io.IOException;

public class MacroEditDialogFragment  extends ObletecDialogFragment
{
	/**
	 * Created in fillView; null until onCreateView has built the view.
	 */
	private EditText txtName = null;
	private EditText txtBody = null;
	private TextView txtError = null;

    // -----------------------------------------------------------------------------------------------------------------
    public void fillView(ObletecGridBuilder builder, GridLayout rootView)
    {
        // The macro comes from SSHActivityManager, so the fields start from its current name and
        // body.
        SSHMacroItem item = SSHActivityManager.getIntance().getMacroItem();

        builder.addTextLabel("Name:");
        txtName = builder.addEditView(item.getName(),"name",
                true,0,
                0,null,
                0,null);

        builder.addTextLabel("Body:");
        txtBody = builder.addMultiEditView( item.getValue(), txtName, 200, true);
        txtError = builder.addErrorLabel("");

        builder.addButtons( "Save",Dialog.BUTTON_POSITIVE, mButtonListener,
                "Cancel",Dialog.BUTTON_NEGATIVE, mButtonListener);
    }

    // -----------------------------------------------------------------------------------------------------------------
    @Override
    public void showEditErrorMessage(String error, View focusView)
    {
        // Shows the message in this dialog's error label, then lets the base class handle the
        // focus view.
        txtError.setText(error);
        super.showEditErrorMessage(error, focusView);
    }

    // -----------------------------------------------------------------------------------------------------------------
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Non-cancelable on both dialog and fragment, so only Save or Cancel can close it.
        getDialog().setTitle("Macro");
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

        // Only the name is checked; an empty body is accepted and saved.
        if (TextUtils.isEmpty( txtName.getText().toString()) )
        {
            showEditErrorMessage("Name cannot be empty",txtName);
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
            // Button constants come back from the view's Integer tag set by addButtons.
            if ( (Integer)v.getTag() == Dialog.BUTTON_POSITIVE )
            {
                // A failed save keeps the dialog open with its error shown.
                if (checkValues() && saveValues())
                {
                    dismiss();

                    // The listener is optional; when set it receives the shared item after the
                    // dialog is dismissed.
                    if ( SSHActivityManager.getIntance().getMacroListener() != null )
                        SSHActivityManager.getIntance().getMacroListener().onMacroEditSave(  SSHActivityManager.getIntance().getMacroItem() );
                }
            }
            else
            if ( (Integer)v.getTag() == Dialog.BUTTON_NEGATIVE )
            {
                dismiss();

                if ( SSHActivityManager.getIntance().getMacroListener() != null )
                    SSHActivityManager.getIntance().getMacroListener().onMacroEditCancel(  SSHActivityManager.getIntance().getMacroItem() );
            }
        }
    };

    // -----------------------------------------------------------------------------------------------------------------
	public boolean saveValues()
	{
		SSHMacroItem item = SSHActivityManager.getIntance().getMacroItem();

		// The item is changed before saving, so if saveMacro fails the in-memory item already
		// holds the new name and body while the dialog stays open.
		item.setName(txtName.getText().toString());
        item.setValue(txtBody.getText().toString());

		try
		{
			SSHSessionManager.getInstance().saveMacro(item);
		} 
		catch (IOException e)
		{
			// The error is shown with focus on the body field and false keeps the dialog open.
			showEditErrorMessage(e.getLocalizedMessage(),txtBody);

			e.printStackTrace();
			return false;
		}
		return true;
	}
	

    // -----------------------------------------------------------------------------------------------------------------
    public interface MacroEditDialogFragmentListener
    {
        void onMacroEditCancel(SSHMacroItem item);
        void onMacroEditSave(SSHMacroItem item);
    };
}
