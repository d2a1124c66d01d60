/*
 * Builds the JSON bodies for comment API calls. The base class stores the context and an API key
 * from PhunCommentHelper. Its toJSON writes that key and, when the universal login has a token, an
 * auth object holding it. The post and list subclasses add their own fields on top. A
 * JSONException at any step makes toJSON return null, which each subclass passes on without adding
 * fields.
 */
package com.dorvofen.comments.model;

import android.content.Context;

import com.dorvofen.comments.ctrl.PhunCommentDataController;
import com.dorvofen.comments.model.FacebookData.FacebookPostData;
import com.dorvofen.comments.utility.PhunCommentHelper;
import com.dorvofen.universallogin.ctrl.PhunUniversalLoginController;
import com.dorvofen.universallogin.model.PhunUniversalLoginAuthToken;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class PhunCommentAPIRequest {
    protected Context mContext;
	protected String mApiKey;
	
	public PhunCommentAPIRequest() {}
	
	public PhunCommentAPIRequest(Context context) {
		this();
        mContext = context;
		mApiKey = PhunCommentHelper.getAPIKey(context);
	}
	
	public JSONObject toJSON() {
		JSONObject json = new JSONObject();
		
		try {
			json.put(PhunCommentJSONKeys.API_KEY, mApiKey);
			
    		// Read on each toJSON call, so the token reflects the login state at serialization
    		// time, not at construction.
    		PhunUniversalLoginAuthToken auth = PhunUniversalLoginController.getSingleton(mContext).getAuth();
    		if (auth != null) {
    		    JSONObject authObj = new JSONObject();
    		    authObj.put(PhunCommentJSONKeys.TOKEN, auth.toString());
    		    json.put(PhunCommentJSONKeys.AUTH, authObj);
    		}
		}
		catch ( JSONException jsonexp ) {
			json = null;
		}
		
		return json;
	}
	
	public static class PhunCommentAPIPostRequest extends PhunCommentAPIRequest {
		public String comment;
		public String contentID;
        public String appID;
        public boolean addToFacebook;
        public FacebookPostData facebookData;
		
        public PhunCommentAPIPostRequest(Context context) {
            super(context);
            // Taken from the controller at construction, so it is null if updatePRAISEConfig has
            // not yet read the manifest key.
            appID = PhunCommentDataController.getInstance().getCommentID();
        }
		
		@Override
		public JSONObject toJSON() {
			JSONObject json = super.toJSON();
			
			if (json != null) {
				try {
	    			// With org.json, putting a null value removes the key, so a null appID,
	    			// contentID or comment is left out of the body.
	    			json.put(PhunCommentJSONKeys.APPID, appID);
	                json.put(PhunCommentJSONKeys.CONTENTID, contentID);
	                json.put(PhunCommentJSONKeys.COMMENT, comment);
				}
				catch ( JSONException jsonexp ) {
					json = null;
				}
			}
			
			return json;
		}
	}	
	
	public static class PhunCommentAPIListRequest extends PhunCommentAPIRequest {
		public String contentID;
        public int limit;
        public int offset;
		
		public PhunCommentAPIListRequest(Context context) {
		    super(context);
		}
		
		@Override
		public JSONObject toJSON() {
			JSONObject json = super.toJSON();
			
			if (json != null) {
				try {
					json.put(PhunCommentJSONKeys.CONTENTID, contentID);
					// limit and offset are always written, so an unset request sends 0 for both.
					json.put(PhunCommentJSONKeys.LIMIT, limit);
					json.put(PhunCommentJSONKeys.OFFSET, offset);
				}
				catch ( JSONException jsonexp ) {
					json = null;
				}
			}
			
			return json;
		}
	}
}
