/*
 * Stand-in for the MaaS Alerts servers, answered by DorvofenServer (localhost:8090) and reached
 * through the alerts module's config.properties
 * (src/main/resources/com/dorvofen/alerts/internal/config.properties): the alerts API
 * (http://alerts-api.example/v1.0, baseUrl=http://localhost:8090/v1.0) and the storage bucket of
 * each application's files (http://bucket-storage.example, s3Url=http://localhost:8090/bucket).
 * Data: stubs/dorvofen/alerts/<applicationId>/ config/gcmsettings.json (the GCM sender id),
 * config/subscriptions.json (the subscription groups), events/<pid>.json (an alert's data).
 * Made-up data.
 *
 *   GET  /bucket/<applicationId>/<path>.json -> the file from the data folder; absent -> 404
 *   POST /v1.0/registrations {"applicationId","deviceId","deviceToken","isOptIn":true|false,...}
 *        -> 200, the device's registration (opted in or out) recorded; a body without these or
 *        for an application without a folder -> 400
 *   POST /v1.0/subscriptions {"applicationId","deviceId","subscriptions":[group id, ...]} -> 200,
 *        the device's subscriptions replaced; an id that is not one of the groups -> 400
 * push(applicationId, pid, alert) sends an alert, as the alerts server does, through the stand-in
 * GCM service (stubs.gcm.GcmService) with the sender id of the application's gcmsettings.json, to
 * every device registered and opted in.
 */
package stubs.dorvofen;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import stubs.gcm.GcmService;

public final class AlertsServer {

    private final Path dir;
    /** "applicationId/deviceId" -> the device's last registration body. */
    private final Map<String, Map<String, Object>> registrations = new ConcurrentHashMap<>();
    /** "applicationId/deviceId" -> the ids of the groups the device subscribed to. */
    private final Map<String, List<String>> subscriptions = new ConcurrentHashMap<>();

    AlertsServer(Path dir) {
        this.dir = dir;
    }

    /** Answers the request if it is one of the alerts endpoints; false if it is not. */
    @SuppressWarnings("unchecked")
    boolean handle(HttpExchange ex, String path, byte[] body) throws IOException {
        boolean post = ex.getRequestMethod().equals("POST");
        if (path.matches("/bucket(/[\\w-]+)+\\.json") && DorvofenServer.isGet(ex)) {
            Path file = dir.resolve(path.substring("/bucket/".length()));
            if (Files.isRegularFile(file)) {
                DorvofenServer.send(ex, 200, "application/json", Files.readString(file));
            } else {
                DorvofenServer.send(ex, 404, "application/json", "{\"error\":\"no such file\"}");
            }
        } else if (path.equals("/v1.0/registrations") && post) {
            Map<String, Object> json = read(body);
            if (json == null || !(json.get("deviceToken") instanceof String)
                    || !(json.get("isOptIn") instanceof Boolean)) {
                badRequest(ex);
            } else {
                registrations.put(device(json), json);
                DorvofenServer.send(ex, 200, "application/json", "{\"status\":\"ok\"}");
            }
        } else if (path.equals("/v1.0/subscriptions") && post) {
            Map<String, Object> json = read(body);
            List<String> groups = json == null ? null : groupIds((String) json.get("applicationId"));
            Object ids = json == null ? null : json.get("subscriptions");
            if (groups == null || !(ids instanceof List) || !groups.containsAll((List<Object>) ids)) {
                badRequest(ex);
            } else {
                subscriptions.put(device(json), new ArrayList<>((List<String>) ids));
                DorvofenServer.send(ex, 200, "application/json", "{\"status\":\"ok\"}");
            }
        } else {
            return false;
        }
        return true;
    }

    /** @return the device's token if it is registered and opted in, else null */
    public String token(String applicationId, String deviceId) {
        Map<String, Object> registration = registrations.get(applicationId + "/" + deviceId);
        return registration != null && Boolean.TRUE.equals(registration.get("isOptIn"))
                ? (String) registration.get("deviceToken") : null;
    }

    /** @return the ids of the groups the device subscribed to (empty if none) */
    public List<String> subscriptions(String applicationId, String deviceId) {
        return subscriptions.getOrDefault(applicationId + "/" + deviceId, List.of());
    }

    /**
     * Sends the alert pid (its data: the bucket's events/pid.json) with its text to every device
     * opted in for the application.
     *
     * @return the number of devices it was delivered to
     */
    @SuppressWarnings("unchecked")
    public int push(String applicationId, String pid, String alert) throws IOException {
        Map<String, Object> settings = (Map<String, Object>) new DorvofenServer.Json(
                Files.readString(dir.resolve(applicationId + "/config/gcmsettings.json"))).value();
        String senderId = (String) ((Map<String, Object>) settings.get("alerts")).get("senderId");
        int delivered = 0;
        for (Map<String, Object> registration : registrations.values()) {
            if (applicationId.equals(registration.get("applicationId"))
                    && Boolean.TRUE.equals(registration.get("isOptIn"))
                    && GcmService.send(senderId, (String) registration.get("deviceToken"),
                            Map.of("data.pid", pid, "data.alert", alert))) {
                delivered++;
            }
        }
        return delivered;
    }

    /** The group ids of the (known) application's subscriptions.json, or null if it has none. */
    @SuppressWarnings("unchecked")
    private List<String> groupIds(String applicationId) throws IOException {
        Path file = dir.resolve(applicationId + "/config/subscriptions.json");
        if (!Files.isRegularFile(file)) {
            return null;
        }
        List<String> ids = new ArrayList<>();
        Map<String, Object> json = (Map<String, Object>) new DorvofenServer.Json(Files.readString(file)).value();
        for (Object group : (List<Object>) json.get("subscriptionGroups")) {
            ids.add((String) ((Map<String, Object>) group).get("id"));
        }
        return ids;
    }

    /** The body as a JSON object naming a known application and a device, else null. */
    @SuppressWarnings("unchecked")
    private Map<String, Object> read(byte[] body) {
        try {
            Object value = new DorvofenServer.Json(new String(body, StandardCharsets.UTF_8)).value();
            if (value instanceof Map) {
                Map<String, Object> json = (Map<String, Object>) value;
                Object app = json.get("applicationId");
                if (app instanceof String && ((String) app).matches("[\\w-]+")
                        && Files.isDirectory(dir.resolve((String) app))
                        && json.get("deviceId") instanceof String) {
                    return json;
                }
            }
        } catch (RuntimeException e) {
            // not JSON
        }
        return null;
    }

    private static String device(Map<String, Object> json) {
        return json.get("applicationId") + "/" + json.get("deviceId");
    }

    private static void badRequest(HttpExchange ex) throws IOException {
        DorvofenServer.send(ex, 400, "application/json", "{\"error\":\"bad request\"}");
    }
}
