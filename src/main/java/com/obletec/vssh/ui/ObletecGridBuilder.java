/*
 * Appends labels, input controls and button rows to a GridLayout in the order its methods are
 * called, so a caller builds a page row by row. The column spans assume a three-column grid.
 * Section labels, error labels and button rows span all three columns, a text label takes one, and
 * a control with fill set takes two, which completes the row. Edit views, check boxes and spinners
 * draw IDs from a shared counter, and edit views can chain keyboard focus from the previously
 * added view.
 */
package com.obletec.vssh.ui;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.support.v7.widget.GridLayout;
import android.text.InputFilter;
import android.text.InputType;
import android.text.method.TransformationMethod;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

public class ObletecGridBuilder {

	/**
	 * Activity used to construct every view; rootView receives each view as it is created.
	 */
	private final Activity context;
	private final GridLayout rootView;
	/**
	 * Edit views, check boxes and spinners get IDs: 1000, 1001 and so on, one per call. This gives
	 * setNextFocusDownId a target, and a rebuilt page gets its unsaved values back. The IDs are
	 * unique only within one builder.
	 */
	private int currentControlId = 1000;
	
	public ObletecGridBuilder(Activity context, GridLayout rootView) {
		this.context = context;
		this.rootView = rootView;
	}
	
	public TextView addSectionLabel(String text) {
		TextView textView = new TextView(context);
		GridLayout.LayoutParams params = new GridLayout.LayoutParams();
		params.setGravity(Gravity.FILL_HORIZONTAL);
		// Starts at column 0 and spans all 3 columns, so the label sits on a row of its own.
		params.columnSpec = GridLayout.spec(0, 3);
		params.leftMargin = 10;
		params.rightMargin = 10;
		params.topMargin = 10;
		params.bottomMargin = 10;
		textView.setLayoutParams(params);
		textView.setText(text);
		textView.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
		textView.setGravity(Gravity.CENTER);
		textView.setTextSize(20);
		rootView.addView(textView);
		return textView;
	}

	/**
	 * Same full-width row as a section label, but red, at the default size and without vertical
	 * margins.
	 */
	public TextView addErrorLabel(String text) {
		TextView textView = new TextView(context);
		GridLayout.LayoutParams params = new GridLayout.LayoutParams();
		params.setGravity(Gravity.FILL_HORIZONTAL);
		params.columnSpec = GridLayout.spec(0, 3);
		params.leftMargin = 10;
		params.rightMargin = 10;
		params.topMargin = 0;
		params.bottomMargin = 0;
		textView.setLayoutParams(params);
		textView.setText(text);
		textView.setTextColor(Color.RED);
		textView.setGravity(Gravity.CENTER);
		rootView.addView(textView);
		return textView;
	}
	
	public TextView addTextLabel(String text) {
		TextView textView = new TextView(context);
		// No columnSpec, so the label fills one cell; followed by a fill control spanning 2, it
		// completes a three-column row.
		GridLayout.LayoutParams params = new GridLayout.LayoutParams();
		params.setGravity(Gravity.LEFT);
		params.leftMargin = 10;
		params.rightMargin = 5;
		params.topMargin = 0;
		params.bottomMargin = 0;
		textView.setLayoutParams(params);
		textView.setText(text);
		rootView.addView(textView);
		return textView;
	}
	
	public EditText addEditView(String text, String hint, boolean fill, int width, int inputType, TransformationMethod transMethod, int maxLength, View previousView) {
		EditText editView = new EditText(context);
		editView.setHint(hint);
		
		// With a transformation method, the field takes only an explicit non-zero input type and
		// is not forced to a single line. Without one, it is made single-line, and an inputType of
		// 0 becomes plain text with the visible-password and no-suggestions flags.
		if (transMethod != null) {
			editView.setTransformationMethod(transMethod);
			if (inputType != 0)
				editView.setInputType(inputType);
		}
		else {
			if (inputType != 0)
				editView.setInputType(inputType);
			else
				editView.setInputType(InputType.TYPE_CLASS_TEXT |
						InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
			editView.setSingleLine();
		}

		// A maxLength of 0 or less leaves the length unlimited.
		if (maxLength > 0)
			editView.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxLength)});

		editView.setGravity(Gravity.RIGHT);
		GridLayout.LayoutParams params = new GridLayout.LayoutParams();
		// UNDEFINED lets the grid place the control at the next free column, spanning 2.
		if (fill)
			params.columnSpec = GridLayout.spec(GridLayout.UNDEFINED, 2);
		// A non-zero width is used as given; 0 means wrap content, stretched across the cell by
		// FILL_HORIZONTAL.
		if (width != 0)
			params.width = width;
		else {
			params.width = GridLayout.LayoutParams.WRAP_CONTENT;
			params.setGravity(Gravity.FILL_HORIZONTAL);
		}
		params.leftMargin = 5;
		params.rightMargin = 10;
		params.topMargin = 0;
		params.bottomMargin = 0;
		editView.setLayoutParams(params);
		editView.setText(text);
		editView.setId(currentControlId++);
		
		// Moving focus down from previousView then lands on this field, for example from the field
		// with ID 1000 to the one with 1001.
		if (previousView != null)
			previousView.setNextFocusDownId(editView.getId());
		
		rootView.addView(editView);
		return editView;
	}

	public EditText addMultiEditView(String text, View previousView, int height, boolean fullWidth) {
		EditText editView = new EditText(context);
		// Multi-line, with up to 100 lines.
		editView.setSingleLine(false);
		editView.setMaxLines(100);
		GridLayout.LayoutParams params = new GridLayout.LayoutParams();
		params.setGravity(Gravity.FILL_HORIZONTAL);
		params.width = GridLayout.LayoutParams.MATCH_PARENT;
		// A positive height is fixed; 0 or less makes the field match the parent's height.
		if (height > 0)
			params.height = height;
		else
			params.height = GridLayout.LayoutParams.MATCH_PARENT;
		// Without fullWidth the field keeps the default single column.
		if (fullWidth)
			params.columnSpec = GridLayout.spec(0, 3);
		// Spans four rows, starting at the next free row.
		params.rowSpec = GridLayout.spec(GridLayout.UNDEFINED, 4);
		params.leftMargin = 5;
		params.rightMargin = 5;
		params.topMargin = 0;
		params.bottomMargin = 0;
		editView.setLayoutParams(params);
		editView.setText(text);
		editView.setId(currentControlId++);

		if (previousView != null)
			previousView.setNextFocusDownId(editView.getId());

		rootView.addView(editView);
		return editView;
	}
	
	public ImageButton addImageButton(int resId, boolean fill, int width, View.OnClickListener onClickListener) {
		ImageButton btn = new ImageButton(context);
		btn.setImageResource(resId);
		GridLayout.LayoutParams params = new GridLayout.LayoutParams();
		if (fill)
			params.columnSpec = GridLayout.spec(GridLayout.UNDEFINED, 2);
		// Unlike addEditView, only a positive width is applied; 0 or a negative value stretches
		// the button across its cell instead.
		if (width > 0)
			params.width = width;
		else
			params.setGravity(Gravity.FILL_HORIZONTAL);
		params.leftMargin = 5;
		params.rightMargin = 10;
		params.topMargin = 0;
		params.bottomMargin = 0;
		btn.setLayoutParams(params);
		btn.setOnClickListener(onClickListener);
		rootView.addView(btn);
		return btn;
	}
	
	public CheckBox addCheckBox(boolean checked, boolean fill) {
		CheckBox checkbox = new CheckBox(context);
		GridLayout.LayoutParams params = new GridLayout.LayoutParams();
		if (fill)
			params.columnSpec = GridLayout.spec(GridLayout.UNDEFINED, 2);
		params.setGravity(Gravity.RIGHT);
		params.leftMargin = 5;
		params.rightMargin = 10;
		params.topMargin = 0;
		params.bottomMargin = 0;
		checkbox.setLayoutParams(params);
		checkbox.setChecked(checked);
		// Check boxes take an ID from the counter but, unlike edit views, get no focus link from a
		// previous view.
		checkbox.setId(currentControlId++);
		rootView.addView(checkbox);
		return checkbox;
	}
	
	public Spinner addSpinner(SpinnerAdapter adapter, int index, boolean fill) {

		Spinner spinner = new Spinner(context);
		GridLayout.LayoutParams params = new GridLayout.LayoutParams();
		if (fill)
			params.columnSpec = GridLayout.spec(GridLayout.UNDEFINED, 2);
		// A width of 0 combined with FILL_HORIZONTAL lets the grid size the spinner to its cell.
		params.width = 0; // Calculate Width
		params.setGravity(Gravity.FILL_HORIZONTAL);
		params.leftMargin = 5;
		params.rightMargin = 10;
		params.topMargin = 0;
		params.bottomMargin = 0;
		spinner.setLayoutParams(params);
		spinner.setAdapter(adapter);
		// index is the adapter position selected at start.
		spinner.setSelection(index);
		spinner.setId(currentControlId++);
		rootView.addView(spinner);
		
		return spinner;
	}

	public LinearLayout addButtons(String positiveTitle, Object positiveTag, View.OnClickListener positiveListener,
							       String negativeTitle, Object negativeTag, View.OnClickListener negativeListener) {
		LinearLayout buttonsContainer = new LinearLayout(context);
		GridLayout.LayoutParams params = new GridLayout.LayoutParams();
		params.width = GridLayout.LayoutParams.MATCH_PARENT;
		params.height = GridLayout.LayoutParams.WRAP_CONTENT;
		params.setGravity(Gravity.FILL_HORIZONTAL);
		params.columnSpec = GridLayout.spec(0, 3);
		params.leftMargin = 10;
		params.rightMargin = 10;
		params.topMargin = 10;
		params.bottomMargin = 10;
		buttonsContainer.setLayoutParams(params);
		buttonsContainer.setOrientation(LinearLayout.HORIZONTAL);
		Button btnPositive = new Button(context);
		// Both buttons have width 0 and weight 1, so they split the row into equal halves.
		LinearLayout.LayoutParams bparams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT);
		bparams.weight = 1;
		bparams.setMargins(0, 0, 0, 0);
		btnPositive.setLayoutParams(bparams);
		btnPositive.setText(positiveTitle);
		// The tag lets a shared listener tell the buttons apart through View.getTag.
		btnPositive.setTag(positiveTag);
		btnPositive.setOnClickListener(positiveListener);
		
		Button btnNegative = new Button(context);
		LinearLayout.LayoutParams bparams1 = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT);
		bparams1.weight = 1;
		bparams1.setMargins(0, 0, 0, 0);
		btnNegative.setLayoutParams(bparams1);
		btnNegative.setText(negativeTitle);
		btnNegative.setTag(negativeTag);
		btnNegative.setOnClickListener(negativeListener);
		
		// The negative button is added first, so it sits on the left and the positive one on the
		// right.
		buttonsContainer.addView(btnNegative);
		buttonsContainer.addView(btnPositive);
		rootView.addView(buttonsContainer);
		
		return buttonsContainer;
	}
}
