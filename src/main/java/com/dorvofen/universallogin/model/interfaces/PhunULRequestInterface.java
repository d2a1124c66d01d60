package com.dorvofen.universallogin.model.interfaces;

import org.json.JSONObject;

/**
 * A request body of the universal login API.
 */
public interface PhunULRequestInterface {

    /** The body as JSON, or null when it can't be built. */
    public JSONObject getJSONObject();

    /** The body as JSON text. */
    public String getJSON();
}
