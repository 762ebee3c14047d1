package tm.viking.hugo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.quatarex.hugo.R;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import tm.viking.hugo.model.Route;
import tm.viking.hugo.model.Station;
import tm.viking.hugo.model.Vehicle;

/** Job 8: the buying steps from the EULA to the payment choice; helpers shared by the payment tests. */
public class BuyFlowTest extends AppTestSupport {

	/**
	 * Station JSON in the form Station(JSONObject) reads; the keys are unquoted, which org.json's
	 * lenient parser accepts.
	 */
	static final String BUDAPEST = "{address:'Budapest, Hungary',type:city,lat:47.4979,long:19.0402,rlat:0.1,rlong:0.15,rlatsec:360,rlongsec:540}";
	static final String GYOR = "{address:'Győr, Hungary',type:city,lat:47.6875,long:17.6504,rlat:0.04,rlong:0.06,rlatsec:144,rlongsec:216}";

	@Test
	public void buyStepsFromEulaToPaymentChoice() throws Exception {
		MainActivity main = startMain();
		ListView cards = main.findViewById(R.id.main_list);
		// Row 1 of the main list starts buying; until the EULA is accepted, it opens the EULA
		// screen instead.
		clickItem(cards, 1);
		EULAActivity eula = next(main, EULAActivity.class);
		click(eula, R.id.eula_back);
		assertTrue(eula.isFinishing());
		// Going back leaves the eula preference at 0, so the next tap shows the EULA again.
		assertEquals(0, prefs().getLong("eula"));
		clickItem(cards, 1);
		eula = next(main, EULAActivity.class);
		click(eula, R.id.eula_accept);
		assertEquals(2, prefs().getLong("eula"));
		// With eula at 2, the same tap goes straight to vehicle choice; that screen is started and
		// discarded.
		clickItem(cards, 1);
		next(main, SelectVehicleActivity.class);

		// The vehicle is stored before the list is built, so the screen the EULA started after
		// acceptance shows it in row 0.
		adhocVehicle("OLD-111");
		SelectVehicleActivity select = next(eula, SelectVehicleActivity.class);
		ListView vehicles = select.findViewById(R.id.select_vehicle_list);
		View row = vehicles.getAdapter().getView(0, null, vehicles);
		assertEquals("OLD-111", ((TextView) row.findViewById(R.id.vehicle_title)).getText().toString());
		row.findViewById(R.id.delete_button).performClick();
		row.findViewById(R.id.delete_button_confirm).performClick();
		// One row is left after deleting the only stored vehicle, and tapping it opens the empty
		// vehicle form.
		assertEquals(1, vehicles.getAdapter().getCount());
		assertEquals(0, db().getAdhocVehicles().length);
		clickItem(vehicles, 0);

		VehicleActivity form = next(select, VehicleActivity.class);
		View formNext = form.findViewById(R.id.vehicle_next);
		assertFalse(formNext.isEnabled());
		EditText plate = form.findViewById(R.id.vehicle_license_plate);
		// Text with a disallowed character is rejected whole, not just that character, so the
		// field stays empty.
		type(plate, "AB#1");
		assertEquals("", plate.getText().toString());
		// type leaves the field, and that is when a plate that is too short raises the error
		// toast.
		type(plate, "12");
		assertEquals(form.getString(R.string.vehicle_license_plate_error), ShadowToast.getTextOfLatestToast());
		type(plate, "ABC-12");
		form.findViewById(R.id.vehicle_country_code_row).performClick();
		CountryCodeActivity countries = next(form, CountryCodeActivity.class);
		clickItem(countries.findViewById(R.id.country_code_list), 1);
		// The country screen finishes itself and receive hands its result back; item 1 shows as
		// Austria and is stored as code A.
		click(countries, R.id.vehicle_exit);
		receive(form, countries);
		assertEquals("Austria", ((EditText) form.findViewById(R.id.vehicle_country_code)).getText().toString());
		// Euro item 5 reads EURO V and is stored as 5; vehicle category item 0 is stored as J2.
		pick(form, R.id.vehicle_euro_category_row, 5);
		pick(form, R.id.vehicle_vehicle_category_row, 0);
		assertEquals("EURO V", ((EditText) form.findViewById(R.id.vehicle_euro_category)).getText().toString());
		type(form.findViewById(R.id.vehicle_width), "2.5");
		type(form.findViewById(R.id.vehicle_height), "3.2");
		// A weight of 2 t is under the 3.5 t minimum, so next stays disabled until 7.5 is typed.
		type(form.findViewById(R.id.vehicle_total_weight), "2");
		assertEquals("Total weight must be at least 3.5 t.", ShadowToast.getTextOfLatestToast());
		assertFalse(formNext.isEnabled());
		type(form.findViewById(R.id.vehicle_total_weight), "7.5");
		assertTrue(formNext.isEnabled());
		click(form, R.id.vehicle_next);
		Vehicle saved = db().getAdhocVehicles()[0];
		// All five values are joined into one string, so a mismatch shows every field at once.
		assertEquals("ABC-12 A J2 5 7.5", saved.getLicensePlateNumber() + " " + saved.getCountryCode() + " "
				+ saved.getVehicleCategory() + " " + saved.getEuroCategory() + " " + saved.getTotalWeight());

		DatePickerActivity date = next(form, DatePickerActivity.class);
		prefs().setString("date", "2000-01-01");
		click(date, R.id.datepicker_next);
		assertNull(prefs().getString("date"));
		// The route is stored before the route list starts, so it appears as row 1, after row 0,
		// which opens an empty route.
		savedRoute(BUDAPEST, GYOR);
		SelectRouteActivity routes = next(date, SelectRouteActivity.class);
		ListView routeList = routes.findViewById(R.id.select_route_list);
		row = routeList.getAdapter().getView(1, null, routeList);
		assertEquals("Győr, Hungary", ((TextView) row.findViewById(R.id.route_to)).getText().toString());
		row.findViewById(R.id.route_delete).performClick();
		row.findViewById(R.id.route_delete_confirm).performClick();
		assertEquals(1, routeList.getAdapter().getCount());
		assertTrue(db().getLastRoutes().isEmpty());
		clickItem(routeList, 0);

		RouteActivity route = next(routes, RouteActivity.class);
		addStation(route, "buda");
		click(route, R.id.route_next);
		assertEquals(route.getString(R.string.station_error), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		addStation(route, "gyor");
		addStation(route, "szeged");
		ListView stations = route.findViewById(R.id.route_list);
		// The rows are buda, gyor, szeged and the add-station row; deleting row 2 leaves three
		// rows and a stored route of two stations.
		row = stations.getAdapter().getView(2, null, stations);
		row.findViewById(R.id.station_delete).performClick();
		row.findViewById(R.id.station_delete_confirm).performClick();
		assertEquals(3, stations.getAdapter().getCount());
		click(route, R.id.route_next);
		assertEquals(2, db().getLastRoutes().get(0).getStations().size());

		RoutePlannerActivity planner = next(route, RoutePlannerActivity.class);
		// Each click toggles a stored preference: ferries turn on from off, and motorways turn off
		// from their default of on.
		click(planner, R.id.route_planner_allow_ferries);
		click(planner, R.id.route_planner_allow_motorways);
		assertTrue(prefs().getBoolean("allow_ferries"));
		assertFalse(prefs().getBoolean("allow_motorways", true));
		click(planner, R.id.route_planner_next);

		MapActivity map = next(planner, MapActivity.class);
		waitFor(() -> map.findViewById(R.id.map_next).isEnabled());
		click(map, R.id.map_next);
		ItiniaryActivity itinerary = next(map, ItiniaryActivity.class);
		JSONObject answer = new JSONObject(itinerary.getIntent().getStringExtra("itiniary"));
		assertEquals(0, answer.getLong("payed_mway_len"));
		// The map shows the length in kilometres with two decimals, so 123456 m gives 123.46; both
		// sides format with the same default locale.
		assertEquals(String.format("%.2f", answer.getLong("length") / 1000.0), text(map, R.id.map_distance));
		// Only the digits of the shown price are compared, so a shown 12 345 reads as 12345.
		assertEquals(answer.getInt("price"), Integer.parseInt(text(map, R.id.map_price).replaceAll("\\D", "")));
		assertEquals(2, ((ListView) itinerary.findViewById(R.id.itiner_list)).getAdapter().getCount());
		click(itinerary, R.id.itiner_next);
		OverviewActivity overview = next(itinerary, OverviewActivity.class);
		// The price carries on unchanged to the overview's row 1 and to the payment choice, with
		// HUF appended.
		String price = text(map, R.id.map_price) + " HUF";
		ListView rows = overview.findViewById(R.id.overview_list);
		assertEquals(price, ((TextView) rows.getAdapter().getView(1, null, rows).findViewById(R.id.overview_data)).getText().toString());
		click(overview, R.id.overview_next);
		BuyOptionsActivity buy = next(overview, BuyOptionsActivity.class);
		assertEquals(price, text(buy, R.id.buy_price_txt));
		// Under the UnpaidBilling set before each test, the balance option is hidden and the vpos
		// option shown.
		assertEquals(View.GONE, buy.findViewById(R.id.buy_balance).getVisibility());
		assertEquals(View.VISIBLE, buy.findViewById(R.id.buy_vpos).getVisibility());
	}

	@Test
	public void mapShowsTheServersRefusalAndKeepsNextDisabled() throws Exception {
		startMain();
		Vehicle vehicle = db().getVehicle(adhocVehicle("MAP-001"));
		vehicle.setVehicleCategory("J9");
		db().addVehicle(vehicle);
		MapActivity map = start(MapActivity.class, new Intent(app(), MapActivity.class)
				.putExtra("route", savedRoute(BUDAPEST, GYOR)).putExtra("vehicle", vehicle.getId()));
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertEquals("No toll rate for the vehicle category \"J9\".", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertFalse(map.findViewById(R.id.map_next).isEnabled());
	}

	@Test
	public void aRowTakingOverFromADeletedOneShowsNoConfirmIcon() throws Exception {
		startMain();
		adhocVehicle("DEL-001");
		adhocVehicle("DEL-002");
		savedRoute(BUDAPEST, GYOR);
		PaymentTest.registeredCard("First card");
		PaymentTest.registeredCard("Second card");
		deleteAndRebind(start(SelectVehicleActivity.class).findViewById(R.id.select_vehicle_list), 0, R.id.delete_button, R.id.delete_button_confirm);
		deleteAndRebind(start(SelectBankCardActivity.class).findViewById(R.id.bankcard_list), 0, R.id.delete_button, R.id.delete_button_confirm);
		RouteActivity route = start(RouteActivity.class, new Intent(app(), RouteActivity.class).putExtra("route", savedRoute(BUDAPEST, GYOR, BUDAPEST)));
		deleteAndRebind(route.findViewById(R.id.route_list), 0, R.id.station_delete, R.id.station_delete_confirm);
		deleteAndRebind(start(SelectRouteActivity.class).findViewById(R.id.select_route_list), 1, R.id.route_delete, R.id.route_delete_confirm);
	}

	/** Deletes the item at the position, as a user does, and binds the same row to the item that takes its place. */
	private static void deleteAndRebind(ListView list, int position, int delete, int confirm) {
		View row = list.getAdapter().getView(position, null, list);
		row.findViewById(delete).performClick();
		row.findViewById(confirm).performClick();
		// Passing the old row as convertView reuses it as a scrolling ListView does, so leftover
		// confirm state would show here.
		row = list.getAdapter().getView(position, row, list);
		assertEquals(View.GONE, row.findViewById(confirm).getVisibility());
	}

	/** Types into a field and leaves it, as a user moving to the next field does. */
	static void type(EditText field, String text) {
		// Focus is given and then cleared, so the checks that run when the field is left, such as
		// the toast ones, fire.
		field.requestFocus();
		field.setText(text);
		field.clearFocus();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Taps a picker row and chooses an item in the dialog it opens. */
	static void pick(Activity activity, int row, int item) {
		activity.findViewById(row).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(dialog).clickOnItem(item);
		dialog.dismiss();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Hands the finished child's result to the screen that started it. */
	static void receive(Activity parent, Activity child) {
		assertTrue(child.isFinishing());
		// The child's intent, result code and result data go to the parent as if the child had
		// returned.
		shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Closes a chain of screens as Android does: each one gets the result of the one it started. */
	static void passUp(List<Activity> chain) {
		// Walks from the last screen back to the first, and each must have set RESULT_OK; a chain
		// of three delivers 2 to 1, then 1 to 0.
		for (int i = chain.size() - 1; i > 0; i--) {
			assertEquals(Activity.RESULT_OK, shadowOf(chain.get(i)).getResultCode());
			receive(chain.get(i - 1), chain.get(i));
		}
		assertTrue(chain.get(0).isFinishing());
	}

	static void addStation(RouteActivity route, String search) {
		ListView list = route.findViewById(R.id.route_list);
		clickItem(list, list.getAdapter().getCount() - 1);
		SelectStationActivity find = next(route, SelectStationActivity.class);
		ListView found = find.findViewById(R.id.select_station_list);
		((EditText) find.findViewById(R.id.select_station_search)).setText(search);
		waitFor(() -> found.getAdapter().getCount() > 0);
		clickItem(found, 0);
		receive(route, find);
	}

	static long adhocVehicle(String plate) throws Exception {
		// The plate is spliced into single quotes, so it must not contain one.
		Vehicle vehicle = new Vehicle(new JSONObject("{licensePlateNumber:'" + plate
				+ "',country:H,category:J2,euroCode:'5',length:7,width:2.4,weight:7.5,height:3.2,axleWeight:5}"));
		db().addVehicle(vehicle);
		return vehicle.getId();
	}

	static long savedRoute(String... places) throws Exception {
		// The route starts unstored, with its stations in the order given; the returned id is
		// whatever the route holds after addRoute.
		Route route = new Route(-1);
		for (String place : places) {
			route.addStation(new Station(new JSONObject(place)));
		}
		db().addRoute(route);
		return route.getId();
	}

	/** Starts the map screen for a stored vehicle and route and goes on to the payment choice. */
	static BuyOptionsActivity toPaymentChoice(long vehicle, long route) {
		// These are the same steps as the full test from the map onward, without its checks; the
		// vehicle and route must already be stored.
		MapActivity map = start(MapActivity.class, new Intent(app(), MapActivity.class).putExtra("route", route).putExtra("vehicle", vehicle));
		waitFor(() -> map.findViewById(R.id.map_next).isEnabled());
		click(map, R.id.map_next);
		ItiniaryActivity itinerary = next(map, ItiniaryActivity.class);
		click(itinerary, R.id.itiner_next);
		OverviewActivity overview = next(itinerary, OverviewActivity.class);
		click(overview, R.id.overview_next);
		return next(overview, BuyOptionsActivity.class);
	}
}
