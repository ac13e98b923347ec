/*
 * Builds alert dialogs from a title, a message, an optional icon and up to three button labels,
 * and passes button clicks on to a listener. Every static factory goes through
 * configureAlertDialog. It stores the display values in the fragment's argument bundle and keeps
 * the context object and the listener in fields. When the dialog is created, onCreateDialog reads
 * the bundle back into a builder. That builder comes from the overridable onCreateDialogBuilder
 * hook, and this fragment is registered as the click handler for all three buttons. onClick then
 * maps the pressed button to the matching listener callback.
 */
package com.obletec.vssh.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.obletec.vssh.R;

public class ObletecAlertDialogFragment extends ObletecDialogFragment
	implements DialogInterface.OnClickListener {
	
	// Keys for bundle data:
	private static final String ARGUMENT_TITLE = "title";
	private static final String ARGUMENT_TEXT = "text";
	private static final String ARGUMENT_ICON = "icon";
	private static final String ARGUMENT_POSITIVE_BUTTON = "positive";
	private static final String ARGUMENT_NEGATIVE_BUTTON = "negative";
	private static final String ARGUMENT_NEUTRAL_BUTTON = "neutral";
	
	/**
	 * Each callback receives the fragment itself, so the receiver can read its context object or,
	 * for an edit dialog, the typed text.
	 */
	public interface SSHAlertDialogListener {
		void onAlertDialogPositiveClick(ObletecAlertDialogFragment dialog);
		void onAlertDialogNegativeClick(ObletecAlertDialogFragment dialog);
		void onAlertDialogNeutralClick(ObletecAlertDialogFragment dialog);
	}

	/**
	 * Any caller object carried along with the dialog; this class only stores and returns it.
	 */
	private Object context = null;
	private SSHAlertDialogListener listener = null;
	
	/**
	 * Stores only non-null strings and a non-zero icon, so skipped entries read back as null or 0
	 * in onCreateDialog. It fills and returns the instance it was given, so a subclass can pass
	 * its own new instance and cast the result back, as EditDialog does.
	 */
	protected static ObletecAlertDialogFragment configureAlertDialog(ObletecAlertDialogFragment dialog, String title,
			String text, int iconResId, String positiveButton, String negativeButton, String neutralButton,
			Object context, SSHAlertDialogListener listener) {
		Bundle args = new Bundle();
		if (text != null)
			args.putString(ARGUMENT_TEXT, text);
		if (title != null)
			args.putString(ARGUMENT_TITLE, title);
		if (iconResId != 0)
			args.putInt(ARGUMENT_ICON, iconResId);
		if (positiveButton != null)
			args.putString(ARGUMENT_POSITIVE_BUTTON, positiveButton);
		if (negativeButton != null)
			args.putString(ARGUMENT_NEGATIVE_BUTTON, negativeButton);
		if (neutralButton != null)
			args.putString(ARGUMENT_NEUTRAL_BUTTON, neutralButton);
		dialog.setArguments(args);
		dialog.setObletecContext(context);
        dialog.setListener(listener);
        return dialog;		
	}
	
	// Public method to create a specific alert dialog:
	public static ObletecAlertDialogFragment AlertDialog(String title,
			String text, String positiveButton, String negativeButton, String neutralButton,
			Object context, SSHAlertDialogListener listener) {
		return configureAlertDialog(new ObletecAlertDialogFragment(), title, text, 0, positiveButton, negativeButton, neutralButton, context, listener);
	}
	
	// Public method to create a specific alert dialog:
	public static ObletecAlertDialogFragment WarningDialog(String title,
			String text, String positiveButton, String negativeButton, String neutralButton,
			Object context, SSHAlertDialogListener listener) {
		return configureAlertDialog(new ObletecAlertDialogFragment(), title, text, R.drawable.alert_state_warning, positiveButton, negativeButton, neutralButton, context, listener);
	}
	
	// Public method to create a specific alert dialog:
	public static ObletecAlertDialogFragment ErrorDialog(String text) {
		// Error dialogs have a single OK button and no listener or context, so a click reaches no
		// callback.
		return configureAlertDialog(new ObletecAlertDialogFragment(), "Error", text, R.drawable.alert_state_error, "OK", null, null, null, null);
	}
	
	// Public method to create a specific alert dialog:
	public static ObletecAlertDialogFragment ErrorDialog(String title, String text) {
		return configureAlertDialog(new ObletecAlertDialogFragment(), title, text, R.drawable.alert_state_error, "OK", null, null, null, null);
	}
	
	public Object getObletecContext() {
		return context;
	}

	public void setObletecContext(Object context) {
		this.context = context;
	}

	public SSHAlertDialogListener getListener() {
		return listener;
	}

	public void setListener(SSHAlertDialogListener listener) {
		this.listener = listener;
	}

	/**
	 * Hook for subclasses to adjust the builder before onCreateDialog fills it; the edit dialog
	 * adds its text field here.
	 */
	protected AlertDialog.Builder onCreateDialogBuilder(Bundle savedInstanceState) {
		return new AlertDialog.Builder(getActivity());
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Use the Builder class for convenient dialog construction
		AlertDialog.Builder builder = onCreateDialogBuilder(savedInstanceState);
		
		// Missing keys give null strings and an icon of 0, so anything configureAlertDialog
		// skipped reaches the builder as null or 0.
		builder.setMessage(getArguments().getString(ARGUMENT_TEXT))
				.setTitle(getArguments().getString(ARGUMENT_TITLE))
				.setIcon(getArguments().getInt(ARGUMENT_ICON))
				.setPositiveButton(getArguments().getString(ARGUMENT_POSITIVE_BUTTON),
						this)
				.setNegativeButton(getArguments().getString(ARGUMENT_NEGATIVE_BUTTON),
						this)
				.setNeutralButton(getArguments().getString(ARGUMENT_NEUTRAL_BUTTON),
						this);
		// Create the AlertDialog object and return it
		return builder.create();
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// With no listener, a press only closes the dialog; a which value other than the three
		// buttons matches no case and calls nothing.
		if (listener != null) {
			switch (which) {
			case DialogInterface.BUTTON_POSITIVE:
				listener.onAlertDialogPositiveClick(this);
				break;
			case DialogInterface.BUTTON_NEGATIVE:
				listener.onAlertDialogNegativeClick(this);
				break;
			case DialogInterface.BUTTON_NEUTRAL:
				listener.onAlertDialogNeutralClick(this);
				break;
			}
		}
	}
}
