package com.mellano.config.core.model.xpath.jaxen;

import com.mellano.config.AbstractNode;
import com.mellano.config.CNode;
import com.mellano.config.core.exception.ConfigException;
import com.mellano.config.core.model.NodeImpl;

import java.util.List;

import org.jaxen.XPath;
import org.jaxen.saxpath.SAXPathException;

/**
 * A Jaxen Navigator over config model objects. It will retrieve all children
 * of a node, including the 'template' children.
 */
public class ConfigNavigatorAllChildren extends ConfigNavigator
{

    /** The serial version UID */
    private static final long serialVersionUID = -1854400102788532717L;

    /**
     * The Constructor
     * 
     * @param startNode
     *            The node from which to start navigation.
     */
    public ConfigNavigatorAllChildren(CNode startNode)
    {
        super(startNode);
    }

    /**
     * Return the list of child nodes for a given context node (override).
     * 
     * @param configNode
     *            the parent node
     * 
     * @return The list of children
     * 
     * @throws ConfigException
     *             if there is a config access error
     */
    protected List getChildren(AbstractNode configNode) throws ConfigException
    {
        List childrenList = null;

        // The cast holds for calls from getChildAxisIterator, which reaches here only for NodeImpl
        // contexts. Any other AbstractNode would throw ClassCastException. Every child returned by
        // getAllChildren appears on the child axis.
        childrenList = ((NodeImpl) configNode).getAllChildren();

        return childrenList;
    }

    /**
     * Parse an XPath string into an XPath expression. This is required when
     * creating an XPath through Navigator method calls.
     * 
     * @param xpathExpr
     *            The XPath expression.
     * @exception SAXPathException
     *                if there is a parsing exception
     * 
     * @return The parsed, iterable XPath expression
     */
    public XPath parseXPath(String xpathExpr) throws SAXPathException
    {
        // Hands this instance to the expression, whereas the base class passes no navigator.
        return new ConfigBaseXPath(xpathExpr, this);
    }
}
