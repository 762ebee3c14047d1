/*
 * Lets the user choose between today and a date up to 90 days ahead, then moves on to route
 * selection. The choice is kept in the "date" preference, which BalancePaymentThread reads later.
 * Only the picker's visibility decides whether a date is stored, and the switch button toggles
 * that visibility. As in the other steps, a RESULT_OK from the next screen or a press of the exit
 * button finishes this screen with RESULT_OK.
 */
package tm.viking.hugo;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.TextView;

import com.quatarex.hugo.R;

import java.util.Calendar;
import java.util.Locale;

public class DatePickerActivity extends Activity {

	protected static final int	ACTION_NEXT	= 1;
	private Button				routeNext;
	private Button				daySwitch;
	private TextView			day;
	private DatePicker			datePicker;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_datepicker);

		final long vehicleId = getIntent().getLongExtra("vehicle", -1);

		findViewById(R.id.datepicker_back).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		// Exit returns RESULT_OK, so a caller that finishes on RESULT_OK, as the other steps here
		// do, closes as well.
		findViewById(R.id.datepicker_exit).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				setResult(Activity.RESULT_OK);
				finish();
			}
		});

		routeNext = (Button) findViewById(R.id.datepicker_next);
		routeNext.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// The shown day is stored for the balance payment; "today" stores none.
				if (datePicker.getVisibility() == View.VISIBLE) {
					// DatePicker months are zero-based, hence the +1, so a picker month of 0 is
					// written as "01"; Locale.US keeps ASCII digits whatever the device locale.
					PrefManager.getInstance(DatePickerActivity.this).setString("date", String.format(Locale.US, "%04d-%02d-%02d",
							datePicker.getYear(), datePicker.getMonth() + 1, datePicker.getDayOfMonth()));
				} else {
					PrefManager.getInstance(DatePickerActivity.this).remove("date");
				}
				Intent intent = new Intent(DatePickerActivity.this, SelectRouteActivity.class);
				intent.putExtra("vehicle", vehicleId);
				startActivityForResult(intent, ACTION_NEXT);
			}
		});

		day = (TextView) findViewById(R.id.datepicker_day);
		daySwitch = (Button) findViewById(R.id.datepicker_switch);
		daySwitch.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (datePicker.getVisibility() == View.VISIBLE) {
					day.setText(R.string.datepicker_today);
					datePicker.setVisibility(View.GONE);
				} else {
					day.setText(R.string.datepicker_date);
					datePicker.setVisibility(View.VISIBLE);
				}
			}
		});

		datePicker = (DatePicker) findViewById(R.id.datepicker_picker);
		// Hidden at start, which matches the "today" default and means no date is stored unless
		// the user switches.
		datePicker.setVisibility(View.GONE);

		Calendar calendar = Calendar.getInstance();
		int year = calendar.get(Calendar.YEAR);
		int month = calendar.get(Calendar.MONTH);
		int dayOfMonth = calendar.get(Calendar.DAY_OF_MONTH);
		// Starts on the current day, with no change listener.
		datePicker.init(year, month, dayOfMonth, null);

		// The minimum is one second before the current moment, so the current day stays in range;
		// the maximum is 90 days after it.
		datePicker.setMinDate(calendar.getTimeInMillis() - 1000);
		calendar.add(Calendar.DAY_OF_MONTH, 90);
		datePicker.setMaxDate(calendar.getTimeInMillis());
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == ACTION_NEXT && resultCode == Activity.RESULT_OK) {
			setResult(Activity.RESULT_OK);
			finish();
		}
	}
}
