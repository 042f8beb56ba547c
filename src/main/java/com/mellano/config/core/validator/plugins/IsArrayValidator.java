/*
 * Validates array template nodes. A template is allowed only when a reflected version of its
 * parent defines it as an array template, and each array element may hold only children that have
 * reflected nodes. match selects array templates. validate decides isArray from the parent's
 * reflected nodes, and reports a fixable error and stops when it is false. Otherwise it checks
 * each element with InstanceValidator.checkInstanceSubNodes and then validates the children.
 */
package com.mellano.config.core.validator.plugins;

import com.mellano.config.CNode;
import com.mellano.config.core.diff.DiffActionsProcessor;
import com.mellano.config.core.exception.ConfigException;
import com.mellano.config.core.model.ExpandedNode;
import com.mellano.config.core.quickfix.QuickFix;
import com.mellano.config.core.validator.DefaultValidatorPlugin;
import com.mellano.config.core.validator.FixableErrorList;
import com.mellano.config.core.validator.Validator;

import java.util.Iterator;
import java.util.List;

/**
 *
 * This validator class validate the array template nodes
 *
 */

public class IsArrayValidator extends MdBooleanValidator{

    public IsArrayValidator() {
    }

    public String getMatchedNodeName() {
        return null;
    }

    public boolean match(CNode tree){
    	if (!(tree instanceof ExpandedNode)) {
			return false;
		}
    	if (((ExpandedNode)tree).isArrayTemplate()) {
    		return true;
    	}
    	return false;
    }

    public void validate(Validator parent, CNode subtree,
            FixableErrorList retList, int options)
            throws ConfigException {

        ExpandedNode arrayTempl = (ExpandedNode)subtree;
        boolean isArray = false;

        // Nodes accepted by match are array templates, so isArray starts true for them.
        if (arrayTempl.isArrayTemplate()) {
            isArray = true;
        }

        // The parent's reflected nodes are scanned in order from entry 1. A matching array
        // template sets true and stops the scan. A plain child with the same name sets false, but
        // the scan continues. For example, entries [0, A with plain "x", B with template "x"] give
        // true, while [0, A with plain "x"] gives false.
        List reflectedNodes = ((ExpandedNode)subtree.getParent()).getReflectedNode();
        ExpandedNode reflectedNode = null;

        if (reflectedNodes != null) {
            for (int i = 1; i < reflectedNodes.size(); i++) {
                reflectedNode = (ExpandedNode)reflectedNodes.get(i);
                if (reflectedNode.getArrayTemplateRaw(arrayTempl.getName()) != null) {
                    isArray = true;
                    break;
                }
                if (reflectedNode.getChildNodeRawNoFilter(arrayTempl.getName()) != null) {
                    isArray = false;
                }
            }
        }
        if (!isArray) {
            QuickFix quickFix = DiffActionsProcessor.getQuickFix(9, arrayTempl);
            retList.addError("config_ValidateArrayCannotModify",
                    new Object[0], arrayTempl, 15,
                    quickFix);
            return;
        }

        String name = arrayTempl.getName();
        CNode parentNode = arrayTempl.getParent();

        // Each element is passed as its own root, so error messages name the element's path.
        Iterator array = parentNode.getArrayElements(name).iterator();
        while (array.hasNext()) {
            ExpandedNode node = (ExpandedNode)array.next();
            InstanceValidator.checkInstanceSubNodes(node, node, retList, "config_ValidateArrayExtrachild", false);
        }
        // Children are validated only once the template passed.
        DefaultValidatorPlugin.validateChildren(parent, subtree, retList, options);

    }
  }
