/*
 * Stand-in for the Mail.ru cloud servers (cloud.mail.ru, auth.mail.ru), for the tests and the host
 * example only: an HTTPS server on 127.0.0.3:443 (the test hosts file maps both hosts there) that
 * does the real work on a folder of this machine, for the calls that lib.MailRuCloud and
 * CloudFileProvider make: the sign-in form, the session cookies and CSRF token, the dispatcher,
 * folder listing and search, file info, upload by content hash, download, thumbnails, add,
 * remove, move, copy, rename and the space in use. The helpers at the end serve MediaFireServer too.
 */
package stubs.mailru;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class MailRuServer {
    /**
     * A fixed 8 GiB total for every account, whereas the real cloud's total depends on the
     * account's plan.
     */
    public static final long QUOTA = 8L << 30;
    static MailRuServer running;

    public volatile File root;
    volatile String email, password;
    final Map<String, Boolean> mpop = new ConcurrentHashMap<>();
    /** sdcs cookie of a signed-in session -> its CSRF token */
    final Map<String, String> sessions = new ConcurrentHashMap<>();
    /** uploaded content not yet added, by its hash */
    final Map<String, File> blobs = new ConcurrentHashMap<>();
    final File blobDir;

    MailRuServer() throws IOException {
        blobDir = Files.createTempDirectory("mailru-upload").toFile();
        HttpsServer server = https("127.0.0.3");
        server.createContext("/", this::handle);
        server.start();
    }

    /** Serves root for the account email/password; the server starts once and keeps running. */
    public static synchronized MailRuServer start(File root, String email, String password) throws IOException {
        if (running == null)
            running = new MailRuServer();
        root.mkdirs();
        running.root = root;
        running.email = email;
        running.password = password;
        return running;
    }

    void handle(HttpExchange ex) throws IOException {
        try {
            Map<String, String> p = params(ex);
            Map<String, String> cookies = cookies(ex);
            String path = ex.getRequestURI().getPath();
            if (path.equals("/cgi-bin/auth")) {
                signIn(ex, p);
                return;
            }
            if (path.equals("/")) {
                // The cloud's start page turns a sign-in (Mpop) into a cloud session (sdcs).
                if (cookies.containsKey("Mpop") && mpop.containsKey(cookies.get("Mpop"))) {
                    String sdcs = UUID.randomUUID().toString();
                    sessions.put(sdcs, UUID.randomUUID().toString());
                    ex.getResponseHeaders().add("Set-Cookie", "sdcs=" + sdcs + "; Path=/");
                }
                send(ex, 200, "text/html", "<html><body>Cloud</body></html>");
                return;
            }
            String csrf = sessions.get(cookies.getOrDefault("sdcs", ""));
            if (csrf == null) {
                send(ex, 403, "application/json", "{\"status\":403,\"body\":\"nosdc\"}");
                return;
            }
            if (path.equals("/api/v2/tokens/csrf")) {
                api(ex, 200, "{\"token\":" + quote(csrf) + "}");
            } else if (path.startsWith("/api/")) {
                if (!csrf.equals(p.get("token")))
                    api(ex, 403, "\"token\"");
                else
                    call(ex, path.substring(8), p);
            } else if (path.startsWith("/upload/")) {
                upload(ex);
            } else if (path.startsWith("/get/")) {
                File f = resolve(root, path.substring(5));
                if (f == null || !f.isFile())
                    send(ex, 404, "text/plain", "not found");
                else
                    send(ex, 200, "application/octet-stream", Files.readAllBytes(f.toPath()));
            } else if (path.startsWith("/thumb/w4/") && path.endsWith(".jpg")) {
                thumbnail(ex, path.substring(10, path.length() - 4));
            } else {
                send(ex, 404, "text/plain", "not found");
            }
        } catch (Exception e) {
            send(ex, 500, "text/plain", String.valueOf(e));
        }
    }

    void signIn(HttpExchange ex, Map<String, String> p) throws IOException {
        String login = p.getOrDefault("Login", "") + "@" + p.getOrDefault("Domain", "");
        if (login.equalsIgnoreCase(email) && p.getOrDefault("Password", "").equals(password)) {
            String value = UUID.randomUUID().toString();
            mpop.put(value, true);
            ex.getResponseHeaders().add("Set-Cookie", "Mpop=" + value + "; Path=/");
            ex.getResponseHeaders().add("Location", p.getOrDefault("page", "https://cloud.mail.ru/"));
            send(ex, 302, "text/html", "");
        } else {
            send(ex, 200, "text/html", "<html><body>Incorrect login or password</body></html>");
        }
    }

    void call(HttpExchange ex, String call, Map<String, String> p) throws Exception {
        File f = resolve(root, p.getOrDefault("home", "/"));
        if (f == null) {
            api(ex, 400, "\"invalid\"");
            return;
        }
        switch (call) {
            case "dispatcher":
                // The dispatcher answer is fixed, with every upload, download and thumbnail URL
                // pointing back at this server, whereas the real cloud's dispatcher hands out URLs
                // on its own separate shard hosts.
                api(ex, 200, "{\"upload\":[{\"url\":\"https://cloud.mail.ru/upload/\"}],\"get\":[{\"url\":\"https://cloud.mail.ru/get/\"}],"
                        + "\"thumbnails\":[{\"url\":\"https://cloud.mail.ru/thumb/\"}]}");
                return;
            case "user/space":
                api(ex, 200, "{\"bytes_total\":" + QUOTA + ",\"bytes_used\":" + used(root) + "}");
                return;
            case "folder":
            case "folder/find": {
                if (!f.isDirectory()) {
                    api(ex, 404, "\"not_exists\"");
                    return;
                }
                StringBuilder list = new StringBuilder();
                list(f, call.equals("folder") ? null : p.getOrDefault("q", "").toLowerCase(), list);
                api(ex, 200, "{\"list\":[" + list + "]}");
                return;
            }
            case "file":
                if (f.exists())
                    api(ex, 200, entry(f, true));
                else
                    api(ex, 404, "\"not_exists\"");
                return;
        }
        // The calls that change the cloud: each answers 200 or the code of what stops it.
        String name = p.getOrDefault("name", "");
        if (f.equals(root) || call.equals("file/rename") && (name.isEmpty() || name.contains("/"))) {
            api(ex, 400, "\"invalid\"");
            return;
        }
        File target = f;
        File from = null;
        switch (call) {
            case "folder/add":
                from = f;
                break;
            case "file/add":
                from = blobs.get(p.getOrDefault("hash", ""));
                if (from == null || from.length() != Long.parseLong(p.getOrDefault("size", "-1"))) {
                    api(ex, 400, "\"invalid\"");
                    return;
                }
                if (used(root) + from.length() > QUOTA) {
                    api(ex, 507, "\"overquota\"");
                    return;
                }
                break;
            case "file/rename":
                target = new File(f.getParentFile(), name);
                from = f;
                break;
            case "file/move":
            case "file/copy":
                File folder = resolve(root, p.getOrDefault("folder", "/"));
                if (folder == null || !folder.isDirectory() || !f.exists()) {
                    api(ex, 404, "\"not_exists\"");
                    return;
                }
                if ((folder.getPath() + "/").startsWith(f.getPath() + "/")) {
                    api(ex, 400, "\"invalid\"");
                    return;
                }
                if (call.equals("file/copy") && used(root) + used(f) > QUOTA) {
                    api(ex, 507, "\"overquota\"");
                    return;
                }
                target = new File(folder, f.getName());
                from = f;
                break;
            case "file/remove":
                if (!f.exists()) {
                    api(ex, 404, "\"not_exists\"");
                    return;
                }
                delete(f);
                api(ex, 200, quote(p.get("home")));
                return;
            default:
                api(ex, 404, "\"unknown\"");
                return;
        }
        if (!call.equals("folder/add") && !from.exists() || target.getParentFile() == null || !target.getParentFile().isDirectory()) {
            api(ex, 404, "\"not_exists\"");
        } else if (target.exists()) {
            api(ex, 400, "\"exists\"");
        } else {
            if (call.equals("folder/add"))
                target.mkdir();
            else if (call.equals("file/copy"))
                copy(from, target);
            else
                Files.move(from.toPath(), target.toPath());
            // Each uploaded blob can be added only once, because its hash is dropped here, whereas
            // the real cloud accepts file/add for any hash whose content it already holds.
            blobs.remove(p.getOrDefault("hash", ""));
            api(ex, 200, quote(home(target)));
        }
    }

    void upload(HttpExchange ex) throws Exception {
        File blob = File.createTempFile("blob", "", blobDir);
        MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
        try (InputStream in = ex.getRequestBody(); OutputStream out = new java.security.DigestOutputStream(new java.io.FileOutputStream(blob), sha1)) {
            in.transferTo(out);
        }
        String hash = hex(sha1.digest());
        blobs.put(hash, blob);
        send(ex, 201, "text/plain", hash);
    }

    void thumbnail(HttpExchange ex, String hash) throws Exception {
        File file = find(root, hash);
        BufferedImage image = file == null ? null : ImageIO.read(file);
        if (image == null) {
            send(ex, 404, "text/plain", "not found");
            return;
        }
        double scale = Math.min(1, 160.0 / Math.max(image.getWidth(), image.getHeight()));
        int w = Math.max(1, (int) (image.getWidth() * scale)), h = Math.max(1, (int) (image.getHeight() * scale));
        BufferedImage small = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics2D g = small.createGraphics();
        g.setRenderingHint(java.awt.RenderingHints.KEY_INTERPOLATION, java.awt.RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g.drawImage(image, 0, 0, w, h, null);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(small, "jpg", out);
        send(ex, 200, "image/jpeg", out.toByteArray());
    }

    File find(File dir, String hash) throws Exception {
        File[] files = dir.listFiles();
        for (File f : files == null ? new File[0] : files) {
            File found = f.isDirectory() ? find(f, hash) : hash.equals(sha1(f)) ? f : null;
            if (found != null)
                return found;
        }
        return null;
    }

    // Entries of dir, or with a query those of the whole tree below whose name holds it.
    void list(File dir, String query, StringBuilder out) throws Exception {
        File[] files = dir.listFiles();
        for (File f : files == null ? new File[0] : files) {
            if (query == null || f.getName().toLowerCase().contains(query))
                out.append(out.length() == 0 ? "" : ",").append(entry(f, false));
            if (query != null && f.isDirectory())
                list(f, query, out);
        }
    }

    String entry(File f, boolean hash) throws Exception {
        return "{\"name\":" + quote(f.getName()) + ",\"home\":" + quote(home(f)) + ",\"kind\":" + (f.isDirectory() ? "\"folder\"" : "\"file\"")
                + (f.isDirectory() ? "" : ",\"size\":" + f.length() + ",\"mtime\":" + f.lastModified() / 1000 + (hash ? ",\"hash\":" + quote(sha1(f)) : "")) + "}";
    }

    String home(File f) {
        return "/" + root.toPath().relativize(f.toPath()).toString().replace(File.separatorChar, '/');
    }

    void api(HttpExchange ex, int status, String body) throws IOException {
        send(ex, status, "application/json", "{\"email\":" + quote(email) + ",\"status\":" + status + ",\"body\":" + body + "}");
    }

    static String sha1(File f) throws Exception {
        try (InputStream in = new FileInputStream(f)) {
            MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
            sha1.update(in.readAllBytes());
            return hex(sha1.digest());
        }
    }

    // ---- helpers shared with stubs.mediafire.MediaFireServer ----

    /** An HTTPS server on address:443 with the test certificate (target/tls/server.p12). */
    public static HttpsServer https(String address) throws IOException {
        try {
            KeyStore ks = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream("target/tls/server.p12")) {
                ks.load(in, "changeit".toCharArray());
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(ks, "changeit".toCharArray());
            SSLContext ssl = SSLContext.getInstance("TLS");
            ssl.init(kmf.getKeyManagers(), null, null);
            HttpsServer server = HttpsServer.create(new InetSocketAddress(address, 443), 0);
            server.setHttpsConfigurator(new HttpsConfigurator(ssl));
            server.setExecutor(Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r);
                t.setDaemon(true);
                return t;
            }));
            return server;
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    /** The query's parameters and, unless the body is content, the url-encoded or multipart form's. */
    public static Map<String, String> params(HttpExchange ex) throws IOException {
        Map<String, String> p = new HashMap<>();
        decode(ex.getRequestURI().getRawQuery(), p);
        String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
        if (type.startsWith("application/x-www-form-urlencoded")) {
            decode(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), p);
        } else if (type.startsWith("multipart/form-data")) {
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
            for (String part : body.split("--" + type.substring(type.indexOf("boundary=") + 9))) {
                int name = part.indexOf("name=\""), data = part.indexOf("\r\n\r\n");
                if (name >= 0 && data > name)
                    p.put(part.substring(name + 6, part.indexOf('"', name + 6)),
                            new String(part.substring(data + 4, part.length() - 2).getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
            }
        }
        return p;
    }

    public static void decode(String query, Map<String, String> p) {
        if (query == null)
            return;
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0)
                p.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
    }

    public static Map<String, String> cookies(HttpExchange ex) {
        Map<String, String> c = new HashMap<>();
        for (String header : ex.getRequestHeaders().getOrDefault("Cookie", java.util.List.of()))
            for (String pair : header.split(";")) {
                int eq = pair.indexOf('=');
                if (eq > 0)
                    c.put(pair.substring(0, eq).trim(), pair.substring(eq + 1).trim());
            }
        return c;
    }

    /** The file or folder at a cloud path below root ("dir//a/" is dir/a), or null for a path out of it. */
    public static File resolve(File root, String path) {
        File f = root;
        for (String name : path.split("/")) {
            if (name.equals(".."))
                return null;
            if (!name.isEmpty() && !name.equals("."))
                f = new File(f, name);
        }
        return f;
    }

    public static long used(File f) {
        File[] files = f.listFiles();
        long size = f.isFile() ? f.length() : 0;
        for (File c : files == null ? new File[0] : files)
            size += used(c);
        return size;
    }

    public static void copy(File from, File to) throws IOException {
        if (from.isDirectory()) {
            to.mkdir();
            for (File c : from.listFiles())
                copy(c, new File(to, c.getName()));
        } else {
            Files.copy(from.toPath(), to.toPath(), StandardCopyOption.COPY_ATTRIBUTES);
        }
    }

    public static void delete(File f) {
        File[] files = f.listFiles();
        for (File c : files == null ? new File[0] : files)
            delete(c);
        f.delete();
    }

    public static String quote(String s) {
        StringBuilder b = new StringBuilder("\"");
        for (char c : String.valueOf(s).toCharArray())
            b.append(c == '"' || c == '\\' ? "\\" + c : c < ' ' ? String.format("\\u%04x", (int) c) : String.valueOf(c));
        return b.append('"').toString();
    }

    static String hex(byte[] bytes) {
        StringBuilder b = new StringBuilder();
        for (byte x : bytes)
            b.append(String.format("%02X", x));
        return b.toString();
    }

    public static void send(HttpExchange ex, int status, String type, String body) throws IOException {
        send(ex, status, type, body.getBytes(StandardCharsets.UTF_8));
    }

    public static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }
}
