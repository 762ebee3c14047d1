/*
 * Fetches a two-phase top-up transaction by its id. Unlike the account commands it sends no
 * username or session id, only the id in JSON, with the language in the URL; execute forwards the
 * GET's answer or failure to the registered receiver.
 */
package tm.viking.hugo.commands;

import java.io.IOException;

import org.json.JSONObject;

import tm.viking.hugo.GlobalConstants;
import tm.viking.hugo.net.Command;
import tm.viking.hugo.net.HTTPRequest;
import tm.viking.hugo.net.ResponseListener;

public class GetTopupCommand extends Command<String> {
	private JSONObject	params;

	public GetTopupCommand(String transactionId, String language) {
		mRequest = new HTTPRequest(GlobalConstants.SERVER_URL + String.format(GlobalConstants.COMMAND_GET_TWO_PHASE_TOPUP_TRANSACTION, language));
		params = new JSONObject();
		try {
			// A null id leaves the key out, because org.json's put removes a key given null.
			params.put("id", transactionId);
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
