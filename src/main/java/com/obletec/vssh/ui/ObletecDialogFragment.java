/*
 * Dialog fragment base whose edit-error hook just moves focus to the given view.
 */
package com.obletec.vssh.ui;

import android.support.v4.app.DialogFragment;
import android.view.View;

public class ObletecDialogFragment extends DialogFragment {

	public void showEditErrorMessage(String error, View focusView) {
		focusView.requestFocus();
	}

}
