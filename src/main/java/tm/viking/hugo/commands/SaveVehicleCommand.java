/*
 * Sends a vehicle's stored attributes to the server for saving. They are packed with the customer
 * number and session id into one flat JSON object that goes with a GET request to the
 * language-specific save URL. The reply text and status code, or a failure reason, are forwarded
 * unchanged to the command's result listener.
 */
package tm.viking.hugo.commands;

import java.io.IOException;

import org.json.JSONObject;

import tm.viking.hugo.model.User;
import tm.viking.hugo.model.Vehicle;
import tm.viking.hugo.GlobalConstants;
import tm.viking.hugo.net.Command;
import tm.viking.hugo.net.HTTPRequest;
import tm.viking.hugo.net.ResponseListener;

public class SaveVehicleCommand extends Command<String> {
	private JSONObject	params;

	public SaveVehicleCommand(User user, Vehicle vehicle, String language) {
		mRequest = new HTTPRequest(GlobalConstants.SERVER_URL + String.format(GlobalConstants.COMMAND_SAVE_VEHICLE, language));
		params = new JSONObject();
		try {
			params.put("username", user.getCustomerNumber());
			params.put("session_id", user.getSessionId());
			// Keys here differ from the payment request's: the registered id goes under vehicle_id
			// and the euro category under euroCode.
			params.put("vehicle_id", vehicle.getRegisteredId());
			params.put("category", vehicle.getVehicleCategory());
			params.put("euroCode", vehicle.getEuroCategory());
			params.put("length", vehicle.getLength());
			params.put("width", vehicle.getWidth());
			params.put("weight", vehicle.getTotalWeight());
			params.put("height", vehicle.getHeight());
			params.put("axleWeight", vehicle.getAxleWeight());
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
