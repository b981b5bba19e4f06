// Stand-in for the Hong Kong government's holiday server, which can't be reached here: a small
// HTTP server on this machine that serves stubs/tc.ics. The JVM's http.proxyHost and
// http.proxyPort point HKPublicHoliday's own URL at it.
package standin;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;

public class HolidayServer {
    private static HttpServer server;

    /** Starts the server once, on the port that http.proxyPort names. */
    public static synchronized void start() throws IOException {
        if (server != null) return;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.getInteger("http.proxyPort", 18231)), 0);
        server.createContext("/common/ical/tc.ics", exchange -> {
            byte[] body;
            try (InputStream in = HolidayServer.class.getResourceAsStream("/tc.ics")) {
                body = in.readAllBytes();
            }
            exchange.getResponseHeaders().set("Content-Type", "text/calendar; charset=utf-8");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }
}
