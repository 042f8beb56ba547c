/*
 * Run-once validator that checks that the tree root holds each path listed in requiredNodes and
 * adds one error per path it cannot find. match always returns false, and getName carries
 * RUNONCE_PREFIX.
 */
package com.mellano.config.core.validator.plugins;

import com.mellano.config.CNode;
import com.mellano.config.core.exception.ConfigException;
import com.mellano.config.core.validator.FixableErrorList;
import com.mellano.config.core.validator.Validator;
import com.mellano.config.core.validator.ValidatorPlugin;

public class SystemNodesValidator extends ValidatorPlugin {

	String[] requiredNodes = new String[] {};

	@Override
	public String getName() {
		return RUNONCE_PREFIX + "system";
	}

	@Override
	public boolean match(CNode tree) {
		return false;
	}

	@Override
	public String getMatchedNodeName() {
		return "";
	}

	@Override
	public void validate(Validator parent, CNode root, FixableErrorList retList,
			int options) throws ConfigException {
		
		// Only a node without a parent, the root, is checked; called on any other node this does
		// nothing.
		if (root.getParent() != null) {
			return;
		}
		for (int i = 0; i < requiredNodes.length; i++) {
			try {
				// A lookup that throws is treated like one returning null, so the path is reported
				// missing.
				if (root.getNode(requiredNodes[i]) != null)
					continue;
			} catch (Exception e) {
			}
			retList.addError("config_ValidateMissingSystemNode",
					new Object[] { requiredNodes[i] }, root,
					13);
		}
	}
}
