/*
 * The constructor builds the whole JSON body: vehicle data, route options, the parsed route, the
 * user's session fields, the account and the date. execute sends that body and hands the raw
 * reply, or the failure reason, to the registered receiver without parsing it. Callers register a
 * receiver before execute, as the activities do.
 */
package tm.viking.hugo.commands;

import java.io.IOException;

import org.json.JSONObject;

import tm.viking.hugo.GlobalConstants;
import tm.viking.hugo.model.User;
import tm.viking.hugo.model.Vehicle;
import tm.viking.hugo.net.Command;
import tm.viking.hugo.net.HTTPRequest;
import tm.viking.hugo.net.ResponseListener;

public class BalancePaymentCommand extends Command<String> {
	private JSONObject	params;

	/**
	 * The body of StartPaymentCommand without a card, plus the account and the day (yyyy-MM-dd;
	 * a null date is left out and means today).
	 */
	public BalancePaymentCommand(Vehicle vehicle, String routeJSON, boolean ferries, boolean motorways, User user, long account, String date, String language) {
		// The language is formatted into the command's path template.
		mRequest = new HTTPRequest(GlobalConstants.SERVER_URL + String.format(GlobalConstants.COMMAND_BALANCE_PAYMENT, language));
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
			// Fixed class and routing method, the same for every vehicle.
			v.put("vehicleclass", "TRUCK");
			v.put("method", "FAST");
			params.put("vehicledata", v);
			// Booleans go as the strings "1" and "0".
			params.put("motorway", motorways ? "1" : "0");
			params.put("ferry", ferries ? "1" : "0");
			// Seconds, not milliseconds: for example, 90500 ms gives 90.
			params.put("time", System.currentTimeMillis() / 1000);
			// If routeJSON does not parse, the exception stops filling, and the user, account and
			// date fields are left out of the body.
			params.put("route", new JSONObject(routeJSON));

			params.put("username", user.getCustomerNumber());
			params.put("session_id", user.getSessionId());
			params.put("defaultBillingAddress", user.getDefaultBillingAddress());
			// The account id is sent as text.
			params.put("account_id", String.valueOf(account));
			params.put("date", date);
		} catch (Exception e) {
			// The error is only printed, and the command is still built with a partial body.
			e.printStackTrace();
		}
	}

	@Override
	public void execute() throws IOException {
		super.execute();
		// The body goes as the third argument even though the method is "GET".
		mRequest.request("GET", new ResponseListener() {

			@Override
			public void onResponseReceived(int responseCode, String content) {
				// The response code and raw text are passed on unchanged; receivers parse them.
				mCommandResult.onParsedResultReceived(content, responseCode);
			}

			@Override
			public void onResponseFailed(String reason) {
				mCommandResult.onParsedResultFailed(reason);
			}
		}, params.toString());
	}
}
