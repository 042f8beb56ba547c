/*
 * Fallback plugin that validates a node by validating each of its children. It flags duplicate
 * names among non-array children and hands every child to the plugin the Validator finds for it,
 * or else to the default plugin. Failures while listing children or validating one child are
 * recorded in the error list instead of propagating, so one bad child does not stop its siblings.
 */
package com.mellano.config.core.validator;

import com.mellano.config.CNode;
import com.mellano.config.core.diff.DiffValidator;
import com.mellano.config.core.exception.ConfigException;
import com.mellano.config.core.util.ConfigUtil;

import java.util.HashSet;
import java.util.List;

/**
 * Default class for validating configuration nodes.
 */
public class DefaultValidatorPlugin extends ValidatorPlugin 
{
    @Override
    public void validate(Validator parent,CNode subtree, FixableErrorList retList, int options) throws ConfigException
    {
        // Delegates straight to the static child walk, which other plugins can also call directly.
        validateChildren(parent, subtree, retList, options);
    }

    public static void validateChildren(Validator parent,CNode subtree, FixableErrorList retList, int options)
    throws ConfigException 
    {
    	List list = null;
		try {
			// If the children cannot be listed, the error is recorded against subtree and nothing
			// below it is checked.
			list = subtree.getAllChildren();
		} catch (ConfigException e) {
			//not be able to iterate.
			retList.addExceptionError(subtree, e, options);
			return;
		}
		HashSet nodeNames=new HashSet();
		for (int i = 0; i < list.size(); i++) {
            CNode subnode=null;
            subnode= (CNode) list.get(i);
            // Children without a parent are skipped entirely, including the duplicate check.
            if (subnode.getParent()==null)
            	continue; // this node is dead for some reason
            // Array elements may share a name, so only other children take part in the duplicate
            // check; the second and each later occurrence of a name gets its own error.
            if (!subnode.isArrayElement())
            {
                if (!nodeNames.add(subnode.getName()))
                {
                    retList.addError(
                            "config_ValidateDuplicateNodeName", //$NON-NLS-1$
                            new Object[] {subnode.getName()},
                            subnode, 13);
                }
            }
            
            ValidatorPlugin inner=parent.findValidatorPlugin(subnode);
            try
            {
            	if (inner==null)
                {
                	inner=Validator.getDefaultPlugin();
    	        	inner.validate(parent,subnode, retList, options);
                }
                else
                {
                	inner.validate(parent, subnode, retList, options);
                    // The extra tree diff check runs only for metadata nodes whose own plugin is
                    // not a DiffValidator. It never runs for nodes handled by the default plugin.
                    if (!(inner instanceof DiffValidator)) 
                    {
                    	if (ConfigUtil.isMetadata(subnode))
                    	{
                    	    parent.getTreeDiffValidator().validate(parent,subnode, retList, options);
                    	}

                        
                    }
                }
            }
            catch (ConfigException e)
            {
                //not be able to iterate. 
                retList.addExceptionError(subnode, e, options);
            }
        }
    }
    
    @Override
    public String getName() 
    {
        return "default";
    }
    @Override
    public String getMatchedNodeName() 
    {
        return "";
    }
    @Override
    public boolean match(CNode tree) 
    {
        // Matches any node, which is what makes this plugin usable as the fallback.
        return true;
    }
    

}
