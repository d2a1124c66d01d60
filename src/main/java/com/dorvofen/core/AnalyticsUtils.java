package com.dorvofen.core;

import android.content.Context;
import android.content.Intent;

import com.dorvofen.core.internal.CoreService;
import com.dorvofen.core.internal.Event;

import java.util.ArrayList;

/**
 * Class to provide api access to the functionality of the analytics engine
 * 
 * This modules components should use this class to generate method of flowing
 * up analytics data.
 */
public final class AnalyticsUtils {

	/**
	 * Adds a {@link Event} to be sent to the MaaS Core Server
	 * 
	 * @param e
	 *            The {@link Event} to add
	 */
	public static <T extends Event> void addEvent(Context ctx, T e) {
		// Each call starts CoreService with a single extra. The three methods differ only in the
		// key used: "event", "events" or "flush_events".
		Intent i = new Intent(ctx, CoreService.class);
		i.putExtra("event", e);
		ctx.startService(i);
	}

	/**
	 * Adds an array list of {@link Event} objects to be sent to the MaaS core
	 * server
	 * 
	 * @param events
	 *            An {@link ArrayList} of {@link Event} objects to be uploaded
	 */
	public static void addEvents(Context ctx,
			final ArrayList<? extends Event> events) {
		Intent i = new Intent(ctx, CoreService.class);
		// putParcelableArrayListExtra requires the elements to be Parcelable, so Event must
		// implement it.
		i.putParcelableArrayListExtra("events", events);
		ctx.startService(i);
	}

	/**
	 * Flushes the local storage of events and attempts an immediate upload
	 */
	public static void flushEvents(Context ctx) {
		Intent i = new Intent(ctx, CoreService.class);
		// The flush request carries only this boolean flag and no events.
		i.putExtra("flush_events", true);
		ctx.startService(i);
	}

}
