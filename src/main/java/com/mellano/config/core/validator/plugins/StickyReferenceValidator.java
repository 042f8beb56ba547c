/*
 * Checks a sticky reference value on expanded nodes: the node must have no children and a value,
 * and that value must match what it inherits. When several nodes are reflected, the value must
 * equal the string of one of them other than the first. Otherwise it must equal the value of the
 * sibling md:inherit node, or md:instance when md:inherit is absent. Each failed value check adds
 * one error and returns.
 */
package com.mellano.config.core.validator.plugins;

import com.mellano.config.CNode;
import com.mellano.config.core.exception.ConfigException;
import com.mellano.config.core.model.ExpandedNode;
import com.mellano.config.core.validator.FixableErrorList;
import com.mellano.config.core.validator.MdNameValidatorPlugin;
import com.mellano.config.core.validator.NoChildrenPlugin;
import com.mellano.config.core.validator.Validator;

import java.util.List;

public class StickyReferenceValidator extends MdNameValidatorPlugin {

	@Override
	public void validate(Validator parent, CNode subtree,
			FixableErrorList retList, int options) throws ConfigException {
		// Validate only expanded nodes
		if (!(subtree instanceof ExpandedNode))
			return;

		NoChildrenPlugin.svalidate(subtree, retList, options);

		String val = subtree.getString();

		if (val == null) {
			retList.addError("config_ValidateMustHaveValue", new Object[] {},
					subtree, 13);
			return;
		}

		CNode inheritMD = null;
		CNode parentNode = subtree.getParent();
		try {
			// Sticky references may have md:instance tags instead of inherit tags
			inheritMD = parentNode.getChildNode("md:inherit");
			if (null == inheritMD)
				inheritMD = parentNode.getChildNode("md:instance");
		} catch (ConfigException e) {
			String msg = e.getMessage();
			// A lookup failure is reported with the exception's message and validation continues
			// with inheritMD null. That leads to the no-inherit error unless the reflected-node
			// branch returns first.
			retList.addError(msg, subtree, 13);
		}
		List<?> reflectedNodes = ((ExpandedNode) subtree).getReflectedNode();
		// With several reflected nodes, the value must match one of the reflected values
		if (reflectedNodes != null && reflectedNodes.size() > 1) {
			boolean ilegalValueOverride = true;
			ExpandedNode reflectedNode = null;
			// The loop starts at index 1, so the first reflected node is never compared. Example:
			// with reflected values a, b, c, a value of b or c passes, and a value of a fails.
			for (int i = 1; i < reflectedNodes.size(); i++) {
				reflectedNode = (ExpandedNode) reflectedNodes.get(i);
				String reflectedNodeString = reflectedNode.getString();
				if (val.equals(reflectedNodeString)) {
					ilegalValueOverride = false;
					break;
				}
			}
			if (ilegalValueOverride) {
				retList.addError("config_ValidateStickyIlegalValueOverride", new Object[] {},
						subtree, 13);
			}
			// This branch returns whether or not a match was found, so the inherit comparison
			// below applies only with zero or one reflected node.
			return;
		}

		if (inheritMD == null) {
			retList.addError("config_ValidateStickyNoParallelInherit",
					new Object[] {}, subtree,
					13);
			return;
		}

		// A null inherit value always fails, since val is known to be non-null here.
		if (inheritMD.getString() == null || !val.equals(inheritMD.getString())) {
			retList.addError("config_ValidateStickyNotEqualToInherit",
					new Object[] { val }, subtree,
					13);
		}
	}

}
