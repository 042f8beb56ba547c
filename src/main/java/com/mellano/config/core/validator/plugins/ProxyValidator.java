/*
 * Validates proxy metadata on expanded nodes only. It flags parameters other than selectfrom,
 * exclude and nameexpr, then reuses the reference checks with the proxy node serving as both the
 * metadata subtree and the XPath context node.
 */
package com.mellano.config.core.validator.plugins;

import com.mellano.config.CNode;
import com.mellano.config.core.exception.ConfigException;
import com.mellano.config.core.model.ExpandedNode;
import com.mellano.config.core.validator.FixableErrorList;
import com.mellano.config.core.validator.MdNameValidatorPlugin;
import com.mellano.config.core.validator.Validator;

public class ProxyValidator extends MdNameValidatorPlugin {

	@Override
	public void validate(Validator parent, CNode subtree,
			FixableErrorList retList, int options) throws ConfigException {
		// This check does nothing for MDs
		if (!(subtree instanceof ExpandedNode))
			return;

		String[] params = new String[] { "md:selectfrom",
				"md:exclude", "md:nameexpr" };

		ChildtemplateValidator.checkExtraParams(subtree, retList, params);

		// Passing null as refval skips the membership checks in getSelectFromList, which only run
		// when refval is non-null.
		ReferenceValidator.validateSelectfromExcludeNameExpr(subtree, subtree,
				true, null, retList);
	}

}
