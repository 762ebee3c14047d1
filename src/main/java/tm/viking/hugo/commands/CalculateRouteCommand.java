/*
 * The constructor builds a JSON body from the vehicle, the ferry and motorway options, and the
 * route's stations. execute sends it to the route calculation URL and passes the raw reply, or the
 * failure reason, to the registered receiver. No result is parsed here.
 */
package tm.viking.hugo.commands;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONObject;

import tm.viking.hugo.GlobalConstants;
import tm.viking.hugo.model.Route;
import tm.viking.hugo.model.Station;
import tm.viking.hugo.model.Vehicle;
import tm.viking.hugo.net.Command;
import tm.viking.hugo.net.HTTPRequest;
import tm.viking.hugo.net.ResponseListener;

public class CalculateRouteCommand extends Command<String> {
	private JSONObject	params;

	/**
	 * The vehicle goes as StartPaymentCommand sends it; the stations follow in route order.
	 */
	public CalculateRouteCommand(Vehicle vehicle, Route route, boolean ferries, boolean motorways, String language) {
		// The language goes into the query string as given, with no encoding.
		mRequest = new HTTPRequest(GlobalConstants.SERVER_URL + GlobalConstants.COMMAND_CALCULATE_ROUTE + "?language=" + language);
		params = new JSONObject();
		try {
			JSONObject v = new JSONObject();
			v.put("numberplate", vehicle.getLicensePlateNumber());
			v.put("country", vehicle.getCountryCode());
			v.put("vehicle", vehicle.getVehicleCategory());
			v.put("eurocat", vehicle.getEuroCategory());

			v.put("width", vehicle.getWidth());
			v.put("height", vehicle.getHeight());
			v.put("length", vehicle.getLength());
			v.put("weight", vehicle.getTotalWeight());
			v.put("weight_axle", vehicle.getAxleWeight());
			v.put("vehicleclass", "TRUCK");
			v.put("method", "FAST");
			params.put("vehicledata", v);
			// The options go as "1" or "0" strings.
			params.put("motorway", motorways ? "1" : "0");
			params.put("ferry", ferries ? "1" : "0");

			// The array keeps the order getStations returns, so two stations give two objects,
			// start first.
			JSONArray stations = new JSONArray();
			for (Station station : route.getStations()) {
				JSONObject s = new JSONObject();
				s.put("lat", station.getLatitude());
				s.put("long", station.getLongitude());
				// Alongside lat and long, each station also carries its rlat, rlong, rlatsec and
				// rlongsec values.
				s.put("rlat", station.getRLat());
				s.put("rlong", station.getRLong());
				s.put("rlatsec", station.getRLatSec());
				s.put("rlongsec", station.getRLongSec());
				stations.put(s);
			}
			params.put("stations", stations);
		} catch (Exception e) {
			// The error is only printed; stations after a failing put, and the "stations" key
			// itself, are then missing from the body.
			e.printStackTrace();
		}
	}

	@Override
	public void execute() throws IOException {
		super.execute();
		// The body string is sent with the "GET" method.
		mRequest.request("GET", new ResponseListener() {

			@Override
			public void onResponseReceived(int responseCode, String content) {
				// Passes the raw response text on with its code.
				mCommandResult.onParsedResultReceived(content, responseCode);
			}

			@Override
			public void onResponseFailed(String reason) {
				mCommandResult.onParsedResultFailed(reason);
			}
		}, params.toString());
	}
}
