/*
 * Lets the user pick a 24-hour time in a dialog and persists it as an "HH:mm" string. One
 * TimePicker, made in the constructor, is reused for every showing. onCreateDialogView supplies an
 * empty centered layout, and onBindDialogView sets the picker from the saved time and moves it
 * into that layout. A positive close reads the picker back, checks the change listener and stores
 * the result. Instance state carries the picker time only when the preference is not persistent.
 */
package com.peldevo.mobile.ui;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.DialogPreference;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.LinearLayout;
import android.widget.TimePicker;

import com.peldevo.mobile.util.CommonUtils;

import java.util.Calendar;

public class TimePickerPreference extends DialogPreference {

	private Calendar calendar = Calendar.getInstance();

	private String mTime;
	private TimePicker mTimePicker;

	public TimePickerPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		initTimePicker();
	}

	public TimePickerPreference(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initTimePicker();
	}

	public TimePickerPreference(Context context) {
		this(context, null);
	}

	protected void initTimePicker() {
		mTimePicker = new TimePicker(getContext());
		mTimePicker.setIs24HourView(true);
		mTimePicker.setEnabled(true);
	}

	private void setTime(String time) {
		mTime = time;
		persistString(mTime);
	}

	private String getCurrentTime() {
		int hour = mTimePicker.getCurrentHour();
		int minute = mTimePicker.getCurrentMinute();
		return format(hour) + ":" + format(minute);
	}

	/**
	 * Pads single digits with a leading zero: hour 9 and minute 5 give "09:05", while 13 stays
	 * "13".
	 */
	private String format(int x) {
		String s = "" + x;
		if (s.length() == 1)
			s = "0" + s;
		return s;
	}

	@Override
	protected void onBindDialogView(View view) {
		super.onBindDialogView(view);

		// The saved time when there is one, else the clock's.
		String saved = getPersistedString(null);
		// CommonUtils.getMilliSeconds turns the saved string into milliseconds for the calendar,
		// and only the hour and minute are read back from it.
		calendar.setTimeInMillis(saved != null ? CommonUtils.getMilliSeconds(saved) : System.currentTimeMillis());
		int hour = calendar.get(Calendar.HOUR_OF_DAY);
		int minute = calendar.get(Calendar.MINUTE);
		mTimePicker.setCurrentHour(hour);
		mTimePicker.setCurrentMinute(minute);

		// A view can have only one parent, so the reused picker is detached from the earlier
		// dialog's layout before being added to the new one; addView would throw otherwise.
		ViewParent oldParent = mTimePicker.getParent();
		if (oldParent != view) {
			if (oldParent != null) {
				((ViewGroup) oldParent).removeView(mTimePicker);
			}
			((ViewGroup) view).addView(mTimePicker);
		}
	}

	@Override
	protected View onCreateDialogView() {
		LinearLayout layout = new LinearLayout(getContext());
		layout.setGravity(Gravity.CENTER);
		return layout;
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		super.onDialogClosed(positiveResult);

		if (positiveResult) {
			String time = getCurrentTime();
			// A listener returning false vetoes the change, leaving the stored time as it was.
			if (callChangeListener(time)) {
				setTime(time);
			}
		}
	}

	@Override
	protected Parcelable onSaveInstanceState() {
		Parcelable superState = super.onSaveInstanceState();
		if (isPersistent()) {
			// No need to save instance state since it's persistent
			return superState;
		}

		SavedState myState = new SavedState(superState);
		myState.time = getCurrentTime();
		return myState;
	}

	@Override
	protected void onRestoreInstanceState(Parcelable state) {
		// Only an exact SavedState carries the time; anything else, null included, goes to the
		// superclass unchanged.
		if (state == null || !state.getClass().equals(SavedState.class)) {
			// Didn't save state for us in onSaveInstanceState
			super.onRestoreInstanceState(state);
			return;
		}
		SavedState myState = (SavedState) state;
		super.onRestoreInstanceState(myState.getSuperState());
		setTime(myState.time);
	}

	private static class SavedState extends Preference.BaseSavedState {
		String time;

		/**
		 * Reads in the same order writeToParcel writes: superclass state first, then the time.
		 */
		public SavedState(Parcel source) {
			super(source);
			time = source.readString();
		}

		public SavedState(Parcelable superState) {
			super(superState);
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			super.writeToParcel(dest, flags);
			dest.writeString(time);
		}

		public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {
			public SavedState createFromParcel(Parcel in) {
				return new SavedState(in);
			}

			public SavedState[] newArray(int size) {
				return new SavedState[size];
			}
		};
	}

}
