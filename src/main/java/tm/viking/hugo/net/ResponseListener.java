package tm.viking.hugo.net;

/**
 * Listener to receive response back from its network request
 */
public interface ResponseListener {

    public void onResponseReceived(int responseCode, String response);

    public void onResponseFailed(String error);

}
