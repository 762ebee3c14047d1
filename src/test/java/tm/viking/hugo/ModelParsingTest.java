/*
 * Checks how Ticket and Vehicle read each answer form they meet and how both survive a round trip
 * through the local store. The static helpers chain real commands: geocode two cities, calculate a
 * route for a fixed ad-hoc vehicle, then start a card purchase with that route. Their results are
 * reused by the store tests. Tickets are read from the full purchase answer, with the inner ticket
 * as an object, an array or null, and from the bare inner ticket with or without its itinerary.
 * Vehicles are read from the nested account form and the flat form.
 */
package tm.viking.hugo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;

import tm.viking.hugo.commands.CalculateRouteCommand;
import tm.viking.hugo.commands.GeocodeCommand;
import tm.viking.hugo.commands.GetVehicleCommand;
import tm.viking.hugo.commands.LoginCommand;
import tm.viking.hugo.commands.StartPaymentCommand;
import tm.viking.hugo.db.LocalDbAdapter;
import tm.viking.hugo.model.BankCard;
import tm.viking.hugo.model.DataContext;
import tm.viking.hugo.model.Route;
import tm.viking.hugo.model.Station;
import tm.viking.hugo.model.Ticket;
import tm.viking.hugo.model.User;
import tm.viking.hugo.model.Vehicle;

/** Ticket and Vehicle read from each answer form the app meets, and back from the local store. */
public class ModelParsingTest extends AppTestSupport {

	/** An ad-hoc vehicle in the flat form the vehicle screen stores. */
	static Vehicle adhocVehicle() throws JSONException {
		// Its J2 category and its axle weight of 5 are checked again after a ticket is stored.
		return new Vehicle(new JSONObject("{licensePlateNumber:'ABC123',country:'H',category:'J2',euroCode:'5',"
				+ "length:7.5,width:2.4,weight:7.5,height:3.2,axleWeight:5}"));
	}

	/** The server's route answer (Budapest to Győr) for the places its search finds. */
	static String routeInfo() throws Exception {
		// The route is never stored; it takes the first geocode hit for each name, in order.
		Route route = new Route(-1);
		for (String place : new String[] { "Budapest", "Győr" }) {
			route.addStation(new Station(new JSONArray(call(new GeocodeCommand(place, "city", "en"))).getJSONObject(0)));
		}
		return call(new CalculateRouteCommand(adhocVehicle(), route, false, true, "en"));
	}

	/** An ad-hoc card purchase's answer: with no card or a new one it stays open on the payment page. */
	static JSONObject purchase(String routeInfo, BankCard card) throws Exception {
		return new JSONObject(call(new StartPaymentCommand(adhocVehicle(), routeInfo, null, card, "1234", false, true, "en")));
	}

	private static String day(Date date) {
		// Validity is compared by day only, formatted in the default time zone.
		return new SimpleDateFormat("yyyy-MM-dd").format(date);
	}

	@Test
	public void purchaseAnswerWithTheTicketAsObjectOrArray() throws Exception {
		String routeInfo = routeInfo();
		JSONObject answer = purchase(routeInfo, null), bare = answer.getJSONObject("roadTollTicket");

		// The ids and the payment URL come from the top level of the answer, the toll fields from
		// the nested roadTollTicket, and the price from routeInfo.
		Ticket ticket = new Ticket(answer, routeInfo);
		assertEquals(answer.getString("TrnId"), ticket.getTransactionId());
		assertEquals(answer.getString("nmfrPurchaseId"), ticket.getNmfrPurchaseId());
		assertEquals(answer.getString("OTPURL"), ticket.getOTPUrl());
		assertEquals(bare.getString("roadTollTrnNumber"), ticket.getRoadTollId());
		assertEquals(bare.getString("validityStart"), day(ticket.getValidityStart()));
		assertEquals(bare.getString("validityEnd"), day(ticket.getValidityEnd()));
		assertEquals("Budapest, Hungary", ticket.getRouteFrom());
		assertEquals("Győr, Hungary", ticket.getRouteTo());
		assertEquals(new JSONObject(routeInfo).getInt("price"), ticket.getTicketPrice());
		assertEquals("ABC123", ticket.getLicensePlateNumber());
		assertEquals("J2", ticket.getVehicle().getVehicleCategory());
		assertEquals(routeInfo, ticket.getRouteInfo());
		// A ticket built from an answer has no state until the store sets one.
		assertNull(ticket.getState());

		// Wrapping the inner ticket in a one-element array gives the same toll id and route ends.
		answer.put("roadTollTicket", new JSONArray().put(bare));
		assertEquals(bare.getString("roadTollTrnNumber"), new Ticket(answer, routeInfo).getRoadTollId());
		assertEquals("Győr, Hungary", new Ticket(answer, routeInfo).getRouteTo());

		// With a null inner ticket, the transaction id is still read, while the toll id and
		// vehicle stay null.
		answer.put("roadTollTicket", JSONObject.NULL);
		ticket = new Ticket(answer, routeInfo);
		assertEquals(answer.getString("TrnId"), ticket.getTransactionId());
		assertNull(ticket.getRoadTollId());
		assertNull(ticket.getVehicle());
	}

	@Test
	public void bareTicketWithItinerAsTextOrNull() throws Exception {
		String routeInfo = routeInfo();
		JSONObject bare = purchase(routeInfo, null).getJSONObject("roadTollTicket");

		// The bare form carries no transaction id, and its route info is rebuilt with the same
		// price and itiniaryStr as routeInfo.
		Ticket ticket = new Ticket(bare);
		assertNull(ticket.getTransactionId());
		assertEquals(bare.getString("roadTollTrnNumber"), ticket.getRoadTollId());
		assertEquals("Budapest, Hungary", ticket.getRouteFrom());
		assertEquals("Győr, Hungary", ticket.getRouteTo());
		JSONObject info = new JSONObject(ticket.getRouteInfo());
		assertEquals(new JSONObject(routeInfo).getInt("price"), info.getInt("price"));
		assertEquals(new JSONObject(routeInfo).getJSONArray("itiniaryStr").toString(), info.getJSONArray("itiniaryStr").toString());

		// With no itinerary the route ends are null and only the price remains; a price of 12345
		// gives {"price":12345}.
		bare.put("itiner", JSONObject.NULL).remove("itiniaryStr");
		ticket = new Ticket(bare);
		assertNull(ticket.getRouteFrom());
		assertNull(ticket.getRouteTo());
		assertEquals("{\"price\":" + info.getInt("price") + "}", ticket.getRouteInfo());
	}

	@Test
	public void vehicleFromTheNestedAndTheFlatFormAndTheLocalStore() throws Exception {
		// Signs in first, as the vehicle request needs the user it returns.
		User user = new User(new JSONObject(call(new LoginCommand("nagytrans", "Nagy2024", "en"))).getJSONObject("User"));
		JSONObject nested = new JSONObject(call(new GetVehicleCommand(user, "V3004", "en"))).getJSONObject("vehicle");
		Vehicle vehicle = new Vehicle(nested);
		assertEquals("V3004", vehicle.getRegisteredId());
		assertEquals("NTR-001", vehicle.getLicensePlateNumber());
		assertEquals("H", vehicle.getCountryCode());
		assertEquals("6", vehicle.getEuroCategory());
		assertEquals("J4", vehicle.getVehicleCategory());
		assertEquals(16.5, vehicle.getLength(), 0);
		assertEquals(2.55, vehicle.getWidth(), 0);
		assertEquals(40, vehicle.getTotalWeight(), 0);
		assertEquals(4, vehicle.getHeight(), 0);
		assertEquals(11.5, vehicle.getAxleWeight(), 0);

		LocalDbAdapter db = DataContext.getInstance(app()).getDb();
		// A vehicle with a registered id is stored as an account vehicle, so in a store with no
		// vehicles the counts are 1 and 0.
		db.addVehicle(vehicle);
		Vehicle back = db.getVehicle(vehicle.getId());
		assertEquals("V3004", back.getRegisteredId());
		assertEquals("NTR-001", back.getLicensePlateNumber());
		assertEquals("J4", back.getVehicleCategory());
		assertEquals("6", back.getEuroCategory());
		assertEquals(2.55, back.getWidth(), 0);
		assertEquals(1, db.getAccountVehicles().length);
		assertEquals(0, db.getAdhocVehicles().length);

		// In the flat form the registered id is read from the key shown here, vehicleCategory is
		// preferred over category, a missing euroCode reads as null and a missing length as 0.
		vehicle = new Vehicle(new JSONObject("{'':'V9',licensePlateNumber:'X-1',country:'A',category:'J2',vehicleCategory:'J3'}"));
		assertEquals("V9", vehicle.getRegisteredId());
		assertEquals("J3", vehicle.getVehicleCategory());
		assertNull(vehicle.getEuroCategory());
		assertEquals(0, vehicle.getLength(), 0);
	}

	@Test
	public void ticketSurvivesTheLocalStore() throws Exception {
		LocalDbAdapter db = DataContext.getInstance(app()).getDb();
		// The route info is stored exactly as given, here "{}".
		Ticket ticket = new Ticket(purchase(routeInfo(), null), "{}");
		ticket.setBankCardId(7);
		db.addTicket(ticket);
		// State is set by numeric id here and read back by the same id.
		db.setTicketState(ticket.getId(), "SIKER");

		Ticket stored = db.getTicket(ticket.getId());
		assertEquals(ticket.getTransactionId(), stored.getTransactionId());
		assertEquals(ticket.getNmfrPurchaseId(), stored.getNmfrPurchaseId());
		assertEquals(ticket.getRoadTollId(), stored.getRoadTollId());
		assertEquals(ticket.getValidityEnd(), stored.getValidityEnd());
		assertEquals("Győr, Hungary", stored.getRouteTo());
		assertEquals(ticket.getTicketPrice(), stored.getTicketPrice());
		assertEquals("SIKER", stored.getState());
		assertEquals("{}", stored.getRouteInfo());
		assertEquals(7, stored.getBankCardId());
		// The ticket's ad-hoc vehicle is stored with it, down to its axle weight of 5.
		assertEquals("ABC123", stored.getVehicle().getLicensePlateNumber());
		assertEquals(5, stored.getVehicle().getAxleWeight(), 0);
	}
}
