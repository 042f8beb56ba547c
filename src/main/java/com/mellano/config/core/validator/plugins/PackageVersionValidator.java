/*
 * Checks a package version leaf: it must have no children, and a missing value gives a warning.
 * Unlike the inherited getValue, getString is called directly here, so a ConfigException from it
 * propagates to the caller.
 */
package com.mellano.config.core.validator.plugins;

import com.mellano.config.CNode;
import com.mellano.config.core.exception.ConfigException;
import com.mellano.config.core.validator.FixableErrorList;
import com.mellano.config.core.validator.NoChildrenPlugin;
import com.mellano.config.core.validator.Validator;

public class PackageVersionValidator extends MdStringValidator {

	@Override
	public void validate(Validator parent, CNode subtree,
			FixableErrorList retList, int options) throws ConfigException {
		NoChildrenPlugin.svalidate(subtree, retList, options);

		String val = subtree.getString();

		// a missing value is only a warning
		if (val == null) {
			retList.addWarning("config_ValidateShouldHaveValue",
					new Object[] {}, subtree,
					13);
			return;
		}

	}
}
