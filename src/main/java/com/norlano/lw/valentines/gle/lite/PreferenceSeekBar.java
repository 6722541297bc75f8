/*
 * Lets the user pick a whole number from a range with a slider in a dialog, showing the number
 * (optionally with a percent sign) and, in color mode, a swatch taken from the palette at that
 * value. The constructor fixes the range and display mode from XML attributes. onCreateDialogView
 * reloads the stored value and builds the views, onProgressChanged keeps currentValue in step with
 * the slider, and onDialogClosed writes it only on confirmation. getTitle formats the stored value
 * into the title.
 */
package com.norlano.lw.valentines.gle.lite;

import android.content.Context;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.norlano.lib.graphics.gl.color.ColorPalette;

public class PreferenceSeekBar extends DialogPreference implements
		SeekBar.OnSeekBarChangeListener {

	private SeekBar seekBar;
	private ImageView colorView;
	private TextView currentValueView;
	private int currentValue;
	private final int minValue;
	private final int maxValue;
	private final boolean displayColor;
	private final boolean displayPercent;
	private static int summaryShort;
	private final int defaultValue;

	/**
	 * Range and display flags come from attributes in the app's own XML namespace, with defaults
	 * of 0 to 100 and both color and percent on; the default value comes from the standard android
	 * attribute.
	 */
	public PreferenceSeekBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		minValue = attrs.getAttributeIntValue(
				"http://schemas.android.com/apk/res/com.norlano.lw.valentines.gle.lite",
				"minValue", 0);
		maxValue = attrs.getAttributeIntValue(
				"http://schemas.android.com/apk/res/com.norlano.lw.valentines.gle.lite",
				"maxValue", 100);
		displayColor = attrs.getAttributeBooleanValue(
				"http://schemas.android.com/apk/res/com.norlano.lw.valentines.gle.lite",
				"displayColor", true);
		displayPercent = attrs.getAttributeBooleanValue(
				"http://schemas.android.com/apk/res/com.norlano.lw.valentines.gle.lite",
				"displayPercent", true);
		summaryShort = attrs.getAttributeIntValue(
				"http://schemas.android.com/apk/res/com.norlano.lw.valentines.gle.lite",
				"summaryShort", 0);
		defaultValue = attrs.getAttributeIntValue(
				"http://schemas.android.com/apk/res/android", "defaultValue", 0);
	}

	@Override
	protected View onCreateDialogView() {
		// Each opening starts from the stored value, so a slider position left by a cancelled
		// dialog is discarded.
		currentValue = getPersistedInt(defaultValue);
		LayoutInflater inflater = (LayoutInflater) getContext()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final View view = inflater.inflate(R.layout.dialog_slider, null);

		// In color mode the message is hidden; otherwise it shows the preference's dialog message.
		if (displayColor) {
			((TextView) view.findViewById(R.id.dialogMessage))
					.setVisibility(View.GONE);
		} else {
			((TextView) view.findViewById(R.id.dialogMessage))
					.setText(super.getDialogMessage());
		}
		seekBar = (SeekBar) view.findViewById(R.id.seek_bar);
		// The slider always runs from 0, so it is shifted by minValue: with min 10 and max 50 the
		// bar's max is 40, and a stored 25 sits at progress 15.
		seekBar.setMax(maxValue - minValue);
		seekBar.setProgress(currentValue - minValue);
		seekBar.setOnSeekBarChangeListener(this);

		currentValueView = (TextView) view.findViewById(R.id.current_value);
		// Both flags default to true, so the percent sign appears only when color mode is switched
		// off.
		if (!displayColor && displayPercent) {
			currentValueView.setText(Integer.toString(currentValue) + "%");
		} else {
			currentValueView.setText(Integer.toString(currentValue));
		}

		colorView = (ImageView) view.findViewById(R.id.color_view);
		if (!displayColor) {
			colorView.setVisibility(View.GONE);
		} else {
			// The value itself is the palette index.
			colorView.setBackgroundColor(ColorPalette.colors[currentValue]);
		}

		return view;
	}

	@Override
	public CharSequence getTitle() {
		// The title acts as a format pattern: "Speed %d" with a stored 30 becomes "Speed 30".
		String s = super.getTitle().toString();
		return String.format(s, getPersistedInt(defaultValue));
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		super.onDialogClosed(positiveResult);

		// Cancelling leaves the stored value untouched; notifyChanged lets the screen redraw the
		// formatted title after a confirmed change.
		if (positiveResult) {
			if (shouldPersist()) {
				persistInt(currentValue);
			}

			notifyChanged();
		}
	}

	public void onProgressChanged(SeekBar seek, int newValue,
			boolean fromTouch) {
		// Converts slider progress back into the preference's range, e.g. progress 15 with min 10
		// gives 25.
		currentValue = minValue + newValue;
		if (!displayColor && displayPercent) {
			currentValueView.setText(Integer.toString(currentValue) + "%");
		} else {
			currentValueView.setText(Integer.toString(currentValue));
		}
		// The swatch is updated even when it is hidden.
		colorView.setBackgroundColor(ColorPalette.colors[currentValue]);
	}

	/**
	 * Required by the listener interface; no action on touch start or stop.
	 */
	public void onStartTrackingTouch(SeekBar seek) {
	}

	public void onStopTrackingTouch(SeekBar seek) {
	}
}
