/*
 * Asks for one account's details. The constructor puts the language into the URL pattern and packs
 * the user's customer number, session id and the account into JSON. execute sends that JSON with a
 * GET and passes the answer and status code, or the failure reason, to the registered receiver.
 */
package tm.viking.hugo.commands;

import java.io.IOException;

import org.json.JSONObject;

import tm.viking.hugo.GlobalConstants;
import tm.viking.hugo.model.User;
import tm.viking.hugo.net.Command;
import tm.viking.hugo.net.HTTPRequest;
import tm.viking.hugo.net.ResponseListener;

public class GetAccountDetailsCommand extends Command<String> {
	private JSONObject	params;

	/**
	 * accountId is the stored account number, sent as a decimal string.
	 */
	public GetAccountDetailsCommand(User user, long accountId, String language) {
		mRequest = new HTTPRequest(GlobalConstants.SERVER_URL + String.format(GlobalConstants.COMMAND_GET_ACCOUNT_DETAILS, language));
		params = new JSONObject();
		try {
			params.put("username", user.getCustomerNumber());
			params.put("session_id", user.getSessionId());
			params.put("account_id", String.valueOf(accountId));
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
