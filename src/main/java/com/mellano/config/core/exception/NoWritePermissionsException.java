/*
 * ConfigException subclass that is built from a message only, with no cause argument.
 */
package com.mellano.config.core.exception;

public class NoWritePermissionsException extends ConfigException {

	private static final long serialVersionUID = 7266861903538412411L;

    public NoWritePermissionsException(String message) {
    	super(message);
    }

}
