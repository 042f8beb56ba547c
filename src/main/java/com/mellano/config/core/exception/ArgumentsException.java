/*
 * ConfigException subclass that is built from a message only and accepts no cause.
 */
package com.mellano.config.core.exception;

public class ArgumentsException extends ConfigException {

	private static final long serialVersionUID = 2763215027336244602L;

	public ArgumentsException(String message) {
		super(message);
	}
}
