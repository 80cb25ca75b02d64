/*
 * Stand-in for the Google Drive REST service (Drive API v3), which can't be reached here: a small
 * in-memory Drive v3 server, listening on 127.0.0.1 only, that answers what the app's Drive v3
 * Java client sends: files.list (spaces, the q forms the app uses, fields, pageSize/pageToken),
 * files.get (fields; alt=media, also under /download/, with Range), files.create and files.update
 * (metadata, and content through the client's resumable upload protocol), addParents and
 * removeParents, the trashed flag, and files.delete.
 * Files and folders have ids, names, mimeType, parents, size, createdTime/modifiedTime and live in
 * space "drive" (under the alias 'root') or "appDataFolder" (under the alias 'appDataFolder').
 * Errors come as Drive's JSON error body; storage is limited by a quota (storageQuotaExceeded).
 * The app's Drive client is pointed at it with the system property diary.drive.root_url = rootUrl().
 */
package stubs.drive;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.zip.GZIPInputStream;

public final class DriveServer implements Closeable {

    private static final String FOLDER = "application/vnd.google-apps.folder";
    private static final String FILES = "/drive/v3/files";
    private static final String UPLOAD = "/upload/drive/v3/files";
    private static final String DOWNLOAD = "/download/drive/v3/files"; // executeMediaAsInputStream's path
    private static final DateTimeFormatter RFC_3339 =
            DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC);

    private static final class Entry {
        String id, name, mimeType, space;
        List<String> parents = new ArrayList<>();
        byte[] content; // null for folders
        long createdTime, modifiedTime;
        boolean trashed; // trashed files stay listed, as on Drive, unless q asks trashed = false
    }

    /** A resumable upload session: its target (null to create a file), metadata and bytes so far. */
    private static final class Upload {
        String targetId, mediaType, fields;
        JSONObject metadata;
        ByteArrayOutputStream data = new ByteArrayOutputStream();
    }

    private static final class DriveError extends Exception {
        final int code;
        final String reason, location;

        DriveError(int code, String reason, String message, String location) {
            super(message);
            this.code = code;
            this.reason = reason;
            this.location = location;
        }
    }

    private final HttpServer server;
    private final long quota;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, Entry> files = new LinkedHashMap<>();
    private final Map<String, Upload> uploads = new HashMap<>();
    private final Map<String, String> aliases = new HashMap<>();

    /** Starts a server with the 15 GB of a free Drive account. */
    public DriveServer() throws IOException {
        this(15L << 30);
    }

    /** Starts a server on a free port of 127.0.0.1 whose files may hold quotaBytes in all. */
    public DriveServer(long quotaBytes) throws IOException {
        quota = quotaBytes;
        aliases.put("root", newFolder("My Drive", "drive").id);
        aliases.put("appDataFolder", newFolder("Application Data", "appDataFolder").id);
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** The root URL for Drive.Builder.setRootUrl, e.g. http://127.0.0.1:40123/ */
    public String rootUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private Entry newFolder(String name, String space) {
        Entry root = new Entry();
        root.id = newId();
        root.name = name;
        root.mimeType = FOLDER;
        root.space = space;
        root.createdTime = root.modifiedTime = System.currentTimeMillis();
        files.put(root.id, root);
        return root;
    }

    private String newId() {
        byte[] bytes = new byte[24];
        random.nextBytes(bytes);
        return "1" + Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    // -- HTTP --

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String method = exchange.getRequestMethod();
            String override = exchange.getRequestHeaders().getFirst("X-HTTP-Method-Override");
            if (override != null) {
                method = override;
            }
            String path = exchange.getRequestURI().getPath();
            Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
            byte[] body = readBody(exchange);
            synchronized (this) {
                if (path.startsWith(UPLOAD)) {
                    upload(exchange, method, path.substring(UPLOAD.length()), query, body);
                } else if (path.equals(FILES) && method.equals("GET")) {
                    sendJson(exchange, 200, list(query));
                } else if (path.equals(FILES) && method.equals("POST")) {
                    Entry entry = create(json(body), null, null);
                    sendJson(exchange, 200, project(toJson(entry), query.get("fields"), "kind,id,name,mimeType"));
                } else if (path.startsWith(FILES + "/")) {
                    fileRequest(exchange, method, path.substring(FILES.length() + 1), query, body);
                } else if (path.startsWith(DOWNLOAD + "/") && method.equals("GET") && "media".equals(query.get("alt"))) {
                    download(exchange, find(path.substring(DOWNLOAD.length() + 1)));
                } else {
                    throw new DriveError(404, "notFound", "Not Found", null);
                }
            }
        } catch (DriveError e) {
            sendError(exchange, e);
        } catch (JSONException | RuntimeException e) {
            sendError(exchange, new DriveError(400, "badRequest", "Bad Request: " + e.getMessage(), null));
        } finally {
            exchange.close();
        }
    }

    private void fileRequest(HttpExchange exchange, String method, String fileId, Map<String, String> query, byte[] body)
            throws DriveError, IOException, JSONException {
        Entry entry = find(fileId);
        switch (method) {
            case "GET":
                if ("media".equals(query.get("alt"))) {
                    download(exchange, entry);
                } else {
                    sendJson(exchange, 200, project(toJson(entry), query.get("fields"), "kind,id,name,mimeType"));
                }
                break;
            case "PATCH":
                update(entry, json(body), query);
                sendJson(exchange, 200, project(toJson(entry), query.get("fields"), "kind,id,name,mimeType"));
                break;
            case "DELETE":
                delete(entry);
                exchange.sendResponseHeaders(204, -1);
                break;
            default:
                throw new DriveError(405, "httpMethodNotAllowed", "Method Not Allowed", null);
        }
    }

    private static Map<String, String> parseQuery(String rawQuery) {
        Map<String, String> result = new HashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int eq = pair.indexOf('=');
                String key = eq < 0 ? pair : pair.substring(0, eq);
                String value = eq < 0 ? "" : pair.substring(eq + 1);
                result.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
            }
        }
        return result;
    }

    private static byte[] readBody(HttpExchange exchange) throws IOException {
        byte[] body = exchange.getRequestBody().readAllBytes();
        if (body.length > 0 && "gzip".equals(exchange.getRequestHeaders().getFirst("Content-Encoding"))) {
            try (InputStream in = new GZIPInputStream(new ByteArrayInputStream(body))) {
                body = in.readAllBytes();
            }
        }
        return body;
    }

    private static JSONObject json(byte[] body) throws JSONException {
        String text = new String(body, StandardCharsets.UTF_8).trim();
        return text.isEmpty() ? new JSONObject() : new JSONObject(text);
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] bytes) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static void sendJson(HttpExchange exchange, int code, JSONObject json) throws IOException {
        send(exchange, code, "application/json; charset=UTF-8", json.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void sendError(HttpExchange exchange, DriveError e) throws IOException {
        try {
            JSONObject info = new JSONObject().put("domain", "global").put("reason", e.reason).put("message", e.getMessage());
            if (e.location != null) {
                info.put("location", e.location).put("locationType", "parameter");
            }
            JSONObject error = new JSONObject().put("code", e.code).put("message", e.getMessage())
                    .put("errors", new JSONArray().put(info));
            sendJson(exchange, e.code, new JSONObject().put("error", error));
        } catch (JSONException impossible) {
            throw new IllegalStateException(impossible);
        }
    }

    // -- files --

    private Entry find(String fileId) throws DriveError {
        Entry entry = files.get(aliases.getOrDefault(fileId, fileId));
        if (entry == null) {
            throw new DriveError(404, "notFound", "File not found: " + fileId + ".", "fileId");
        }
        return entry;
    }

    private JSONObject toJson(Entry entry) throws JSONException {
        JSONObject json = new JSONObject().put("kind", "drive#file").put("id", entry.id).put("name", entry.name)
                .put("mimeType", entry.mimeType).put("spaces", new JSONArray().put(entry.space)).put("trashed", entry.trashed)
                .put("createdTime", RFC_3339.format(Instant.ofEpochMilli(entry.createdTime)))
                .put("modifiedTime", RFC_3339.format(Instant.ofEpochMilli(entry.modifiedTime)));
        if (!entry.parents.isEmpty()) {
            json.put("parents", new JSONArray(entry.parents));
        }
        if (entry.content != null) {
            json.put("size", String.valueOf(entry.content.length)); // int64 goes as a string
        }
        return json;
    }

    private JSONObject list(Map<String, String> query) throws DriveError, JSONException {
        List<String> spaces = Arrays.asList(query.getOrDefault("spaces", "drive").split("\\s*,\\s*"));
        for (String space : spaces) {
            if (!space.equals("drive") && !space.equals("appDataFolder")) {
                throw new DriveError(400, "invalid", "Invalid Value", "spaces");
            }
        }
        Predicate<Entry> match = parseQ(query.get("q"));
        int pageSize = number(query.getOrDefault("pageSize", "100"), "pageSize");
        int offset = number(query.getOrDefault("pageToken", "0"), "pageToken");
        if (pageSize < 1 || pageSize > 1000) {
            throw new DriveError(400, "invalid", "Invalid Value", "pageSize");
        }

        // Matches keep the order the entries were created in, and an orderBy parameter is never
        // read, whereas Drive sorts the list by orderBy when one is given.
        List<Entry> found = new ArrayList<>();
        for (Entry entry : files.values()) {
            if (!entry.parents.isEmpty() && spaces.contains(entry.space) && match.test(entry)) {
                found.add(entry);
            }
        }
        JSONArray page = new JSONArray();
        for (int i = offset; i < Math.min(found.size(), offset + pageSize); i++) {
            page.put(toJson(found.get(i)));
        }
        JSONObject result = new JSONObject().put("kind", "drive#fileList").put("incompleteSearch", false).put("files", page);
        if (offset + pageSize < found.size()) {
            result.put("nextPageToken", String.valueOf(offset + pageSize));
        }
        return project(result, query.get("fields"), "kind,incompleteSearch,nextPageToken,files(kind,id,name,mimeType)");
    }

    private static int number(String value, String parameter) throws DriveError {
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            throw new DriveError(400, "invalid", "Invalid Value", parameter);
        }
    }

    /**
     * The q forms the app sends, joined by "and": 'id' in parents, name = 'x', mimeType = 'x' (or
     * !=), trashed = true/false. Strings are quoted with ' and escape \ and ' with a backslash.
     */
    private Predicate<Entry> parseQ(String q) throws DriveError {
        Predicate<Entry> result = entry -> true;
        if (q == null || q.trim().isEmpty()) {
            return result;
        }
        String[] tokens = tokenize(q);
        int i = 0;
        while (true) {
            Predicate<Entry> term;
            if (i + 2 < tokens.length && tokens[i].startsWith("'") && tokens[i + 1].equals("in") && tokens[i + 2].equals("parents")) {
                String parent = tokens[i].substring(1);
                String parentId = aliases.getOrDefault(parent, parent);
                term = entry -> entry.parents.contains(parentId);
            } else if (i + 2 < tokens.length && (tokens[i + 1].equals("=") || tokens[i + 1].equals("!="))) {
                boolean equal = tokens[i + 1].equals("=");
                String value = tokens[i + 2];
                switch (tokens[i]) {
                    case "name":
                    case "mimeType":
                        if (!value.startsWith("'")) {
                            throw new DriveError(400, "invalid", "Invalid Value", "q");
                        }
                        boolean byName = tokens[i].equals("name");
                        term = entry -> value.substring(1).equals(byName ? entry.name : entry.mimeType) == equal;
                        break;
                    case "trashed":
                        boolean trashed = Boolean.parseBoolean(value);
                        term = entry -> (entry.trashed == trashed) == equal;
                        break;
                    default:
                        throw new DriveError(400, "invalid", "Invalid Value", "q");
                }
            } else {
                // Any term outside the four forms above gives 400 here, including or, not,
                // contains and parenthesised groups, all of which Drive's query language accepts.
                throw new DriveError(400, "invalid", "Invalid Value", "q");
            }
            result = result.and(term);
            i += 3;
            if (i == tokens.length) {
                return result;
            }
            if (!tokens[i].equalsIgnoreCase("and")) {
                throw new DriveError(400, "invalid", "Invalid Value", "q");
            }
            i++;
        }
    }

    /** Splits q into words, operators and string literals (kept with a leading ' and unescaped). */
    private static String[] tokenize(String q) throws DriveError {
        List<String> tokens = new ArrayList<>();
        int i = 0;
        while (i < q.length()) {
            char c = q.charAt(i);
            if (Character.isWhitespace(c)) {
                i++;
            } else if (c == '\'') {
                StringBuilder literal = new StringBuilder("'");
                for (i++; i < q.length() && q.charAt(i) != '\''; i++) {
                    if (q.charAt(i) == '\\' && i + 1 < q.length()) {
                        i++;
                    }
                    literal.append(q.charAt(i));
                }
                if (i++ >= q.length()) {
                    throw new DriveError(400, "invalid", "Invalid Value", "q");
                }
                tokens.add(literal.toString());
            } else {
                int start = i;
                if (c == '=' || c == '!') {
                    i += c == '!' && i + 1 < q.length() && q.charAt(i + 1) == '=' ? 2 : 1;
                } else {
                    while (i < q.length() && (Character.isLetterOrDigit(q.charAt(i)) || q.charAt(i) == '_')) {
                        i++;
                    }
                    if (i == start) {
                        throw new DriveError(400, "invalid", "Invalid Value", "q");
                    }
                }
                tokens.add(q.substring(start, i));
            }
        }
        return tokens.toArray(new String[0]);
    }

    /** Keeps the fields asked for, e.g. "nextPageToken, files(id, name)"; "*" keeps everything. */
    private static JSONObject project(JSONObject json, String fields, String defaultFields) throws JSONException {
        return project(json, parseFields(fields == null ? defaultFields : fields, new int[1]));
    }

    private static JSONObject project(JSONObject json, Map<String, Map<String, ?>> selection) throws JSONException {
        if (selection == null || selection.containsKey("*")) {
            return json;
        }
        JSONObject result = new JSONObject();
        for (Map.Entry<String, Map<String, ?>> field : selection.entrySet()) {
            // A requested field the object lacks is dropped without complaint, whereas Drive
            // answers an unknown field selection with 400. The a/b path form of Google's fields
            // syntax is not split either, so fields=files/id reads a key literally named files/id
            // and selects nothing.
            Object value = json.opt(field.getKey());
            @SuppressWarnings("unchecked")
            Map<String, Map<String, ?>> sub = (Map<String, Map<String, ?>>) field.getValue();
            if (value instanceof JSONArray && sub != null) {
                JSONArray items = new JSONArray();
                for (int i = 0; i < ((JSONArray) value).length(); i++) {
                    items.put(project(((JSONArray) value).getJSONObject(i), sub));
                }
                value = items;
            } else if (value instanceof JSONObject) {
                value = project((JSONObject) value, sub);
            }
            if (value != null) {
                result.put(field.getKey(), value);
            }
        }
        return result;
    }

    private static Map<String, Map<String, ?>> parseFields(String fields, int[] pos) {
        Map<String, Map<String, ?>> result = new LinkedHashMap<>();
        StringBuilder name = new StringBuilder();
        while (pos[0] < fields.length()) {
            char c = fields.charAt(pos[0]++);
            if (c == '(') {
                result.put(name.toString().trim(), parseFields(fields, pos));
                name.setLength(0);
            } else if (c == ')') {
                break;
            } else if (c == ',') {
                if (!name.toString().trim().isEmpty()) {
                    result.put(name.toString().trim(), null);
                }
                name.setLength(0);
            } else {
                name.append(c);
            }
        }
        if (!name.toString().trim().isEmpty()) {
            result.put(name.toString().trim(), null);
        }
        return result;
    }

    private Entry create(JSONObject metadata, byte[] content, String mediaType) throws DriveError, JSONException {
        Entry entry = new Entry();
        entry.id = newId();
        // Only name, mimeType and parents are read from the request metadata. Other writable
        // fields that Drive stores, such as description or appProperties, are dropped. update
        // below reads only name, mimeType and trashed.
        entry.name = metadata.optString("name", "Untitled");
        entry.mimeType = metadata.optString("mimeType", mediaType != null ? mediaType : "application/octet-stream");
        JSONArray parents = metadata.optJSONArray("parents");
        for (int i = 0; parents != null && i < parents.length(); i++) {
            entry.parents.add(find(parents.getString(i)).id);
        }
        if (entry.parents.isEmpty()) {
            entry.parents.add(aliases.get("root"));
        }
        entry.space = files.get(entry.parents.get(0)).space;
        if (!entry.mimeType.equals(FOLDER)) {
            store(entry, content != null ? content : new byte[0]);
        }
        entry.createdTime = entry.modifiedTime = System.currentTimeMillis();
        files.put(entry.id, entry);
        return entry;
    }

    private void store(Entry entry, byte[] content) throws DriveError {
        long used = content.length - (entry.content != null ? entry.content.length : 0);
        for (Entry file : files.values()) {
            used += file.content != null ? file.content.length : 0;
        }
        if (used > quota) {
            throw new DriveError(403, "storageQuotaExceeded", "The user's Drive storage quota has been exceeded.", null);
        }
        entry.content = content;
    }

    private void update(Entry entry, JSONObject metadata, Map<String, String> query) throws DriveError, JSONException {
        if (metadata.has("name")) {
            entry.name = metadata.getString("name");
        }
        if (metadata.has("mimeType")) {
            entry.mimeType = metadata.getString("mimeType");
        }
        if (metadata.has("trashed")) {
            entry.trashed = metadata.getBoolean("trashed");
        }
        // addParents keeps every earlier parent unless removeParents takes it away, so an entry
        // can end up with several parents. Drive now gives each item a single parent.
        for (String id : query.getOrDefault("addParents", "").split(",")) {
            if (!id.isEmpty() && !entry.parents.contains(find(id).id)) {
                entry.parents.add(find(id).id);
            }
        }
        for (String id : query.getOrDefault("removeParents", "").split(",")) {
            if (!id.isEmpty()) {
                entry.parents.remove(aliases.getOrDefault(id, id));
            }
        }
        entry.modifiedTime = System.currentTimeMillis();
    }

    /** Deletes the file for good, and with a folder every file left without a parent. */
    private void delete(Entry entry) {
        files.remove(entry.id);
        for (Entry child : new ArrayList<>(files.values())) {
            if (child.parents.remove(entry.id) && child.parents.isEmpty()) {
                delete(child);
            }
        }
    }

    private void download(HttpExchange exchange, Entry entry) throws DriveError, IOException {
        if (entry.content == null) {
            throw new DriveError(403, "fileNotDownloadable", "Only files with binary content can be downloaded.", "alt");
        }
        byte[] content = entry.content;
        String range = exchange.getRequestHeaders().getFirst("Range");
        if (range == null || !range.startsWith("bytes=")) {
            send(exchange, 200, entry.mimeType, content);
            return;
        }
        String[] bounds = range.substring(6).split("-", -1);
        // Only the first-last and first- forms are parsed. A suffix range such as bytes=-500 fails
        // Long.parseLong and comes back as 400, while HTTP range syntax reads it as the last 500
        // bytes.
        long first = Long.parseLong(bounds[0]);
        long last = bounds[1].isEmpty() ? content.length - 1 : Math.min(Long.parseLong(bounds[1]), content.length - 1);
        if (first >= content.length) {
            exchange.getResponseHeaders().set("Content-Range", "bytes */" + content.length);
            throw new DriveError(416, "requestedRangeNotSatisfiable", "Request range not satisfiable", "range");
        }
        exchange.getResponseHeaders().set("Content-Range", "bytes " + first + "-" + last + "/" + content.length);
        send(exchange, 206, entry.mimeType, Arrays.copyOfRange(content, (int) first, (int) last + 1));
    }

    // -- the client's resumable upload: POST/PATCH starts a session, PUTs carry the bytes --

    private void upload(HttpExchange exchange, String method, String rest, Map<String, String> query, byte[] body)
            throws DriveError, IOException, JSONException {
        String sessionId = query.get("upload_id");
        if (sessionId == null) {
            // Only the resumable protocol is served. Drive's uploadType=media and
            // uploadType=multipart requests get 400 here.
            if (!"resumable".equals(query.get("uploadType"))) {
                throw new DriveError(400, "invalid", "Invalid Value", "uploadType");
            }
            Upload upload = new Upload();
            if (method.equals("PATCH") && rest.startsWith("/")) {
                upload.targetId = find(rest.substring(1)).id;
            } else if (!method.equals("POST") || !rest.isEmpty()) {
                throw new DriveError(405, "httpMethodNotAllowed", "Method Not Allowed", null);
            }
            upload.metadata = json(body);
            upload.mediaType = exchange.getRequestHeaders().getFirst("X-Upload-Content-Type");
            upload.fields = query.get("fields");
            sessionId = newId();
            uploads.put(sessionId, upload);
            exchange.getResponseHeaders().set("Location",
                    rootUrl() + UPLOAD.substring(1) + rest + "?uploadType=resumable&upload_id=" + sessionId);
            send(exchange, 200, "text/plain", new byte[0]);
            return;
        }

        Upload upload = uploads.get(sessionId);
        if (upload == null || !method.equals("PUT")) {
            throw new DriveError(404, "notFound", "Upload session not found.", "upload_id");
        }
        // Content-Range: "bytes first-last/total", "bytes */total" or "bytes first-last/*"
        String range = exchange.getRequestHeaders().getFirst("Content-Range");
        String[] parts = range == null ? new String[] {"*", "*"} : range.substring(range.indexOf(' ') + 1).split("/");
        if (!parts[0].equals("*") && Long.parseLong(parts[0].substring(0, parts[0].indexOf('-'))) == upload.data.size()) {
            upload.data.write(body);
        }
        if (parts[1].equals("*") || upload.data.size() < Long.parseLong(parts[1])) {
            if (upload.data.size() > 0) {
                exchange.getResponseHeaders().set("Range", "bytes=0-" + (upload.data.size() - 1));
            }
            send(exchange, 308, "text/plain", new byte[0]);
            return;
        }

        uploads.remove(sessionId);
        Entry entry;
        if (upload.targetId == null) {
            entry = create(upload.metadata, upload.data.toByteArray(), upload.mediaType);
        } else {
            entry = find(upload.targetId);
            store(entry, upload.data.toByteArray());
            update(entry, upload.metadata, new HashMap<>());
        }
        sendJson(exchange, 200, project(toJson(entry), upload.fields, "kind,id,name,mimeType"));
    }
}
