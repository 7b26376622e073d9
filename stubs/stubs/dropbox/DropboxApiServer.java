/*
 * Stand-in for the Dropbox API v2 servers (api.dropboxapi.com, content.dropboxapi.com), for the
 * tests and the host example only: an HTTPS server on 127.0.0.2:443 (the test hosts file maps the
 * Dropbox hosts there) that does the real work on a folder of this machine, for the routes that
 * the Dropbox core SDK calls for DropboxDocumentProvider, plus the token refresh of oauth2/token.
 */
package stubs.dropbox;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class DropboxApiServer {
    /** The token a console would hand out, valid for four hours from the start. */
    public static final String ACCESS_TOKEN = "stand-in-access-token";
    /** The refresh token that oauth2/token accepts. */
    public static final String REFRESH_TOKEN = "stand-in-refresh-token";
    /** Small, so that a folder of a few entries already comes in pages. */
    static final int PAGE_SIZE = 3;
    static final long QUOTA = 2L << 30;
    static final long TOKEN_LIFE = 4 * 3600;
    static DropboxApiServer running;

    public final File root;
    final Map<String, Long> tokens = new ConcurrentHashMap<>();
    final HttpsServer server;

    DropboxApiServer(File root) throws Exception {
        this.root = root.getCanonicalFile();
        root.mkdirs();
        tokens.put(ACCESS_TOKEN, System.currentTimeMillis() + TOKEN_LIFE * 1000);
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream("target/tls/server.p12")) {
            ks.load(in, "changeit".toCharArray());
        }
        trustInSdk(ks.getCertificateChain("server"));
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
        kmf.init(ks, "changeit".toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS", "SunJSSE"); // not Robolectric's Conscrypt
        ssl.init(kmf.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.2", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
        server.createContext("/2/", this::handle);
        server.createContext("/oauth2/token", this::token);
        server.start();
    }

    /** Serves the folder root, in place of any stand-in this JVM started before. */
    public static synchronized DropboxApiServer start(File root) throws Exception {
        if (running != null)
            running.server.stop(0);
        return running = new DropboxApiServer(root);
    }

    // The SDK trusts only the roots in its resource com/dropbox/core/trusted-certs.raw (entries of
    // a 2-byte length and a DER certificate, ended by a zero length). A copy with the test
    // certificate goes ahead of the SDK's jar on this run's class path: the classes folder.
    static void trustInSdk(Certificate[] chain) throws Exception {
        String self = DropboxApiServer.class.getResource("DropboxApiServer.class").getPath();
        File raw = new File(self.substring(0, self.length() - "stubs/dropbox/DropboxApiServer.class".length()),
                "com/dropbox/core/trusted-certs.raw");
        raw.getParentFile().mkdirs();
        try (DataOutputStream out = new DataOutputStream(Files.newOutputStream(raw.toPath()))) {
            for (Certificate c : chain) {
                out.writeShort(c.getEncoded().length);
                out.write(c.getEncoded());
            }
            out.writeShort(0);
        }
    }

    void token(HttpExchange ex) throws IOException {
        Map<String, String> form = new HashMap<>();
        for (String pair : new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0)
                form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        JsonObject o = new JsonObject();
        // Only the grant type and the refresh token are compared. Any client_id passes as long as
        // it is present, and no client secret is checked, whereas Dropbox rejects an unknown app
        // key.
        if (!"refresh_token".equals(form.get("grant_type")) || !REFRESH_TOKEN.equals(form.get("refresh_token"))
                || form.get("client_id") == null) {
            o.addProperty("error", "invalid_grant");
            o.addProperty("error_description", "refresh token is invalid or revoked");
            send(ex, 400, o.toString().getBytes(StandardCharsets.UTF_8), null);
            return;
        }
        String token = UUID.randomUUID().toString();
        tokens.put(token, System.currentTimeMillis() + TOKEN_LIFE * 1000);
        o.addProperty("access_token", token);
        o.addProperty("token_type", "bearer");
        o.addProperty("expires_in", TOKEN_LIFE);
        send(ex, 200, o.toString().getBytes(StandardCharsets.UTF_8), null);
    }

    /** A failed call: HTTP 409 with the route's error union. */
    static class Failure extends Exception {
        final JsonObject error;

        Failure(String tag, String inner, String path, String text) {
            super(text + ": " + path);
            error = new JsonObject();
            error.addProperty(".tag", tag);
            if (inner != null) {
                JsonObject in = new JsonObject();
                in.addProperty(".tag", inner);
                if (inner.equals("conflict"))
                    in.addProperty("conflict", "file");
                error.add(tag, in);
            }
        }
    }

    void handle(HttpExchange ex) throws IOException {
        try {
            String route = ex.getRequestURI().getPath().substring(3);
            String auth = ex.getRequestHeaders().getFirst("Authorization");
            Long expiry = auth == null ? null : tokens.get(auth.replaceFirst("^Bearer ", ""));
            if (expiry == null || expiry < System.currentTimeMillis()) {
                JsonObject o = new JsonObject(), e = new JsonObject();
                String tag = expiry == null ? "invalid_access_token" : "expired_access_token";
                e.addProperty(".tag", tag);
                o.addProperty("error_summary", tag + "/");
                o.add("error", e);
                send(ex, 401, o.toString().getBytes(StandardCharsets.UTF_8), null);
                return;
            }
            boolean content = route.equals("files/download") || route.equals("files/upload")
                    || route.equals("files/get_thumbnail");
            String argText = content ? ex.getRequestHeaders().getFirst("Dropbox-API-Arg")
                    : new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            JsonElement parsed = argText == null || argText.isEmpty() ? null : JsonParser.parseString(argText);
            JsonObject arg = parsed != null && parsed.isJsonObject() ? parsed.getAsJsonObject() : new JsonObject();
            try {
                route(ex, route, arg);
            } catch (Failure f) {
                JsonObject o = new JsonObject(), msg = new JsonObject();
                o.addProperty("error_summary", f.error.get(".tag").getAsString() + "/");
                o.add("error", f.error);
                msg.addProperty("text", f.getMessage());
                msg.addProperty("locale", "en");
                o.add("user_message", msg);
                send(ex, 409, o.toString().getBytes(StandardCharsets.UTF_8), null);
            }
        } catch (Exception e) {
            send(ex, 500, String.valueOf(e).getBytes(StandardCharsets.UTF_8), null);
        } finally {
            ex.close();
        }
    }

    void route(HttpExchange ex, String route, JsonObject arg) throws Exception {
        String path = arg.has("path") ? arg.get("path").getAsString() : "";
        JsonObject result;
        switch (route) {
            case "files/list_folder":
            case "files/list_folder/continue": {
                // The recursive and limit arguments are ignored, so only direct children are
                // listed, PAGE_SIZE at a time. Dropbox honours both arguments.
                int start = 0;
                if (arg.has("cursor")) {
                    String[] c = new String(Base64.getUrlDecoder().decode(arg.get("cursor").getAsString()), StandardCharsets.UTF_8).split(":", 2);
                    start = Integer.parseInt(c[0]);
                    path = c[1];
                }
                File dir = existing(path, "path");
                if (!dir.isDirectory())
                    throw new Failure("path", "not_folder", path, "Not a folder");
                File[] all = dir.listFiles();
                java.util.Arrays.sort(all);
                List<JsonObject> page = new ArrayList<>();
                for (int i = start; i < Math.min(all.length, start + PAGE_SIZE); i++)
                    page.add(metadata(all[i]));
                int next = start + page.size();
                result = new JsonObject();
                result.add("entries", JsonParser.parseString(page.toString()));
                // The cursor is the URL-safe Base64 of "offset:path", for example "3:/docs" for
                // the second page. It is not opaque like Dropbox's cursors. Entries added or
                // removed between calls shift the pages.
                result.addProperty("cursor", Base64.getUrlEncoder().encodeToString((next + ":" + path).getBytes(StandardCharsets.UTF_8)));
                result.addProperty("has_more", next < all.length);
                break;
            }
            case "files/get_metadata":
                result = metadata(existing(path, "path"));
                break;
            case "files/search": {
                File dir = existing(path, "path");
                // Each word of the query must appear in a file's name, and the mode argument is
                // ignored. Dropbox's search can also look at file contents and deleted files.
                String[] words = arg.get("query").getAsString().toLowerCase(Locale.ROOT).split("\\s+");
                int start = arg.has("start") ? arg.get("start").getAsInt() : 0;
                int max = arg.has("max_results") ? arg.get("max_results").getAsInt() : 100;
                List<File> found;
                try (Stream<Path> walk = Files.walk(dir.toPath())) {
                    found = walk.skip(1).map(Path::toFile).filter(f -> Stream.of(words)
                            .allMatch(w -> f.getName().toLowerCase(Locale.ROOT).contains(w))).sorted().collect(Collectors.toList());
                }
                List<JsonObject> matches = new ArrayList<>();
                for (File f : found.subList(Math.min(start, found.size()), Math.min(found.size(), start + max))) {
                    JsonObject m = new JsonObject(), type = new JsonObject();
                    type.addProperty(".tag", "filename");
                    m.add("match_type", type);
                    m.add("metadata", metadata(f));
                    matches.add(m);
                }
                result = new JsonObject();
                result.add("matches", JsonParser.parseString(matches.toString()));
                result.addProperty("more", start + matches.size() < found.size());
                result.addProperty("start", start + matches.size());
                break;
            }
            case "files/download": {
                File f = existing(path, "path");
                if (f.isDirectory())
                    throw new Failure("path", "not_file", path, "Not a file");
                sendContent(ex, metadata(f), Files.readAllBytes(f.toPath()));
                return;
            }
            case "files/get_thumbnail": {
                File f = existing(path, "path");
                BufferedImage image = f.isFile() ? ImageIO.read(f) : null;
                if (image == null)
                    throw new Failure("unsupported_image", null, path, "No thumbnail can be made of this file");
                String size = tag(arg, "size", "w64h64"), format = tag(arg, "format", "jpeg");
                int w = Integer.parseInt(size.replaceAll("w(\\d+)h\\d+", "$1")), h = Integer.parseInt(size.replaceAll("w\\d+h(\\d+)", "$1"));
                double scale = Math.min(1, Math.min((double) w / image.getWidth(), (double) h / image.getHeight()));
                BufferedImage thumb = new BufferedImage(Math.max(1, (int) (image.getWidth() * scale)),
                        Math.max(1, (int) (image.getHeight() * scale)), BufferedImage.TYPE_INT_RGB);
                Graphics2D g = thumb.createGraphics();
                g.drawImage(image, 0, 0, thumb.getWidth(), thumb.getHeight(), null);
                g.dispose();
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                ImageIO.write(thumb, format, out);
                sendContent(ex, metadata(f), out.toByteArray());
                return;
            }
            case "files/upload": {
                File f = file(path);
                // Any mode other than "add" overwrites the file. The rev of "update" is not
                // compared and autorename is ignored, while Dropbox fails an update with a stale
                // rev and renames on conflict when asked.
                boolean add = "add".equals(tag(arg, "mode", "add"));
                if (f.isDirectory() || add && f.exists())
                    throw new UploadConflict(path);
                f.getParentFile().mkdirs();
                Files.copy(ex.getRequestBody(), f.toPath(), StandardCopyOption.REPLACE_EXISTING);
                result = metadata(f);
                break;
            }
            case "files/create_folder":
            case "files/create_folder_v2": {
                File f = file(path);
                if (f.exists())
                    throw new Failure("path", "conflict", path, "Something already exists at this path");
                f.mkdirs();
                result = metadata(f);
                break;
            }
            case "files/delete":
            case "files/delete_v2": {
                File f = existing(path, "path_lookup");
                result = metadata(f);
                try (Stream<Path> walk = Files.walk(f.toPath())) {
                    for (Path p : walk.sorted(java.util.Comparator.reverseOrder()).collect(Collectors.toList()))
                        Files.delete(p);
                }
                break;
            }
            case "files/move":
            case "files/move_v2":
            case "files/copy":
            case "files/copy_v2": {
                String toPath = arg.get("to_path").getAsString();
                File from = existing(arg.get("from_path").getAsString(), "from_lookup"), to = file(toPath);
                if (to.exists())
                    throw new Failure("to", "conflict", toPath, "Something already exists at this path");
                if (to.toPath().startsWith(from.toPath()))
                    throw new Failure("cant_move_folder_into_itself", null, toPath, "A folder can't go into itself");
                to.getParentFile().mkdirs();
                if (route.startsWith("files/move")) {
                    Files.move(from.toPath(), to.toPath());
                } else {
                    try (Stream<Path> walk = Files.walk(from.toPath())) {
                        for (Path p : walk.collect(Collectors.toList()))
                            Files.copy(p, to.toPath().resolve(from.toPath().relativize(p)), StandardCopyOption.COPY_ATTRIBUTES);
                    }
                }
                result = metadata(to);
                break;
            }
            case "users/get_space_usage": {
                long used;
                try (Stream<Path> walk = Files.walk(root.toPath())) {
                    used = walk.map(Path::toFile).filter(File::isFile).mapToLong(File::length).sum();
                }
                JsonObject allocation = new JsonObject();
                allocation.addProperty(".tag", "individual");
                // The allocation is fixed at 2L << 30 = 2,147,483,648 bytes, whatever is used,
                // unlike an account's real allowance.
                allocation.addProperty("allocated", QUOTA);
                result = new JsonObject();
                result.addProperty("used", used);
                result.add("allocation", allocation);
                break;
            }
            default:
                send(ex, 400, ("Unknown API function: " + route).getBytes(StandardCharsets.UTF_8), null);
                return;
        }
        if (route.endsWith("_v2")) {
            JsonObject wrap = new JsonObject();
            wrap.add("metadata", result);
            result = wrap;
        }
        send(ex, 200, result.toString().getBytes(StandardCharsets.UTF_8), null);
    }

    /** UploadError.path: a failed write with its reason and the session it used. */
    static final class UploadConflict extends Failure {
        UploadConflict(String path) {
            super("path", null, path, "Something already exists at this path");
            JsonObject reason = new JsonObject();
            reason.addProperty(".tag", "conflict");
            reason.addProperty("conflict", "file");
            error.add("reason", reason);
            error.addProperty("upload_session_id", UUID.randomUUID().toString());
        }
    }

    /** The tag of a union field, which comes as {".tag": tag} or, with no value, as "tag". */
    static String tag(JsonObject arg, String field, String absent) {
        JsonElement e = arg.get(field);
        return e == null ? absent : e.isJsonObject() ? e.getAsJsonObject().get(".tag").getAsString() : e.getAsString();
    }

    /** The file at a Dropbox path ("" or "/" is the root); it must stay inside the root. */
    File file(String path) throws Exception {
        File f = new File(root, path).getCanonicalFile();
        if (!f.toPath().startsWith(root.toPath()))
            throw new Failure("path", "malformed_path", path, "The path is malformed");
        return f;
    }

    File existing(String path, String tag) throws Exception {
        File f = file(path);
        if (!f.exists())
            throw new Failure(tag, "not_found", path, "Nothing was found at this path");
        return f;
    }

    JsonObject metadata(File f) {
        String display = "/" + root.toPath().relativize(f.toPath()).toString().replace(File.separatorChar, '/');
        JsonObject o = new JsonObject();
        o.addProperty(".tag", f.isDirectory() ? "folder" : "file");
        o.addProperty("name", f.equals(root) ? "" : f.getName());
        // The id is built from the path, so it changes on every move or rename. Dropbox ids stay
        // the same across both.
        o.addProperty("id", "id:" + Base64.getUrlEncoder().withoutPadding().encodeToString(display.getBytes(StandardCharsets.UTF_8)));
        o.addProperty("path_lower", display.toLowerCase(Locale.ROOT));
        o.addProperty("path_display", display);
        if (f.isFile()) {
            String modified = Instant.ofEpochMilli(f.lastModified() / 1000 * 1000).toString();
            o.addProperty("client_modified", modified);
            o.addProperty("server_modified", modified);
            // The rev is the modification time in hex, so it changes only when the file's time
            // changes. The metadata also lacks the content_hash field that Dropbox returns for
            // files.
            o.addProperty("rev", String.format("%015x", f.lastModified()));
            o.addProperty("size", f.length());
        }
        return o;
    }

    void sendContent(HttpExchange ex, JsonObject result, byte[] body) throws IOException {
        // HTTP headers carry ASCII only: the SDK reads \\u escapes back.
        StringBuilder header = new StringBuilder();
        for (char c : result.toString().toCharArray())
            header.append(c < 0x80 ? String.valueOf(c) : String.format("\\u%04x", (int) c));
        send(ex, 200, body, header.toString());
    }

    static void send(HttpExchange ex, int status, byte[] body, String apiResult) throws IOException {
        boolean json = apiResult == null && status != 400 && status != 500;
        ex.getResponseHeaders().set("Content-Type", json ? "application/json" : apiResult != null ? "application/octet-stream" : "text/plain");
        if (apiResult != null)
            ex.getResponseHeaders().set("Dropbox-API-Result", apiResult);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }
}
