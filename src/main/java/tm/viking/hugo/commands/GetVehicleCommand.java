/*
 * Requests one vehicle's details. The URL carries only the language, while the customer number,
 * session id and vehicle id travel as a JSON string passed to the request along with the GET
 * method. The reply text and status code go straight to the command's result listener unparsed.
 */
package tm.viking.hugo.commands;

import java.io.IOException;

import org.json.JSONObject;

import tm.viking.hugo.model.User;
import tm.viking.hugo.GlobalConstants;
import tm.viking.hugo.net.Command;
import tm.viking.hugo.net.HTTPRequest;
import tm.viking.hugo.net.ResponseListener;

public class GetVehicleCommand extends Command<String> {
	private JSONObject					params;

	public GetVehicleCommand(User user, String vehicleID, String language) {
		mRequest = new HTTPRequest(GlobalConstants.SERVER_URL + String.format(GlobalConstants.COMMAND_GET_VEHICLE, language));
		params = new JSONObject();
		// If any put throws, the stack trace is printed and params keeps only the keys added
		// before it.
		try {
			params.put("username", user.getCustomerNumber());
			params.put("session_id", user.getSessionId());
			params.put("vehicle_id", vehicleID);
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
