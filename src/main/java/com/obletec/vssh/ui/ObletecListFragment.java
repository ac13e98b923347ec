/*
 * List fragment with a chainable title and validation and save hooks that accept everything by
 * default. It shows edit errors as an OK-only error dialog.
 */
package com.obletec.vssh.ui;

import android.support.v4.app.ListFragment;

public class ObletecListFragment extends ListFragment {

	private String title = null;
	
	public String getTitle() {
		return title;
	}

	public ObletecListFragment setTitle(String title) {
		this.title = title;
		return this;
	}
	
	public boolean checkValues() {
		return true;
	}
	
	public void saveValues() {
	}
	
	/**
	 * Unlike ObletecFragment, no view receives focus afterwards.
	 */
	public void showEditErrorMessage(String error) {
		ObletecAlertDialogFragment.ErrorDialog(error).show(getFragmentManager(), "");
	}
}
