package tm.viking.hugo.net;

import java.io.IOException;

/**
 * Base for an operation against a server whose parsed response is delivered
 * to a registered {@link CommandResult}.
 *
 * @param <T> The representation of the server response after parsing
 */
public abstract class Command<T> {

	protected HTTPRequest mRequest;

	protected CommandResult<T> mCommandResult;

	public void registerCommandResultReceiver(CommandResult<T> commandResultReceiver) {

		mCommandResult = commandResultReceiver;
	}

	public void execute() throws IOException {

	}

}
