/*
 * Stand-in for the GCM push service itself (Google's side of Google Cloud Messaging, shut down and
 * not rebuilt here). It hands out a registration id for an app and its sender ids, drops it again,
 * and delivers a sender's push message to the app that holds the id. Each answer reaches the app
 * as the broadcast that the GCM client's GCMBroadcastReceiver receives:
 *   com.google.android.c2dm.intent.REGISTRATION with "registration_id" (registered) or
 *   "unregistered" (the dropped id), and com.google.android.c2dm.intent.RECEIVE with the message's
 *   data and "from" = the sender id.
 * The client library (stubs/java/com/google/android/gcm/GCMRegistrar) calls register/unregister; a
 * sender (the alerts stand-in server, stubs.dorvofen.AlertsServer) calls send.
 */
package stubs.gcm;

import android.content.Context;
import android.content.Intent;

import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class GcmService {

    private static final String REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
    private static final String RECEIVE = "com.google.android.c2dm.intent.RECEIVE";

    /** The app and the senders of each registration id handed out and not dropped. */
    private static final Map<String, Registration> registrations = new ConcurrentHashMap<>();

    private record Registration(Context app, Set<String> senders) {
    }

    private GcmService() {
    }

    /** Hands the app a new registration id for the given senders. */
    public static void register(Context app, String... senderIds) {
        String id = "reg-" + UUID.randomUUID();
        registrations.put(id, new Registration(app, Set.of(senderIds)));
        // This stub always answers with a registration id, unlike GCM, which could instead answer
        // with an "error" extra such as SERVICE_NOT_AVAILABLE.
        broadcast(app, new Intent(REGISTRATION).putExtra("registration_id", id));
    }

    /** Drops the app's registration id; messages sent to it are no longer delivered. */
    public static void unregister(Context app, String registrationId) {
        registrations.remove(registrationId);
        broadcast(app, new Intent(REGISTRATION).putExtra("unregistered", registrationId));
    }

    /**
     * Delivers a sender's message to the app that holds the registration id.
     *
     * @return false if the id is unknown, dropped, or was not registered for this sender
     */
    public static boolean send(String senderId, String registrationId, Map<String, String> data) {
        Registration registration = registrationId == null ? null : registrations.get(registrationId);
        if (registration == null || !registration.senders().contains(senderId)) {
            return false;
        }
        Intent message = new Intent(RECEIVE);
        data.forEach(message::putExtra);
        broadcast(registration.app(), message.putExtra("from", senderId));
        return true;
    }

    private static void broadcast(Context app, Intent intent) {
        intent.setPackage(app.getPackageName());
        intent.addCategory(app.getPackageName());
        app.sendBroadcast(intent);
    }
}
