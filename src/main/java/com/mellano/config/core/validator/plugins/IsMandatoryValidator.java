/*
 * Checks md:ismandatory. After the base boolean validation, a true value requires the owning node
 * to have a non-empty string. This is skipped when option bit 2 is set or when the owner lies
 * inside an array template.
 */
package com.mellano.config.core.validator.plugins;

import com.mellano.config.CNode;
import com.mellano.config.core.exception.ConfigException;
import com.mellano.config.core.util.ConfigUtil;
import com.mellano.config.core.validator.FixableErrorList;
import com.mellano.config.core.validator.Validator;

/**
*
* This validator class validate the md:ismandatory nodes
*
*/

public class IsMandatoryValidator extends MdBooleanValidator {

    @Override
	public void validate(Validator parent, CNode subtree,
            FixableErrorList retList, int options)
            throws ConfigException {
        super.validate(parent, subtree, retList, options);
        boolean isMandatory =  getBooleanValue(subtree, retList, false);
        if (!isMandatory) {
            return;
        }
        if ((options & 2) != 0) {
            return;
        }

        CNode node = subtree.getParent();

        String val = node.getString();
        // null and "" are treated alike. The error is attached to the owning node, not to the
        // md:ismandatory node.
        if (val == null || val.equals("")) {
        	if (ConfigUtil.inArrayTempalte(node)) {
        		return;
        	}
            retList.addError("config_ValidateMandatory",
                    new Object[] {node.getName()}, node, 17);
        }
    }
}
