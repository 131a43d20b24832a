/*
 * Stand-in for the media host the app's remote entries point at (http://localhost:8765/...).
 * Not part of the app: a small local test server built on the JDK's HttpServer.
 *
 *   java stubs/MediaHost.java [port]          (default 8765, audio from ./stubs/audio)
 *   MediaHost host = MediaHost.start(port[, audioDir]); ... host.stop();   (in tests)
 *
 * /audio/NAME   the WAV files of the audio folder (audio/wav)
 * /podcast.xml  RSS 2.0 feed, one item with an enclosure per file
 * /stream       endless live stream looping the files' PCM data in real time
 * /7.html       Shoutcast-v1-style status: CURRENT,STATUS,PEAK,MAX,UNIQUE,BITRATE,SONG TITLE
 * /page.html    a plain html page (not audio, not a status page)
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class MediaHost {

    public static final int DEFAULT_PORT = 8765;
    public static final int MAX_LISTENERS = 32;

    // One parsed WAV file
    static class Track {
        String name, title = "", artist = "", album = "";
        byte[] bytes;
        int dataOffset, dataLength, sampleRate, channels, bits;
    }

    private final int port;
    private final List<Track> tracks = new ArrayList<Track>();
    private final Set<String> uniqueClients = new HashSet<String>();
    private final long startTime = System.currentTimeMillis();
    private HttpServer server;
    private ExecutorService executor;
    private volatile boolean running;
    private int currentListeners, peakListeners;

    private MediaHost(int port, File audioDir) throws IOException {
        this.port = port;
        File[] files = audioDir.listFiles();
        if (files == null) {
            throw new IOException("No audio folder: " + audioDir.getAbsolutePath());
        }
        Arrays.sort(files);
        for (File file : files) {
            if (file.getName().toLowerCase().endsWith(".wav")) {
                tracks.add(readWav(file));
            }
        }
    }

    // Audio from stubs/audio under the working directory
    public static MediaHost start(int port) throws IOException {
        return start(port, new File("stubs/audio"));
    }

    public static MediaHost start(int port, File audioDir) throws IOException {
        final MediaHost host = new MediaHost(port, audioDir);
        host.server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        host.server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                try {
                    host.handle(exchange);
                } finally {
                    exchange.close();
                }
            }
        });
        host.executor = Executors.newCachedThreadPool();
        host.server.setExecutor(host.executor);
        host.running = true;
        host.server.start();
        return host;
    }

    public void stop() {
        running = false;
        server.stop(0);
        executor.shutdownNow();
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        start(port);
        System.out.println("MediaHost on http://localhost:" + port + "/");
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if (path.startsWith("/audio/")) {
            for (Track track : tracks) {
                if (path.equals("/audio/" + track.name)) {
                    send(exchange, "audio/wav", track.bytes);
                    return;
                }
            }
        } else if (path.equals("/podcast.xml")) {
            send(exchange, "application/rss+xml; charset=utf-8", feed().getBytes(StandardCharsets.UTF_8));
            return;
        } else if (path.equals("/stream")) {
            stream(exchange);
            return;
        } else if (path.equals("/7.html")) {
            send(exchange, "text/html", status().getBytes(StandardCharsets.UTF_8));
            return;
        } else if (path.equals("/page.html")) {
            String page = "<html><head><title>Media host</title></head><body><p>Nothing to hear here.</p></body></html>";
            send(exchange, "text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8));
            return;
        }
        send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
    }

    private void send(HttpExchange exchange, String type, byte[] body) throws IOException {
        send(exchange, 200, type, body);
    }

    private void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        if ("HEAD".equals(exchange.getRequestMethod())) {
            exchange.getResponseHeaders().set("Content-Length", String.valueOf(body.length));
            exchange.sendResponseHeaders(code, -1);
            return;
        }
        exchange.sendResponseHeaders(code, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.flush();
    }

    private String feed() {
        StringBuilder xml = new StringBuilder();
        xml.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<rss version=\"2.0\">\n<channel>\n")
                .append("<title>Stub Podcast</title>\n<link>http://localhost:").append(port).append("/</link>\n")
                .append("<description>Episodes served by the local media host</description>\n");
        for (Track track : tracks) {
            String url = "http://localhost:" + port + "/audio/" + track.name;
            xml.append("<item>\n<title>").append(escape(track.title)).append("</title>\n")
                    .append("<description>").append(escape(track.artist + " - " + track.album)).append("</description>\n")
                    .append("<enclosure url=\"").append(url).append("\" length=\"").append(track.bytes.length)
                    .append("\" type=\"audio/wav\"/>\n</item>\n");
        }
        return xml.append("</channel>\n</rss>\n").toString();
    }

    private synchronized String status() {
        // The STATUS field is fixed at 1, so this stub always reports the stream as up, unlike a
        // Shoutcast v1 server, which reports 0 while no source is connected.
        return "<html><body>" + currentListeners + ",1," + peakListeners + "," + MAX_LISTENERS + ","
                + uniqueClients.size() + "," + bitrate() + "," + currentTrack().title + "</body></html>";
    }

    private int bitrate() {
        Track track = tracks.get(0);
        return track.sampleRate * track.channels * track.bits / 1000;
    }

    private int byteRate(Track track) {
        return track.sampleRate * track.channels * track.bits / 8;
    }

    // The stream runs on one clock from start(): the track playing now
    private Track currentTrack() {
        long total = 0;
        for (Track track : tracks) {
            total += track.dataLength * 1000L / byteRate(track);
        }
        long at = (System.currentTimeMillis() - startTime) % Math.max(total, 1);
        for (Track track : tracks) {
            at -= track.dataLength * 1000L / byteRate(track);
            if (at < 0) {
                return track;
            }
        }
        return tracks.get(0);
    }

    private void stream(HttpExchange exchange) throws IOException {
        synchronized (this) {
            currentListeners++;
            peakListeners = Math.max(peakListeners, currentListeners);
            uniqueClients.add(exchange.getRemoteAddress().getAddress().getHostAddress());
        }
        try {
            exchange.getResponseHeaders().set("Content-Type", "audio/wav");
            exchange.getResponseHeaders().set("icy-br", String.valueOf(bitrate()));
            exchange.sendResponseHeaders(200, 0);
            OutputStream out = exchange.getResponseBody();
            // A WAV header with an open-ended size, then the PCM data of the tracks in turn
            Track first = tracks.get(0);
            ByteBuffer header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
            header.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(Integer.MAX_VALUE)
                    .put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16)
                    .putShort((short) 1).putShort((short) first.channels).putInt(first.sampleRate)
                    .putInt(byteRate(first)).putShort((short) (first.channels * first.bits / 8))
                    .putShort((short) first.bits)
                    .put("data".getBytes(StandardCharsets.US_ASCII)).putInt(Integer.MAX_VALUE - 36);
            out.write(header.array());
            int index = tracks.indexOf(currentTrack());
            long due = System.currentTimeMillis();
            while (running) {
                Track track = tracks.get(index);
                int chunk = byteRate(track) / 10;
                for (int pos = 0; running && pos < track.dataLength; pos += chunk) {
                    out.write(track.bytes, track.dataOffset + pos, Math.min(chunk, track.dataLength - pos));
                    out.flush();
                    due += 100;
                    long wait = due - System.currentTimeMillis();
                    if (wait > 0) {
                        Thread.sleep(wait);
                    }
                }
                index = (index + 1) % tracks.size();
            }
        } catch (IOException | InterruptedException e) {
            // the client went away or the host stopped
        } finally {
            synchronized (this) {
                currentListeners--;
            }
        }
    }

    private static Track readWav(File file) throws IOException {
        Track track = new Track();
        track.name = file.getName();
        track.title = track.name;
        track.bytes = Files.readAllBytes(file.toPath());
        ByteBuffer buf = ByteBuffer.wrap(track.bytes).order(ByteOrder.LITTLE_ENDIAN);
        int pos = 12;
        while (pos + 8 <= track.bytes.length) {
            String id = new String(track.bytes, pos, 4, StandardCharsets.US_ASCII);
            int size = buf.getInt(pos + 4);
            int body = pos + 8;
            if (id.equals("fmt ")) {
                track.channels = buf.getShort(body + 2);
                track.sampleRate = buf.getInt(body + 4);
                track.bits = buf.getShort(body + 14);
            } else if (id.equals("data")) {
                track.dataOffset = body;
                track.dataLength = Math.min(size, track.bytes.length - body);
            } else if (id.equals("LIST") && new String(track.bytes, body, 4, StandardCharsets.US_ASCII).equals("INFO")) {
                // INFO sub-chunks: INAM title, IART artist, IPRD album
                for (int sub = body + 4; sub + 8 <= body + size; ) {
                    String tag = new String(track.bytes, sub, 4, StandardCharsets.US_ASCII);
                    int len = buf.getInt(sub + 4);
                    String value = new String(track.bytes, sub + 8, len, StandardCharsets.ISO_8859_1).replace("\0", "").trim();
                    if (tag.equals("INAM") && !value.isEmpty()) {
                        track.title = value;
                    } else if (tag.equals("IART")) {
                        track.artist = value;
                    } else if (tag.equals("IPRD")) {
                        track.album = value;
                    }
                    sub += 8 + len + (len & 1);
                }
            }
            pos = body + size + (size & 1);
        }
        return track;
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
