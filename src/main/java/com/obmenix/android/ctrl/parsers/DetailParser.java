package com.obmenix.android.ctrl.parsers;

import android.os.AsyncTask;
import android.util.Log;

import com.obmenix.android.ctrl.Cacher;
import com.obmenix.android.ctrl.DataController;
import com.obmenix.android.model.DetailData;
import com.obmenix.android.model.MultimediaListData;
import com.obmenix.android.utility.Utility;
import com.obmenix.android.view.fragment.FullScreenFragment;

import java.io.StringReader;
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
 * {@link DetailData}. This class is thread-safe.
 */
public class DetailParser {
	/** Listener to handle results from the {@link DetailParser} */
	public interface OnDetailParsedListener extends EventListener {
		public void onDetailParseFinished(DetailData data);
	}
	
	private interface Keys {
		String START_TAG = "mediaitem";
		String TTL = "ttl";
		String AUTHOR = "author";
		String DATE = "date";
		String IMAGEURL = "imageURL";
		String FULLRES = "fullres";
		String LOWRES = "lowres";
		String VIDEOURL = "videoURL";
		String TYPE = "type";
		String DESCRIPTION = "description";
		String SHARE_LINK = "shareLink";
	}
	
	private static class DetailParserAsyncTask extends AsyncTask<Void, DetailData, DetailData> {
		private final String mURL;
		private final OnDetailParsedListener mListener;
		
		public DetailParserAsyncTask(String url, OnDetailParsedListener listener) {
			mURL = url;
			mListener = listener;
		}

		@Override
		protected DetailData doInBackground(Void... params) {
			final String response = Utility.readStreamFromURL(mURL);
			// configURL is stamped after parsing so the data records which URL produced it.
			final DetailData data = parseResponse(response);
			if (data != null) {
				data.configURL = mURL;
			}
			// The response is cached whether or not it parsed, under the request URL as key.
			Cacher.cacheDetailResponse(mURL, response);
			return data;
		}
		
		@Override
		protected void onPostExecute(DetailData data) {
			if (mListener != null) {
				mListener.onDetailParseFinished(data);
			}
		}
	}
	
	/**
	 * Parses the given API URL into a new {@link DetailData} object.
	 * This executes asynchronously via {@link AsyncTask} and will notify
	 * the listener when parsing has finished.
	 * @param url
	 * @param listener Can be null.
	 */
	public static void parseDetail(final String url, final OnDetailParsedListener listener) {
		final AsyncTask<Void, DetailData, DetailData> task = new DetailParserAsyncTask(url, listener);
		task.execute();
	}
	
	/**
	 * Parses the given xml response into a new {@link DetailData} object.
	 * @param xmlResp
	 * @return {@link DetailData} object, or null if
	 * unsuccessful.
	 */
	public static DetailData parseResponse(final String xmlResp) {
		if (xmlResp == null) {
			return null;
		}
		
		DetailData data;
		try {
			// Initialize data and objects
			data = new DetailData();
			final SAXParserFactory factory = SAXParserFactory.newInstance();
			final SAXParser saxParser = factory.newSAXParser();
			final XMLReader xmlReader = saxParser.getXMLReader();
			try {
				// External entities are turned off where supported; parsers lacking these features
				// still proceed.
				xmlReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
				xmlReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			}
			catch (SAXException e) {
				// Parser does not support these features
			}
			final DetailParserHandler handler = new DetailParserHandler(data);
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
	private static class DetailParserHandler extends DefaultHandler {
		private String mCurrentText;
		private final DetailData mData;
		
		private MultimediaListData mItemData;
		/**
		 * Set and cleared by the mediaitem element; description, URL and type fields route to the
		 * current item while it is true, otherwise to the top-level data.
		 */
		private boolean mIsMultimediaSection; // If a mediaitem element is open
		private boolean mIsImageSection;
		private boolean mIsVideoSection;
		
		public DetailParserHandler(DetailData data) {
			mData = data;
			mIsMultimediaSection = false;
		}
		
		@Override
		public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
			mCurrentText = "";
			// Nested mediaitem elements are not tracked; an inner close would clear the flag for
			// the outer item.
			if (localName.equals(Keys.START_TAG)) {
				mItemData = new MultimediaListData();
				mIsMultimediaSection = true;
			}
			
			//Image and video sections may or may not be in the multimedia section...
			if (localName.equals(Keys.IMAGEURL)) {
				mIsImageSection = true;
			}
			else if (localName.equals(Keys.VIDEOURL)) {
				mIsVideoSection = true;
			}
		}
		
		@Override
		public void endElement(String uri, String localName, String qName) throws SAXException {
			mCurrentText = mCurrentText.trim();
			if (localName.equals(Keys.START_TAG)) {
				mData.addListItem(mItemData);
				mIsMultimediaSection = false;
			}
			
			if (localName.equals(Keys.TTL)) {
				// ttl arrives in seconds and is stored in milliseconds, for example 300 becomes
				// 300000.
				mData.ttl = Long.parseLong(mCurrentText) * 1000L;
			}
			else if (localName.equals(Keys.AUTHOR)) {
				mData.author = mCurrentText;
			}
			else if (localName.equals(Keys.DATE)) {
				mData.date = mCurrentText;
			}
			else if (localName.equals(Keys.DESCRIPTION)) {
				if (mIsMultimediaSection) {
					mItemData.description = mCurrentText;
				}
				else {
					mData.mDescription = mCurrentText;
				}
			}
			//Different tags will determine if an image or video is set
			else if (localName.equals(Keys.IMAGEURL)) {
				if (mCurrentText.length() == 0) {
					// The URL came in screen-type and fullres children, which have set it
				}
				else if (mIsMultimediaSection) {
					mItemData.imageURL = mCurrentText;
				}
				else {
					mData.mImageURL = mCurrentText;
				}
				mIsImageSection = false;
			}
			else if (localName.equals(Keys.VIDEOURL)) {
				if (mCurrentText.length() == 0) {
					// The URL came in a lowres child, which has set it
				}
				else if (mIsMultimediaSection) {
					mItemData.videoURL = mCurrentText;
				}
				else {
					mData.mVideoURL = mCurrentText;
				}
				mIsVideoSection = false;
			}
			else {
				if (localName.equals(Keys.TYPE)) {
					if (mIsMultimediaSection) {
						mItemData.type = mCurrentText;
					}
					else {
						mData.mType = mCurrentText;
					}
				}
				
				// Screen-type child elements carry the image URL sized for the current screen and
				// only count inside imageURL.
				if (DataController.SCREENTYPE.isType(localName)) {
					if (mIsImageSection) {
						if (mIsMultimediaSection) {
							mItemData.imageURL = mCurrentText;
						}
						else {
							mData.mImageURL = mCurrentText;
						}
					}
				}
				else if (localName.equals(Keys.FULLRES)) {
					// fullres is only used inside an image section
					Log.v(FullScreenFragment.class.getSimpleName(), String.format(
							"Parsing fullres. isImageSection: %b, isMultimediaSection: %b, url: %s",
							mIsImageSection, mIsMultimediaSection, mCurrentText));
					if (mIsImageSection) {
						if (mIsMultimediaSection) {
							mItemData.fullResImageURL = mCurrentText;
						}
						else {
							mData.mFullResImageURL = mCurrentText;
						}
					}
				}
				else if (localName.equals(Keys.LOWRES)) {
					// lowres is only used inside a video section
					if (mIsVideoSection) {
						if (mIsMultimediaSection) {
							mItemData.videoURL = mCurrentText;
						}
						else {
							mData.mVideoURL = mCurrentText;
						}
						// Clearing here means a later lowres sibling in the same videoURL is
						// ignored, so the first lowres wins.
						mIsVideoSection = false;
					}
				}
				else if (localName.equals(Keys.SHARE_LINK)) {
					mData.shareLink = mCurrentText;
				}
			}
			// An element's text ends with it, so a parent holds only text of its own.
			mCurrentText = "";
		}
		

		@Override
		public void characters(char[] chars, int start, int length) {
            // Text may come in several chunks; it is trimmed whole when its element ends.
            String data = new String(chars, start, length);
            mCurrentText += data;
		}
	}
}
