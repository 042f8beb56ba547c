/*
 * Validation of this node does nothing except hand the error list and node to the inherited
 * unimplemented helper, so no value checks happen here.
 */
package com.mellano.config.core.validator.plugins;

import com.mellano.config.CNode;
import com.mellano.config.core.exception.ConfigException;
import com.mellano.config.core.validator.FixableErrorList;
import com.mellano.config.core.validator.MdNameValidatorPlugin;
import com.mellano.config.core.validator.Validator;

public class DateFormatValidator extends MdNameValidatorPlugin {

	public void validate(Validator parent, CNode subtree,
			FixableErrorList retList, int options) throws ConfigException {
		unimplemented(retList, subtree);
	}

}
