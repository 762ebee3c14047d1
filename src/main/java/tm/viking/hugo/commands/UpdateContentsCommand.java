/*
 * Asks the server for updated content. The URL template is filled with the content name and the
 * changed date, a GET request with no body is sent, and the raw reply text and status code, or a
 * failure reason, are forwarded to the command's result listener.
 */
package tm.viking.hugo.commands;

import java.io.IOException;

import tm.viking.hugo.GlobalConstants;
import tm.viking.hugo.net.Command;
import tm.viking.hugo.net.HTTPRequest;
import tm.viking.hugo.net.ResponseListener;

public class UpdateContentsCommand extends Command<String> {
	public UpdateContentsCommand(String contentName, long changedDate) {
		mRequest = new HTTPRequest(GlobalConstants.SERVER_URL + String.format(GlobalConstants.COMMAND_UPDATE_CONTENT, contentName, changedDate));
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
