/*
 * Builds and runs the right-hand side menu. The constructor binds the header views and the list.
 * refresh() fills the list with either the signed-in entries or a single sign-in entry, depending
 * on the stored "account" preference. Item clicks open the matching activity, sign the user out or
 * switch the language. When a user is cached, refresh() starts a background thread that fetches
 * account details and shows the balance on the UI thread. That thread then starts a second one
 * that replaces the locally stored vehicles. The shared state is the "account" preference: any
 * value above zero counts as signed in, and sign-out writes -1.
 */
package tm.viking.hugo.menuview;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.quatarex.hugo.R;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

import tm.viking.hugo.LoginActivity;
import tm.viking.hugo.MainActivity;
import tm.viking.hugo.ManageVehiclesActivity;
import tm.viking.hugo.PrefManager;
import tm.viking.hugo.SelectAccountActivity;
import tm.viking.hugo.SettingsActivity;
import tm.viking.hugo.TopupActivity;
import tm.viking.hugo.adapters.CMSAdapter;
import tm.viking.hugo.commands.GetAccountDetailsCommand;
import tm.viking.hugo.commands.GetVehiclesCommand;
import tm.viking.hugo.db.LocalDbAdapter;
import tm.viking.hugo.model.Account;
import tm.viking.hugo.model.Article;
import tm.viking.hugo.model.Category;
import tm.viking.hugo.model.DataContext;
import tm.viking.hugo.model.User;
import tm.viking.hugo.model.Vehicle;
import tm.viking.hugo.net.CommandResult;

public class RightMenu {

	/**
	 * Request code for the login activity, so the holder can recognise the login result when it
	 * comes back.
	 */
	public static final int ACTION_LOGIN = 1;

	private static final long CATEGORY_ACCOUNTS = 0;
	private static final long CATEGORY_DEPOSITING = 1;
	private static final long CATEGORY_VEHICLE_HANDLING = 2;
	/**
	 * Besides the settings menu entry, this id marks the articles that the click handler treats as
	 * language choices.
	 */
	private static final long CATEGORY_SETTINGS = 3;
	private static final long CATEGORY_SIGN_OUT = 4;
	private static final long CATEGORY_SIGN_IN = 5;
	
	/**
	 * The activity hosting the menu. It serves as the Context for intents, dialogs, preferences
	 * and the data context, and is the target for UI-thread posting.
	 */
	private MenuHolder holder;
	private CMSAdapter adapter;

	private TextView name;
	private TextView accountNumber;
	private TextView balance;
	private TextView currency;
	
	private ListView list;

	public RightMenu(View rightView, MenuHolder holder) {
		this.holder = holder;

		name = (TextView) rightView.findViewById(R.id.rightmenu_name);
		accountNumber = (TextView) rightView.findViewById(R.id.rightmenu_accountnumber);
		balance = (TextView) rightView.findViewById(R.id.rightmenu_balance);
		currency = (TextView) rightView.findViewById(R.id.rightmenu_currency);

		// The adapter gets its categories from refresh(). Clicks read items back from it by
		// position, so an item may be either a Category or an Article.
		adapter = new CMSAdapter(holder);
		list = (ListView) rightView.findViewById(R.id.rightmenu_list);
		list.setAdapter(adapter);
		list.setOnItemClickListener(new ListView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Object obj = adapter.getItem(position);
				if (obj instanceof Category) {
					long categoryId = ((Category) obj).getId();
					if (categoryId == CATEGORY_SETTINGS) {
						Intent i = new Intent(RightMenu.this.holder, SettingsActivity.class);
						RightMenu.this.holder.startActivity(i);

						// Closes the menu after launching the screen; each navigation entry below
						// ends with the same call.
						RightMenu.this.holder.closeMenu(1, true);
					} else if (categoryId == CATEGORY_ACCOUNTS) {
						Intent i = new Intent(RightMenu.this.holder, SelectAccountActivity.class);
						RightMenu.this.holder.startActivity(i);

						RightMenu.this.holder.closeMenu(1, true);
					} else if (categoryId == CATEGORY_DEPOSITING) {
						Intent i = new Intent(RightMenu.this.holder, TopupActivity.class);
						RightMenu.this.holder.startActivity(i);

						RightMenu.this.holder.closeMenu(1, true);
					} else if (categoryId == CATEGORY_VEHICLE_HANDLING) {
						Intent i = new Intent(RightMenu.this.holder, ManageVehiclesActivity.class);
						RightMenu.this.holder.startActivity(i);

						RightMenu.this.holder.closeMenu(1, true);
					} else if (categoryId == CATEGORY_SIGN_OUT) {
						// The adapter is closed before the confirmation dialog appears. Nothing is
						// changed unless the user confirms.
						adapter.close();
						AlertDialog.Builder alert = new AlertDialog.Builder(RightMenu.this.holder);
						alert.setMessage(RightMenu.this.holder.getString(R.string.rightmenu_sign_out_confirm));
						alert.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Signing out writes -1 so that refresh() treats the user as
								// signed out. It also clears the cached user and removes the
								// stored account vehicles. Only a MainActivity host is refreshed
								// here.
								PrefManager.getInstance(RightMenu.this.holder).setLong("account", -1);
								DataContext.getInstance(RightMenu.this.holder).setUser(null);
								DataContext.getInstance(RightMenu.this.holder).getDb().removeAccountVehicles();
								if (RightMenu.this.holder instanceof MainActivity) {
									((MainActivity) RightMenu.this.holder).refresh();
								}
							}
						});
						alert.setNegativeButton(android.R.string.no, null);
						alert.create().show();
					} else if (categoryId == CATEGORY_SIGN_IN) {
						Intent i = new Intent(RightMenu.this.holder, LoginActivity.class);
						// Started for a result with ACTION_LOGIN so the holder can react when
						// login finishes.
						RightMenu.this.holder.startActivityForResult(i, RightMenu.ACTION_LOGIN);

						RightMenu.this.holder.closeMenu(1, true);
					}
				}
				if (obj instanceof Article) {
					Article article = (Article) obj;
					// A settings-category article is a language choice. Its first two characters
					// are stored as the "lang" preference, then the database is closed and the
					// activity recreated to restart with it. The text needs at least two
					// characters.
					if (article.getCategoryId() == CATEGORY_SETTINGS) {
						RightMenu.this.holder.closeMenu(0, false);
						PrefManager.getInstance(RightMenu.this.holder).setString("lang", article.getText().substring(0, 2));
						DataContext.getInstance(RightMenu.this.holder).getDb().close();
						RightMenu.this.holder.recreate();
					}
				}
			}
		});

		try {
			TextView version = (TextView) rightView.findViewById(R.id.rightmenu_version);
			// Shows the app's versionName from the package manager. If the package lookup fails,
			// the field keeps its layout text.
			version.setText(holder.getPackageManager().getPackageInfo(holder.getPackageName(), 0).versionName);
		} catch (PackageManager.NameNotFoundException e) {
		}
	}

	public void refresh() {
		ArrayList<Category> categories = new ArrayList<Category>();
		// An account id above zero means signed in. A value of 0 or -1 (after sign-out) yields
		// only the sign-in entry and hides the four header views.
		long accountId = PrefManager.getInstance(holder).getLong("account");
		if (accountId > 0) {
			categories.add(new Category(CATEGORY_ACCOUNTS, holder.getString(R.string.rightmenu_accounts), R.drawable.menu_icon_accounts, R.drawable.menu_icon_accounts));
			categories.add(new Category(CATEGORY_DEPOSITING, holder.getString(R.string.rightmenu_topup), R.drawable.menu_icon_accounts, R.drawable.menu_icon_accounts));
			categories.add(new Category(CATEGORY_VEHICLE_HANDLING, holder.getString(R.string.rightmenu_vehicle_handling), R.drawable.menu_icon_vehicle_handling, R.drawable.menu_icon_vehicle_handling));
			categories.add(new Category(CATEGORY_SETTINGS, holder.getString(R.string.rightmenu_settings), R.drawable.icon_settings, R.drawable.icon_settings_on));
			categories.add(new Category(CATEGORY_SIGN_OUT, holder.getString(R.string.rightmenu_sign_out), R.drawable.menu_icon_sign_out, R.drawable.menu_icon_sign_out));

			User user = DataContext.getInstance(holder).getUser();
			// Name and number are shown at once. Balance and currency are filled in later by the
			// details thread, which starts only when a user object is cached.
			if (user != null) {
				name.setText(user.getCustomerName());
				accountNumber.setText(String.valueOf(accountId));

				new GetAccountDetailsThread().start();
			}
		} else {
			categories.add(new Category(CATEGORY_SIGN_IN, holder.getString(R.string.rightmenu_sign_in), R.drawable.menu_icon_sign_out, R.drawable.menu_icon_sign_out));
		}

		name.setVisibility(accountId > 0 ? View.VISIBLE : View.GONE);
		accountNumber.setVisibility(accountId > 0 ? View.VISIBLE : View.GONE);
		balance.setVisibility(accountId > 0 ? View.VISIBLE : View.GONE);
		currency.setVisibility(accountId > 0 ? View.VISIBLE : View.GONE);

		// Replaces the whole list on each call, so refresh() can run again after login or
		// sign-out.
		adapter.setItemList(categories);
	}

	/**
	 * Fetches account details off the UI thread, using the stored account id, the cached user and
	 * the language string. The parsed response arrives through the CommandResult callbacks.
	 */
	private class GetAccountDetailsThread extends Thread implements CommandResult<String> {

		@Override
		public void run() {
			long accountId = PrefManager.getInstance(RightMenu.this.holder).getLong("account");
			GetAccountDetailsCommand cmd = new GetAccountDetailsCommand(DataContext.getInstance(RightMenu.this.holder).getUser(), accountId,
					RightMenu.this.holder.getString(R.string.language));
			cmd.registerCommandResultReceiver(this);

			try {
				cmd.execute();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		public void onParsedResultReceived(String result, int responseCode) {
			try {
				final JSONObject jsonObject = new JSONObject(result);
				// A response with an "error" key is shown as a dialog on the UI thread. Otherwise
				// the "account" object is parsed, shown, and the vehicle fetch is chained after
				// it.
				if (jsonObject.has("error")) {
					final String message = jsonObject.getString("error");
					RightMenu.this.holder.runOnUiThread(new Runnable() {

						@Override
						public void run() {
							AlertDialog.Builder alert = new AlertDialog.Builder(RightMenu.this.holder);
							alert.setMessage(message);
							alert.setPositiveButton(R.string.station_error_ok, null);
							alert.show();
						}
					});
				} else {
					final Account account = new Account(jsonObject.getJSONObject("account"));
					RightMenu.this.holder.runOnUiThread(new Runnable() {

						@Override
						public void run() {
							// Formats the balance as a whole number with the Hungarian locale's
							// digit grouping, so 1234567 appears in three-digit groups.
							NumberFormat numberFormat = NumberFormat.getIntegerInstance(new Locale("hu", "HU"));
							balance.setText(numberFormat.format(account.getBalance()));
							currency.setText(account.getCurrency());
						}
					});

					//Get user's vehicles
					new GetVehiclesThread().start();
				}
			} catch (Exception e) {
			}
		}

		@Override
		public void onParsedResultFailed(String result) {
		}
	}

	/**
	 * Fetches the account's vehicles the same way and stores them in the local database. It is
	 * only started after the account details arrive without an error.
	 */
	private class GetVehiclesThread extends Thread implements CommandResult<String> {

		@Override
		public void run() {
			long accountId = PrefManager.getInstance(RightMenu.this.holder).getLong("account");
			GetVehiclesCommand cmd = new GetVehiclesCommand(DataContext.getInstance(RightMenu.this.holder).getUser(), accountId,
					RightMenu.this.holder.getString(R.string.language));
			cmd.registerCommandResultReceiver(this);

			try {
				cmd.execute();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		public void onParsedResultReceived(String result, int responseCode) {
			try {
				final JSONObject jsonObject = new JSONObject(result);
				if (jsonObject.has("error")) {
				} else {
					long accountId = PrefManager.getInstance(RightMenu.this.holder).getLong("account");
					// Rechecked because the user may have signed out while the request ran.
					// Without this check, the vehicles removed at sign-out would be written back.
					if (accountId > 0) {
						LocalDbAdapter db = DataContext.getInstance(RightMenu.this.holder).getDb();
						// Existing rows are removed first, so the stored set mirrors this response
						// instead of piling up duplicates.
						db.removeAccountVehicles();

						// jsonObject = {"vehicles":{"accountVehicle":[{"accountVehicle":{...},"vehicle":{...}}]}}

						JSONObject jsonVehicles = jsonObject.getJSONObject("vehicles");

						JSONArray jsonVehicleAry = jsonVehicles.getJSONArray("accountVehicle");
						for (int i = 0; i < jsonVehicleAry.length(); i++) {
							// Only the inner "vehicle" object of each entry is stored; its sibling
							// "accountVehicle" object is ignored.
							JSONObject jsonVehicle = jsonVehicleAry.getJSONObject(i).getJSONObject("vehicle");
							db.addVehicle(new Vehicle(jsonVehicle));
						}
					}
				}
			} catch (Exception e) {
			}
		}

		@Override
		public void onParsedResultFailed(String result) {
		}
	}

}
