/*
 * Shows a holo-light time picker whose minute spinner is limited to 5 through 59 once the dialog
 * is attached to a window. The superclass gets a null listener, so onClick delivers the result to
 * the stored listener itself, reading the hour and minute from mTimePicker. That field is set only
 * in onAttachedToWindow, so updateTime and onClick rely on attachment having happened first. After
 * the spinner is limited, the hours and minutes given last to the constructor are applied,
 * replacing the hourOfDay and minute passed to the superclass.
 */
package com.seltevo.qosapplication.views;

import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.NumberPicker;
import android.widget.TimePicker;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public class CustomTimePickerDialog extends TimePickerDialog{
    /**
     * With a value of 1, the divisions and multiplications by this constant leave minutes
     * unchanged, so picker index and minute are the same number.
     */
    private static final int TIME_PICKER_INTERVAL=1;
    private TimePicker mTimePicker;
    private final OnTimeSetListener mTimeSetListener;
    private int mMinute, mHours;

    public CustomTimePickerDialog(Context context, OnTimeSetListener listener,
                                  int hourOfDay, int minute, boolean is24HourView,
                                  int hours, int minutes) {
        // The superclass gets a null listener, so its own positive-button handling reports
        // nothing, and onClick below does it instead.
        super(context, AlertDialog.THEME_HOLO_LIGHT, null, hourOfDay, minute/TIME_PICKER_INTERVAL,
                is24HourView);
        mTimeSetListener = listener;
        mHours = hours;
        mMinute = minutes;
    }

    @Override
    public void updateTime(int hourOfDay, int minuteOfHour) {
        // mTimePicker must already have been found by onAttachedToWindow.
        mTimePicker.setCurrentHour(hourOfDay);
        mTimePicker.setCurrentMinute(minuteOfHour / TIME_PICKER_INTERVAL);
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Any other button, such as a neutral one, is ignored.
        switch (which){
            case BUTTON_POSITIVE:
                if (mTimeSetListener != null) {
                    mTimeSetListener.onTimeSet(mTimePicker, mTimePicker.getCurrentHour(),
                            mTimePicker.getCurrentMinute() * TIME_PICKER_INTERVAL);
                }
                break;
            case BUTTON_NEGATIVE:
                cancel();
                break;
        }
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Found by its resource name first, so the buttons still work if the reflection fails.
        mTimePicker = findViewById(getContext().getResources().getIdentifier("timePicker", "id", "android"));

        try {
            // Reads the framework's internal id class by reflection; if any step fails, the catch
            // leaves the minute spinner unrestricted.
            Class<?> idClass = Class.forName("com.android.internal.R$id");
            Field timePickerField = idClass.getField("timePicker");
            mTimePicker = findViewById(timePickerField.getInt(null));

            Field minuteField = idClass.getField("minute");
            NumberPicker minuteSpinner = mTimePicker.findViewById(minuteField.getInt(null));
            // The range 5..59 holds 55 values, which matches the 55 labels "05" to "59" built by
            // the loop below.
            minuteSpinner.setMinValue(5);
            minuteSpinner.setMaxValue(59);
            List<String> displayedValues = new ArrayList<String>();
            for (int minute = 5; minute < 60; minute++) {
                displayedValues.add(String.format("%02d", minute));
            }
            minuteSpinner.setDisplayedValues(displayedValues
                    .toArray(new String[displayedValues.size()]));
            // Runs only after the range is set, so the requested time is applied to the limited
            // spinner.
            updateTime(mHours, mMinute);
        } catch (Exception e) {
            // On failure the dialog still opens, with the picker's normal minute range.
            e.printStackTrace();
        }
    }
}
