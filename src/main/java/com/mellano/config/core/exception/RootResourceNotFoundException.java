/*
 * Narrower ConfigResourceNotFoundException that takes only a message, so any handler for the
 * parent type also catches it.
 */
package com.mellano.config.core.exception;

public class RootResourceNotFoundException extends ConfigResourceNotFoundException {

    private static final long serialVersionUID = 9029688311052455103L;

    public RootResourceNotFoundException(String message) {
        super(message);
    }
}
