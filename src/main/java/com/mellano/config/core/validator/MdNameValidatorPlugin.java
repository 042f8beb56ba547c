package com.mellano.config.core.validator;

import com.mellano.config.CNode;
import com.mellano.config.core.exception.ConfigException;
import com.mellano.config.core.model.NodeImpl;
import com.mellano.config.core.util.ConfigUtil;
import com.mellano.config.core.validator.plugins.TypeValidator;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

/**
 * This Class is for internal use of Config only.
 * The matched node name is "md:" plus the lowercased class name without package and without the
 * {@link #suffixValidator} suffix.
 */
public abstract class MdNameValidatorPlugin extends ValidatorPlugin
{
    /**
     * @return class name without package
     */
    public String getName()
    {
        // Simple class name after the last '.'. With no dot, pos is -1 and the whole name is
        // returned.
        String name = getClass().getName();
        int pos = name.lastIndexOf('.');
        return name.substring(pos + 1);
    }

    /**
     * utility method for Metadata validators. gets a subnode.
     * @param node
     * @param name
     * @param retList
     * @param mandatory if true and the subnode is missing, create an error
     * @return the subnode's value or null
     */
    public static String getSubNode(CNode node, String name, FixableErrorList retList, boolean mandatory)
    {
        // Expressions are resolved by default.
        return getSubNode(node, name, retList, mandatory, true);
    }

    /**
     * utility method for Metadata validators. gets a subnode.
     * @param node
     * @param name
     * @param retList
     * @param mandatory if true and the subnode is missing, create an error
     * @param resolveExpressions if true, the subnode's value is the string you expect. if false,
     * returns md:expression contents, like $foo
     * @return the subnode's value or null
     */
    public static String getSubNode(CNode node, String name, FixableErrorList retList, boolean mandatory, boolean resolveExpressions)
    {
        try
        {
            String val = null;
            CNode child = node.getChildNode(name);
            if (child != null)
            {
            	// With resolveExpressions false and an md:expression child, the raw expression
            	// text is returned instead of the value. The expression node must be a NodeImpl
            	// for the cast.
            	if (!resolveExpressions && child.getChildNode("md:expression")!= null)
            	{
            		CNode expr = child.getChildNode("md:expression");
                    val = ((NodeImpl)expr).getString();
            	}
            	else
            		val = child.getString();
            }
            // Only null counts as missing here; an empty string is returned as a value. retList
            // must be non-null when mandatory is true.
            if (val == null && mandatory)
            {
                retList.addError("config_ValidateMissingMandatorySubNode", new Object[] { name, node.getName() }, node, 10);
            }
            return val;
        }
        catch (ConfigException e)
        {
        	// In the exception path, a null retList is allowed and null is returned.
        	if (retList != null)
        		retList.addError("config_ValidateException", new Object[] { e.getMessage() }, node, 13);
            return null;
        }
    }

    /**
     * checks that a given node is a valid number according to a given number type. 
     * If subnode does not exist or is empty then defval is used.
     * Assumes the node has already been expanded.
     * @param node
     * @param name
     * @param typestr
     * @param defval  default value to return in case name value is empty or absent
     * @param retList
     * @param mandatory
     * @param options
     * @return the subnodes value or default value if node is absent or empty.
     */
    public static double getSubNodeNumber(CNode node, String name, String typestr, double defval, FixableErrorList retList, boolean mandatory,
            int options)
    {
        try
        {
            double val = defval;
            CNode child = node.getChildNode(name);
            String valstr = null;
            if (child != null)
            {
                valstr = child.getString();
                int typecode = ConfigUtil.convertTypeStringToInt(typestr);
                // For an invalid number, validateNumber reports into retList, and defval is
                // returned without the mandatory check.
                if (!TypeValidator.validateNumber(child, valstr, retList, typecode, typestr))
                    return defval;
                val = child.getDouble(defval);
            }
            // An absent or empty child counts as missing. The error names "maximum" for md:max and
            // "minimum" for any other name.
            if (child == null || child.getString() == null || child.getString().equals(""))
            {
                if (mandatory)
                    retList.addError("config_ValidateMissingMaxMinValue", new Object[] { getStringRange(name) }, node, 10);
            }
            return val;
        }
        catch (ConfigException e)
        {
            if (retList != null)
                retList.addExceptionError(node, e, options);
            return defval;
        }
    }

    /**
     * Every name other than md:max maps to "minimum".
     */
    private static String getStringRange(String sMdRange)
    {
        if (sMdRange.equals("md:max"))
            return "maximum";
        else
            return "minimum";
    }

    /**
     * a utility method to check if node has extra children (which are errors)
     * @param tree
     * @param retList
     * @param validSubNodes list of names
     * @throws ConfigException
     */
    public static void checkExtraParams(CNode tree, FixableErrorList retList, String[] validSubNodes) throws ConfigException
    {
        List subNodes = tree.getAllChildren();
        // md:isarray and md:diff are always accepted in addition to validSubNodes.
        HashSet validNames = new HashSet(Arrays.asList(validSubNodes));
        validNames.add("md:isarray");
        validNames.add("md:diff");
        HashSet checkOnce=new HashSet();
        for (Iterator iter = subNodes.iterator(); iter.hasNext();)
        {
            CNode node = (CNode) iter.next();
            // mainly prevents double reporting of arrays param
            if (checkOnce.add(node.getName()) && !validNames.remove(node.getName()))
            {
                retList.addWarning("config_ValidateUnusedSubNodeInNode", new Object[] { node.getName(), tree.getName() }, tree, 13);
            }
        }
    }

    /**
     * mark that this plugin doesnt really do anything yet.
     * @param retList
     * @param node
     */
    protected void unimplemented(FixableErrorList retList,CNode node)
    {
        // this happens more than once, because the validators are
        // invoked for each node.
        String name = node.getName();
        // Any existing error on a node with the same name suppresses the warning, not only an
        // earlier unimplemented warning. Every error here must have a non-null node.
        for (int i = retList.size() - 1; i >= 0; i--)
        {
            if (retList.getError(i).getNode().getName().equals(name))
            {
                return;
            }
        }
        
        retList.addWarning("config_ValidationUnimplemented", new Object[] { getName() }, node, 13);
    }    
    
    //internal stuff
    static HashSet reportedUnimplemented=new HashSet();
    static String suffixValidator = "Validator";
    public String getMatchedNodeName()
    {
        String className = getClass().getName();
        int pos = className.lastIndexOf('.');
        className = className.substring(pos + 1);
        // Cuts the last nine characters without checking they read "Validator". Example:
        // RangeValidator gives "md:range". Class names shorter than the suffix throw
        // StringIndexOutOfBoundsException.
        String name = className.substring(0, className.length() - suffixValidator.length()).toLowerCase();
        return "md:" + name;
    }
	public boolean match(CNode tree)
    {
        return false;
    }
}
