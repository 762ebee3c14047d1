/*
 * Receives a command's parsed result and response code, or a failure reason.
 */
package tm.viking.hugo.net;

public interface CommandResult<T> {

	public void onParsedResultReceived(T result, int responseCode);

	public void onParsedResultFailed(String reason);

}
