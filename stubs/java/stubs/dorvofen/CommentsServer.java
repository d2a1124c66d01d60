/*
 * Stand-in for the comments API and the universal login API of the com.dorvofen comments and
 * universallogin modules, answered inside DorvofenServer (localhost:8090). The code reaches it
 * through the manifest meta-data com.dorvofen.phuncomment.DORVOFEN_RELEASE_TYPE_CUSTOM_URL
 * (http://localhost:8090/comments/v1/) and com.dorvofen.universallogin.DORVOFEN_RELEASE_TYPE_CUSTOM_URL
 * (http://localhost:8090/ul/v1/). Data: stubs/dorvofen/comments/users.json, the Facebook users
 * this server knows, by their Facebook access token (standing in for Facebook's look-up of a
 * token); ${base} stands for http://localhost:<port>. Made-up data. Every body is JSON, POSTed.
 * The known api_key is the configuration's provisioning.appKey.
 *
 *   POST /ul/v1/auth.json   {"api_key","app_id","device_id","with_user","provider":{"name":"Facebook","token"}}
 *        -> {"success":true,"auth":{"token":T,"expires":"yyyy-MM-ddTHH:mm:ss+00:00"}}, expiring in
 *        ten years; unknown api_key, missing app_id/device_id, another provider or an unknown
 *        Facebook token -> 401 {"success":false}
 *   POST /ul/v1/deauth.json {"api_key","token"} -> {"success":true} and T no longer counts;
 *        unknown api_key or token -> 401 {"success":false}
 *   POST /comments/v1/list.json {"api_key",["auth":{"token"}],"content_id","limit","offset"}
 *        -> {"success":true,"info":{"results":{"from","to","num_left","total"},
 *        "pages":{"current","total"}},"comments":[C...]}, newest first
 *   POST /comments/v1/post.json {"api_key","auth":{"token"},"app_id","content_id","comment"}
 *        -> {"success":true,"comment":C}; the comment shows in later lists of that content id
 *   C = {"id","body","date_posted":"yyyy-MM-ddTHH:mm:ss+00:00","num_likes","num_dislikes",
 *        "author":{"id","name","image":{"thumb_url"}}}
 *   errors: 4xx {"success":false,"error":{"code":N,"message":M}}: 101 unknown api_key, 102 missing
 *        or unknown auth token (post), 103 no app_id, 104 no content_id, 105 empty comment,
 *        107 not a POST or not a JSON object.
 * Tokens and comments live as long as this server; an app restart keeps them.
 */
package stubs.dorvofen;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

final class CommentsServer {

    private static final DateTimeFormatter DATE =
            DateTimeFormatter.ofPattern("uuuu-MM-dd'T'HH:mm:ssxxx").withZone(ZoneOffset.UTC);

    private final String apiKey;
    private final Map<String, Object> users;
    /** UL token -> the user it was given to. */
    private final Map<String, Map<String, Object>> sessions = new HashMap<>();
    /** content id -> its comments, newest first. */
    private final Map<String, List<Map<String, Object>>> comments = new HashMap<>();
    private int lastId;

    @SuppressWarnings("unchecked")
    CommentsServer(Path dir, int port, String apiKey) throws IOException {
        this.apiKey = apiKey;
        users = (Map<String, Object>) new DorvofenServer.Json(Files.readString(dir.resolve("comments/users.json"))
                .replace("${base}", "http://localhost:" + port)).value();
    }

    @SuppressWarnings("unchecked")
    synchronized void handle(HttpExchange ex, String path, byte[] body) throws IOException {
        Map<String, Object> in;
        try {
            in = (Map<String, Object>) new DorvofenServer.Json(new String(body, StandardCharsets.UTF_8)).value();
        } catch (RuntimeException e) {
            in = null;
        }
        if (in == null || !ex.getRequestMethod().equals("POST")) {
            error(ex, 400, 107, "POST a JSON object");
        } else if (path.equals("/ul/v1/auth.json")) {
            Map<String, Object> provider = in.get("provider") instanceof Map ? (Map<String, Object>) in.get("provider") : Map.of();
            Object user = "Facebook".equals(provider.get("name")) ? users.get(provider.get("token")) : null;
            if (!apiKey.equals(in.get("api_key")) || isEmpty(in.get("app_id")) || isEmpty(in.get("device_id")) || user == null) {
                DorvofenServer.send(ex, 401, "application/json", "{\"success\":false}");
            } else {
                String token = UUID.randomUUID().toString();
                sessions.put(token, (Map<String, Object>) user);
                Map<String, Object> auth = new LinkedHashMap<>();
                auth.put("token", token);
                auth.put("expires", DATE.format(Instant.now().plus(3653, ChronoUnit.DAYS)));
                DorvofenServer.send(ex, 200, "application/json", DorvofenServer.Json.write(Map.of("success", true, "auth", auth)));
            }
        } else if (path.equals("/ul/v1/deauth.json")) {
            boolean out = apiKey.equals(in.get("api_key")) && sessions.remove(in.get("token")) != null;
            DorvofenServer.send(ex, out ? 200 : 401, "application/json", "{\"success\":" + out + "}");
        } else if (!apiKey.equals(in.get("api_key"))) {
            error(ex, 401, 101, "Unknown API key.");
        } else if (path.equals("/comments/v1/list.json")) {
            list(ex, in);
        } else if (path.equals("/comments/v1/post.json")) {
            post(ex, in);
        } else {
            DorvofenServer.send(ex, 404, "text/plain", "not found");
        }
    }

    private void list(HttpExchange ex, Map<String, Object> in) throws IOException {
        if (isEmpty(in.get("content_id"))) {
            error(ex, 400, 104, "The content id is missing.");
            return;
        }
        List<Map<String, Object>> all = comments.getOrDefault(in.get("content_id"), List.of());
        int limit = in.get("limit") instanceof BigDecimal ? ((BigDecimal) in.get("limit")).intValue() : 25;
        int offset = in.get("offset") instanceof BigDecimal ? ((BigDecimal) in.get("offset")).intValue() : 0;
        limit = Math.max(limit, 1);
        offset = Math.max(Math.min(offset, all.size()), 0);
        List<Map<String, Object>> page = all.subList(offset, Math.min(offset + limit, all.size()));

        Map<String, Object> results = new LinkedHashMap<>();
        results.put("from", page.isEmpty() ? 0 : offset + 1);
        results.put("to", offset + page.size());
        results.put("num_left", all.size() - offset - page.size());
        results.put("total", all.size());
        Map<String, Object> pages = new LinkedHashMap<>();
        pages.put("current", offset / limit + 1);
        pages.put("total", (all.size() + limit - 1) / limit);
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("success", true);
        out.put("info", Map.of("results", results, "pages", pages));
        out.put("comments", page);
        DorvofenServer.send(ex, 200, "application/json", DorvofenServer.Json.write(out));
    }

    @SuppressWarnings("unchecked")
    private void post(HttpExchange ex, Map<String, Object> in) throws IOException {
        Object auth = in.get("auth") instanceof Map ? ((Map<String, Object>) in.get("auth")).get("token") : null;
        Map<String, Object> user = sessions.get(auth);
        Object text = in.get("comment");
        if (user == null) {
            error(ex, 401, 102, "Log in to comment.");
        } else if (isEmpty(in.get("app_id"))) {
            error(ex, 400, 103, "The app id is missing.");
        } else if (isEmpty(in.get("content_id"))) {
            error(ex, 400, 104, "The content id is missing.");
        } else if (!(text instanceof String) || ((String) text).isBlank()) {
            error(ex, 400, 105, "The comment is empty.");
        } else {
            Map<String, Object> author = new LinkedHashMap<>();
            author.put("id", user.get("id"));
            author.put("name", user.get("name"));
            author.put("image", Map.of("thumb_url", user.get("image")));
            Map<String, Object> comment = new LinkedHashMap<>();
            comment.put("id", "c" + ++lastId);
            comment.put("body", ((String) text).trim());
            comment.put("date_posted", DATE.format(Instant.now()));
            comment.put("num_likes", 0);
            comment.put("num_dislikes", 0);
            comment.put("author", author);
            comments.computeIfAbsent((String) in.get("content_id"), k -> new ArrayList<>()).add(0, comment);
            DorvofenServer.send(ex, 200, "application/json",
                    DorvofenServer.Json.write(Map.of("success", true, "comment", comment)));
        }
    }

    private static boolean isEmpty(Object value) {
        return !(value instanceof String) || ((String) value).isEmpty();
    }

    private static void error(HttpExchange ex, int status, int code, String message) throws IOException {
        Map<String, Object> error = new LinkedHashMap<>();
        error.put("code", code);
        error.put("message", message);
        DorvofenServer.send(ex, status, "application/json", DorvofenServer.Json.write(Map.of("success", false, "error", error)));
    }
}
