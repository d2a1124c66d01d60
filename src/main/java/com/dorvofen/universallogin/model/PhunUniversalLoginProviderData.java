/*
 * Describes the identity provider a login uses and serializes it for nesting inside the auth
 * request. The factory builds only Facebook data. getJSONObject writes fields only for FACEBOOK,
 * putting the provider's display value under "name" along with the token; TWITTER and CUSTOM give
 * an empty object. The name, first and last name, email, gender and secret fields are not written
 * by getJSONObject. Its override does not call super, so "api_key" is absent from this nested
 * object.
 */
package com.dorvofen.universallogin.model;

import org.json.JSONException;
import org.json.JSONObject;

public class PhunUniversalLoginProviderData extends PhunULRequestData {

    public PhunUniversalLoginProviderType type;
    public String name;
    public String firstName;
    public String lastName;
    public String email;
    public PhunUniversalLoginGenderType gender; 
    public String token;
    public String secret;

    /**
     * For example, getFacebookData("abc") serializes to {"name":"Facebook","token":"abc"}.
     */
    public static PhunUniversalLoginProviderData getFacebookData(String token){
        PhunUniversalLoginProviderData data = new PhunUniversalLoginProviderData();
        data.type = PhunUniversalLoginProviderType.FACEBOOK;
        data.token = token;
        return data;
    }
    
    @Override
    public JSONObject getJSONObject(){
        JSONObject data = null; 
                
        try {
            data = new JSONObject();
            
            // Switching on a null type throws NullPointerException, which the JSONException catch
            // does not handle.
            switch (type) {
                case FACEBOOK:{
                    data.put(JSONKeys.NAME, type.getValue());
                    data.put(JSONKeys.TOKEN, token);
                    break;
                }
            }
                
        } catch (JSONException e) { 
            data = null;
        }
        return data;
    }
    
    @Override
    public String getJSON(){
        return getJSONObject().toString();
    }
    
    /**
     * getValue is the string sent as the provider's "name".
     */
    public enum PhunUniversalLoginProviderType{
        FACEBOOK("Facebook"),
        TWITTER("Twitter"),
        CUSTOM("Custom");
        
        private String mValue;
        
        private PhunUniversalLoginProviderType(String value) {
            mValue = value;
        }
        
        public String getValue() {
            return mValue;
        }        
    }
    
    /**
     * Single-letter codes returned by getValue; getJSONObject does not write gender.
     */
    public enum PhunUniversalLoginGenderType{
        
        MALE("m"),
        FEMALE("f");
        private String mType;
        
        private PhunUniversalLoginGenderType(String type) {
            mType = type;
        }
        
        public String getValue() {
            return mType;
        }        
    }

    private interface JSONKeys {
        public static final String NAME =  "name";
        public static final String TOKEN = "token";
    }

}
