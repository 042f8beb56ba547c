/*
 * Validates an effective-root metadata node. It must sit directly under the root, and its string
 * value must resolve as a node reference. Because match always returns false, this plugin never
 * selects nodes through match.
 */
package com.mellano.config.core.validator.plugins;

import com.mellano.config.CNode;
import com.mellano.config.core.exception.ConfigException;
import com.mellano.config.core.validator.FixableErrorList;
import com.mellano.config.core.validator.Validator;
import com.mellano.config.core.validator.ValidatorPlugin;

public class EffectiveRootValidator extends ValidatorPlugin{

	public String getName() {
		return "effroot";
	}

	public String getMatchedNodeName() {
		return "md:effectiveroot";
	}

	public void validate(Validator parent, CNode subtree,
			FixableErrorList retList, int options) throws ConfigException {

		// The grandparent is non-null whenever the owner is not the root, which is reported as a
		// misplaced node.
		if(subtree.getParent().getParent() != null)
			retList.addError("effective root at wrong place in tree", subtree, 13);
		
		String ref = subtree.getString();
		try{
			// Only whether resolution throws matters here; the resolved node is discarded.
			subtree.getNode(ref);
		}
		catch(ConfigException e){
			retList.addError("invalid effective root reference", subtree, 13);
		}
	}

	public boolean match(CNode tree) {
		return false;
	}

}
