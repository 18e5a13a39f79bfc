/*
 * Sends requests to the sign-in service and returns the reply body as text, carrying the session
 * through a CookieHelper. getData picks GET or POST, adds the shared headers and then the stored
 * cookie, checks the status, stores any new cookie and reads the body as UTF-8. The header map is
 * static, so headers added once go on every later request.
 */
package com.garlavo.android.kylintv.util;

import com.garlavo.android.common.exception.ConnectionException;
import com.garlavo.android.common.exception.NotFoundException;
import com.garlavo.android.common.util.StringUtil;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

/**
 * HTTP for the sign-in service: the account's session travels in a cookie, which the answer sets
 * and later requests send back.
 */
public class AccountHttpUtil {

    /**
     * In milliseconds, used for both the connect and the read timeout: 60 seconds each.
     */
    private static final int TIMEOUT = 60000;

    /**
     * Shared by every call for the life of the process. Adding an existing key replaces its value.
     */
    private static final Map<String, String> sRequestHeaders = new HashMap<String, String>();

    /**
     * Adds a header to every request; a blank key or value is dropped.
     */
    public static void addRequestHeader(String key, String value) {
        if (!StringUtil.hasBlankSpace(key, value)) {
            sRequestHeaders.put(key, value);
        }
    }

    /**
     * Posts the params (or gets the url when there are none) and returns the answer's text.
     *
     * @param cookieHelper sends its cookie, and receives the one the answer sets; may be null.
     */
    public static String getData(String url, List<NameValuePair> params, CookieHelper cookieHelper)
            throws ConnectionException, NotFoundException {
        // A new client per call, shut down in the finally block, so no connection is reused
        // between requests.
        HttpParams httpParams = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(httpParams, TIMEOUT);
        HttpConnectionParams.setSoTimeout(httpParams, TIMEOUT);
        DefaultHttpClient client = new DefaultHttpClient(httpParams);
        try {
            HttpRequestBase request;
            // Only a null list gives a GET; an empty list still sends a POST with an empty form.
            if (params == null) {
                request = new HttpGet(url);
            } else {
                HttpPost post = new HttpPost(url);
                post.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
                request = post;
            }
            for (Map.Entry<String, String> header : sRequestHeaders.entrySet()) {
                request.setHeader(header.getKey(), header.getValue());
            }
            // The cookie is set after the shared headers. A "Cookie" entry in sRequestHeaders is
            // therefore replaced by the helper's value.
            if (cookieHelper != null && cookieHelper.responseCookie != null) {
                request.setHeader("Cookie", cookieHelper.responseCookie);
            }
            HttpResponse response = client.execute(request);
            int status = response.getStatusLine().getStatusCode();
            // 404 becomes NotFoundException. Any other status of 300 or more, such as 500, becomes
            // ConnectionException, and no cookie is stored.
            if (status == HttpStatus.SC_NOT_FOUND) {
                throw new NotFoundException("HTTP 404: " + url);
            } else if (status >= HttpStatus.SC_MULTIPLE_CHOICES) {
                throw new ConnectionException("HTTP Error: " + status);
            }
            Header cookie = response.getLastHeader("Set-Cookie");
            if (cookieHelper != null && cookie != null) {
                // Only the last Set-Cookie header counts, cut at its first ";". For example,
                // "SID=a1; Path=/" stores "SID=a1".
                cookieHelper.responseCookie = cookie.getValue().split(";")[0];
            }
            return response.getEntity() == null ? "" : EntityUtils.toString(response.getEntity(), "UTF-8");
        } catch (IOException e) {
            // Covers network failures and reading the body. An unsupported encoding in
            // UrlEncodedFormEntity is an IOException too.
            throw new ConnectionException(e);
        } finally {
            client.getConnectionManager().shutdown();
        }
    }

    /**
     * The session cookie of the sign-in service.
     */
    public static class CookieHelper {
        /**
         * Private, but getData, as the outer class, reads and writes it directly. It is null until
         * a reply sets a cookie or the second constructor supplies one.
         */
        private String responseCookie;

        public CookieHelper() {
        }

        public CookieHelper(String responseCookie) {
            this.responseCookie = responseCookie;
        }

        public String getResponseCookie() {
            return responseCookie;
        }
    }
}
