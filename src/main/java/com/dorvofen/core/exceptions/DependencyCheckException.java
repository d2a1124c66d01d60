package com.dorvofen.core.exceptions;

/**
 * Thrown when a module needs a newer MaaS Core than the one in the SDK. Unchecked, because it is
 * thrown from module constructors.
 */
public class DependencyCheckException extends RuntimeException {

    /**
     * Throwable is Serializable; a fixed id keeps the serialized form stable.
     */
    private static final long serialVersionUID = 1L;

    public DependencyCheckException(String detailMessage) {
        super(detailMessage);
    }
}
