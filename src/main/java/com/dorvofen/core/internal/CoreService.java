package com.dorvofen.core.internal;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;

import com.dorvofen.core.Config;
import com.dorvofen.core.PwLog;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;

import retrofit.client.Response;
import retrofit.http.Body;
import retrofit.http.Headers;
import retrofit.http.POST;
import retrofit.mime.TypedByteArray;

/**
 * This is the internal processing service for analyticsManager and possibly
 * higher level modules that use this functionality.
 * 
 */

public class CoreService extends Service {

    /**
     * The tag used in this class for logging.
     */
    private static final String TAG = "CoreService";

    /**
     * A pre-defined value for the maximum amount of analytics events we are
     * caching in the database.
     */
    private static final int MAX_CACHE_SIZE = 100;

    /**
     * An intent key that when found in the intent passed to
     * {@link #onStartCommand(Intent)} in the service, tells the service to send
     * a single analytic event to the backend.
     */
    public static final String ARG_EVENT = "event";

    /**
     * An intent key that when found in the intent passed to
     * {@link #onStartCommand(Intent)} in the service, tells the service to send
     * multiple analytic events to the backend.
     */
    public static final String ARG_EVENTS = "events";

    /**
     * An intent key that when found in the intent passed to
     * {@link #onStartCommand(Intent)} in the service, tells the service to send
     * all cached analytic events to the backend.
     */
    public static final String ARG_FLUSH_EVENTS = "flush_events";

    /**
     * An intent key that when found in the intent passed to
     * {@link #onStartCommand(Intent)} in the service, tells the service to
     * execute a {@link CoreRunnable}.
     */
    public static final String ARG_CORE_RUNNABLE = "core_runnable";

    /**
     * A intent args key used to send a class to execute in the passed
     * {@link Intent}
     */
    public static final String ARG_RUN_CLASS = "run_class";

    /**
     * A intent args key used to pass arguments to a class to execute in the
     * {@link Intent} passed to {@link #onStartCommand(Intent)}. This argument
     * must be of type {@link Bundle}.
     */
    public static final String ARG_RUN_CLASS_ARGS = "run_class_args";

    /**
     * A boolean that gets set to true when the service is running and false if
     * the service is not running.
     */
    private static boolean mIsRunning = false;

    /**
     * A bookkeeping variable used to determine when to stop the service. It is
     * incremented for every request handled by the service and decremented in
     * {@link #stop()} once the request has been processed.
     */
    private static final AtomicInteger mExecutionCount = new AtomicInteger();

    /**
     * A bookkeeping variable used to see how many analytic events have been
     * sent successfully in this service execution session.
     */
    private static final AtomicInteger mSuccesfullySentCount = new AtomicInteger();

    /**
     * A bookkeeping variable used to see how many analytic events have been
     * failed to be sent (but should still be cached) successfully in this
     * service execution session.
     */
    private static final AtomicInteger mFailedSentCount = new AtomicInteger();

    /**
     * A lazy variable that holds a count of the cached events. This variable
     * needs to be kept in step with the database. So any time an event is
     * inserted or removed from the database, this variable must be
     * increased/decreased accordingly, respectively.
     */
    private static int mLastKnownSize = -1;

    /**
     * The {@link Handler} instance used to delay the stopping of the service.
     */
    private Handler mHandler;

    /**
     * A {@link Runnable} to use for stopping the service with a delay to
     * attempt to identify calls that might come in immediately after the
     * response from another.
     */
    private Runnable stopTimer = new Runnable() {
        @Override
        public void run() {
            // Checked again when the delayed stop fires, because a request that arrived during the
            // one-second delay raises the count and keeps the service alive.
            if (mExecutionCount.get() <= 0) {
                PwLog.d(TAG, "actually stopping");
                stopSelf();
            }
        }
    };

    /**
     * A list used to hold events that are being sent or about to be sent, so
     * that trimming the cache does not delete them. This list needs to always
     * be updated inside of a synchronize if the list is not <code>null</code>.
     * See the uses of this list and the code is modifying this field to see
     * the required pattern.
     */
    private ArrayList<Event> mPendingEvents;

    /*
     * (non-Javadoc)
     * 
     * @see android.app.Service#onBind(android.content.Intent)
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.app.Service#onCreate()
     */
    @Override
    public void onCreate() {
        super.onCreate();
        PwLog.p(TAG, "in onCreate");
        mPendingEvents = new ArrayList<Event>();
        // The cached row count is read once here; afterwards it is only adjusted by the insert and
        // delete helpers, so any other database write leaves it out of step.
        mLastKnownSize = (int) (CoreFactory.getAnalyticsCache()
                .getEventsSize(getApplicationContext()));
        mHandler = new Handler();
        // These counters are static, so they are reset here so that each creation of the service
        // starts a fresh session count.
        mExecutionCount.set(0);
        mSuccesfullySentCount.set(0);
        mFailedSentCount.set(0);
        mIsRunning = true;
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        onStartCommand(intent);
        // Sticky restarts can deliver a null intent, which the private overload ignores without
        // touching the execution count.
        return START_STICKY;
    }

    /**
     * Interprets the intent passed by a {@link Context} and processes the
     * request accordingly if the required variables exists in the intent.
     * 
     * @param intent
     *            the {@link Intent} that was passed to the service. Common
     *            arguments that are read from the intent are
     *            {@link #ARG_EVENT}, {@link #ARG_EVENTS},
     *            {@link #ARG_FLUSH_EVENTS}, {@link #ARG_CORE_RUNNABLE}, or
     *            {@link #ARG_RUN_CLASS}.
     */
    private void onStartCommand(final Intent intent) {
        if (intent == null) {
            return;
        }
        // Incremented on the main thread before the worker starts, so stop() on the worker can
        // never see the count reach zero before this request has been counted.
        mExecutionCount.incrementAndGet();
        Thread executionThread = new Thread(new Runnable() {
            @Override
            public void run() {
                Runnable runnable = null;
                // Only the first matching key is handled, in this order: single event, event list,
                // flush, core runnable, then run class.
                if (intent.hasExtra(ARG_EVENT)) {
                    PwLog.p(TAG, "prepping single event");
                    runnable = new SendSingleAnalyticEvent((Event) intent
                            .getParcelableExtra(ARG_EVENT));
                } else if (intent.hasExtra(ARG_EVENTS)) {
                    PwLog.p(TAG, "prepping multiple events");
                    ArrayList<Event> events = intent
                            .getParcelableArrayListExtra(ARG_EVENTS);
                    runnable = new SendMultipleAnalyticEvents(events);
                } else if (intent.getBooleanExtra(ARG_FLUSH_EVENTS, false)) {
                    PwLog.p(TAG, "prepping flush");
                    runnable = new FlushAnalyticEvents();
                } else if (intent.hasExtra(ARG_CORE_RUNNABLE)) {
                    PwLog.p(TAG, "prepping core runnable");
                    runnable = (CoreRunnable) intent
                            .getParcelableExtra(ARG_CORE_RUNNABLE);
                } else if (intent.hasExtra(CoreService.ARG_RUN_CLASS)) {
                    PwLog.p(TAG, "looking for runnable");
                    @SuppressWarnings("unchecked")
                    Class<? extends Runnable> cls = (Class<? extends Runnable>) intent
                            .getSerializableExtra(ARG_RUN_CLASS);
                    try {
                        if (intent.hasExtra(CoreService.ARG_RUN_CLASS_ARGS)) {
                            try {
                                PwLog.p(TAG, "-looking for runnable with args");
                                // The whole extras bundle is passed to the constructor, not only
                                // the value stored under ARG_RUN_CLASS_ARGS.
                                Bundle args = intent.getExtras();
                                Constructor<? extends Runnable> c = cls
                                        .getConstructor(Context.class,
                                                Bundle.class);
                                runnable = c.newInstance(
                                        getApplicationContext(), args);
                            } catch (Exception ex) {
                                PwLog.p(TAG,
                                        "-couldn't find runnable with args");
                            }
                        }
                        // A class without a (Context, Bundle) constructor falls back to a
                        // (Context) constructor; if neither exists the request is only logged and
                        // nothing runs.
                        if (runnable == null) {
                            PwLog.p(TAG, "-looking for runnable without args");
                            Constructor<? extends Runnable> c = cls
                                    .getConstructor(Context.class);
                            runnable = c
                                    .newInstance(getApplicationContext());
                        }
                        PwLog.p(TAG, "-runnable found");
                    } catch (Exception e) {
                        e.printStackTrace();
                        PwLog.p(TAG, "-couldn't find runnable");
                    }
                }
                if (runnable != null) {
                    PwLog.p(TAG, "starting runnable");
                    runnable.run();
                }
                // stop() runs on every path, even when no runnable was found, so each counted
                // request is uncounted exactly once.
                stop();
            }
        });
        executionThread.start();
    }

    /**
     * Handles the logic for stopping the service. Decrements the execution
     * count and, once no executions remain, stops the service after a short
     * delay.
     */
    private void stop() {
        if (mExecutionCount.decrementAndGet() <= 0) {
            if (mHandler != null) {
                // Removing the pending stop first means that only the last finished request
                // schedules the one-second shutdown.
                mHandler.removeCallbacks(stopTimer);
                // A request arriving within this second raises the count and cancels the effective
                // stop.
                mHandler.postDelayed(stopTimer, 1000);
            } else {
                stopSelf();
            }
        }
    }

    /**
     * Tries to send an {@link ArrayList} of {@link Event} to the backend
     * server.
     * 
     * @param events
     *            the {@link ArrayList} of events to send to the backend server.
     * @return <code>true</code> if the events are marked as successfully sent
     *         to the backend; <code>false</code> if an error occurs such as a
     *         network error.
     */
    private boolean sendEvents(ArrayList<Event> events) {
        boolean isSuccessful = false;
        PwLog.d(TAG, "Sending events...");
        if (events != null && !events.isEmpty()) {
            // Events are marked pending before the network call so that trimming on another thread
            // does not delete rows while they are being sent.
            addToPendingList(events);
            int size = events.size();
            try {
                // All events in the batch go to the first event's endpoint.
                String endpoint = events.get(0).getEndpoint();
                JSONObject bodyJson = new JSONObject();
                JSONArray arrayJson = new JSONArray();
                // The post body wraps every event body as an object of an "aggregateEvents" array;
                // each body must be valid JSON or the whole batch fails.
                bodyJson.put("schemaVersion", "1.0");
                for (int i = 0; i < size; i++) {
                    JSONObject json = new JSONObject(events.get(i).getBody());
                    arrayJson.put(json);
                }
                bodyJson.put("aggregateEvents", arrayJson);
                ServerUtilities.post(getApplicationContext(), endpoint,
                        bodyJson.toString(), false);
                PwLog.d(TAG, "Success: sending events.");
                removeFromPendingList(events);
                mSuccesfullySentCount.addAndGet(size);
                isSuccessful = true;
            } catch (Exception e) {
                PwLog.d(TAG, "Failed posting events.");
                if (Config.DEBUG) {
                    e.printStackTrace();
                }
                // A failed batch of 3 events raises the failed count by 4, one for the batch and
                // one for each event.
                mFailedSentCount.incrementAndGet();
                removeFromPendingList(events);
                mFailedSentCount.addAndGet(size);
                isSuccessful = false;
            }
        }
        return isSuccessful;
    }

    /**
     * Deletes the oldest cached events from the database when more than
     * {@link #MAX_CACHE_SIZE} events are cached, skipping events that are
     * pending.
     */
    private void trimCache() {
        if (mPendingEvents != null) {
            synchronized (mPendingEvents) {
                trimCacheHelper();
            }
        } else {
            trimCacheHelper();
        }
    }

    /**
     * Helper method for trimming cache. Please see
     * {@link #trimCache()}.
     */
    private void trimCacheHelper() {
        AnalyticsCache analyticsCache = CoreFactory.getAnalyticsCache();
        // A value of -1 means no size has been established, so the database is asked directly.
        long cacheSize = mLastKnownSize;
        if (cacheSize == -1) {
            cacheSize = analyticsCache.getEventsSize(getApplicationContext());
        }
        if (cacheSize > MAX_CACHE_SIZE) {
            PwLog.p(TAG, "trim cache is necessary");
            // With 130 cached events the oldest 30 are fetched; any of those still pending are
            // kept, so the cache can stay above the limit.
            int numberToDelete = (int) cacheSize - MAX_CACHE_SIZE;
            ArrayList<Event> cacheEvents = analyticsCache
                    .getFirstNEvents(getApplicationContext(), numberToDelete);
            ArrayList<Long> eventIdsToDeleteArr = new ArrayList<Long>(
                    numberToDelete);
            for (int i = 0; i < cacheEvents.size(); i++) {
                Event e = cacheEvents.get(i);
                // mPendingEvents is null once the service is destroyed; trimCache holds its lock
                // when it is not null.
                if (mPendingEvents == null || !mPendingEvents.contains(e)) {
                    eventIdsToDeleteArr.add(e.getId());
                }
            }
            int deleteSize = eventIdsToDeleteArr.size();
            if (deleteSize > 0) {
                PwLog.d(TAG, "needing to delete: "
                        + eventIdsToDeleteArr.toString());
                Long[] eventIdsToDelete = eventIdsToDeleteArr
                        .toArray(new Long[deleteSize]);
                removeEventsFromDatabase(eventIdsToDelete);
            }
        }
    }

    /**
     * Adds a list of events to the {@link #mPendingEvents} list if
     * {@link #mPendingEvents} is not <code>null</code> after obtaining a
     * synchronize lock on {@link #mPendingEvents}.
     * 
     * @param events
     *            a list of {@link Event}s that should be added to
     *            {@link #mPendingEvents}.
     */
    private void addToPendingList(ArrayList<Event> events) {
        if (mPendingEvents != null) {
            synchronized (mPendingEvents) {
                mPendingEvents.addAll(events);
            }
        }
    }

    /**
     * Removes a list of events from the {@link #mPendingEvents} list if
     * {@link #mPendingEvents} is not <code>null</code> after obtaining a
     * synchronize lock on {@link #mPendingEvents}.
     * 
     * @param events
     *            a list of {@link Event}s that should be removed from
     *            {@link #mPendingEvents}.
     */
    private void removeFromPendingList(ArrayList<Event> events) {
        if (mPendingEvents != null) {
            synchronized (mPendingEvents) {
                mPendingEvents.removeAll(events);
            }
        }
    }

    /**
     * Adds an {@link Event} to the {@link #mPendingEvents} list if
     * {@link #mPendingEvents} is not <code>null</code> after obtaining a
     * synchronize lock on {@link #mPendingEvents}.
     * 
     * @param event
     *            the {@link Event}to add to {@link #mPendingEvents}.
     */
    private void addToPendingList(Event event) {
        if (mPendingEvents != null) {
            synchronized (mPendingEvents) {
                mPendingEvents.add(event);
            }
        }
    }

    /**
     * Removes an {@link Event} from the {@link #mPendingEvents} list if
     * {@link #mPendingEvents} is not <code>null</code> after obtaining a
     * synchronize lock on {@link #mPendingEvents}.
     * 
     * @param event
     *            the {@link Event} to remove from {@link #mPendingEvents}.
     */
    private void removeFromPendingList(Event event) {
        if (mPendingEvents != null) {
            synchronized (mPendingEvents) {
                mPendingEvents.remove(event);
            }
        }
    }

    /**
     * Adds an ArrayList of {@link Event} to the DB.
     * 
     * @param events
     *            the list of {@link Event} to add to the DB.
     */
    private void addEventsToDatabase(ArrayList<Event> events) {
        if (events != null) {
            int size = events.size();
            if (size != 0) {
                long[] ids = CoreFactory.getAnalyticsCache().insertEvents(
                        getApplicationContext(), events);
                if (ids != null) {
                    for (long id : ids) {
                        // Only rows the cache reports as inserted, with an id of zero or more, are
                        // counted into mLastKnownSize.
                        if (id > -1) {
                            mLastKnownSize += 1;
                        }
                    }
                }
            }
        }
    }

    /**
     * Removes an ArrayList of {@link Event} from the DB.
     * 
     * @param events
     *            the list of {@link Event} to remove from the DB.
     */
    private void removeEventsFromDatabase(ArrayList<Event> events) {
        if (events != null) {
            int size = events.size();
            if (size != 0) {
                Long[] removeEvents = new Long[size];
                for (int i = 0; i < size; i++) {
                    removeEvents[i] = events.get(i).getId();
                }
                removeEventsFromDatabase(removeEvents);
            }
        }
    }

    /**
     * Removes an array of {@link Event} from the DB by using their DB ids.
     * 
     * @param eventIds
     *            the array of DB ids of the {@link Event} to remove from the
     *            DB.
     */
    private void removeEventsFromDatabase(Long[] eventIds) {
        if (eventIds != null) {
            int size = eventIds.length;
            if (size != 0) {
                int eventsDeleted = CoreFactory.getAnalyticsCache()
                        .deleteEventByIds(getApplicationContext(), eventIds);
                // Reduced by the number actually deleted, not the number requested, so ids that
                // are already gone leave the count correct.
                mLastKnownSize -= eventsDeleted;
            }
        }
    }

    /**
     * Adds an {@link Event} to the DB.
     * 
     * @param event
     *            the {@link Event} to add to the DB.
     */
    private void addEventToDatabase(Event event) {
        if (event != null) {
            long id = CoreFactory.getAnalyticsCache().insertEvent(
                    getApplicationContext(), event);
            if (id > -1) {
                mLastKnownSize += 1;
            }
        }
    }

    /**
     * Interface for performing analytic events POST.
     */
    public interface AnalyticsService {
        @Headers("Content-Type: application/json")
        @POST("/events")
        public Response sendEvents(@Body TypedByteArray body);
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.app.Service#onDestroy()
     */
    @Override
    public void onDestroy() {
        mIsRunning = false;
        mHandler = null;
        PwLog.p(TAG, "in onDestroy");
        // Synchronized on the list before it is set to null, so a worker thread holding the lock
        // finishes first; later helpers see null and skip the pending bookkeeping.
        synchronized (mPendingEvents) {
            mPendingEvents.clear();
            mPendingEvents = null;
        }
        mExecutionCount.set(0);
        super.onDestroy();
    }

    /**
     * A utility method that is used to check if this service is started.
     * 
     * @return <code>true</code> if this service is started. Otherwise,
     *         <code>false</code> will be returned.
     */
    public static boolean isRunning() {
        return mIsRunning;
    }

    /**
     * Grabs the current number of in-flight calls happening with in this
     * service.
     * 
     * @return a number that represents the amount of inflight calls. If
     *         <code>0</code> is returned, then there are no in-flight calls.
     */
    public static int getExecutionCount() {
        return mExecutionCount.get();
    }

    /**
     * Checks the number of analytic events successfully sent since this service
     * has started.
     * 
     * @return a <code>non-negative</code> integer that indicates the number of
     *         analytic events that have successfully been sent to the backend.
     */
    public static int getSuccesfullySentCount() {
        return mSuccesfullySentCount.get();
    }

    /**
     * Checks the number of analytic events that failed to be sent since this
     * service has started.
     * 
     * @return a <code>non-negative</code> integer that indicates the number of
     *         analytic events have did not send to the backed for any reason.
     */
    public static int getFailedSentCount() {
        return mFailedSentCount.get();
    }

    /**
     * Grabs the last known size of the number of cached events.
     * 
     * @return the <code>non-negative</code> size of the number of cached events
     *         or <code>-1</code> if a size was not established for this service
     *         lifecycle.
     */
    public static int getLastKnownSize() {
        return mLastKnownSize;
    }

    /**
     * This is the {@link Runnable} that handles the analytic module
     * functionality of sending a single event.
     * 
     */
    class SendSingleAnalyticEvent implements Runnable {
        private Event event;

        public SendSingleAnalyticEvent(Event event) {
            super();
            this.event = event;
        }

        @Override
        public void run() {
            if (event != null) {
                // The event is stored before sending so it survives a failed post; trimming right
                // after keeps the cache at most MAX_CACHE_SIZE while this event is protected only
                // once it is added to the pending list below.
                addEventToDatabase(event);
                PwLog.d(TAG, "Preparing to send a single event: " + event.getId());
                trimCache();
                addToPendingList(event);
                try {
                    /**
                     * Posting the analytic event to the backend. If successful,
                     * the event is removed from the database, or else it's
                     * retained.
                     */
                    ServerUtilities.post(CoreService.this
                            .getApplicationContext(), event.getEndpoint(),
                            event.getBody(), false);
                    Long[] removeEvents = new Long[] { event.getId() };
                    // The event is deleted by its database id, set when it was inserted.
                    removeEventsFromDatabase(removeEvents);
                    mSuccesfullySentCount.incrementAndGet();
                    PwLog.d(TAG, "Success: sending event " + event.getId());
                } catch (Exception e) {
                    if (Config.DEBUG) {
                        e.printStackTrace();
                    }
                    mFailedSentCount.incrementAndGet();
                    PwLog.d(TAG, "Failure: sending event " + event.getId());
                } finally {
                    removeFromPendingList(event);
                    // Trimming again after removal from the pending list lets a failed event count
                    // toward the limit.
                    trimCache();
                }
            }
        }
    }

    /**
     * This is the {@link Runnable} that handles the analytic module
     * functionality of sending events.
     * 
     */
    class SendMultipleAnalyticEvents implements Runnable {
        private ArrayList<Event> events;

        public SendMultipleAnalyticEvents(ArrayList<Event> events) {
            super();
            this.events = events;
        }

        @Override
        public void run() {
            
            // The event list may be null; the helpers and sendEvents all treat null as empty.
            addEventsToDatabase(events);
            
            trimCache();
            /**
             * Posting the analytic events to the backend. If successful, the
             * event is removed from the database, or else it's retained.
             */
            boolean wasSuccessful = sendEvents(events);
            if (wasSuccessful) {
                removeEventsFromDatabase(events);
            } else {
                trimCache();
            }
        }
    }

    /**
     * This is the {@link Runnable} that handles the analytic module
     * functionality of sending cached events.
     * 
     */
    class FlushAnalyticEvents implements Runnable {
        @Override
        public void run() {
            PwLog.d(TAG, "preparing to flush events");
            ArrayList<Event> cachedEvents = CoreFactory.getAnalyticsCache()
                    .getAllEvents(getApplicationContext());
            int size = cachedEvents.size();
            if (cachedEvents.size() == 0) {
                PwLog.d(TAG, "no cached events");
            } else {
                if (mPendingEvents != null) {
                    synchronized (mPendingEvents) {
                        for (int i = 0; i < size; i++) {
                            Event e = cachedEvents.get(i);
                            if (mPendingEvents.contains(e)) {
                                // Events already pending in another send are dropped from this
                                // flush so that they are not posted twice; the index and size step
                                // back to match the shortened list.
                                cachedEvents.remove(i);
                                i--;
                                size--;
                            }
                        }
                    }
                }
                /**
                 * Posting the cached analytic events to the backend. If
                 * successful, the event is removed from the database, or else
                 * it's retained.
                 */
                boolean isSuccessful = sendEvents(cachedEvents);
                if (isSuccessful) {
                    removeEventsFromDatabase(cachedEvents);
                } else {
                    trimCache();
                }
            }
        }
    }
}
