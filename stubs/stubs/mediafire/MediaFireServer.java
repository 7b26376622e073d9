/*
 * Stand-in for the MediaFire web API (www.mediafire.com), for the tests and the host example only:
 * an HTTPS server on 127.0.0.4:443 (the test hosts file maps the host there) that does the real
 * work on a folder of this machine, for the calls that app.mediafire.MediaFireClient and
 * CloudFileProvider make: the website's sign-in form and cookies, session tokens, folder content,
 * search, file and folder info, create, rename, move, copy, delete, direct download links, simple
 * upload and the storage limits. A file's or folder's key is its path, hex-encoded.
 */
package stubs.mediafire;

import static stubs.mailru.MailRuServer.quote;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import stubs.mailru.MailRuServer;

public final class MediaFireServer {
    /**
     * A fixed 10 GiB storage limit for every account, whereas MediaFire's limit depends on the
     * account.
     */
    public static final long QUOTA = 10L << 30;
    static MediaFireServer running;

    public volatile File root;
    volatile String email, password;
    final Map<String, Boolean> security = new ConcurrentHashMap<>();
    /** "user" cookie of a signed-in browser */
    final Map<String, Boolean> logins = new ConcurrentHashMap<>();
    final Map<String, Boolean> tokens = new ConcurrentHashMap<>();

    MediaFireServer() throws Exception {
        HttpsServer server = MailRuServer.https("127.0.0.4");
        server.createContext("/", this::handle);
        server.start();
    }

    /** Serves root for the account email/password; the server starts once and keeps running. */
    public static synchronized MediaFireServer start(File root, String email, String password) throws Exception {
        if (running == null)
            running = new MediaFireServer();
        root.mkdirs();
        running.root = root;
        running.email = email;
        running.password = password;
        return running;
    }

    void handle(HttpExchange ex) throws java.io.IOException {
        try {
            String path = ex.getRequestURI().getPath();
            Map<String, String> p = path.startsWith("/api/upload/") ? new java.util.HashMap<>() : MailRuServer.params(ex);
            if (path.startsWith("/api/upload/"))
                MailRuServer.decode(ex.getRequestURI().getRawQuery(), p);
            Map<String, String> cookies = MailRuServer.cookies(ex);
            if (path.equals("/login")) {
                String value = UUID.randomUUID().toString();
                security.put(value, true);
                ex.getResponseHeaders().add("Set-Cookie", "ukey=" + UUID.randomUUID() + "; Path=/");
                MailRuServer.send(ex, 200, "text/html", "<form method=\"post\"><input type=\"hidden\" name=\"security\" value=\"" + value + "\"/></form>");
            } else if (path.equals("/dynamic/client_login/mediafire.php")) {
                if (security.remove(p.getOrDefault("security", "")) == null) {
                    MailRuServer.send(ex, 400, "text/html", "bad form");
                } else if (!p.getOrDefault("login_email", "").equalsIgnoreCase(email) || !p.getOrDefault("login_pass", "").equals(password)) {
                    MailRuServer.send(ex, 401, "text/html", "The email or password you entered is incorrect");
                } else {
                    String user = UUID.randomUUID().toString();
                    logins.put(user, true);
                    ex.getResponseHeaders().add("Set-Cookie", "user=" + user + "; Path=/");
                    MailRuServer.send(ex, 200, "text/html", "signed in");
                }
            } else if (path.equals("/application/get_session_token.php")) {
                if (!logins.containsKey(cookies.getOrDefault("user", ""))) {
                    MailRuServer.send(ex, 401, "application/json", "{\"response\":{\"result\":\"Error\",\"message\":\"Not signed in\"}}");
                    return;
                }
                String token = UUID.randomUUID().toString().replace("-", "");
                tokens.put(token, true);
                reply(ex, "\"session_token\":" + quote(token));
            } else if (path.startsWith("/download/")) {
                File f = key(path.substring(10, path.indexOf('/', 10)));
                if (f == null || !f.isFile())
                    error(ex, 110);
                else
                    MailRuServer.send(ex, 200, "application/octet-stream", Files.readAllBytes(f.toPath()));
            } else if (!tokens.containsKey(p.getOrDefault("session_token", ""))) {
                error(ex, 105);
            } else {
                call(ex, path.replace("/api/1.5/", "/api/").substring(5), p);
            }
        } catch (Exception e) {
            MailRuServer.send(ex, 500, "text/plain", String.valueOf(e));
        }
    }

    void call(HttpExchange ex, String call, Map<String, String> p) throws Exception {
        boolean folderCall = call.startsWith("folder/");
        // The file or folder a call is about: by key, else by path; the destination of a move or copy.
        File f = target(p, folderCall ? (call.endsWith("move.php") || call.endsWith("copy.php") ? "folder_key_src" : "folder_key") : "quick_key",
                folderCall ? (call.endsWith("move.php") || call.endsWith("copy.php") ? "folder_path_src" : call.equals("folder/search.php") ? "path" : "folder_path") : "file_path");
        File dst = target(p, folderCall ? "folder_key_dst" : "folder_key", folderCall ? "folder_path_dst" : "folder_path");
        if (f == null || dst == null) {
            error(ex, folderCall ? 112 : 110);
            return;
        }
        switch (call) {
            case "user/get_limits.php":
                reply(ex, "\"storage_limit\":" + QUOTA + ",\"storage_used\":" + MailRuServer.used(root));
                return;
            case "folder/get_content.php":
            case "folder/search.php": {
                if (!f.isDirectory()) {
                    error(ex, 259);
                    return;
                }
                StringBuilder list = new StringBuilder();
                boolean search = call.equals("folder/search.php");
                list(f, search ? p.getOrDefault("search_text", "").toLowerCase() : null, !search && p.get("content_type").equals("folders"), list);
                reply(ex, search ? "\"results\":[" + list + "]" : "\"folder_content\":{" + quote(p.get("content_type")) + ":[" + list + "]}");
                return;
            }
            case "file/get_info.php":
            case "folder/get_info.php":
                if (folderCall ? !f.isDirectory() : !f.isFile())
                    error(ex, folderCall ? 259 : 260);
                else
                    reply(ex, (folderCall ? "\"folder_info\":" : "\"file_info\":") + entry(f, false));
                return;
            case "file/get_links.php":
                if (!f.isFile())
                    error(ex, 260);
                else
                    reply(ex, "\"links\":[{\"quickkey\":" + quote(key(f)) + ",\"direct_download\":"
                            + quote("https://www.mediafire.com/download/" + key(f) + "/" + java.net.URLEncoder.encode(f.getName(), StandardCharsets.UTF_8).replace("+", "%20")) + "}]");
                return;
            case "folder/create.php": {
                File parent = target(p, "parent_key", "parent_path");
                File folder = parent == null ? null : new File(parent, p.getOrDefault("foldername", ""));
                if (parent == null || !parent.isDirectory())
                    error(ex, 112);
                else if (!name(p.get("foldername")))
                    error(ex, 185);
                else if (folder.exists())
                    error(ex, 144);
                else {
                    folder.mkdir();
                    reply(ex, "\"folder_key\":" + quote(key(folder)));
                }
                return;
            }
            case "upload/simple.php": {
                File folder = target(p, "folder_key", "path");
                String name = ex.getRequestHeaders().getFirst("x-filename");
                long size = Long.parseLong(ex.getRequestHeaders().getFirst("x-filesize"));
                if (folder == null || !folder.isDirectory())
                    error(ex, 112);
                else if (!name(name))
                    error(ex, 185);
                else if (MailRuServer.used(root) + size > QUOTA)
                    error(ex, 162);
                else if (new File(folder, name).isDirectory())
                    error(ex, 144);
                else {
                    try (InputStream in = ex.getRequestBody(); OutputStream out = new java.io.FileOutputStream(new File(folder, name))) {
                        in.transferTo(out);
                    }
                    reply(ex, "\"doupload\":{\"result\":0,\"key\":" + quote(key(new File(folder, name))) + "}");
                }
                return;
            }
        }
        // Changes of one file (file/...) or folder (folder/...): 260 or 259 when that is not there.
        if (folderCall ? !f.isDirectory() || f.equals(root) : !f.isFile()) {
            error(ex, folderCall ? 259 : 260);
            return;
        }
        File to;
        switch (call.substring(call.indexOf('/') + 1)) {
            case "update.php":
                String name = p.get(folderCall ? "foldername" : "filename");
                if (!name(name)) {
                    error(ex, 185);
                    return;
                }
                to = new File(f.getParentFile(), name);
                break;
            case "move.php":
            case "copy.php":
                if (!dst.isDirectory()) {
                    error(ex, 112);
                    return;
                }
                if ((dst.getPath() + "/").startsWith(f.getPath() + "/")) {
                    error(ex, 115);
                    return;
                }
                if (call.endsWith("copy.php") && MailRuServer.used(root) + MailRuServer.used(f) > QUOTA) {
                    error(ex, 162);
                    return;
                }
                to = new File(dst, f.getName());
                break;
            case "delete.php":
                MailRuServer.delete(f);
                // The device revision is always 1 in this stub, whereas MediaFire's
                // device_revision grows with each change made to the account.
                reply(ex, "\"device_revision\":1");
                return;
            default:
                error(ex, 100);
                return;
        }
        if (to.exists()) {
            error(ex, folderCall ? 144 : 143);
            return;
        }
        if (call.endsWith("copy.php"))
            MailRuServer.copy(f, to);
        else
            Files.move(f.toPath(), to.toPath());
        // The key is built from the new path, so a moved or renamed item gets a new key here,
        // whereas MediaFire keeps an item's quickkey or folderkey across moves and renames.
        reply(ex, folderCall ? "\"folder_key\":" + quote(key(to)) : "\"quickkey\":" + quote(key(to)));
    }

    // The folder's subfolders or files, or with a query the entries of the whole tree whose name holds it.
    void list(File dir, String query, boolean folders, StringBuilder out) throws Exception {
        File[] files = dir.listFiles();
        for (File f : files == null ? new File[0] : files) {
            if (query == null ? f.isDirectory() == folders : f.getName().toLowerCase().contains(query))
                out.append(out.length() == 0 ? "" : ",").append(entry(f, query != null));
            if (query != null && f.isDirectory())
                list(f, query, folders, out);
        }
    }

    String entry(File f, boolean typed) {
        String created = "\"created\":" + quote(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(f.lastModified()));
        String type = typed ? ",\"type\":" + (f.isDirectory() ? "\"folder\"" : "\"file\"") : "";
        return f.isDirectory() ? "{\"folderkey\":" + quote(key(f)) + ",\"name\":" + quote(f.getName()) + "," + created + type + "}"
                : "{\"quickkey\":" + quote(key(f)) + ",\"filename\":" + quote(f.getName()) + ",\"size\":" + f.length() + "," + created + type + "}";
    }

    File target(Map<String, String> p, String keyParam, String pathParam) {
        return p.containsKey(keyParam) ? key(p.get(keyParam)) : MailRuServer.resolve(root, p.getOrDefault(pathParam, "/"));
    }

    String key(File f) {
        StringBuilder b = new StringBuilder();
        for (byte x : root.toPath().relativize(f.toPath()).toString().getBytes(StandardCharsets.UTF_8))
            b.append(String.format("%02x", x));
        return b.toString();
    }

    File key(String key) {
        try {
            byte[] path = new byte[key.length() / 2];
            for (int i = 0; i < path.length; i++)
                path[i] = (byte) Integer.parseInt(key.substring(2 * i, 2 * i + 2), 16);
            return MailRuServer.resolve(root, new String(path, StandardCharsets.UTF_8));
        } catch (RuntimeException e) {
            return null;
        }
    }

    static boolean name(String name) {
        return name != null && !name.isEmpty() && !name.contains("/") && !name.equals("..") && !name.equals(".");
    }

    void reply(HttpExchange ex, String fields) throws java.io.IOException {
        MailRuServer.send(ex, 200, "application/json", "{\"response\":{\"action\":" + quote(ex.getRequestURI().getPath()) + "," + fields + ",\"result\":\"Success\"}}");
    }

    void error(HttpExchange ex, int code) throws java.io.IOException {
        MailRuServer.send(ex, 400, "application/json", "{\"response\":{\"result\":\"Error\",\"error\":" + code + "}}");
    }
}
