/*
 * Builds a dialog that lets the user define a repeating schedule: a period unit with a gap,
 * optional weekdays or a monthly rule, a start day with two times, and an end rule. init inflates
 * the layout, wires each spinner, picker and button, and sets defaults, then bindRepeat copies any
 * Repeat passed in into the widgets and shared fields. Listeners keep the user's choices in
 * selectCal, selectCal2, weekSelected, the two spinner positions and parts of mRepeat. The commit
 * button fills the rest of mRepeat and dismisses, after which callers read the result through
 * getRepeat.
 */
package com.melbevia.dialog;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import com.melbevia.act.App;
import com.melbevia.demo.R;
import com.melbevia.model.Repeat;
import com.melbevia.util.DateUtil;

import java.util.Calendar;

public class RepeatDialog extends Dialog {

	Spinner spinMode;
	Spinner spinEnd;
	/**
	 * spinModePosition indexes repeatType and spinModeHint, and spinEndPosition indexes endType
	 * and end_ids; the spinner listeners keep both in step with the spinners.
	 */
	int spinModePosition = 0;
	int spinEndPosition = 0;
	String[] spinModeHint = { "天", "周", "月", "年" };
	/**
	 * end_ids and endType share the end spinner's order, so position 1 both shows the end_date
	 * view and commits "date".
	 */
	int[] end_ids = { R.id.forever, R.id.end_date, R.id.end_times };
	String[] repeatType = { "day", "week", "month", "year" };
	String[] endType = { "forever", "date", "times" };
	/**
	 * One flag per weekday, index 0 being Sunday, each 0 or 1; shared by the grid, bindRepeat and
	 * getSelectDayOfWeek.
	 */
	int[] weekSelected = new int[7];
	/**
	 * selectCal holds the start day and first time, and selectCal2 the same day with the second
	 * time.
	 */
	Calendar selectCal = Calendar.getInstance();
	Calendar selectCal2 = Calendar.getInstance();
	TextView mTipsDate;
	TextView mTime1;
	TextView mTime2;
	EditText mGapEt;
	RadioGroup mMonthRepeatType;

	/**
	 * Only stores the value; widgets are filled from editRepeat just once, by bindRepeat inside
	 * the constructor, so a later call changes nothing shown.
	 */
	public void setEditRepeat(Repeat editRepeat) {
		this.editRepeat = editRepeat;
	}

	Repeat editRepeat;
	/**
	 * The result object is always a new Repeat; editRepeat only seeds the widgets.
	 */
	private Repeat mRepeat = new Repeat();

	public RepeatDialog(Context context, Repeat r) {
		super(context);
		// Must be set before init, because init ends with bindRepeat, which reads it; a null r
		// keeps the defaults.
		editRepeat = r;
		init();
	}

	void init() {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.repeat_dlg);
		Window win = getWindow();
		WindowManager.LayoutParams ps = win.getAttributes();
		ps.width = getContext().getResources().getDimensionPixelSize(
				R.dimen.repeat_dlg_width);
		ps.height = getContext().getResources().getDimensionPixelSize(
				R.dimen.repeat_dlg_height);

		spinMode = (Spinner) findViewById(R.id.spin_period);
		spinEnd = (Spinner) findViewById(R.id.spin_end);
		spinMode.setOnItemSelectedListener(spinModeListner);
		spinEnd.setOnItemSelectedListener(spinEndListner);

		mGapEt = (EditText) findViewById(R.id.mode_gap);

		GridView gridView = (GridView) findViewById(R.id.week_grid);
		gridView.setAdapter(new GridAdapter());
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				View clickView = view.findViewById(R.id.tv);
				// 1 - x flips the flag between 0 and 1.
				weekSelected[position] = 1 - weekSelected[position];
				if (weekSelected[position] == 1) {
					clickView.setBackgroundResource(R.drawable.week_day_click);
				} else {
					clickView
							.setBackgroundColor(getContext().getResources()
									.getColor(android.R.color.transparent));
				}
			}
		});
		findViewById(R.id.commit).setOnClickListener(commitListener);
		mTipsDate = (TextView) findViewById(R.id.tipsDate);
		mTipsDate.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The picker opens on today's date, not on the date already in selectCal.
				Calendar c = Calendar.getInstance();
				DatePickerDialog dlg = new DatePickerDialog(getContext(),
						dateListener, c.get(Calendar.YEAR),
						c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
				dlg.show();
			}
		});
		mTime1 = (TextView) findViewById(R.id.tipsTime);
		mTime1.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Calendar c = Calendar.getInstance();
				TimePickerDialog dlg = new TimePickerDialog(getContext(),
						new TimePickerDialog.OnTimeSetListener() {
							@Override
							public void onTimeSet(TimePicker picker,
									int hourOfDay, int minute) {
								// Only hour and minute change, so the day chosen through
								// dateListener is kept; seconds and millis are zeroed so the
								// committed span is whole minutes.
								selectCal.set(Calendar.HOUR_OF_DAY, hourOfDay);
								selectCal.set(Calendar.MINUTE, minute);
								selectCal.set(Calendar.SECOND, 0);
								selectCal.set(Calendar.MILLISECOND, 0);
								setTextTime(mTime1, selectCal);
							}
						}, c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE),
						true);
				dlg.show();
			}
		});

		mTime2 = (TextView) findViewById(R.id.tipsTime2);
		mTime2.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Calendar c = Calendar.getInstance();
				TimePickerDialog dlg = new TimePickerDialog(getContext(),
						new TimePickerDialog.OnTimeSetListener() {
							@Override
							public void onTimeSet(TimePicker picker,
									int hourOfDay, int minute) {
								selectCal2.set(Calendar.HOUR_OF_DAY, hourOfDay);
								selectCal2.set(Calendar.MINUTE, minute);
								selectCal2.set(Calendar.SECOND, 0);
								selectCal2.set(Calendar.MILLISECOND, 0);
								setTextTime(mTime2, selectCal2);
							}
						}, c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE),
						true);
				dlg.show();
			}
		});
		findViewById(R.id.end_date).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						Calendar c = Calendar.getInstance();
						DatePickerDialog dlg = new DatePickerDialog(
								getContext(), endDateListener, c
										.get(Calendar.YEAR), c
										.get(Calendar.MONTH), c
										.get(Calendar.DAY_OF_MONTH));
						dlg.show();

					}
				});

		mMonthRepeatType = (RadioGroup) findViewById(R.id.per_month);
		mMonthRepeatType
				.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(RadioGroup group, int checkedId) {
						// reType 0 repeats on the same day of month, 1 on the same weekday
						// position; this also runs when bindRepeat calls check.
						if (checkedId == R.id.radio_same_day) {
							mRepeat.reType = 0;
						} else {
							mRepeat.reType = 1;
						}
					}
				});

		// Week mode is the default; the selection listener then shows the weekday grid.
		spinMode.setSelection(1, false);
		setTextTime(mTime1, selectCal);
		setTextTime(mTime2, selectCal2);
		// selectCal still holds the current time here, so the end date label starts at today.
		setTextDate((TextView) findViewById(R.id.end_date), selectCal);
		// The end date shown counts until another is picked, stored as endDateListener does.
		Calendar endCal = (Calendar) selectCal.clone();
		DateUtil.clearTime(endCal);
		mRepeat.endDay = endCal.getTimeInMillis();
		bindRepeat();
	}

	public static String[] days = { "周日", "周一", "周二", "周三", "周四", "周五", "周六" };

	class GridAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return weekSelected.length;
		}

		@Override
		public Object getItem(int position) {
			return weekSelected[position];
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			LayoutInflater inflater = LayoutInflater.from(getContext());
			// A new view is inflated on every call instead of reusing convertView, so each cell's
			// background is always redrawn from weekSelected.
			View view = inflater.inflate(R.layout.week_day, parent, false);
			TextView tv = (TextView) view.findViewById(R.id.tv);
			tv.setText(days[position]);
			if (weekSelected[position] == 1) {
				tv.setBackgroundResource(R.drawable.week_day_click);
			} else {
				tv.setBackgroundColor(getContext().getResources().getColor(
						android.R.color.transparent));
			}
			return view;
		}
	}

	void setTextTime(TextView tv, Calendar c) {
		// Uses the 24-hour field, so 9:05 in the evening shows as "21:05" and 9:05 in the morning
		// as "09:05".
		int hour = c.get(Calendar.HOUR_OF_DAY);
		int min = c.get(Calendar.MINUTE);
		tv.setText("" + String.format("%02d", hour) + ":"
				+ String.format("%02d", min));
	}

	void setTextDate(TextView tv,Calendar c) {
		int y = c.get(Calendar.YEAR);
		// Calendar months start at 0, hence the +1 below: month index 0 prints as "01".
		int m = c.get(Calendar.MONTH);
		int d = c.get(Calendar.DAY_OF_MONTH);
		tv.setText("" + y + "-" + String.format("%02d", (m + 1)) + "-"
				+ String.format("%02d", d));
	}

	void bindRepeat() {
		if (editRepeat != null) {
			Repeat r = editRepeat;
			selectCal.setTimeInMillis(r.tipsTime1);
			// Rebuilds the second time from the start plus the stored span, the reverse of what
			// commit computes.
			selectCal2.setTimeInMillis(r.tipsTime1 + r.tipsTime2);
			setTextDate(mTipsDate, selectCal);
			setTextTime(mTime1, selectCal);
			setTextTime(mTime2, selectCal2);
			mGapEt.setText(r.gap + "");
			// r.type must be non-null here; a type matching none of the four leaves the spinner at
			// week.
			if (r.type.equals("day")) {
				spinMode.setSelection(0, true);
			} else if (r.type.equals("week")) {
				spinMode.setSelection(1, true);
				// weekDetail is a bit mask, bit 0 = Sunday
				int bit = 1;
				for (int i = 0; i < weekSelected.length; ++i) {
					// A weekDetail of 9 has bits 0 and 3 set, so Sunday and index 3 become
					// selected.
					if ((r.weekDetail & bit) != 0) {
						weekSelected[i] = 1;
					}
					bit *= 2;
				}
			}else if(r.type.equals("month")){
				spinMode.setSelection(2, true);
				if(r.reType==0){
					mMonthRepeatType.check(R.id.radio_same_day);	
				}else{
					mMonthRepeatType.check(R.id.radio_same_week_day);	
				}
			}else if(r.type.equals("year")){
				spinMode.setSelection(3, true);
			}
		}
	}

	/**
	 * Packs weekSelected into a mask with bit i for index i: indices 1 and 5 selected give 2 + 32
	 * = 34.
	 */
	int getSelectDayOfWeek() {
		int ret = 0;
		int current = 1;
		for (int i = 0; i < weekSelected.length; ++i) {
			if (weekSelected[i] == 1) {
				ret |= current;
			}
			current *= 2;
		}
		return ret;
	}

	public Repeat getRepeat() {
		// Returns null until a commit gets past parsing, since each parse failure resets type to
		// null.
		return TextUtils.isEmpty(mRepeat.type) ? null : mRepeat;
	}

	DatePickerDialog.OnDateSetListener dateListener = new DatePickerDialog.OnDateSetListener() {

		@Override
		public void onDateSet(DatePicker view, int year, int monthOfYear,
				int dayOfMonth) {
			// Both calendars get the same day while keeping their own times, so the two times
			// always fall on one day.
			selectCal.set(Calendar.YEAR, year);
			selectCal.set(Calendar.MONTH, monthOfYear);
			selectCal.set(Calendar.DAY_OF_MONTH, dayOfMonth);
			selectCal2.set(Calendar.YEAR, year);
			selectCal2.set(Calendar.MONTH, monthOfYear);
			selectCal2.set(Calendar.DAY_OF_MONTH, dayOfMonth);

			setTextDate(mTipsDate, selectCal);
		}
	};
	DatePickerDialog.OnDateSetListener endDateListener = new DatePickerDialog.OnDateSetListener() {

		@Override
		public void onDateSet(DatePicker view, int year, int monthOfYear,
				int dayOfMonth) {
			TextView d = (TextView)findViewById(R.id.end_date);
			// This local shadows the field, so the start calendar is untouched; clearing the time
			// first makes endDay midnight of the picked day.
			Calendar selectCal = Calendar.getInstance();
			DateUtil.clearTime(selectCal);
			selectCal.set(Calendar.YEAR, year);
			selectCal.set(Calendar.MONTH, monthOfYear);
			selectCal.set(Calendar.DAY_OF_MONTH, dayOfMonth);
			setTextDate(d, selectCal);
			mRepeat.endDay = selectCal.getTimeInMillis();
		}
	};

	View.OnClickListener commitListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Both values come from the spinner positions at commit time, not from editRepeat.
			mRepeat.type = repeatType[spinModePosition];
			mRepeat.endType = endType[spinEndPosition];

			EditText e = (EditText) findViewById(R.id.mode_gap);
			// The gap field must hold a whole number; if not, the dialog stays open uncommitted.
			try {
				mRepeat.gap = Integer.parseInt(e.getEditableText().toString());
			} catch (NumberFormatException ex) {
				mRepeat.type = null;
				App.showToast("请输入数字");
				return;
			}
			if (mRepeat.type.equals("week")) {
				mRepeat.weekDetail = getSelectDayOfWeek();
			} 
			// For "date", endDay keeps the value set by endDateListener, or the date shown at
			// start if none was picked.
			if(mRepeat.endType.equals("date")){
				mRepeat.times=0;
			}
			// "forever" clears both limits, "date" keeps endDay, and any other end type is the
			// count of times.
			if ("forever".equals(mRepeat.endType)) {
				mRepeat.times = 0;
				mRepeat.endDay = 0;
			} else if (!"date".equals(mRepeat.endType)) {
				mRepeat.endDay = 0;
				EditText t = (EditText) findViewById(R.id.edit_end_times);
				try {
					// A non-numeric count aborts the commit the same way the gap check does,
					// leaving the dialog open.
					mRepeat.times = Integer.parseInt(t.getEditableText().toString());
				} catch (NumberFormatException ex) {
					mRepeat.type = null;
					App.showToast("请输入数字");
					return;
				}
			}
			// tipsTime1 is the earlier time, tipsTime2 the span to the later one
			if (selectCal2 == null) {
				mRepeat.tipsTime1 = selectCal.getTimeInMillis();
				mRepeat.tipsTime2 = 0;
			} else if (selectCal2.after(selectCal)) {
				mRepeat.tipsTime1 = selectCal.getTimeInMillis();
				mRepeat.tipsTime2 = selectCal2.getTimeInMillis()
						- selectCal.getTimeInMillis();
			} else {
				mRepeat.tipsTime1 = selectCal2.getTimeInMillis();
				mRepeat.tipsTime2 = selectCal.getTimeInMillis()
						- selectCal2.getTimeInMillis();
			}
			// Reached only when every parse succeeded.
			dismiss();
		}
	};

	AdapterView.OnItemSelectedListener spinModeListner = new AdapterView.OnItemSelectedListener() {

		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int position,
				long id) {
			// Position 2 (month) shows the monthly radios and hides the weekday grid.
			setModeVisible(position);
			spinModePosition = position;
			((TextView) findViewById(R.id.mode_hint))
					.setText(spinModeHint[position]);
			
			
			// The label uses the gap text present at the moment the mode is chosen and the start
			// day's week-in-month; DAY_OF_WEEK counts Sunday as 1, so subtracting 1 indexes days.
			RadioButton rb = (RadioButton)findViewById(R.id.radio_same_week_day);
			String gap = ((EditText)findViewById(R.id.mode_gap)).getEditableText().toString();
			String s = "每"+gap+"个月的";
			s+="第"+selectCal.get(Calendar.DAY_OF_WEEK_IN_MONTH)+"个"+RepeatDialog.days[selectCal.get(Calendar.DAY_OF_WEEK)-1];
			rb.setText(s);
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {

		}
	};
	AdapterView.OnItemSelectedListener spinEndListner = new AdapterView.OnItemSelectedListener() {

		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int position,
				long id) {
			setEndVisible(position);
			spinEndPosition = position;
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {

		}
	};

	/**
	 * Position 1 shows only the weekday grid, position 2 only the monthly radios, and 0 or 3
	 * neither.
	 */
	void setModeVisible(int pos) {
		if (pos == 1) {
			findViewById(R.id.week_grid).setVisibility(View.VISIBLE);
		} else {
			findViewById(R.id.week_grid).setVisibility(View.GONE);
		}
		if(pos==2){
			findViewById(R.id.per_month).setVisibility(View.VISIBLE);
		}else{
			findViewById(R.id.per_month).setVisibility(View.GONE);
		}
	}

	void setEndVisible(int pos) {
		// Exactly one end view is visible: position 2 shows end_times and hides forever and
		// end_date.
		for (int i = 0; i < end_ids.length; ++i) {
			findViewById(end_ids[i]).setVisibility(pos == i ? View.VISIBLE :
					View.GONE);
		}
	}
}
