/*
 * Fetches one content article by its id, which is formatted into the URL pattern; no JSON is sent,
 * and execute hands the GET's answer or failure reason to the registered receiver.
 */
package tm.viking.hugo.commands;

import java.io.IOException;

import tm.viking.hugo.GlobalConstants;
import tm.viking.hugo.net.Command;
import tm.viking.hugo.net.HTTPRequest;
import tm.viking.hugo.net.ResponseListener;

public class GetArticleCommand extends Command<String> {
	public GetArticleCommand(long id) {
		// Here the pattern takes the numeric id, not a language.
		mRequest = new HTTPRequest(GlobalConstants.SERVER_URL + String.format(GlobalConstants.COMMAND_GET_ARTICLE, id));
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
