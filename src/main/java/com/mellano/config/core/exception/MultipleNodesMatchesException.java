/*
 * ConfigException subclass that is built from a message alone, with no cause argument.
 */
package com.mellano.config.core.exception;

public class MultipleNodesMatchesException extends ConfigException {

	private static final long serialVersionUID = -8191210376137874677L;

	public MultipleNodesMatchesException(String message) {
		super(message);
	}

}
