/*
 * Flags a node that carries its own value but declares no md:type, reporting a severe class 13
 * error. match decides which nodes qualify, and validate reports without further checks.
 */
package com.mellano.config.core.validator;

import com.mellano.config.CNode;
import com.mellano.config.core.exception.ConfigException;

public class UntypedValueValidatorPlugin extends ValidatorPlugin
{

    public String getName()
    {
        return "untyped values";
    }

    public void validate(Validator parent,CNode subtree,FixableErrorList retList,int options) throws ConfigException
    {
        retList.addError("node with value should have a type",subtree,13);                

    }

    public String getMatchedNodeName()
    {
        return null;
    }
    public boolean match(CNode tree)
    {
        String val;
        try {
            // A node whose own value cannot be read, or is null, holds nothing to type, so it is
            // skipped.
            val = tree.getString(".");
        } catch (ConfigException e1) {
            return false;
        }
        if (val==null)
            return false;
        
        String type =null;
        try
        {
	        //check if there is a reference and if this is the case this is valid
	        if(tree.getChildNode("md:reference") != null)
	        	return false;
	        
            CNode mdType = tree.getChildNode("md:type");
            if (mdType!=null)
            {
                type = mdType.getString();
            }   
        } catch (ConfigException e) {
            return false;
        }
        // The node matches only here, with no type string, whether md:type is absent or its string
        // is null.
        if (type==null)
            return true;            
        
        return false;
    }

}
