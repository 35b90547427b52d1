/*
 * Stand-in for the ad server, for trying the library on this machine; it is not the real ad
 * server. Start it with `java stubs/AdServer.java [port]` (8080 by default); it listens on
 * localhost only.
 *
 * GET /ad?type=<n>&w=<dp>&h=<dp> answers {"status":"ok","ad":{...}} when the request carries a
 * Basic Authorization header, and {"status":"unauthorized"} when it does not. Type 2 gets a VAST
 * video ad; any other type gets HTML sized to w and h. /impression and /click answer 200 and print
 * one line each. The media file is not served.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;

public class AdServer {

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/ad", AdServer::ad);
        server.createContext("/impression", AdServer::track);
        server.createContext("/click", AdServer::track);
        server.start();
        System.out.println("Ad server stand-in on http://localhost:" + port + "/");
    }

    private static void ad(HttpExchange exchange) throws IOException {
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        if (auth == null || !auth.startsWith("Basic ")) {
            send(exchange, "{\"status\":\"unauthorized\"}");
            return;
        }
        String type = param(exchange.getRequestURI(), "type", "0");
        String base = "http://" + exchange.getRequestHeaders().getFirst("Host") + "/";
        String click = base + "click?type=" + type;
        String fields;
        if (type.equals("2")) {
            String vast = "<VAST version=\"2.0\"><Ad id=\"1\"><InLine><AdSystem>AdServer stand-in</AdSystem>"
                    + "<AdTitle>Video ad</AdTitle><Impression>" + base + "impression?type=2</Impression>"
                    + "<Creatives><Creative><Linear><Duration>00:00:15</Duration>"
                    + "<VideoClicks><ClickThrough>" + click + "</ClickThrough></VideoClicks>"
                    + "<MediaFiles><MediaFile type=\"video/mp4\" width=\"640\" height=\"360\">" + base
                    + "media/video.mp4</MediaFile></MediaFiles></Linear></Creative></Creatives></InLine></Ad></VAST>";
            fields = "\"format\":\"video\",\"vast\":" + quote(vast) + ",\"skip\":5";
        } else {
            String w = param(exchange.getRequestURI(), "w", "320");
            String h = param(exchange.getRequestURI(), "h", "50");
            String html = "<a href=\"" + click + "\"><div style=\"width:" + w + "px;height:" + h
                    + "px;background:#1565c0;color:#fff;font:16px sans-serif\">Ad " + w + "x" + h + "</div></a>";
            fields = "\"format\":\"" + (type.equals("1") ? "interstitial" : "banner") + "\",\"html\":" + quote(html)
                    + ",\"click_url\":" + quote(click);
        }
        send(exchange, "{\"status\":\"ok\",\"ad\":{\"provider_id\":1," + fields + "}}");
    }

    private static void track(HttpExchange exchange) throws IOException {
        System.out.println(exchange.getRequestURI().getPath().substring(1) + " " + exchange.getRequestURI());
        send(exchange, "");
    }

    private static String param(URI uri, String name, String fallback) {
        if (uri.getQuery() != null) {
            for (String pair : uri.getQuery().split("&")) {
                if (pair.startsWith(name + "=")) {
                    return pair.substring(name.length() + 1);
                }
            }
        }
        return fallback;
    }

    private static String quote(String text) {
        return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private static void send(HttpExchange exchange, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, bytes.length == 0 ? -1 : bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }
}
