/*
 * Wraps the request data whose JSON the API task sends.
 */
package com.dorvofen.universallogin.model;

public class PhunULRequest {
    public PhunULRequestData requestData;
}
