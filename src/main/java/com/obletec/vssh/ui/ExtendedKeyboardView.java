/*
 * Lays out a horizontal row of equally weighted keyboard buttons, each tagged with a key code and
 * a character that callers read back through the static helpers. Only the first button made by
 * addButton or addToggleButton is an auto-sizing subclass. When its size changes, it calls back
 * into this view, which picks one pixel text size that fits the button's inner area and applies it
 * to every child. Toggle buttons carry a pressed state that can be set or queried by key code.
 */
package com.obletec.vssh.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ToggleButton;

public class ExtendedKeyboardView extends LinearLayout {
	/**
	 * Reports its inner size, minus padding, to the parent row whenever the layout resizes it; the
	 * cast assumes that parent is an ExtendedKeyboardView.
	 */
	private static class AutoSizeButton extends Button {
		public AutoSizeButton(Context context) {
			super(context);
		}

		@Override
		protected void onSizeChanged(int w, int h, int oldw, int oldh) {
			super.onSizeChanged(w, h, oldw, oldh);

			if (getParent() != null) {
				ExtendedKeyboardView view = (ExtendedKeyboardView) getParent();
				view.adjustFontSize(w - getPaddingLeft() - getPaddingRight(),
						h - getPaddingTop() - getPaddingBottom(),
						getTypeface(), getPaint());

			}
		}
	}

	/**
	 * Same resize hook as the plain button, used when the row's first key is a toggle.
	 */
	private static class AutoSizeToggleButton extends ToggleButton {
		public AutoSizeToggleButton(Context context) {
			super(context);
		}

		protected void onSizeChanged(int w, int h, int oldw, int oldh) {
			super.onSizeChanged(w, h, oldw, oldh);

			if (getParent() != null) {
				ExtendedKeyboardView view = (ExtendedKeyboardView) getParent();
				view.adjustFontSize(w - getPaddingLeft() - getPaddingRight(),
						h - getPaddingTop() - getPaddingBottom(),
						getTypeface(), getPaint());

			}
		}
	}

	/**
	 * Cleared by the first add call, so only one auto-sizing button is created per row; since
	 * every button gets weight 1 and full height, its size stands for the others.
	 */
	private boolean firstButton = true;
	/**
	 * Scratch paint and bounds reused by adjustFontSize, so measuring never changes the buttons'
	 * own paint.
	 */
	private final Paint mTextPaint = new Paint();
	private final Rect mTextBounds = new Rect();
	private final float minFontSize = 6;
	private final float maxFontSize = 25;

	public ExtendedKeyboardView(Context context) {
		super(context);

		setBackgroundColor(Color.DKGRAY);
		setOrientation(HORIZONTAL);
		setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT));
	}

	/**
	 * Weight 1 with full width and height splits the row evenly. The tag array is what
	 * keyForButton and charForButton read back, so a child without it breaks those lookups. The
	 * text starts at the minimum size until the first resize sets a fitted one.
	 */
	public Button configureButton(Button button, String label, int keyCode,
			char character, OnClickListener listener) {
		LayoutParams buttonLayoutParams = new LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, 1);
		buttonLayoutParams.setMargins(0, 0, 0, 0);
		buttonLayoutParams.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
		button.setLayoutParams(buttonLayoutParams);
		button.setPadding(0, 0, 0, 0);
		button.setTextSize(minFontSize);
		button.setText(label);
		button.setTag(new Object[] { keyCode, character });
		button.setOnClickListener(listener);
		return button;
	}

	/**
	 * Linear scan returning the first child whose tagged key code matches, or null, which the
	 * pressed-state helpers treat as no toggle.
	 */
	public Button buttonByKeyCode(int keyCode) {
		View vw;
		for (int i = 0; i < this.getChildCount(); i++) {
			vw = this.getChildAt(i);
			if (keyForButton(vw) == keyCode)
				return (Button) vw;
		}
		return null;
	}

	public void addButton(String label, int keyCode, char character,
			OnClickListener listener) {
		Button button;
		if (firstButton) {
			button = new AutoSizeButton(this.getContext());
			firstButton = false;
		} else {
			button = new Button(getContext());
		}
		addView(configureButton(button, label, keyCode, character, listener));
	}

	public void addToggleButton(String label, int keyCode, char character,
			OnClickListener listener) {
		ToggleButton button;
		if (firstButton) {
			button = new AutoSizeToggleButton(this.getContext());
			firstButton = false;
		} else {
			button = new ToggleButton(getContext());
		}
		configureButton(button, label, keyCode, character, listener);
		// Both texts are set to the label so the caption stays the same whether the toggle is
		// checked or not.
		button.setTextOff(label);
		button.setTextOn(label);
		addView(button);
	}

	public boolean isButtonWithTagPressed(int keyCode) {
		return isButtonPressed(buttonByKeyCode(keyCode));
	}

	public void setButtonPressed(boolean pressed, int keyCode) {
		setButtonPressed(buttonByKeyCode(keyCode), pressed);
	}

	public static int keyForButton(View button) {
		return (Integer) ((Object[]) button.getTag())[0];
	}

	public static char charForButton(View button) {
		return (Character) ((Object[]) button.getTag())[1];
	}

	/**
	 * Null and plain buttons are ignored, since only toggle buttons hold a pressed state.
	 */
	public static void setButtonPressed(View button, boolean pressed) {
		if (button != null && button instanceof ToggleButton)
			((ToggleButton) button).setChecked(pressed);
	}

	public static boolean isButtonPressed(View button) {
		return button != null && button instanceof ToggleButton
				&& ((ToggleButton) button).isChecked();
	}

	/**
	 * Searches downward from the maximum size in steps of one until the sample text's bounds fit
	 * the area left after the margins. For example, a 100 by 50 pixel area shrinks to 60 by 30,
	 * and the first size from 25 downward that fits within it is chosen. The size is set in pixels
	 * on every child, so all children must be buttons.
	 */
	void adjustFontSize(float availableWidth, float availableHeight,
			Typeface defaultFont, Paint paint) {
		float textSize;
		// Leave a 20% margin on each side of the text.
		availableWidth *= (1 - (0.2F * 2));
		availableHeight *= (1 - (0.2F * 2));

		mTextPaint.setTextScaleX(1);
		mTextPaint.set(paint); // Important, to copy the typeface and font name.

		for (textSize = maxFontSize; textSize >= minFontSize; textSize = textSize - 1) {
			mTextPaint.setTextSize(textSize);
			// Measures the first four characters of the sample string at the trial size.
			mTextPaint.getTextBounds("Ä|y0*", 0, 4, mTextBounds);
			if (mTextBounds.width() <= availableWidth
					&& mTextBounds.height() <= availableHeight)
				break;
		}
		// When even the smallest size does not fit, the smallest is used.
		textSize = Math.max(textSize, minFontSize);
		for (int i = 0; i < getChildCount(); i++) {
			Button b = (Button) getChildAt(i);
			b.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
		}
	}
}
