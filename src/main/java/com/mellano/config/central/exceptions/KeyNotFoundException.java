package com.mellano.config.central.exceptions;

import com.mellano.config.core.exception.ConfigException;

public class KeyNotFoundException extends ConfigException {

	private static final long serialVersionUID = 5012785417390563315L;

	public KeyNotFoundException(String message) {
		super(message);
	}

}
