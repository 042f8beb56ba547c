/*
 * ConfigException subclass that takes only a message and has no constructor for a cause.
 */
package com.mellano.config.core.exception;

public class CorruptedFileException extends ConfigException {

	private static final long serialVersionUID = 2103436508879235586L;

	public CorruptedFileException(String message) {
		super(message);
	}
}
