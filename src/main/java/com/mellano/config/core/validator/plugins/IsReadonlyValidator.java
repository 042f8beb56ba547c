/*
 * Checks that a read-only node's subtree has no values on nodes that are not customizable. The
 * read-only flag is read from the customized counterpart of the md:isreadonly node, not from the
 * node itself. validateNoValues then walks the owning node and its non-metadata descendants. It
 * adds a fixable error for each raw value found on a node that is not customizable.
 */
package com.mellano.config.core.validator.plugins;

import com.mellano.config.CNode;
import com.mellano.config.core.diff.DiffActionsProcessor;
import com.mellano.config.core.exception.ConfigException;
import com.mellano.config.core.model.ExpandedNode;
import com.mellano.config.core.quickfix.QuickFix;
import com.mellano.config.core.util.ConfigUtil;
import com.mellano.config.core.validator.FixableErrorList;
import com.mellano.config.core.validator.Validator;

import java.util.Iterator;

/**
 *
 * This validator class validate the md:isreadonly nodes
 *
 */

public class IsReadonlyValidator extends MdBooleanValidator {

    @Override
	public void validate(Validator parent, CNode subtree, FixableErrorList retList, int options) throws ConfigException {

        if (!(subtree instanceof ExpandedNode)) {
            return;
        }
        // If option bit 4 is set, the check is skipped.
        if ((options & 4) != 0) {
            return;
        }
        ExpandedNode node = (ExpandedNode)subtree;
        CNode cust = node.getCustomizedNode();
        // Without a customized node the flag cannot be read, so nothing is checked.
        if (cust == null) {
            return;
        }
        boolean val = getBooleanValue(cust, retList, false);
        if (!val) {
            return;
        }

        ExpandedNode tree = (ExpandedNode)subtree.getParent();
        validateNoValues(tree, retList, options, false);
    }

    private boolean validateNoValues(ExpandedNode tree, FixableErrorList retList, int options, boolean justOnce) throws ConfigException {

        // The owning node's own value is checked too, not only its descendants' values.
        String val = tree.getValueRaw();
        if (val != null && !tree.isCustomizable()) {
        	QuickFix quickFix = DiffActionsProcessor.getQuickFix(15, tree);
            retList.addError("config_ValidateModifiedReadonly", new Object[0],
                    tree, 15, quickFix);
        }
        Iterator iter = tree.getAllChildren().iterator();
        while (iter.hasNext()) {
            ExpandedNode node = (ExpandedNode)iter.next();
            // Metadata children and the md:inherit, md:instance and md:customize children are
            // skipped, together with everything below them.
            if (node.getName().equals("md:inherit") ||
                node.getName().equals("md:instance") ||
                node.getName().equals("md:customize") ||
                ConfigUtil.isMetadata(node)) {
                continue;
            }

            if (validateNoValues(node, retList, options, justOnce)) {
            	return true;
            }
        }
        return false;
    }
}
