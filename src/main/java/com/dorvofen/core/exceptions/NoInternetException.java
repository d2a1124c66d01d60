package com.dorvofen.core.exceptions;

/**
 * Thrown when a request is made while the device has no network connection.
 */
public class NoInternetException extends PwException {

    private static final long serialVersionUID = 1L;

    /**
     * Thrown by ServerUtilities before any connection is opened.
     */
    public NoInternetException(String detailMessage) {
        super(detailMessage);
    }
}
