package app.download.rx;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

public final class AcceptAllHostnameVerifier implements HostnameVerifier {

    public static final AcceptAllHostnameVerifier instance = new AcceptAllHostnameVerifier();

    @Override
    public final boolean verify(String s, SSLSession sslSession) {
        // Delegates to the platform default verifier, so the hostname is checked, not accepted
        // unconditionally.
        return HttpsURLConnection.getDefaultHostnameVerifier().verify(s, sslSession);
    }
}
