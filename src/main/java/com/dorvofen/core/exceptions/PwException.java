package com.dorvofen.core.exceptions;

/**
 * Root exception for all Dorvofen exceptions.
 */
public class PwException extends Exception {

    /**
     * Default serial id.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Empty constructor.
     */
    public PwException() {
        // Plain checked exception with no message or cause; callers that catch it and need to tell
        // one failure from another must rely on its subclass or type alone.
        super();
    }

    /**
     * Creates an exception with a message.
     * 
     * @param detailMessage
     *            string message.
     */
    public PwException(String detailMessage) {
        super(detailMessage);
    }

    /**
     * Wraps another exception.
     * 
     * @param throwable
     *            exception to wrap.
     */
    public PwException(Throwable throwable) {
        // Keeping the throwable as the cause lets a caught failure surface under this one type
        // while its original stack trace stays available.
        super(throwable);
    }

    /**
     * Wraps another exception with a message.
     * 
     * @param detailMessage
     *            string message.
     * @param throwable
     *            exception to wrap.
     */
    public PwException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }
}
