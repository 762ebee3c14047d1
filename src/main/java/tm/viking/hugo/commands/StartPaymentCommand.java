/*
 * Assembles the payment request: a nested vehicledata object, the route, toll options and a
 * timestamp, plus login and card details when present. All of it is serialised to one JSON string
 * sent with a GET request. The server's raw reply and status code, or a failure reason, go
 * unchanged to the command's result listener.
 */
package tm.viking.hugo.commands;

import java.io.IOException;

import org.json.JSONObject;

import tm.viking.hugo.model.BankCard;
import tm.viking.hugo.model.User;
import tm.viking.hugo.model.Vehicle;
import tm.viking.hugo.GlobalConstants;
import tm.viking.hugo.net.Command;
import tm.viking.hugo.net.HTTPRequest;
import tm.viking.hugo.net.ResponseListener;

public class StartPaymentCommand extends Command<String> {
	private JSONObject	params;

	public StartPaymentCommand(Vehicle vehicle, String routeJSON, User user, BankCard card, String pinCode, boolean ferry, boolean motorways, String language) {
		mRequest = new HTTPRequest(GlobalConstants.SERVER_URL + String.format(GlobalConstants.COMMAND_PAYMENT, language));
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
			// Vehicle class and routing method are fixed values, not taken from the vehicle.
			v.put("vehicleclass", "TRUCK");
			v.put("method", "FAST");
			params.put("vehicledata", v);
			// Booleans are sent as the strings "1" or "0", not as JSON booleans.
			params.put("motorway", motorways ? "1" : "0");
			params.put("ferry", ferry ? "1" : "0");
			// Seconds since the epoch: integer division drops the milliseconds, so 5999 ms gives
			// 5.
			params.put("time", System.currentTimeMillis() / 1000);

			// The route string is parsed into a nested object. If it is not valid JSON, the
			// exception skips every key added below, including the user, card and twoPhaseVpos
			// entries.
			params.put("route", new JSONObject(routeJSON));

			if (user != null) {
				params.put("username", user.getCustomerNumber());
				params.put("session_id", user.getSessionId());
				params.put("defaultBillingAddress", user.getDefaultBillingAddress());
			}
			if (card != null) {
				JSONObject c = new JSONObject();
				c.put("shopId", card.getShopID());
				c.put("pin", pinCode);
				// Card and customer names are only sent for cards that are not yet registered.
				if (!card.getIsRegistered()) {
					c.put("cardName", card.getCardName());
					c.put("customerName", card.getCustomerName());
				}
				params.put("registeredcard", c);
			}

			params.put("twoPhaseVpos", 1);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void execute() throws IOException {
		super.execute();
		mRequest.request("GET", new ResponseListener() {

			@Override
			public void onResponseReceived(int responseCode, String content) {
				mCommandResult.onParsedResultReceived(content, responseCode);
			}

			@Override
			public void onResponseFailed(String reason) {
				mCommandResult.onParsedResultFailed(reason);
			}
		}, params.toString());
	}
}
