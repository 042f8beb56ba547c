/*
 * Checks a checksum metadata value on an expanded node. It applies the no-children check and warns
 * when the value is empty. Otherwise it recomputes a checksum over the parent node and warns when
 * the decimal string of that checksum differs from the stored text.
 */
package com.mellano.config.core.validator.plugins;

import com.mellano.config.CNode;
import com.mellano.config.core.exception.ConfigException;
import com.mellano.config.core.model.ExpandedNode;
import com.mellano.config.core.util.ConfigUtil;
import com.mellano.config.core.validator.FixableErrorList;
import com.mellano.config.core.validator.NoChildrenPlugin;
import com.mellano.config.core.validator.Validator;

import java.util.zip.Checksum;

/**
 * md:checksum
 *
 */
public class ChecksumValidator extends MdStringValidator{

	public void validate(Validator parent, CNode subtree, FixableErrorList retList, int options) throws ConfigException {
		if ( !(subtree instanceof ExpandedNode) )
			return;
			NoChildrenPlugin.svalidate(subtree, retList, options);
			String val=subtree.getString();

			// Returning here skips the checksum comparison, so an empty value yields only the
			// should-have-value warning.
			if(ConfigUtil.isEmptyString(val)) {
				retList.addWarning("config_ValidateShouldHaveValue", new Object[0], subtree, 13);
				return;
			}
			ExpandedNode parentNode = (ExpandedNode) subtree.getParent();
			Checksum configChecksum = ConfigUtil.generateChecksumForCNode(parentNode);
			long checksum = configChecksum.getValue();
			// The comparison is textual, so "0042" never matches a computed 42.
			if (!String.valueOf(checksum).equals(val)) {
				retList.addWarning("config_ValidateChecksumValueNotMatch", new Object[0], subtree, 13);
				return;
			}	
		}

}
