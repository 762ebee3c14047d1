/*
 * Edits one vehicle fetched by the id in the intent's "vehicle" extra. A background fetch fills
 * the read-only labels and the input fields. The user picks a category from a dialog and types
 * five measurements, each parsed and checked when its field loses focus, then written into the
 * shared vehicle object. setNextEnabled re-runs the checks on that object to enable or disable
 * Save. Save commits any pending field, then a second background thread sends the vehicle and
 * closes the screen on success. Both threads replace the vehicle field and hand all view work to
 * runOnUiThread.
 */
package tm.viking.hugo;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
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
import org.json.JSONObject;

import tm.viking.hugo.commands.GetVehicleCommand;
import tm.viking.hugo.commands.SaveVehicleCommand;
import tm.viking.hugo.model.DataContext;
import tm.viking.hugo.model.Vehicle;
import tm.viking.hugo.net.CommandResult;

public class ManageVehicleActivity extends Activity {

	/**
	 * Request code for a child screen; a RESULT_OK for it is passed up and closes this screen too.
	 */
	protected static final int ACTION_NEXT = 1;
	// A blank vehicle until the fetch replaces it; the fields and the picker write into it.
	private Vehicle vehicle = new Vehicle();
	/**
	 * Shown when Save starts, and hidden again by either command's success or failure path.
	 */
	private View progress;
	/**
	 * Used to delay the focus move that follows a category pick.
	 */
	private Handler handler = new Handler();
	private EditText vehicleCategory;
	private EditText vehicleWidth;
	private EditText vehicleHeight;
	private EditText vehicleTotalWeight;
	private EditText vehicleLength;
	private EditText vehicleAxleWeight;
	private View buttonSave;
	/**
	 * One default-locale format both parses typed text and formats loaded values, so the shown and
	 * parsed forms use the same separator.
	 */
	private DecimalFormat numberFormat;
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_manage_vehicle);

        // The id is only passed to the fetch; the blank vehicle stays in place until the fetch
        // succeeds.
        final String vehicleId = getIntent().getStringExtra("vehicle");

        // Started before the views are looked up. The fetch's view updates are posted with
        // runOnUiThread, and they cannot run until onCreate has returned on the UI thread, so the
        // fields are bound by then.
        new GetVehicleThread(vehicleId).start();


		numberFormat = (DecimalFormat) DecimalFormat.getInstance();
		// Typed input is normalised to this separator before parsing.
		final char decimalSeparator = numberFormat.getDecimalFormatSymbols().getDecimalSeparator();

		
		vehicleCategory = (EditText)findViewById(R.id.vehicle_vehicle_category);
		// The category is chosen from a dialog that opens each time the field gains focus.
		vehicleCategory.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View view, boolean hasFocus) {
				if (hasFocus) {
	    			AlertDialog.Builder b = new AlertDialog.Builder(ManageVehicleActivity.this);
	    			b.setIcon(R.drawable.ic_launcher);
	    			b.setTitle(R.string.vehicle_vehicle_category);
					final ArrayAdapter<String> adapter = new ArrayAdapter<String>(ManageVehicleActivity.this, android.R.layout.select_dialog_singlechoice);
					// Each pair holds a stored key first and a shown label second; labels are
					// added in list order, so a dialog position indexes the same pair.
					final ArrayList<Pair<String,String>> categories = DataContext.getInstance(ManageVehicleActivity.this).getValues().getVehicleCategories();
					for (int i = 0; i < categories.size(); i++) {
						adapter.add(categories.get(i).second);
					}
					
					b.setAdapter(adapter, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int item) {
							// The key, not the label, is stored. For example, clicking position 2
							// stores categories.get(2).first.
							vehicle.setVehicleCategory(categories.get(item).first);
			    			// The text comes back from the vehicle, so the field shows whatever
			    			// getCategory returns for the stored key.
			    			vehicleCategory.setText(vehicle.getCategory());
			    			setNextEnabled();
			    			// The next field down gets focus and the soft keyboard. Both are
			    			// posted 100 ms later, so they run after this click callback has
			    			// returned.
			    			final View next = vehicleCategory.focusSearch(View.FOCUS_DOWN);
			    			if (next != null) {
			    				handler.postDelayed(new Runnable() {
			    					
									@Override
									public void run() {
										next.requestFocus();
										InputMethodManager manager = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
										manager.showSoftInput(next, 0);
									}
								}, 100);
			    			}
	    	    			setNextEnabled();
						}
					});
	    			
	    			// Cancelling changes nothing: the earlier category and the Save state stay as
	    			// they were.
	    			b.setOnCancelListener(new DialogInterface.OnCancelListener() {
	    				public void onCancel(DialogInterface dialog) {
	    				}
	    			});
	    			
	    			b.show();
				}
				
			}
			
		});
		
		
		vehicleWidth = (EditText)findViewById(R.id.vehicle_width);
		vehicleWidth.addTextChangedListener(limitDigits);
		// On focus loss, the text is parsed, checked, shown as a marked or cleared row, and
		// stored. Empty or unparsable text stays NaN, and NaN is both checked and stored. parse
		// reads the longest valid prefix, so "2.5x" gives 2.5.
		vehicleWidth.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View view, boolean hasFocus) {
				if (!hasFocus) {
					double d = Double.NaN;
					try {
						String str = vehicleWidth.getText().toString();
						// A dot or comma is swapped for the locale's decimal separator before parsing,
						// so "2.55" and "2,55" both read as 2.55.
						d = numberFormat.parse(str.replace(',', '.').replace('.', decimalSeparator)).doubleValue();
					} catch (ParseException e) {}
					
					// A null result means the value passes; otherwise it is the message to show.
					// setNextEnabled runs the same check again on the stored value.
					String m = DataContext.getInstance(null).getValues().checkWidthCriterias(d, getString(R.string.vehicle_width));
					if (m != null) {
						Toast.makeText(ManageVehicleActivity.this, m, Toast.LENGTH_SHORT).show();
						// 0xFFCC3D3D is an opaque red marking the failing row. Color.TRANSPARENT
						// clears it again.
						findViewById(R.id.vehicle_width_row).setBackgroundColor(0xFFCC3D3D);
					} else {
						findViewById(R.id.vehicle_width_row).setBackgroundColor(Color.TRANSPARENT);
					}
					// The value is stored even when it fails, so Save is disabled through
					// setNextEnabled rather than by refusing the input.
					vehicle.setWidth(d);
				}
				// This listener calls setNextEnabled on gaining focus as well as on losing it.
				setNextEnabled();
			}
		});
		// Tapping anywhere on the row focuses the field and opens the keyboard.
		findViewById(R.id.vehicle_width_row).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				vehicleWidth.requestFocus();
				InputMethodManager manager = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
				manager.showSoftInput(vehicleWidth, 0);
			}
		});
		

		
		// Same parse, check, mark and store sequence as width, here for height.
		vehicleHeight = (EditText)findViewById(R.id.vehicle_height);
		vehicleHeight.addTextChangedListener(limitDigits);
		vehicleHeight.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View view, boolean hasFocus) {
				if (!hasFocus) {
					double d = Double.NaN;
					try {
						String str = vehicleHeight.getText().toString();
						d = numberFormat.parse(str.replace(',', '.').replace('.', decimalSeparator)).doubleValue();
					} catch (ParseException e) {}
					
					String m = DataContext.getInstance(null).getValues().checkHeightCriterias(d, getString(R.string.vehicle_height));
					if (m != null) {
						Toast.makeText(ManageVehicleActivity.this, m, Toast.LENGTH_SHORT).show();
						findViewById(R.id.vehicle_height_row).setBackgroundColor(0xFFCC3D3D);
					} else {
						findViewById(R.id.vehicle_height_row).setBackgroundColor(Color.TRANSPARENT);
					}
					vehicle.setHeight(d);
					setNextEnabled();
				}
			}
		});
		findViewById(R.id.vehicle_height_row).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				vehicleHeight.requestFocus();
				InputMethodManager manager = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
				manager.showSoftInput(vehicleHeight, 0);
			}
		});
		
		
		// Total weight follows the same sequence. The axle field later compares against the value
		// stored here.
		vehicleTotalWeight = (EditText)findViewById(R.id.vehicle_total_weight);
		vehicleTotalWeight.addTextChangedListener(limitDigits);
		vehicleTotalWeight.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View view, boolean hasFocus) {
				if (!hasFocus) {
					double d = Double.NaN;
					try {
						String str = vehicleTotalWeight.getText().toString();
						d = numberFormat.parse(str.replace(',', '.').replace('.', decimalSeparator)).doubleValue();
					} catch (ParseException e) {}
					
					String m = DataContext.getInstance(null).getValues().checkTotalWeightCriterias(d, getString(R.string.vehicle_total_weight));
					if (m != null) {
						Toast.makeText(ManageVehicleActivity.this, m, Toast.LENGTH_SHORT).show();
						findViewById(R.id.vehicle_total_weight_row).setBackgroundColor(0xFFCC3D3D);
					} else {
						findViewById(R.id.vehicle_total_weight_row).setBackgroundColor(Color.TRANSPARENT);
					}
					vehicle.setTotalWeight(d);
					setNextEnabled();
				}
			}
		});
		findViewById(R.id.vehicle_total_weight_row).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				vehicleTotalWeight.requestFocus();
				InputMethodManager manager = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
				manager.showSoftInput(vehicleTotalWeight, 0);
			}
		});
		
		
		// Length follows the same sequence, but setNextEnabled never checks length, so a failing
		// length only marks its row.
		vehicleLength = (EditText)findViewById(R.id.vehicle_length);
		vehicleLength.addTextChangedListener(limitDigits);
		vehicleLength.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View view, boolean hasFocus) {
				if (!hasFocus) {
					double d = Double.NaN;
					try {
						String str = vehicleLength.getText().toString();
						d = numberFormat.parse(str.replace(',', '.').replace('.', decimalSeparator)).doubleValue();
					} catch (ParseException e) {}
					
					String m = DataContext.getInstance(null).getValues().checkLengthCriterias(d, getString(R.string.vehicle_length));
					if (m != null) {
						Toast.makeText(ManageVehicleActivity.this, m, Toast.LENGTH_SHORT).show();
						findViewById(R.id.vehicle_length_row).setBackgroundColor(0xFFCC3D3D);
					} else {
						findViewById(R.id.vehicle_length_row).setBackgroundColor(Color.TRANSPARENT);
					}
					vehicle.setLength(d);
					setNextEnabled();
				}
			}
		});
		findViewById(R.id.vehicle_length_row).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				vehicleLength.requestFocus();
				InputMethodManager manager = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
				manager.showSoftInput(vehicleLength, 0);
			}
		});
		
		
		// Axle weight adds a cross-field rule after the usual check.
		vehicleAxleWeight = (EditText)findViewById(R.id.vehicle_axle_weight);
		vehicleAxleWeight.addTextChangedListener(limitDigits);
		vehicleAxleWeight.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View view, boolean hasFocus) {
				if (!hasFocus) {
					double d = Double.NaN;
					try {
						String str = vehicleAxleWeight.getText().toString();
						d = numberFormat.parse(str.replace(',', '.').replace('.', decimalSeparator)).doubleValue();
					} catch (ParseException e) {}
					
					String m = DataContext.getInstance(null).getValues().checkAxleWeightCriterias(d, getString(R.string.vehicle_axle_weight));
					// An axle weight above the stored total replaces any message with the axle
					// error. For example, total 12 and axle 15 gives the error. A NaN on either
					// side makes the comparison false.
					if (d > vehicle.getTotalWeight()) {
						m = getString(R.string.vehicle_axle_weight_error);
					}
					if (m != null) {
						Toast.makeText(ManageVehicleActivity.this, m, Toast.LENGTH_SHORT).show();
						findViewById(R.id.vehicle_axle_weight_row).setBackgroundColor(0xFFCC3D3D);
					} else {
						findViewById(R.id.vehicle_axle_weight_row).setBackgroundColor(Color.TRANSPARENT);
					}
					vehicle.setAxleWeight(d);
					setNextEnabled();
				}
			}
		});
		findViewById(R.id.vehicle_axle_weight_row).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				vehicleAxleWeight.requestFocus();
				InputMethodManager manager = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
				manager.showSoftInput(vehicleAxleWeight, 0);
			}
		});
		
		
		// Back closes without setting a result, while exit reports RESULT_OK to the caller.
		findViewById(R.id.vehicle_back).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
			
			
		findViewById(R.id.manage_vehicle_exit).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				setResult(RESULT_OK);
				finish();
			}
		});
		
		
		buttonSave = findViewById(R.id.manage_vehicle_save);
		buttonSave.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Clearing focus fires the focused field's focus-loss listener, so text typed but
				// not yet committed is parsed and stored before the check below.
				vehicleTotalWeight.clearFocus();
				vehicleAxleWeight.clearFocus();
				vehicleWidth.clearFocus();
				vehicleHeight.clearFocus();
				vehicleLength.clearFocus();
				setNextEnabled();
				// Save proceeds only if the check just run left the button enabled.
				if (buttonSave.isEnabled()) {
					progress.setVisibility(View.VISIBLE);
					new SaveVehicleThread().start();
				}
			}
		});
		
		// Looked up last; view code reaching progress runs from later callbacks.
		progress = findViewById(R.id.manage_vehicle_progress);

	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only ACTION_NEXT is handled; other request codes are ignored.
		switch (requestCode) {
		case ACTION_NEXT:
			if (resultCode == RESULT_OK) {
				setResult(RESULT_OK);
				finish();
			}
			break;
		}
	}
		
	/**
	 * Enables Save only when a category is chosen and plate, total weight, width and height pass
	 * their checks, plus the axle checks when an axle weight is set. Length is not checked here.
	 * Before the vehicle is loaded the blank one has no plate, so Save stays disabled.
	 */
	public void setNextEnabled() {
		// A null category means nothing has been picked yet.
		boolean enabled = vehicle.getVehicleCategory() != null;
		if (DataContext.getInstance(null).getValues().checkLicensePlateNumberCriterias(vehicle.getLicensePlateNumber(), getString(R.string.vehicle_license_plate), this) != null) {
			enabled = false;
		}
		if (DataContext.getInstance(null).getValues().checkTotalWeightCriterias(vehicle.getTotalWeight(), getString(R.string.vehicle_total_weight)) != null) {
			enabled = false;
		}
		if (DataContext.getInstance(null).getValues().checkWidthCriterias(vehicle.getWidth(), getString(R.string.vehicle_width)) != null) {
			enabled = false;
		}
		if (DataContext.getInstance(null).getValues().checkHeightCriterias(vehicle.getHeight(), getString(R.string.vehicle_height)) != null) {
			enabled = false;
		}
		// An axle weight of exactly 0 skips both axle checks. For example, axle 11.5 with total 10
		// disables Save, while axle 0 with total 10 leaves it to the other checks.
		if (vehicle.getAxleWeight() != 0) {
			if (DataContext.getInstance(null).getValues().checkAxleWeightCriterias(vehicle.getAxleWeight(), getString(R.string.vehicle_axle_weight)) != null) {
				enabled = false;
			}
			if (vehicle.getAxleWeight() > vehicle.getTotalWeight()) {
				enabled = false;
			}
		}
		buttonSave.setEnabled(enabled);
	}
	
    /**
     * Runs the fetch off the UI thread and receives its result through the two callbacks below.
     */
    private class GetVehicleThread extends Thread implements CommandResult<String> {
        private String vehicleId;

        public GetVehicleThread(String vehicleId) {
            this.vehicleId = vehicleId;
        }

        public void run() {
            // The command takes the current user, the vehicle id and the language string, and this
            // thread is registered as its result receiver.
            GetVehicleCommand command = new GetVehicleCommand(DataContext.getInstance(ManageVehicleActivity.this).getUser(), vehicleId, getString(R.string.language));
            command.registerCommandResultReceiver(this);
            try {
                command.execute();
            } catch (Exception e) {
                // Any exception from execute takes the failure path, which only hides the progress
                // view and shows no message.
                onParsedResultFailed(e.toString());
            }
        }

        @Override
        public void onParsedResultFailed(String response) {
            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    progress.setVisibility(View.GONE);
                }
            });
        }

        @Override
        public void onParsedResultReceived(String response, int status) {
            try {
                JSONObject responseObject = new JSONObject(response);
                // An "error" key selects the error path. The first "msg" entry is shown, or a
                // fixed fallback text when the array is empty.
                if (responseObject.has("error")) {
                    final JSONArray errors = responseObject.getJSONArray("msg");
                    final String message = (errors.length() > 0 ? errors.getString(0) : "hiba");
                    runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            progress.setVisibility(View.GONE);
                            AlertDialog.Builder builder = new AlertDialog.Builder(ManageVehicleActivity.this);
                            builder.setMessage(message);
                            builder.setPositiveButton(R.string.station_error_ok, null);
                            builder.show();
                        }
                    });
                } else {
                    JSONObject vehicleObject = responseObject.getJSONObject("vehicle");
                    // Replaces the shared vehicle, so later edits, checks and saves all work on
                    // the fetched object.
                    vehicle = new Vehicle(vehicleObject);

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            progress.setVisibility(View.GONE);
                            ((TextView) findViewById(R.id.vehicle_license_plate)).setText(vehicle.getLicensePlateNumber());
                            ((TextView) findViewById(R.id.vehicle_country_code)).setText(vehicle.getCountryCode());
                            ((TextView) findViewById(R.id.vehicle_country_code_long)).setText("(" + vehicle.getCountry() + ")");
                            ((TextView) findViewById(R.id.vehicle_euro_category)).setText(vehicle.getEuro());
                            vehicleCategory.setText(vehicle.getCategory());
                            // A value of 0 is shown as an empty field. Other values are formatted
                            // in the locale; in a comma locale, 2.55 shows as "2,55".
                            vehicleWidth.setText(vehicle.getWidth() == 0 ? "" : numberFormat.format(vehicle.getWidth()));
                            vehicleHeight.setText(vehicle.getHeight() == 0 ? "" : numberFormat.format(vehicle.getHeight()));
                            vehicleTotalWeight.setText(vehicle.getTotalWeight() == 0 ? "" : numberFormat.format(vehicle.getTotalWeight()));
                            vehicleLength.setText(vehicle.getLength() == 0 ? "" : numberFormat.format(vehicle.getLength()));
                            vehicleAxleWeight.setText(vehicle.getAxleWeight() == 0 ? "" : numberFormat.format(vehicle.getAxleWeight()));
                        }
                    });
                }
            } catch (Exception e) {
                onParsedResultFailed(e.toString());
            }
        }
    }

	
	
	/**
	 * Sends the current vehicle off the UI thread and closes the screen when the response has no
	 * error.
	 */
	private class SaveVehicleThread extends Thread implements CommandResult<String> {

		@Override
		public void onParsedResultFailed(String response) {
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					progress.setVisibility(View.GONE);
				}
			});
		}

		@Override
		public void onParsedResultReceived(String response, int status) {
			try {
				JSONObject obj = new JSONObject(response);
				if (obj.has("error")) {
                    final JSONArray errors = obj.getJSONArray("msg");
                    final String message = (errors.length() > 0 ? errors.getString(0) : "hiba");
					runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							progress.setVisibility(View.GONE);
							AlertDialog.Builder b = new AlertDialog.Builder(ManageVehicleActivity.this);
							b.setMessage(message);
							b.setPositiveButton(R.string.station_error_ok, null);
							b.show();
						}
					});
				} else  {
					JSONObject vehicleObject = obj.getJSONObject("vehicle");
					// The server's copy replaces the vehicle before finish runs. No result is set,
					// so the caller gets the default cancelled result.
					vehicle = new Vehicle(vehicleObject);

					runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							progress.setVisibility(View.GONE);
							finish();
						}
					});
					
				}
			} catch (Exception e) {
				onParsedResultFailed(e.toString());
			}
		}

		@Override
		public void run() {
            // The vehicle field is read when run executes, after Save has committed the pending
            // field values.
            SaveVehicleCommand command = new SaveVehicleCommand(DataContext.getInstance(ManageVehicleActivity.this).getUser(), vehicle, getString(R.string.language));
            command.registerCommandResultReceiver(this);
            try {
                command.execute();
			} catch (Exception e) {
				onParsedResultFailed(e.toString());
			}
		}
		
	}
	
	

	// Keeps at most two digits after the decimal point or comma.
	TextWatcher limitDigits = new TextWatcher() {

		@Override
		public void afterTextChanged(Editable s) {
			// Looks for the first dot, falling back to the first comma. For "3.14159", pos is 1
			// and the length 7 exceeds 4, so characters 4 to 7 are deleted, leaving "3.14". The
			// delete triggers this method again, and that second pass finds nothing to trim. One
			// watcher instance is shared by all five fields. It keeps no state, and as a field
			// initializer it is set before onCreate attaches it.
			int pos = s.toString().indexOf('.');
			if (pos == -1) {
				pos = s.toString().indexOf(',');
			}
			if (pos != -1 && s.toString().length() > pos + 3) {
				s.delete(pos+3, s.toString().length());
			}
		}

		// Only afterTextChanged edits the text; the other two callbacks are empty.
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
		}
	

		
	};
	

}
