/*
 * Exposes a Validator publicly: only package code can construct one, and validate forwards
 * unchanged to the held validator.
 */
package com.mellano.config.core.validator;

import com.mellano.config.CNode;

public class ValidatorAccess extends Validator {
	Validator v;

	ValidatorAccess(Validator v) {
		this.v = v;
	}

	public void validate(Validator parent, CNode subtree, FixableErrorList retList,
                         int options) {
		v.validate(parent, subtree, retList, options);
	}

}
