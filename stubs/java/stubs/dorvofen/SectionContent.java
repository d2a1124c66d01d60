/*
 * Stand-in for the content servers of the section app com.obmenix.android, part of DorvofenServer
 * (which hands it every /sections/... and /api/analytics request): the content management server
 * the PRAISE configuration names in services.contentManagementLiveURL, its section, detail and
 * search feeds, the media, and the PocketShare analytics server (services.analyticsServer).
 * Data: stubs/dorvofen/sections/ (content.json, feeds.txt, trailer.mp4; ${base} stands for this
 * server's http://localhost:<port>). Made-up films and news. The feeds are XML written one element
 * a line, in the tags the app's ConfigParser, SectionParser and DetailParser read.
 *
 *   GET /sections/config.json -> the content configuration {"configJSON":{...,"tabs":[...]}}
 *   GET /sections/feed/<id>?startIndex=N&count=C (defaults 0 and 25) -> a section feed: the
 *       sub-sections listed in <id>, then its posts newest first, from item max(N-1,0), at most C,
 *       <hasMoreResults>true</hasMoreResults> while more remain; an unknown id -> 404
 *   GET /sections/search-results.php?query=Q&startIndex=N&count=C -> every post whose title or
 *       shortDescription contains Q (ignoring case), newest first, paged the same way
 *   GET /sections/detail/<id> -> the post: author, date, shareLink and its media (an article has
 *       one lead image, a video the lead image and <videoURL><lowres>, a gallery <mediaitem>s, a
 *       caption written "text:..." giving a text-only one)
 *   GET /sections/img/<name>-<ldpi|mdpi|hdpi|xhdpi|full>.png -> a solid-colour PNG, the colour
 *       from the name (404 for a name no feed uses)
 *   GET /sections/media/trailer.mp4 -> the video, with Range requests answered 206
 *   POST /api/analytics {"sessionId":"s","events":[{"type":"media|engage|featured|social",
 *       "name":"n",...,"time":ms}]} -> 200 {"status":"ok"}, each event recorded with its sessionId
 *       (pocketShareEvents()); no sessionId, no events, or an event without a known type or a
 *       name -> 400
 * A bad startIndex or count -> 400; anything else -> 404.
 */
package stubs.dorvofen;

import com.sun.net.httpserver.HttpExchange;

import stubs.filmsite.FilmSite;

import java.awt.Color;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.*;
import java.util.stream.Collectors;
import java.util.stream.Stream;

final class SectionContent {

    private static final DateTimeFormatter READ = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm");
    private static final DateTimeFormatter SHOWN =
            DateTimeFormatter.ofPattern("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US);
    private static final ZoneOffset EASTERN = ZoneOffset.ofHours(-5);
    private static final Map<String, Integer> WIDTHS =
            Map.of("ldpi", 60, "mdpi", 80, "hdpi", 120, "xhdpi", 160, "full", 640);
    private static final Set<String> EVENT_TYPES = Set.of("media", "engage", "featured", "social");
    private static final int FEED_TTL = 300, DETAIL_TTL = 900, PAGE = 25;

    record SubSection(String id, String feed, String title, String summary) {}

    record Post(String id, String kind, List<String> feeds, LocalDateTime date, String author,
                String title, String summary, String body, List<String> captions) {}

    private final String base;
    private final Map<String, Object> content;
    private final List<SubSection> subSections = new ArrayList<>();
    private final List<Post> posts = new ArrayList<>();
    private final Set<String> images = new HashSet<>();
    private final byte[] video;
    private final List<String> pocketShareEvents = Collections.synchronizedList(new ArrayList<>());

    @SuppressWarnings("unchecked")
    SectionContent(Path dir, String base) throws IOException {
        this.base = base;
        Path data = dir.resolve("sections");
        content = (Map<String, Object>) new DorvofenServer.Json(
                Files.readString(data.resolve("content.json")).replace("${base}", base)).value();
        for (String line : Files.readAllLines(data.resolve("feeds.txt"), StandardCharsets.UTF_8)) {
            String[] f = line.split("\\|", -1);
            if (f[0].equals("S")) {
                subSections.add(new SubSection(f[1], f[2], f[3], f[4]));
                images.add(f[1]);
            } else if (f[0].equals("P")) {
                List<String> captions = f[9].isEmpty() ? List.of() : List.of(f[9].split(";"));
                posts.add(new Post(f[1], f[2], List.of(f[3].split(",")), LocalDateTime.parse(f[4], READ),
                        f[5], f[6], f[7], f[8], captions));
                images.add(f[1]);
                for (int i = 1; i <= captions.size(); i++) {
                    images.add(f[1] + "-" + i);
                }
            }
        }
        posts.sort(Comparator.comparing(Post::date).reversed());
        video = Files.readAllBytes(data.resolve("trailer.mp4"));
    }

    List<String> pocketShareEvents() {
        return new ArrayList<>(pocketShareEvents);
    }

    @SuppressWarnings("unchecked")
    synchronized void setContentValue(String key, String value) {
        ((Map<String, Object>) content.get("configJSON")).put(key, value);
    }

    void handle(HttpExchange ex, String path, String query, byte[] body) throws IOException {
        boolean get = DorvofenServer.isGet(ex);
        if (path.equals("/api/analytics") && ex.getRequestMethod().equals("POST")) {
            List<String> received = parsePocketShare(new String(body, StandardCharsets.UTF_8));
            if (received == null) {
                DorvofenServer.send(ex, 400, "application/json", "{\"error\":\"not a pocket-share upload\"}");
            } else {
                pocketShareEvents.addAll(received);
                DorvofenServer.send(ex, 200, "application/json", "{\"status\":\"ok\"}");
            }
        } else if (path.equals("/sections/config.json") && get) {
            synchronized (this) {
                DorvofenServer.send(ex, 200, "application/json", DorvofenServer.Json.write(content));
            }
        } else if (path.startsWith("/sections/feed/") && get) {
            String id = path.substring(15);
            List<SubSection> subs = subSections.stream().filter(s -> s.feed().equals(id)).toList();
            List<Post> listed = posts.stream().filter(p -> p.feeds().contains(id)).toList();
            if (subs.isEmpty() && listed.isEmpty()) {
                DorvofenServer.send(ex, 404, "text/plain", "no such section");
            } else {
                List<String> items = Stream.concat(subs.stream().map(this::item), listed.stream().map(this::item))
                        .collect(Collectors.toList());
                page(ex, query, items);
            }
        } else if (path.equals("/sections/search-results.php") && get) {
            String q = DorvofenServer.param(query, "query");
            if (q == null) {
                DorvofenServer.send(ex, 400, "text/plain", "missing query");
            } else {
                String needle = q.toLowerCase(Locale.ROOT);
                page(ex, query, posts.stream()
                        .filter(p -> (p.title() + "\n" + p.summary()).toLowerCase(Locale.ROOT).contains(needle))
                        .map(this::item).collect(Collectors.toList()));
            }
        } else if (path.startsWith("/sections/detail/") && get) {
            String id = path.substring(17);
            Optional<Post> post = posts.stream().filter(p -> p.id().equals(id)).findFirst();
            if (post.isPresent()) {
                DorvofenServer.send(ex, 200, "text/xml", detail(post.get()));
            } else {
                DorvofenServer.send(ex, 404, "text/plain", "no such post");
            }
        } else if (path.matches("/sections/img/[\\w-]+-(ldpi|mdpi|hdpi|xhdpi|full)\\.png") && get
                && images.contains(path.substring(14, path.lastIndexOf('-')))) {
            DorvofenServer.send(ex, 200, "image/png", png(path.substring(14, path.length() - 4)));
        } else if (path.equals("/sections/media/trailer.mp4") && get) {
            video(ex);
        } else {
            DorvofenServer.send(ex, 404, "text/plain", "not found");
        }
    }

    /** Answers the page of items that startIndex (1-based, 0 also means the first) and count ask for. */
    private void page(HttpExchange ex, String query, List<String> items) throws IOException {
        String s = DorvofenServer.param(query, "startIndex"), c = DorvofenServer.param(query, "count");
        int start, count;
        try {
            start = Math.max((s == null ? 0 : Integer.parseInt(s)) - 1, 0);
            count = c == null ? PAGE : Integer.parseInt(c);
        } catch (NumberFormatException e) {
            count = -1;
            start = 0;
        }
        if (count < 0) {
            DorvofenServer.send(ex, 400, "text/plain", "bad startIndex or count");
            return;
        }
        int end = Math.min(items.size(), start + count);
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<section>\n");
        xml.append(tag("ttl", String.valueOf(FEED_TTL))).append('\n')
                .append(tag("hasMoreResults", String.valueOf(end < items.size()))).append('\n');
        for (String item : start < end ? items.subList(start, end) : List.<String>of()) {
            xml.append(item);
        }
        DorvofenServer.send(ex, 200, "text/xml", xml.append("</section>\n").toString());
    }

    private String item(SubSection s) {
        return item(s.title(), "Section", s.summary(), base + "/sections/feed/" + s.id(), s.id());
    }

    private String item(Post p) {
        return item(p.title(), type(p), p.summary(), base + "/sections/detail/" + p.id(), p.id());
    }

    private static String type(Post p) {
        return switch (p.kind()) {
            case "video" -> "Video";
            case "gallery" -> "Gallery";
            default -> "Article";
        };
    }

    private String item(String title, String type, String summary, String link, String image) {
        return "<item>\n" + tag("title", title) + "\n" + tag("type", type) + "\n"
                + tag("shortDescription", summary) + "\n" + tag("link", link) + "\n"
                + "<thumbnailURL>" + densities(image) + "</thumbnailURL>\n</item>\n";
    }

    /**
     * The detail feed: imageURL holds fullres and the densities, videoURL its lowres.
     */
    private String detail(Post p) {
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<detail>\n");
        xml.append(tag("ttl", String.valueOf(DETAIL_TTL))).append('\n')
                .append(tag("author", p.author())).append('\n')
                .append(tag("date", p.date().atOffset(EASTERN).format(SHOWN))).append('\n')
                .append(tag("shareLink", base + "/pages/" + p.id())).append('\n')
                .append(tag("type", type(p))).append('\n')
                .append(tag("description", p.body())).append('\n')
                .append(imageURL(p.id())).append('\n');
        if (p.kind().equals("video")) {
            xml.append("<videoURL>").append(tag("lowres", base + "/sections/media/trailer.mp4"))
                    .append("</videoURL>\n");
        }
        for (int i = 0; i < p.captions().size(); i++) {
            String caption = p.captions().get(i);
            boolean text = caption.startsWith("text:");
            xml.append("<mediaitem>").append(tag("type", text ? "Text" : "Photo"))
                    .append(tag("description", text ? caption.substring(5) : caption))
                    .append(text ? "" : imageURL(p.id() + "-" + (i + 1))).append("</mediaitem>\n");
        }
        return xml.append("</detail>\n").toString();
    }

    private String imageURL(String name) {
        return "<imageURL>" + tag("fullres", img(name, "full")) + densities(name) + "</imageURL>";
    }

    private String densities(String name) {
        return tag("ldpi", img(name, "ldpi")) + tag("mdpi", img(name, "mdpi"))
                + tag("hdpi", img(name, "hdpi")) + tag("xhdpi", img(name, "xhdpi"));
    }

    private String img(String name, String size) {
        return base + "/sections/img/" + name + "-" + size + ".png";
    }

    private static String tag(String name, String text) {
        return "<" + name + ">" + text.replace("&", "&amp;").replace("<", "&lt;") + "</" + name + ">";
    }

    /** The events of a pocket-share upload, each with the upload's sessionId, or null if it is not one. */
    @SuppressWarnings("unchecked")
    private static List<String> parsePocketShare(String body) {
        try {
            Object value = new DorvofenServer.Json(body).value();
            if (!(value instanceof Map) || !(((Map<?, ?>) value).get("sessionId") instanceof String)
                    || !(((Map<?, ?>) value).get("events") instanceof List)) {
                return null;
            }
            Object session = ((Map<?, ?>) value).get("sessionId");
            List<String> out = new ArrayList<>();
            for (Object event : (List<Object>) ((Map<?, ?>) value).get("events")) {
                if (!(event instanceof Map) || !EVENT_TYPES.contains(((Map<?, ?>) event).get("type"))
                        || !(((Map<?, ?>) event).get("name") instanceof String)) {
                    return null;
                }
                Map<String, Object> recorded = new LinkedHashMap<>();
                recorded.put("sessionId", session);
                recorded.putAll((Map<String, Object>) event);
                out.add(DorvofenServer.Json.write(recorded));
            }
            return out.isEmpty() ? null : out;
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** A solid-colour PNG of the size's width (4:3, 16:9 for full); the colour comes from the name. */
    private static byte[] png(String nameAndSize) throws IOException {
        int dash = nameAndSize.lastIndexOf('-');
        String size = nameAndSize.substring(dash + 1);
        int w = WIDTHS.get(size), h = size.equals("full") ? w * 9 / 16 : w * 3 / 4;
        return FilmSite.solidPng(w, h,
                Color.HSBtoRGB((nameAndSize.substring(0, dash).hashCode() & 0xffff) / 65536f, 0.5f, 0.75f));
    }

    /** The video; a "bytes=from-to" Range (either end may be left out) gets 206 with that part. */
    private void video(HttpExchange ex) throws IOException {
        ex.getResponseHeaders().set("Accept-Ranges", "bytes");
        String range = ex.getRequestHeaders().getFirst("Range");
        int n = video.length;
        if (range == null || !range.matches("bytes=(\\d+-\\d*|-\\d+)")) {
            DorvofenServer.send(ex, 200, "video/mp4", video);
            return;
        }
        String[] r = range.substring(6).split("-", -1);
        long from, to;
        if (r[0].isEmpty()) {
            from = Math.max(0, n - Long.parseLong(r[1]));
            to = n - 1;
        } else {
            from = Long.parseLong(r[0]);
            to = r[1].isEmpty() ? n - 1 : Math.min(n - 1, Long.parseLong(r[1]));
        }
        if (from >= n || from > to) {
            ex.getResponseHeaders().set("Content-Range", "bytes */" + n);
            DorvofenServer.send(ex, 416, "video/mp4", new byte[0]);
        } else {
            ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + n);
            DorvofenServer.send(ex, 206, "video/mp4", Arrays.copyOfRange(video, (int) from, (int) to + 1));
        }
    }
}
