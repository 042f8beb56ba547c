/*
 * ConfigException subclass that accepts a message alone or a message with an exception, both
 * forwarded to the ConfigException constructor.
 */
package com.mellano.config.core.exception;

public class NoDeploymentUnitsToDeployException extends ConfigException {

	private static final long serialVersionUID = -7469006978253383779L;

	public NoDeploymentUnitsToDeployException(String message) {
		super(message);
	}

	public NoDeploymentUnitsToDeployException(String message, Exception e) {
		super(message, e);
	}

}
