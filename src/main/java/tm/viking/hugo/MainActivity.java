/*
 * Main screen hosted in a MenuHolder: it applies the saved language, starts TransactionService,
 * records screen size, and shows a card list from CardAdapter whose taps open tickets, purchase,
 * or info articles. DataContext is the shared data source; this activity registers as its
 * InitListener and calls refresh, and onInitComplete then updates the list, hides the progress
 * view and, on a result of 0, shows a network error dialog that closes the activity. Connectivity
 * broadcasts redraw the list, and onNewIntent handles a "reload" extra by recreating the activity
 * and a URI with TrnId by opening TransactionActivity. The local database is reopened in onResume
 * when closed and closed in onDestroy.
 */
package tm.viking.hugo;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.quatarex.hugo.R;

import java.util.Locale;

import tm.viking.hugo.adapters.CardAdapter;
import tm.viking.hugo.db.LocalDbAdapter;
import tm.viking.hugo.menuview.MenuHolder;
import tm.viking.hugo.menuview.OnSwipeTouchListener;
import tm.viking.hugo.model.DataContext;
import tm.viking.hugo.model.Ticket;
import tm.viking.hugo.net.HTTPRequest;
import tm.viking.hugo.services.TransactionService;

public class MainActivity extends MenuHolder implements DataContext.InitListener {
	private ViewGroup center_content;

	private CardAdapter adapter;
	private View progress;
	private ListView list;
	private View button_info;
	private View button_profile;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The locale is set before super.onCreate so layouts inflated afterwards use the saved
		// language; with no saved value the system locale stays.
		String language = PrefManager.getInstance(this).getString("lang");
		if (language != null) {
			Locale locale = new Locale(language);
			Locale.setDefault(locale);
			Configuration config = new Configuration();
			config.locale = locale;
			getResources().updateConfiguration(config, null);
		}
		super.onCreate(savedInstanceState);

		// Registers this activity with DataContext before DataContext is used below.
		DataContext.setActivity(this);
		TransactionService.actionStart(this);
		HTTPRequest.setBasicAuthentication("BASIC_AUTH_USER", "BASIC_AUTH_PASSWORD");
		
		DisplayMetrics dms = new DisplayMetrics();
		this.getWindowManager().getDefaultDisplay().getMetrics(dms);
		// Stores sides by length rather than orientation: 1080x1920 and 1920x1080 both save
		// shorter 1080 and longer 1920.
		if (dms.widthPixels < dms.heightPixels) {
			PrefManager.getInstance(this).setInt("device_shorter_ss", dms.widthPixels);
			PrefManager.getInstance(this).setInt("device_longer_ss", dms.heightPixels);
		} else {
			PrefManager.getInstance(this).setInt("device_shorter_ss", dms.heightPixels);
			PrefManager.getInstance(this).setInt("device_longer_ss", dms.widthPixels);
		}
		PrefManager.getInstance(this).setInt("device_dpi", dms.densityDpi);

		center_content = (ViewGroup)inflater.inflate(R.layout.activity_main, null);

		button_info = center_content.findViewById(R.id.main_info);
		button_info.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Marks the button selected only when the menu was closed before this tap.
				button_info.setSelected(!isOpen());
				openMenu(0);
			}
		});

		button_profile = center_content.findViewById(R.id.main_profile);
		button_profile.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				button_profile.setSelected(!isOpen());
				openMenu(1);
			}
		});

		adapter = new CardAdapter(this);

		list = (ListView)center_content.findViewById(R.id.main_list);
		list.setAdapter(adapter);
		list.setOnTouchListener(new OnSwipeTouchListener(this){
			public void onSwipeRight() {
				openMenu(0);
			}
			
			public void onSwipeLeft() {
				// A left swipe acts only while a menu is open; a right swipe always opens menu 0.
				if (isOpen()) openMenu(0);
			}
		});
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// view types: 0 info card, 1 buy card, 2 no-network card, any other a ticket
				switch (adapter.getItemViewType(position)) {
				// Ticket rows fall through to default; a ticket in state INPROGRESS ignores taps,
				// any other opens TicketActivity with its ticket and road toll ids.
				default:
					Intent intent = new Intent(MainActivity.this, TicketActivity.class);
					Ticket ticket = adapter.getItem(position);
					if (ticket.getState() != null && ticket.getState().equals("INPROGRESS")) {
						return;
					} else {
						intent.putExtra("ticket", ticket.getId());
						intent.putExtra("roadtoll", ticket.getRoadTollId());
						startActivity(intent);
					}
					break;
				case CardAdapter.K_TYPE_BUY:
					startBuy();
					break;
				case CardAdapter.K_TYPE_NONET:
					Intent noNetIntent = new Intent(MainActivity.this, ArticleActivity.class);
					noNetIntent.putExtra("title", DataContext.getInstance(MainActivity.this).getValues().getNoNetItemTitle());
					noNetIntent.putExtra("html", DataContext.getInstance(MainActivity.this).getValues().getNoNetItemDescription());
					startActivity(noNetIntent);
					break;
				case CardAdapter.K_TYPE_INFO:
					Intent infoIntent = new Intent(MainActivity.this, ArticleActivity.class);
					infoIntent.putExtra("title", DataContext.getInstance(MainActivity.this).getValues().getInfoItemTitle());
					infoIntent.putExtra("html", DataContext.getInstance(MainActivity.this).getValues().getInfoItemDescription());
					startActivity(infoIntent);
					break;
					
				}
			}
		});

		progress = center_content.findViewById(R.id.main_progress);

		addContent(center_content);

		// Registered here and unregistered in onDestroy; the two calls must stay paired.
		registerReceiver(connectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
		DataContext.getInstance(this).setValuesListener(this);
		// Completion is reported through onInitComplete.
		DataContext.getInstance(this).refresh();
	}

	@Override
	protected void onDestroy(){
		super.onDestroy();
		// Closes the database; onResume reopens it if this activity instance is resumed again.
		DataContext.getInstance(this).getDb().close();
		unregisterReceiver(connectivityReceiver);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	private BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// On any connectivity change the list rows are rebuilt from the adapter.
			adapter.notifyDataSetChanged();
		}
	};

	public void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);
		// The database is closed before recreate, and the new instance reopens it in onResume.
		if (intent.hasExtra("reload")) {
			DataContext dc = DataContext.getInstance(this);
			if (dc.getDb().isOpen()) {
				dc.getDb().close();
			}
			recreate();
		}
		// Checked even after a reload; a URI with a TrnId query parameter opens that transaction.
		Uri u = intent.getData();
		if (u != null) {
			String trans = u.getQueryParameter("TrnId");
			if (trans != null) {
				final Intent i = new Intent(this, TransactionActivity.class);
				i.putExtra("transaction", trans);
				startActivity(i);
			}
		}
	}

	@Override
	public void onInitComplete(final int result) {
		// DataContext may call this off the UI thread, so view changes are posted to it.
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				adapter.notifyDataSetChanged();				
				progress.setVisibility(View.GONE);
				// A result of 0 is treated as a network failure; the dialog's only button finishes
				// the activity.
				if (result == 0) {
					AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
					builder.setMessage(getString(R.string.main_network_error));
					builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							finish();
						}
					});
					builder.create().show();
				}
			}
		});
	}

	private void startBuy() {
		// The stored accepted EULA version is compared with the current one: stored 2 and current
		// 3 opens the EULA screen, while 3 and 3 goes straight to vehicle selection.
		boolean needEula = PrefManager.getInstance(MainActivity.this).getLong("eula") < DataContext.getInstance(MainActivity.this).getValues().getEulaVersion();
		if (needEula) {
			Intent eulaIntent = new Intent(MainActivity.this, EULAActivity.class);
			eulaIntent.putExtra("html", DataContext.getInstance(MainActivity.this).getValues().getEula());
			startActivity(eulaIntent);
		} else {
			Intent carsIntent = new Intent(MainActivity.this, SelectVehicleActivity.class);
			startActivity(carsIntent);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		// While the contents version is 0 the progress view is shown, and onInitComplete hides it
		// again.
		if (DataContext.getInstance(this).getContentsVersion() == 0) {
			progress.setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		LocalDbAdapter db = DataContext.getInstance(this).getDb();
		// Reopens a database closed by onDestroy or by a reload in onNewIntent before the refresh
		// reads from it.
		if (!db.isOpen()) {
			db.open();
		}
		refresh();
	}
	
	/**
	 * Reloads both the right menu and the card list; onResume calls it each time the screen comes
	 * back.
	 */
	public void refresh() {
		rightmenu.refresh();
		adapter.refresh();
	}

}
