package com.obmenix.android.ctrl.parsers;

import android.os.AsyncTask;

import com.obmenix.android.model.SectionData;
import com.obmenix.android.utility.Utility;

import java.util.EventListener;

/**
 * Parses the xml response from the search URL into 
 * {@link SectionData}. This class is thread-safe.
 */
public class SearchParser {
	/** Listener to handle results from the {@link SearchParser} */
	public interface OnSearchParsedListener extends EventListener {
		public void onSearchParseFinished(SectionData data);
	}
	
	private static class SearchParserAsyncTask extends AsyncTask<Void, SectionData, SectionData> {
		private final String mSearchTerm;
		private final OnSearchParsedListener mListener;
		
		public SearchParserAsyncTask(final String searchTerm, final OnSearchParsedListener listener) {
			mSearchTerm= searchTerm;
			mListener = listener;
		}

		@Override
		protected SectionData doInBackground(Void... params) {
			// Search responses share the section XML format and are never cached.
			return parseSearch(mSearchTerm);
		}
		
		@Override
		protected void onPostExecute(SectionData data) {
			if (mListener != null) {
				mListener.onSearchParseFinished(data);
			}
		}
	}

	
	/**
	 * Parses the given search term into a new {@link SectionData} object.
	 * This executes asynchronously via {@link AsyncTask} and will notify
	 * the listener when parsing has finished.
	 * @param searchTerm
	 * @param listener Can be null.
	 */
	public static void parseSearch(final String searchTerm, final OnSearchParsedListener listener) {
		final AsyncTask<Void, SectionData, SectionData> task = new SearchParserAsyncTask(searchTerm, listener);
		task.execute();
	}
	
	/**
	 * Parses the given search term into a new {@link SectionData} object.
	 * This executes synchronously and will return the new object.
	 * @param searchTerm
	 * @return {@link SectionData} object, or null if
	 * unsuccessful.
	 */
	private static SectionData parseSearch(final String searchTerm) {
		// A null response from the network gives a null result through parseResponse.
		final String url = Utility.getSearchURL(searchTerm);
		final String response = Utility.readStreamFromURL(url);
		
		return SectionParser.parseResponse(response);
	}
}
