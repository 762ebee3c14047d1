/*
 * Tests the main screen's ticket list, ticket details, deleting a ticket, how row types depend on
 * state and end date, and how the payment page's return link is handled. Tickets are made by
 * running the commands directly: price() gets a route for a vehicle, then either
 * StartPaymentCommand is run and its reply is stored in the database, or BalancePaymentCommand is
 * run and its reply stays on the server. Ticket rows start at list position 2, which is why
 * roadTollIds and every position here begin there.
 */
package tm.viking.hugo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.quatarex.hugo.R;

import java.net.HttpURLConnection;
import java.net.URL;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import tm.viking.hugo.adapters.CardAdapter;
import tm.viking.hugo.commands.BalancePaymentCommand;
import tm.viking.hugo.commands.CalculateRouteCommand;
import tm.viking.hugo.commands.StartPaymentCommand;
import tm.viking.hugo.model.DataContext;
import tm.viking.hugo.model.Route;
import tm.viking.hugo.model.Station;
import tm.viking.hugo.model.Ticket;
import tm.viking.hugo.model.Vehicle;

/** Jobs 3 (the ticket list), 13, 14 and 17, and the ticket rows' types. */
public class TicketsTest extends AppTestSupport {

	/**
	 * Two stations are written in org.json's lenient syntax, with unquoted keys and single-quoted
	 * strings.
	 */
	private static final String STATIONS = "[{address:'Budapest, Hungary',type:'city',lat:47.4979,long:19.0402,rlat:0.1,rlong:0.15,rlatsec:360,rlongsec:540},"
			+ "{address:'Székesfehérvár, Hungary',type:'city',lat:47.186,long:18.4221,rlat:0.04,rlong:0.06,rlatsec:144,rlongsec:216}]";

	@Test
	public void mainScreenListsLocalTicketsAndForAnAccountItsPurchasesToo() throws Exception {
		Ticket local = cardTicket("LOC-001", "SIKER", null);
		ListView adhoc = startMain().findViewById(R.id.main_list);
		// Three rows: the two rows before the tickets plus the one local ticket.
		assertEquals(3, adhoc.getAdapter().getCount());
		assertEquals(local.getRoadTollId(), ((Ticket) adhoc.getAdapter().getItem(2)).getRoadTollId());
		// The price is shown with Hungarian integer grouping.
		assertEquals(NumberFormat.getIntegerInstance(new Locale("hu", "HU")).format(local.getTicketPrice()), text(adhoc, 2, R.id.ticket_price));

		signIn("nagytrans", "Nagy2024", 2000003);
		// The first purchase is kept only on the server; the second is also stored locally and
		// marked paid.
		String elsewhere = balanceTicket("ACC-001").getRoadTollId();
		Ticket here = balanceTicket("ACC-002");
		db().addTicket(here);
		db().setTicketState(here.getId(), "SIKER");
		ListView list = startMain().findViewById(R.id.main_list);
		// Waits until the account's purchases from the server have been merged into the list.
		waitFor(() -> roadTollIds(list).contains(elsewhere));
		List<String> ids = roadTollIds(list);
		assertEquals(here.getRoadTollId(), ids.get(0));
		assertEquals(local.getRoadTollId(), ids.get(1));
		// A purchase held both locally and on the server must appear only once.
		assertEquals(1, Collections.frequency(ids, here.getRoadTollId()));
		// For a signed-in user the delete button is hidden on the ticket row.
		assertEquals(View.GONE, list.getAdapter().getView(2, null, list).findViewById(R.id.ticket_delete).getVisibility());
	}

	@Test
	public void ticketDetailsOpenForALocalTicketAndAnAccountPurchase() throws Exception {
		signIn("nagytrans", "Nagy2024", 2000003);
		Ticket local = cardTicket("DET-001", "SIKER", null);
		String purchase = balanceTicket("DET-002").getRoadTollId();
		MainActivity main = startMain();
		ListView list = main.findViewById(R.id.main_list);
		waitFor(() -> roadTollIds(list).contains(purchase));

		// Position 2 is the local ticket; the account purchase's position is its index in
		// roadTollIds plus the offset of 2.
		clickItem(list, 2);
		assertDetails(next(main, TicketActivity.class), local.getRoadTollId(), "DET-001");
		clickItem(list, 2 + roadTollIds(list).indexOf(purchase));
		TicketActivity fetched = next(main, TicketActivity.class);
		ListView rows = fetched.findViewById(R.id.ticket_list);
		// Details of a fetched purchase load asynchronously, so the rows are read only once the
		// adapter is set.
		waitFor(() -> rows.getAdapter() != null);
		assertDetails(fetched, purchase, "DET-002");
	}

	@Test
	public void adhocUserDeletesALocalTicketAfterConfirming() throws Exception {
		Ticket ticket = cardTicket("DEL-001", "SIKER", null);
		ListView list = startMain().findViewById(R.id.main_list);
		View delete = list.getAdapter().getView(2, null, list).findViewById(R.id.ticket_delete);
		assertEquals(View.VISIBLE, delete.getVisibility());
		delete.performClick();
		// Cancelling keeps the ticket; confirming deletes it and shrinks the list back to its two
		// leading rows.
		answer(AlertDialog.BUTTON_NEGATIVE);
		assertNotNull(db().getTicket(ticket.getId()));
		delete.performClick();
		answer(AlertDialog.BUTTON_POSITIVE);
		assertNull(db().getTicket(ticket.getId()));
		assertEquals(2, list.getAdapter().getCount());
	}

	@Test
	public void ticketRowsPutInProgressBeforeTheEndDateAndOnlyOthersOpen() throws Exception {
		cardTicket("ROW-001", "INPROGRESS", "2020-01-01");
		cardTicket("ROW-002", "SIKER", "2020-01-01");
		cardTicket("ROW-003", "SIKER", null);
		MainActivity main = startMain();
		ListView list = main.findViewById(R.id.main_list);
		CardAdapter cards = (CardAdapter) list.getAdapter();
		// Order follows what is asserted: the paid ticket with no end date is valid, the paid
		// ticket that ended in 2020 is invalid, and the INPROGRESS ticket keeps its own type
		// despite the past end date.
		assertEquals(CardAdapter.K_TYPE_TICKET_VALID, cards.getItemViewType(2));
		assertEquals(CardAdapter.K_TYPE_TICKET_INVALID, cards.getItemViewType(3));
		assertEquals(CardAdapter.K_TYPE_TICKET_INPROGRESS, cards.getItemViewType(4));
		// Clicking the in-progress row opens nothing, while clicking the invalid row opens its
		// details.
		clickItem(list, 4);
		assertNull(shadowOf(main).getNextStartedActivity());
		clickItem(list, 3);
		assertEquals(TicketActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void paymentPageReturnLinkBringsTheMainScreenForwardAndPollsThatTransaction() throws Exception {
		// Billing is set to paid so the poll started by the link finds the transaction paid.
		server.setBilling(id -> true);
		Ticket ticket = cardTicket("RET-001", null, null);
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		// The confirm URL must answer with a 302 redirect, and its Location header is the return
		// link.
		HttpURLConnection page = (HttpURLConnection) new URL(ticket.getOTPUrl() + "/confirm").openConnection();
		page.setInstanceFollowRedirects(false);
		assertEquals(302, page.getResponseCode());
		Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse(page.getHeaderField("Location")));

		// The manifest sends the link to MainActivity in singleTask mode, so delivering it through
		// newIntent to the existing controller matches what happens on a device.
		ActivityInfo target = app().getPackageManager().resolveActivity(link, 0).activityInfo;
		assertEquals(MainActivity.class.getName(), target.name);
		assertEquals(ActivityInfo.LAUNCH_SINGLE_TASK, target.launchMode);
		controller.newIntent(link);
		TransactionActivity poll = next(controller.get(), TransactionActivity.class);
		assertEquals(ticket.getTransactionId(), poll.getIntent().getStringExtra("transaction"));
		// Waits for the poll to store the ticket as paid.
		waitFor(() -> "SIKER".equals(db().getTicket(ticket.getTransactionId()).getState()));
	}

	private static Vehicle vehicle(String plate) throws Exception {
		return new Vehicle(new JSONObject().put("licensePlateNumber", plate).put("country", "H").put("category", "J2").put("euroCode", "5")
				.put("length", 7).put("width", 2.4).put("weight", 7.5).put("height", 3).put("axleWeight", 5));
	}

	/** The stand-in's price for Budapest to Székesfehérvár, as MapActivity passes it on. */
	private static String price(Vehicle vehicle) throws Exception {
		Route route = new Route(-1);
		JSONArray stations = new JSONArray(STATIONS);
		route.addStation(new Station(stations.getJSONObject(0)));
		route.addStation(new Station(stations.getJSONObject(1)));
		// The command's reply string is used as the route that later payment commands receive.
		return call(new CalculateRouteCommand(vehicle, route, false, true, "en"));
	}

	/**
	 * A card purchase stored as BuyOptionsActivity stores it, then given a state (null: payment not
	 * finished) and optionally an earlier end date.
	 */
	private static Ticket cardTicket(String plate, String state, String end) throws Exception {
		Vehicle vehicle = vehicle(plate);
		String route = price(vehicle);
		JSONObject answer = new JSONObject(call(new StartPaymentCommand(vehicle, route, null, null, null, false, true, "en")));
		if (end != null) {
			// The end date is overwritten in the reply before the Ticket is built, so the row's
			// type can be tested against a past date.
			answer.getJSONObject("roadTollTicket").put("validityEnd", end);
		}
		Ticket ticket = new Ticket(answer, route);
		db().addTicket(ticket);
		if (state != null) {
			// With a null state the ticket stays as a payment that has not finished.
			db().setTicketState(ticket.getId(), state);
		}
		return ticket;
	}

	/** A purchase paid from the signed-in user's account 2000003, kept only by the stand-in. */
	private static Ticket balanceTicket(String plate) throws Exception {
		Vehicle vehicle = vehicle(plate);
		String route = price(vehicle);
		// Account 2000003 belongs to the user that signInAs nagytrans uses in these tests; the
		// ticket is returned but not stored in the database.
		return new Ticket(new JSONObject(call(new BalancePaymentCommand(vehicle, route, false, true, DataContext.getInstance(app()).getUser(),
				2000003, null, "en"))), route);
	}

	private static List<String> roadTollIds(ListView list) {
		List<String> ids = new ArrayList<>();
		// Starts at 2 to skip the rows that are not tickets.
		for (int i = 2; i < list.getAdapter().getCount(); i++) {
			ids.add(((Ticket) list.getAdapter().getItem(i)).getRoadTollId());
		}
		return ids;
	}

	private static void assertDetails(TicketActivity details, String roadTollId, String plate) {
		ListView rows = details.findViewById(R.id.ticket_list);
		// In the details list, row 0 holds the road toll id, row 1 the start and end stations, and
		// row 3 the plate.
		assertEquals(roadTollId, text(rows, 0, R.id.overview_data));
		assertEquals("Budapest, Hungary", text(rows, 1, R.id.overview_from));
		assertEquals("Székesfehérvár, Hungary", text(rows, 1, R.id.overview_to));
		assertEquals(plate, text(rows, 3, R.id.overview_data));
	}

	private static String text(ListView list, int position, int id) {
		return ((TextView) list.getAdapter().getView(position, null, list).findViewById(id)).getText().toString();
	}
}
