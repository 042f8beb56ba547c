/*
 * ConfigException subclass with just a message constructor and no way to attach a cause.
 */
package com.mellano.config.core.exception;

public class IncludeFileNotFoundException extends ConfigException {

    private static final long serialVersionUID = 1178476934433932042L;

    public IncludeFileNotFoundException(String message) {
        super(message);
    }
}
