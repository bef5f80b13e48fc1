/*
 * Alert dialog that wraps a DatePicker inflated from a layout and keeps its title showing the
 * currently picked date in full format. The constructor seeds the picker and registers this dialog
 * as its change listener, so each change reaches onDateChanged and then updateTitle. OK goes to
 * onClick, which hands the picker's current values to the OnDateSetListener. Save and restore
 * carry the picked date through a Bundle under the keys year, month and day.
 */
package com.brinetia.mobileclient.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import com.brinetia.mobileclient.R;

import java.text.DateFormat;
import java.text.DateFormatSymbols;
import java.util.Calendar;

public class DatePickerDialog extends AlertDialog implements
		DialogInterface.OnClickListener, DatePicker.OnDateChangedListener {

	// Interface and members declarations.
	public interface OnDateSetListener {
		/**
		 * Month follows Calendar's numbering, since the same values are written into
		 * Calendar.MONTH for the title.
		 */
		void onDateSet(DatePicker view, int year, int month, int day);
	}
	private final Calendar calendar;
	private final DateFormat dateFormat;
	private final OnDateSetListener listener;
	private final DatePicker datePicker;
	private final String[] shortWeekdays;
	/**
	 * These hold only the constructor's date; later picks are read back from datePicker, not from
	 * these fields.
	 */
	private int year;
	private int month;
	private int day;

	public DatePickerDialog(Context context, OnDateSetListener listener,
			int year, int month, int day) {
		this(context, R.style.DSIDatePickerCustom, listener, year, month, day);
	}

	public DatePickerDialog(Context context, int theme,
			OnDateSetListener listener, int year, int month, int day) {
		super(context, theme);
		this.listener = listener;
		this.year = year;
		this.month = month;
		this.day = day;

		shortWeekdays = new DateFormatSymbols().getShortWeekdays();

		dateFormat = DateFormat.getDateInstance(DateFormat.FULL);
		calendar = Calendar.getInstance();
		updateTitle(this.year, this.month, this.day);

		setButton(DialogInterface.BUTTON_POSITIVE, context.getText(android.R.string.ok), this);
		// A null listener for Cancel means the button just closes the dialog without reaching
		// onClick.
		setButton(DialogInterface.BUTTON_NEGATIVE, context.getText(android.R.string.cancel), (DialogInterface.OnClickListener) null);
		setIcon(R.drawable.ic_dialog_time);

		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.date_picker_dialog, null);
		setView(view);
		datePicker = (DatePicker)view.findViewById(R.id.datePicker);
		datePicker.init(this.year, this.month, this.day, this);
	}	

	/**
	 * Reuses one Calendar, so its time-of-day fields stay as they were when it was created.
	 * Calendar is lenient by default: day 31 with month 1 rolls over into early March.
	 */
	private void updateTitle(int year, int month, int day) {
		calendar.set(Calendar.YEAR, year);
		calendar.set(Calendar.MONTH, month);
		calendar.set(Calendar.DAY_OF_MONTH, day);
		setTitle(dateFormat.format(calendar.getTime()));
	}
	
	@Override
	public void onDateChanged(DatePicker view, int year, int month, int day) {
		updateTitle(year, month, day);
	}
	
	public void setRange(Calendar startDateCalendar,Calendar endDateCalendar) {
		datePicker.setDateRange(startDateCalendar, endDateCalendar);
	}

	@Override
	public void onClick(DialogInterface dialog, int button) {
		if (listener != null) {
			datePicker.clearFocus();
			listener.onDateSet(datePicker, datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth());
		}
	}

	/**
	 * Reads the keys written by onSaveInstanceState; a missing key yields 0.
	 */
	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		int year = savedInstanceState.getInt("year");
		int month = savedInstanceState.getInt("month");
		int day = savedInstanceState.getInt("day");
		datePicker.init(year, month, day, this);
		updateTitle(year, month, day);
	}

	@Override
	public Bundle onSaveInstanceState() {
		Bundle state = super.onSaveInstanceState();
		state.putInt("year", datePicker.getYear());
		state.putInt("month", datePicker.getMonth());
		state.putInt("day", datePicker.getDayOfMonth());
		return state;
	}

	@Override
	public void show() {
		super.show();		
	}
}
