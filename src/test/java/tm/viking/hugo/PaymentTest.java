/*
 * Robolectric tests for buying a road toll ticket in three ways: from the account balance, on the
 * card payment page, and with a new or registered bank card after the PIN screen. They also cover
 * the status poll that TransactionActivity runs afterwards. The tests move between screens with
 * three helpers: step records each opened screen in a chain, returnFromPage plays the browser on
 * the payment page, and pausesUntil moves the main looper clock through the poll's pauses. The
 * server's billing decision has to be set before the return from the page so the poll sees it. The
 * stored ticket, card and prefs are checked after the poll.
 */
package tm.viking.hugo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tm.viking.hugo.BuyFlowTest.BUDAPEST;
import static tm.viking.hugo.BuyFlowTest.GYOR;
import static tm.viking.hugo.BuyFlowTest.adhocVehicle;
import static tm.viking.hugo.BuyFlowTest.passUp;
import static tm.viking.hugo.BuyFlowTest.receive;
import static tm.viking.hugo.BuyFlowTest.savedRoute;
import static tm.viking.hugo.BuyFlowTest.toPaymentChoice;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.webkit.WebView;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;

import com.quatarex.hugo.R;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import tm.viking.hugo.model.BankCard;
import tm.viking.hugo.model.Ticket;

/** Jobs 9 to 11: paying from the balance, on the payment page and with a stored card; the status poll. */
public class PaymentTest extends AppTestSupport {

	@Test
	public void balancePaymentStoresAPaidTicketForTheChosenDayAndClosesTheChain() throws Exception {
		signIn("kovacs", "Kovacs123", 2000001);
		MainActivity main = startMain();
		// Waits until both of the account's vehicles are stored before the vehicle list opens; the
		// row count asserted below depends on that.
		waitFor(() -> db().getAccountVehicles().length == 2);
		// The balance is read before buying so the exact deduction can be checked once the ticket
		// is paid.
		long before = balance(2000001);
		savedRoute(BUDAPEST, GYOR);
		// Every screen opened is kept in order so passUp can later hand results back up the whole
		// chain.
		List<Activity> chain = new ArrayList<>();
		chain.add(start(SelectVehicleActivity.class));
		ListView vehicles = chain.get(0).findViewById(R.id.select_vehicle_list);
		assertEquals(2, vehicles.getAdapter().getCount());
		// Clicking the row already starts the vehicle form, so step is called with 0 and clicks
		// nothing more.
		clickItem(vehicles, 0);
		VehicleActivity form = step(chain, 0, VehicleActivity.class);
		waitFor(() -> form.findViewById(R.id.vehicle_next).isEnabled());
		assertEquals("ABC-123", text(form, R.id.vehicle_license_plate_text));
		DatePickerActivity date = step(chain, R.id.vehicle_next, DatePickerActivity.class);
		// Going past the form of a listed vehicle must not add a vehicle to the account.
		assertEquals(2, db().getAccountVehicles().length);
		click(date, R.id.datepicker_switch);
		LocalDate day = LocalDate.now().plusDays(2);
		((DatePicker) date.findViewById(R.id.datepicker_picker)).updateDate(day.getYear(), day.getMonthValue() - 1, day.getDayOfMonth());
		SelectRouteActivity routes = step(chain, R.id.datepicker_next, SelectRouteActivity.class);
		// LocalDate.toString gives the ISO form, for example 2024-03-05, which must match the
		// stored date pref.
		assertEquals(day.toString(), prefs().getString("date"));
		clickItem(routes.findViewById(R.id.select_route_list), 1);
		step(chain, 0, RouteActivity.class);
		step(chain, R.id.route_next, RoutePlannerActivity.class);
		MapActivity map = step(chain, R.id.route_planner_next, MapActivity.class);
		// Waits for the map's next button to be enabled before step clicks it.
		waitFor(() -> map.findViewById(R.id.map_next).isEnabled());
		step(chain, R.id.map_next, ItiniaryActivity.class);
		step(chain, R.id.itiner_next, OverviewActivity.class);
		BuyOptionsActivity buy = step(chain, R.id.overview_next, BuyOptionsActivity.class);
		assertEquals(View.VISIBLE, buy.findViewById(R.id.buy_balance).getVisibility());

		click(buy, R.id.buy_balance);
		// The dialog ends the balance payment, so the stored ticket is read only after it appears.
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		Ticket ticket = db().getLastTickets().get(0);
		assertEquals("SIKER", ticket.getState());
		// The validity start is formatted in the default time zone and must fall on the day chosen
		// in the picker.
		assertEquals(day.toString(), new SimpleDateFormat("yyyy-MM-dd").format(ticket.getValidityStart()));
		// Worked example: a balance of 10000 and a price of 4000 must leave 6000.
		assertEquals(before - ticket.getTicketPrice(), balance(2000001));
		ok();
		// The dialog is dismissed first, then the results pass up the chain so every screen in it
		// closes.
		passUp(chain);
		main.refresh();
		ListView cards = main.findViewById(R.id.main_list);
		// Ticket rows start at position 2 of the main list, and the new ticket must show up as the
		// first of them.
		waitFor(() -> cards.getAdapter().getCount() > 2
				&& ticket.getRoadTollId().equals(((Ticket) cards.getAdapter().getItem(2)).getRoadTollId()));
	}

	@Test
	public void balanceShortOfThePriceShowsTheServersErrorAndStoresNoTicket() throws Exception {
		// Account 2000002 is used because its balance is expected to fall short of the price.
		signIn("kovacs", "Kovacs123", 2000002);
		startMain();
		BuyOptionsActivity buy = toPaymentChoice(adhocVehicle("BAL-002"), savedRoute(BUDAPEST, GYOR));
		click(buy, R.id.buy_balance);
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		// Only the start of the server's message is fixed, because the rest of it varies.
		assertTrue(message().startsWith("The balance ("));
		// The button comes back enabled, so the user can pick another way to pay.
		assertTrue(buy.findViewById(R.id.buy_balance).isEnabled());
		assertTrue(db().getLastTickets().isEmpty());
	}

	@Test
	public void unpaidCardPaymentOnThePageIsReportedAsFailed() throws Exception {
		TransactionActivity transaction = payOnPage();
		String id = transaction.getIntent().getStringExtra("transaction");
		// A ticket stored for the payment page has no state until a poll reports on it.
		assertNull(db().getTicket(id).getState());
		// Billing is left unchanged here, so the poll finds the confirmed payment unpaid and the
		// ticket state stays null.
		returnFromPage(transaction, true);
		waitFor(transaction::isFinishing);
		assertEquals(transaction.getString(R.string.transaction_failed), ShadowToast.getTextOfLatestToast());
		assertNull(db().getTicket(id).getState());
	}

	@Test
	public void paidCardPaymentOnThePageMarksTheTicketPaid() throws Exception {
		TransactionActivity transaction = payOnPage();
		// Every transaction id is billed as paid, and this is set before the return so the poll
		// sees it.
		server.setBilling(id -> true);
		returnFromPage(transaction, true);
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertEquals("SIKER", db().getTicket(transaction.getIntent().getStringExtra("transaction")).getState());
		ok();
		assertEquals(Activity.RESULT_OK, shadowOf(transaction).getResultCode());
	}

	@Test
	public void newCardGoesFromTheInfoPageThroughCardFormAndPinToThePaymentPage() throws Exception {
		startMain();
		long vehicle = adhocVehicle("NEW-011"), route = savedRoute(BUDAPEST, GYOR);
		BuyOptionsActivity buy = toPaymentChoice(vehicle, route);
		// The info page comes first because the registeredCardPaymentInfo pref is not yet set;
		// accepting it sets the pref.
		click(buy, R.id.buy_registered_card);
		RegisteredCardPaymentInfoActivity info = next(buy, RegisteredCardPaymentInfoActivity.class);
		click(info, R.id.eula_accept);
		assertTrue(prefs().getBoolean("registeredCardPaymentInfo"));
		SelectBankCardActivity cards = next(info, SelectBankCardActivity.class);
		ListView list = cards.findViewById(R.id.bankcard_list);
		// With no stored cards the list holds a single row, and that row opens the card form.
		assertEquals(1, list.getAdapter().getCount());
		clickItem(list, 0);

		BankCardActivity form = next(cards, BankCardActivity.class);
		((EditText) form.findViewById(R.id.bankcard_customer)).setText("Kiss Anna");
		((EditText) form.findViewById(R.id.bankcard_card)).setText("Work card");
		// Next stays disabled until the shop id is filled in as well.
		assertFalse(form.findViewById(R.id.bankcard_next).isEnabled());
		((EditText) form.findViewById(R.id.bankcard_shopid)).setText("SHOP-11");
		click(form, R.id.bankcard_next);
		PINActivity pin = next(form, PINActivity.class);
		// The PIN screen gets the card's id as the bankcard extra; -1 would mean the extra is
		// missing.
		long card = pin.getIntent().getLongExtra("bankcard", -1);
		assertEquals("Work card", db().getBankCard(card).getCardName());
		EditText password = pin.findViewById(R.id.pin_password);
		// A one-character PIN keeps next disabled, while two characters enable it.
		password.setText("1");
		assertFalse(pin.findViewById(R.id.pin_next).isEnabled());
		password.setText("12");
		assertTrue(pin.findViewById(R.id.pin_next).isEnabled());

		server.setBilling(id -> true);
		click(pin, R.id.pin_next);
		waitFor(() -> shadowOf(pin).peekNextStartedActivity() != null);
		// The PIN screen finishes itself when it hands over to the payment page.
		assertTrue(pin.isFinishing());
		TransactionActivity transaction = next(pin, TransactionActivity.class);
		returnFromPage(transaction, true);
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertEquals("SIKER", db().getTicket(transaction.getIntent().getStringExtra("transaction")).getState());
		// Only a paid payment marks the new card as registered.
		assertTrue(db().getBankCard(card).getIsRegistered());

		// The second purchase skips the info page because the pref is now set, and the list grows
		// from one row to two.
		BuyOptionsActivity again = toPaymentChoice(vehicle, route);
		click(again, R.id.buy_registered_card);
		cards = next(again, SelectBankCardActivity.class);
		assertEquals(2, ((ListView) cards.findViewById(R.id.bankcard_list)).getAdapter().getCount());
	}

	@Test
	public void registeredCardIsPolledOnThePinScreen() throws Exception {
		startMain();
		prefs().setBoolean("registeredCardPaymentInfo", true);
		// Two cards are put straight into the database, so the list shows three rows: both cards
		// and the row for a new card.
		long card = registeredCard("Main card"), old = registeredCard("Old card");
		BuyOptionsActivity buy = toPaymentChoice(adhocVehicle("PIN-011"), savedRoute(BUDAPEST, GYOR));
		click(buy, R.id.buy_registered_card);
		SelectBankCardActivity cards = next(buy, SelectBankCardActivity.class);
		ListView list = cards.findViewById(R.id.bankcard_list);
		// Row 1 holds Old card, and deleting it takes two clicks: delete, then the confirm button.
		View row = list.getAdapter().getView(1, null, list);
		row.findViewById(R.id.delete_button).performClick();
		row.findViewById(R.id.delete_button_confirm).performClick();
		assertEquals(2, list.getAdapter().getCount());
		assertNull(db().getBankCard(old));

		clickItem(list, 0);
		PINActivity pin = next(cards, PINActivity.class);
		((EditText) pin.findViewById(R.id.pin_password)).setText("1234");
		click(pin, R.id.pin_next);
		waitFor(pin::isFinishing);
		assertEquals(pin.getString(R.string.transaction_failed), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(pin).peekNextStartedActivity());
		// The ticket stored under id 1 records which card was chosen for it.
		assertEquals(card, db().getTicket(1L).getBankCardId());
	}

	@Test
	public void openPaymentIsPolledThreeMoreTimesThenStoredInProgressWithItsNewCardUnregistered() throws Exception {
		startMain();
		prefs().setBoolean("registeredCardPaymentInfo", true);
		BuyOptionsActivity buy = toPaymentChoice(adhocVehicle("OPEN-010"), savedRoute(BUDAPEST, GYOR));
		click(buy, R.id.buy_registered_card);
		TransactionActivity transaction = TopupTest.withNewCard(next(buy, SelectBankCardActivity.class), "Open card");
		// Passing false returns the link with the payment still open.
		returnFromPage(transaction, false);
		// The poll pauses three times before the dialog appears; the ticket is then stored as
		// INPROGRESS.
		assertEquals(3, pausesUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null));
		Ticket ticket = db().getTicket(transaction.getIntent().getStringExtra("transaction"));
		assertEquals("INPROGRESS", ticket.getState());
		// The new card stays unregistered because the payment was never completed.
		assertFalse(db().getBankCard(ticket.getBankCardId()).getIsRegistered());
		assertEquals(transaction.getString(R.string.transaction_in_progress_message), message());
	}

	@Test
	public void pollErrorsShowTheServersMessage() {
		// An unknown transaction id makes the poll show the server's error in a dialog.
		TransactionActivity payment = start(TransactionActivity.class, new Intent(app(), TransactionActivity.class).putExtra("transaction", "NOPE"));
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertEquals("Unknown transaction: NOPE", message());
		ok();
		assertEquals(Activity.RESULT_OK, shadowOf(payment).getResultCode());

		// With the topup extra the same error is shown in the screen's failure view instead of a
		// dialog.
		TransactionActivity topup = start(TransactionActivity.class,
				new Intent(app(), TransactionActivity.class).putExtra("transaction", "NONE").putExtra("topup", true));
		waitFor(() -> topup.findViewById(R.id.transaction_failed).getVisibility() == View.VISIBLE);
		assertEquals("Unknown transaction: NONE", text(topup, R.id.transaction_failed_description));
	}

	@Test
	public void unreadablePaymentRepliesHideTheProgressAndGiveTheButtonsBack() throws Exception {
		// A minimal itinerary is enough to open the screen without going through the whole flow.
		BuyOptionsActivity buy = start(BuyOptionsActivity.class, new Intent(app(), BuyOptionsActivity.class).putExtra("itiniary", "{}"));
		for (String thread : new String[] { "BalancePaymentThread", "StartPaymentThread" }) {
			// Showing the progress and disabling the button, as a request would, lets the asserts
			// prove that the unreadable reply reverses both.
			buy.findViewById(R.id.buy_progress).setVisibility(View.VISIBLE);
			buy.findViewById(R.id.buy_vpos).setEnabled(false);
			deliver(buy, thread, "not json");
			assertEquals(View.GONE, buy.findViewById(R.id.buy_progress).getVisibility());
			assertTrue(buy.findViewById(R.id.buy_vpos).isEnabled());
		}
	}

	@Test
	public void paymentPageHidesItsProgressOnceLoaded() {
		ArticleActivity page = start(ArticleActivity.class, new Intent(app(), ArticleActivity.class).putExtra("url", "http://127.0.0.1/otp/1"));
		WebView web = page.findViewById(R.id.article_web);
		// The web client's onPageFinished is called directly, since nothing is really loaded.
		shadowOf(web).getWebViewClient().onPageFinished(web, "http://127.0.0.1/otp/1");
		assertEquals(View.GONE, page.findViewById(R.id.article_progress).getVisibility());
	}

	/** Pays for a new ad-hoc ticket by card: the ticket is stored and the payment page opens. */
	private static TransactionActivity payOnPage() throws Exception {
		startMain();
		BuyOptionsActivity buy = toPaymentChoice(adhocVehicle("CARD-010"), savedRoute(BUDAPEST, GYOR));
		click(buy, R.id.buy_vpos);
		waitFor(() -> shadowOf(buy).peekNextStartedActivity() != null);
		assertEquals(Activity.RESULT_OK, shadowOf(buy).getResultCode());
		TransactionActivity transaction = next(buy, TransactionActivity.class);
		assertNotNull(db().getTicket(transaction.getIntent().getStringExtra("transaction")));
		return transaction;
	}

	/**
	 * The payment page in ArticleActivity: with confirm, the test follows its Pay link as the browser
	 * would and hands the return link to the page's web client; without, the link comes back unpaid-open.
	 */
	static void returnFromPage(Activity transaction, boolean confirm) throws Exception {
		ArticleActivity page = next(transaction, ArticleActivity.class);
		String url = page.getIntent().getStringExtra("url");
		WebView web = page.findViewById(R.id.article_web);
		// The page must have loaded exactly the URL it was started with.
		assertEquals(url, shadowOf(web).getLastLoadedUrl());
		String back = "otphugo://payment?TrnId=" + transaction.getIntent().getStringExtra("transaction");
		if (confirm) {
			// The page's HTML is fetched, and its first href is taken as the Pay link.
			Matcher pay = Pattern.compile("href=\"([^\"]+)\"").matcher(new String(new URL(url).openStream().readAllBytes(), StandardCharsets.UTF_8));
			assertTrue(pay.find());
			// The link is resolved against the page URL, so a relative href works too.
			HttpURLConnection connection = (HttpURLConnection) new URL(new URL(url), pay.group(1)).openConnection();
			// With redirects turned off, the Location header returns the otphugo return link
			// instead of the connection trying to follow it.
			connection.setInstanceFollowRedirects(false);
			back = connection.getHeaderField("Location");
		}
		// The web client has to claim the return link, returning true, instead of loading it.
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, back));
		// Idling runs the work the web client posted, and only then is the page's result passed
		// back to the transaction screen.
		shadowOf(Looper.getMainLooper()).idle();
		receive(transaction, page);
	}

	/** Runs a status poll: waits for each answer, then passes the 5 s pause; counts the pauses. */
	static int pausesUntil(BooleanSupplier done) {
		int pauses = 0;
		while (true) {
			// Stops waiting once the poll is done, or once the main looper has a task scheduled at
			// least 5 s ahead, which is the poll's next pause.
			waitFor(() -> done.getAsBoolean()
					|| shadowOf(Looper.getMainLooper()).getLastScheduledTaskTime().toMillis() >= SystemClock.uptimeMillis() + 5000);
			if (done.getAsBoolean()) {
				return pauses;
			}
			// Moving the clock 5 s on runs the next status request; for example, finishing after
			// three pauses returns 3.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
			pauses++;
		}
	}

	/** A step forward in a chain of screens: clicks the button (0: already clicked) and starts the next screen. */
	static <T extends Activity> T step(List<Activity> chain, int button, Class<T> type) {
		Activity from = chain.get(chain.size() - 1);
		if (button != 0) {
			click(from, button);
		}
		// The next screen is taken from the last screen in the chain and appended to the chain, so
		// later steps continue from it.
		T to = next(from, type);
		chain.add(to);
		return to;
	}

	/** A card that a paid payment registered earlier. */
	static long registeredCard(String name) throws Exception {
		// The shop id comes from the name's length; for example, Main card gives SHOP-9.
		BankCard card = new BankCard(new JSONObject().put("cardName", name).put("shopId", "SHOP-" + name.length()));
		db().addBankCard(card);
		return card.getId();
	}

	static String message() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	static void ok() {
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Idling runs whatever the button's click posted to the main looper.
		shadowOf(Looper.getMainLooper()).idle();
	}
}
