/*
 * Base for validator plugins: each names itself, tells by match and getMatchedNodeName which nodes
 * it handles, and validates a subtree into an error list. validatorValidate runs a validator,
 * passing that validator as its own parent.
 */
package com.mellano.config.core.validator;

import com.mellano.config.CNode;
import com.mellano.config.core.exception.ConfigException;

public abstract class ValidatorPlugin {

	public static String RUNONCE_PREFIX = "runonce-";

	/** Return the plugin name. */
	public abstract String getName();

	/**
	 * Validate the given node.
	 *
	 * @throws ConfigException if internal error occurred
	 */
	protected abstract void validate(Validator parent, CNode subtree,
			FixableErrorList retList, int options) throws ConfigException;

	public abstract String getMatchedNodeName();

	public abstract boolean match(CNode node);

	protected static void validatorValidate(Validator validator,
			CNode subtree, FixableErrorList retList,
                                            int options) {
		validator.validate(validator, subtree, retList, options);
	}

}
