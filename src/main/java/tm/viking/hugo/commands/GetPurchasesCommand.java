/*
 * Lists an account's purchases between two dates. The constructor packs the session fields, the
 * account as a decimal string, the two dates and the optional x value into JSON. execute sends it
 * with a GET, forwarding the answer and status or the failure reason to the registered receiver.
 */
package tm.viking.hugo.commands;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;

import tm.viking.hugo.GlobalConstants;
import tm.viking.hugo.model.User;
import tm.viking.hugo.net.Command;
import tm.viking.hugo.net.HTTPRequest;
import tm.viking.hugo.net.ResponseListener;

public class GetPurchasesCommand extends Command<String> {
	private JSONObject	params;

	/**
	 * Dates are sent as yyyy-MM-dd; a null x is left out.
	 */
	public GetPurchasesCommand(User user, long account, Date from, Date to, String x, String language) {
		mRequest = new HTTPRequest(GlobalConstants.SERVER_URL + String.format(GlobalConstants.COMMAND_GET_PURCHASES, language));
		params = new JSONObject();
		try {
			params.put("username", user.getCustomerNumber());
			params.put("session_id", user.getSessionId());
			// The formatter uses the device's default time zone, so the day sent is each Date's
			// local calendar day.
			SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
			params.put("account_id", String.valueOf(account));
			params.put("from", format.format(from));
			params.put("to", format.format(to));
			if (x != null) {
				params.put("x", x);
			}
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
