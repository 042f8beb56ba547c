/*
 * Base validator for leaf metadata nodes that carry a string value. validate only rejects child
 * nodes, and the helpers give subclasses the node's value either through the checked getString
 * read or raw from the node model.
 */
package com.mellano.config.core.validator.plugins;

import com.mellano.config.CNode;
import com.mellano.config.core.exception.ConfigException;
import com.mellano.config.core.model.NodeImpl;
import com.mellano.config.core.validator.FixableErrorList;
import com.mellano.config.core.validator.MdNameValidatorPlugin;
import com.mellano.config.core.validator.NoChildrenPlugin;
import com.mellano.config.core.validator.Validator;

public class MdStringValidator extends MdNameValidatorPlugin {

	/*
	 * get the value of this node; on failure an error is reported and null is
	 * returned.
	 */
	String getValue(CNode subtree, FixableErrorList retList) {
		try {
			// Because a ConfigException becomes an entry on retList, callers only need to test the
			// result for null before using it.
			return subtree.getString();
		} catch (ConfigException e) {
			retList.addError("config_ValidateXPathError",
					new Object[] { e.getMessage() }, subtree,
					13);
			return null;
		}
	}

	String getValueRaw(CNode subtree, FixableErrorList retList) {
		// The cast requires a NodeImpl; any other CNode implementation fails here with
		// ClassCastException.
		return ((NodeImpl) subtree).getValueRaw();
	}

	@Override
	public void validate(Validator parent, CNode subtree,
			FixableErrorList retList, int options) throws ConfigException {
		NoChildrenPlugin.svalidate(subtree, retList, options);
	}
}
