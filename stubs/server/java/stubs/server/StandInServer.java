/*
 * Stand-in server: a small replacement, on the JDK's built-in HTTP server, for the app's servers
 * (config and auth feeds, sign-in, channels, guide, VOD, streams, statistics). It is not the real
 * service: each answer is computed from the request and the data files in stubs/server/data.
 * Start: java -cp target/test-classes stubs.server.StandInServer [port] [data folder]
 */
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

public final class StandInServer {

    /** The port config.xml points at. */
    public static final int DEFAULT_PORT = 8480;

    /** One part of the server: it registers its paths. */
    interface Area {
        void install(StandInServer server) throws IOException;
    }

    private final HttpServer http;
    private final File data;
    private final List<String> log = Collections.synchronizedList(new ArrayList<String>());

    private StandInServer(int port, File data) throws IOException {
        this.data = data;
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.setExecutor(Executors.newCachedThreadPool());
    }

    public static StandInServer start(int port, File data) throws IOException {
        StandInServer server = new StandInServer(port, data);
        Accounts accounts = new Accounts(server.data("accounts.xml"));
        Area[] areas = {new ConfigArea(accounts), new SignInArea(accounts), new ChannelsArea(accounts),
                new VodArea(accounts), new MediaArea()};
        for (Area area : areas) {
            area.install(server);
        }
        server.http.start();
        return server;
    }

    /** The data folder beside this program, found from the working directory. */
    public static File defaultData() {
        return new File(System.getProperty("standin.data", "stubs/server/data"));
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        File data = args.length > 1 ? new File(args[1]) : defaultData();
        StandInServer server = start(port, data);
        System.out.println("stand-in server on " + server.baseUrl() + ", data " + data.getAbsolutePath());
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + port();
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    /** Every request so far, as "METHOD path?query" and, for a body, " body". */
    public List<String> log() {
        synchronized (log) {
            return new ArrayList<>(log);
        }
    }

    File data(String name) {
        return new File(data, name);
    }

    interface Handler {
        void handle(Request request) throws IOException;
    }

    /** Registers a handler for a path prefix; each request is logged first. */
    void route(String path, final Handler handler) {
        http.createContext(path, exchange -> {
            try {
                Request request = new Request(exchange);
                log.add(request.method + " " + exchange.getRequestURI()
                        + (request.body.isEmpty() ? "" : " " + request.body));
                handler.handle(request);
            } catch (RuntimeException | IOException e) {
                e.printStackTrace();
                send(exchange, 500, "text/plain", String.valueOf(e));
            } finally {
                exchange.close();
            }
        });
    }

    static void send(HttpExchange exchange, int code, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        }
    }

    /** One request: its method, path, query and form parameters, body and headers. */
    static final class Request {
        final HttpExchange exchange;
        final String method;
        final String path;
        final String body;
        final Map<String, String> params = new LinkedHashMap<>();

        Request(HttpExchange exchange) throws IOException {
            this.exchange = exchange;
            method = exchange.getRequestMethod();
            path = exchange.getRequestURI().getPath();
            body = read(exchange.getRequestBody());
            parse(exchange.getRequestURI().getRawQuery());
            String type = exchange.getRequestHeaders().getFirst("Content-Type");
            if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
                parse(body);
            }
        }

        String param(String name) {
            return params.get(name);
        }

        String header(String name) {
            return exchange.getRequestHeaders().getFirst(name);
        }

        void send(int code, String type, String text) throws IOException {
            StandInServer.send(exchange, code, type, text);
        }

        private void parse(String query) {
            if (query == null || query.isEmpty()) {
                return;
            }
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                String key = eq < 0 ? pair : pair.substring(0, eq);
                String value = eq < 0 ? "" : pair.substring(eq + 1);
                params.put(URLDecoder.decode(key, StandardCharsets.UTF_8),
                        URLDecoder.decode(value, StandardCharsets.UTF_8));
            }
        }

        private static String read(InputStream in) throws IOException {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            return out.toString(StandardCharsets.UTF_8);
        }
    }

    static String readData(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }
}
