package app.download.rx;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

public final class TrustAllHostnameVerifier implements HostnameVerifier {

    public static final TrustAllHostnameVerifier instance = new TrustAllHostnameVerifier();

    @Override
    public final boolean verify(String hostname, SSLSession session) {
        // Delegates to the platform default verifier, so the hostname is checked, not accepted
        // unconditionally.
        return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
    }
}
