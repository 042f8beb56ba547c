/*
 * Checks that a node marked as not customizable keeps the shape and metadata values of its
 * customized counterpart. validate goes on only when neither the md:iscust value nor its
 * customized node's value is true. checkInstanceSubNodes then walks the owning node's subtree and
 * requires each non-skipped child to have a customized node. Metadata nodes that are not
 * customizable go through checkValueWasNotChanged, which compares their value with the customized
 * node's value.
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
 * This validator class validate the md:iscust nodes
 *
 */

public class IsCustValidator extends MdBooleanValidator {

    @Override
	public void validate(Validator parent, CNode subtree, FixableErrorList retList, int options) throws ConfigException {

        if (!(subtree instanceof ExpandedNode)) {
            return;
        }
        // If any bit of 0x16 is set in options, the whole check is skipped.
        if ((options & 0x16) != 0) {
            return;
        }

        boolean val = getBooleanValue(subtree, retList, true);
        if (val) {
            return;
        }
        ExpandedNode node = (ExpandedNode)subtree;
        // Ends the check when there is no customized node or its value is true. Only a false value
        // on both sides goes on.
        CNode cust = node.getCustomizedNode();
        if (cust == null|| cust.getBoolean()) {
            return;
        }

        ExpandedNode tree = (ExpandedNode)subtree.getParent();
        checkInstanceSubNodes(tree, tree, retList, "config_ValidateNonCustomized", false);
    }


    /**
     * Same walk as InstanceValidator's version, but each child must have a customized node rather
     * than a reflected one. Returns true only when exitOnFirstError is set and an error was found.
     */
    public static boolean checkInstanceSubNodes(CNode rootInstance, ExpandedNode node, FixableErrorList retList, String errorId, boolean exitOnFirstError) throws ConfigException {

        if (ConfigUtil.isMetadata(node) && !node.isCustomizable()) {
            checkValueWasNotChanged(rootInstance, node, retList);
        }
        Iterator childs = node.getAllChildren().iterator();
        while (childs.hasNext()) {
            ExpandedNode child = (ExpandedNode)childs.next();
            if ((child.getName().equals("md:inherit")) ||
                    (child.getName().equals("md:instance")) ||
                    (child.getName().equals("md:customize"))) {
                continue;
            }
            if (!child.hasCustomizedNode()) {
                // Array elements, and md:validation array templates, may lack a customized node.
                // They are skipped without descending into them.
                if ((child.getName().equals("md:validation") && child.isArrayTemplate()) || child.isArrayElement()) {
                    continue;
                }
                QuickFix quickFix = DiffActionsProcessor.getQuickFix(9, child);
                retList.addError(errorId, new Object[] {rootInstance.getPath()},
                        child, 15, quickFix);
                if (exitOnFirstError) return true;
            }
            else if (checkInstanceSubNodes(rootInstance, child, retList, errorId, exitOnFirstError) && exitOnFirstError) {
                    return true;
            }
        }
        return false;
    }

    private static void checkValueWasNotChanged(CNode rootInstance, ExpandedNode node, FixableErrorList retList) throws ConfigException {

        // Only physical nodes are compared.
        if (!node.isPhysical()) return;
        ExpandedNode customizedNode = (ExpandedNode)node.getCustomizedNode();
        if (customizedNode == null) {
            return;
        }
        // The comparison handles null. "a" against "b", "a" against null, and null against "a" are
        // all errors; equal strings or two nulls are not. The quick fix targets the customized
        // node, while the error is attached to node.
        if ((node.getString() != null && !node.getString().equals(customizedNode.getString())) ||
                node.getString() == null && customizedNode.getString() != null) {
            QuickFix quickFix = DiffActionsProcessor.getQuickFix(9, customizedNode);
            retList.addError("config_ValidateNonCustomizedMD", new Object[]{node.getName(),rootInstance.getPath()}, node, 15,
                    quickFix);
        }
    }
}
