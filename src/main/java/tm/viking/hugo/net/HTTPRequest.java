/*
 * Performs one blocking HTTP call with HttpURLConnection. Parameters collected by addParam are
 * appended to the URL, any body is sent as UTF-8, and the full response text goes to a
 * ResponseListener. Failures while connecting or reading are thrown to the caller, but a failed
 * body write goes to onResponseFailed. setBasicAuthentication installs credentials for the whole
 * process, not per request.
 */
package tm.viking.hugo.net;

import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.PasswordAuthentication;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import javax.net.ssl.SSLContext;

public class HTTPRequest {

	public static final int HTTP_CONNECTION_TIMEOUT    = 30000;
	public static final int HTTP_READ_TIMEOUT          = 30000;
	public static final int HTTP_READ_TIMEOUT_FILEUPLOAD = 60000;

    private String mUrl;
    /**
     * HashMap keeps no insertion order, so query parameters may appear in any order.
     */
    private HashMap<String, String> mRequestParams = new HashMap<String, String>();

    public void addParam( String key, String value ) {
        // Null values are dropped rather than sent empty; a repeated key replaces the earlier
        // value.
        if (value != null) mRequestParams.put(key, value);
    }

    private HTTPRequest() {
            disableConnectionReuseIfNecessary();
    }

    public HTTPRequest( String url ) {
            this();
            mUrl = url;
    }

    public static void setBasicAuthentication( final String username, final String password ) {
        // Replaces the JVM-wide default Authenticator, so these credentials answer challenges for
        // every connection in the process.
        Authenticator.setDefault(new Authenticator() {
            protected PasswordAuthentication getPasswordAuthentication() {
                return new PasswordAuthentication(username, password.toCharArray());
            }
        });
    }


    public HTTPRequest( String url, SSLContext sslContext ) {
            this( url );
    }

    public void request( String method, ResponseListener listener ) throws IOException {
            request( method, listener, null );
    }

    public void request( String method, ResponseListener listener, String body ) throws IOException {
        request(method, listener, body, false);
    }

    public void request( String method, ResponseListener listener, String body, boolean forceStringPost ) throws IOException {

            String result = "";
            Uri.Builder uri = Uri.parse(mUrl).buildUpon();
    		if( mRequestParams!= null ) {
                for (Map.Entry<String,String> p : mRequestParams.entrySet()) {
                    uri.appendQueryParameter(p.getKey(), p.getValue());
                }
            }
            URL myurl = new URL( uri.toString() );


            // Case-sensitive match, so a lower-case post skips this branch, though with a body it
            // is still switched to POST below.
            if( method.contentEquals( "POST" ) ) {
                // without an explicit body the query parameters are posted instead
                if( body==null ) {
                    body = myurl.getQuery();
                }
                // Rebuilt from protocol, host, port and path only, so every POST loses its query
                // string; e.g. params a=1 are sent as body a=1 to the bare path.
                String url = myurl.getProtocol() + "://" + myurl.getHost() + (myurl.getPort()==-1?"":":"+myurl.getPort())+ myurl.getPath();
                myurl = new URL(url);
            } else if( body!=null ){
            	// Any other method carrying a body, such as PUT, is sent as POST.
            	method = "POST";
            }

            HttpURLConnection conn = (HttpURLConnection) myurl.openConnection();
            // Set connection parameters.
            conn.setRequestMethod( method );
            conn.setConnectTimeout( HTTP_CONNECTION_TIMEOUT );
            conn.setReadTimeout( HTTP_READ_TIMEOUT );
            conn.setRequestProperty( "Accept", "*/*" );
            if (method.equalsIgnoreCase("POST")) {
            	conn.setDoOutput(true);
            }

            boolean error = false;
            if (body != null) { // send post
            	// Content-length counts UTF-8 bytes, not characters, so a two-byte character adds
            	// 2.
            	byte[] bodyData = body.getBytes("UTF-8");
            	conn.setRequestProperty( "Content-Type", "application/binary" );
            	conn.setRequestProperty( "Content-length", String.valueOf( bodyData.length ) );
                OutputStream bodyOutputStream = null;
                try{
                	bodyOutputStream = conn.getOutputStream();
                	bodyOutputStream.write(bodyData);
                	bodyOutputStream.flush();
                } catch (Exception e) {
                    // A failed write skips the response entirely and reports only the generic
                    // reason error.
                    error = true;
                } 

            }	

            if (!error) {
                InputStream stream = null;
                // Codes of 400 and above are read from the error stream, which may be null,
                // leaving result empty.
                if( conn.getResponseCode() >= 400 ){
                     //error
                     stream = conn.getErrorStream();
                } else {
                    stream = conn.getInputStream();
                }

                if (stream != null) result = readStream(stream);
                int responseCode = conn.getResponseCode();
                conn.disconnect();
                listener.onResponseReceived(responseCode, result);

            } else {
                	listener.onResponseFailed("error");
            }
    }

    private static final int BLOCK_SIZE=8192;

	/**
	 * Collects the stream into 8192-byte blocks until read returns -1 and trims any partial block.
	 * It then joins all blocks and decodes once, so a UTF-8 character split across blocks still
	 * decodes; e.g. 10000 bytes read as 8192 plus 1808 give totalLen 10000.
	 */
	private String readStream(InputStream stream  ) throws IOException {
		final Vector<byte[]> blocks = new Vector<byte[]>();
		int read;
		int totalLen = 0;
		do {
			byte[] block = new byte[BLOCK_SIZE];
			read = stream.read(block,0,BLOCK_SIZE);
			if( read > 0 ) {
				if( read == BLOCK_SIZE ) {
					blocks.add(block);
				} else {
					//reallocate block
					byte[] sblock = new byte[read];
					System.arraycopy(block,0,sblock,0,read);
					blocks.add(sblock);
				}
				totalLen += read;
			}
		} while( read > -1  );

		byte[] allContent = new byte[totalLen];
		int position = 0;

		while((blocks.size() > 0)){
			byte[] part = blocks.elementAt(0);
			System.arraycopy(part,0,allContent,position,part.length);
			position+=part.length;
			blocks.remove(0);
		}

		//allContent is now read
		return new String(allContent,"UTF-8");
	}

	private void disableConnectionReuseIfNecessary() {
    }

}
