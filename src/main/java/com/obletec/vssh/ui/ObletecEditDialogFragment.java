/*
 * Alert dialog with a single-line text field, optionally masked like a password, whose text the
 * listener reads back through getEditText. EditDialog configures it like an alert dialog without
 * an icon and then adds the edit type to the arguments. onCreateDialogBuilder builds the field
 * when the dialog is created.
 */
package com.obletec.vssh.ui;

import android.app.AlertDialog;
import android.os.Bundle;
import android.text.method.PasswordTransformationMethod;
import android.widget.EditText;

public class ObletecEditDialogFragment extends ObletecAlertDialogFragment {

	public static final int EDIT_DIALOG_NORMAL = 0;
	public static final int EDIT_DIALOG_SECURE = 1;
	
	// Keys for bundle data:
	private static final String ARGUMENT_EDIT_TYPE = "edit_type";

	private EditText editText = null;
	
	// Public method to create a specific alert dialog:
	public static ObletecAlertDialogFragment EditDialog(String title,
			String text, int type, String positiveButton, String negativeButton, String neutralButton,
			Object context, SSHAlertDialogListener listener) {
		ObletecEditDialogFragment result = (ObletecEditDialogFragment)configureAlertDialog(new ObletecEditDialogFragment(), 
				title, text, 0, positiveButton, negativeButton, neutralButton, context, listener);
		// Without this entry, getInt would return 0, which is EDIT_DIALOG_NORMAL.
		result.getArguments().putInt(ARGUMENT_EDIT_TYPE,  type);
		return result;
	}
	
	@Override
	protected AlertDialog.Builder onCreateDialogBuilder(Bundle savedInstanceState) {
		editText = new EditText(getActivity());
		
		editText.setSingleLine();
		if (getArguments().getInt(ARGUMENT_EDIT_TYPE) == EDIT_DIALOG_SECURE) {
			editText.setTransformationMethod(PasswordTransformationMethod.getInstance());
		}

		return super.onCreateDialogBuilder(savedInstanceState).setView(editText);
	}
	
	/**
	 * editText is only set in onCreateDialogBuilder, so this must not be called before the dialog
	 * has been created.
	 */
	public String getEditText() {
		return editText.getText().toString();
	}
	
}
