/*
 * ConfigException subclass created from a message, optionally together with an exception that is
 * passed on to ConfigException.
 */
package com.mellano.config.core.exception;

public class DbStringFormatException extends ConfigException {

	private static final long serialVersionUID = -3034021500214920968L;

	public DbStringFormatException(String message) {
		super(message);
	}
	
	public DbStringFormatException(String message, Exception e) {
		super(message, e);
	}
	
}
