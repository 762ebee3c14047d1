/*
 * Fetches a single road-toll purchase: the JSON holds the session fields and the purchase's
 * transaction number, and the language goes into the URL. execute sends the JSON with a GET and
 * forwards the answer or failure to the registered receiver.
 */
package tm.viking.hugo.commands;

import java.io.IOException;

import org.json.JSONObject;

import tm.viking.hugo.GlobalConstants;
import tm.viking.hugo.model.User;
import tm.viking.hugo.net.Command;
import tm.viking.hugo.net.HTTPRequest;
import tm.viking.hugo.net.ResponseListener;

public class GetPurchaseCommand extends Command<String> {
	private JSONObject	params;

	public GetPurchaseCommand(User user, String roadTollId, String language) {
		mRequest = new HTTPRequest(GlobalConstants.SERVER_URL + String.format(GlobalConstants.COMMAND_GET_PURCHASE, language));
		params = new JSONObject();
		try {
			params.put("username", user.getCustomerNumber());
			params.put("session_id", user.getSessionId());
			// The id is sent as given, as a string; a null id leaves the key out, because
			// org.json's put removes a key given null.
			params.put("roadTollTrnNumber", roadTollId);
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
