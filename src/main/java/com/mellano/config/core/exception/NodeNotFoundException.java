package com.mellano.config.core.exception;

public class NodeNotFoundException extends ConfigException {

	private static final long serialVersionUID = -2841327398207164526L;

	public NodeNotFoundException(String message) {
		super(message);
	}

}
