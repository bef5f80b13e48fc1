/*
 * Exposes a date and time picker whose single GregorianCalendar backs every registered property,
 * so values read through PropertyMap always reflect the latest picker or property change.
 * loadAttributes() registers a read-write "date" property plus read-only derived fields (time,
 * month, day, weekday, hours, epoch) that compute their values from the calendar on each read.
 * buildLayout() creates, once, a ConstraintLayout holding a DatePicker, a TimePicker or both,
 * depending on the "time" attribute, and the pickers' listeners write changes back into the
 * calendar. Setting "date" before buildLayout() only updates the calendar, which then seeds the
 * pickers when they are built.
 */
package com.obsavio.android.container;

import android.content.Context;
import android.view.View;
import android.widget.DatePicker;
import android.widget.FrameLayout;
import android.widget.TimePicker;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;

import app.property.IntegerProperty;
import app.property.Property;
import app.property.StringProperty;

import java.text.DateFormat;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.Map;

public class DateTimeContainer extends WireContainer
{
	private ConstraintLayout layout;
	private DatePicker datePicker = null;
	private TimePicker timePicker = null;
	/**
	 * Shared state for the pickers and all properties; starts at the current time when the
	 * container is created.
	 */
	private final GregorianCalendar calendar = new GregorianCalendar();

	/**
	 * Chosen from the "time" attribute: YES shows both pickers, NO shows only the date picker,
	 * ONLY shows only the time picker.
	 */
	enum TimeMode
	{
		YES,
		NO,
		ONLY
	}

	public DateTimeContainer(Context context)
	{
		super(context);
	}

	/**
	 * Matching ignores case, so "only" gives ONLY and "No" gives NO; a missing attribute or any
	 * other text, such as "maybe", falls back to YES.
	 */
	private TimeMode getTimeAttribute()
	{
		TimeMode timeMode = TimeMode.YES;
		String time = getAttributeManager().getAttribute("time", this);
		if (time == null)
		{
			return timeMode;
		}

		time = time.toUpperCase();

		if ("ONLY".equals(time))
		{
			timeMode = TimeMode.ONLY;

		}
		else if ("NO".equals(time))
		{
			timeMode = TimeMode.NO;
		}

		return timeMode;
	}

	@Override
	public void loadAttributes()
	{
		// Reads return the calendar's time rather than the stored value, so picker edits are
		// visible here without a separate update.
		PropertyMap.register(new DateProperty("date", Property.Access.ReadWrite, new Date())
		{
			@Override
			public Date getValue()
			{
				return calendar.getTime();
			}

			@Override
			public void setValue(Date value)
			{
				super.setValue(value);
				// Pickers exist only after buildLayout(); before that, only the calendar changes.
				calendar.setTime(value);
				if (datePicker != null)
				{
					datePicker.updateDate(calendar.get(GregorianCalendar.YEAR), calendar.get(GregorianCalendar.MONTH),
					                      calendar.get(GregorianCalendar.DAY_OF_MONTH));
				}
				if (timePicker != null)
				{
					timePicker.setCurrentHour(calendar.get(GregorianCalendar.HOUR_OF_DAY));
					timePicker.setCurrentMinute(calendar.get(GregorianCalendar.MINUTE));
				}
			}
		});

		PropertyMap.register(new StringProperty("time", Property.Access.ReadOnly)
		{
			@Override
			public String getValue()
			{
				// Formatted with the default locale's time format, unlike the name properties
				// below, which use the US locale.
				return DateFormat.getTimeInstance().format(calendar.getTime());
			}
		});

		PropertyMap.register(new IntegerProperty("month", Property.Access.ReadOnly)
		{
			@Override
			public Integer getValue()
			{
				// Calendar months are zero-based, so March is stored as 2 and reported as 3.
				return calendar.get(GregorianCalendar.MONTH) + 1;
			}
		});

		PropertyMap.register(new StringProperty("monthname", Property.Access.ReadOnly)
		{
			@Override
			public String getValue()
			{
				// Always the US short name, for example "Mar", whatever the device locale is.
				return calendar.getDisplayName(GregorianCalendar.MONTH, GregorianCalendar.SHORT, Locale.US);
			}
		});

		PropertyMap.register(new IntegerProperty("day", Property.Access.ReadOnly)
		{
			@Override
			public Integer getValue()
			{
				return calendar.get(GregorianCalendar.DAY_OF_MONTH);
			}
		});

		PropertyMap.register(new StringProperty("weekday", Property.Access.ReadOnly)
		{
			@Override
			public String getValue()
			{
				return calendar.getDisplayName(GregorianCalendar.DAY_OF_WEEK, GregorianCalendar.SHORT, Locale.US);
			}
		});

		PropertyMap.register(new IntegerProperty("year", Property.Access.ReadOnly)
		{
			@Override
			public Integer getValue()
			{
				return calendar.get(GregorianCalendar.YEAR);
			}
		});

		PropertyMap.register(new IntegerProperty("minute", Property.Access.ReadOnly)
		{
			@Override
			public Integer getValue()
			{
				return calendar.get(GregorianCalendar.MINUTE);
			}
		});

		PropertyMap.register(new IntegerProperty("hour", Property.Access.ReadOnly)
		{
			@Override
			public Integer getValue()
			{
				// HOUR is the 12-hour field, 0 to 11: at 15:00 this gives 3, "ampm" gives "PM" and
				// "24hour" gives 15.
				return calendar.get(GregorianCalendar.HOUR);
			}
		});

		PropertyMap.register(new IntegerProperty("24hour", Property.Access.ReadOnly)
		{
			@Override
			public Integer getValue()
			{
				return calendar.get(GregorianCalendar.HOUR_OF_DAY);
			}
		});

		PropertyMap.register(new StringProperty("ampm", Property.Access.ReadOnly)
		{
			@Override
			public String getValue()
			{
				return calendar.getDisplayName(GregorianCalendar.AM_PM, GregorianCalendar.SHORT, Locale.US);
			}
		});

		PropertyMap.register(new IntegerProperty("epoch", Property.Access.ReadOnly)
		{
			@Override
			public Integer getValue()
			{
				// Milliseconds are divided by 1000 with integer division, so the result is whole
				// seconds since the epoch with the fraction dropped.
				return (int) (calendar.getTimeInMillis() / 1000);
			}
		});

		// Runs after the custom properties are registered, so the base loading sees them already
		// in PropertyMap.
		super.loadAttributes();
	}


	@Override
	public void buildLayout()
	{
		super.buildLayout();

		// The null check makes the views build only once; later calls only mark the layout as
		// built again.
		if (layout == null)
		{
			ConstraintSet constraintSet = new ConstraintSet();

			layout = new ConstraintLayout(getContext());
			ConstraintLayout.LayoutParams layoutParams = new ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.MATCH_PARENT,
			ConstraintLayout.LayoutParams.MATCH_PARENT);
			layout.setLayoutParams(layoutParams);
			layout.setId(View.generateViewId());
			TimeMode timeMode = getTimeAttribute();

			// Exactly one of these is false for NO or ONLY; both are true for YES.
			boolean showDate = timeMode != TimeMode.ONLY;
			boolean showTime = timeMode != TimeMode.NO;

			if (showDate && datePicker == null)
			{
				datePicker = new DatePicker(getContext());
				FrameLayout.LayoutParams datePickerParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
				datePicker.setLayoutParams(datePickerParams);
				datePicker.setId(View.generateViewId());
				// Seeded from the calendar, and the listener writes each pick back into it; both
				// sides use zero-based months.
				datePicker.init(calendar.get(GregorianCalendar.YEAR),
				                calendar.get(GregorianCalendar.MONTH),
				                calendar.get(GregorianCalendar.DAY_OF_MONTH),
				                new DatePicker.OnDateChangedListener()
				                {
					                @Override
					                public void onDateChanged(DatePicker view, int year,
					                                          int monthOfYear, int dayOfMonth)
					                {
						                calendar.set(GregorianCalendar.YEAR, year);
						                calendar.set(GregorianCalendar.MONTH, monthOfYear);
						                calendar.set(GregorianCalendar.DAY_OF_MONTH, dayOfMonth);
					                }
				                });
				datePicker.setCalendarViewShown(false);
				// Both pickers are shrunk to 70% so that they fit side by side when both are
				// shown.
				datePicker.setScaleX(.7f);
				datePicker.setScaleY(.7f);
				layout.addView(datePicker);
			}

			if (showTime && timePicker == null)
			{
				timePicker = new TimePicker(getContext());
				FrameLayout.LayoutParams datePickerParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
				timePicker.setLayoutParams(datePickerParams);
				timePicker.setId(View.generateViewId());
				timePicker.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener()
				{
					@Override
					public void onTimeChanged(TimePicker view, int hourOfDay, int minute)
					{
						calendar.set(GregorianCalendar.HOUR_OF_DAY, hourOfDay);
						calendar.set(GregorianCalendar.MINUTE, minute);
					}
				});
				// Seeds the picker from the calendar, matching what the "date" setter does once
				// the picker exists.
				timePicker.setCurrentHour(calendar.get(GregorianCalendar.HOUR_OF_DAY));
				timePicker.setCurrentMinute(calendar.get(GregorianCalendar.MINUTE));
				timePicker.setScaleX(.7f);
				timePicker.setScaleY(.7f);
				layout.addView(timePicker);
			}

			// Cloning must come after the pickers are added, so the set holds entries for their
			// ids; 0 in the connections below is the parent id.
			constraintSet.clone(layout);

			if (showDate && !showTime)
			{
				constraintSet.connect(datePicker.getId(), ConstraintSet.LEFT, 0, ConstraintSet.LEFT);
				constraintSet.connect(datePicker.getId(), ConstraintSet.TOP, 0, ConstraintSet.TOP);
			}

			if (showTime && !showDate)
			{
				constraintSet.connect(timePicker.getId(), ConstraintSet.LEFT, 0, ConstraintSet.LEFT);
				constraintSet.connect(timePicker.getId(), ConstraintSet.TOP, 0, ConstraintSet.TOP);
			}

			if (showDate && showTime)
			{
				// Now, make sure all components are pinned with constraints
				final float scale = getResources().getDisplayMetrics().density;

				// The margin is 30 dp turned into pixels with rounding; at density 2.0 that is
				// (int)(60 + 0.5) = 60 px.
				constraintSet.connect(datePicker.getId(), ConstraintSet.LEFT, 0, ConstraintSet.LEFT, (int) (30 * scale + 0.5f));
				constraintSet.connect(datePicker.getId(), ConstraintSet.TOP, 0, ConstraintSet.TOP);
				constraintSet.connect(datePicker.getId(), ConstraintSet.RIGHT, timePicker.getId(), ConstraintSet.LEFT);

				// The time picker is pinned 135 dp from the parent's left edge, 270 px at density
				// 2.0, and the date picker's right edge is tied to it.
				constraintSet.connect(timePicker.getId(), ConstraintSet.LEFT, 0, ConstraintSet.LEFT, (int) (135 * scale + 0.5f));
				constraintSet.connect(timePicker.getId(), ConstraintSet.TOP, 0, ConstraintSet.TOP);
			}

			// Constraints are applied before the layout is added, so it joins the view tree
			// already arranged.
			constraintSet.applyTo(layout);

			this.addView(layout);
		}

		setLayoutBuilt(true);
	}

	@Override
	public void applyOnLoad(Map<String, String> defaultValues)
	{
	}

	/**
	 * Disabled pickers also stop being focusable, so they cannot take focus by touch or by
	 * keyboard; only pickers that already exist are changed.
	 */
	@Override
	public void setEnabled(boolean enabled)
	{
		if (datePicker != null)
		{
			datePicker.setEnabled(enabled);
			datePicker.setFocusable(enabled);
			datePicker.setFocusableInTouchMode(enabled);
		}
		if (timePicker != null)
		{
			timePicker.setEnabled(enabled);
			timePicker.setFocusable(enabled);
			timePicker.setFocusableInTouchMode(enabled);
		}
		super.setEnabled(enabled);
	}

}
