/*
 * Checks the rules of the local store behind DataContext: how saved routes are numbered and
 * listed, how tickets get and report their states, and which bank cards are listed. Each test
 * takes the adapter and a geocoded city list in openStore. The route helper turns positions in
 * that list into stations, and the test then writes through the adapter and reads back. Routes are
 * compared by station text, tickets by id.
 */
package tm.viking.hugo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;

import tm.viking.hugo.commands.GeocodeCommand;
import tm.viking.hugo.db.LocalDbAdapter;
import tm.viking.hugo.model.BankCard;
import tm.viking.hugo.model.DataContext;
import tm.viking.hugo.model.Route;
import tm.viking.hugo.model.Station;
import tm.viking.hugo.model.Ticket;

/** The local store's rules for the saved routes, the tickets and the cards. */
public class LocalDbAdapterTest extends AppTestSupport {

	/**
	 * Taken fresh from the DataContext singleton before each test; every write and read below goes
	 * through it.
	 */
	private LocalDbAdapter db;
	/**
	 * The geocode answer for an empty "city" search; route indexes it up to position 5, so the
	 * tests need at least six entries.
	 */
	private JSONArray cities;

	@Before
	public void openStore() throws Exception {
		db = DataContext.getInstance(app()).getDb();
		cities = new JSONArray(call(new GeocodeCommand("", "city", "en")));
	}

	/**
	 * Stations are added in the order of the positions given, and a position may repeat; tests
	 * pass -1 as the id when the store should number the route itself.
	 */
	private Route route(long id, int... places) throws Exception {
		Route route = new Route(id);
		for (int place : places) {
			route.addStation(new Station(cities.getJSONObject(place)));
		}
		return route;
	}

	/**
	 * Station texts in route order, so two routes can be compared even when their station ids
	 * differ.
	 */
	private static List<String> places(Route route) {
		return route.getStations().stream().map(Station::getText).collect(Collectors.toList());
	}

	@Test
	public void newRoutesTakeTheHighestIdPlusOneAndTheLastTenComeNewestFirst() throws Exception {
		Route first = route(-1, 0, 1);
		db.addRoute(first);
		// The store gives a new route the highest saved id plus one, so the first route in an
		// empty store gets 1.
		assertEquals(1, first.getId());
		// An explicit id is kept, so the next new route gets 5 + 1 = 6.
		db.addRoute(route(5, 2, 3));
		Route next = route(-1, 3, 0, 4);
		db.addRoute(next);
		assertEquals(6, next.getId());
		// These eight new routes get ids 7 to 14, which makes eleven routes in all.
		for (int i = 0; i < 8; i++) {
			db.addRoute(route(-1, i % 4, 5));
		}

		// The ten newest, highest id first, are 14 down to 7, then 6 and 5; route 1 drops out.
		ArrayList<Route> last = db.getLastRoutes();
		assertEquals(10, last.size());
		assertEquals(14, last.get(0).getId());
		assertEquals(6, last.get(8).getId());
		assertEquals(places(next), places(last.get(8)));
		assertEquals(5, last.get(9).getId());
	}

	@Test
	public void deletingAStationKeepsTheRestInOrderAndReSavingStoresTheNewOrder() throws Exception {
		Route route = route(-1, 0, 1, 2);
		Station budapest = route.getStations().get(0);
		// Appending the first station again puts it at positions 0 and 3, so saved reads [A, B, C,
		// A].
		route.addStation(budapest);
		db.addRoute(route);
		List<String> saved = places(route);

		// Deleting by station id takes every copy of that station out of the route, leaving [B,
		// C], while the station row itself stays readable.
		db.deleteStation(route.getId(), budapest.getId());
		Route left = db.getRoute(route.getId());
		assertEquals(saved.subList(1, 3), places(left));
		assertEquals(saved.get(0), db.getStation(budapest.getId()).getText());

		// Moving C to the front and appending A again gives [C, B, A]; saving a route with an
		// existing id replaces its stored order.
		left.getStations().add(0, left.getStations().remove(1));
		left.addStation(db.getStation(budapest.getId()));
		db.addRoute(left);
		assertEquals(Arrays.asList(saved.get(2), saved.get(1), saved.get(0)), places(db.getRoute(route.getId())));
		// The station read back from the store keeps its id when it is saved into the route again.
		assertEquals(budapest.getId(), db.getRoute(route.getId()).getStations().get(2).getId());

		db.deleteRoute(route.getId());
		// The list is empty only because this route was the only one saved in this test.
		assertEquals(0, db.getLastRoutes().size());
	}

	@Test
	public void ticketStatesByTransactionOrIdAndTheListsThatReadThem() throws Exception {
		String routeInfo = ModelParsingTest.routeInfo();
		Ticket[] t = new Ticket[4];
		for (int i = 0; i < t.length; i++) {
			t[i] = new Ticket(ModelParsingTest.purchase(routeInfo, null), routeInfo);
			db.addTicket(t[i]);
		}
		// Each setTicketState call names its ticket either by transaction id or by numeric id;
		// t[0] gets no state at all.
		db.setTicketState(t[1].getTransactionId(), "SIKER");
		db.setTicketState(t[2].getTransactionId(), "INPROGRESS");
		db.setTicketState(t[3].getId(), "INPROGRESS");

		// Newest first: t[3] and t[2] are in progress, whichever key set their state.
		assertEquals(Arrays.asList(t[3].getId(), t[2].getId()), ids(db.getTicketsInProgress()));
		// t[0] is left out of the last tickets, as it never got a state.
		assertEquals(Arrays.asList(t[3].getId(), t[2].getId(), t[1].getId()), ids(db.getLastTickets()));
		assertEquals("SIKER", db.getTicket(t[1].getTransactionId()).getState());
		assertNull(db.getTicket(t[0].getId()).getState());
		// An unknown key finds no ticket, and the result is null rather than an exception.
		assertNull(db.getTicket("unknown"));
	}

	private static List<Long> ids(List<Ticket> tickets) {
		return tickets.stream().map(Ticket::getId).collect(Collectors.toList());
	}

	/**
	 * Stores a card under a fixed customer and shop, so only the card name tells the two cards
	 * apart.
	 */
	private BankCard card(String name) {
		BankCard card = new BankCard();
		card.setCustomerName("Kiss Anna");
		card.setCardName(name);
		card.setShopId("SHOP-7");
		db.addBankCard(card);
		return card;
	}

	@Test
	public void onlyRegisteredCardsAreListed() {
		BankCard fresh = card("Visa"), known = card("Mastercard");
		// A newly added card starts unregistered and is not listed.
		assertEquals(0, db.getBankCards().length);

		db.setBankCardRegistered(known.getId(), true);
		assertEquals(1, db.getBankCards().length);
		assertEquals("Mastercard", db.getBankCards()[0].getCardName());
		// An unregistered card can still be read by its id.
		assertFalse(db.getBankCard(fresh.getId()).getIsRegistered());

		db.setBankCardRegistered(known.getId(), false);
		assertEquals(0, db.getBankCards().length);
	}
}
