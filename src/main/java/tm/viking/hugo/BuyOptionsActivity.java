/*
 * Offers up to three ways to pay for a route ticket, using the vehicle id and route JSON
 * ("itiniary") passed in the intent. The balance and card options each run a network command on
 * their own thread, and the command reports back through the CommandResult callbacks. Those
 * callbacks post to the UI thread to hide the progress view, re-enable the buttons, and then
 * either show the error or store the new ticket. The registered card option instead opens an info
 * screen or the card picker. Any child that returns RESULT_OK makes this screen finish with
 * RESULT_OK too, so the whole purchase chain closes.
 */
package tm.viking.hugo;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.TextView;

import com.quatarex.hugo.R;

import java.text.NumberFormat;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

import tm.viking.hugo.commands.BalancePaymentCommand;
import tm.viking.hugo.commands.StartPaymentCommand;
import tm.viking.hugo.db.LocalDbAdapter;
import tm.viking.hugo.model.DataContext;
import tm.viking.hugo.model.Ticket;
import tm.viking.hugo.model.Vehicle;
import tm.viking.hugo.net.CommandResult;

public class BuyOptionsActivity extends Activity {

	/**
	 * Request code for the child screens; onActivityResult reacts only to this code.
	 */
	protected static final int ACTION_NEXT = 1;
	/**
	 * Payment option views; enableButtons switches all three together while a payment command is
	 * running.
	 */
	private View buyBalance;
	private View buyRegisteredCard;
	private View buyVPos;
	/**
	 * Assigned last in onCreate, which works because it is only read from click handlers and
	 * callbacks that run after onCreate returns.
	 */
	private View progress;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_buy_options);

		// Defaults to -1 when the extra is absent; the id is still forwarded unchanged to the
		// registered card screens.
		final long vehicleId = getIntent().getLongExtra("vehicle", -1);
		final Vehicle vehicle = DataContext.getInstance(this).getDb().getVehicle(vehicleId);
		final String routeInfo = getIntent().getStringExtra("itiniary");

		try {
			// The integer "price" field is formatted with Hungarian digit grouping, so 12345
			// becomes about "12 345" followed by the currency string; if parsing fails, the label
			// keeps its layout text.
			final JSONObject json = new JSONObject(routeInfo);
			int price = json.getInt("price");
			NumberFormat nf = NumberFormat.getIntegerInstance(new Locale("hu", "HU"));
			final TextView price_txt = (TextView) findViewById(R.id.buy_price_txt);
			price_txt.setText(nf.format(price) + " " + getString(R.string.map_huf));
		} catch (JSONException e1) {
		}

		findViewById(R.id.buy_exit).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		// An account value of zero or less hides the balance option below.
		long account = PrefManager.getInstance(this).getLong("account");

		buyBalance = findViewById(R.id.buy_balance);
		buyBalance.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Progress is shown and the options disabled before the thread starts, so a second
				// tap cannot start another payment; the thread's callbacks undo both.
				progress.setVisibility(View.VISIBLE);
				enableButtons(false);
				new BalancePaymentThread(vehicle, routeInfo).start();
			}
		});

		if (account <= 0) {
			buyBalance.setVisibility(View.GONE);
		}

		buyVPos = findViewById(R.id.buy_vpos);
		buyVPos.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				progress.setVisibility(View.VISIBLE);
				enableButtons(false);
				new StartPaymentThread(vehicle, routeInfo).start();
			}
		});

		buyRegisteredCard = findViewById(R.id.buy_registered_card);
		buyRegisteredCard.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Unless the "registeredCardPaymentInfo" preference is true, the info page opens
				// first with HTML from the loaded values; otherwise the card picker opens
				// directly. Both receive the same route and vehicle extras and request code.
				boolean hideInfo = PrefManager.getInstance(BuyOptionsActivity.this).getBoolean("registeredCardPaymentInfo", false);
				if (!hideInfo) {
					Intent intent = new Intent(BuyOptionsActivity.this, RegisteredCardPaymentInfoActivity.class);
					intent.putExtra("html", DataContext.getInstance(BuyOptionsActivity.this).getValues().getRegisteredCardPaymentInfo());
					intent.putExtra("itiniary", routeInfo);
					intent.putExtra("vehicle", vehicleId);
					startActivityForResult(intent, ACTION_NEXT);
				} else {
					Intent intent = new Intent(BuyOptionsActivity.this, SelectBankCardActivity.class);
					intent.putExtra("itiniary", routeInfo);
					intent.putExtra("vehicle", vehicleId);
					startActivityForResult(intent, ACTION_NEXT);
				}
			}
		});

		progress = findViewById(R.id.buy_progress);
	}

	/**
	 * Enables or disables all three payment options at once.
	 */
	private void enableButtons(boolean value) {
		buyBalance.setEnabled(value);
		buyVPos.setEnabled(value);
		buyRegisteredCard.setEnabled(value);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only a successful child finishes this screen and passes RESULT_OK up; a cancelled child
		// returns here so the user can pick another option.
		if (requestCode == ACTION_NEXT && resultCode == Activity.RESULT_OK) {
			setResult(Activity.RESULT_OK);
			finish();
		}
	}

	/**
	 * Runs the balance payment off the UI thread and receives its parsed response; every view
	 * change in its callbacks is posted with runOnUiThread.
	 */
	private class BalancePaymentThread extends Thread implements CommandResult<String> {

		private Vehicle	vehicle;
		private String	routeInfo;

		public BalancePaymentThread(Vehicle vehicle, String routeInfo) {
			this.vehicle = vehicle;
			this.routeInfo = routeInfo;
		}

		@Override
		public void run() {
			// Route options, account and date are read from preferences when the thread runs;
			// "allow_motorways" defaults to true, and "date" is absent when the date picker screen
			// left "today" chosen.
			boolean allowFerries = PrefManager.getInstance(BuyOptionsActivity.this).getBoolean("allow_ferries");
			boolean allowMotorways = PrefManager.getInstance(BuyOptionsActivity.this).getBoolean("allow_motorways", true);
			long account = PrefManager.getInstance(BuyOptionsActivity.this).getLong("account");
			String date = PrefManager.getInstance(BuyOptionsActivity.this).getString("date");

			BalancePaymentCommand payment = new BalancePaymentCommand(vehicle, routeInfo, allowFerries, allowMotorways, DataContext.getInstance(BuyOptionsActivity.this).getUser(),
					account, date, getString(R.string.language));
			payment.registerCommandResultReceiver(this);
			try {
				// If execute throws, progress is hidden and the options re-enabled so the user can
				// retry.
				payment.execute();
			} catch (Exception e) {
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						progress.setVisibility(View.GONE);
						enableButtons(true);
					}
				});
				e.printStackTrace();
			}
		}

		@Override
		public void onParsedResultReceived(String result, int code) {
			Log.e("BalancePayment Received", result);
			try {
				JSONObject json = new JSONObject(result);
				// A response with an "error" key is shown to the user as-is and the options come
				// back; any other response is treated as a ticket.
				if (json.has("error")) {
					final String message = json.getString("error");
					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							progress.setVisibility(View.GONE);
							enableButtons(true);
							AlertDialog.Builder b = new AlertDialog.Builder(BuyOptionsActivity.this);
							b.setMessage(message);
							b.setPositiveButton(R.string.station_error_ok, null);
							b.show();
						}
					});
				} else {

					// The ticket is built off the UI thread; a parse failure falls to the catch
					// below and is handled like a failed result.
					final Ticket ticket = new Ticket(json, routeInfo);

					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							progress.setVisibility(View.GONE);
							LocalDbAdapter db = DataContext.getInstance(BuyOptionsActivity.this).getDb();
							// The ticket is saved and at once given the state "SIKER", with no
							// transaction screen after it; the screen finishes with RESULT_OK only
							// when the user confirms the dialog.
							db.addTicket(ticket);
							db.setTicketState(ticket.getId(), "SIKER");
							AlertDialog.Builder builder = new AlertDialog.Builder(BuyOptionsActivity.this);
							builder.setTitle(getString(R.string.transaction_success_title));
							builder.setMessage(getString(R.string.transaction_success_message));
							builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog, int which) {
									setResult(Activity.RESULT_OK);
									finish();
								}
							});
							AlertDialog dialog = builder.create();
							dialog.show();
						}
					});

				}
			} catch (Exception e) {
				// Any exception while parsing or building the ticket takes the failure path, which
				// only restores the UI.
				onParsedResultFailed(e.toString());
			}
		}

		@Override
		public void onParsedResultFailed(final String message) {
			Log.e("BalancePayment Failed", message);
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					progress.setVisibility(View.GONE);
					enableButtons(true);
				}
			});
		}
	}

	/**
	 * Same flow as BalancePaymentThread, but it starts a card payment and on success hands off to
	 * TransactionActivity instead of completing here.
	 */
	private class StartPaymentThread extends Thread implements CommandResult<String> {

		private Vehicle	vehicle;
		private String	routeInfo;

		public StartPaymentThread(Vehicle vehicle, String routeInfo) {
			this.vehicle = vehicle;
			this.routeInfo = routeInfo;
		}

		@Override
		public void run() {
			boolean allowFerries = PrefManager.getInstance(BuyOptionsActivity.this).getBoolean("allow_ferries");
			boolean allowMotorways = PrefManager.getInstance(BuyOptionsActivity.this).getBoolean("allow_motorways", true);
			// Unlike the balance payment, no account or date from preferences is sent.
			StartPaymentCommand payment = new StartPaymentCommand(vehicle, routeInfo, DataContext.getInstance(BuyOptionsActivity.this).getUser(), null, null, allowFerries, allowMotorways, getString(R.string.language));
			payment.registerCommandResultReceiver(this);
			try {
				payment.execute();
			} catch (Exception e) {
				e.printStackTrace();
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						progress.setVisibility(View.GONE);
						enableButtons(true);
					}
				});
			}
		}

		@Override
		public void onParsedResultReceived(String result, int code) {
			Log.e("StartPayment Received", result);
			try {
				JSONObject json = new JSONObject(result);
				if (json.has("error")) {
					final String message = json.getString("error");
					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							progress.setVisibility(View.GONE);
							enableButtons(true);
							AlertDialog.Builder b = new AlertDialog.Builder(BuyOptionsActivity.this);
							b.setMessage(message);
							b.setPositiveButton(R.string.station_error_ok, null);
							b.show();
						}
					});
				} else {

					final Ticket ticket = new Ticket(json, routeInfo);

					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							progress.setVisibility(View.GONE);
							LocalDbAdapter db = DataContext.getInstance(BuyOptionsActivity.this).getDb();
							// The ticket is stored without setting a state; TransactionActivity
							// receives its OTP URL, transaction id and nmfrPurchaseId.
							db.addTicket(ticket);
							Intent i = new Intent(BuyOptionsActivity.this, TransactionActivity.class);
							i.putExtra("otp", ticket.getOTPUrl());
							i.putExtra("transaction", ticket.getTransactionId());
							i.putExtra("nmfrPurchaseId", ticket.getNmfrPurchaseId());
							startActivity(i);
							// Finishing with RESULT_OK right after starting TransactionActivity
							// closes the earlier purchase screens, while the transaction screen
							// stays open.
							setResult(Activity.RESULT_OK);
							finish();
						}
					});

				}
			} catch (Exception e) {
				onParsedResultFailed(e.toString());
			}
		}

		@Override
		public void onParsedResultFailed(final String message) {
			Log.e("StartPayment Failed", message);
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					progress.setVisibility(View.GONE);
					enableButtons(true);
				}
			});
		}
	}
}
