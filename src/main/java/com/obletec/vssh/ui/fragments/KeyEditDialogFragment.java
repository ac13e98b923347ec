/*
 * Edits the name and passphrase of one private key held in the shared SSHActivityManager, which
 * must have the key and, optionally, a listener set before the dialog is shown. onCreateView
 * builds a three-column grid and fillView fills it with the fields, an error label and Save and
 * Cancel buttons. On Save the name is checked as non-empty, then the key is renamed and saved
 * through SSHSessionManager; the dialog closes and the listener is told only when both steps work.
 * Cancel closes at once and tells the listener, without touching the key.
 */
package com.obletec.vssh.ui.fragments;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v7.widget.GridLayout;
import android.text.InputType;
import android.text.TextUtils;
import android.text.method.PasswordTransformationMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.obletec.vssh.core.SSHActivityManager;
import com.obletec.vssh.core.SSHPrivateKeyItem;
import com.obletec.vssh.core.SSHSessionManager;
import com.obletec.vssh.ui.ObletecDialogFragment;
import com.obletec.vssh.ui.ObletecGridBuilder;

import java.io.IOException;

/**
 * The edit dialog for one private key; validation and save failures are shown in the error label
 * while the dialog stays open.
 */
@SuppressWarnings("UnusedDeclaration")
public class KeyEditDialogFragment extends ObletecDialogFragment
{
	/**
	 * Created in fillView, so they are null until onCreateView has run; checkValues, saveValues
	 * and showEditErrorMessage rely on them being set.
	 */
	private EditText txtName = null;
	private EditText txtPassphrase = null;
	private TextView txtError = null;

    // -----------------------------------------------------------------------------------------------------------------
    public void fillView(ObletecGridBuilder builder, GridLayout rootView)
    {
        // Reads the item shared through SSHActivityManager; the fields start from its current name
        // and passphrase.
        SSHPrivateKeyItem item = SSHActivityManager.getIntance().getPrivateKeyItem();

        builder.addTextLabel("Name:");
        txtName = builder.addEditView(   item.getName(),"name",
                true,0,
                0,null,
                0,null);

        builder.addTextLabel("Passphrase:");
        // The input type asks for a password field without suggestions, and the transformation
        // method masks the typed characters.
        txtPassphrase = builder.addEditView( item.getPassphrase(),"passphrase",
                true,0,
                InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS | InputType.TYPE_CLASS_TEXT,PasswordTransformationMethod.getInstance(),
                0,txtName );
        txtError = builder.addErrorLabel("");

        // Both buttons use the same listener, which compares the clicked view's tag with the
        // button constant given here.
        builder.addButtons( "Save",Dialog.BUTTON_POSITIVE, mButtonListener,
                "Cancel",Dialog.BUTTON_NEGATIVE, mButtonListener);
    }

    // -----------------------------------------------------------------------------------------------------------------
    @Override
    public void showEditErrorMessage(String error, View focusView)
    {
        // Puts the message in the dialog's own error label before the base class handles it with
        // the focus view.
        txtError.setText(error);
        super.showEditErrorMessage(error, focusView);
    }

    // -----------------------------------------------------------------------------------------------------------------
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Both the dialog and the fragment are made non-cancelable, so back or an outside touch
        // cannot close it and the listener always gets either a save or a cancel call.
        getDialog().setTitle("Private key");
        getDialog().setCancelable(false);
        setCancelable(false);

        final GridLayout gl = new GridLayout(getActivity());
        // Three columns to lay out the labels, edit fields and buttons the builder adds.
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

        // Only the name is required; an empty passphrase is accepted.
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
            // The tag is unboxed, so every view that reaches this listener must carry an Integer
            // tag.
            if ( (Integer)v.getTag() == Dialog.BUTTON_POSITIVE )
            {
                // A failed rename or save keeps the dialog open with its error shown.
                if (checkValues() && saveValues())
                {
                    dismiss();

                    // The listener is optional and gets the same shared item that was just renamed
                    // and saved.
                    if ( SSHActivityManager.getIntance().getPrivateKeyListener() != null )
                        SSHActivityManager.getIntance().getPrivateKeyListener().onKeyEditSave(  SSHActivityManager.getIntance().getPrivateKeyItem());
                }
            }
            else
            if ( (Integer)v.getTag() == Dialog.BUTTON_NEGATIVE )
            {
                dismiss();

                if ( SSHActivityManager.getIntance().getPrivateKeyListener() != null )
                    SSHActivityManager.getIntance().getPrivateKeyListener().onKeyEditCancel(  SSHActivityManager.getIntance().getPrivateKeyItem());
            }
        }
    };

    // -----------------------------------------------------------------------------------------------------------------
	public boolean saveValues()
	{
		SSHPrivateKeyItem item = SSHActivityManager.getIntance().getPrivateKeyItem();
		boolean ok = true;
		
		// Rename and save run independently: a failed rename is reported, but the passphrase is
		// still set and saved. If both fail, the second message replaces the first in the error
		// label. Returns false when either failed.
		try
		{
			// The rename runs with the current text even when the name is unchanged.
			SSHSessionManager.getInstance().renameKey(item, txtName.getText().toString());
		} 
		catch (IOException e)
		{
			showEditErrorMessage(e.getLocalizedMessage(),txtName);
			ok = false;
			
			e.printStackTrace();
		}
		
        item.setPassphrase(txtPassphrase.getText().toString());
        
		try 
		{
			SSHSessionManager.getInstance().saveKey(item);
		} 
		catch (IOException e) 
		{
			showEditErrorMessage(e.getLocalizedMessage(),txtPassphrase);
			ok = false;
			
			e.printStackTrace();
		}
		return ok;
	}
	


    // -----------------------------------------------------------------------------------------------------------------
    public interface KeyEditDialogFragmentListener
    {
        /**
         * Both callbacks receive the item from SSHActivityManager; on cancel it holds the values
         * it had before the dialog opened.
         */
        void onKeyEditCancel(SSHPrivateKeyItem privateKey);
        void onKeyEditSave(SSHPrivateKeyItem privateKey);
    };
}
