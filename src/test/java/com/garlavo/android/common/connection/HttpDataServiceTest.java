/*
 * Tests HttpDataService.getRemoteData against a local JDK HttpServer. A conditional request is
 * answered from the HTTP cache, an unknown path becomes NotFoundException, and both a refused
 * connection and a truncated gzip body become ConnectionException. Each test gets a fresh server
 * on a free port, and the /feed handler logs the If-Modified-Since header of every request it
 * sees.
 */
package com.garlavo.android.common.connection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.garlavo.android.CacheConfig;
import com.garlavo.android.common.database.DBUtil;
import com.garlavo.android.common.exception.ConnectionException;
import com.garlavo.android.common.exception.NotFoundException;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.GZIPOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HttpDataServiceTest {

    /**
     * Sent as Last-Modified with a full answer. A request that echoes this exact value back gets
     * 304.
     */
    private static final String LAST_MODIFIED = "Wed, 09 Dec 2026 10:00:00 GMT";

    private HttpServer server;
    /**
     * Holds one entry per /feed request, null when the header was absent, so a first fetch can be
     * told apart from a revalidation.
     */
    private final List<String> ifModifiedSince = new ArrayList<>();
    private String base;

    @Before
    public void startServer() throws Exception {
        // the framework's own setting: cache every answer (the app caches none)
        CacheConfig.CACHE_TYPE = HttpDataCacheControl.CACHE_TYPE_ALL_EXCEPT_BLACK_LIST;
        // Runs before any request, so the first call of each test can store its answer in the
        // cache.
        DBUtil.initHttpDataCache(RuntimeEnvironment.getApplication());
        // Port 0 lets the system pick a free port; base is built from the port actually bound
        // after start.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/feed", exchange -> {
            String since = exchange.getRequestHeaders().getFirst("If-Modified-Since");
            ifModifiedSince.add(since);
            if (LAST_MODIFIED.equals(since)) {
                // A length of -1 tells the JDK server there is no body, which a 304 answer must
                // not have.
                exchange.sendResponseHeaders(304, -1);
            } else {
                // The é is two bytes in UTF-8, so the assertions also check that the body is
                // decoded as UTF-8, both fresh and from the cache.
                byte[] body = "channels \u00e9".getBytes(StandardCharsets.UTF_8);
                exchange.getResponseHeaders().set("Last-Modified", LAST_MODIFIED);
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
            exchange.close();
        });
        server.createContext("/cut", exchange -> {
            ByteArrayOutputStream gzip = new ByteArrayOutputStream();
            try (GZIPOutputStream out = new GZIPOutputStream(gzip)) {
                out.write("channels".getBytes(StandardCharsets.UTF_8));
            }
            // Sends the first n/2 bytes (rounded down) of an n-byte gzip stream. Content-Length
            // matches the shorter body, so the HTTP transfer itself completes, and only
            // decompression meets the early end.
            byte[] half = Arrays.copyOf(gzip.toByteArray(), gzip.size() / 2);
            exchange.getResponseHeaders().set("Content-Encoding", "gzip");
            exchange.sendResponseHeaders(200, half.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(half);
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    @Test
    public void answersFromCacheWhenNotModified() throws Exception {
        // The first call has nothing cached, sends no If-Modified-Since and gets 200. The second
        // sends the stored Last-Modified, gets 304, and must still return the cached body.
        assertEquals("channels \u00e9", HttpDataService.getRemoteData(base + "/feed"));
        assertEquals("channels \u00e9", HttpDataService.getRemoteData(base + "/feed"));
        assertEquals(2, ifModifiedSince.size());
        assertEquals(null, ifModifiedSince.get(0));
        assertEquals(LAST_MODIFIED, ifModifiedSince.get(1));
    }

    @Test
    public void missingPageIsNotFound() throws Exception {
        try {
            // No context is registered for /missing, so the JDK server answers 404.
            HttpDataService.getRemoteData(base + "/missing");
            fail();
        } catch (NotFoundException expected) {
        }
    }

    @Test
    public void refusedConnectionIsAConnectionError() throws Exception {
        // Stopping the server frees the port, so the request is refused instead of answered.
        server.stop(0);
        try {
            HttpDataService.getRemoteData(base + "/feed");
            fail();
        } catch (ConnectionException expected) {
        }
    }

    /** A gzip answer cut off halfway is an error, not an empty page. */
    @Test
    public void answerCutOffIsAConnectionError() throws Exception {
        try {
            HttpDataService.getRemoteData(base + "/cut");
            fail();
        } catch (ConnectionException expected) {
        }
    }
}
