/*
 * Caches HTTP GET response bodies as text, keyed by the MD5 of the URL, in a synchronized
 * LruLinkedMap that is mirrored as JSON files in a text folder under the app cache directory.
 * getCache builds the single instance, whose constructor creates the folders and reloads each text
 * file into the map without writing it back. phunCacheHttpGet returns an unexpired entry directly;
 * otherwise it fetches the URL, and a 2xx body that is read whole is stored in memory and on disk.
 */
package com.dorvofen.praisecore.cache;

import android.content.Context;

import com.dorvofen.praisecore.common.PhunLog;
import com.dorvofen.praisecore.common.utilities.HashingUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.Collections;
import java.util.Date;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

public class PhunCache { 

    private static final String TAG = "PRAISE_CORE";
	private static PhunCache instance = null;
	File cacheDir;
	private Map<String, CacheEntry> entries;
	private final int maxEntries = 200;

	protected PhunCache(Context context) {
		 // The wrapper synchronizes each individual map call; 200 / 2 + 1 gives 101 as the size
		 // argument.
		 this.entries = Collections.synchronizedMap(new LruLinkedMap(this, maxEntries / 2 + 1, 0.75f, true));
		 this.cacheDir = ensureDirectory(context.getCacheDir().getAbsolutePath() + "/");
		 // Loading runs last because it builds its folder paths from cacheDir.
		 this.loadDataFromFiles();
	}

	public static PhunCache getCache(Context context) {
		 // The first context passed decides the cache directory, and later calls return that same
		 // instance whatever context they pass.
		 if(instance == null) {
		     instance = new PhunCache(context);
		 }
		 return instance;
	}

	/*
	 *      Cache Functions
	 */
	private void putEntry(String key, CacheEntry entry, Boolean writeEntryFile) {
		 PhunLog.i(TAG, "PhunCache[put]: adding item to cache");

		 if (this.entries.containsKey(key)) {
			 this.entries.remove(key);
		 }

		 this.entries.put(key, entry);

		 // Loading from disk passes false, so a file that was just read is not written again.
		 if (writeEntryFile) {
			 this.writeEntryFile(key, entry);
		 }
	}

	public void clear() {
		 this.entries.clear();
	}

	private void writeEntryFile(String key, CacheEntry entry) {
		 // The file name is the key itself, which is the URL's MD5 for fetched entries.
		 File file = new File(this.cacheDir.getAbsolutePath() + "/text/" + key);
		 try {
		     // A later write for the same key replaces the file, which holds one JSON object.
		     OutputStream outStream = new FileOutputStream(file,false);
		     // The file holds entry.json as UTF-8, the form that loadDataFromFiles parses back
		     // into a CacheEntry.
		     outStream.write(entry.json.toString().getBytes("UTF8"));
		     outStream.close();
		 } catch (java.io.FileNotFoundException e) {
			 PhunLog.d(TAG, "PhunCache[newStringFile]: Exception - " + e.toString());
		 } catch (java.io.UnsupportedEncodingException e) {
			 PhunLog.d(TAG, "PhunCache[newStringFile]: Exception - " + e.toString());
		 } catch (java.io.IOException ex) {
			 PhunLog.d(TAG, "PhunCache[newStringFile]: Exception - " + ex.toString());
		 }
	}

	/*
	 * Http Functions
	 */
	public String phunCacheHttpGet(String url) {
		 return phunCacheHttpGet(url,false);
	}

	public String phunCacheHttpGet(String url, boolean useStale) {
		 PhunLog.i(TAG, "PhunCache[phunCacheHttpGet]: getting item");
		 // Starts empty, so a miss followed by a failed fetch returns an empty string rather than
		 // null.
		 String retString = "";
		 String md5Key = HashingUtils.md5(url);

		 // Serve from the cache while the entry has not expired
		 if (this.entries.containsKey(md5Key)) {
			 PhunLog.i(TAG,"PhunCache[phunCacheHttpGet]: found item in cache");
			 Date now = new Date();
			 CacheEntry item = this.entries.get(md5Key);
			 // after is strict, so an entry that expires exactly now counts as stale.
			 if (item.expiration.after(now)) {
				 PhunLog.i(TAG,"PhunCache[phunCacheHttpGet]: item fresh, returning from cache");
				 return item.content;
			 } else if (useStale) {
				 //return a stale value
				 retString = item.content;
			 }
		 }
		 // A ClientProtocolException or IOException leaves retString as the empty or stale value
		 // set above.
		 HttpClient httpclient = new DefaultHttpClient();
		 HttpGet httpGet = new HttpGet(url);
		 try {
		     HttpResponse response = httpclient.execute(httpGet);
		     HttpEntity entity = response.getEntity();
		     // Only a 2xx body is cached and returned; an error page is not content.
		     if (entity != null && response.getStatusLine().getStatusCode() / 100 == 2) {
		         InputStream instream = entity.getContent();
		         String result = readStream(instream);
		         // A body that could not be read whole is neither returned nor cached.
		         if (result != null) {
		             retString = result;
			         CacheEntry cacheItem = new CacheEntry(retString);
		             // The body replaces the memory entry and is also written to disk.
		             this.putEntry(md5Key, cacheItem, true);
		         }
		     }
		 } catch (ClientProtocolException e) {

		 } catch (IOException e) {

		 } 
		 return retString;

	}

	private static String readStream(InputStream is) { 
		 StringBuilder sb = new StringBuilder(); 
		 String line; 
		 BufferedReader reader = new BufferedReader(new InputStreamReader(is), 8192); 

		 try { 
			 while ((line = reader.readLine()) != null) { 
				 // readLine strips line endings, so each line gets one newline; a body without a
				 // final newline gains one, and CR LF becomes LF.
				 sb.append(line + "\n"); 
			 } 
		 } catch (IOException e) { 
			 return null; 
		 } finally { 
			 // A failure to close also returns null, discarding text that was already read.
			 try { 
				 is.close(); 
			 } catch (IOException e) { 
				 return null; 
			 } 
		 } 
		 return sb.toString(); 
	} 

	private File ensureDirectory(String dirPath) {
		 File file = new File(dirPath);
		 if (!file.exists()) {
		     new File(dirPath).mkdirs();
		     file = new File(dirPath);
		 }
		 return file;
	}


	/*
	 * Load cached text entries from disk
	 */

	private void loadDataFromFiles() {
		 // Both folders are created if they are missing before they are listed.
		 File imagePath = this.ensureDirectory(this.cacheDir.getAbsolutePath() + "/images/");
		 File textPath = this.ensureDirectory(this.cacheDir.getAbsolutePath() + "/text/");

		 File[] imageFiles = imagePath.listFiles();
		 File[] textFiles = textPath.listFiles();

		 for (int i = 0; i < imageFiles.length; i++) {
		 }

		 for (int i = 0; i < textFiles.length; i++) {
		     try {
		         FileInputStream fis = new FileInputStream(textFiles[i]);
		    	    BufferedReader in = new BufferedReader(new InputStreamReader(fis));
		    	    StringBuffer sb = new StringBuffer();
		    	    String line = null;
		    	    while ((line = in.readLine()) != null) {
		    	    	// Lines are joined without separators, and the JSON that writeEntryFile
		    	    	// writes is a single line.
		    	    	sb.append(line);
		    	    }
		    	    in.close();
		    	    CacheEntry pce = new CacheEntry(new JSONObject(sb.toString()));
		    	    // The file name becomes the key, matching the MD5 keys used by
		    	    // phunCacheHttpGet.
		    	    this.putEntry(textFiles[i].getName(), pce, false);
		     } catch (java.io.FileNotFoundException e) {
		    	 PhunLog.d(TAG,"PhunCache[loadDataFromFiles]: Exception - " + e.toString());
		     } catch (IOException e) {
		    	 PhunLog.d(TAG,"PhunCache[loadDataFromFiles]: Exception - " + e.toString());
		     } catch (JSONException je) {
		    	 PhunLog.d(TAG,"PhunCache[loadDataFromFiles]: Exception - " + je.toString());
		     }
		 } 

	}

}
