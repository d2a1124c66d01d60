/*
 * Collects the JSON field names used in comment API requests and responses, grouped by where they
 * appear. PhunCommentAPIRequest writes the request keys, and parseError reads CODE and MESSAGE.
 */
package com.dorvofen.comments.model;

public interface PhunCommentJSONKeys {
	// Base request keys
	public static final String API_KEY = "api_key";
		
    // List and post request
    public static final String CONTENTID = "content_id";
    
    // Post request
    public static final String APPID = "app_id";
    public static final String COMMENT = "comment";
    
    // List request
    public static final String LIMIT = "limit";
    /**
     * LIMIT and OFFSET carry the page size and starting position; the default fetch sends a limit
     * of 25 and an offset of 0.
     */
    public static final String OFFSET = "offset";
    public static final String USERID = "user_id";
    
    // Base response keys
    public static final String SUCCESS = "success";
    /**
     * CODE holds a number that getError maps to an error value, and MESSAGE holds the text read
     * only for known codes.
     */
    public static final String CODE = "code";
    public static final String MESSAGE = "message";
    
    // List and post responses
    public static final String AUTHOR = "author";
    public static final String BODY = "body";
    public static final String COMMENTS = "comments";
    public static final String DATE = "date_posted";
    public static final String DISLIKES = "num_dislikes";
    public static final String ID = "id";
    public static final String LIKES = "num_likes";
    public static final String IMAGE = "image";
    public static final String THUMBNAIL = "thumb_url";
    public static final String NAME = "name";
    
    // Only in a list response
    public static final String INFO = "info";
    public static final String PAGES = "pages";
    public static final String TOTAL = "total";
    public static final String NUM_LEFT = "num_left";
    public static final String FROM = "from";
    public static final String TO = "to";
    public static final String CURRENT = "current";
    public static final String RESULTS = "results";
    
    // Error data
    public static final String ERROR = "error";
    
    /**
     * toJSON writes an object under AUTH whose TOKEN field holds the universal login token string.
     */
    public static final String AUTH = "auth";
    public static final String TOKEN = "token";
}
