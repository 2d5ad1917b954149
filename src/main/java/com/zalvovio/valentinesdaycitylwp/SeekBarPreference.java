/*
 * Lets the user pick a whole number from 0 to the android:max attribute (100 if absent) and stores
 * it as an int. onSetInitialValue loads the stored or default value, onCreateDialogView builds a
 * bar at it, and onDialogClosed saves the bar's progress.
 */
package com.zalvovio.valentinesdaycitylwp;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.SeekBar;

// A whole number from 0 to android:max, chosen on a seek bar in a dialog and stored as an int.
public class SeekBarPreference extends DialogPreference {

	private int max, value;
	private SeekBar seekBar;

	public SeekBarPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		// The attribute is read from the Android namespace; a missing android:max gives 100.
		max = attrs.getAttributeIntValue("http://schemas.android.com/apk/res/android", "max", 100);
	}

	@Override
	protected Object onGetDefaultValue(TypedArray a, int index) {
		return a.getInt(index, 0);
	}

	@Override
	protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
		// On restore, the current field (0 before anything sets it) is the fallback when nothing
		// is stored.
		value = restorePersistedValue ? getPersistedInt(value) : (Integer) defaultValue;
	}

	@Override
	protected View onCreateDialogView() {
		seekBar = new SeekBar(getContext());
		seekBar.setMax(max);
		seekBar.setProgress(value);
		return seekBar;
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		// Cancelling leaves both the field and the stored value as they were.
		if (positiveResult) {
			value = seekBar.getProgress();
			persistInt(value);
		}
	}
}
