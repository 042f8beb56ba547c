/*
 * ConfigException subclass taking either a message or a message and an exception, each forwarded
 * unchanged to ConfigException.
 */
package com.mellano.config.core.exception;

public class NonExistingDeploymentUnitsException extends ConfigException {

	private static final long serialVersionUID = -7469006978253383779L;

	public NonExistingDeploymentUnitsException(String message) {
		super(message);
	}

	public NonExistingDeploymentUnitsException(String message, Exception e) {
		super(message, e);
	}

}
