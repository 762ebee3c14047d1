/*
 * Wraps the platform's default X509 trust manager, built from a given keystore, and forwards
 * client checks and accepted issuers to it unchanged. For server checks it first reorders a
 * multi-certificate chain in place, so that each certificate is followed by its issuer. It then
 * hands the reordered array to the wrapped manager.
 */
package tm.viking.hugo.net;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Date;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class EasyX509TrustManager   implements X509TrustManager  {

    private X509TrustManager standardTrustManager = null;

 
    /**
     * Constructor for EasyX509TrustManager.
     * 
     */
    public EasyX509TrustManager(KeyStore keystore) throws NoSuchAlgorithmException, KeyStoreException {
        super();
        // A null keystore makes the factory fall back to the platform's default trust store; only
        // the first manager returned is kept.
        TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        factory.init(keystore);
        TrustManager[] trustmanagers = factory.getTrustManagers();
        if (trustmanagers.length == 0) {
            throw new NoSuchAlgorithmException("no trust manager found");
        }
        this.standardTrustManager = (X509TrustManager)trustmanagers[0];
    }

    /**
     * @see javax.net.ssl.X509TrustManager#checkClientTrusted(X509Certificate[],String authType)
     */
    public void checkClientTrusted(X509Certificate[] certificates,String authType) throws CertificateException {
        standardTrustManager.checkClientTrusted(certificates,authType);
    }

    /**
     * @see javax.net.ssl.X509TrustManager#checkServerTrusted(X509Certificate[],String authType)
     */
    public void checkServerTrusted(X509Certificate[] cert,String authType) throws CertificateException {
        int chainlen = cert.length;
        if( chainlen > 1 ){
        	// order the chain so that each certificate is followed by its issuer
        	int i;
        	// Example: with [leaf, root, intermediate], at i=0 the leaf's issuer is found at j=2
        	// and swapped into slot 1, giving [leaf, intermediate, root]. At i=1 the root already
        	// sits at i+1. At i=2 no later certificate remains, so the loop stops.
        	for (i=0; i<cert.length; i++ ){
        		int j;
        		boolean h = false;
        		for (j=i+1;j<cert.length;j++ ){
        			if( cert[i].getIssuerDN().equals(cert[j].getSubjectDN())){
        				h=true;
        				if( j!= i+1 ){
                			X509Certificate h2 = cert[j];
                			cert[j] = cert[i+1];
                			cert[i+1]= h2;
        				}
                		break;
        			}
        		}
    			// Ordering stops at the first certificate whose issuer is not among the later
    			// ones; those later certificates keep their positions.
    			if( h==false ) break;
        	}
        	chainlen = i+1;
        	X509Certificate last = cert[chainlen-1];
            Date expiry = new Date();
            boolean selfsigned =  last.getSubjectDN().equals(last.getIssuerDN());;
            if (selfsigned ) {
            	boolean wait = expiry.after(last.getNotAfter());
            }
        }

        // The caller's own array was reordered, so the wrapped manager checks that sorted array.
        standardTrustManager.checkServerTrusted(cert,authType);
    }

    /**
     * @see javax.net.ssl.X509TrustManager#getAcceptedIssuers()
     */
    public X509Certificate[] getAcceptedIssuers() {
        return this.standardTrustManager.getAcceptedIssuers();
    }

}
