/*
 * Checks an md:issystem node only by reading its value through MdBooleanValidator's
 * getBooleanValue with the error list; the result is not used.
 */
package com.mellano.config.core.validator.plugins;

import com.mellano.config.CNode;
import com.mellano.config.core.exception.ConfigException;
import com.mellano.config.core.validator.FixableErrorList;
import com.mellano.config.core.validator.Validator;

/**
 *
 * This validator class validate the md:issystem nodes
 *
 */

public class IsSystemValidator extends MdBooleanValidator{

    public IsSystemValidator(){

	}

	public void validate(Validator parent, CNode subtree,
			FixableErrorList retList, int options)
			throws ConfigException {
		getBooleanValue(subtree, retList, false);
	}


}
