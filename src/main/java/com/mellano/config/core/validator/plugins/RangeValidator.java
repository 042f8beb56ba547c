/*
 * Validates an md:range metadata node against the value node above it. It limits the range
 * parameters, reports a range used together with md:enum, reads min, max and increment as numbers
 * of the parent's md:type, and checks the parent's value against them. validateRange builds a
 * DummyMutableNode carrying a proposed range and type and runs the validator on it. This lets
 * callers check a range before writing it.
 */
package com.mellano.config.core.validator.plugins;

import com.mellano.config.CNode;
import com.mellano.config.core.exception.ConfigException;
import com.mellano.config.core.model.ExpandedNode;
import com.mellano.config.core.validator.DummyMutableNode;
import com.mellano.config.core.validator.FixableErrorList;
import com.mellano.config.core.validator.MdNameValidatorPlugin;
import com.mellano.config.core.validator.Validator;

public class RangeValidator extends MdNameValidatorPlugin {

	@Override
	public void validate(Validator parent, CNode subtree,
			FixableErrorList retList, int options) throws ConfigException {

		checkExtraParams(subtree, retList, new String[] { "md:min",
				"md:max", "md:increment" });

		// The range metadata sits below the node whose value it constrains, so value, type and
		// enum are all read from the parent.
		CNode node = subtree.getParent();

		String val = node.getString();
		String typestr = getSubNode(node, "md:type", retList, true);

		// get the md:enum node
		CNode enumNode = node.getChildNode("md:enum");

		// check if both md:enum and md:range exist
		// and put an error message
		if (enumNode != null) {
			// Reported but not fatal: validation goes on to read and check the bounds.
			retList.addError("config_ValidateRangeWithEnum", new Object[0],
					node, 12);
		}

		// With value type 7 and reflected nodes, only a warning is given and no bounds are
		// checked. Nodes that are not ExpandedNodes get the same warning.
		if (node.getValueType() == 7
				&& (!(subtree instanceof ExpandedNode)
						|| ((ExpandedNode) subtree).getReflectedNode() != null)) {
			retList.addWarning("config_ValidateRangeInvalidEncrypted",
					new Object[] {}, node,
					12);
			return;
		}
		// Absent bounds default to the full double span, so an omitted md:min or md:max never
		// rejects a value; an absent increment defaults to 0.
		double min = getSubNodeNumber(subtree, "md:min", typestr,
				-Double.MAX_VALUE, retList, true, options);
		double max = getSubNodeNumber(subtree, "md:max", typestr,
				Double.MAX_VALUE, retList, true, options);
		double step = getSubNodeNumber(subtree, "md:increment", typestr,
				0, retList, false, options);
		// Only negative increments are reported; the value is still passed on to the range check
		// below.
		if (step < 0) {
			retList.addError("config_ValidateRangeIncrementInvalid",
					new Object[] { new Double(step) }, node,
					10);
		}
		TypeValidator.validateNumberInRange(node, val, typestr, retList, min,
				max, step, false);
	}

	public static FixableErrorList validateRange(Validator validator,
			CNode parent, String paramName, String typestr, String min,
			String max, String increment) {

		DummyMutableNode param = new DummyMutableNode(paramName, parent);
		FixableErrorList retList = new FixableErrorList();
		try {
			// If setting the range or type throws, the exception is recorded and validation still
			// runs on the partly built node, so the returned list may hold both kinds of entry.
			param.setRange(min, max, increment);
			param.setChildValue("md:type", typestr);
		} catch (ConfigException e) {
			retList.addExceptionError(param, e, 0);
		}
		validatorValidate(validator, param, retList, 0);
		return retList;
	}
}
