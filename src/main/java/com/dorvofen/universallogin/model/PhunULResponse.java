/*
 * Result of parsing a reply; only the login parser sets token and expires.
 */
package com.dorvofen.universallogin.model;

public class PhunULResponse {

    public boolean success;
    public String token;
    public String expires;
}
