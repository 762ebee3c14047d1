/*
 * Looks up places for a search text. The query, database and language go as request parameters to
 * the fixed geocode path, and execute runs a GET with no JSON argument, forwarding the answer or
 * failure to the result receiver.
 */
package tm.viking.hugo.commands;

import java.io.IOException;

import tm.viking.hugo.GlobalConstants;
import tm.viking.hugo.net.Command;
import tm.viking.hugo.net.HTTPRequest;
import tm.viking.hugo.net.ResponseListener;

public class GeocodeCommand extends Command<String> {
	public GeocodeCommand(String search, String db, String language) {
		// The pattern has no format specifiers, so String.format returns it unchanged.
		mRequest = new HTTPRequest(GlobalConstants.SERVER_URL + String.format("/roadtolls/geocode"));
		mRequest.addParam("search", search);
		mRequest.addParam("db", db);
		mRequest.addParam("language", language);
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
		});
	}
}
