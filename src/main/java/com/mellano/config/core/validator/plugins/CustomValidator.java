/*
 * Validates a custom metadata table. The node may only have row children. Each row may only hold
 * name and val, and both are read as required. Row names must be unique: the first occurrence is
 * kept and each later repeat is reported on its own row.
 */
package com.mellano.config.core.validator.plugins;

import com.mellano.config.CNode;
import com.mellano.config.core.exception.ConfigException;
import com.mellano.config.core.validator.FixableErrorList;
import com.mellano.config.core.validator.MdNameValidatorPlugin;
import com.mellano.config.core.validator.Validator;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

/**
 * md:custom
 *
 */
public class CustomValidator extends MdNameValidatorPlugin {

    protected void validate(Validator parent, CNode subtree, FixableErrorList retList, int options) throws ConfigException {
        checkExtraParams(subtree, retList, new String[] { "row" });

        List customRows = subtree.getArrayElements("row");

        HashSet<String> names = new HashSet<String>();
        for (Iterator iter = customRows.iterator(); iter.hasNext();) {
            CNode row = (CNode) iter.next();
            checkExtraParams(row, retList, new String[] { "name", "val" });
            String name = getSubNode(row, "name", retList, true);
            getSubNode(row, "val", retList, true);
            // With names a, b, a, only the third row gets the duplicate error. A null name is also
            // tracked, so a second null reports too.
            if (!names.contains(name)) {
                names.add(name);
            } else {
                retList.addError("config_ValidateDuplicateCustomField",
                        new Object[] { name },
                        row,
                        13);
            }
        }

    }

}
