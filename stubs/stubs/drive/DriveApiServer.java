// Stand-in for the Google Drive v3 REST API (www.googleapis.com), serving a folder on disk over
// HTTPS: files list/get/create/update/copy/delete, resumable uploads, media, thumbnails and about.
// A file's id is its inode, so it stays the same across rename and move; "root" names the folder.
package stubs.drive;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.security.KeyStore;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.GZIPInputStream;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class DriveApiServer {
    static final String FOLDER = "application/vnd.google-apps.folder";
    static final Pattern TERM = Pattern.compile("\\G\\s*(?:'((?:[^'\\\\]|\\\\.)*)'\\s+in\\s+parents"
            + "|name\\s*(=|contains)\\s*'((?:[^'\\\\]|\\\\.)*)'|trashed\\s*=\\s*(true|false))\\s*(and\\b|$)");

    /** Files per page of files.list. */
    public int pageSize = 100;
    final Path root;
    final HttpsServer server;
    final Map<String, Object[]> uploads = new HashMap<>();
    int nextUpload;

    DriveApiServer(Path root, InetSocketAddress address) throws Exception {
        this.root = root.toRealPath();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream("target/tls/server.p12")) {
            keys.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, "changeit".toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);
        server = HttpsServer.create(address, 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", this::handle);
        server.start();
    }

    /** Serves folder (made if missing) as the Drive of every account at www.googleapis.com (127.0.0.5:443). */
    public static DriveApiServer start(File folder) throws Exception {
        folder.mkdirs();
        return new DriveApiServer(folder.toPath(), new InetSocketAddress("127.0.0.5", 443));
    }

    static final class ApiError extends Exception {
        final int code;
        final String reason;

        ApiError(int code, String reason, String message) {
            super(message);
            this.code = code;
            this.reason = reason;
        }
    }

    synchronized void handle(HttpExchange ex) throws IOException {
        try {
            String auth = ex.getRequestHeaders().getFirst("Authorization");
            // Any Authorization header of "Bearer " followed by some text is accepted. The real
            // Drive API checks the token and answers 401 for an unknown or expired one.
            if (auth == null || !auth.startsWith("Bearer ") || auth.length() == 7)
                throw new ApiError(401, "authError", "Invalid Credentials");
            String method = ex.getRequestHeaders().getFirst("X-HTTP-Method-Override");
            method = method != null ? method : ex.getRequestMethod();
            Map<String, String> q = query(ex.getRequestURI().getRawQuery());
            String[] p = ex.getRequestURI().getPath().replaceFirst("^/download/", "/").substring(1).split("/");
            String host = "https://" + ex.getRequestHeaders().getFirst("Host");
            if (p.length == 2 && p[0].equals("thumbnail")) {
                send(ex, 200, "image/png", thumbnail(byId(p[1])));
            } else if (p.length == 3 && p[2].equals("about")) {
                long used = 0;
                try (Stream<Path> all = Files.walk(root)) {
                    for (Path f : (Iterable<Path>) all::iterator) used += Files.isRegularFile(f) ? Files.size(f) : 0;
                }
                JsonObject quota = new JsonObject();
                quota.addProperty("limit", String.valueOf(used + Files.getFileStore(root).getUsableSpace()));
                quota.addProperty("usage", String.valueOf(used));
                JsonObject about = new JsonObject();
                about.addProperty("kind", "drive#about");
                about.add("storageQuota", quota);
                json(ex, 200, about, q.get("fields"), null);
            } else if (p[0].equals("upload") && method.equals("POST") && "resumable".equals(q.get("uploadType"))) {
                JsonObject meta = JsonParser.parseString(body(ex)).getAsJsonObject();
                String id = String.valueOf(++nextUpload);
                Path temp = Files.createTempFile("upload", null);
                uploads.put(id, new Object[]{parentOf(meta, null), meta.get("name").getAsString(), temp, q.get("fields")});
                ex.getResponseHeaders().set("Location", host + "/upload/drive/v3/files?uploadType=resumable&upload_id=" + id);
                send(ex, 200, null, new byte[0]);
            } else if (p[0].equals("upload") && method.equals("PUT") && uploads.containsKey(q.get("upload_id"))) {
                Object[] up = uploads.get(q.get("upload_id"));
                Matcher range = Pattern.compile("bytes (?:\\d+-\\d+|\\*)/(\\d+)").matcher(ex.getRequestHeaders().getFirst("Content-Range"));
                if (!range.matches()) throw new ApiError(400, "badContent", "Bad Content-Range");
                Path temp = (Path) up[2];
                try (InputStream in = in(ex); OutputStream out = Files.newOutputStream(temp, StandardOpenOption.APPEND)) {
                    in.transferTo(out);
                }
                long received = Files.size(temp);
                if (received < Long.parseLong(range.group(1))) {
                    ex.getResponseHeaders().set("Range", "bytes=0-" + (received - 1));
                    send(ex, 308, null, new byte[0]);
                    return;
                }
                uploads.remove(q.get("upload_id"));
                Path target = ((Path) up[0]).resolve((String) up[1]);
                // Because of REPLACE_EXISTING, a finished upload overwrites a file of the same
                // name in that parent. Real Drive allows duplicate names in a folder, so it would
                // keep both files.
                Files.move(temp, target, StandardCopyOption.REPLACE_EXISTING);
                json(ex, 200, meta(target, host), (String) up[3], "kind,id,name,mimeType");
            } else if (p.length == 3 && p[2].equals("files") && method.equals("GET")) {
                list(ex, q, host);
            } else if (p.length == 3 && p[2].equals("files") && method.equals("POST")) {
                JsonObject meta = JsonParser.parseString(body(ex)).getAsJsonObject();
                Path target = parentOf(meta, null).resolve(meta.get("name").getAsString());
                // Files.createDirectory and Files.createFile fail on a name that is already taken,
                // which gives 409 conflict below. Real Drive would create a second file with the
                // same name. A PATCH rename onto a taken name fails the same way through
                // Files.move.
                if (meta.has("mimeType") && FOLDER.equals(meta.get("mimeType").getAsString())) Files.createDirectory(target);
                else Files.createFile(target);
                json(ex, 200, meta(target, host), q.get("fields"), "kind,id,name,mimeType");
            } else if (p.length == 4 && p[2].equals("files")) {
                Path file = byId(p[3]);
                if (method.equals("GET") && "media".equals(q.get("alt"))) {
                    send(ex, 200, "application/octet-stream", Files.readAllBytes(file));
                } else if (method.equals("GET")) {
                    json(ex, 200, meta(file, host), q.get("fields"), "kind,id,name,mimeType");
                } else if (method.equals("DELETE")) {
                    try (Stream<Path> all = Files.walk(file)) {
                        for (Path f : all.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) Files.delete(f);
                    }
                    send(ex, 204, null, null);
                } else if (method.equals("PATCH")) {
                    String text = body(ex);
                    JsonObject meta = text.isEmpty() ? new JsonObject() : JsonParser.parseString(text).getAsJsonObject();
                    Path parent = file.getParent();
                    if (q.get("addParents") != null) {
                        boolean removed = false;
                        for (String r : q.getOrDefault("removeParents", "").split(",")) removed |= !r.isEmpty() && byId(r).equals(parent);
                        if (!removed)
                            throw new ApiError(403, "cannotAddParent", "Increasing the number of parents is not allowed.");
                        parent = byId(q.get("addParents"));
                    }
                    Path target = parent.resolve(meta.has("name") ? meta.get("name").getAsString() : file.getFileName().toString());
                    if (!target.equals(file)) Files.move(file, target);
                    json(ex, 200, meta(target, host), q.get("fields"), "kind,id,name,mimeType");
                } else throw new ApiError(405, "methodNotAllowed", "Method not allowed");
            } else if (p.length == 5 && p[2].equals("files") && p[4].equals("copy") && method.equals("POST")) {
                Path file = byId(p[3]);
                if (Files.isDirectory(file)) throw new ApiError(403, "cannotCopyFile", "Folders cannot be copied.");
                JsonObject meta = JsonParser.parseString(body(ex)).getAsJsonObject();
                Path target = parentOf(meta, file.getParent()).resolve(meta.has("name") ? meta.get("name").getAsString() : file.getFileName().toString());
                Files.copy(file, target);
                json(ex, 200, meta(target, host), q.get("fields"), "kind,id,name,mimeType");
            } else throw new ApiError(404, "notFound", "Not Found");
        } catch (ApiError e) {
            error(ex, e.code, e.reason, e.getMessage());
        } catch (FileAlreadyExistsException e) {
            error(ex, 409, "conflict", "A file with this name already exists.");
        } catch (NoSuchFileException e) {
            error(ex, 404, "notFound", "File not found.");
        } catch (IOException e) {
            error(ex, 500, "backendError", e.toString());
        } catch (RuntimeException e) {
            error(ex, 400, "invalid", "Invalid Value: " + e);
        }
    }

    void list(HttpExchange ex, Map<String, String> q, String host) throws IOException, ApiError {
        String query = q.getOrDefault("q", "");
        Path parent = null;
        String name = null, op = null;
        boolean trashed = false;
        Matcher m = TERM.matcher(query);
        int end = 0;
        // Only three kinds of term are understood, joined by "and": "'id' in parents", a name
        // test, and a trashed test. Anything else, such as "or", "not" or mimeType, stops the loop
        // short and gives 400. The real Drive query language accepts those.
        while (end < query.length() && m.find() && m.start() == end) {
            if (m.group(1) != null) parent = byId(unescape(m.group(1)));
            if (m.group(3) != null) { op = m.group(2); name = unescape(m.group(3)); }
            if (m.group(4) != null) trashed = Boolean.parseBoolean(m.group(4));
            end = m.end();
        }
        if (end < query.trim().length()) throw new ApiError(400, "invalid", "Invalid Value");
        List<Path> found = new ArrayList<>();
        try (Stream<Path> all = parent != null ? Files.list(parent) : Files.walk(root).skip(1)) {
            for (Path f : (Iterable<Path>) all.sorted()::iterator) {
                String n = f.getFileName().toString();
                // Nothing here is ever trashed, so "trashed = true" matches no file, while real
                // Drive would return the files in the trash.
                if (!trashed && (name == null || (op.equals("=") ? n.equals(name) : n.toLowerCase().contains(name.toLowerCase()))))
                    found.add(f);
            }
        }
        // A page token is a plain decimal offset into the sorted list, for example "100" for the
        // second page, unlike the opaque tokens of real Drive. If files are added or removed
        // between calls, the pages shift.
        int from = Integer.parseInt(q.getOrDefault("pageToken", "0"));
        int to = Math.min(found.size(), from + pageSize);
        JsonArray files = new JsonArray();
        for (Path f : found.subList(from, to)) files.add(meta(f, host));
        JsonObject result = new JsonObject();
        result.addProperty("kind", "drive#fileList");
        if (to < found.size()) result.addProperty("nextPageToken", String.valueOf(to));
        result.addProperty("incompleteSearch", false);
        result.add("files", files);
        json(ex, 200, result, q.get("fields"), "kind,nextPageToken,incompleteSearch,files(kind,id,name,mimeType)");
    }

    JsonObject meta(Path f, String host) throws IOException {
        JsonObject o = new JsonObject();
        String mime = Files.isDirectory(f) ? FOLDER : URLConnection.guessContentTypeFromName(f.getFileName().toString());
        o.addProperty("kind", "drive#file");
        o.addProperty("id", id(f));
        o.addProperty("name", f.equals(root) ? "My Drive" : f.getFileName().toString());
        o.addProperty("mimeType", mime == null ? "application/octet-stream" : mime);
        JsonArray parents = new JsonArray();
        if (!f.equals(root)) parents.add(id(f.getParent()));
        o.add("parents", parents);
        o.addProperty("modifiedTime", Instant.ofEpochMilli(Files.getLastModifiedTime(f).toMillis()).toString());
        if (!Files.isDirectory(f)) o.addProperty("size", String.valueOf(Files.size(f)));
        if (mime != null && mime.startsWith("image/")) o.addProperty("thumbnailLink", host + "/thumbnail/" + id(f));
        return o;
    }

    static String id(Path f) throws IOException {
        return Long.toString((Long) Files.getAttribute(f, "unix:ino"), 36);
    }

    Path byId(String id) throws IOException, ApiError {
        if (id.equals("root")) return root;
        try (Stream<Path> all = Files.walk(root)) {
            for (Path f : (Iterable<Path>) all::iterator) if (id(f).equals(id)) return f;
        }
        throw new ApiError(404, "notFound", "File not found: " + id + ".");
    }

    Path parentOf(JsonObject meta, Path fallback) throws IOException, ApiError {
        if (!meta.has("parents")) return fallback != null ? fallback : root;
        Path parent = byId(meta.getAsJsonArray("parents").get(0).getAsString());
        if (!Files.isDirectory(parent)) throw new ApiError(400, "invalidParent", "The parent is not a folder.");
        return parent;
    }

    static byte[] thumbnail(Path f) throws IOException, ApiError {
        BufferedImage image = ImageIO.read(f.toFile());
        if (image == null) throw new ApiError(404, "notFound", "No thumbnail.");
        double scale = Math.min(1.0, 220.0 / Math.max(image.getWidth(), image.getHeight()));
        int w = Math.max(1, (int) (image.getWidth() * scale)), h = Math.max(1, (int) (image.getHeight() * scale));
        BufferedImage small = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        small.getGraphics().drawImage(image.getScaledInstance(w, h, Image.SCALE_SMOOTH), 0, 0, null);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(small, "png", out);
        return out.toByteArray();
    }

    /** Keeps the fields that a partial-response spec such as "nextPageToken, files(id, name)" names. */
    static JsonElement filter(JsonElement e, String fields) {
        if (e.isJsonArray()) {
            JsonArray out = new JsonArray();
            for (JsonElement item : e.getAsJsonArray()) out.add(filter(item, fields));
            return out;
        }
        JsonObject out = new JsonObject();
        int depth = 0, start = 0;
        for (int i = 0; i <= fields.length(); i++) {
            char c = i < fields.length() ? fields.charAt(i) : ',';
            if (c == '(') depth++;
            if (c == ')') depth--;
            if (c != ',' || depth != 0) continue;
            String part = fields.substring(start, i).trim();
            start = i + 1;
            int open = part.indexOf('(');
            String key = open < 0 ? part : part.substring(0, open).trim();
            JsonElement value = e.getAsJsonObject().get(key);
            if (value != null) out.add(key, open < 0 ? value : filter(value, part.substring(open + 1, part.length() - 1)));
        }
        return out;
    }

    static void json(HttpExchange ex, int code, JsonObject o, String fields, String defaults) throws IOException {
        String spec = fields != null ? fields : defaults;
        send(ex, code, "application/json; charset=UTF-8", (spec == null ? o : filter(o, spec)).toString().getBytes(StandardCharsets.UTF_8));
    }

    static void error(HttpExchange ex, int code, String reason, String message) throws IOException {
        JsonObject item = new JsonObject();
        item.addProperty("domain", "global");
        item.addProperty("reason", reason);
        item.addProperty("message", message);
        JsonArray errors = new JsonArray();
        errors.add(item);
        JsonObject error = new JsonObject();
        error.addProperty("code", code);
        error.addProperty("message", message);
        error.add("errors", errors);
        JsonObject o = new JsonObject();
        o.add("error", error);
        json(ex, code, o, null, null);
    }

    static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        if (type != null) ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body == null ? -1 : body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            if (body != null) out.write(body);
        }
    }

    /** The request body, unpacked when the client sent it gzip-encoded. */
    static InputStream in(HttpExchange ex) throws IOException {
        boolean gzip = "gzip".equals(ex.getRequestHeaders().getFirst("Content-Encoding"));
        return gzip ? new GZIPInputStream(ex.getRequestBody()) : ex.getRequestBody();
    }

    static String body(HttpExchange ex) throws IOException {
        try (InputStream in = in(ex)) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    static Map<String, String> query(String raw) {
        Map<String, String> q = new LinkedHashMap<>();
        if (raw != null)
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                q.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
                        eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        return q;
    }

    static String unescape(String s) {
        return s.replaceAll("\\\\(.)", "$1");
    }
}
