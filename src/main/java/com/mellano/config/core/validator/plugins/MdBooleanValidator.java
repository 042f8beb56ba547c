/*
 * Reads a leaf node's value as a boolean and validates the node the same way as a plain string
 * node. getBooleanValue builds on the inherited getValue, so a read failure and a non-boolean text
 * both fall back to the caller's default.
 */
package com.mellano.config.core.validator.plugins;

import com.mellano.config.CNode;
import com.mellano.config.core.exception.ConfigException;
import com.mellano.config.core.validator.FixableErrorList;
import com.mellano.config.core.validator.Validator;

public class MdBooleanValidator extends MdStringValidator {

	boolean getBooleanValue(CNode subtree, FixableErrorList retList,
			boolean def) {
		String val = getValue(subtree, retList);
		if (val == null)
			return def;
		// Lower-casing makes the match case-insensitive, so "TRUE" or "False" are accepted; any
		// other text such as "yes" is reported and def returned.
		val = val.toLowerCase();
		if (val.equals("false"))
			return false;
		if (val.equals("true"))
			return true;
		retList.addError("config_ValidateNotABooleanValue",
				new Object[] { val }, subtree,
				12);
		return def;
	}

	@Override
	public void validate(Validator parent, CNode subtree,
			FixableErrorList retList, int options) throws ConfigException {
		super.validate(parent, subtree, retList, options);
	}
}
