/*
 * Runs the comment service's list and post calls off the main thread with AsyncTask and hands the
 * parsed responses to listener callbacks on the UI thread. The static entry points build a request
 * or take a ready one, start a task and return at once. Each task turns its request into JSON,
 * sends it to the URL that PhunCommentHelper.urlForType picks for "list" or "post", and parses the
 * reply; any exception during parsing yields a response with success false. A successful post can
 * also publish to the Facebook feed with the session held by PhunCommentDataController.
 */
package com.dorvofen.comments.ctrl;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import com.facebook.android.Facebook;
import com.dorvofen.comments.model.FacebookData.FacebookPostData;
import com.dorvofen.comments.model.PhunCommentAPIRequest.PhunCommentAPIListRequest;
import com.dorvofen.comments.model.PhunCommentAPIRequest.PhunCommentAPIPostRequest;
import com.dorvofen.comments.model.PhunCommentAPIResponse.PhunCommentAPIListResponse;
import com.dorvofen.comments.model.PhunCommentAPIResponse.PhunCommentAPIPostResponse;
import com.dorvofen.comments.model.PhunCommentConfig;
import com.dorvofen.comments.model.PhunCommentData;
import com.dorvofen.comments.utility.PhunCommentHelper;

import java.util.EventListener;

import org.json.JSONArray;
import org.json.JSONObject;

public class PhunCommentAPICalls {



	/**
	 * Static nested class, so the task holds no reference to an outer instance; its fields keep
	 * what doInBackground and onPostExecute need.
	 */
	private static class FetchCommentTask extends AsyncTask<Void, Void, PhunCommentAPIListResponse>{
		private Context mContext;
		private PhunCommentAPIListRequest mRequest;
		private OnPhunCommentFetchListener mListener;
		
		public FetchCommentTask(Context context, PhunCommentAPIListRequest request, OnPhunCommentFetchListener listener){
			mContext = context;
			mRequest = request;
			mListener = listener;
		}
		
		@Override
		protected PhunCommentAPIListResponse doInBackground(Void... params) {
			//ping server, pull back data
			String requestData = mRequest.toJSON().toString();
			String urlPath = PhunCommentHelper.urlForType(mContext, "list");		
			String jsonString = PhunCommentHelper.getResponseForURL(urlPath, requestData);
			PhunCommentAPIListResponse response = new PhunCommentAPIListResponse();
			JSONObject json;
			try {
				// The reply is read as a success flag, then on success info.results (from, to,
				// num_left, total), info.pages (current, total) and a comments array, otherwise an
				// error object.
				json = new JSONObject(jsonString);			
				response.success = json.getBoolean("success");
				if (response.success){
					// A missing key throws JSONException into the catch below, which marks the
					// whole response failed even if some pagination fields were already filled.
					JSONObject infoJson = json.getJSONObject("info");					
					JSONObject resultJson = infoJson.getJSONObject("results");
					JSONObject pageJson = infoJson.getJSONObject("pages");				
					response.info.pagination.from = resultJson.getInt("from");
					response.info.pagination.to = resultJson.getInt("to");
					response.info.pagination.numLeft = resultJson.getInt("num_left");
					response.info.pagination.total = resultJson.getInt("total");
					response.info.page.current = pageJson.getInt("current");
					response.info.page.total = pageJson.getInt("total");
			
					JSONArray commentJsonArray = json.getJSONArray("comments");					
					// Comments are added in array order; an empty array gives an empty list while
					// success stays true.
					for (int i = 0; i < commentJsonArray.length(); ++i) {
						JSONObject dataJson =  commentJsonArray.getJSONObject(i);	
						PhunCommentData data = PhunCommentHelper.getData(dataJson);				
						response.comments.add(data);					
					}
				}else{
					//success is false, check error
					JSONObject errorJson = json.getJSONObject("error");
					response.parseError(errorJson);
					// The request is attached only when the server reports a failure, so the
					// listener can see which request failed; parse failures leave it unset.
					response.request = mRequest;
					
				}
			} catch (Exception e) {
				// Reached for any parse problem, such as a body that isn't JSON or a missing key;
				// parseError gets null because no error object could be read.
				response.success = false;
				response.parseError(null);
			} 
			return response;
		}
		
		@Override
		protected void onPostExecute(PhunCommentAPIListResponse param) {
			// Runs on the UI thread; with a null listener the result is dropped.
			if (mListener != null){
				mListener.onFetchFinished(param);
			}
		}
		
		
	}
	private static class PostCommentAsyncTask extends AsyncTask<Void, Void, PhunCommentAPIPostResponse>{
		private Context mContext;
		private PhunCommentAPIPostRequest mRequest;
		private OnPhunCommentPostListener mListener;
		
		public PostCommentAsyncTask(Context context, PhunCommentAPIPostRequest request, OnPhunCommentPostListener listener){
			mContext = context;
			mRequest = request;
			mListener = listener;
		}
		
		@Override
		protected PhunCommentAPIPostResponse doInBackground(Void... params
		) {
			//ping server, pull back data
			String requestData = mRequest.toJSON().toString();
			String urlPath = PhunCommentHelper.urlForType(mContext, "post");		
			String jsonString = PhunCommentHelper.getResponseForURL(urlPath, requestData);	
			
			PhunCommentAPIPostResponse response = new PhunCommentAPIPostResponse();
			// Read before any network result is known, so facebookData must be non-null even when
			// addToFacebook is false.
			response.title = mRequest.facebookData.title;
			JSONObject json;
			try {
				json = new JSONObject(jsonString);			
				response.success = json.getBoolean("success");
				if (response.success){
					
					JSONObject commentJson =  json.getJSONObject("comment");
					PhunCommentData data = PhunCommentHelper.getData(commentJson);
					response.comment = data;
					
					
					//post to FB
					if (mRequest.addToFacebook){
						FacebookPostData fbData = mRequest.facebookData;
						Facebook facebook = PhunCommentDataController.getInstance().getFacebook();
			
						// A Facebook failure is logged and swallowed, so the response still
						// reports the server post as a success.
						try{
							Bundle bundle = new Bundle();
							bundle.putString("app_id", facebook.getAppId());		    
							bundle.putString("access_token", facebook.getAccessToken());
							bundle.putString("name", fbData.title);
							bundle.putString("caption", fbData.caption);
							bundle.putString("message", mRequest.comment);
							bundle.putString("picture", fbData.iconURL);
							bundle.putString("link", fbData.link);
							bundle.putString("description", fbData.description);		    
							
							facebook.request("me/feed", bundle, "POST");
						}catch(Exception e){
							Log.w("PhunComment", "error when trying to POST to Facebook.");
							e.printStackTrace();
						}		
						
					}
				}else{
					//success is false, check error
					JSONObject errorJson = json.getJSONObject("error");
					response.parseError(errorJson);
					response.request = mRequest;			
					
				}
			} catch (Exception e) {
				response.success = false;
				response.parseError(null);
			} 
			return response;
		}
		
		@Override
		protected void onPostExecute(PhunCommentAPIPostResponse param) {
			if (mListener != null){
				mListener.onPostCommentFinished(param);
			}
		}		
	}
	
	/**
	 * Builds a list request for the config's content id, passing limit and offset through
	 * unchanged.
	 */
	public static void fetchComments(Context context, PhunCommentConfig config, int limit, int offset, OnPhunCommentFetchListener listener){
		PhunCommentAPIListRequest request = new PhunCommentAPIListRequest(context);
		request.contentID = config.getContentID();
		request.limit = limit;
		request.offset = offset;			
		FetchCommentTask task = new FetchCommentTask(context, request, listener);
		task.execute();
	}
	
	/**
	 * Lets callers send a prepared request, for example one taken from a failed response.
	 */
	public static void fetchComments(Context context, PhunCommentAPIListRequest request, OnPhunCommentFetchListener l){
		FetchCommentTask task = new FetchCommentTask(context, request, l);
		task.execute();
	}
	
	/**
	 * addToFacebook decides whether the task also posts to the Facebook feed after a successful
	 * server post, using the title, caption, icon, link and description in fbData.
	 */
	public static void postComment(Context context, PhunCommentConfig config, String comment, boolean addToFacebook, FacebookPostData fbData, OnPhunCommentPostListener listener){
		PhunCommentAPIPostRequest request = new PhunCommentAPIPostRequest(context);
		request.contentID = config.getContentID();		
		request.comment = comment;
		request.addToFacebook = addToFacebook;
		request.facebookData = fbData;
		
		PostCommentAsyncTask task = new PostCommentAsyncTask(context, request, listener);
		task.execute();	
	}
	public static void postComment(Context context, PhunCommentAPIPostRequest request, OnPhunCommentPostListener l){		
		PostCommentAsyncTask task = new PostCommentAsyncTask(context, request, l);
		task.execute();	
	}
	
	/**
	 * Called through onPostExecute, so it runs on the UI thread.
	 */
	public interface OnPhunCommentFetchListener extends EventListener{
		/**
		 * Call back method when a fetch request is finished.
		 * @param response The response data from the fetch comment API.
		 */
		public void onFetchFinished(PhunCommentAPIListResponse response);
	}
	
	/**
	 * Receives the post result on the UI thread; response.comment is set only on success, while
	 * response.title always carries fbData's title.
	 */
	public interface OnPhunCommentPostListener extends EventListener{
		public void onPostCommentFinished(PhunCommentAPIPostResponse response);
	}
	
}
