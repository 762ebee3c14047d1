package tm.viking.hugo.net;

public interface CommandResult<T> {

	public void onParsedResultReceived(T result, int loaderId);

	public void onParsedResultFailed(String resultStr);

}
