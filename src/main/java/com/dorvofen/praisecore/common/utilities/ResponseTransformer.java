package com.dorvofen.praisecore.common.utilities;

/**
 * Turns a configuration response into JSON text when it comes in another form. The configuration
 * is served as plain JSON, so there is nothing to transform and the raw response is used.
 */
public class ResponseTransformer {

    /**
     * @return the transformed text, or null when the response is to be parsed as it is
     */
    public static String transform(String response) {
        // Always null, so callers parse the raw response as JSON.
        return null;
    }
}
