package com.obmenix.android.ctrl;

import android.content.Context;
import android.util.Log;

import com.dorvofen.praisecore.common.utilities.HashingUtils;
import com.obmenix.android.ctrl.parsers.DetailParser;
import com.obmenix.android.ctrl.parsers.SectionParser;
import com.obmenix.android.model.DetailData;
import com.obmenix.android.model.SectionData;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps the raw responses of the content configuration, the first page of each section and the
 * details, in memory and in the app's cache folder, so that they outlive the process. A response
 * is stored with the time it arrived; a null response never replaces a stored one. Writes come
 * from the parsers' worker threads, reads from the main thread.
 */
public final class Cacher {
    private static final String TAG = "Cacher";
    private static final String CONFIG_KEY = "config";
    private static final String SECTION_PREFIX = "section:";
    private static final String DETAIL_PREFIX = "detail:";

    private static final class Entry {
        final long time;
        final String response;

        Entry(long time, String response) {
            this.time = time;
            this.response = response;
        }
    }

    private static final Map<String, Entry> sEntries = new ConcurrentHashMap<String, Entry>();
    private static volatile File sDir;

    private Cacher() {
    }

    /**
     * Sets the folder the responses are kept in; called once the app has a context. The memory
     * copy mirrors the folder, so it is dropped when the folder changes.
     */
    public static synchronized void init(Context context) {
        File dir = new File(context.getApplicationContext().getCacheDir(), "responses");
        // Calling again with the same folder keeps the memory copy.
        if (!dir.equals(sDir)) {
            dir.mkdirs();
            // The memory copy is cleared before the new folder is published, so no entry from the
            // old folder is kept alongside it.
            sEntries.clear();
            sDir = dir;
        }
    }

    public static void cacheConfigResponse(String response) {
        put(CONFIG_KEY, response);
    }

    public static String getCachedConfigResponse() {
        Entry entry = get(CONFIG_KEY);
        return entry == null ? null : entry.response;
    }

    public static void cacheSectionResponse(String cacheKey, String response) {
        put(SECTION_PREFIX + cacheKey, response);
    }

    /** The cached first page of a section, stamped with the time it arrived, or null. */
    public static SectionData getCachedSection(String cacheKey) {
        Entry entry = get(SECTION_PREFIX + cacheKey);
        SectionData data = entry == null ? null : SectionParser.parseResponse(entry.response);
        if (data != null) {
            data.lastUpdated = entry.time;
        }
        return data;
    }

    public static void cacheDetailResponse(String url, String response) {
        put(DETAIL_PREFIX + url, response);
    }

    /** The cached detail of a URL, stamped with its URL and arrival time, or null. */
    public static DetailData getCachedDetail(String url) {
        Entry entry = get(DETAIL_PREFIX + url);
        DetailData data = entry == null ? null : DetailParser.parseResponse(entry.response);
        if (data != null) {
            data.configURL = url;
            data.lastUpdated = entry.time;
        }
        return data;
    }

    private static void put(String key, String response) {
        // Skipping null keeps both the memory and the file copy of the last good response.
        if (response == null) {
            return;
        }
        Entry entry = new Entry(System.currentTimeMillis(), response);
        // Memory is updated first; a failed file write still leaves the memory copy until the
        // process ends.
        sEntries.put(key, entry);
        File file = file(key);
        if (file != null) {
            try (OutputStream out = new FileOutputStream(file)) {
                // The file's first line is the arrival time in ms, the rest is the response, e.g.
                // "123\n{...}".
                out.write((entry.time + "\n" + response).getBytes(StandardCharsets.UTF_8));
            } catch (IOException e) {
                Log.w(TAG, "Cannot keep " + key + ": " + e);
            }
        }
    }

    private static Entry get(String key) {
        Entry entry = sEntries.get(key);
        File file = file(key);
        // The file is read only on a memory miss, and never before init.
        if (entry == null && file != null && file.isFile()) {
            byte[] bytes = new byte[(int) file.length()];
            try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
                in.readFully(bytes);
                String text = new String(bytes, StandardCharsets.UTF_8);
                int newline = text.indexOf('\n');
                // Only the first newline splits, so the response may itself hold newlines. A file
                // with no newline or a bad time throws, is logged and gives null.
                entry = new Entry(Long.parseLong(text.substring(0, newline)), text.substring(newline + 1));
                sEntries.put(key, entry);
            } catch (IOException | RuntimeException e) {
                Log.w(TAG, "Cannot read " + key + ": " + e);
            }
        }
        return entry;
    }

    private static File file(String key) {
        File dir = sDir;
        // The key is hashed so any URL becomes a file name; the same key always maps to the same
        // file.
        return dir == null ? null : new File(dir, HashingUtils.md5(key));
    }
}
