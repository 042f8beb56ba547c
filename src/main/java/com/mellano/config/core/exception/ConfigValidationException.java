/*
 * ConfigException that can carry a FixableErrorList next to its message. The list can be given at
 * construction or replaced later through setErrList.
 */
package com.mellano.config.core.exception;

import com.mellano.config.core.validator.FixableErrorList;

public class ConfigValidationException extends ConfigException {

	/**
	 * This stays null when the message-only constructor is used, so callers of getErrList must
	 * allow for null.
	 */
	private FixableErrorList errList = null;
	
	private static final long serialVersionUID = -7960900682707113473L;

	public ConfigValidationException(String message) {
		super(message);
	}

	public ConfigValidationException(String message, FixableErrorList errList) {
		super(message);
		this.errList = errList;
	}

	public FixableErrorList getErrList() {
		return errList;
	}

	public void setErrList(FixableErrorList errList) {
		this.errList = errList;
	}

}
