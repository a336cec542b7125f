/*
 * Stand-in for the station's server (the real one cannot be had here). It plays a playlist, each
 * track for a set time from its start, and answers the app's API from that and the clock:
 *   GET /api/NowPlaying  {"current_track": {"title", "artwork_url", "artwork_url_large"}}
 *   GET /api/History     {"tracks": [{"title", "artwork_url"}, ...]}, started so far, newest first
 *                        (one round of the playlist at most)
 *   GET /logo.png, /art/N.png, /art/N_large.png  small solid PNGs it makes
 * It serves no audio: the stream is the host's (Robolectric's MediaPlayer shadow).
 * Run alone: java stubs/station/StationServer.java [port] [playlist]
 */
package station;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import javax.imageio.ImageIO;

public class StationServer {
    private final HttpServer server;
    private final List<String> playlist;
    private final long trackMillis;
    private final long startedAt = System.currentTimeMillis();

    public StationServer(int port, List<String> playlist, long trackMillis) throws IOException {
        this.playlist = playlist;
        this.trackMillis = trackMillis;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static List<String> readPlaylist(String path) throws IOException {
        List<String> tracks = new ArrayList<>();
        for (String line : Files.readAllLines(Paths.get(path), StandardCharsets.UTF_8)) {
            if (!line.trim().isEmpty()) {
                tracks.add(line.trim());
            }
        }
        return tracks;
    }

    public void stop() {
        server.stop(0);
    }

    /** How many tracks have started since the server started; the current one is the last. */
    private int tracksStarted() {
        return (int) ((System.currentTimeMillis() - startedAt) / trackMillis) + 1;
    }

    private String trackJson(int n, String base) {
        String title = playlist.get(n % playlist.size()).replace("\\", "\\\\").replace("\"", "\\\"");
        return "{\"title\": \"" + title + "\", \"artwork_url\": \"" + base + "/art/" + n + ".png\", "
                + "\"artwork_url_large\": \"" + base + "/art/" + n + "_large.png\"}";
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String base = "http://" + exchange.getRequestHeaders().getFirst("Host");
        int started = tracksStarted();
        if (path.equals("/api/NowPlaying")) {
            send(exchange, "application/json", ("{\"current_track\": " + trackJson(started - 1, base) + "}").getBytes(StandardCharsets.UTF_8));
        } else if (path.equals("/api/History")) {
            StringBuilder tracks = new StringBuilder();
            for (int n = started - 1; n >= Math.max(0, started - playlist.size()); n--) {
                tracks.append(tracks.length() == 0 ? "" : ", ").append(trackJson(n, base));
            }
            send(exchange, "application/json", ("{\"tracks\": [" + tracks + "]}").getBytes(StandardCharsets.UTF_8));
        } else if (path.equals("/logo.png")) {
            send(exchange, "image/png", png(Color.DARK_GRAY, 64));
        } else if (path.matches("/art/\\d+(_large)?\\.png")) {
            int n = Integer.parseInt(path.replaceAll("\\D", ""));
            Color color = Color.getHSBColor((n % playlist.size()) / (float) playlist.size(), 0.7f, 0.9f);
            send(exchange, "image/png", png(color, path.contains("_large") ? 256 : 64));
        } else {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        }
    }

    private static byte[] png(Color color, int size) throws IOException {
        BufferedImage image = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < size; y++) {
            for (int x = 0; x < size; x++) {
                image.setRGB(x, y, color.getRGB());
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    private static void send(HttpExchange exchange, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 18080;
        String playlist = args.length > 1 ? args[1] : "stubs/playlist.txt";
        new StationServer(port, readPlaylist(playlist), 180000);
        System.out.println("Station stand-in on http://127.0.0.1:" + port + "/ playing " + playlist);
    }
}
