/*
 * Walks a subtree depth first. Every md:diff child is handed to DiffValidator, and every other
 * child is recursed into, so this class never descends into md:diff nodes itself.
 */
package com.mellano.config.core.validator;

import com.mellano.config.CNode;
import com.mellano.config.core.diff.DiffValidator;
import com.mellano.config.core.exception.ConfigException;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class TreeDiffValidator extends ValidatorPlugin
{
	
	public String getName()
    {
        return null;
    }

    protected void validate(Validator parent, CNode subtree, FixableErrorList retList, int options) throws ConfigException
    {
        Iterator iter;
    	try
    	{
    		//allow for concurrent modification
    		List list = subtree.getAllChildren();
    		// Iterating over a copy keeps the loop valid even if validating a child adds or
    		// removes siblings in the live children list.
    		ArrayList copyList= new ArrayList(list);
    		iter = copyList.iterator();
    	}
        catch(ConfigException e)
        {
        	// A failure to read the children is recorded as an error and ends this branch of the
        	// walk.
        	retList.addExceptionError(subtree,e,options);
            return;
        }
    	
        while (iter.hasNext())
        {
            CNode subnode = (CNode)iter.next();
            if (subnode.getName().equals("md:diff"))
            {
                DiffValidator.svalidate(parent, subnode, retList, options);
            }
            else
            {
                validate(parent, subnode, retList, options);
            }
        }
    }

    public String getMatchedNodeName()
    {    
        return null;    	
    }
    public boolean match(CNode tree)
    {
        return false;
    }    
}
