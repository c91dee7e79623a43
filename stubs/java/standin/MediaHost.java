// Stand-in for the dealer's media server (not the real one): takes the app's chunked multipart uploads and serves the stored files.
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import javax.imageio.ImageIO;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * POST {base}/Service1.svc/stream/Upload stores one chunk (multipart, boundary from the request) and answers
 * {"Status","Message","Response":mediaId}; GET {base}/Media/{id}/{name} returns the stored bytes. Files and
 * the index (media/index.json) live in the store directory shared with DealerServer.
 */
public class MediaHost {
    private static final Object LOCK = new Object();
    private static final Pattern MEDIA_PATH = Pattern.compile(".*/Media/(\\d+)/[^/]*$");
    private final HttpServer server;
    private final File dir;

    private MediaHost(HttpServer server, File dir) {
        this.server = server;
        this.dir = dir;
    }

    public static MediaHost start(String bind, int port, File storeDir) throws IOException {
        new File(storeDir, "media").mkdirs();
        HttpServer s = HttpServer.create(new InetSocketAddress(bind, port), 0);
        MediaHost h = new MediaHost(s, storeDir);
        s.createContext("/", h::handle);
        s.setExecutor(Executors.newCachedThreadPool());
        s.start();
        return h;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 3) {
            System.err.println("usage: MediaHost bindAddress port storeDir");
            System.exit(2);
        }
        MediaHost h = start(args[0], Integer.parseInt(args[1]), new File(args[2]));
        System.out.println("Media host (stand-in) at http://" + args[0] + ":" + h.port() + "/ storing in " + args[2]);
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            Matcher m = MEDIA_PATH.matcher(path);
            if (ex.getRequestMethod().equals("POST") && path.endsWith("/Service1.svc/stream/Upload")) {
                send(ex, 200, "application/json; charset=utf-8", upload(ex).getBytes(StandardCharsets.UTF_8));
            } else if (ex.getRequestMethod().equals("GET") && m.matches()) {
                JsonObject e = entry(dir, Integer.parseInt(m.group(1)));
                File f = e == null ? null : new File(new File(dir, "media"), e.get("File").getAsString());
                if (f == null || !f.exists()) send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
                else send(ex, 200, contentType(f.getName()), Files.readAllBytes(f.toPath()));
            } else if (ex.getRequestMethod().equals("GET")) {
                send(ex, 200, "text/plain", "Media host stand-in\n".getBytes(StandardCharsets.UTF_8));
            } else {
                send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            }
        } catch (RuntimeException e) {
            send(ex, 200, "application/json; charset=utf-8", reply("4000", "Invalid request - " + e, 0).getBytes(StandardCharsets.UTF_8));
        }
    }

    private String upload(HttpExchange ex) throws IOException {
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        Matcher bm = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(type == null ? "" : type);
        if (!bm.find()) return reply("4000", "Not a multipart request", 0);
        Map<String, String> fields = new HashMap<>();
        byte[][] file = new byte[1][];
        String[] fileName = new String[1];
        parseMultipart(ex.getRequestBody().readAllBytes(), bm.group(1), fields, file, fileName);
        if (file[0] == null) return reply("4000", "No uploadedfile part", 0);

        JsonObject site = readSite(dir);
        if (site == null) return reply("1001", "Media host has no site keys", 0);
        String key = ex.getRequestHeaders().getFirst("Security-Key");
        if (key == null || !key.equals(site.get("MediaSecurityKey").getAsString())) return reply("1006", "Invalid security key", 0);
        String dealer = fields.getOrDefault("DealerCode", "");
        boolean known = false;
        for (JsonElement d : site.getAsJsonArray("DealerCodes")) known |= d.getAsString().equalsIgnoreCase(dealer);
        if (!known) return reply("1007", "Dealer not found: " + dealer, 0);

        int mediaId = num(fields.get("MediaID")), chunk = Math.max(1, num(fields.get("ChunkNumber")));
        int chunkSize = num(fields.get("ChunkSize")) > 0 ? num(fields.get("ChunkSize")) : 1024 * 1024;
        String stage = fields.getOrDefault("Stage", "2");
        String name = new File(fileName[0] == null ? "upload.bin" : fileName[0]).getName().replaceAll("[^A-Za-z0-9._-]", "_");
        return withIndex(dir, index -> {
            JsonObject e = null;
            for (JsonElement el : index) if (el.getAsJsonObject().get("MediaId").getAsInt() == mediaId) e = el.getAsJsonObject();
            if (mediaId != 0 && e == null) return reply("4000", "Unknown MediaID " + mediaId, 0);
            long offset = (long) (chunk - 1) * chunkSize;
            if (e == null) {
                int id = 1;
                for (JsonElement el : index) id = Math.max(id, el.getAsJsonObject().get("MediaId").getAsInt() + 1);
                e = new JsonObject();
                e.addProperty("MediaId", id);
                e.addProperty("FileName", name);
                e.addProperty("File", id + "-" + name);
                e.addProperty("FileType", num(fields.get("FileType")));
                e.addProperty("DealerCode", dealer);
                e.addProperty("UniqueBookingId", num(fields.get("UniqueBookingID")));
                e.addProperty("InspectionId", num(fields.get("InspectionID")));
                e.addProperty("ItemId", num(fields.get("InspectionItemID")));
                e.addProperty("AgentNumber", num(fields.get("AgentNumber")));
                e.addProperty("Created", Store.now());
                index.add(e);
                offset = 0;
            }
            File f = new File(new File(dir, "media"), e.get("File").getAsString());
            try (RandomAccessFile raf = new RandomAccessFile(f, "rw")) {
                raf.seek(offset);
                raf.write(file[0]);
                e.addProperty("Size", raf.length());
            } catch (IOException io) {
                return reply("1001", "Could not store file - " + io.getMessage(), 0);
            }
            e.addProperty("Chunks", chunk);
            e.addProperty("Complete", stage.equals("2"));
            return reply("1000", "Chunk " + chunk + " stored", e.get("MediaId").getAsInt());
        });
    }

    /** Splits a multipart body into text fields and the file part (bytes kept exact). */
    static void parseMultipart(byte[] body, String boundary, Map<String, String> fields, byte[][] file, String[] fileName) {
        byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') break;
            int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            if (headEnd < 0) break;
            String head = new String(body, start, headEnd - start, StandardCharsets.UTF_8);
            int next = indexOf(body, ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1), headEnd + 4);
            if (next < 0) break;
            byte[] content = java.util.Arrays.copyOfRange(body, headEnd + 4, next);
            Matcher n = Pattern.compile("name=\"([^\"]*)\"").matcher(head);
            Matcher fn = Pattern.compile("filename=\"([^\"]*)\"").matcher(head);
            if (fn.find()) {
                file[0] = content;
                fileName[0] = fn.group(1);
            } else if (n.find()) {
                fields.put(n.group(1), new String(content, StandardCharsets.UTF_8));
            }
            pos = next + 2;
        }
    }

    private static int indexOf(byte[] data, byte[] pat, int from) {
        outer:
        for (int i = Math.max(0, from); i <= data.length - pat.length; i++) {
            for (int j = 0; j < pat.length; j++) if (data[i + j] != pat[j]) continue outer;
            return i;
        }
        return -1;
    }

    // ---- the shared store directory ----

    /** Runs f on the media index under a lock that also holds across processes, then writes the index back. */
    static <T> T withIndex(File storeDir, Function<JsonArray, T> f) {
        File media = new File(storeDir, "media");
        media.mkdirs();
        File idx = new File(media, "index.json");
        synchronized (LOCK) {
            try (FileChannel ch = FileChannel.open(new File(media, "index.lock").toPath(), StandardOpenOption.CREATE, StandardOpenOption.WRITE);
                 FileLock ignored = ch.lock()) {
                JsonArray index = idx.exists() ? JsonParser.parseString(Files.readString(idx.toPath())).getAsJsonArray() : new JsonArray();
                T result = f.apply(index);
                // written aside and moved in, so a reader outside the lock never sees a half-written index
                File tmp = new File(media, "index.json.tmp");
                Files.writeString(tmp.toPath(), Store.GSON.toJson(index));
                Files.move(tmp.toPath(), idx.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
                return result;
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
    }

    static JsonArray readIndex(File storeDir) {
        return withIndex(storeDir, index -> index);
    }

    static JsonObject entry(File storeDir, int id) {
        for (JsonElement e : readIndex(storeDir)) if (e.getAsJsonObject().get("MediaId").getAsInt() == id) return e.getAsJsonObject();
        return null;
    }

    static JsonObject readSite(File storeDir) throws IOException {
        File f = new File(storeDir, "site.json");
        return f.exists() ? JsonParser.parseString(Files.readString(f.toPath())).getAsJsonObject() : null;
    }

    /** A small picture (shapes only, no fonts needed) in "png" or "jpg". */
    static byte[] picture(String seed, int w, int h, String format) {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        int hash = seed.hashCode();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, w, h);
        g.setColor(new Color(0x40 + (hash & 0x7f), 0x40 + ((hash >> 8) & 0x7f), 0x40 + ((hash >> 16) & 0x7f)));
        g.fillRoundRect(w / 8, h / 3, w * 3 / 4, h / 3, h / 6, h / 6);
        g.fillRect(w / 4, h / 5, w / 2, h / 5);
        g.setColor(Color.DARK_GRAY);
        g.fillOval(w / 4 - h / 10, h * 2 / 3 - h / 10, h / 5, h / 5);
        g.fillOval(w * 3 / 4 - h / 10, h * 2 / 3 - h / 10, h / 5, h / 5);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(img, format, out);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        return out.toByteArray();
    }

    private static String contentType(String name) {
        String n = name.toLowerCase();
        if (n.endsWith(".jpg") || n.endsWith(".jpeg")) return "image/jpeg";
        if (n.endsWith(".png")) return "image/png";
        if (n.endsWith(".mp4")) return "video/mp4";
        return "application/octet-stream";
    }

    private static int num(String s) {
        try {
            return s == null ? 0 : Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static String reply(String status, String message, int id) {
        return Store.GSON.toJson(Store.map("Status", status, "Message", message, "Response", id));
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length);
        try (OutputStream o = ex.getResponseBody()) {
            o.write(body);
        }
    }
}
