/*
 * ConfigException subclass whose single constructor takes only a message string.
 */
package com.mellano.config.core.exception;

public class ReadOnlyConfigResourceException extends ConfigException {

	private static final long serialVersionUID = 3257114692783554263L;

	public ReadOnlyConfigResourceException(String message) {
		super(message);
	}

}
