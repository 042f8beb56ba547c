package com.mellano.config.core.validator;

import com.mellano.config.core.exception.ConfigException;

/**
 * Carries a ready-made validation error, which the error list adds as it is.
 */
public class ValidationException extends ConfigException {

	private static final long serialVersionUID = -6203946716722185440L;

	private final ValidationError m_error;

	public ValidationException(ValidationError error) {
		super(error.getDescription());
		m_error = error;
	}

	public ValidationError getError() {
		return m_error;
	}

}
