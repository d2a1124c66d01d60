/*
 * Fetches XML from the film site over HTTP and turns it into film, trailer, video and list
 * objects, which reach the caller only through listener callbacks. Each fetch method creates a new
 * AsyncHttpClient and issues a GET. On success it joins the response lines into one string and
 * walks it with a pull parser from prepare, copying the text that follows each tag name it knows.
 * Each constructor stores exactly one listener, so an instance can serve only the fetch methods
 * that report to that listener. The paged list fetches compute a start index with withoutAds;
 * query or queryGenre then append entries and ad placeholders to the caller's list and call ready.
 */
package trailer.obmenix.android;

import android.content.Context;
import android.util.Log;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

import trailer.obmenix.android.items.FilmInfoForFeatured;
import trailer.obmenix.android.items.FilmInfoShowTrailer;
import trailer.obmenix.android.items.FilmPageInfo;
import trailer.obmenix.android.items.VideoItemFromFilmPage;

public class HttpClient {
    private Context ctx;
    /**
     * Replaced by a new AsyncHttpClient at the start of every request, so it only refers to the
     * client of the most recent call.
     */
    private AsyncHttpClient client;
    /**
     * Each constructor sets only one of these five listener fields; the other four stay null for
     * the life of the instance.
     */
    private ListenerFilmInfo listenerFilmInfo;
    private ListenerlistVideo listenerlistVideo;
    private ListenerReady listenerReady;
    private ListenerReturnLoadedInfo listenerInfoReady;
    private ListenerHeader listenerHeader;
    /**
     * Set only by the ListenerFilmInfo and ListenerReturnLoadedInfo constructors, whose fetch
     * methods read the login state before sending the request.
     */
    private AuthorizationInSiteDB authorizationInSiteDB;

    /**
     * infoFilm is called after a successful response even if parsing failed part way, with empty
     * strings for fields not reached; error() is called only when the request itself fails.
     */
    public interface ListenerFilmInfo {
        void infoFilm(FilmPageInfo filmPageInfo, String subscribe);

        void error();
    }

    /**
     * The call passes the filmtitle text first and the mdpi text second, as (title, header).
     */
    public interface ListenerHeader {
        void headerAndTitle(String title, String header);

        void error();
    }

    /**
     * listVideo may get an empty list when no entry gathered four counted tags.
     */
    public interface ListenerlistVideo {

        void listVideo(ArrayList<VideoItemFromFilmPage> list);

        void error();
    }

    /**
     * Also creates authorizationInSiteDB, which getInfoFilmForFilmPage reads before anything else,
     * so that method needs an instance built here.
     */
    public HttpClient(Context ctx, ListenerFilmInfo listenerFilmInfo) {

        this.listenerFilmInfo = listenerFilmInfo;
        this.ctx = ctx;
        authorizationInSiteDB = new AuthorizationInSiteDB(ctx);
    }

    /**
     * Leaves authorizationInSiteDB null; only getTitleAndHeaderImageFilmPage reports to
     * listenerHeader, and it does not read the login state.
     */
    public HttpClient(Context ctx, ListenerHeader listenerHeader) {
        this.listenerHeader = listenerHeader;
        this.ctx = ctx;
    }

    /**
     * Leaves authorizationInSiteDB null; only getVideosFilmForFilmPage reports to
     * listenerlistVideo.
     */
    public HttpClient(Context ctx, ListenerlistVideo listenerlistVideo) {
        this.listenerlistVideo = listenerlistVideo;
        this.ctx = ctx;

    }

    /**
     * The url must already carry a query string, because the user id is appended with "&". For
     * example, "...?id=7" for logged-in user 42 becomes "...?id=7&uid=42".
     */
    public void getInfoFilmForFilmPage(String url) {

        if (authorizationInSiteDB.isLoggedIn()) {
            url += "&uid=" + authorizationInSiteDB.getCurrentDataUser().id;
        } else
            Log.d("ShowTrailerInfo", "not login");
        client = new AsyncHttpClient();

        client.get(url, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {


                // Decodes the body with the platform default charset. readLine drops the line
                // breaks, so lines are joined with no separator and text split across lines runs
                // together.
                String xml = "";
                ByteArrayInputStream inputStream = new ByteArrayInputStream(responseBody);
                InputStreamReader rd = new InputStreamReader(inputStream);
                BufferedReader br = new BufferedReader(rd);
                try {
                    String line = br.readLine();
                    while (line != null) {
                        xml += line;
                        line = br.readLine();
                    }
                    br.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // Fields keep these defaults when their tag is missing. subscribe starts as the
                // four-letter string "null", not a Java null.
                String film = "";
                String releasedate = "";
                String studio = "";
                String director = "";
                String writer = "";
                String cast = "";
                String subscribe = "null";


                try {
                    // A new parser starts on START_DOCUMENT, so the loop handles that event first
                    // and simply steps past it.
                    XmlPullParser parser = prepare(xml);

                    while (parser.getEventType() != XmlPullParser.END_DOCUMENT) {
                        switch (parser.getEventType()) {
                            case XmlPullParser.START_TAG:
                                // On a matching start tag, next() moves to the text inside it and
                                // getText reads that text. The next() at the bottom of the loop
                                // then steps past the text. If a tag appears more than once, the
                                // last occurrence wins.
                                if (parser.getName().equals("filmtitle")) {
                                    parser.next();
                                    film = parser.getText();
                                } else if (parser.getName().equals("releasedate")) {
                                    parser.next();
                                    releasedate = parser.getText();
                                } else if (parser.getName().equals("studio")) {
                                    parser.next();
                                    studio = parser.getText();
                                } else if (parser.getName().equals("director")) {
                                    parser.next();
                                    director = parser.getText();
                                } else if (parser.getName().equals("writer")) {
                                    parser.next();
                                    writer = parser.getText();
                                } else if (parser.getName().equals("cast")) {
                                    parser.next();
                                    cast = parser.getText();
                                } else if (parser.getName().equals("subscribe")) {
                                    parser.next();
                                    subscribe = parser.getText();
                                }


                                break;
                        }
                        parser.next();
                    }

                } catch (XmlPullParserException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // Reached even after a read or parse error, since those are only printed. The
                // object is then built from whatever was read before the error.
                FilmPageInfo info = new FilmPageInfo(film, releasedate, studio, director, writer, cast);
                listenerFilmInfo.infoFilm(info, subscribe);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                listenerFilmInfo.error();
            }
        });
    }

    /**
     * Adds no user id to the url, so it works on an instance with no authorizationInSiteDB.
     */
    public void getTitleAndHeaderImageFilmPage(String url) {
        client = new AsyncHttpClient();

        client.get(url, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {


                // Same line joining as the other handlers: default charset, with line breaks
                // removed.
                String xml = "";
                ByteArrayInputStream inputStream = new ByteArrayInputStream(responseBody);
                InputStreamReader rd = new InputStreamReader(inputStream);
                BufferedReader br = new BufferedReader(rd);
                try {
                    String line = br.readLine();
                    while (line != null) {
                        xml += line;
                        line = br.readLine();
                    }
                    br.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                String header = "";
                String title = "";


                try {
                    XmlPullParser parser = prepare(xml);

                    while (parser.getEventType() != XmlPullParser.END_DOCUMENT) {
                        switch (parser.getEventType()) {
                            case XmlPullParser.START_TAG:
                                // Only filmtitle and mdpi are read. A later occurrence of either
                                // tag replaces the earlier value.
                                if (parser.getName().equals("filmtitle")) {
                                    parser.next();
                                    title = parser.getText();
                                } else if (parser.getName().equals("mdpi")) {
                                    parser.next();
                                    header = parser.getText();
                                }


                                break;

                        }
                        parser.next();
                    }

                } catch (XmlPullParserException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }

                // Delivered even if parsing stopped early, with empty strings for any tag not
                // reached.
                listenerHeader.headerAndTitle(title, header);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                listenerHeader.error();
            }
        });
    }

    /**
     * Parses a flat run of tags into video entries, closing an entry every time four counted tags
     * have been seen.
     */
    public void getVideosFilmForFilmPage(String url) {
        client = new AsyncHttpClient();

        client.get(url, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {


                String xml = "";
                ByteArrayInputStream inputStream = new ByteArrayInputStream(responseBody);
                InputStreamReader rd = new InputStreamReader(inputStream);
                BufferedReader br = new BufferedReader(rd);
                try {
                    String line = br.readLine();
                    while (line != null) {
                        xml += line;
                        line = br.readLine();
                    }
                    br.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                ArrayList<VideoItemFromFilmPage> list = new ArrayList<>();
                String link = "";
                String img = "";
                String date = "";
                String title = "";
                // count counts matched tags, not distinct fields. For example, title, date, link
                // and xhdpi bring it to 4, an entry is added and count goes back to 0. The fields
                // are not cleared afterwards, so an entry with a missing tag reuses the previous
                // entry's value for it.
                int count = 0;

                try {
                    XmlPullParser parser = prepare(xml);

                    while (parser.getEventType() != XmlPullParser.END_DOCUMENT) {
                        switch (parser.getEventType()) {
                            case XmlPullParser.START_TAG:
                                if (parser.getName().equals("title")) {
                                    parser.next();
                                    title = parser.getText();
                                    count++;
                                } else if (parser.getName().equals("date")) {
                                    parser.next();
                                    date = parser.getText();
                                    count++;

                                } else if (parser.getName().equals("link")) {
                                    parser.next();
                                    link = parser.getText();
                                    count++;
                                } else if (parser.getName().equals("xhdpi")) {
                                    parser.next();
                                    // Only the image text is trimmed; the other three fields are
                                    // stored as the parser returns them.
                                    img = parser.getText().trim();
                                    count++;
                                }
                                break;
                        }
                        // a video item is complete once all four fields have been read
                        if (count >= 4) {
                            list.add(new VideoItemFromFilmPage(title, date, img, link));
                            count = 0;
                        }
                        parser.next();
                    }

                } catch (XmlPullParserException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }

                // Tags counted after the last complete entry, where count stayed below 4, are
                // dropped. The list is delivered even after a parse error.
                listenerlistVideo.listVideo(list);

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                listenerlistVideo.error();
            }
        });
    }

    /**
     * callBackInfo receives the trailer details from getInfoForShowTrailer; error() is called only
     * when the request fails.
     */
    public interface ListenerReturnLoadedInfo {

        void callBackInfo(FilmInfoShowTrailer filmInfoShowTrailer);

        void error();
    }

    /**
     * Creates authorizationInSiteDB, which getInfoForShowTrailer reads before it sends the
     * request.
     */
    public HttpClient(Context ctx, ListenerReturnLoadedInfo listenerReturnLoadedInfo) {
        this.listenerInfoReady = listenerReturnLoadedInfo;
        this.ctx = ctx;
        authorizationInSiteDB = new AuthorizationInSiteDB(ctx);
    }

    /**
     * As in getInfoFilmForFilmPage, the url must already have a query string, since "&uid=" is
     * appended for a logged-in user.
     */
    public void getInfoForShowTrailer(String url) {
        if (authorizationInSiteDB.isLoggedIn())
            url += "&uid=" + authorizationInSiteDB.getCurrentDataUser().id;
        else
            Log.d("ShowTrailerInfo", "not login");
        client = new AsyncHttpClient();

        client.get(url, new AsyncHttpResponseHandler() {
            @Override
            public void onCancel() {


                super.onCancel();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {


                String xml = "";
                ByteArrayInputStream inputStream = new ByteArrayInputStream(responseBody);
                InputStreamReader rd = new InputStreamReader(inputStream);
                BufferedReader br = new BufferedReader(rd);
                try {
                    String line = br.readLine();
                    while (line != null) {
                        xml += line;
                        line = br.readLine();
                    }
                    br.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                String author = "";
                String date = "";
                String type = "";
                String film = "";
                String description = "";
                String smallImg = "";
                String video = "";
                String shareLink = "";
                // Like subscribe, favorite defaults to the string "null" when the tag is absent.
                String favorite = "null";


                try {
                    XmlPullParser parser = prepare(xml);

                    while (parser.getEventType() != XmlPullParser.END_DOCUMENT) {
                        switch (parser.getEventType()) {
                            case XmlPullParser.START_TAG:
                                if (parser.getName().equals("author")) {
                                    parser.next();
                                    author = parser.getText();
                                } else if (parser.getName().equals("date")) {
                                    parser.next();
                                    date = parser.getText();
                                } else if (parser.getName().equals("film")) {
                                    parser.next();
                                    film = parser.getText();
                                } else if (parser.getName().equals("description")) {
                                    // An empty description element has no text and gives "".
                                    description = parser.next() == XmlPullParser.TEXT ? parser.getText().trim() : "";
                                } else if (parser.getName().equals("xhdpi")) {
                                    parser.next();
                                    // The image comes from the xhdpi tag and the video address
                                    // from the hires tag.
                                    smallImg = parser.getText();
                                } else if (parser.getName().equals("hires")) {
                                    parser.next();
                                    video = parser.getText();
                                } else if (parser.getName().equals("shareLink")) {
                                    parser.next();
                                    shareLink = parser.getText();
                                } else if (parser.getName().equals("type")) {
                                    parser.next();
                                    type = parser.getText();
                                } else if (parser.getName().equals("favorite")) {
                                    parser.next();
                                    favorite = parser.getText();
                                }

                                break;


                        }
                        parser.next();
                    }

                } catch (XmlPullParserException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // The constructor's argument order (author, date, type, film, ...) differs from
                // the order the tags are checked above. It is built even when parsing stopped
                // early.
                FilmInfoShowTrailer info = new FilmInfoShowTrailer(author, date, type, film, description, smallImg, video, shareLink, favorite);
                listenerInfoReady.callBackInfo(info);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {

                listenerInfoReady.error();

            }
        });
    }


    /**
     * ready(hasMoreResults) reports whether the server said more results exist.
     */
    public interface ListenerReady {
        /**
         * hasMoreResults is false unless the tag's text is exactly "true", including when the tag
         * is absent and the value stays empty.
         */
        void ready(boolean hasMoreResults);

        void error();
    }

    /**
     * Used by all the paged list fetches, which report only through listenerReady.
     */
    public HttpClient(Context ctx, ListenerReady listenerReady) {
        this.listenerReady = listenerReady;
        this.ctx = ctx;
    }

    /**
     * Each page asks for 25 items. Callers pass the size of their list, which also holds the ad
     * placeholders that query adds, so those are taken off to get the server's start index.
     */
    private static int withoutAds(int queryStartFrom, List<FilmInfoForFeatured> list) {
        // Only entries with the title "ads" and a null link are subtracted, which is how query and
        // queryGenre mark their placeholders. For example, queryStartFrom 22 with two placeholders
        // in the list gives start index 20.
        for (FilmInfoForFeatured item : list) {
            if ("ads".equals(item.getTitle()) && item.getLink() == null) queryStartFrom--;
        }
        return queryStartFrom;
    }

    /**
     * The uid and the start index are placed in the url; results are appended to list by query.
     */
    public void getFavorites(String uid, int queryStartFrom, List<FilmInfoForFeatured> list) {
        String url = "http://www.filmhub.example/app/user-saved.php?userid=" + uid + "&startIndex=" + withoutAds(queryStartFrom, list) + "&count=25";
        query(url, list);
    }

    /**
     * getFeatured, getRecently, getComingSoon, getOutNow and getTopFilm differ only in the
     * endpoint path. Each asks for 25 items from the adjusted start index.
     */
    public void getFeatured(int queryStartFrom, List<FilmInfoForFeatured> list) {
        String url = "http://www.filmhub.example/app/featured-archive.php?startIndex=" + withoutAds(queryStartFrom, list) + "&count=25";
        query(url, list);
    }

    public void getRecently(int queryStartFrom, List<FilmInfoForFeatured> list) {
        String url = "http://www.filmhub.example/app/recentlyadded-archive.php?startIndex=" + withoutAds(queryStartFrom, list) + "&count=25";
        query(url, list);
    }

    public void getComingSoon(int queryStartFrom, List<FilmInfoForFeatured> list) {
        String url = "http://www.filmhub.example/app/comingsoon-archive.php?startIndex=" + withoutAds(queryStartFrom, list) + "&count=25";
        query(url, list);
    }

    public void getOutNow(int queryStartFrom, List<FilmInfoForFeatured> list) {
        String url = "http://www.filmhub.example/app/outnow-archive.php?startIndex=" + withoutAds(queryStartFrom, list) + "&count=25";
        query(url, list);
    }

    public void getFollowing(String uid, int queryStartFrom, List<FilmInfoForFeatured> list) {
        String url = "http://www.filmhub.example/app/user-following.php?userid=" + uid + "&startIndex=" + withoutAds(queryStartFrom, list) + "&count=25";
        query(url, list);
    }

    public void getTopFilm(int queryStartFrom, List<FilmInfoForFeatured> list) {
        String url = "http://www.filmhub.example/app/topfilms-archive.php?startIndex=" + withoutAds(queryStartFrom, list) + "&count=25";
        query(url, list);
    }

    /**
     * urlSearch must already contain a query string, since the paging parameters are appended with
     * "&".
     */
    public void getByGenre(String urlSearch, int queryStartFrom, List<FilmInfoForFeatured> list) {
        String url = urlSearch + "&startIndex=" + withoutAds(queryStartFrom, list) + "&count=25";
        query(url, list);
    }

    /**
     * Goes through queryGenre rather than query, so entries are closed after four counted tags.
     * The log shows the raw start and the list size before the placeholders are removed.
     */
    public void getGenreByType(int start, List<FilmInfoForFeatured> list) {
        Log.d("getGenreByType", "getGenreByType: " + start + "  " + list.size());
        String url = "http://www.filmhub.example/app/genre-archive.php?startIndex=" + withoutAds(start, list) + "&count=25";
        queryGenre(url, list);
    }

    /**
     * Always asks for the first 28 items and skips withoutAds, so calling it again appends the
     * same page to list again.
     */
    public void getDataBaseFilm(List<FilmInfoForFeatured> list) {
        String url = "http://www.filmhub.example/app/database-primary.php?startIndex=0&count=28";
        query(url, list);
    }

    /**
     * The start index comes from the list's own size minus its placeholders, not from a
     * caller-supplied number. The url must already have a query string.
     */
    public void getFilmFromAlphabet(String url, List<FilmInfoForFeatured> list) {
        query(url + "&startIndex=" + withoutAds(list.size(), list) + "&count=25", list);
    }

    /**
     * Pages of 50, with the start index taken from the list's size less its placeholders.
     */
    public void getSearchByQuery(String query, List<FilmInfoForFeatured> list) {
        String url = "http://www.filmhub.example/app/search-results.php?query=" + query + "&startIndex=" + withoutAds(list.size(), list) + "&count=50";
        query(url, list);
    }

    /**
     * Appends to the same list object the caller passed in, so new entries are already in it when
     * ready fires. Nothing is removed from the list.
     */
    public void query(String url, final List<FilmInfoForFeatured> list) {
        client = new AsyncHttpClient();

        client.get(url, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {


                String xml = "";
                ByteArrayInputStream inputStream = new ByteArrayInputStream(responseBody);
                InputStreamReader rd = new InputStreamReader(inputStream);
                BufferedReader br = new BufferedReader(rd);
                try {
                    String line = br.readLine();
                    while (line != null) {
                        xml += line;
                        line = br.readLine();
                    }
                    br.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }

                // Stays empty, which ready reports as false, if the response has no hasMoreResults
                // tag.
                String hasMoreResults = "";
                String title = "";
                String description = "";
                String link = "";
                String img = "";
                String type = "";
                // Counts xhdpi, link, shortDescription, title and type tags. Five counted tags
                // close an entry, with the same carry-over of uncleared fields as in the video
                // parser.
                int count = 0;
                try {
                    XmlPullParser parser = prepare(xml);

                    while (parser.getEventType() != XmlPullParser.END_DOCUMENT) {
                        switch (parser.getEventType()) {
                            case XmlPullParser.START_TAG:


                                // hasMoreResults is read but not counted, so it never completes an
                                // entry.
                                if (parser.getName().equals("hasMoreResults")) {
                                    parser.next();
                                    hasMoreResults = parser.getText();
                                } else if (parser.getName().equals("xhdpi")) {
                                    parser.next();
                                    img = parser.getText();
                                    count++;
                                } else if (parser.getName().equals("link")) {
                                    parser.next();
                                    link = parser.getText();
                                    count++;
                                } else if (parser.getName().equals("shortDescription")) {
                                    // An empty shortDescription gives "" and still counts toward
                                    // the five.
                                    description = parser.next() == XmlPullParser.TEXT ? parser.getText().trim() : "";
                                    count++;
                                } else if (parser.getName().equals("title")) {
                                    parser.next();
                                    title = parser.getText();
                                    count++;
                                } else if (parser.getName().equals("type")) {
                                    parser.next();
                                    type = parser.getText();
                                    count++;
                                }


                                break;
                        }
                        // The size check includes placeholders already in the list. Starting
                        // empty, the tenth entry brings size to 10 and adds a placeholder, making
                        // 11. The next placeholder comes when size reaches 20, that is after nine
                        // more entries.
                        if (count >= 5) {
                            list.add(new FilmInfoForFeatured(title, description, img, link, type));
                            // every tenth entry is followed by an ad placeholder
                            if (list.size() % 10 == 0)
                                list.add(new FilmInfoForFeatured("ads", "ads", null, null, null));
                            count = 0;
                        }

                        parser.next();
                    }
                    // Reached only when the loop finishes. A parse exception skips it, so neither
                    // ready nor error() is called in that case, although entries added before the
                    // error stay in the list.
                    listenerReady.ready(hasMoreResults.equals("true"));

                } catch (XmlPullParserException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                // On request failure the list is left unchanged.
                listenerReady.error();
            }
        });
    }

    /**
     * Same reading, parsing and placeholder insertion as query; only the number of counted tags
     * needed per entry differs.
     */
    public void queryGenre(String url, final List<FilmInfoForFeatured> list) {
        client = new AsyncHttpClient();

        client.get(url, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {


                String xml = "";
                ByteArrayInputStream inputStream = new ByteArrayInputStream(responseBody);
                InputStreamReader rd = new InputStreamReader(inputStream);
                BufferedReader br = new BufferedReader(rd);
                try {
                    String line = br.readLine();
                    while (line != null) {
                        xml += line;
                        line = br.readLine();
                    }
                    br.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }

                String hasMoreResults = "";
                String title = "";
                String description = "";
                String link = "";
                String img = "";
                String type = "";
                int count = 0;
                try {
                    XmlPullParser parser = prepare(xml);

                    while (parser.getEventType() != XmlPullParser.END_DOCUMENT) {
                        switch (parser.getEventType()) {
                            case XmlPullParser.START_TAG:


                                if (parser.getName().equals("hasMoreResults")) {
                                    parser.next();
                                    hasMoreResults = parser.getText();
                                } else if (parser.getName().equals("xhdpi")) {
                                    parser.next();
                                    img = parser.getText();
                                    count++;
                                } else if (parser.getName().equals("link")) {
                                    parser.next();
                                    link = parser.getText();
                                    count++;
                                } else if (parser.getName().equals("shortDescription")) {
                                    description = parser.next() == XmlPullParser.TEXT ? parser.getText().trim() : "";
                                    count++;
                                } else if (parser.getName().equals("title")) {
                                    parser.next();
                                    title = parser.getText();
                                    count++;
                                } else if (parser.getName().equals("type")) {
                                    parser.next();
                                    type = parser.getText();
                                    count++;
                                }


                                break;
                        }
                        // The threshold here is four, against five in query, so an entry is added
                        // as soon as any four of the five counted tags have been seen since the
                        // last one.
                        if (count >= 4) {
                            list.add(new FilmInfoForFeatured(title, description, img, link, type));
                            if (list.size() % 10 == 0)
                                list.add(new FilmInfoForFeatured("ads", "ads", null, null, null));
                            count = 0;
                        }

                        parser.next();
                    }
                    // As in query, this is skipped when parsing throws, and no callback runs then.
                    listenerReady.ready(hasMoreResults.equals("true"));
                } catch (XmlPullParserException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                listenerReady.error();
            }
        });
    }

    /**
     * Called inside each handler's try block, so a factory or input failure is caught and printed
     * like any parse error. Namespace awareness makes getName return local names, so tags with a
     * prefix are still matched by the comparisons above.
     */
    XmlPullParser prepare(String xml) throws XmlPullParserException {
        XmlPullParserFactory fctr = XmlPullParserFactory.newInstance();
        fctr.setNamespaceAware(true);
        XmlPullParser parser = fctr.newPullParser();
        parser.setInput(new StringReader(xml));
        return parser;
    }


}
