/*
 * Sends HTTP requests with WebView cookies, a fixed desktop-browser User-Agent and short timeouts,
 * following redirects itself and retrying on failure. get and post open a connection through
 * sendRequest, then readBody accepts only a 200 response and decodes its body as UTF-8 through
 * StreamUtils.readAll. Callers see failures as exceptions that carry either the status line or the
 * underlying error.
 */
package app.update;

import android.util.Log;
import android.webkit.CookieManager;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;

public final class HttpClient {
    public static final String TAG = HttpClient.class.getSimpleName();
    public final String proxyUrl = null;

    /**
     * Any other status, including a redirect that sendRequest stopped following, disconnects and
     * throws "code message", for example "404 Not Found".
     */
    public final String readBody(HttpURLConnection connection) throws Exception {
        int responseCode = connection.getResponseCode();
        if (responseCode != 200) {
            connection.disconnect();
            throw new Exception(responseCode + " " + connection.getResponseMessage());
        }
        try (InputStream inputStream = connection.getInputStream()) {
            return new String(StreamUtils.readAll(inputStream), "UTF-8");
        }
    }

    public final String get(String url) throws Exception {
        HttpURLConnection connection = sendRequest("GET", url, null, null);
        return readBody(connection);
    }

    public final String post(String url, String body,
                             String contentType) throws Exception {
        HttpURLConnection connection = sendRequest("POST", url,
                body.getBytes("UTF-8"), contentType);
        return readBody(connection);
    }

    /**
     * Returns a connection whose response code has already been read. failures counts exceptions
     * across all hops, so three errors anywhere in a redirect chain end the call.
     */
    public final HttpURLConnection sendRequest(String method, String url,
                                               byte[] body, String contentType) throws Exception {
        String downloadUrl = url;
        String requestMethod = method;
        int failures = 0;
        int redirects = 0;
        for (; ; ) {
            try {
                Log.d(TAG, String.format("--> %s %s", requestMethod, url));
                HttpURLConnection client = (HttpURLConnection) new URL(downloadUrl).openConnection(buildProxy());
                // Redirects are followed below, each with the cookies of its own host
                client.setInstanceFollowRedirects(false);
                client.setConnectTimeout(5000);
                client.setReadTimeout(10000);
                client.setRequestMethod(requestMethod);
                // CookieManager is the WebView cookie store, so cookies set by web pages are sent
                // along with the request.
                client.setRequestProperty("Cookie",
                        CookieManager.getInstance().getCookie(downloadUrl));
                client.setRequestProperty("User-Agent",
                        "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 " +
                                "(KHTML, like Gecko) Chrome/58.0.3029.110 Safari/537.36");
                if (body != null) {
                    if (contentType != null) {
                        client.setRequestProperty("Content-Type", contentType);
                    }
                    client.setRequestProperty("Content-Length", Integer.toString(body.length));
                    client.setDoOutput(true);
                    try (OutputStream outputStream = client.getOutputStream()) {
                        outputStream.write(body);
                        outputStream.flush();
                    }
                }
                int responseCode = client.getResponseCode();
                // Any 3xx with a Location header is followed, and a relative Location such as "/b"
                // is resolved against the current connection's URL.
                if (responseCode / 100 == 3) {
                    downloadUrl = client.getHeaderField("Location");
                    // At most 20 in a row, as the platform's own following allows
                    if (downloadUrl != null && ++redirects <= 20) {
                        downloadUrl = new URL(client.getURL(), downloadUrl).toString();
                        client.disconnect();
                        // Each followed redirect is re-sent as GET.
                        requestMethod = "GET";
                        continue;
                    }
                }
                // Reached for responses that are not redirects and for a 3xx that is not followed,
                // because it has no Location or is past the limit; readBody then rejects the
                // latter.
                Log.d(TAG, proxyUrl == null
                        ? String.format("%d %s <-- %s", responseCode, client.getResponseMessage(), url)
                        : String.format("%d %s <- %s -- %s",
                        responseCode, client.getResponseMessage(), proxyUrl, url)
                );
                return client;
            } catch (Exception ex) {
                ex.printStackTrace();
                // Three tries, then the caller's failure path takes over
                if (++failures == 3) {
                    throw ex;
                }
            }
            // Reached only after a caught exception; the retry reuses the current hop's URL and
            // method.
            Thread.sleep(1000L);
        }
    }

    /**
     * A scheme starting with "sock", in any case, gives a SOCKS proxy, and anything else,
     * including a missing scheme, gives an HTTP proxy; both use the URI's host and port.
     */
    public final Proxy buildProxy() throws URISyntaxException {
        if (proxyUrl == null) return Proxy.NO_PROXY;
        URI uri = new URI(proxyUrl);
        String scheme = uri.getScheme();
        Proxy.Type pt = scheme != null && scheme.toLowerCase().startsWith("sock") ?
                Proxy.Type.SOCKS : Proxy.Type.HTTP;
        return new Proxy(pt, new InetSocketAddress(uri.getHost(), uri.getPort()));
    }
}
