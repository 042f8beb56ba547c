/*
 * ConfigException subclass with one constructor, which takes only a message string.
 */
package com.mellano.config.core.exception;

public class InvalidConfigFileVersionException extends ConfigException {

	private static final long serialVersionUID = -8191210376137874677L;

	public InvalidConfigFileVersionException(String message) {
		super(message);
	}

}
