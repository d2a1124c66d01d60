/*
 * Keeps analytics events that wait for upload in one SQLite table, where the autoincrement row id
 * gives the order they were stored in. Reads, inserts and counts go through db(), which builds the
 * SQLiteOpenHelper lazily on the application context and builds a new one when a different
 * application context arrives. deleteEventByIds uses db() too, except for an empty array, which it
 * answers without opening the database. All public methods are synchronized on the cache, so these
 * operations run one at a time. The ids that insertEvent sets on each Event are the ones
 * deleteEventByIds takes.
 */
package com.dorvofen.core.internal;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

/**
 * The SQLite store of the analytics events that are waiting to be uploaded, oldest first.
 */
public class AnalyticsCache {

    private static final String DB_NAME = "com.dorvofen.core.analytics.db";
    private static final int DB_VERSION = 1;
    private static final String TABLE = "events";
    /** Column order read by {@link Event#Event(android.database.Cursor)}. */
    private static final String[] COLUMNS = { "_id", "endpoint", "body", "event_type",
            "session_id" };

    /**
     * The application context the current helper was built for; db() compares it by reference.
     */
    private Context mContext;
    private SQLiteOpenHelper mHelper;

    AnalyticsCache() {
    }

    private synchronized SQLiteDatabase db(Context context) {
        Context appContext = context.getApplicationContext();
        // A new helper is built only on the first call or when the application context differs,
        // otherwise the same helper and its open database are reused.
        if (mHelper == null || mContext != appContext) {
            mContext = appContext;
            mHelper = new SQLiteOpenHelper(appContext, DB_NAME, null, DB_VERSION) {
                @Override
                public void onCreate(SQLiteDatabase db) {
                    // AUTOINCREMENT makes ids only increase and never be reused, so ordering by
                    // _id returns events in the order they were stored.
                    db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                            + " endpoint TEXT NOT NULL, body TEXT NOT NULL,"
                            + " event_type INTEGER NOT NULL, session_id TEXT NOT NULL)");
                }

                @Override
                public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                    // Raising DB_VERSION drops every stored event, because the table is recreated
                    // empty.
                    db.execSQL("DROP TABLE IF EXISTS " + TABLE);
                    onCreate(db);
                }
            };
        }
        return mHelper.getWritableDatabase();
    }

    public synchronized long getEventsSize(Context context) {
        Cursor c = db(context).rawQuery("SELECT COUNT(*) FROM " + TABLE, null);
        try {
            // COUNT(*) yields one row, and the 0 covers a cursor that has none.
            return c.moveToFirst() ? c.getLong(0) : 0;
        } finally {
            c.close();
        }
    }

    /**
     * @return up to n events, oldest first
     */
    public synchronized ArrayList<Event> getFirstNEvents(Context context, int n) {
        // SQLite takes the limit as text: n of 5 becomes LIMIT 5, and a negative n means no limit.
        return query(context, String.valueOf(n));
    }

    public synchronized ArrayList<Event> getAllEvents(Context context) {
        return query(context, null);
    }

    private ArrayList<Event> query(Context context, String limit) {
        ArrayList<Event> events = new ArrayList<Event>();
        // The rows are sorted by _id ascending, and each row is read through Event's cursor
        // constructor in COLUMNS order.
        Cursor c = db(context).query(TABLE, COLUMNS, null, null, null, null, "_id", limit);
        try {
            while (c.moveToNext()) {
                events.add(new Event(c));
            }
        } finally {
            c.close();
        }
        return events;
    }

    /**
     * Stores the event and gives it its row id.
     *
     * @return the row id, or -1 on failure
     */
    public synchronized long insertEvent(Context context, Event event) {
        // insert returns -1 on failure, so only a stored event gets a new id, and a failed one
        // keeps whatever id it had.
        long id = db(context).insert(TABLE, null, event.toContentValues());
        if (id > -1) {
            event.setDbId(id);
        }
        return id;
    }

    /**
     * @return the row id of each event, -1 where it failed
     */
    public synchronized long[] insertEvents(Context context, ArrayList<Event> events) {
        long[] ids = new long[events.size()];
        SQLiteDatabase db = db(context);
        // One transaction commits all rows together. A row whose insert fails returns -1 instead
        // of throwing, so it shows as -1 in ids while the other rows are still committed. If an
        // exception escapes, endTransaction without setTransactionSuccessful rolls every row back.
        db.beginTransaction();
        try {
            for (int i = 0; i < ids.length; i++) {
                // insertEvent is synchronized on the same object, which this thread already holds,
                // so the nested call takes the lock again.
                ids[i] = insertEvent(context, events.get(i));
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        return ids;
    }

    /**
     * @return the number of events deleted
     */
    public synchronized int deleteEventByIds(Context context, Long[] ids) {
        // The builder always starts with one placeholder, so an empty array would leave a
        // placeholder with no argument.
        if (ids.length == 0) {
            return 0;
        }
        // Builds one placeholder per id: ids {3, 7, 9} give "_id IN (?,?,?)" with the args "3",
        // "7" and "9".
        StringBuilder where = new StringBuilder("_id IN (?");
        String[] args = new String[ids.length];
        for (int i = 0; i < ids.length; i++) {
            args[i] = String.valueOf(ids[i]);
            if (i > 0) {
                where.append(",?");
            }
        }
        return db(context).delete(TABLE, where.append(')').toString(), args);
    }
}
