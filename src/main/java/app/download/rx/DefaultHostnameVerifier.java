/*
 * Hostname check that passes each call to the platform's default HTTPS hostname verifier, looked
 * up anew on every verification, through one shared instance.
 */
package app.download.rx;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

public final class DefaultHostnameVerifier implements HostnameVerifier {

    public static final DefaultHostnameVerifier instance = new DefaultHostnameVerifier();

    @Override
    public final boolean verify(String hostname, SSLSession session) {
        return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
    }
}
