/*
 * ConfigException subclass built from a message, optionally with a Throwable that is handed to
 * ConfigException together with it.
 */
package com.mellano.config.core.exception;

public class UnresolvableXPathException extends ConfigException {

	private static final long serialVersionUID = 1L;

	public UnresolvableXPathException(String message, Throwable throwable) {
		super(message, throwable);
	}

	public UnresolvableXPathException(String message) {
		super(message);
	}
}
