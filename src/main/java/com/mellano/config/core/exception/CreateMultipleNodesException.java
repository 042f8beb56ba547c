/*
 * ConfigException subclass with a single constructor that takes only a message.
 */
package com.mellano.config.core.exception;

public class CreateMultipleNodesException extends ConfigException {

	private static final long serialVersionUID = -8191210376137874677L;

	public CreateMultipleNodesException(String message) {
		super(message);
	}

}
