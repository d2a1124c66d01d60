package com.obmenix.android.ctrl.parsers;

import android.os.AsyncTask;

import com.obmenix.android.ctrl.Cacher;
import com.obmenix.android.ctrl.DataController;
import com.obmenix.android.model.ListData;
import com.obmenix.android.model.SectionData;
import com.obmenix.android.utility.Utility;

import java.io.StringReader;
import java.util.Calendar;
import java.util.EventListener;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Parses the xml response from the given API URL into 
 * {@link SectionData}. This class is thread-safe.
 */
public class SectionParser {
	/** Listener to handle results from the {@link SectionParser} */
	public interface OnSectionParsedListener extends EventListener {
		public void onSectionParseFinished(SectionData data, boolean isPagination);
	}
	
	private interface Keys {
		String START_TAG = "item";
		String TTL = "ttl";
		String HAS_MORE_RESULTS = "hasMoreResults";
		String TITLE = "title";
		String THUMBNAIL = "thumbnailURL";
		String TYPE = "type";
		String DESCRIPTION = "shortDescription";
		String LINK = "link";
	}
	
	private static class SectionParserAsyncTask extends AsyncTask<Void, SectionData, SectionData> {
		private final String mURL;
		private final String mCacheKey;
		private final boolean mIsPagination;
		private final OnSectionParsedListener mListener;
		
		public SectionParserAsyncTask(String url, String cacheKey, boolean isPaginationSection,
				OnSectionParsedListener listener) {
			mURL = url;
			mCacheKey = cacheKey;
			mIsPagination = isPaginationSection;
			mListener = listener;
		}

		@Override
		protected SectionData doInBackground(Void... params) {
			final String response = Utility.readStreamFromURL(mURL);
			final SectionData data = parseResponse(response);
			// Set current time as last field updated time
			if (data != null) {
				// Stamped only on successful parses, in milliseconds since the epoch.
				data.lastUpdated = Calendar.getInstance().getTimeInMillis(); 
				
				// Pagination pages are not cached so the cache keeps only the first page under
				// cacheKey.
				if (!mIsPagination) {
					Cacher.cacheSectionResponse(mCacheKey, response);
				}
			}
			return data;
		}
		
		@Override
		protected void onPostExecute(SectionData data) {
			if (mListener != null) {
				mListener.onSectionParseFinished(data, mIsPagination);
			}
		}
	}

	/**
	 * Parses the given API URL into a new {@link SectionData} object.
	 * This executes asynchronously via {@link AsyncTask} and will notify
	 * the listener when parsing has finished.
	 * @param url API URL
	 * @param cacheKey Unique key to cache data under. Not necessary if pagination is set to true.
	 * @param isPaginationSection If true, the response will not be written to the cache.
	 * @param listener Can be null.
	 */
	public static void parseSection(final String url, final String cacheKey, 
			final boolean isPaginationSection, final OnSectionParsedListener listener) {
		final AsyncTask<Void, SectionData, SectionData> task = new SectionParserAsyncTask(url, cacheKey, isPaginationSection, listener);
		task.execute();
	}
	
	/**
	 * Parses the given xml response into a new {@link SectionData} object.
	 * @param xmlResp
	 * @return {@link SectionData} object, or null if
	 * unsuccessful.
	 */
	public static SectionData parseResponse(final String xmlResp) {
		if (xmlResp == null) {
			return null;
		}
		
		SectionData data;
		try {
			// Initialize data and objects
			data = new SectionData();
			final SAXParserFactory factory = SAXParserFactory.newInstance();
			final SAXParser saxParser = factory.newSAXParser();
			final XMLReader xmlReader = saxParser.getXMLReader();
			try {
				// External entities are disabled where the parser supports it; otherwise parsing
				// continues with defaults.
				xmlReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
				xmlReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			}
			catch (SAXException e) {
				// Parser does not support these features
			}
			final SectionParserHandler handler = new SectionParserHandler(data);
			xmlReader.setContentHandler(handler);
			
			// Read resp into XMLReader
	        final InputSource inputSrc = new InputSource(new StringReader(xmlResp));
	        xmlReader.parse(inputSrc);
		} 
		catch (Exception e) {
			e.printStackTrace();
			data = null;
		}
		
		return data;
	}
	
	/*
	 * SAX handler
	 */
	private static class SectionParserHandler extends DefaultHandler {
		private String mCurrentText;
		private final SectionData mData;
		
		private ListData mItemData;
		private boolean mIsImageSection;
		
		public SectionParserHandler(SectionData data) {
			mData = data;
		}
		
		@Override
		public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
			if (localName.equals(Keys.START_TAG)) {
				mItemData = new ListData();
			}
			else if (localName.equals(Keys.THUMBNAIL)) {
				mIsImageSection = true;
			}
			// Text is reset on every start tag, so each element sees only its own text.
			mCurrentText = "";
		}
		
		@Override
		public void endElement(String uri, String localName, String qName) throws SAXException {
			mCurrentText = mCurrentText.trim();
			if (localName.equals(Keys.START_TAG)) {
				mData.addListItem(mItemData);
			}
			else if (localName.equals(Keys.TTL)) {
				// ttl is given in seconds and stored in milliseconds, for example 60 becomes
				// 60000.
				mData.ttl = Long.parseLong(mCurrentText) * 1000L;
			}
			else if (localName.equals(Keys.HAS_MORE_RESULTS)) {
				// Any text other than a case-insensitive "true" gives false.
				mData.hasMoreResults = Boolean.parseBoolean(mCurrentText);
			}
			else if (localName.equals(Keys.TITLE)) {
				mItemData.title = mCurrentText;
			}
			else if (localName.equals(Keys.TYPE)) {
				mItemData.type = mCurrentText;
			}
			else if (localName.equals(Keys.DESCRIPTION)) {
				mItemData.description = mCurrentText;
			}
			else if (localName.equals(Keys.THUMBNAIL)) {
				mIsImageSection = false;
			}
			else if (localName.equals(Keys.LINK)) {
				mItemData.configURL = mCurrentText;
			}
			else if (mIsImageSection && DataController.SCREENTYPE.isType(localName)) {
				mItemData.thumbnailURL = mCurrentText;
			}
		}
		

		@Override
		public void characters(char[] chars, int start, int length) {
            String data = new String(chars, start, length);
            // Text may come in several chunks; it is trimmed whole when its element ends.
            mCurrentText += data;
		}
	}
}
