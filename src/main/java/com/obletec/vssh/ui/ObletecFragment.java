package com.obletec.vssh.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;

/**
 * Base for settings pages that have a title and check/save hooks. Subclasses add their controls in
 * fillView.
 */
public class ObletecFragment extends Fragment {

	private String title = null;
	
	public String getTitle() {
		return title;
	}

	public ObletecFragment setTitle(String title) {
		this.title = title;
		return this;
	}
	
	public void fillView(ObletecGridBuilder builder, GridLayout rootView) {
		// We don't have a default control here, so nothing to do.
	}

	// By default, we create a GridLayout for all controls, which
	// we also embed into a ScrollView independent of the fragment's contents.
	// This way all content is in one big vertical scroll panel.
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		ScrollView sv = new ScrollView(getActivity());
		
		GridLayout gl = new GridLayout(getActivity());
		// Three columns match the spans used by ObletecGridBuilder: full-width rows span 3, and a
		// label plus a filled control take 1 + 2.
		gl.setColumnCount(3);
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
		
		// Controls are added to the grid before it becomes the single child of the ScrollView.
		fillView(new ObletecGridBuilder(getActivity(), gl), gl);
		sv.addView(gl);
		
		return sv;
	}
	
	/**
	 * By default every value is accepted, and saveValues does nothing.
	 */
	public boolean checkValues() {
		return true;
	}
	
	public void saveValues() {
	}
	
	public void showEditErrorMessage(String error, View focusView) {
		// Use DialogFragment Alert
		ObletecAlertDialogFragment.ErrorDialog(error).show(getFragmentManager(), "");
		// Focus moves right after show() is called, pointing the user at the field the error is
		// about.
		focusView.requestFocus();
	}
}
