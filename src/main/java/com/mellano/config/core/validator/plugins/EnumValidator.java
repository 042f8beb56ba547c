/*
 * Validates an enum table on an owner node. Each row's val is required and is checked against the
 * owner's md:type. Duplicate values are reported once. The owner's own non-empty value must be one
 * of the listed vals.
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
 * md:enum
 *
 */
public class EnumValidator extends MdNameValidatorPlugin {

	public void validate(Validator parent, CNode subtree,
			FixableErrorList retList, int options) throws ConfigException {

		checkExtraParams(subtree, retList, new String[]{"row"});

		CNode enumVar = subtree.getParent();
		List enumRows = subtree.getArrayElements("row");
		String typestr = getSubNode(enumVar, "md:type", retList, true);		
		HashSet vals = new HashSet();
		HashSet reportedUnique = new HashSet();
		for(Iterator iter = enumRows.iterator(); iter.hasNext(); )
		{
			CNode row = (CNode) iter.next();
			String val = getSubNode(row, "val", retList, true);
			// With vals x, x, x, vals.add fails twice, but reportedUnique lets only the second row
			// be reported.
			if (!vals.add(val))
			{
				if (reportedUnique.add(val))
				{
					retList.addError("config_ValidateEnumNotUnique", new Object[]{val}, row, 12);
				}
			}
			
			// Type checking runs for every row, duplicates included.
			TypeValidator.validateValue(row, val, typestr, retList);	
		}		
		
		String enumVal = enumVar.getString();
		// A null or empty current value is not checked, so an unset enum passes.
		if (enumVal != null && !enumVal.equals("")) {
			if(!vals.contains(enumVal))
			{
				retList.addError("config_ValidateEnumNotInList", new Object[]{enumVal}, enumVar, 10);
			}			
		}
			
	}

}
