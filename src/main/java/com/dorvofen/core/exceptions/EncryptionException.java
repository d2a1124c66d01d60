package com.dorvofen.core.exceptions;

/**
 * Thrown when a request body cannot be encrypted.
 */
public class EncryptionException extends PwException {

    private static final long serialVersionUID = 1L;

    /**
     * Thrown by ServerUtilities.post as soon as encrypt is true, because encrypted posts are not
     * supported.
     */
    public EncryptionException(String detailMessage) {
        super(detailMessage);
    }

    public EncryptionException(Throwable throwable) {
        super(throwable);
    }
}
