package com.oracle.truffle.heap;

import com.oracle.truffle.api.exception.AbstractTruffleException;

/**
 * An error of the language that reaches the user with its message.
 */
public final class HeapException extends AbstractTruffleException {

    private static final long serialVersionUID = 1L;

    public HeapException(String message) {
        super(message);
    }
}
