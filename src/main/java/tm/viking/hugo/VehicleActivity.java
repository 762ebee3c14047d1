/*
 * Lets the user enter or review a vehicle's plate, country, emission and vehicle category and its
 * measurements, keeping one Vehicle object in step with the form and gating the Next button on
 * validation. onCreate takes the vehicle from the database, from saved state or new, then wires
 * each field so that edits and focus loss write values into the vehicle and call setNextEnabled,
 * which re-runs the DataContext value checks. Country and category choices come from a separate
 * picker activity and from single-choice dialogs. When an account id is stored, a background
 * GetVehicleThread fetches the registered vehicle, swaps it in and refills the form on the UI
 * thread. Next saves the vehicle and opens the date screen; an OK result from there, or Exit,
 * closes this screen with RESULT_OK.
 */
package tm.viking.hugo;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextWatcher;
import android.util.Log;
import android.util.Pair;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.quatarex.hugo.R;

import java.text.DecimalFormat;
import java.text.ParseException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tm.viking.hugo.commands.GetVehicleCommand;
import tm.viking.hugo.model.DataContext;
import tm.viking.hugo.model.Vehicle;
import tm.viking.hugo.net.CommandResult;

public class VehicleActivity extends Activity {

	/**
	 * Request codes passed to startActivityForResult and matched in onActivityResult.
	 */
	protected static final int ACTION_NEXT = 1;
	protected static final int ACTION_COUNTRY_CODE = 2;

	/**
	 * Bundle key under which onSaveInstanceState stores the vehicle as JSON text, read back in
	 * onCreate.
	 */
	private static final String STATE_VEHICLE = "STATE_VEHICLE";

	/**
	 * Read-only labels filled only from the fetched vehicle in registered mode.
	 */
	private TextView licensePlateText, countryCodeText, countryCodeLong,euroCategoryText;
	private EditText licensePlate, countryCode, euroCategory, vehicleCategory, vehicleWidth, vehicleHeight,
			vehicleTotalWeight, vehicleLength, vehicleAxleWeight;
	private View buttonNext;
	/**
	 * The vehicle being edited; every listener reads and writes this one object, and
	 * GetVehicleThread may replace it.
	 */
	private Vehicle vehicle;
	/**
	 * Default-locale number format, used both to show stored measurements and to parse what the
	 * user typed.
	 */
	private DecimalFormat numberFormat;
	/**
	 * Built while the activity is constructed on the main thread, so runnables posted to it run on
	 * the UI thread.
	 */
	private Handler handler = new Handler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_vehicle);
		
		// -1 means no stored vehicle was passed: restore one from saved state after a recreation,
		// or start an empty one; otherwise load that row from the database.
		long vehicleId = getIntent().getLongExtra("vehicle", -1L);
		if (vehicleId == -1L) {
			if (savedInstanceState != null) {
				try {
					JSONObject json = new JSONObject(savedInstanceState.getString(STATE_VEHICLE));
					vehicle = new Vehicle(json);
				} catch (JSONException e) {
					e.printStackTrace();
				}

			} else {
				vehicle = new Vehicle();
			}
		}else{
			vehicle = DataContext.getInstance(this).getDb().getVehicle(vehicleId);
		}
		
		
		numberFormat = (DecimalFormat) DecimalFormat.getInstance();

		// Captured as a final local so the focus listeners below can turn a typed '.' or ',' into
		// this separator.
		final char separator = numberFormat.getDecimalFormatSymbols().getDecimalSeparator();

		long accountId = PrefManager.getInstance(this).getLong("account");

		// With an account (id above zero) the ad hoc section is hidden and the registered one
		// stays visible; without one, the reverse.
		findViewById(accountId > 0 ? R.id.vehicle_adhoc : R.id.vehicle_registered).setVisibility(View.GONE);

		licensePlateText = (TextView) findViewById(R.id.vehicle_license_plate_text);
		countryCodeText = (TextView) findViewById(R.id.vehicle_country_code_text);
		countryCodeLong = (TextView) findViewById(R.id.vehicle_country_code_long);
		euroCategoryText = (TextView) findViewById(R.id.vehicle_euro_category_text);

		
		licensePlate = (EditText) findViewById(R.id.vehicle_license_plate);
		// The text is set before the watcher and filter are attached, so loading it neither calls
		// setNextEnabled, while buttonNext is still unassigned, nor runs the stored plate through
		// the filter.
		licensePlate.setText(vehicle.getLicensePlateNumber());
		licensePlate.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// The plate is checked only when the field loses focus; a failure shows the
				// message and paints the row red, a pass clears the color.
				if (!hasFocus) {
					EditText edit = (EditText) v;
					String error = DataContext.getInstance(null).getValues()
							.checkLicensePlateNumberCriterias(edit.getText().toString(), getString(R.string.vehicle_license_plate), VehicleActivity.this);
					if (error != null) {
						Toast.makeText(VehicleActivity.this, error, Toast.LENGTH_SHORT).show();
						findViewById(R.id.vehicle_license_plate_row).setBackgroundColor(0xffcc3d3d);
					}else{
						findViewById(R.id.vehicle_license_plate_row).setBackgroundColor(Color.TRANSPARENT);
					}
				}
			}
		});
		licensePlate.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				// Every keystroke is copied into the vehicle, so setNextEnabled always judges the
				// current plate.
				vehicle.setLicensePlateNumber(s.toString());
				setNextEnabled();
			}
		});
		InputFilter filter = new InputFilter() {

			@Override
			public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
				// The allowed set is fetched on each call, so it follows whatever the values
				// object holds at that moment.
				String allowed = DataContext.getInstance(VehicleActivity.this).getValues().getLicensePlateAllowedChars();
				// One disallowed character rejects the whole inserted chunk: pasting AB-1 when '-'
				// is not allowed inserts nothing, while returning null keeps the input as typed.
				for (int i = start; i < end; i++) {
					int index = allowed.indexOf(source.charAt(i));
					if (index == -1) {
						return "";
					}
				}
				return null;
			}
		};
		licensePlate.setFilters(new InputFilter[] { filter });
		
		// Tapping anywhere on the row forwards focus to its field; every row below uses the same
		// pattern.
		findViewById(R.id.vehicle_license_plate_row).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				licensePlate.requestFocus();
			}
		});
		
		// Only a new vehicle starts with the cursor in the plate field.
		if (vehicleId == -1L) {
			licensePlate.requestFocus();
		}

		countryCode = (EditText) findViewById(R.id.vehicle_country_code);
		countryCode.setText(vehicle.getCountry());
		countryCode.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				EditText edit = (EditText) v;
				// Gaining focus opens the country picker instead of the keyboard, and the chosen
				// code returns through onActivityResult; on focus loss the code is checked but,
				// unlike the plate, the row is not recolored.
				if (hasFocus) {
					startCountryCodeSelect(edit);
				} else {
					String error = DataContext.getInstance(null).getValues()
							.checkCountryCodeCriterias(edit.getText().toString(), getString(R.string.vehicle_country_code));
					if (error != null) {
						Toast.makeText(VehicleActivity.this, error, Toast.LENGTH_SHORT).show();
					}
				}
			}
		});
		
		findViewById(R.id.vehicle_country_code_row).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				countryCode.requestFocus();
				
			}
		});

		euroCategory = (EditText) findViewById(R.id.vehicle_euro_category);
		euroCategory.setText(vehicle.getEuro());
		euroCategory.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					AlertDialog.Builder alertBuilder = new AlertDialog.Builder(VehicleActivity.this);
					alertBuilder.setIcon(R.drawable.ic_launcher);
					alertBuilder.setTitle(R.string.vehicle_euro_category);
					final ArrayAdapter<String> adapter = new ArrayAdapter<String>(VehicleActivity.this,
							android.R.layout.select_dialog_singlechoice);
					// Each pair holds a stored value first and a display label second; the adapter
					// lists the labels in list order, so which indexes back into the same list.
					final ArrayList<Pair<String, String>> euroCategories = DataContext.getInstance(VehicleActivity.this)
							.getValues().getVehicleEuroCategories();
					for (int i = 0; i < euroCategories.size(); i++) {
						adapter.add(euroCategories.get(i).second);
					}

					alertBuilder.setAdapter(adapter, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// Picking the third label stores the first element of the third pair,
							// then the field shows the vehicle's text for it.
							vehicle.setEuroCategory(euroCategories.get(which).first);
							euroCategory.setText(vehicle.getEuro());
							setNextEnabled();
							// Moving focus on to the next field means a later tap on this row
							// gives it focus again, which is what reopens the dialog.
							View next = euroCategory.focusSearch(View.FOCUS_DOWN);
							if (next != null) {
								next.requestFocus();
							}
						}
					});

					// Cancelling the dialog leaves the vehicle and the field unchanged.
					alertBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {

						@Override
						public void onCancel(DialogInterface dialog) {
						}
					});

					alertBuilder.show();
				}
			}
		});
		
		findViewById(R.id.vehicle_euro_category_row).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				euroCategory.requestFocus();
			}
		});

		vehicleCategory = (EditText) findViewById(R.id.vehicle_vehicle_category);
		vehicleCategory.setText(vehicle.getCategory());
		vehicleCategory.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus ) {
					AlertDialog.Builder alertBuilder = new AlertDialog.Builder(VehicleActivity.this);
					alertBuilder.setIcon(R.drawable.ic_launcher);
					alertBuilder.setTitle(R.string.vehicle_vehicle_category);
					final ArrayAdapter<String> adapter = new ArrayAdapter<String>(VehicleActivity.this,
							android.R.layout.select_dialog_singlechoice);
					final ArrayList<Pair<String, String>> vehicleCategories = DataContext.getInstance(VehicleActivity.this)
							.getValues().getVehicleCategories();
					for (int i = 0; i < vehicleCategories.size(); i++) {
						adapter.add(vehicleCategories.get(i).second);
					}

					alertBuilder.setAdapter(adapter, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// Same pairing as the euro list: the label at index which maps to the
							// value stored on the vehicle.
							vehicle.setVehicleCategory(vehicleCategories.get(which).first);
							vehicleCategory.setText(vehicle.getCategory());
							
							setNextEnabled();
							final View next = vehicleCategory.focusSearch(View.FOCUS_DOWN);
							if (next != null) {
								// Focus and the soft keyboard are requested 100 ms later on the
								// main thread, once this dialog click has been handled.
								handler.postDelayed(new Runnable() {
									
									@Override
									public void run() {
										next.requestFocus();
										((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(next, 0);
									}
								}, 100);
								
							}
							setNextEnabled();
						}
					});

					alertBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {

						@Override
						public void onCancel(DialogInterface dialog) {
						}
					});

					alertBuilder.show();
				}
			}
		});
		
		findViewById(R.id.vehicle_vehicle_category_row).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				vehicleCategory.requestFocus();
				
			}
		});

		vehicleWidth = (EditText) findViewById(R.id.vehicle_width);
		// A zero measurement shows as an empty field rather than 0; other values use the locale
		// format, so 2.5 shows as 2,5 where the comma is the separator.
		vehicleWidth.setText(vehicle.getWidth() == 0D ? "" : numberFormat.format(vehicle.getWidth()));
		// limitDigits is a field initialized when the activity is constructed, so it already
		// exists here; one instance serves all five numeric fields.
		vehicleWidth.addTextChangedListener(limitDigits);
		vehicleWidth.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// On focus loss the text is parsed, checked and the row colored, and the value is
				// stored even when it fails the check.
				if (!hasFocus) {
					double value = Double.NaN;
					try {
						// A typed '.' or ',' is turned into the locale's decimal separator, so "2.5"
						// and "2,5" both parse as 2.5. If the text does not parse, value
						// stays NaN, and NaN is both checked and stored.
						value = numberFormat.parse(vehicleWidth.getText().toString().replace(',', '.').replace('.', separator)).doubleValue();
					} catch (ParseException e) {

					}
					String error = DataContext.getInstance(null).getValues()
							.checkWidthCriterias(value, getString(R.string.vehicle_width));
					if (error != null) {
						Toast.makeText(VehicleActivity.this, error, Toast.LENGTH_SHORT).show();
						findViewById(R.id.vehicle_width_row).setBackgroundColor(0xffcc3d3d);
					}else{
						findViewById(R.id.vehicle_width_row).setBackgroundColor(Color.TRANSPARENT);
					}
					vehicle.setWidth(value);
				}
				// Unlike the other numeric fields, width calls setNextEnabled on focus gain as
				// well as on loss.
				setNextEnabled();
			}
		});
		findViewById(R.id.vehicle_width_row).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Focus alone may not raise the keyboard, so the numeric rows show it explicitly.
				vehicleWidth.requestFocus();
				((InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(vehicleWidth, 0);
			}
		});

		vehicleHeight = (EditText) findViewById(R.id.vehicle_height);
		vehicleHeight.setText(vehicle.getHeight() == 0D ? "" : numberFormat.format(vehicle.getHeight()));
		vehicleHeight.addTextChangedListener(limitDigits);
		vehicleHeight.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (!hasFocus) {
					double value = Double.NaN;
					try {
						// Same parse as width: "3,9" and "3.9" both become 3.9, and an empty field
						// throws ParseException, leaving NaN.
						value = numberFormat.parse(vehicleHeight.getText().toString().replace(',', '.').replace('.', separator)).doubleValue();
					} catch (ParseException e) {

					}
					String error = DataContext.getInstance(null).getValues()
							.checkHeightCriterias(value, getString(R.string.vehicle_height));
					if (error != null) {
						Toast.makeText(VehicleActivity.this, error, Toast.LENGTH_SHORT).show();
						findViewById(R.id.vehicle_height_row).setBackgroundColor(0xffcc3d3d);
					}else{
						findViewById(R.id.vehicle_height_row).setBackgroundColor(Color.TRANSPARENT);
					}
					vehicle.setHeight(value);
					setNextEnabled();
				}
			}
		});

		findViewById(R.id.vehicle_height_row).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				vehicleHeight.requestFocus();
				((InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(vehicleHeight, 0);
				
			}
		});

		vehicleTotalWeight = (EditText) findViewById(R.id.vehicle_total_weight);
		vehicleTotalWeight
				.setText(vehicle.getTotalWeight() == 0D ? "" : numberFormat.format(vehicle.getTotalWeight()));
		vehicleTotalWeight.addTextChangedListener(limitDigits);
		vehicleTotalWeight.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (!hasFocus) {
					double value = Double.NaN;
					try {
						value = numberFormat.parse(vehicleTotalWeight.getText().toString().replace(',', '.').replace('.', separator)).doubleValue();
					} catch (ParseException e) {

					}
					String error = DataContext.getInstance(null).getValues()
							.checkTotalWeightCriterias(value, getString(R.string.vehicle_total_weight));
					if (error != null) {
						Toast.makeText(VehicleActivity.this, error, Toast.LENGTH_SHORT).show();
						findViewById(R.id.vehicle_total_weight_row).setBackgroundColor(0xffcc3d3d);
					}else{
						findViewById(R.id.vehicle_total_weight_row).setBackgroundColor(Color.TRANSPARENT);
					}
					// The total is stored here, and the axle weight listener and setNextEnabled
					// compare against this value.
					vehicle.setTotalWeight(value);
					setNextEnabled();
				}
			}
		});
		findViewById(R.id.vehicle_total_weight_row).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				vehicleTotalWeight.requestFocus();
				((InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(vehicleTotalWeight, 0);
			}
		});

		vehicleLength = (EditText) findViewById(R.id.vehicle_length);
		vehicleLength.setText(vehicle.getLength() == 0D ? "" : numberFormat.format(vehicle.getLength()));
		vehicleLength.addTextChangedListener(limitDigits);
		vehicleLength.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (!hasFocus) {
					double value = Double.NaN;
					try {
						value = numberFormat.parse(vehicleLength.getText().toString().replace(',', '.').replace('.', separator)).doubleValue();
					} catch (ParseException e) {

					}
					String error = DataContext.getInstance(null).getValues()
							.checkLengthCriterias(value, getString(R.string.vehicle_length));
					if (error != null) {
						Toast.makeText(VehicleActivity.this, error, Toast.LENGTH_SHORT).show();
						findViewById(R.id.vehicle_length_row).setBackgroundColor(0xffcc3d3d);
					}else{
						findViewById(R.id.vehicle_length_row).setBackgroundColor(Color.TRANSPARENT);
					}
					vehicle.setLength(value);
					setNextEnabled();
				}
			}
		});
		findViewById(R.id.vehicle_length_row).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				vehicleLength.requestFocus();
				((InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(vehicleLength, 0);
			}
		});

		vehicleAxleWeight = (EditText) findViewById(R.id.vehicle_axle_weight);
		vehicleAxleWeight.setText(vehicle.getAxleWeight() == 0D ? "" : numberFormat.format(vehicle.getAxleWeight()));
		vehicleAxleWeight.addTextChangedListener(limitDigits);
		vehicleAxleWeight.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (!hasFocus) {
					double value = Double.NaN;
					try {
						value = numberFormat.parse(vehicleAxleWeight.getText().toString().replace(',', '.').replace('.', separator)).doubleValue();
					} catch (ParseException e) {

					}
					String error = DataContext.getInstance(null).getValues()
							.checkAxleWeightCriterias(value, getString(R.string.vehicle_axle_weight));
					// On top of the range check, an axle weight above the stored total replaces
					// any range message: with total 12 and axle 15 this error shows. NaN compares
					// false, so unparsable text is judged by the range check alone.
					if(value > vehicle.getTotalWeight()){
						error = getString(R.string.vehicle_axle_weight_error);
					}
					if (error != null) {
						Toast.makeText(VehicleActivity.this, error, Toast.LENGTH_SHORT).show();
						findViewById(R.id.vehicle_axle_weight_row).setBackgroundColor(0xffcc3d3d);
					}else{
						findViewById(R.id.vehicle_axle_weight_row).setBackgroundColor(Color.TRANSPARENT);
					}
					vehicle.setAxleWeight(value);
					setNextEnabled();
				}
			}
		});
		findViewById(R.id.vehicle_axle_weight_row).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				vehicleAxleWeight.requestFocus();
				((InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(vehicleAxleWeight, 0);
				
			}
		});

		findViewById(R.id.vehicle_back).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Finishing without setResult hands back the default RESULT_CANCELED, while Exit
				// below hands back RESULT_OK.
				finish();
			}
		});
		findViewById(R.id.vehicle_exit).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				setResult(RESULT_OK);
				finish();
			}
		});

		buttonNext = findViewById(R.id.vehicle_next);
		buttonNext.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Clearing focus fires the numeric fields' focus-loss listeners, which parse and
				// store the typed values, so the check below sees what is on screen.
				vehicleTotalWeight.clearFocus();
				vehicleAxleWeight.clearFocus();
				vehicleWidth.clearFocus();
				vehicleHeight.clearFocus();
				vehicleLength.clearFocus();
				setNextEnabled();
				// The vehicle is saved before its id is read for the date screen.
				if (buttonNext.isEnabled()) {
					DataContext.getInstance(VehicleActivity.this).getDb().addVehicle(vehicle);
					Intent intent = new Intent(VehicleActivity.this, DatePickerActivity.class);
					intent.putExtra("vehicle", vehicle.getId());
					// An OK result from the date screen also finishes this screen, see
					// onActivityResult.
					startActivityForResult(intent, ACTION_NEXT);
				}

			}
		});
		
		// In registered mode Next starts disabled until the fetched vehicle is applied and
		// checked; in ad hoc mode it starts enabled only for a vehicle whose id is not -1.
		if(accountId > 0){
			new GetVehicleThread(vehicle.getRegisteredId()).start();
			buttonNext.setEnabled(false);
		}else{
			buttonNext.setEnabled(vehicle.getId() != -1L);
		}
		
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A successful country pick stores the returned code and shows the vehicle's country text
		// for it; a cancelled pick changes nothing.
		if (requestCode == ACTION_COUNTRY_CODE) {
			if (resultCode == RESULT_OK) {
				String code = data.getStringExtra("code");
				vehicle.setCountryCode(code);
				countryCode.setText(vehicle.getCountry());
			}
		}
		// An OK from the date screen is passed on and this screen closes, so the whole flow
		// unwinds.
		if (requestCode == ACTION_NEXT) {
			if (resultCode == RESULT_OK) {
				setResult(RESULT_OK);
				finish();
			}

		}
	}

	public void startCountryCodeSelect(EditText edit) {
		Intent intent = new Intent(this, CountryCodeActivity.class);
		// The current code is passed so the picker can start from it.
		intent.putExtra("code", vehicle.getCountryCode());
		startActivityForResult(intent, ACTION_COUNTRY_CODE);
	}

	// Keeps at most two digits after the decimal separator
	TextWatcher limitDigits = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {

		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {

		}

		@Override
		public void afterTextChanged(Editable s) {
			// '.' is looked for first, then ','. For "12.345" the index is 2 and the length 6
			// exceeds 5, so everything from index 5 goes, leaving "12.34"; the delete fires this
			// watcher again, which then finds nothing to trim.
			int index = s.toString().indexOf('.');
			if (index == -1) {
				index = s.toString().indexOf(',');
			}
			if (index != -1) {
				if (s.toString().length() > index + 3) {
					s.delete(index + 3, s.toString().length());
				}
			}
		}
	};

	/**
	 * Decides Next from the vehicle object alone, not the fields' text: plate and country code
	 * must be non-empty, both categories chosen, and the plate, total weight, width and height
	 * checks must all return no error.
	 */
	public void setNextEnabled() {

		boolean enabled = vehicle.getLicensePlateNumber() != null && vehicle.getLicensePlateNumber().length() > 0 &&
				vehicle.getCountryCode() != null && vehicle.getCountryCode().length() > 0 && vehicle.getEuroCategory() != null && vehicle.getVehicleCategory() != null;

		String error = DataContext.getInstance(null).getValues().checkLicensePlateNumberCriterias(vehicle.getLicensePlateNumber(), getString(R.string.vehicle_license_plate), this);
		if(error != null){
			enabled = false;
		}
		
		error = DataContext.getInstance(null).getValues().checkTotalWeightCriterias(vehicle.getTotalWeight(), getString(R.string.vehicle_total_weight));
		if(error != null){
			enabled = false;
		}
		error = DataContext.getInstance(null).getValues().checkWidthCriterias(vehicle.getWidth(), getString(R.string.vehicle_width));
		if(error != null){
			enabled = false;
		}
		error = DataContext.getInstance(null).getValues().checkHeightCriterias(vehicle.getHeight(), getString(R.string.vehicle_height));
		if(error != null){
			enabled = false;
		}

		// Axle weight is optional: zero skips its checks, while any other value must pass the
		// range check and not exceed the total, so axle 8 with total 7.5 disables Next.
		if(vehicle.getAxleWeight() != 0){
			error = DataContext.getInstance(null).getValues().checkAxleWeightCriterias(vehicle.getAxleWeight(), getString(R.string.vehicle_axle_weight));
			if(error != null){
				enabled = false;
			}
			
			if(vehicle.getAxleWeight() > vehicle.getTotalWeight()){
				enabled = false;
			}
		}
		
		buttonNext.setEnabled(enabled);
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		// Only the vehicle is saved; onCreate reads it back only when the intent carries no
		// vehicle id, since otherwise the row is reloaded from the database.
		if (vehicle != null) {
			savedInstanceState.putString(STATE_VEHICLE, vehicle.getVehicle().toString());
		}
		// Always call the superclass so it can save the view hierarchy state
		super.onSaveInstanceState(savedInstanceState);
	}

	/**
	 * Fetches the registered vehicle off the main thread and also receives the command's parsed
	 * results; each UI change it makes goes through runOnUiThread.
	 */
	private class GetVehicleThread extends Thread implements CommandResult<String> {

		private String vehicleId;
		
		public GetVehicleThread(String vehicleId) {
			super();
			this.vehicleId = vehicleId;
		}



		@Override
		public void run() {
			// The request carries the current user, the registered id and the app's language
			// string.
			GetVehicleCommand command = new GetVehicleCommand(DataContext.getInstance(VehicleActivity.this)
					.getUser(), vehicleId, getString(R.string.language));
			// The thread registers itself as receiver, and an exception thrown by execute is
			// reported the same way as a failed result.
			command.registerCommandResultReceiver(this);
			try {
				command.execute();
			} catch (Exception e) {
				onParsedResultFailed(e.toString());
			}
		}

		@Override
		public void onParsedResultReceived(String result, int responseCode) {
			Log.e("GetVehicle Received", result);
			try {
				JSONObject object = new JSONObject(result);

				// A reply with an error key shows the first msg entry in a dialog, or a fixed
				// fallback text when the list is empty.
				if (object.has("error")) {
					JSONArray array = object.getJSONArray("msg");
					String message = array.length() > 0 ? array.getString(0) : "hiba";
					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							AlertDialog.Builder builder = new AlertDialog.Builder(VehicleActivity.this);
							builder.setMessage(message);
							builder.setPositiveButton(R.string.station_error_ok, null);
							builder.show();
						}
					});
				}else{
					JSONObject vehicleObject = object.getJSONObject("vehicle");
					// The fetched vehicle replaces the current object; the edit listeners then
					// write into the new one. It keeps the local row's id, so Next updates that row.
					long localId = vehicle.getId();
					vehicle = new Vehicle(vehicleObject);
					vehicle.setId(localId);
					runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							// In registered mode the identity fields are read-only labels, while
							// the category and measurements stay editable and are refilled from
							// the fetched values; setting the numeric text also runs limitDigits.
							licensePlateText.setText(vehicle.getLicensePlateNumber());
							countryCodeText.setText(vehicle.getCountryCode());
							countryCodeLong.setText("(" + vehicle.getCountry() + ")");
							euroCategoryText.setText(vehicle.getEuro());
							vehicleCategory.setText(vehicle.getCategory());
							vehicleWidth.setText(vehicle.getWidth() == 0D ? "" : numberFormat.format(vehicle.getWidth()));
							vehicleHeight.setText(vehicle.getHeight() == 0D ? "" : numberFormat.format(vehicle.getHeight()));
							vehicleTotalWeight.setText(vehicle.getTotalWeight() == 0D ? "" : numberFormat.format(vehicle.getTotalWeight()));
							vehicleLength.setText(vehicle.getLength() == 0D ? "" : numberFormat.format(vehicle.getLength()));
							vehicleAxleWeight.setText(vehicle.getAxleWeight() == 0D ? "" : numberFormat.format(vehicle.getAxleWeight()));

							// Re-evaluates Next against the fetched vehicle, which may enable it.
							setNextEnabled();
							
						}
					});
					
				}
			} catch (Exception e) {
				// Any JSON error, such as a missing msg array or vehicle object, is reported as a
				// failed fetch.
				onParsedResultFailed(e.toString());
			}
		}

		@Override
		public void onParsedResultFailed(String result) {
			// Every failure shows the same network error message; the detail only reaches the log.
			Log.e("GetVehicle Failed", result);
			
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					AlertDialog.Builder builder = new AlertDialog.Builder(VehicleActivity.this);
					builder.setMessage(R.string.main_network_error);
					builder.setPositiveButton(R.string.station_error_ok, null);
					builder.show();
				}
			});
		}

	}
	
	
}
