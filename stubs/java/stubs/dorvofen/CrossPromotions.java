/*
 * Stand-in for the cross-promotion server that the configuration names in
 * services.crossPromotionsServer (${base}/crosspromotions/), the list behind the "More Apps"
 * screens of com.dorvofen.praisecrosspromotions. DorvofenServer hands it every GET under
 * /crosspromotions/. Data: stubs/dorvofen/crosspromo/ (apps.json, where ${base} stands for this
 * server's http://localhost:<port>, and the images). Made-up apps; the last one has no store link
 * yet (no "callURL").
 *
 *   GET /crosspromotions/            -> 200 application/json, the top-level array of apps
 *   GET /crosspromotions/<name>.png  -> the image from the data folder (404 if absent)
 */
package stubs.dorvofen;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

final class CrossPromotions {

    private CrossPromotions() {
    }

    /** name: the path after /crosspromotions/; dir: the data folder. */
    static void handle(HttpExchange ex, String name, Path dir) throws IOException {
        if (name.isEmpty()) {
            String base = "http://localhost:" + ex.getLocalAddress().getPort();
            DorvofenServer.send(ex, 200, "application/json",
                    Files.readString(dir.resolve("apps.json")).replace("${base}", base));
        } else if (name.matches("[\\w-]+\\.png") && Files.isRegularFile(dir.resolve(name))) {
            DorvofenServer.send(ex, 200, "image/png", Files.readAllBytes(dir.resolve(name)));
        } else {
            DorvofenServer.send(ex, 404, "text/plain", "not found");
        }
    }
}
