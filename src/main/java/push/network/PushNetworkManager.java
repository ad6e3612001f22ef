/*
 * Sends form-encoded POST requests over HTTP or HTTPS and returns the response body as a string.
 * post and postWithSocketFactory build the body from a parameter map, configure the connection,
 * write the body, then call readResponse, which reads through openResponseStream; that method
 * follows redirects by hand and turns an error response into a readable stream. For HTTPS, a
 * stored flag can make either post method call installTrustManager, which replaces the
 * process-wide default SSLSocketFactory before the connection is opened, and a stored
 * comma-separated host list can install a per-connection hostname verifier. createSslSocketFactory
 * builds a factory from one bundled certificate, for use with postWithSocketFactory. The timeout
 * field is shared by both post methods.
 */
package push.network;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;


import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.util.Iterator;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.json.JSONException;
import org.json.JSONObject;

import app.push.util.PushUtils;

import ssl.SslSettings;

import app.push.common.DebugLog;

public class PushNetworkManager {

    /**
     * Passed as the log tag in some of the DebugLog calls below.
     */
    public static final String TAG = "c";
    /**
     * Milliseconds used as the connect timeout; the read timeout is set one lower, so the default
     * gives 10000 and 9999. A value of 0 would make the read timeout -1, which setReadTimeout
     * rejects with IllegalArgumentException, so keep it at 1 or more.
     */
    public int timeout = 10000;

    /**
     * <pre>
     * Load resource certificate as SSLSocketFactory.
     *
     * Using example:
     * SSLSocketFactory socketFactory = createSslSocketFactory(context, R.raw.myca);
     * ...
     * sayhelloCon.setSSLSocketFactory(socketFactory);
     * Don't forget to place the certificate file into res/raw folder
     * ...
     * </pre>
     *
     * @param context Context
     * @param caFileRawId raw resource id of the certificate file (like: R.raw.certname)
     * @return SSLSocketFactory, or null if the certificate could not be loaded
     */
    public static SSLSocketFactory createSslSocketFactory(Context context, int caFileRawId) {
        // Stays null when any step throws, because the outer catch only prints the trace; callers
        // must check for null before using the result.
        SSLSocketFactory factory = null;
        try {
            CertificateFactory cf = CertificateFactory.getInstance("X.509");

            Certificate ca = null;
            // Opened from the app's raw resources and closed in the finally below whether or not
            // parsing succeeds.
            InputStream caInput = context.getResources().openRawResource(caFileRawId);
            try {
                ca = cf.generateCertificate(caInput);
                System.out.println("ca=" + ((X509Certificate) ca).getSubjectDN());
            } catch (CertificateException e) {
                // A resource that is not a parseable X.509 certificate is only logged here,
                // leaving ca null so the method returns null a few lines down.
                e.printStackTrace();
            } finally {
                caInput.close();
            }

            String keyStoreType = KeyStore.getDefaultType();
            KeyStore keyStore = KeyStore.getInstance(keyStoreType);
            // Loading with a null stream creates an empty key store, so the single entry added
            // below is its whole content.
            keyStore.load(null, null);
            if (ca == null) {
                return null;
            }

            // The trust managers built from this store use this one certificate as their only
            // trust anchor, so servers must present a chain that leads to it.
            keyStore.setCertificateEntry("ca", ca);

            String algorithm = TrustManagerFactory.getDefaultAlgorithm();
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(algorithm);
            tmf.init(keyStore);

            SSLContext sslContext = SSLContext.getInstance("TLS");
            // Null key managers and a null SecureRandom make SSLContext use its defaults for
            // those, so only the trust side is customised.
            sslContext.init(null, tmf.getTrustManagers(), null);

            factory = sslContext.getSocketFactory();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return factory;
    }

    /**
     * Each pass reads from the current connection; a redirect status replaces con with a new
     * connection to the Location target and loops again, and the stream from the first
     * non-redirect response is returned. Automatic redirects are switched off so that this loop
     * sees every 3xx itself.
     */
    public final InputStream openResponseStream(URLConnection con, String method) throws IOException {
        InputStream in = null;
        int redir;
        int response = -1;
        int redircount = 0;
        do {
            boolean codeError = false;
            // Set on every pass because each followed redirect yields a fresh connection with
            // default settings.
            if (con instanceof HttpURLConnection) {
                ((HttpURLConnection) con).setInstanceFollowRedirects(false);
            }
            try {
                in = con.getInputStream();
            } catch (Exception e) {
                // getInputStream throws for HTTP error statuses such as 404 or 500, which routes
                // them to the error-body branch below instead of failing the whole call.
                codeError = true;
            }

            if (codeError) {
                // Error body lines are joined without separators, because readLine strips line
                // terminators.
                StringBuffer buff = new StringBuffer();
                HttpURLConnection httpURLConnection = (HttpURLConnection) con;
                int status_code = httpURLConnection.getResponseCode();
                String status_msg = httpURLConnection.getResponseMessage();
                InputStream errorStream;
                try {
                    errorStream = ((HttpURLConnection) con).getErrorStream();
                    // When the server sends an error body it becomes the returned stream, so
                    // callers read it like a normal response; with no error body an empty stream
                    // is returned and readResponse then yields an empty string.
                    if (errorStream != null) {
                        String line;
                        BufferedReader rd = new BufferedReader(new InputStreamReader(errorStream));

                        while ((line = rd.readLine()) != null) {
                            buff.append(line);
                        }
                        rd.close();
                        in = new ByteArrayInputStream(buff.toString().getBytes());
                    } else {
                        in = new ByteArrayInputStream(buff.toString().getBytes());
                    }
                } catch (NullPointerException e) {
                }
                // Logged once for each failing pass, after the error body has been captured.
                DebugLog.debug("status code : " + status_code);
                DebugLog.debug("message  : " + status_msg);
                DebugLog.debug("detatil : " + buff);
            }

            // Reset on each pass; only a followed redirect sets it to 1 and keeps the loop
            // running.
            redir = 0;
            if ((con instanceof HttpURLConnection)) {
                HttpURLConnection http = (HttpURLConnection) con;
                response = http.getResponseCode();
                // Statuses 300, 301, 302, 303, 305 and 307 count as redirects; 304 Not Modified
                // and the unused 306 do not, so for example a 200 or 404 ends the loop here.
                if ((response >= 300) && (response <= 307) && (response != 306) && (response != 304)) {
                    URL base = http.getURL();
                    if (response == 307) {
                        http.setRequestMethod(method);
                    }
                    String loc = http.getHeaderField("Location");
                    URL target = null;
                    if (loc != null) {
                        target = new URL(base, loc);
                    }
                    // The old connection is released before the next one is opened, so only one is
                    // live at a time.
                    http.disconnect();

                    //유효한 http, https 이고 url 반복횟수 5회 이내인 경우
                    if ((target == null)
                            || (!(target.getProtocol().equals("http")) && !(target.getProtocol().equals("https")))
                            || (redircount >= 5)) {
                        // redircount counts redirects already followed, so the first five are
                        // followed and the sixth throws. SecurityException is unchecked, so it
                        // passes through the IOException handlers that wrap readResponse calls.
                        throw new SecurityException("illegal URL redirect");
                    }

                    if (target.getProtocol().equals("https")) {//https인경우
                        con = (HttpsURLConnection) target.openConnection();
                    } else {
                        con = (HttpURLConnection) target.openConnection();
                    }
                    redir = 1;
                    redircount++;
                }
            }
        } while (redir != 0);
        // Null only if no pass assigned a stream; readResponse turns that case into a fallback
        // JSON body.
        return in;
    }


    /**
     * Returns the response body, the server's error body for an HTTP error status
     * (openResponseStream supplies it instead of throwing), or an empty string when the scheme is
     * neither http nor https.
     */
    public String post(String pUrl, Map pParameters, Context pContext) throws IOException {
        String response = "";
        URL url;
        byte[] postData;
        HttpURLConnection conn = null;

        DebugLog.info("VERSION ", "[ 5.2.0.29 | 2025.11.17 | " + Build.MODEL + " | LEVEL = " + String.valueOf(Build.VERSION.SDK_INT) + " ]");

        try {
            url = new URL(pUrl);

            StringBuilder parameters = new StringBuilder();
            // Pairs are written as key=value in the map's iteration order and joined with &, e.g.
            // {id=7, os=a} gives id=7&os=a; keys and values are appended as they are. The raw Map
            // is read through String-typed entries, so a non-String key or value fails the
            // implicit cast. An empty map gives an empty body.
            for (Iterator<Map.Entry<String, String>> it = pParameters.entrySet().iterator(); it.hasNext(); ) {
                Map.Entry<String, String> param = it.next();
                parameters.append(param.getKey()).append('=').append(param.getValue());
                if (it.hasNext()) {
                    parameters.append('&');
                }
            }
            String strRequest = parameters.toString();

            try {
                System.out.print("\n");
                DebugLog.debug("REQ", "\n---------------------------------------------REQUEST START-----------------------------------------------------");
                // The JSON form is built only to pretty-print the request for the log; if toString
                // fails, the plain query string is logged instead.
                DebugLog.debug("REQ", new JSONObject(pParameters).toString(2) + "' to " + url + " timeout " + timeout);
                DebugLog.debug("REQ", "\n---------------------------------------------REQUEST END ------------------------------------------------------");
            } catch (JSONException e) {
                DebugLog.debug(strRequest + "to " + url + " timeout " + timeout);
            }

            // Encoded with the platform default charset, which on Android is UTF-8, matching the
            // declared Content-Type.
            postData = strRequest.getBytes();
        } catch (MalformedURLException e) {
            // Only a malformed URL is converted; the unchecked IllegalArgumentException reaches
            // the caller instead of the declared IOException.
            throw new IllegalArgumentException("[PushNetworkManager] INVALID URL:: " + pUrl);
        }

        String protocol = url.getProtocol();
        if (protocol.equals("http")) {
            try {
                conn = (HttpURLConnection) url.openConnection();
                conn.setDoOutput(true);
                conn.setUseCaches(false);
                conn.setConnectTimeout(timeout);
                conn.setReadTimeout(timeout - 1);
                // Fixes Content-Length to postData.length; this must be set before
                // getOutputStream, and exactly that many bytes must then be written.
                conn.setFixedLengthStreamingMode(postData.length);
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
                // Asks the server to close the connection after the response, so sockets are not
                // kept for reuse between calls.
                conn.setRequestProperty("Connection", "close");
                OutputStream os = conn.getOutputStream();
                os.write(postData);
                os.close();

                // Read before readResponse so the status is still at hand for the error message if
                // reading the body fails.
                int responseCode = conn.getResponseCode();
                try {
                    response = readResponse(conn, "POST");
                    System.out.print("\n");
                    DebugLog.debug("RES", "\n---------------------------------------------RESPONSE START------------------------------------------------------");
                    DebugLog.debug("RES", pUrl);
                    // A non-JSON body throws JSONException here after response has already been
                    // assigned, so the body is still returned and only logged raw.
                    DebugLog.debug("RES", new JSONObject(response).toString(1));
                    DebugLog.debug("RES", "\n---------------------------------------------RESPONSE END  ------------------------------------------------------");
                } catch (IOException e) {
                    // Only the status code is reported; the original exception is not attached.
                    throw new IOException("[PushNetworkManager] Post failed with error code " + responseCode);
                } catch (JSONException e) {
                    DebugLog.debug(TAG, "[PushNetworkManager] Receive DATA: " + response);
                }

            } finally {
                if (conn != null) {
                    // Runs on success and failure alike, releasing the connection.
                    conn.disconnect();
                }
            }
        } else if (protocol.equalsIgnoreCase("https")) {
            try {
                if (pContext != null) {
                    // The stored flag is read on every HTTPS call, so changing it affects the next
                    // request.
                    boolean isUsePrivateSSL = PushUtils.getStoredBoolean("KEY_IS_PRIVATE_SSL", pContext, false);

                    SslSettings.setPrivateSsl(isUsePrivateSSL);

                    if (isUsePrivateSSL) {
                        // Must run before openConnection below, because an HttpsURLConnection
                        // takes the default socket factory when it is created. Once installed, the
                        // factory stays the process default, including for later calls where the
                        // flag is false.
                        installTrustManager(true);
                    }
                }
                HttpsURLConnection sconn = (HttpsURLConnection) url.openConnection();
                conn = sconn;
                // A comma-separated host list; the verifier below is installed only when this
                // string contains the request host as a substring, otherwise the connection keeps
                // its default verifier.
                final String hostnames = PushUtils.getStoredStringWithDefault("KEY_OPENSSL_HOSTNAME", pContext, "");

                if (!TextUtils.isEmpty(hostnames) && hostnames.contains(url.getHost())) {
                    sconn.setHostnameVerifier(new HostnameVerifier() {
                        @Override
                        public boolean verify(String host, SSLSession session) {
                            // Entries are trimmed and compared case-insensitively with the
                            // handshake host, e.g. the list "a.com, b.com" accepts B.COM; the
                            // first match returns true, and no match returns false.
                            String hosts[] = hostnames.trim().split(",");
                            for (int i = 0; i < hosts.length; i++) {
                                try {
                                    DebugLog.debug("check host : " + host + "vs " + hosts[i] + " = " + host.equalsIgnoreCase(hosts[i].trim()));

                                    if (host.equalsIgnoreCase(hosts[i].trim())) {
                                        return true;
                                    }
                                } catch (Exception e) {}
                            }
                            return false;
                        }
                    });
                }

                sconn.setDoOutput(true);
                sconn.setUseCaches(false);
                sconn.setConnectTimeout(timeout);
                sconn.setReadTimeout(timeout - 1);
                sconn.setFixedLengthStreamingMode(postData.length);
                sconn.setRequestMethod("POST");

                sconn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
                sconn.setRequestProperty("Connection", "close");

                OutputStream os = sconn.getOutputStream();
                os.write(postData);
                os.close();

                int responseCode = sconn.getResponseCode();

                try {
                    response = readResponse(sconn, "POST");
                } catch (IOException e) {
                    throw new IOException("[PushNetworkManager] Post failed with error code " + responseCode);
                }

                // Pretty-printing sits in its own try, so a body that is not JSON never changes
                // the returned value.
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    DebugLog.debug(TAG, "[PushNetworkManager] Receive DATA: " + jsonObject.toString(1));
                } catch (Exception e) {
                    DebugLog.debug("Receive DATA: " + response);
                }
            } catch (Exception e) {
                // Also catches the IOException thrown above, logging it before the rethrow that
                // follows.
                DebugLog.error("[PushNetworkManager]", e.toString());
                // Reported to the caller as the http branch and postWithSocketFactory do.
                throw e instanceof IOException ? (IOException) e : new IOException(e);
            } finally {
                if (conn != null) {
                    conn.disconnect();
                }
            }
        } else {
            // No request is made for other schemes; the empty initial value is returned.
            return response;
        }

        return response;
    }

    /**
     * Same request flow as post, except that a non-null socketFactory is set on the HTTPS
     * connection and the HTTPS branch has no catch, so its exceptions, including unchecked ones,
     * reach the caller unchanged.
     */
    public String postWithSocketFactory(String pUrl, Map pParameters, Context pContext, SSLSocketFactory socketFactory) throws IOException {
        String response = "";
        URL url;
        byte[] postData;
        HttpURLConnection conn = null;

        DebugLog.info("VERSION ", "[ 5.2.0.29 | 2025.11.17 | " + Build.MODEL + " | LEVEL = " + String.valueOf(Build.VERSION.SDK_INT) + " ]");

        try {
            url = new URL(pUrl);

            StringBuilder parameters = new StringBuilder();
            for (Iterator<Map.Entry<String, String>> it = pParameters.entrySet().iterator(); it.hasNext(); ) {
                Map.Entry<String, String> param = it.next();
                parameters.append(param.getKey()).append('=').append(param.getValue());
                if (it.hasNext()) {
                    parameters.append('&');
                }
            }
            String strRequest = parameters.toString();

            try {
                System.out.print("\n");
                DebugLog.debug("REQ", "\n---------------------------------------------REQUEST START-----------------------------------------------------");
                DebugLog.debug("REQ", new JSONObject(pParameters).toString(2) + "' to " + url + " timeout " + timeout);
                DebugLog.debug("REQ", "\n---------------------------------------------REQUEST END ------------------------------------------------------");
            } catch (JSONException e) {
                DebugLog.debug(strRequest + "to " + url + " timeout " + timeout);
            }

            postData = strRequest.getBytes();
        } catch (MalformedURLException e) {
            throw new IllegalArgumentException("[PushNetworkManager] INVALID URL:: " + pUrl);
        }

        String protocol = url.getProtocol();
        if (protocol.equals("http")) {
            try {
                conn = (HttpURLConnection) url.openConnection();
                conn.setDoOutput(true);
                conn.setUseCaches(false);
                conn.setConnectTimeout(timeout);
                conn.setReadTimeout(timeout - 1);
                conn.setFixedLengthStreamingMode(postData.length);
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
                conn.setRequestProperty("Connection", "close");
                OutputStream os = conn.getOutputStream();
                os.write(postData);
                os.close();

                int responseCode = conn.getResponseCode();
                try {
                    response = readResponse(conn, "POST");
                    System.out.print("\n");
                    DebugLog.debug("RES", "\n---------------------------------------------RESPONSE START------------------------------------------------------");
                    DebugLog.debug("RES", pUrl);
                    DebugLog.debug("RES", new JSONObject(response).toString(1));
                    DebugLog.debug("RES", "\n---------------------------------------------RESPONSE END  ------------------------------------------------------");
                } catch (IOException e) {
                    throw new IOException("[PushNetworkManager] Post failed with error code " + responseCode);
                } catch (JSONException e) {
                    // Unlike post, the parse error text is appended to the logged body.
                    DebugLog.debug(TAG, "[PushNetworkManager] Receive DATA: " + response + e.toString());
                }

            } finally {
                if (conn != null) {
                    conn.disconnect();
                }
            }
        } else if (protocol.equalsIgnoreCase("https")) {
            try {
                if (pContext != null) {
                    boolean isUsePrivateSSL = PushUtils.getStoredBoolean("KEY_IS_PRIVATE_SSL", pContext, false);

                    SslSettings.setPrivateSsl(isUsePrivateSSL);

                    if (isUsePrivateSSL) {
                        // Only changes the process default; a non-null socketFactory set below
                        // still overrides it for this one connection.
                        installTrustManager(true);
                    }
                }
                HttpsURLConnection sconn = (HttpsURLConnection) url.openConnection();
                conn = sconn;
                final String hostnames = PushUtils.getStoredStringWithDefault("KEY_OPENSSL_HOSTNAME", pContext, "");

                if (!TextUtils.isEmpty(hostnames) && hostnames.contains(url.getHost())) {
                    sconn.setHostnameVerifier(new HostnameVerifier() {
                        @Override
                        public boolean verify(String host, SSLSession session) {
                            String hosts[] = hostnames.trim().split(",");
                            for (int i = 0; i < hosts.length; i++) {
                                try {
                                    DebugLog.debug("check host : " + host + "vs " + hosts[i] + " = " + host.equalsIgnoreCase(hosts[i].trim()));

                                    if (host.equalsIgnoreCase(hosts[i].trim())) {
                                        return true;
                                    }
                                } catch (Exception e) {}
                            }
                            return false;
                        }
                    });
                }

                sconn.setDoOutput(true);
                sconn.setUseCaches(false);
                sconn.setConnectTimeout(timeout);
                sconn.setReadTimeout(timeout - 1);
                sconn.setFixedLengthStreamingMode(postData.length);
                sconn.setRequestMethod("POST");

                // Set before getOutputStream, which starts the handshake; a factory from
                // createSslSocketFactory makes this connection trust only that bundled
                // certificate.
                if (socketFactory != null) {
                    sconn.setSSLSocketFactory(socketFactory);
                }

                sconn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
                sconn.setRequestProperty("Connection", "close");

                OutputStream os = sconn.getOutputStream();
                os.write(postData);
                os.close();

                int responseCode = sconn.getResponseCode();

                try {
                    response = readResponse(sconn, "POST");
                } catch (IOException e) {
                    throw new IOException("[PushNetworkManager] Post failed with error code " + responseCode);
                }

                try {
                    JSONObject jsonObject = new JSONObject(response);
                    DebugLog.debug(TAG, "[PushNetworkManager] Receive DATA: " + jsonObject.toString(1));
                } catch (Exception e) {
                    DebugLog.debug("Receive DATA: " + response);
                }
            } finally {
                if (conn != null) {
                    conn.disconnect();
                }
            }
        } else {
            return response;
        }

        return response;
    }

    /**
     * Reads the whole body as UTF-8 through openResponseStream, so redirects are followed and
     * error bodies come back as content; lines are concatenated without separators, so a
     * multi-line body arrives as one line.
     */
    public final String readResponse(HttpURLConnection conn, String method) throws IOException {
        StringBuffer buff = new StringBuffer();
        InputStream in = openResponseStream(conn, method);
        BufferedReader br;
        if (in != null) {
            br = new BufferedReader(new InputStreamReader(in, "UTF-8"));
            String line;
            while ((line = br.readLine()) != null) {
                buff.append(line);
            }
            br.close();
        } else {
            // Fallback when no stream was obtained: the caller receives
            // {"code":"0000","message":"invalid_result"} as if the server had sent it.
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("code", "0000");
                jsonObject.put("message", "invalid_result");

                Log.e("jsonObject::", jsonObject.toString());

                buff.append(jsonObject);
            } catch (JSONException e) {
                Log.e("readContents::", String.valueOf(e));
            }
        }
        return buff.toString();
    }

    /**
     * Applies to requests started after the call; the value is not range-checked here.
     */
    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    /**
     * Wraps one custom X509TrustManager in a TLS context and sets it as the default
     * SSLSocketFactory for every HttpsURLConnection created afterwards in the process; nothing
     * here restores the previous default.
     */
    public final void installTrustManager(final boolean ignoreCERT) {
        TrustManager[] localTrustmanager = new X509TrustManager[]{
                new X509TrustManager() {

                    @Override
                    public void checkClientTrusted(X509Certificate[] chain, String authType)
                            throws CertificateException {
                        try {
                            if (!ignoreCERT) {
                                for (X509Certificate cert : chain) {
                                    cert.checkValidity();
                                }
                            }
                        } catch (CertificateExpiredException e1) {
                            // An expired certificate is reported with a fixed message and a
                            // not-yet-valid one with its own message, both as plain
                            // CertificateException, the type this interface method may throw.
                            throw new CertificateException("Certificate not valid or trusted.");
                        } catch (CertificateNotYetValidException e1) {
                            throw new CertificateException(e1.getMessage());
                        }
                    }

                    @Override
                    public void checkServerTrusted(X509Certificate[] chain, String authType)
                            throws CertificateException {
                        try {
                            if (!ignoreCERT) {
                                for (X509Certificate cert : chain) {
                                    cert.checkValidity();
                                }
                            }
                        } catch (CertificateExpiredException e1) {
                            // Same mapping as in checkClientTrusted, applied to the server's chain
                            // during the handshake.
                            throw new CertificateException("Certificate not valid or trusted.");
                        } catch (CertificateNotYetValidException e1) {
                            throw new CertificateException(e1.getMessage());
                        }
                    }

                    @Override
                    public X509Certificate[] getAcceptedIssuers() {
                        return new X509Certificate[0];
                    }
                }
        };
        try {
            SSLContext sslContext = SSLContext.getInstance("TLS");
            sslContext.init(null, localTrustmanager, new SecureRandom());
            SSLSocketFactory sslSocketFactory = sslContext.getSocketFactory();
            HttpsURLConnection.setDefaultSSLSocketFactory(sslSocketFactory);
        } catch (Exception e) {
            // Any failure is only printed, which leaves the previous default factory in place.
            e.printStackTrace();
        }
    }
}
