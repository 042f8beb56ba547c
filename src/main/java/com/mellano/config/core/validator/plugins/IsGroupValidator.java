/*
 * Checks an md:isgroup node whose value is true, looking at the group node (its parent) and the
 * two levels above that. A group nested under two group levels is an error. A group without simple
 * children gets a warning when its parent is not a group, or an error on that parent when it is.
 */
package com.mellano.config.core.validator.plugins;

import com.mellano.config.CNode;
import com.mellano.config.core.exception.ConfigException;
import com.mellano.config.core.util.ConfigUtil;
import com.mellano.config.core.validator.FixableErrorList;
import com.mellano.config.core.validator.Validator;

/**
 *
 * This validator class validate the md:isgroup nodes
 *
 */

public class IsGroupValidator extends MdBooleanValidator {

    @Override
	public void validate(Validator parent, CNode subtree,
            FixableErrorList retList, int options) throws ConfigException {

        boolean val = getBooleanValue(subtree, retList, false);
        if (!val) {
            return;
        }
        CNode node = subtree;
        CNode nodeParent = node.getParent();
        CNode nodeParentParent = nodeParent.getParent();
        // Example: in the chain C > B > A > md:isgroup, where B and C each have an md:isgroup
        // child, A's md:isgroup gets the error.
        if (nodeParentParent != null && nodeParentParent.getChildNode("md:isgroup") != null) {
            CNode nodeParentParentGroup = nodeParentParent.getParent();
            if (nodeParentParentGroup != null && nodeParentParentGroup.getChildNode("md:isgroup") != null) {
                retList.addError("config_ValidateGroupWithMoreThenOneGroupParent",
                        new Object[] {nodeParent.getName()}, subtree, 13);
            }
        }
        if (!ConfigUtil.hasSimpleChilds(nodeParent)){
        	// an error only when the parent is a group itself
        	if (nodeParentParent == null || nodeParentParent.getChildNode("md:isgroup") == null) {
        		retList.addWarning("config_ValidateGroupWithSubNodes",
        				new Object[] {nodeParent.getName()}, subtree, 13);
        	}
        	else{
        		retList.addError("config_ValidateGroupWithSubNodesAndParentIsGroup",
        				new Object[] {nodeParent.getName(), nodeParentParent.getName()}, nodeParentParent, 13);
        	}
        }
    }
}
