/*
 * ConfigException subclass built either from a message alone or from a message plus an exception,
 * both handed on to ConfigException.
 */
package com.mellano.config.core.exception;

public class BadFormatException extends ConfigException {

	private static final long serialVersionUID = -7469006978253383779L;

	public BadFormatException(String message) {
		super(message);
	}
	
	public BadFormatException(String message, Exception e) {
		super(message, e);
	}

}
