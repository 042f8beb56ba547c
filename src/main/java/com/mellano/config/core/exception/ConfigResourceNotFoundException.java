/*
 * ConfigException subclass that takes a message and, optionally, any Throwable, both passed to
 * ConfigException; RootResourceNotFoundException extends it.
 */
package com.mellano.config.core.exception;

public class ConfigResourceNotFoundException extends ConfigException {

	private static final long serialVersionUID = 4173931168253376102L;

	public ConfigResourceNotFoundException(String message) {
		super (message);
	}
	
	public ConfigResourceNotFoundException(String message, Throwable t)
	{
		super (message, t);
	}

}
