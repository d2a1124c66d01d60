/*
 * Stand-in for the film site www.filmhub.example / www.moviesite.example, serving data from
 * stubs/filmsite/ (films.txt and trailer.mp4; the folder is ${stubs.dir}/filmsite, stubs.dir
 * defaults to "stubs" relative to the working directory). One server answers both host names and
 * dispatches by path only. Made-up data; all URLs in the documents point back at this server.
 *
 * Lists (format L: title, shortDescription, link, xhdpi, type per item) take startIndex and count
 * (defaults 0 and 25) and answer <hasMoreResults>true</hasMoreResults> only if items exist beyond
 * startIndex+count. Links end in "id=N" (or "letter=X", "genre=x"); parameters are read by name.
 *   /app/featured-archive.php       trailers in data order            -> trailer-info links
 *   /app/recentlyadded-archive.php  trailers newest first             -> trailer-info links
 *   /app/comingsoon-archive.php, /app/outnow-archive.php  films by status -> film-detail links
 *   /app/topfilms-archive.php       films by rank                     -> film-detail links
 *   /app/database-primary.php       28 index rows "#", "0-9", A..Z (empty xhdpi) -> database-letter.php?letter=X
 *   /app/database-letter.php?letter=X  films by first character ("all" = every film)
 *   /app/genre-archive.php          format G (title, shortDescription, link, xhdpi; no type) -> genre-results.php?genre=x
 *   /app/genre-results.php?genre=x  films of a genre
 *   /app/search-results.php?query=q films whose title contains q (case-insensitive)
 *   /app/film-info.php?id=N[&uid=U] format F (film-detail.php answers the same)
 *   /app/trailer-info.php?id=N[&uid=U] format T
 *   /app/user-saved.php?userid=U     favourite trailers, in the order they were liked
 *   /app/user-following.php?userid=U trailers of subscribed films, newest first
 *   (an unknown userid gives an empty list)
 * Login and toggles (GET; state is in memory per instance, reset() forgets it):
 *   /app/user-login.php?fbid=F&token=T   -> 200 text/xml <user><id>U</id></user>; the same fbid
 *        always gets the same U, a new fbid a new one (42, 43, ... after start/reset);
 *        empty or missing fbid/token -> 403
 *   /app/user-subscribe.php?userid=U&filmid=N   -> 200 text/plain "subbed" or "unsub" (toggle)
 *   /app/user-favorite.php?userid=U&trailerid=N -> 200 text/plain "liked" or "unlike" (toggle)
 *        unknown userid -> 403, unknown film/trailer id -> 404
 * Also: POST /fb/comment-add.php, /fb/comment-del.php (form tid, cid) -> "ok"; /trailer/<slug>/<id>
 * (share page, tiny HTML); /css/*, /js/* (empty); /img/<name>.png (solid colour from the name);
 * /media/trailer.mp4 (with simple Range support). Anything else -> 404; setFailing(true) -> 500.
 */
package stubs.filmsite;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import javax.imageio.ImageIO;
import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.*;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Predicate;
import java.util.stream.Stream;

public final class FilmSite {
    static final String HUB = "http://www.filmhub.example", SITE = "http://www.moviesite.example";
    private static final DateTimeFormatter SHOWN = DateTimeFormatter.ofPattern("MMM d, yyyy", Locale.US);

    record Film(int id, String title, String status, int rank, List<String> genres, String release,
                String studio, String director, String writer, String cast, String description) {}

    record Trailer(int id, Film film, String title, LocalDate date, String type, String description) {}

    private final List<Film> films = new ArrayList<>();
    private final List<Trailer> trailers = new ArrayList<>();
    private final byte[] video;
    private final HttpServer server;
    private final ExecutorService pool = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "filmsite");
        t.setDaemon(true);
        return t;
    });
    private volatile boolean failing;

    // in-memory state, guarded by "this"
    private final Map<String, String> users = new HashMap<>();          // fbid -> site user id
    private final Map<String, Set<Integer>> favourites = new HashMap<>(); // user id -> trailer ids
    private final Map<String, Set<Integer>> subscriptions = new HashMap<>(); // user id -> film ids
    private final Map<String, Set<String>> comments = new HashMap<>();  // trailer id -> comment ids
    private int nextUser = 42;

    private FilmSite(int port) throws IOException {
        Path dir = Path.of(System.getProperty("stubs.dir", "stubs"), "filmsite");
        Map<Integer, Film> byId = new HashMap<>();
        for (String line : Files.readAllLines(dir.resolve("films.txt"), StandardCharsets.UTF_8)) {
            String[] f = line.split("\\|", -1);
            if (f[0].equals("F")) {
                Film film = new Film(Integer.parseInt(f[1]), f[2], f[3], Integer.parseInt(f[4]),
                        List.of(f[5].split(",")), f[6], f[7], f[8], f[9], f[10], f[11]);
                films.add(film);
                byId.put(film.id(), film);
            } else if (f[0].equals("T")) {
                trailers.add(new Trailer(Integer.parseInt(f[1]), byId.get(Integer.parseInt(f[2])), f[3],
                        LocalDate.parse(f[4]), f[5], f[6]));
            }
        }
        Path mp4 = dir.resolve("trailer.mp4");
        video = Files.exists(mp4) ? Files.readAllBytes(mp4) : null;
        server = HttpServer.create(new InetSocketAddress(port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(pool);
    }

    public static FilmSite start(int port) throws IOException {
        FilmSite site = new FilmSite(port);
        site.server.start();
        return site;
    }

    public void stop() {
        server.stop(0);
        pool.shutdownNow();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void setFailing(boolean failing) {
        this.failing = failing;
    }

    public synchronized void reset() {
        users.clear();
        favourites.clear();
        subscriptions.clear();
        comments.clear();
        nextUser = 42;
    }

    /** Runs the stand-in alone: java stubs.filmsite.FilmSite [port] (default 80). */
    public static void main(String[] args) throws IOException {
        System.out.println("film site on port " + start(args.length > 0 ? Integer.parseInt(args[0]) : 80).port());
    }

    // ---------------------------------------------------------------- dispatch

    private void handle(HttpExchange ex) throws IOException {
        try {
            if (failing) {
                send(ex, 500, "text/plain", "failing");
                return;
            }
            Map<String, String> q = params(ex);
            String path = ex.getRequestURI().getPath();
            switch (path) {
                case "/app/featured-archive.php" -> list(ex, q, trailers.stream().map(this::trailerRow));
                case "/app/recentlyadded-archive.php" -> list(ex, q, newestFirst(trailers.stream()).map(this::trailerRow));
                case "/app/comingsoon-archive.php" -> filmList(ex, q, f -> f.status().equals("comingsoon"));
                case "/app/outnow-archive.php" -> filmList(ex, q, f -> f.status().equals("outnow"));
                case "/app/topfilms-archive.php" -> list(ex, q,
                        films.stream().sorted(Comparator.comparingInt(Film::rank)).map(this::filmRow));
                case "/app/database-primary.php" -> list(ex, q, indexRows());
                case "/app/database-letter.php" -> filmList(ex, q, letter(q.getOrDefault("letter", "")));
                case "/app/genre-archive.php" -> list(ex, q, genreRows());
                case "/app/genre-results.php" -> filmList(ex, q, f -> f.genres().contains(q.getOrDefault("genre", "")));
                case "/app/search-results.php" -> {
                    String s = q.getOrDefault("query", "").trim().toLowerCase(Locale.ROOT);
                    filmList(ex, q, f -> f.title().toLowerCase(Locale.ROOT).contains(s));
                }
                case "/app/film-info.php", "/app/film-detail.php" -> filmInfo(ex, q);
                case "/app/trailer-info.php" -> trailerInfo(ex, q);
                case "/app/user-saved.php" -> {
                    Set<Integer> ids = snapshot(favourites, q.get("userid"));
                    List<Integer> order = new ArrayList<>(ids);
                    list(ex, q, order.stream().map(this::trailer).filter(Objects::nonNull).map(this::trailerRow));
                }
                case "/app/user-following.php" -> {
                    Set<Integer> ids = snapshot(subscriptions, q.get("userid"));
                    list(ex, q, newestFirst(trailers.stream().filter(t -> ids.contains(t.film().id()))).map(this::trailerRow));
                }
                case "/app/user-login.php" -> login(ex, q);
                case "/app/user-subscribe.php" -> toggle(ex, q, subscriptions, film(intParam(q, "filmid")) != null,
                        intParam(q, "filmid"), "subbed", "unsub");
                case "/app/user-favorite.php" -> toggle(ex, q, favourites, trailer(intParam(q, "trailerid")) != null,
                        intParam(q, "trailerid"), "liked", "unlike");
                case "/fb/comment-add.php", "/fb/comment-del.php" -> {
                    synchronized (this) {
                        Set<String> ids = comments.computeIfAbsent(q.getOrDefault("tid", ""), k -> new LinkedHashSet<>());
                        if (path.endsWith("add.php")) ids.add(q.getOrDefault("cid", "")); else ids.remove(q.get("cid"));
                    }
                    send(ex, 200, "text/plain", "ok");
                }
                case "/media/trailer.mp4" -> video(ex);
                default -> {
                    if (path.startsWith("/img/") && path.endsWith(".png")) send(ex, 200, "image/png", png(path.substring(5)));
                    else if (path.startsWith("/css/")) send(ex, 200, "text/css", "");
                    else if (path.startsWith("/js/")) send(ex, 200, "application/javascript", "");
                    else if (path.startsWith("/trailer/")) sharePage(ex, path);
                    else send(ex, 404, "text/plain", "not found");
                }
            }
        } catch (RuntimeException e) {
            send(ex, 500, "text/plain", String.valueOf(e));
        } finally {
            ex.close();
        }
    }

    // ---------------------------------------------------------------- lists

    private Stream<Trailer> newestFirst(Stream<Trailer> s) {
        return s.sorted(Comparator.comparing(Trailer::date).thenComparingInt(Trailer::id).reversed());
    }

    private void filmList(HttpExchange ex, Map<String, String> q, Predicate<Film> which) throws IOException {
        list(ex, q, films.stream().filter(which).map(this::filmRow));
    }

    private static Predicate<Film> letter(String letter) {
        if (letter.equals("all")) return f -> true;
        if (letter.equals("0-9")) return f -> Character.isDigit(f.title().charAt(0));
        if (letter.isEmpty()) return f -> false;
        return f -> f.title().toUpperCase(Locale.ROOT).startsWith(letter.toUpperCase(Locale.ROOT));
    }

    private String trailerRow(Trailer t) {
        return row(t.film().title() + " - " + t.title(), t.description(), trailerLink(t.id()),
                img("trailer-" + t.id()), t.type());
    }

    private String filmRow(Film f) {
        return row(f.title(), f.description(), HUB + "/app/film-detail.php?id=" + f.id(), img("film-" + f.id()), "film");
    }

    private Stream<String> indexRows() {
        List<String> keys = new ArrayList<>(List.of("all", "0-9"));
        for (char c = 'A'; c <= 'Z'; c++) keys.add(String.valueOf(c));
        return keys.stream().map(k -> {
            long n = films.stream().filter(letter(k)).count();
            return row(k.equals("all") ? "#" : k, n + (n == 1 ? " film" : " films"),
                    HUB + "/app/database-letter.php?letter=" + k, null, "index");
        });
    }

    private Stream<String> genreRows() {
        return films.stream().flatMap(f -> f.genres().stream()).distinct().sorted().map(g -> {
            long n = films.stream().filter(f -> f.genres().contains(g)).count();
            return row(Character.toUpperCase(g.charAt(0)) + g.substring(1), n + (n == 1 ? " film" : " films"),
                    HUB + "/app/genre-results.php?genre=" + g, null, null);
        });
    }

    /** One list item; a null image gives an empty xhdpi, a null type leaves the tag out (format G). */
    private static String row(String title, String desc, String link, String image, String type) {
        return "<item><title>" + esc(title) + "</title><shortDescription>" + esc(desc) + "</shortDescription><link>"
                + esc(link) + "</link>" + (image == null ? "<xhdpi/>" : "<xhdpi>" + esc(image) + "</xhdpi>")
                + (type == null ? "" : "<type>" + esc(type) + "</type>") + "</item>\n";
    }

    private void list(HttpExchange ex, Map<String, String> q, Stream<String> rows) throws IOException {
        List<String> all = rows.toList();
        int start = Math.max(0, intParam(q, "startIndex", 0)), count = Math.max(0, intParam(q, "count", 25));
        List<String> page = all.subList(Math.min(start, all.size()), Math.min(start + count, all.size()));
        xml(ex, "<results>\n<hasMoreResults>" + (start + count < all.size()) + "</hasMoreResults>\n"
                + String.join("", page) + "</results>");
    }

    // ---------------------------------------------------------------- documents

    private void filmInfo(HttpExchange ex, Map<String, String> q) throws IOException {
        Film f = film(intParam(q, "id"));
        if (f == null) {
            send(ex, 404, "text/plain", "no such film");
            return;
        }
        boolean subbed = snapshot(subscriptions, q.get("uid")).contains(f.id());
        StringBuilder sb = new StringBuilder("<filminfo>\n")
                .append(tag("filmtitle", f.title())).append(tag("mdpi", img("film-" + f.id() + "-header")))
                .append(tag("releasedate", f.release())).append(tag("studio", f.studio()))
                .append(tag("director", f.director())).append(tag("writer", f.writer()))
                .append(tag("cast", f.cast())).append(tag("subscribe", subbed ? "1" : "0")).append("\n<videos>\n");
        for (Trailer t : trailers)
            if (t.film() == f)
                sb.append("<video>").append(tag("title", t.title())).append(tag("date", SHOWN.format(t.date())))
                        .append(tag("link", trailerLink(t.id()))).append(tag("xhdpi", img("trailer-" + t.id())))
                        .append("</video>\n");
        xml(ex, sb.append("</videos>\n</filminfo>").toString());
    }

    private void trailerInfo(HttpExchange ex, Map<String, String> q) throws IOException {
        Trailer t = trailer(intParam(q, "id"));
        if (t == null) {
            send(ex, 404, "text/plain", "no such trailer");
            return;
        }
        boolean liked = snapshot(favourites, q.get("uid")).contains(t.id());
        xml(ex, "<trailer>" + tag("author", t.film().title() + " - " + t.title()) + tag("date", SHOWN.format(t.date()))
                + tag("type", t.type()) + tag("film", HUB + "/app/film-detail.php?id=" + t.film().id())
                + tag("description", t.description() + " " + t.film().description())
                + tag("xhdpi", img("trailer-" + t.id())) + tag("hires", HUB + "/media/trailer.mp4")
                + tag("shareLink", SITE + "/trailer/" + slug(t.film().title()) + "/" + t.id())
                + tag("favorite", liked ? "1" : "0") + "</trailer>");
    }

    private void sharePage(HttpExchange ex, String path) throws IOException {
        String[] parts = path.split("/");
        Trailer t = parts.length == 4 ? trailer(parse(parts[3], -1)) : null;
        if (t == null) {
            send(ex, 404, "text/plain", "not found");
            return;
        }
        send(ex, 200, "text/html; charset=UTF-8", "<!DOCTYPE html><html><head><title>" + esc(t.film().title())
                + "</title></head><body><h1>" + esc(t.film().title() + " - " + t.title()) + "</h1><p>"
                + esc(t.description()) + "</p></body></html>");
    }

    // ---------------------------------------------------------------- users

    private synchronized void login(HttpExchange ex, Map<String, String> q) throws IOException {
        String fbid = q.getOrDefault("fbid", ""), token = q.getOrDefault("token", "");
        if (fbid.isBlank() || token.isBlank()) {
            send(ex, 403, "text/plain", "login refused");
            return;
        }
        String id = users.computeIfAbsent(fbid, k -> String.valueOf(nextUser++));
        xml(ex, "<user><id>" + id + "</id></user>");
    }

    private synchronized void toggle(HttpExchange ex, Map<String, String> q, Map<String, Set<Integer>> state,
                                     boolean exists, int id, String on, String off) throws IOException {
        String user = q.get("userid");
        if (user == null || !users.containsValue(user)) {
            send(ex, 403, "text/plain", "unknown user");
        } else if (!exists) {
            send(ex, 404, "text/plain", "unknown id");
        } else {
            Set<Integer> set = state.computeIfAbsent(user, k -> new LinkedHashSet<>());
            boolean added = set.add(id);
            if (!added) set.remove(id);
            send(ex, 200, "text/plain", added ? on : off);
        }
    }

    private synchronized Set<Integer> snapshot(Map<String, Set<Integer>> state, String user) {
        return new LinkedHashSet<>(state.getOrDefault(user == null ? "" : user, Set.of()));
    }

    // ---------------------------------------------------------------- media

    private void video(HttpExchange ex) throws IOException {
        if (video == null) {
            send(ex, 404, "text/plain", "no video");
            return;
        }
        ex.getResponseHeaders().set("Accept-Ranges", "bytes");
        String range = ex.getRequestHeaders().getFirst("Range");
        if (range != null && range.matches("bytes=\\d*-\\d*") && !range.equals("bytes=-")) {
            String[] r = range.substring(6).split("-", -1);
            int n = video.length, from, to;
            if (r[0].isEmpty()) { from = Math.max(0, n - parse(r[1], 0)); to = n - 1; }
            else { from = parse(r[0], 0); to = r[1].isEmpty() ? n - 1 : Math.min(n - 1, parse(r[1], n - 1)); }
            if (from >= n || from > to) {
                ex.getResponseHeaders().set("Content-Range", "bytes */" + n);
                send(ex, 416, "video/mp4", new byte[0]);
                return;
            }
            ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + n);
            send(ex, 206, "video/mp4", Arrays.copyOfRange(video, from, to + 1));
        } else {
            send(ex, 200, "video/mp4", video);
        }
    }

    /** A small solid-colour PNG; the colour comes from the name, so every film and trailer differs. */
    static byte[] png(String name) throws IOException {
        boolean header = name.contains("-header");
        int w = header ? 320 : 160, h = header ? 120 : 90;
        return solidPng(w, h, Color.HSBtoRGB((name.replace("-header", "").hashCode() & 0xffff) / 65536f, 0.55f, 0.8f));
    }

    /** A PNG of the given size in one colour; the stand-in servers' images. */
    public static byte[] solidPng(int w, int h, int rgb) throws IOException {
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        int[] pixels = new int[w * h];
        Arrays.fill(pixels, rgb);
        image.setRGB(0, 0, w, h, pixels, 0, w);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    // ---------------------------------------------------------------- helpers

    private Film film(int id) {
        return films.stream().filter(f -> f.id() == id).findFirst().orElse(null);
    }

    private Trailer trailer(int id) {
        return trailers.stream().filter(t -> t.id() == id).findFirst().orElse(null);
    }

    private static String trailerLink(int id) {
        return HUB + "/app/trailer-info.php?id=" + id;
    }

    private static String img(String name) {
        return HUB + "/img/" + name + ".png";
    }

    private static String slug(String title) {
        return title.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]+", "-").replaceAll("^-|-$", "");
    }

    private static String tag(String name, String value) {
        return "<" + name + ">" + esc(value) + "</" + name + ">";
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\n", " ");
    }

    private static int parse(String s, int def) {
        try {
            return Integer.parseInt(s.trim());
        } catch (RuntimeException e) {
            return def;
        }
    }

    private static int intParam(Map<String, String> q, String name) {
        return intParam(q, name, -1);
    }

    private static int intParam(Map<String, String> q, String name, int def) {
        return q.containsKey(name) ? parse(q.get(name), def) : def;
    }

    /** Query parameters plus, for a form POST, the body's parameters (first value of each name wins). */
    private static Map<String, String> params(HttpExchange ex) throws IOException {
        Map<String, String> q = new HashMap<>();
        String raw = ex.getRequestURI().getRawQuery();
        if ("POST".equals(ex.getRequestMethod()))
            raw = (raw == null ? "" : raw + "&") + new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        if (raw != null)
            for (String pair : raw.split("&")) {
                if (pair.isEmpty()) continue;
                int eq = pair.indexOf('=');
                String k = eq < 0 ? pair : pair.substring(0, eq), v = eq < 0 ? "" : pair.substring(eq + 1);
                try {
                    q.putIfAbsent(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
                } catch (IllegalArgumentException e) {
                    q.putIfAbsent(k, v);
                }
            }
        return q;
    }

    private static void xml(HttpExchange ex, String body) throws IOException {
        send(ex, 200, "text/xml; charset=UTF-8", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" + body + "\n");
    }

    private static void send(HttpExchange ex, int code, String type, String body) throws IOException {
        send(ex, code, type.startsWith("text/") && !type.contains("charset") ? type + "; charset=UTF-8" : type,
                body.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.getResponseHeaders().set("Access-Control-Allow-Origin", "*");
        boolean head = "HEAD".equals(ex.getRequestMethod());
        if (head) ex.getResponseHeaders().set("Content-Length", String.valueOf(body.length));
        ex.sendResponseHeaders(code, head || body.length == 0 ? -1 : body.length);
        if (!head && body.length > 0)
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
    }
}
