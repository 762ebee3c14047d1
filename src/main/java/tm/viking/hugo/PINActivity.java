/*
 * Collects a numeric PIN for the card picked by the calling screen and, on Next, starts a deposit
 * (when the intent carries a "topup" extra) or a payment on a background thread. Server replies
 * are parsed off the UI thread, and every view change and dialog is pushed back with
 * runOnUiThread. For an unregistered card the OTP URL and ids go to TransactionActivity and this
 * screen finishes with RESULT_OK. For a registered card the ids are kept in fields and refresh
 * polls the payment or top-up status until it closes or three retries pass, then reports success,
 * failure or in progress.
 */
package tm.viking.hugo;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.quatarex.hugo.R;

import org.json.JSONObject;

import tm.viking.hugo.commands.DepositCommand;
import tm.viking.hugo.commands.GetTopupCommand;
import tm.viking.hugo.commands.GetTransactionCommand;
import tm.viking.hugo.commands.StartPaymentCommand;
import tm.viking.hugo.db.LocalDbAdapter;
import tm.viking.hugo.model.BankCard;
import tm.viking.hugo.model.DataContext;
import tm.viking.hugo.model.Ticket;
import tm.viking.hugo.model.Vehicle;
import tm.viking.hugo.net.CommandResult;

public class PINActivity extends Activity {

	protected static final int ACTION_NEXT = 1;
	private EditText password;
	/**
	 * Created when the activity is constructed on the main thread, so refresh, the keyboard delay
	 * and the retry delays all run on the UI thread, and posting from worker threads is allowed.
	 */
	private Handler handler = new Handler();
	/**
	 * Both ids are written by the payment or deposit reply before refresh is first posted; the
	 * poll threads read transactionId to build their request.
	 */
	private String transactionId;
	private String nmfrPurchaseId;
	private View buttonNext;
	private View progress;
	/**
	 * Chooses which poll thread refresh starts; fixed in onCreate from the presence of the "topup"
	 * extra.
	 */
	private boolean isTopup;
	/**
	 * The poll thread currently running, if any; each poll thread clears it itself once execute
	 * returns.
	 */
	private Thread thread;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_pin);

		// Both ids fall back to -1 when the caller leaves the extra out.
		long bankCardId = getIntent().getLongExtra("bankcard", -1);
		long vehicleId = getIntent().getLongExtra("vehicle", -1);
		final Vehicle vehicle = DataContext.getInstance(this).getDb().getVehicle(vehicleId);
		final String routeInfo = getIntent().getStringExtra("itiniary");
		final String topupType = getIntent().getStringExtra("topup");

		// Only whether the extra exists matters here; its value is passed unchanged to
		// DepositCommand.
		isTopup = (topupType != null);

		// gather parameters
		final BankCard bankCard = DataContext.getInstance(this).getDb().getBankCard(bankCardId);

		findViewById(R.id.pin_exit).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		password = (EditText) findViewById(R.id.pin_password);
		// A numeric keyboard is requested, but the transformation below masks the digits as they
		// are typed.
		password.setInputType(InputType.TYPE_CLASS_NUMBER);
		password.setTransformationMethod(PasswordTransformationMethod.getInstance());
		password.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Next is enabled only with two or more characters: "1" keeps it disabled, "12"
				// enables it. buttonNext is assigned further down in onCreate, before any edit can
				// reach this watcher.
				buttonNext.setEnabled(s.toString().length() >= 2);
			}
		});

		findViewById(R.id.pin_lock).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The lock view only hides the soft keyboard; it does not submit the PIN.
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(password.getWindowToken(), 0);
			}
		});

		// setup buttons
		buttonNext = findViewById(R.id.pin_next);
		buttonNext.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Disabling Next and showing progress before the thread starts blocks a second tap
				// from sending a second request; every failure path below re-enables it.
				buttonNext.setEnabled(false);
				progress.setVisibility(View.VISIBLE);
				if (topupType != null) {
					// The PIN is read at tap time and handed to the thread, so later edits do not
					// reach the request.
					new DepositThread(topupType, bankCard, password.getText().toString()).start();
				} else {
					new StartPaymentThread(vehicle, routeInfo, bankCard, password.getText().toString()).start();
				}
			}
		});

		progress = findViewById(R.id.pin_progress);
		// The keyboard request is queued on the handler to run 500 ms after onCreate rather than
		// inside it.
		handler.postDelayed(new Runnable() {

			@Override
			public void run() {
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.showSoftInput(password, InputMethodManager.SHOW_IMPLICIT);
			}
		}, 500);
	}

	/**
	 * Queued refresh runs are dropped here; a refresh that a poll thread posts later is stopped by
	 * the isDestroyed check in refresh.
	 */
	@Override
	protected void onDestroy() {
		// A left screen polls no more.
		handler.removeCallbacks(refresh);
		super.onDestroy();
	}

	/**
	 * Sends the payment and receives the parsed reply through the CommandResult callbacks it
	 * registers on the command.
	 */
	private class StartPaymentThread extends Thread implements CommandResult<String> {
		private Vehicle vehicle;
		private String routeInfo;
		private BankCard bankCard;
		private String pin;

		public StartPaymentThread(Vehicle vehicle, String routeInfo, BankCard bankCard, String pin) {
			this.vehicle = vehicle;
			this.routeInfo = routeInfo;
			this.bankCard = bankCard;
			this.pin = pin;
		}

		@Override
		public void run() {
			// Ferries default to false and motorways to true when the user has never set them.
			boolean allowFerries = PrefManager.getInstance(PINActivity.this).getBoolean("allow_ferries");

			boolean allowMotorways = PrefManager.getInstance(PINActivity.this).getBoolean("allow_motorways", true);

			StartPaymentCommand spc = new StartPaymentCommand(vehicle, routeInfo, DataContext.getInstance(
					PINActivity.this).getUser(), bankCard, pin, allowFerries, allowMotorways, getString(R.string.language));
			spc.registerCommandResultReceiver(this);
			// Only an exception escaping execute is handled here, by restoring Next and hiding
			// progress; normal replies and failures arrive through the callbacks.
			try {
				spc.execute();
			} catch (Exception e) {
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						progress.setVisibility(View.GONE);
						buttonNext.setEnabled(true);
					}
				});

				e.printStackTrace();
			}
		}

		@Override
		public void onParsedResultReceived(String result, int statusCode) {
			Log.e("StartPayment Received", result);
			try {
				JSONObject jo = new JSONObject(result);
				// An "error" key means the server refused; after the dialog's button the screen
				// closes, unlike the deposit path, which stays open.
				if (jo.has("error")) {
					final String message = jo.getString("error");
					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							progress.setVisibility(View.GONE);
							buttonNext.setEnabled(true);
							AlertDialog.Builder b = new AlertDialog.Builder(PINActivity.this);
							b.setMessage(message);
							b.setPositiveButton(R.string.station_error_ok, new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog, int which) {
									finish();
								}
							});
							b.show();
						}
					});
				} else {
					// The ticket is built from the reply plus the route info and tagged with the
					// card id so later status updates can find the card.
					final Ticket ticket = new Ticket(jo, routeInfo);
					ticket.setBankCardId(bankCard.getId());
					PINActivity.this.runOnUiThread(new Runnable() {

						@Override
						public void run() {
							progress.setVisibility(View.GONE);
							// The ticket is saved before branching, so both the poll and
							// TransactionActivity can refer to it by transaction id.
							DataContext.getInstance(PINActivity.this).getDb().addTicket(ticket);

							// A registered card is polled here; an unregistered one needs the OTP
							// page first.
							if (bankCard.getIsRegistered()) {
								nmfrPurchaseId = ticket.getNmfrPurchaseId();
								transactionId = ticket.getTransactionId();
								handler.post(refresh);
							} else {
								Intent intent = new Intent(PINActivity.this, TransactionActivity.class);
								intent.putExtra("otp", ticket.getOTPUrl());
								intent.putExtra("transaction", ticket.getTransactionId());
								intent.putExtra("nmfrPurchaseId", ticket.getNmfrPurchaseId());
								startActivity(intent);

								// The caller gets RESULT_OK as soon as the OTP screen is opened,
								// before the payment itself is settled.
								setResult(Activity.RESULT_OK);
								finish();
							}
						}
					});
				}
			} catch (Exception e) {
				// Parse errors, including missing keys, are treated like a failed request:
				// progress hides and Next comes back.
				onParsedResultFailed(e.toString());
			}
		}

		@Override
		public void onParsedResultFailed(String result) {
			Log.e("StartPayment Failed", result);

			PINActivity.this.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					progress.setVisibility(View.GONE);
					buttonNext.setEnabled(true);
				}
			});
		}
	}

	/**
	 * Sends a deposit for the chosen top-up type, mirroring StartPaymentThread but reading ids
	 * straight from the reply instead of creating a ticket.
	 */
	private class DepositThread extends Thread implements CommandResult<String> {
		private String topupType;
		private String pin;
		private BankCard bankCard;

		public DepositThread(String topupType, BankCard bankCard, String pin) {
			this.topupType = topupType;
			this.pin = pin;
			this.bankCard = bankCard;
		}

		@Override
		public void run() {
			// The account number comes from preferences and is 0 when it was never stored.
			long account = PrefManager.getInstance(PINActivity.this).getLong("account");
			DepositCommand dc = new DepositCommand(DataContext.getInstance(PINActivity.this).getUser(), account,
					topupType, bankCard, pin, getString(R.string.language));
			dc.registerCommandResultReceiver(this);
			try {
				dc.execute();
			} catch (Exception e) {
				PINActivity.this.runOnUiThread(new Runnable() {

					@Override
					public void run() {
						progress.setVisibility(View.GONE);
						buttonNext.setEnabled(true);
					}
				});

				e.printStackTrace();
			}
		}

		@Override
		public void onParsedResultReceived(String result, int statusCode) {
			Log.e("DepositCommand Received", result);
			try {
				JSONObject jo = new JSONObject(result);
				if (jo.has("error")) {
					final String message = jo.getString("error");
					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							progress.setVisibility(View.GONE);
							buttonNext.setEnabled(true);
							AlertDialog.Builder b = new AlertDialog.Builder(PINActivity.this);
							b.setMessage(message);
							// With no listener the dialog only dismisses, leaving the PIN screen
							// open for another try.
							b.setPositiveButton(R.string.station_error_ok, null);
							b.show();
						}
					});
				} else {
					// getString throws when "TrnId" or "id" is absent; the catch below then routes
					// it to onParsedResultFailed.
					transactionId = jo.getString("TrnId");
					nmfrPurchaseId = jo.getString("id");

					if (bankCard.getIsRegistered()) {
						// handler.post queues refresh onto the main thread even though this
						// callback was not moved there with runOnUiThread.
						handler.post(refresh);
					} else {
						String otpUrl = jo.getString("otpurl");
						Intent intent = new Intent(PINActivity.this, TransactionActivity.class);
						intent.putExtra("otp", otpUrl);
						intent.putExtra("transaction", transactionId);
						intent.putExtra("nmfrPurchaseId", nmfrPurchaseId);
						// Unlike the payment path, the top-up flag and the card id are also passed
						// on.
						intent.putExtra("topup", true);
						intent.putExtra("bankcard", bankCard.getId());
						startActivity(intent);

						setResult(Activity.RESULT_OK);
						finish();
					}
				}
			} catch (Exception e) {
				onParsedResultFailed(e.toString());
			}
		}

		@Override
		public void onParsedResultFailed(String result) {
			Log.e("DepositCommand Failed", result);

			PINActivity.this.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					progress.setVisibility(View.GONE);
					buttonNext.setEnabled(true);
				}
			});
		}
	}

	/**
	 * Counts polls rescheduled because the reply was not closed; it is read and written only on
	 * the UI thread and is never reset.
	 */
	private int trialAttempt = 0;
	/**
	 * Each run starts a fresh poll thread, chosen by isTopup; none once the screen is destroyed.
	 */
	private Runnable refresh = new Runnable() {

		@Override
		public void run() {
			// Guards against refresh runs posted by a poll thread after onDestroy removed the
			// queued ones.
			if (isDestroyed()) {
				return;
			}
			if (isTopup) {
				thread = new GetTopupThread();
				thread.start();
			} else {
				thread = new GetTransactionThread();
				thread.start();
			}
		}
	};

	private class GetTransactionThread extends Thread implements CommandResult<String> {

		@Override
		public void run() {
			// Polls with the transactionId stored from the payment or deposit reply.
			GetTransactionCommand gtc = new GetTransactionCommand(transactionId, getString(R.string.language));
			gtc.registerCommandResultReceiver(this);
			try {
				gtc.execute();
			} catch (Exception e) {
				e.printStackTrace();
			}
			thread = null;
		}

		@Override
		public void onParsedResultFailed(String result) {
			Log.e("GetTransaction Failed", result);

			// Request failures retry after 3 s and do not increment trialAttempt, so polling goes
			// on for as long as the failures continue.
			handler.postDelayed(refresh, 3000);
		}

		@Override
		public void onParsedResultReceived(String result, int statusCode) {
			Log.e("GetTransaction Received", result);
			try {
				JSONObject jo = new JSONObject(result);
				// A server error ends polling; after the dialog the screen closes with RESULT_OK.
				if (jo.has("error")) {
					final String message = jo.getString("error");
					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							AlertDialog.Builder b = new AlertDialog.Builder(PINActivity.this);
							b.setMessage(message);
							b.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog, int which) {
									setResult(Activity.RESULT_OK);
									finish();
								}
							});
							b.create().show();
						}
					});
					return;
				}

				String phase = null;
				if (jo.has("phase")) {
					phase = jo.getString("phase");
				}
				// Closed means phase "F", or no phase with status "F". For example, {"status":"F"}
				// is closed, but {"phase":"P","status":"F"} keeps polling. A closed one without a
				// result code is polled on like an open one.
				if (((phase == null && jo.getString("status") != null && jo.getString("status").contentEquals("F"))
						|| (phase != null && phase.contentEquals("F"))) && !jo.isNull("resultCode")) {
					// transaction closed
					if (!jo.isNull("resultCode")) {
						// Only the result code "SIKER" counts as success and is stored as the
						// ticket state; any other code shows a toast and finishes without setting
						// a result.
						if (jo.getString("resultCode").contentEquals("SIKER")) {
							DataContext
									.getInstance(PINActivity.this)
									.getDb()
									.setTicketState(transactionId, "SIKER");

							runOnUiThread(new Runnable() {

								@Override
								public void run() {
									// success!
									AlertDialog.Builder b = new AlertDialog.Builder(PINActivity.this);
									b.setTitle(getString(R.string.transaction_success_title));
									b.setMessage(getString(R.string.transaction_success_message));
									b.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

										@Override
										public void onClick(DialogInterface dialog, int which) {
											setResult(Activity.RESULT_OK);
											finish();
										}
									});
									b.create().show();
								}
							});
						} else {
							runOnUiThread(new Runnable() {

								@Override
								public void run() {
									// failed
									Toast.makeText(PINActivity.this, getString(R.string.transaction_failed),
											Toast.LENGTH_SHORT).show();
									finish();
								}
							});
						}
					}
				} else {
					PINActivity.this.runOnUiThread(new Runnable() {

						@Override
						public void run() {
							// For example, replies that are not closed at trialAttempt 0, 1 and 2
							// each schedule another poll 5 s later; the fourth such reply, at 3,
							// marks the ticket INPROGRESS and shows the in-progress dialog.
							if (trialAttempt < 3) {
								handler.postDelayed(refresh, 5000);
								trialAttempt++;
							} else {
								DataContext.getInstance(PINActivity.this).getDb()
										.setTicketState(transactionId, "INPROGRESS");

								AlertDialog.Builder b = new AlertDialog.Builder(PINActivity.this);
								b.setTitle(getString(R.string.transaction_in_progress_title));
								b.setMessage(getString(R.string.transaction_in_progress_message));
								b.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog, int which) {
										setResult(Activity.RESULT_OK);
										finish();
									}
								});
								b.create().show();
							}
						}
					});
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Polls top-up status with GetTopupCommand, following the same retry scheme as
	 * GetTransactionThread but reading "result" instead of "resultCode".
	 */
	private class GetTopupThread extends Thread implements CommandResult<String> {

		@Override
		public void run() {
			GetTopupCommand gtc = new GetTopupCommand(transactionId, getString(R.string.language));
			gtc.registerCommandResultReceiver(this);
			try {
				gtc.execute();
			} catch (Exception e) {
				e.printStackTrace();
			}
			thread = null;
		}

		@Override
		public void onParsedResultFailed(String result) {
			Log.e("GetTopup Failed", result);
			// As in GetTransactionThread, failures retry after 3 s without counting toward
			// trialAttempt.
			handler.postDelayed(refresh, 3000);
		}

		@Override
		public void onParsedResultReceived(String result, int statusCode) {
			Log.e("GetTopup Received", result);
			try {
				JSONObject jo = new JSONObject(result);
				if (jo.has("error")) {
					final String message = jo.getString("error");
					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							// The error is shown inline by swapping the in-progress view for the
							// failure view, and no new poll is scheduled.
							findViewById(R.id.transaction_inprogress).setVisibility(View.GONE);
							findViewById(R.id.transaction_failed).setVisibility(View.VISIBLE);
							((TextView) findViewById(R.id.transaction_failed_description)).setText(message);
						}
					});
					return;
				}
				String phase = null;
				if (jo.has("phase")) {
					phase = jo.getString("phase");
				}
				// A response without "phase" is taken as finished here, which differs from
				// GetTransactionThread. A finished one without a result is polled on like an open one.
				if ((phase == null || phase.contentEquals("F")) && !jo.isNull("result")) {
					// transaction closed
					if (!jo.isNull("result")) {
						// Only "S" is success; it records the ticket state or, for a top-up, marks
						// the card from the "bankcard" extra as registered.
						if (jo.getString("result").contentEquals("S")) {
							LocalDbAdapter db = DataContext.getInstance(PINActivity.this).getDb();
							if (!isTopup) {
								db.setTicketState(transactionId, "SIKER");
								Ticket ticket = db.getTicket(transactionId);
								if (ticket != null) {
									if (ticket.getBankCardId() > 0) {
										db.setBankCardRegistered(ticket.getBankCardId(), true);
									}
								}
							} else {
								long bankCardId = getIntent().getLongExtra("bankcard", -1);
								// A missing "bankcard" extra yields -1, and then no card is
								// updated.
								if (bankCardId != -1) {
									db.setBankCardRegistered(bankCardId, true);
								}
							}

							PINActivity.this.runOnUiThread(new Runnable() {

								@Override
								public void run() {
									// success!
									AlertDialog.Builder b = new AlertDialog.Builder(PINActivity.this);
									if (!isTopup) {
										b.setTitle(getString(R.string.transaction_success_title));
									}
									b.setMessage(getString(isTopup ? R.string.topup_success_message
											: R.string.transaction_success_message));
									b.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

										@Override
										public void onClick(DialogInterface dialog, int which) {
											setResult(Activity.RESULT_OK);
											finish();
										}
									});
									b.create().show();
								}
							});
						} else {
							// Any other result shows the failure view with "resultMessage", or an
							// empty string when that key is null or missing.
							final String message = jo.isNull("resultMessage") ? "" : jo.getString("resultMessage");
							runOnUiThread(new Runnable() {

								@Override
								public void run() {
									findViewById(R.id.transaction_inprogress).setVisibility(View.GONE);
									findViewById(R.id.transaction_failed).setVisibility(View.VISIBLE);
									((TextView) findViewById(R.id.transaction_failed_description)).setText(message);
								}
							});
						}
					}
				} else {
					PINActivity.this.runOnUiThread(new Runnable() {

						@Override
						public void run() {
							// Shares trialAttempt with the transaction poll: three 5 s retries,
							// then the in-progress path.
							if (trialAttempt < 3) {
								handler.postDelayed(refresh, 5000);
								trialAttempt++;
							} else {
								// When polling gives up, the card is still marked registered, just
								// as on success.
								LocalDbAdapter db = DataContext.getInstance(PINActivity.this).getDb();
								if (!isTopup) {
									db.setTicketState(transactionId, "INPROGRESS");
									Ticket ticket = db.getTicket(transactionId);
									if (ticket != null) {
										if (ticket.getBankCardId() > 0) {
											db.setBankCardRegistered(ticket.getBankCardId(), true);
										}
									}
								} else {
									long bankCardId = getIntent().getLongExtra("bankcard", -1);
									if (bankCardId != -1) {
										db.setBankCardRegistered(bankCardId, true);
									}
								}

								AlertDialog.Builder b = new AlertDialog.Builder(PINActivity.this);
								b.setTitle(getString(R.string.transaction_in_progress_title));
								b.setMessage(getString(R.string.topup_in_progress_message));
								b.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog, int which) {
										setResult(Activity.RESULT_OK);
										finish();
									}
								});
								b.create().show();
							}
						}
					});
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
