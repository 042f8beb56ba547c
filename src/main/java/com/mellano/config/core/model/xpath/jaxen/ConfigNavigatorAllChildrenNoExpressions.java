package com.mellano.config.core.model.xpath.jaxen;

import com.mellano.config.AbstractNode;
import com.mellano.config.CNode;
import com.mellano.config.core.exception.ConfigException;
import com.mellano.config.core.model.NodeImpl;

import java.util.Iterator;
import java.util.List;

import org.jaxen.UnsupportedAxisException;
import org.jaxen.XPath;
import org.jaxen.saxpath.SAXPathException;

/**
 * A Jaxen Navigator over config model objects. It will retrieve all children
 * of a node, including the 'template' children, without resolving
 * expression values.
 */
public class ConfigNavigatorAllChildrenNoExpressions extends ConfigNavigator
{

	/** The serial version UID */
	private static final long serialVersionUID = -1854400102788532717L;

	/**
	 * The Constructor
	 * 
	 * @param startNode
	 *            The node from which to start navigation.
	 */
	public ConfigNavigatorAllChildrenNoExpressions(CNode startNode)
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

		// The cast holds for calls from getChildAxisIterator, which checks for NodeImpl first.
		childrenList = ((NodeImpl) configNode).getAllChildren();

		return childrenList;
	}

	/**
	 * @see org.jaxen.Navigator#getChildAxisIterator(Object)
	 */
	public Iterator getChildAxisIterator(Object contextNode)
									throws UnsupportedAxisException
	{
		// Passes false, so a node with an expression contributes getValueRaw after its children
		// instead of the evaluated string. The value is cached per instance, so every later visit
		// to that node gets the same raw value.
		return getChildAxisIterator(contextNode,false);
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
		// Hands this instance to the expression, whereas the base class passes none.
		return new ConfigBaseXPath(xpathExpr, this);
	}
}
