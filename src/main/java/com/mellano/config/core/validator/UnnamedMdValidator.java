/*
 * Catches any node whose name begins with md: and reports it as an unknown metadata node, with a
 * severe class 13 error naming the node.
 */
package com.mellano.config.core.validator;

import com.mellano.config.CNode;
import com.mellano.config.core.exception.ConfigException;

public class UnnamedMdValidator extends ValidatorPlugin
{
    public String getName()
    {
        return null;
    }

    public void validate(Validator parent, CNode subtree, FixableErrorList retList, int options)
            throws ConfigException
    {
        retList.addError("config_ValidateUnknownMD", new Object[] { subtree.getName() }, subtree, 13);
    }

    public String getMatchedNodeName()
    {
        return null;
    }
    public boolean match(CNode tree)
    {
        String nodeName = tree.getName();
        // Nameless nodes never match, so startsWith is never called on null.
        if (nodeName == null)        
            return false;
        if (!nodeName.startsWith("md:"))
            return false;
        return true;
    }
}
