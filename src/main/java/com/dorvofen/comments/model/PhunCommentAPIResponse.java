/*
 * Holds parsed results of comment API calls. The base keeps the originating request, a success
 * flag and an error, and subtypes add a posted comment or a paged comment list. parseError turns
 * an error JSON object into a code and message, and maps unknown numbers and bad JSON to
 * PARSING_ERROR.
 */
package com.dorvofen.comments.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class PhunCommentAPIResponse {
	/**
	 * Kept with the response; on INVALID_AUTH the controller casts it back to a post request and
	 * queues it.
	 */
	public PhunCommentAPIRequest request;
	
	public boolean success;
    
    public PhunCommentAPIError error;

	public static class PhunCommentAPIPostResponse extends PhunCommentAPIResponse {
        public String title;
		public PhunCommentData comment;
	}
    
    public static class PhunCommentAPIListResponse extends PhunCommentAPIResponse {
        public static class PaginationResult {
            public int from;
            public int to;
            public int total;
            public int numLeft;
        }
        
        public static class PageResult {
            public int current;
            public int total;
        }
        
        public static class InfoResult {
            public PaginationResult pagination;
            public PageResult page;
            
            public InfoResult() {
                this.pagination = new PaginationResult();
                this.page = new PageResult();
            }
        }
        
    	public InfoResult info;
    	public List<PhunCommentData> comments;
        
        /**
         * info with its sub-objects and the comment list are created here, so all are non-null
         * from construction.
         */
        public PhunCommentAPIListResponse() {
            this.info = new InfoResult();
            this.comments = new ArrayList<PhunCommentData>();
        }
    }
    
    public static class PhunCommentAPIError {
        public PhunCommentAPIErrors code;
        public String message;
    }
    
    /** Error values returned from the comments API. */
    public enum PhunCommentAPIErrors {
        PARSING_ERROR(-1),
        UNKNOWN(100),
        INVALID_API(101),
        INVALID_AUTH(102),
        APP_ID_MISSING(103),
        CONTENT_ID_MISSING(104),
        COMMENT_MISSING(105),
        INVALID_COMMENT_ID(106),
        INVALID_METHOD(107);
        
        private int mValue;
        
        PhunCommentAPIErrors(int value) {
            mValue = value;
        }
        
        public int getValue() {return mValue;}

        /**
         * Linear search over all values. An unmatched number such as 999 gives PARSING_ERROR, the
         * same code as a real parse failure.
         */
        public static PhunCommentAPIErrors getError(int value) {
            PhunCommentAPIErrors error = PARSING_ERROR;
            
            for (PhunCommentAPIErrors errorEnum : PhunCommentAPIErrors.values()) {
                if (errorEnum.getValue() == value) {
                    error = errorEnum;
                    break;
                }
            }
            
            return error;
        }
    }
    
    public void parseError(JSONObject data) {
        PhunCommentAPIError err = new PhunCommentAPIError();
        
        String message = "Parsing Error.  JSON error object is null or Malformed JSON";
        // A null object yields PARSING_ERROR with the generic message.
        if (data == null) {
            err.code = PhunCommentAPIErrors.PARSING_ERROR;
            err.message = message;
        }
        else {
            try {
                int code = data.getInt( PhunCommentJSONKeys.CODE );
                err.code = PhunCommentAPIErrors.getError(code);
                // A known code reads the message field, and an unknown code gets fixed text
                // instead. A missing message throws and resets the code to PARSING_ERROR.
                err.message = (err.code == PhunCommentAPIErrors.PARSING_ERROR ? "Unknown error code." : data.getString(PhunCommentJSONKeys.MESSAGE));
            }
            catch (JSONException jsonError) {
                err.code = PhunCommentAPIErrors.PARSING_ERROR;
                err.message = message;
            }
        }
        
        this.error = err;
    }
}
