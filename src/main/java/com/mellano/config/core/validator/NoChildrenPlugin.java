/*
 * Reports a severe error, with a quick fix attached, when a node has children. The instance
 * validate simply delegates to the static svalidate, so the check can also run without a plugin
 * instance.
 */
package com.mellano.config.core.validator;

import com.mellano.config.CNode;
import com.mellano.config.core.diff.DiffActionsProcessor;
import com.mellano.config.core.exception.ConfigException;
import com.mellano.config.core.model.ExpandedNode;
import com.mellano.config.core.quickfix.QuickFix;

import java.util.List;

/**
 * A validator that checks a node doesnt have children
 */
public class NoChildrenPlugin extends ValidatorPlugin
{
    public static final String NAME = "nochildren";
    public String getName()
    {
        return NAME;
    }
    public String getMatchedNodeName()
    {
        return "";
    }
    public void validate(Validator parent, CNode subtree, FixableErrorList retList, int options) throws ConfigException
    {
        svalidate(subtree, retList, options);
    }
    public static void svalidate(CNode subtree, FixableErrorList retList, int options) throws ConfigException
    {
        List list = subtree.getChildren();
        if (!list.isEmpty())
        {
                // The subtree must be an ExpandedNode here or the cast throws. The fix is
                // requested with kind 21 for the same node that the error is reported on.
                QuickFix quickFix = DiffActionsProcessor.getQuickFix(21, (ExpandedNode)subtree);
                retList.addError("config_ValidateMustNotHaveSubNodes", new Object[] { subtree.getName() }, subtree, 13,
                    quickFix);
        }
    }
    public boolean match(CNode tree)
    {
        return false;
    }
}
