/*
 * Checks an md:isattribute node by running MdBooleanValidator's validate, then reading the value
 * through getBooleanValue with the error list; the result is not used.
 */
package com.mellano.config.core.validator.plugins;

import com.mellano.config.CNode;
import com.mellano.config.core.exception.ConfigException;
import com.mellano.config.core.validator.FixableErrorList;
import com.mellano.config.core.validator.Validator;

/**
 *
 * This validator class validate the md:isattribute nodes
 *
 */

public class IsAttributeValidator extends MdBooleanValidator {

    @Override
	public void validate(Validator parent, CNode subtree,
            FixableErrorList retList, int options) throws ConfigException {
        super.validate(parent, subtree, retList, options);
        getBooleanValue(subtree, retList, false);
    }
}
