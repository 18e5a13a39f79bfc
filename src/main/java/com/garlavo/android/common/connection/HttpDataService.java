package com.garlavo.android.common.connection;

import com.garlavo.android.CacheConfig;
import com.garlavo.android.common.database.DBUtil;
import com.garlavo.android.common.database.HttpDataCache;
import com.garlavo.android.common.exception.ConnectionException;
import com.garlavo.android.common.exception.NotFoundException;
import com.garlavo.android.common.util.Log;
import com.garlavo.android.common.util.StringUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;

import org.apache.http.Header;
import org.apache.http.HeaderElement;
import org.apache.http.HttpEntity;
import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.HttpResponse;
import org.apache.http.HttpResponseInterceptor;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.ParseException;
import org.apache.http.StatusLine;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.conn.ssl.X509HostnameVerifier;
import org.apache.http.entity.HttpEntityWrapper;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.SingleClientConnManager;
import org.apache.http.message.AbstractHttpMessage;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;

/**
 * An implementation of HTTP service.
 *
 */
public class HttpDataService {

    /**
     * the request header key for UserAgent
     */
    public static final String USER_AGENT = "User-Agent";

    /**
     * the server accepted 'UA', we need to add this header when request remote.
     */
    public static final String ANDROID_USER_AGENT = "Mozilla/5.0 (Linux; U; Android 1.0; en-us; generic) AppleWebKit/525.10+ (KHTML, like Gecko) Version/3.0.4 Mobile Safari/523.12.2";

    /**
     * Sent with the cached Last-Modified value so the server can answer 304 and the cached content
     * is returned.
     */
    public static final String IF_MODIFIED_SINCE = "If-Modified-Since";
    /**
     * the connection timeout
     */
    public static final int CONNECTION_TIMEOUT = 60000;

    /**
     * the socket timeout
     */
    public static final int SOCKET_TIMEOUT = 60000;

    private static final String LOG_TAG = "HttpUtil";

    /**
     * Shared by every request and created only on first use.
     */
    private static HashMap<String, String> sRequestHeaders;

    /**
     * add extra http request headers.
     *
     * @param key http request header key.
     * @param value http request header.
     */
    public static void addRequestHeader(String key, String value) {
        // Pairs rejected by StringUtil.hasBlankSpace are dropped silently.
        if (!StringUtil.hasBlankSpace(key, value)) {
            if (sRequestHeaders == null) {
                sRequestHeaders = new HashMap<String, String>();
            }
            sRequestHeaders.put(key, value);
        }
    }

    /**
     * get remote data string for given url.
     *
     * @param originalUrl the url
     * @return the data string
     * @throws ConnectionException the http connection error
     * @throws NotFoundException   when http response is 404.
     */
    public static String getRemoteData(String originalUrl) throws ConnectionException, NotFoundException {
        return getRemoteData(originalUrl, (List<NameValuePair>) null);
    }

    /**
     * get remote data string for given url.
     *
     * @param originalUrl the url
     * @param postData    the postData
     * @return the data string
     * @throws ConnectionException the http connection error
     * @throws NotFoundException   when http response is 404.
     */
    public static String postRemoteData(String originalUrl, String postData) throws ConnectionException,
            NotFoundException {
        return getRemoteData(originalUrl, null, postData);
    }

    /**
     * get remote data string for given url.
     *
     * @param originalUrl  the url
     * @param nameValuePairs the NameValuePairs
     * @return the data string
     * @throws ConnectionException the http connection error
     * @throws NotFoundException   when http response is 404.
     */
    public static String getRemoteData(String originalUrl, List<NameValuePair> nameValuePairs) throws ConnectionException,
            NotFoundException {
        return getRemoteData(originalUrl, nameValuePairs, null);
    }

    /**
     * get remote data string for given url, if cache enabled, the cached data is returned when the server
     * reports it as not modified.
     *
     * @param originalUrl  the url
     * @param nameValuePairs  the NameValuePairs
     * @param postData the postData
     * @return the data string
     * @throws ConnectionException the http connection error
     * @throws NotFoundException   when http response is 404.
     */
    public static String getRemoteData(String originalUrl, List<NameValuePair> nameValuePairs, String postData)
            throws ConnectionException, NotFoundException {
        // A "[charset]" prefix on the url is removed before the request; the charset only decodes
        // bodies that name no encoding.
        String[] urlAndCharset = extractCharset(originalUrl);
        String url = urlAndCharset[0];
        String defaultCharset = urlAndCharset[1];
        Log.url(url);

        HttpDataCache httpDataCache = null;
        if (DBUtil.httpDataCache != null) {
            httpDataCache = DBUtil.httpDataCache;
        }

        String lastModified = null;
        String content = null;
        if (httpDataCache != null) {
            HttpDataCache.HttpData httpData = httpDataCache.getHttpData(url);
            // A cache entry is read for every url, even one the black or white list would not
            // store.
            lastModified = httpData.getLastModified();
            content = httpData.getContent();
        }

        HttpParams httpParameters = new BasicHttpParams();
        // Set the timeout in milliseconds until a connection is established.
        HttpConnectionParams.setConnectionTimeout(httpParameters, CONNECTION_TIMEOUT);
        // Set the default socket timeout (SO_TIMEOUT)
        // in milliseconds which is the timeout for waiting for data.
        HttpConnectionParams.setSoTimeout(httpParameters, SOCKET_TIMEOUT);
        DefaultHttpClient httpclient = new DefaultHttpClient(httpParameters);
        // Asks for gzip unless the caller set its own Accept-Encoding header.
        httpclient.addRequestInterceptor(new HttpRequestInterceptor() {
            public void process(HttpRequest request, HttpContext context) throws HttpException, IOException {
                if (!request.containsHeader("Accept-Encoding")) {
                    request.addHeader("Accept-Encoding", "gzip");
                }
            }
        });
        httpclient.addResponseInterceptor(new HttpResponseInterceptor() {
            public void process(HttpResponse response, HttpContext context) throws HttpException, IOException {
                HttpEntity entity = response.getEntity();
                if (entity != null) {
                    Header ceheader = entity.getContentEncoding();
                    if (ceheader != null) {
                        HeaderElement[] codecs = ceheader.getElements();
                        if (codecs != null) {
                            for (int i = 0; i < codecs.length; i++) {
                                if (codecs[i].getName().equalsIgnoreCase("gzip")) {
                                    Log.d(LOG_TAG, "find gzip data.");
                                    // Only the first gzip codec triggers wrapping; the entity is
                                    // swapped so later reads get decompressed bytes.
                                    response.setEntity(new GzipDecompressingEntity(response.getEntity()));
                                    return;
                                }
                            }
                        }
                    }
                }
            }
        });
        // Create an HTTP client
        if (url.startsWith("https://")) {
            // HTTPS builds a new client with its own scheme registry; the interceptors added above
            // are not carried over to it.
            final HostnameVerifier hostnameVerifier = SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER;
            SchemeRegistry registry = new SchemeRegistry();
            SSLSocketFactory socketFactory = SSLSocketFactory.getSocketFactory();
            socketFactory.setHostnameVerifier((X509HostnameVerifier) hostnameVerifier);
            registry.register(new Scheme("https", socketFactory, 443));
            SingleClientConnManager mgr = new SingleClientConnManager(httpclient.getParams(), registry);
            httpclient = new DefaultHttpClient(mgr, httpclient.getParams());

            // Set verifier
            HttpsURLConnection.setDefaultHostnameVerifier(hostnameVerifier);
        }

        HttpResponse httpResponse;
        try {
            // GET only when there is no form data and no body; form pairs win over a raw body when
            // both are given.
            if (nameValuePairs == null && postData == null) {
                HttpGet request = new HttpGet(url);
                setHeaders(request, lastModified);
                httpResponse = httpclient.execute(request);
            } else {
                if (nameValuePairs != null) {
                    HttpPost httpPost = new HttpPost(url);
                    setHeaders(httpPost, lastModified);
                    httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
                    httpResponse = httpclient.execute(httpPost);
                } else {
                    HttpPost httpPost = new HttpPost(url);
                    setHeaders(httpPost, lastModified);
                    httpPost.setEntity(new StringEntity(postData));
                    httpResponse = httpclient.execute(httpPost);
                }
            }
        } catch (IOException e) {
            // Every exit path shuts the connection manager down, since each call makes its own
            // client.
            httpclient.getConnectionManager().shutdown();
            throw new ConnectionException(e);
        }
        StatusLine httpStatusLine = httpResponse.getStatusLine();
        if (httpStatusLine != null) {
            int httpStatusCode = httpStatusLine.getStatusCode();

            if (httpStatusCode == HttpStatus.SC_NOT_FOUND) {
                httpclient.getConnectionManager().shutdown();
                throw new NotFoundException("HTTP 404: " + url);
            }

            else if (httpStatusCode == HttpStatus.SC_NOT_MODIFIED) {
                httpclient.getConnectionManager().shutdown();
                // http data not changed, do not need to fetch again, return
                // data from database.
                return content;
            }

            else if (httpStatusCode >= HttpStatus.SC_MULTIPLE_CHOICES) {
                httpclient.getConnectionManager().shutdown();
                throw new ConnectionException("HTTP Error: " + httpStatusCode);
            }
        }

        String ifModifiedSince = null;
        Header httpLastModifiedHeader = httpResponse.getLastHeader("Last-Modified");
        if (httpLastModifiedHeader != null) {
            ifModifiedSince = httpLastModifiedHeader.getValue();
        }

        String httpResStr = "";
        try {
            HttpEntity httpEntity = httpResponse.getEntity();
            if (httpEntity != null) {
                String httpResEncoding = null;
                Header enHeader = httpEntity.getContentEncoding();
                if (enHeader != null) {
                    httpResEncoding = enHeader.getValue();
                }
                if (httpResEncoding == null) {
                    httpResStr = EntityUtils.toString(httpEntity, defaultCharset);
                } else if (httpResEncoding.equalsIgnoreCase("gzip")) {
                    String charset = EntityUtils.getContentCharSet(httpEntity);
                    if (charset == null) {
                        httpResStr = EntityUtils.toString(httpEntity, defaultCharset);
                    } else {
                        httpResStr = EntityUtils.toString(httpEntity, charset);
                    }
                } else {
                    // A non-gzip Content-Encoding value is used as the charset name.
                    httpResStr = EntityUtils.toString(httpEntity, httpResEncoding);
                }
            }
        } catch (ParseException ex) {
            httpclient.getConnectionManager().shutdown();
            throw new ConnectionException("HTTP Error: " + ex.getMessage());
        } catch (IOException ex) {
            httpclient.getConnectionManager().shutdown();
            throw new ConnectionException(ex);
        }

        if (httpResStr != null && hasBOM(httpResStr)) {
            // Removes the three BOM chars that hasBOM tests for.
            httpResStr = httpResStr.substring(3);
        }

        if (httpDataCache != null) {
            boolean shouldCache = false;
            switch (CacheConfig.CACHE_TYPE) {
                case HttpDataCacheControl.CACHE_TYPE_ALL_EXCEPT_BLACK_LIST:
                    shouldCache = true;
                    for (String u : CacheConfig.BLACK_LIST) {
                        // A list entry matches on any substring of the url, not only on equality.
                        if (url.contains(u)) {
                            shouldCache = false;
                            break;
                        }
                    }
                    break;

                case HttpDataCacheControl.CACHE_TYPE_NONE_EXCEPT_WHITE_LIST:
                    shouldCache = false;
                    for (String u : CacheConfig.WHITE_LIST) {
                        if (url.contains(u)) {
                            shouldCache = true;
                            break;
                        }
                    }
                    break;
            }
            // Only responses with a Last-Modified header are stored, because that value is sent
            // back later as If-Modified-Since.
            if (shouldCache && ifModifiedSince != null) {
                httpDataCache.insertHttpData(url, ifModifiedSince, httpResStr);
            }
        }

        httpclient.getConnectionManager().shutdown();

        return httpResStr;
    }

    /**
     * check if the content has BOM
     *
     * @param source the source string
     * @return true if it has BOM
     */
    public static boolean hasBOM(String source) {
        boolean has = false;
        if (source != null) {
            // Matches the UTF-8 BOM bytes only when the body was decoded one byte per char; a
            // UTF-8 decode gives a single U+FEFF and does not match.
            String bom = Character.toString((char) 0xef) + Character.toString((char) 0xbb)
                    + Character.toString((char) 0xbf);
            if (source.startsWith(bom)) {
                has = true;
            }
        }
        return has;
    }

    /**
     * Extract the url and charset from the original url, where the charset may be given as a
     * "[charset]" prefix.
     *
     * @param originalUrl the original url
     * @return String array that the first element keeps the url and the second one
     * stores the Charset. If there is no charset prefix, the original url and "UTF-8" are returned.
     */
    public static String[] extractCharset(String originalUrl) {
        int length = originalUrl != null ? originalUrl.length() : 0;
        if (length >= 2 && originalUrl.charAt(0) == '[') {
            StringBuffer charsetBuffer = new StringBuffer(15);
            for (int i = 1; i < length; i++) {
                char c = originalUrl.charAt(i);
                if (c != ']') {
                    charsetBuffer.append(c);
                } else {
                    String url = originalUrl.substring(i + 1);
                    String charset = charsetBuffer.toString();
                    return new String[]{url, charset};
                }
            }
        }
        return new String[]{originalUrl, "UTF-8"};
    }

    /**
     * set header info for Http request including UserAgent and IfModifiedSince.
     */
    private static void setHeaders(AbstractHttpMessage abstractHttpMessage, String ifModifiedSince) {
        abstractHttpMessage.setHeader(USER_AGENT, ANDROID_USER_AGENT);
        if (ifModifiedSince != null) {
            abstractHttpMessage.setHeader(IF_MODIFIED_SINCE, ifModifiedSince);
        }

        if (sRequestHeaders != null) {
            Set<String> keys = sRequestHeaders.keySet();
            for (String key : keys) {
                // Extra headers are set after the defaults, so a same-name key replaces User-Agent
                // or If-Modified-Since.
                abstractHttpMessage.setHeader(key, sRequestHeaders.get(key));
            }
        }
    }

    /**
     * an HTTP gzip entity.
     */
    public static class GzipDecompressingEntity extends HttpEntityWrapper {

        /**
         * create an HTTP gzip entity for given HttpEntity.
         *
         * @param entity the HttpEntity.
         */
        public GzipDecompressingEntity(final HttpEntity entity) {
            super(entity);
        }

        @Override
        public InputStream getContent() throws IOException, IllegalStateException {

            // the wrapped entity's getContent() decides about repeatability
            InputStream wrappedin = wrappedEntity.getContent();
            Log.d(LOG_TAG, "gzip length: " + wrappedEntity.getContentLength());
            // Each call wraps a new stream, so re-reading works only if the wrapped entity gives a
            // new stream too.
            return new GZIPInputStream(wrappedin);
        }

        @Override
        public long getContentLength() {
            // length of ungzipped content is not known
            return -1;
        }
    }
}
