package com.brinetia.mobileclient.ui;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.brinetia.mobileclient.R;

import java.text.DateFormat;
import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * Day, month and year pickers, ordered by the locale's date format. Every change is checked
 * against minDate and maxDate and reverted if outside them.
 */
public class DatePicker extends FrameLayout {

	private final NumberPicker dayPicker;
	private final NumberPicker monthPicker;
	private final NumberPicker yearPicker;

	private int maxDayOfMonth;
	
	/**
	 * Both cover the default year span (1900 to 2100) until setDateRange sets whole-day bounds.
	 */
	Calendar minDate = Calendar.getInstance();
	Calendar maxDate = Calendar.getInstance();

	private OnDateChangedListener listener;

	/**
	 * month is 0-based as in Calendar, while monthPicker shows 1 to 12.
	 */
	private int dayOfMonth;

	private int month;

	private int year;

	/**
	 * The callback used to indicate the user changed the date.
	 */
	public interface OnDateChangedListener {

		/**
		 * Called upon a date change.
		 * 
		 * @param view The view associated with this listener.
		 * @param year The year that was set.
		 * @param monthOfYear The month that was set (0-11) for compatibility
		 *  with {@link java.util.Calendar}.
		 * @param dayOfMonth The day of the month that was set.
		 */
		void onDateChanged(DatePicker view, int year, int monthOfYear,
				int dayOfMonth);
	}
	
	public DatePicker(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public DatePicker(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.date_picker, this, true);
		NumberPicker.Formatter2 twoDigitFormatter = NumberPicker.FORMATTER;

		dayPicker = (NumberPicker) findViewById(R.id.day);
		dayPicker.setFormatter(twoDigitFormatter);
		dayPicker.setSpeed(100);
		dayPicker.setOnChangeListener(new NumberPicker.OnChangeListener() {
			@Override
			public void onChanged(NumberPicker picker, int oldVal, int newVal) {
				Calendar cal = Calendar.getInstance();
				// cal keeps the current time of day, and compareTo includes that time.
				cal.set(year, month, newVal);
				if (cal.compareTo(minDate) == -1) {
					// Out of range: the picker goes back to the old day and the stored date stays
					// as it was.
					picker.setCurrent(oldVal);
					return;
				}
				if (cal.compareTo(maxDate) == 1) {
					picker.setCurrent(oldVal);
					return;
				}				

				dayOfMonth = newVal;
				notifyDateChanged();
			}
		});

		String[] months = new DateFormatSymbols().getShortMonths();
		monthPicker = (NumberPicker) findViewById(R.id.month);
		monthPicker.setFormatter(twoDigitFormatter);
		// check if months are numbers
		if (months[0].startsWith("1")) {
			for (int i = 0; i < months.length; i++) {
				months[i] = String.valueOf(i + 1);
			}
			monthPicker.setRange(1, 12);
		} else {
			// months are not numbers
			monthPicker.setRange(1, 12, months);
		}
		monthPicker.setSpeed(200);
		monthPicker.setOnChangeListener(new NumberPicker.OnChangeListener() {
			@Override
			public void onChanged(NumberPicker picker, int oldVal, int newVal) {
					Calendar cal = Calendar.getInstance();
					// Picker values run from 1 to 12; monthOldVal is the new month, 0-based, so
					// picker 3 gives 2 (March).
					int monthOldVal = newVal - 1;
					int oldDay = dayOfMonth;

					// A day at the last day of the month becomes 1. Moving to an earlier month
					// from day 1 then picks that month's last day: 1 March back to February gives
					// 28 or 29.
					if (dayOfMonth == maxDayOfMonth) {
						dayOfMonth = 1;
					}
					if (dayOfMonth == 1 && newVal < oldVal) {
						Calendar old = java.util.Calendar.getInstance();
						old.set(year, monthOldVal, 1);
						int daysInOldMonth = old.getActualMaximum(Calendar.DAY_OF_MONTH);
						dayOfMonth = daysInOldMonth;
						cal.set(year, monthOldVal, daysInOldMonth);						
					} else {
						cal.set(year, monthOldVal, dayOfMonth);						
					}
					if (cal.compareTo(minDate) == -1) {
						picker.setCurrent(oldVal);
						dayOfMonth = oldDay;
						return;
					}
					if (cal.compareTo(maxDate) == 1) {
						picker.setCurrent(oldVal);
						dayOfMonth = oldDay;
						return;
					}					
					month = monthOldVal;
					// Clamp before notifying so the listener never sees a day past the month's
					// length; the day picker range is rebuilt afterwards.
					clampDayOfMonth();
					notifyDateChanged();
					updateDaySpinner();
				
			}
		});

		yearPicker = (NumberPicker) findViewById(R.id.year);
		yearPicker.setSpeed(100);
		yearPicker.setOnChangeListener(new NumberPicker.OnChangeListener() {

			@Override
			public void onChanged(NumberPicker picker, int oldVal, int newVal) {

				Calendar cal = Calendar.getInstance();
				int oldMonth = month;
				int oldDay = dayOfMonth;
				cal.set(newVal, month, dayOfMonth);
				
				// Stepping the year down lands in December and stepping up lands in January. If
				// that falls before minDate, the day becomes 31, which December always has.
				if (oldVal > newVal) {
					cal.set(newVal, 11, dayOfMonth);
					month = 11;
					// If year change results in an invalid date
					// update date with the min acceptable date
					if (cal.compareTo(minDate) == -1) {
						dayOfMonth = 31;
						cal.set(newVal, month, dayOfMonth);						
					}
					// The picker shows 1 to 12, hence month + 1.
					monthPicker.setCurrent(month + 1);
				}
				if (newVal > oldVal) {
					month = 0;
					cal.set(newVal, month, dayOfMonth);
					// If year change results in an invalid date
					// update date with the max acceptable date
					if (cal.compareTo(maxDate) == 1) {
						dayOfMonth = 1;
						cal.set(newVal, month, dayOfMonth);
					}
					monthPicker.setCurrent(month + 1);
				}
				
				// Reject the change if the new date is out of range
				if (cal.compareTo(minDate) == -1) {
					picker.setCurrent(oldVal);
					month = oldMonth;
					dayOfMonth = oldDay;
					monthPicker.setCurrent(month + 1);
					return;
				}
				if (cal.compareTo(maxDate) == 1) {
					picker.setCurrent(oldVal);
					month = oldMonth;
					dayOfMonth = oldDay;
					monthPicker.setCurrent(month + 1);
					return;
				}
				
				year = newVal;
				clampDayOfMonth();
				notifyDateChanged();
				updateDaySpinner();
			}
		});		
		// Default year span; setDateRange narrows it.
		yearPicker.setRange(1900, 2100);
		minDate.set(1900, Calendar.JANUARY, 1, 0, 0, 0);
		maxDate.set(2100, Calendar.DECEMBER, 31, 23, 59, 59);

		// initialize to current date
		Calendar cal = Calendar.getInstance();
		this.init(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal
				.get(Calendar.DAY_OF_MONTH), null);

		// re-order the number spinners to match the current date format
		reorderPickers(months);

		// Passes a disabled state from construction on to the three pickers.
		if (!isEnabled()) {
			setEnabled(false);
		}
	}

	/**
	 * Initialize the state.
	 * 
	 * @param year
	 *            The initial year.
	 * @param monthOfYear
	 *            The initial month.
	 * @param dayOfMonth
	 *            The initial day of the month.
	 * @param onDateChangedListener
	 *            How user is notified date is changed by user, can be null.
	 */
	public void init(int year, int monthOfYear, int dayOfMonth,
			OnDateChangedListener onDateChangedListener) {
		// Values are stored without range checks, and the spinners are updated without notifying
		// the listener.
		this.year = year;
		this.month = monthOfYear;
		this.dayOfMonth = dayOfMonth;
		this.listener = onDateChangedListener;
		updateSpinners();
	}

	/**
	 * Clamp the day of month to the length of the selected month.
	 */
	private void clampDayOfMonth() {
		Calendar cal = Calendar.getInstance();
		cal.set(Calendar.DAY_OF_MONTH, 1);
		cal.set(Calendar.YEAR, year);
		cal.set(Calendar.MONTH, month);
		// Example: February 2023 gives 28, so day 31 becomes 28.
		int maxDaysInMonth = cal.getActualMaximum(Calendar.DAY_OF_MONTH);
		if (dayOfMonth > maxDaysInMonth)
			dayOfMonth = maxDaysInMonth;
	}

	/**
	 * @return The selected year.
	 */
	public int getYear() {
		return year;
	}

	/**
	 * @return The selected month.
	 */
	public int getMonth() {
		return month;
	}

	/**
	 * @return The selected day of month.
	 */
	public int getDayOfMonth() {
		return dayOfMonth;
	}

	@Override
	protected void dispatchRestoreInstanceState(
			SparseArray<Parcelable> container) {
		// Only this view's own state is restored; the pickers are set again from the saved date in
		// onRestoreInstanceState.
		dispatchThawSelfOnly(container);
	}

	private void updateSpinners() {
		updateDaySpinner();
		yearPicker.setCurrent(year);
		monthPicker.setCurrent((month + 1));
	}

	private void updateDaySpinner() {
		Calendar cal = Calendar.getInstance();
		cal.set(year, month, dayOfMonth);
		// Cached for the month listener, which treats this day as the month's end.
		maxDayOfMonth = cal.getActualMaximum(Calendar.DAY_OF_MONTH);
		dayPicker.setRange(1, maxDayOfMonth);
		dayPicker.setCurrent(dayOfMonth);
	}

	private void notifyDateChanged() {
		if (listener != null) {
			listener.onDateChanged(this, year, month, dayOfMonth);
		}
	}

	private void reorderPickers(String[] shortMonths) {
		// We need to re order the number pickers to match the current date
		// format in the current locale
		final DateFormat format;
		// Numeric month names use the short numeric date format; named months use the medium
		// format.
		if (shortMonths[0].startsWith("1")) {
			format = android.text.format.DateFormat.getDateFormat(getContext());
		} else {
			format = android.text.format.DateFormat
					.getMediumDateFormat(getContext());
		}
		char order[];
		if (format instanceof SimpleDateFormat) {

			order = ((SimpleDateFormat) format).toPattern().toCharArray();
		} else {
			// Fall back to the system date format order
			order = new String(android.text.format.DateFormat
					.getDateFormatOrder(getContext())).toCharArray();
		}

		int i = 0;
		boolean isQuoted = false;
		final LinearLayout parent = (LinearLayout) findViewById(R.id.parent);
		parent.removeAllViews();
		boolean d = false, m = false, y = false;
		// The first unquoted d, M or L, and y each add their picker in pattern order, and repeats
		// are ignored. Example: "dd.MM.yyyy" gives day, month, year.
		for (i = 0; i < order.length; i++) {
			switch (order[i]) {
			case '\'':
				isQuoted ^= true;
				break;
			case 'd':
				if (isQuoted == false && d == false) {
					d = true;
					parent.addView(dayPicker);
				}
				break;
			case 'M':
			case 'L':
				if (m == false && isQuoted == false) {
					m = true;
					parent.addView(monthPicker);
				}
				break;
			case 'y':
				if (isQuoted == false && y == false) {
					y = true;
					parent.addView(yearPicker);
				}
			}
		}
		// Define default order if not done already
		if (m == false) {
			parent.addView(monthPicker);
		}
		if (d == false) {
			parent.addView(dayPicker);
		}
		if (y == false) {
			parent.addView(yearPicker);
		}
	}

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		dayPicker.setEnabled(enabled);
		monthPicker.setEnabled(enabled);
		yearPicker.setEnabled(enabled);
	}

	@Override
	protected Parcelable onSaveInstanceState() {
		Parcelable superState = super.onSaveInstanceState();
		// The month is saved 0-based, as stored.
		return new SavedState(superState, year, month, dayOfMonth);
	}

	@Override
	protected void onRestoreInstanceState(Parcelable state) {
		SavedState ss = (SavedState) state;
		super.onRestoreInstanceState(ss.getSuperState());
		year = ss.getYear();
		month = ss.getMonth();
		dayOfMonth = ss.getDay();
		updateSpinners();
	}

	/**
	 * A save instance state for our DatePicker
	 */
	private static class SavedState extends BaseSavedState {

		private final int year;
		private final int month;
		private final int day;

		private SavedState(Parcelable superState, int year, int month, int day) {
			super(superState);
			this.year = year;
			this.month = month;
			this.day = day;
		}

		private SavedState(Parcel in) {
			super(in);
			year = in.readInt();
			month = in.readInt();
			day = in.readInt();
		}

		public int getYear() {
			return year;
		}

		public int getMonth() {
			return month;
		}

		public int getDay() {
			return day;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			super.writeToParcel(dest, flags);
			dest.writeInt(year);
			dest.writeInt(month);
			dest.writeInt(day);
		}

		@SuppressWarnings("unused")
		public static final Parcelable.Creator<SavedState> CREATOR = new Creator<SavedState>() {

			@Override
			public SavedState createFromParcel(Parcel in) {
				return new SavedState(in);
			}

			@Override
			public SavedState[] newArray(int size) {
				return new SavedState[size];
			}
		};
	}

	public void setDateRange(Calendar start, Calendar end) {
		// Bounds cover whole days: min at 00:00:01 of the start day, max at 23:59:59 of the end
		// day.
		minDate.set(start.get(Calendar.YEAR), start.get(Calendar.MONTH), start.get(Calendar.DAY_OF_MONTH), 0, 0, 1);
		maxDate.set(end.get(Calendar.YEAR), end.get(Calendar.MONTH), end.get(Calendar.DAY_OF_MONTH), 23, 59, 59);

		// The year picker follows the bounds, and the current year is then re-applied to it.
		yearPicker.setRange( start.get(Calendar.YEAR), end.get(Calendar.YEAR) );
		yearPicker.setCurrent(year);
	}
}
