/*
 * Builds a GET request whose URL is the server base plus the values template filled with pre_id
 * and language, and sends it with no body.
 */
package tm.viking.hugo.commands;

import java.io.IOException;

import tm.viking.hugo.GlobalConstants;
import tm.viking.hugo.net.Command;
import tm.viking.hugo.net.HTTPRequest;
import tm.viking.hugo.net.ResponseListener;

public class GetValuesCommand extends Command<String> {
	public GetValuesCommand(long pre_id, String language) {
		mRequest = new HTTPRequest(GlobalConstants.SERVER_URL + String.format(GlobalConstants.COMMAND_GET_VALUES, pre_id, language));
	}

	@Override
	public void execute() throws IOException {
		super.execute();
		mRequest.request("GET", new ResponseListener() {

			@Override
			public void onResponseReceived(int responseCode, String content) {
				// Arguments go content first, then status code, the reverse of the listener's
				// order.
				mCommandResult.onParsedResultReceived(content, responseCode);
			}

			@Override
			public void onResponseFailed(String reason) {
				mCommandResult.onParsedResultFailed(reason);
			}
		});
	}
}
