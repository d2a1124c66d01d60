/*
 * Turns a server reply string into a PhunULResponse. The base parse reads only the "success"
 * boolean, and it sets success false when any exception occurs while doing so. The login parser
 * then reads "token" and "expires" from the nested "auth" object and turns the result into a
 * failure if either cannot be read. The logout parser adds nothing to the base behaviour.
 */
package com.dorvofen.universallogin.api.parsers;

import com.dorvofen.universallogin.model.PhunULResponse;

import org.json.JSONException;
import org.json.JSONObject;

public class PhunULParser {

    private interface JSONKeys {
        public static final String SUCCESS = "success";
        public static final String AUTH = "auth";
        public static final String TOKEN = "token";
        public static final String EXPIRES = "expires";
    }
    
    public PhunULParser() {
        super();
    }

    /**
     * Parse a logout response
     */
    public static class PhunULLogoutParser extends PhunULParser {

        @Override
        public PhunULResponse parse(String jsonString) {
            return super.parse(jsonString);
        }
    }

    /**
     * Parse a login response
     */
    public static class PhunULLoginParser extends PhunULParser {

        @Override
        public PhunULResponse parse(String jsonString) {
            PhunULResponse dataResponse = super.parse(jsonString);
            
            if(dataResponse.success){
                JSONObject data = null;
                try {
                    // The whole string is parsed again because the base call does not return its
                    // JSONObject; for example, {"success":true,"auth":{"token":"t","expires":"e"}}
                    // gives token "t" and expires "e".
                    data = new JSONObject(jsonString).getJSONObject(JSONKeys.AUTH);
                    dataResponse.token = data.getString(JSONKeys.TOKEN);
                    dataResponse.expires = data.getString(JSONKeys.EXPIRES);
                } catch (JSONException e) {
                    // If only "expires" is missing, token has already been set, so callers must
                    // check success rather than token.
                    dataResponse.success = false;
                }
            }
            
            return dataResponse;
        }
    }
    
  /**
   * The base parser for any server response
   */    
    public PhunULResponse parse (String jsonString){
        PhunULResponse response = new PhunULResponse();
        
        try{
            JSONObject data = new JSONObject(jsonString);
            response.success = data.getBoolean(JSONKeys.SUCCESS);
        } catch (Exception e){
            e.printStackTrace();
            response.success = false;
        }
        
        return response;
        
    }
}
