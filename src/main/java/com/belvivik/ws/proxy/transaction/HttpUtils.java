/*
 * Performs blocking HTTP requests with HttpURLConnection and returns the whole response body as
 * bytes. A lazily created singleton holds the Context, a User-Agent built from the package info
 * and the trust setting last applied; the static execute creates it on first use and delegates to
 * it. Parameters are form-url-encoded and go into the query string for GET and DELETE, or into the
 * body for POST and PUT. The trust setting changes the process-wide HttpsURLConnection defaults
 * and is brought back in line with Utils.DEV_ENV before each request.
 */
package com.belvivik.ws.proxy.transaction;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.util.Patterns;

import com.belvivik.util.Utils;

import java.io.BufferedInputStream;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.apache.http.conn.ssl.AllowAllHostnameVerifier;
import org.apache.http.conn.ssl.StrictHostnameVerifier;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HttpUtils {
    private static final Logger logger = LoggerFactory.getLogger(HttpUtils.class.getSimpleName());
    /**
     * Has the form android/package/versionName/versionCode, and stays null if the package lookup
     * fails.
     */
    private String userAgent;
    private Context context;
    /**
     * Records which trust setting was last applied, so execute reapplies the defaults only when
     * Utils.DEV_ENV differs from it.
     */
    private boolean mAllowSelfSigned = false;
    /**
     * Created on the first getInstance call and then kept, holding the first Context passed in.
     */
    private static HttpUtils instance;


    /**
     * INVALID is never sent; execute logs it and returns null.
     */
    public enum HttpMethod {
        GET,
        POST,
        PUT,
        DELETE,
        INVALID
    }

    /**
     * Builds the User-Agent, applies the dev-environment trust setting when Utils.DEV_ENV is set,
     * and then installs the response cache.
     */
    private HttpUtils(Context context) {
        this.context = context;
        try {
            StringBuilder sb = new StringBuilder();
            PackageInfo pm = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            sb.append("android").append("/").append(pm.packageName).append("/").append(pm.versionName).append("/").append(pm.versionCode);
            userAgent = sb.toString();
        } catch (PackageManager.NameNotFoundException e) {

        }
        if (Utils.DEV_ENV)
            setAllowSelfSignedCertificates(true);
        enableHttpResponseCache();
    }

    /**
     * Changes the defaults for every HttpsURLConnection in the process. With allow, any hostname
     * and any server certificate are accepted; otherwise hostnames are checked strictly and a null
     * trust manager array makes SSLContext use the platform defaults. Exceptions are swallowed,
     * and mAllowSelfSigned is already updated by then.
     */
    private void setAllowSelfSignedCertificates(boolean allow) {
        mAllowSelfSigned = allow;
        HttpsURLConnection.setDefaultHostnameVerifier(allow ? new AllowAllHostnameVerifier() : new StrictHostnameVerifier());
        try {
            SSLContext sc = SSLContext.getInstance("SSL");
            TrustManager[] tm = null;
            if (allow) {
                tm = new X509TrustManager[]{new TrustAllManager()};
            }
            sc.init(null, tm, null);
            HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
        } catch (Exception ex) {

        }
    }

    /**
     * Installs Android's HttpResponseCache through reflection, 10 MiB under the app cache
     * directory's http folder. Any failure, such as the class being absent, is ignored and
     * requests then run without a cache.
     */
    private void enableHttpResponseCache() {
        long httpCacheSize = 10 * 1024 * 1024; // 10 MiB
        try {
            File httpCacheDir = new File(context.getCacheDir(), "http");
            Class.forName("android.net.http.HttpResponseCache")
                    .getMethod("install", File.class, long.class)
                    .invoke(null, httpCacheDir, httpCacheSize);
        } catch (Exception ex) {
        }
    }

    private static HttpUtils getInstance(Context context) {
        if (instance == null)
            instance = new HttpUtils(context);
        return instance;
    }

    /**
     * Joins key=value pairs with '&', encoding values but not keys, in the map's iteration order:
     * {a:"x y", b:1} gives a=x+y&b=1. It locks the map while iterating. A null map or value throws
     * NullPointerException. A pair whose encoding fails or is empty is skipped, although its '&'
     * has already been written.
     */
    public static String getEncodedParameters(Map<String, Object> params) {
        StringBuilder s = new StringBuilder();
        synchronized (params) {
            for (String key : params.keySet()) {
                if (s.length() != 0)
                    s.append("&");
                String value = params.get(key).toString();
                String encodedValue = null;

                //Encoding url using java.net.URLEncoder.
                ///This class is used to convert a String to its application/x-www-form-urlencoded format:
                // all characters except the letters a-z, A-Z and the digits 0-9, as well as the characters ".", "-", "*", and "_" are converted into their hexadecimal value prepended by '%'. For example: '#' -> %23.
                // In addition, spaces are substituted by '+'.
                try {
                    encodedValue = URLEncoder.encode(value, "utf8");
                } catch (UnsupportedEncodingException ex) {
                    logger.warn("Could not encode URL", ex);
                }
                if (!TextUtils.isEmpty(encodedValue))
                    s.append(key).append("=").append(encodedValue);
            }
        }

        return s.toString();
    }

    /**
     * Public entry point: gets or creates the singleton with this context and runs the request on
     * the calling thread.
     */
    public static byte[] execute(Context context, HttpMethod method, String uri, Map<String, Object> params) throws IOException {
        HttpUtils conn = HttpUtils.getInstance(context);
        return conn.execute(method, uri, params);
    }

    private byte[] execute(HttpMethod method, String url, Map<String, Object> params) throws IOException {
        // An INVALID method or an empty url returns null instead of throwing.
        if (!method.equals(HttpMethod.GET) && !method.equals(HttpMethod.DELETE)
                && !method.equals(HttpMethod.PUT) && !method.equals(HttpMethod.POST)
                || TextUtils.isEmpty(url)) {
            logger.error("Invalid request : {} | {}", method.name(), url);
            return null;
        }

        logger.debug("HTTP {} : {}", method.name(), url);

        // 50 KiB is both the initial capacity of the output buffer and the size of each read
        // chunk.
        final int buf_size = 50 * 1024;
        ByteArrayOutputStream builder = new ByteArrayOutputStream(buf_size);
        // params must be non-null, because it is encoded for every method and its size is checked
        // below.
        String query = HttpUtils.getEncodedParameters(params);
        logger.debug("Query String : {}", query);

        HttpURLConnection conn = null;
        try {
            // GET and DELETE get '?query' appended only when params is non-empty; POST and PUT
            // keep the bare url and send the query as the body.
            String s = (method.equals(HttpMethod.GET) || method.equals(HttpMethod.DELETE)) && params.size() > 0 ? url + "?" + query : url;
            URL uri = new URL(s);
            // All hosts require trusted certificates outside the dev environment.
            boolean selfSign = Utils.DEV_ENV;
            if (selfSign != mAllowSelfSigned)
                setAllowSelfSignedCertificates(selfSign);
            conn = (HttpURLConnection) uri.openConnection();
            conn.setRequestProperty("User-Agent", userAgent);
            logger.debug("Useragent : {}", userAgent);
            conn.setDoInput(true);
            conn.setReadTimeout(60000);
            conn.setConnectTimeout(60000);
            conn.setRequestMethod(method.name());

            // Closing the writer flushes the UTF-8 body before the response code is requested.
            if (method.equals(HttpMethod.POST) || method.equals(HttpMethod.PUT)) {
                conn.setDoOutput(true);
                OutputStream os = conn.getOutputStream();
                final BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
                writer.write(query);
                writer.close();
                os.close();
            }

            // Any status other than 200, including other 2xx codes, becomes an IOException.
            int status = conn.getResponseCode();
            if (status != HttpsURLConnection.HTTP_OK) {
                logger.warn("HTTP request failed with status code: {}", status);
                logger.warn(conn.getResponseMessage());
                throw new IOException("HTTP request failed with status code : " + status);
            }

            BufferedInputStream bis = new BufferedInputStream(conn.getInputStream());
            byte[] buffer = new byte[buf_size];
            int read;
            // Copies the body in 50 KiB chunks until read returns -1.
            while ((read = bis.read(buffer, 0, buf_size)) != -1) {
                builder.write(buffer, 0, read);
            }

        } catch (IOException ex) {
            // On failure the connection is disconnected, the error is logged and the same
            // IOException is rethrown to the caller.
            if (conn != null)
                try {
                    conn.disconnect();
                } catch (Exception exc) {
                }
            logger.error("HTTP request failed.", ex);
            throw ex;
        }
        return builder.toByteArray();
    }


    /**
     * True for a non-empty string that matches Android's IP address or domain name pattern; null
     * or empty gives false. Only the shape of the text is checked and nothing is resolved.
     */
    public static boolean isValidHost(String host) {
        boolean res = false;
        if (!TextUtils.isEmpty(host)) {
            if (Patterns.IP_ADDRESS.matcher(host).matches()) {
                logger.debug("Host looks like IP address. Allowed. {}", host);
                res = true;
            } else if (Patterns.DOMAIN_NAME.matcher(host).matches()) {
                res = true;
            } else {
                logger.debug("Host doesn't looks like IP or domain name. Not allowed. {}", host);
            }
        }
        return res;
    }

    /**
     * Accepts every client and server certificate chain without checking it and reports no
     * accepted issuers; setAllowSelfSignedCertificates installs it when allow is true.
     */
    public static class TrustAllManager implements TrustManager, X509TrustManager {
        public X509Certificate[] getAcceptedIssuers() {
            return null;
        }

        public void checkServerTrusted(X509Certificate[] certs, String authType)
                throws CertificateException {
        }

        public void checkClientTrusted(X509Certificate[] certs, String authType)
                throws CertificateException {
        }
    }
}
