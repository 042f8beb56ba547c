package com.mellano.config.core.exception;

/**
 * The checked exception of the configuration library; its subclasses name the particular faults.
 */
public class ConfigException extends Exception {

	private static final long serialVersionUID = 3466305214530542283L;

	public ConfigException(String message) {
		super(message);
	}

	public ConfigException(String message, Throwable cause) {
		super(message, cause);
	}

}
