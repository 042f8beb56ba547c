/*
 * Lets Jaxen run XPath over config nodes. It answers the Navigator questions itself for CNode,
 * NodeImpl and ConfigAttribute objects and passes every other object to a lazily built
 * ASCDocumentNavigator. Each NodeImpl shows three synthetic attributes, and its child axis lists
 * its children followed by its string value when one is available, so isText and
 * getTextStringValue treat such plain values as text. String values are cached per node in
 * m_getStrTable for the life of the navigator, and the same table keeps a node's value from being
 * computed again while that computation is still running. Subclasses change which children and
 * which parent are visited by overriding getChildren and getParent.
 */
package com.mellano.config.core.model.xpath.jaxen;

import com.mellano.config.AbstractNode;
import com.mellano.config.CNode;
import com.mellano.config.core.exception.ConfigException;
import com.mellano.config.core.model.NodeImpl;
import com.mellano.config.core.model.jdomhelpers.ASCDocumentNavigator;
import com.mellano.config.core.model.jdomhelpers.ConfigAttribute;
import com.mellano.config.core.util.logging.ConfigLogManager;
import com.mellano.config.core.util.logging.IConfigLogger;
import org.jdom.Attribute;
import org.jdom.CDATA;
import org.jdom.Text;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.jaxen.DefaultNavigator;
import org.jaxen.JaxenConstants;
import org.jaxen.UnsupportedAxisException;
import org.jaxen.XPath;
import org.jaxen.saxpath.SAXPathException;

/**
 *  A Jaxen Navigator over config model objects.
 */
public class ConfigNavigator extends DefaultNavigator
{
    /**
     * Nodes already visited and their string values, keyed by node hash code
     */
    private HashMap m_getStrTable = new HashMap();

    /**
     * The Config Logger
     */
    private IConfigLogger m_logger = null;
    /**
     * The JDOM Navigator
     */
    private ASCDocumentNavigator m_jdomNavigator;


    /**
     * The serial version UID
     */
    private static final long serialVersionUID = -2155685015606604278L;

    /**
     * Starts with an empty value cache, so every NodeImpl gets its string value computed on its
     * first child-axis visit.
     */
    public ConfigNavigator()
    {
        initLogger();
    }

    /**
     * Copies the other navigator's cached entries, so nodes it already evaluated are not computed
     * again; the JDOM navigator is not shared and is built again on first use.
     */
    public ConfigNavigator(ConfigNavigator navigator)
    {
        // The map is copied entry by entry, so later caching in either navigator does not show up
        // in the other.
        m_getStrTable.putAll(navigator.m_getStrTable);
        initLogger();
    }

    /**
     * Seeds the cache with the start node itself rather than a String, so getChildAxisIterator
     * never appends a string value for the start node.
     */
    public ConfigNavigator(CNode startNode)
    {
        m_getStrTable.put(Integer.toString(startNode.hashCode()),startNode);
        // Every constructor must set the logger, because the error paths call m_logger without a
        // null check.
        initLogger();
    }

    /**
     * @see org.jaxen.Navigator#isAttribute(Object)
     */
    public boolean isAttribute(Object node)
    {
        // Synthetic attributes come only from getAttributeAxisIterator on a NodeImpl; any other
        // object is left to the JDOM navigator to judge.
        if ((node instanceof ConfigAttribute))
            return true;
        return getJdomNavigator().isAttribute(node);
    }

    /**
     * @see org.jaxen.Navigator#getAttributeAxisIterator(Object)
     */
    public Iterator getAttributeAxisIterator( Object contextNode )
                                            throws UnsupportedAxisException
    {
        NodeImpl configNode = null;
		ArrayList attrValues = new ArrayList();

        if( contextNode == null )
        {
            // A null context goes to the JDOM navigator, so its behaviour on null is what the
            // caller sees.
            return getJdomNavigator().getAttributeAxisIterator(contextNode);
        }
        else if (contextNode instanceof NodeImpl)
        {
            configNode = (NodeImpl) contextNode;

            String nodeId = configNode.getID();

            boolean isRemoved = false;
            // The removed flag is rendered as the text "true" or "false" by String.valueOf below.
            if (configNode.isRemovedArrayElement())
                isRemoved = true;

            String overrideId = configNode.getOverrideID();
            // With no override ID, overrideid repeats the node ID, so an XPath test on overrideid
            // matches plain nodes too.
            if (overrideId == null)
                overrideId = configNode.getID();

            // The order is fixed as ID, overrideid, removed; for example, a node with ID "a" and
            // no override yields ID=a, overrideid=a, removed=false.
            attrValues.add(new ConfigAttribute("ID", nodeId));
            attrValues.add(new ConfigAttribute("overrideid", overrideId));
            attrValues.add(new ConfigAttribute("removed",
                                               String.valueOf(isRemoved)));
            return attrValues.iterator();
        }
        else
        {
            return getJdomNavigator().getAttributeAxisIterator(contextNode);
        }
    }

    // JDOM Retrieval methods
    /**
     * Get the JDOM Navigator
     *
     * @return A JDOM Navigator
     */
    private ASCDocumentNavigator getJdomNavigator() {

        // Built on first use rather than in a constructor, so every path that reaches JDOM objects
        // goes through this getter.
        if(m_jdomNavigator == null)
            m_jdomNavigator = new ASCDocumentNavigator();

        return m_jdomNavigator;
    }

    /**
     * @see org.jaxen.Navigator#getAttributeName(Object)
     */
    public String getAttributeName( Object node )
    {
        if( node instanceof ConfigAttribute )
            return ((ConfigAttribute)node).getAttrName();

        return getJdomNavigator().getAttributeName(node);
    }

    /**
     * @see org.jaxen.Navigator#getAttributeNamespaceUri(Object)
     */
    public String getAttributeNamespaceUri( Object node )
    {
        // Synthetic attributes have no namespace, and the empty string is what Jaxen expects for
        // that case.
        if( node instanceof ConfigAttribute )
            return "";

        return getJdomNavigator().getAttributeNamespaceUri(node);
    }

    /*
     * @see org.jaxen.Navigator#getAttributeQName(Object)
     */
    public String getAttributeQName( Object node )
    {
        // For a CNode, the qualified name is the raw node name, including any "md:" prefix.
        if (node instanceof CNode)
        {
            CNode tmpCNode = (CNode)node;
            return tmpCNode.getName();
        }

        return getJdomNavigator().getAttributeQName(node);
    }

    /**
     * @see org.jaxen.Navigator#getAttributeStringValue(Object)
     */
    public String getAttributeStringValue( Object node )
    {
        if (node instanceof ConfigAttribute)
            return ((ConfigAttribute)node).getAttrVal();

        return getJdomNavigator().getAttributeStringValue(node);
    }

    /**
     * @see org.jaxen.Navigator#getChildAxisIterator(Object)
     */
    public Iterator getChildAxisIterator( Object contextNode )
                                        throws UnsupportedAxisException
		{
			// The public axis resolves expressions; ConfigNavigatorAllChildrenNoExpressions
			// overrides this to pass false instead.
			return getChildAxisIterator(contextNode,true);
		}


    protected Iterator getChildAxisIterator( Object contextNode, boolean resolveExpressions)
                                        throws UnsupportedAxisException
    {
        NodeImpl configNode = null;
        List childList = null;
        Iterator retIter = null;
        try
        {
            if( contextNode == null )
            {
                // A null context yields a null iterator here, not an empty one.
                retIter = null;
            }
            else if (contextNode instanceof NodeImpl)
            {
                configNode = (NodeImpl) contextNode;
                childList = getChildren(configNode);
                // Works on a copy so the appended value never changes the list that getChildren
                // returned; a null child list becomes an empty list.
                ArrayList strLst  = (childList == null) ? new ArrayList() : new ArrayList(childList);
                // Keys are the node's hash code as text; Integer.toString and String.valueOf give
                // the same key for the same int.
                if(m_getStrTable.get(Integer.toString(configNode.hashCode())) == null)
                {
                    // The node itself is stored before its value is computed, so a nested call for
                    // the same node during getStringForNavigator finds a non-null entry and adds
                    // no value instead of computing it again.
                    m_getStrTable.put( String.valueOf(configNode.hashCode()), configNode );
                    String nodeVal = null;
										// When expressions are not being resolved, a node that
										// holds an expression shows its raw text; every other node
										// shows its navigator-computed string.
										if (!resolveExpressions && configNode.getExpression() != null)
											nodeVal = configNode.getValueRaw();
										else
                    	nodeVal = configNode.getStringForNavigator(this);
                    // The placeholder is replaced by the value; a null value is stored as null, so
                    // the next visit computes it again.
                    m_getStrTable.put(String.valueOf(configNode.hashCode()), nodeVal);
                    if(nodeVal != null)
                        strLst.add(nodeVal);
                }
                else {
                    // A cached entry is added only when it is a String; a node placeholder, such
                    // as the start node, adds nothing.
                    Object nodeVal= m_getStrTable.get(Integer.toString(configNode.hashCode()));
                	 if(nodeVal instanceof String)
                    	strLst.add(nodeVal);
                }
                retIter = strLst.iterator();
            }
            else
            {
                retIter = getJdomNavigator().getChildAxisIterator(contextNode);
            }

            return retIter;
        }
        catch (ConfigException e)
        {
            // The cast holds here because a ConfigException can arise only from the NodeImpl
            // branch.
            configNode = (NodeImpl) contextNode;
            String errMsg = null;
            if( contextNode != null )
            {
                errMsg = m_logger.format("config_NavigatorError", new Object [] {configNode.getName()});
                m_logger.error("config_NavigatorError", new Object [] {configNode.getName()}, e);
            }
            else
            {
                errMsg = m_logger.format("config_NavigatorError", new Object [] {""});
                m_logger.error("config_NavigatorError", new Object [] {""}, e);
            }
            // The ConfigException is wrapped as Jaxen's axis exception with the original as its
            // cause, so callers see one exception type.
            UnsupportedAxisException unsupAxException = new UnsupportedAxisException(errMsg);
            unsupAxException.initCause(e);
            throw unsupAxException;
        }
    }
    /**
     * @see org.jaxen.Navigator#isComment(Object)
     */
    public boolean isComment(Object node)
    {
        return getJdomNavigator().isComment(node);
    }

    /**
     * @see org.jaxen.Navigator#getCommentStringValue(Object)
     */
    public String getCommentStringValue( Object node )
    {
        return getJdomNavigator().getCommentStringValue(node);
    }

    /**
     * @see org.jaxen.Navigator#isDocument(Object)
     */
    public boolean isDocument(Object node)
    {
        if (node instanceof NodeImpl)
        {
            NodeImpl configNode = (NodeImpl) node;
            // A config node counts as the document only when it is the effective root;
            // ConfigNavigatorPastEffRoot replaces this test.
            return configNode.isEffectiveRoot();
        }
        return getJdomNavigator().isDocument(node);
    }

    /**
     * @see org.jaxen.Navigator#getDocumentNode(Object)
     */
    public Object getDocumentNode( Object contextNode )
    {
		// contextNode must be a CNode, or the cast throws ClassCastException. A node named
		// MellanoConfig is its own document node. Any other node asks getRoot.
		Object documentNode = ((CNode)contextNode).getName();
			if (documentNode.equals("MellanoConfig"))
				return contextNode;
		try {
			documentNode = ((CNode)contextNode).getRoot();
		}
		catch (ConfigException e) {
			m_logger.error("config_NavigErrInGettingParentNode", e);
		}
        return documentNode;
    }

    /**
     * @see org.jaxen.Navigator#isElement(Object)
     */
    public boolean isElement(Object node)
    {
        // Every CNode is an element, whatever its name.
        if (node instanceof CNode)
            return true;
        return getJdomNavigator().isElement(node);
    }

    /**
     * @see org.jaxen.Navigator#getElementName(Object)
     */
    public String getElementName( Object node )
    {
        if (node instanceof CNode)
        {
            // Names with the "md:" prefix are reported by local name, for example "md:type" gives
            // "type"; getElementNamespaceUri, getNamespacePrefix and getNamespaceStringValue keep
            // that prefix bound to "mellano.com".
            if(((CNode)node).getName().startsWith("md:"))
                return ((CNode)node).getName().substring("md:".length());
            else
               return ((CNode)node).getName();
        }

        return getJdomNavigator().getElementName(node);
    }

    /**
     * @see org.jaxen.Navigator#getElementNamespaceUri(Object)
     */
    public String getElementNamespaceUri( Object node )
    {
        if (node instanceof CNode)
        {
            // Unprefixed config names have no namespace and return null.
            if(((CNode)node).getName().startsWith("md:"))
                return "mellano.com";
            else
                return null;
        }

        return getJdomNavigator().getElementNamespaceUri(node);
    }

    /**
     * @see org.jaxen.Navigator#getElementQName(Object)
     */
    public String getElementQName( Object node )
    {
        if (node instanceof CNode)
        {
            CNode tmpCNode = (CNode)node;
            return tmpCNode.getName();
        }

        return getJdomNavigator().getElementQName(node);
    }

    /**
     * @see org.jaxen.Navigator#getElementStringValue(Object)
     */
    public String getElementStringValue( Object node )
    {
        if( node instanceof CNode)
        {
            CNode cNode = (CNode)node;
            String nodeString = null;
            try
            {
                // If getString fails, the error is logged and the element's string value is null.
                nodeString = cNode.getString();
            }
            catch (ConfigException e)
            {
                m_logger.error("config_NavigatorErrGettingNodeValue", e);
            }
            return nodeString;
        }
        return getJdomNavigator().getElementStringValue(node);
    }

    /**
     * @see org.jaxen.Navigator#isNamespace(Object)
     */
    public boolean isNamespace(Object node)
    {
        return getJdomNavigator().isNamespace(node);
    }

    /**
     * @see org.jaxen.Navigator#getNamespacePrefix(Object)
     */
    public String getNamespacePrefix( Object node )
    {
        // A CNode without the "md:" prefix falls through to the JDOM navigator.
        if ((node instanceof CNode))
        {
            if(((CNode)node).getName().startsWith("md:"))
            {
                return "md";
            }
        }
        return getJdomNavigator().getNamespacePrefix(node);
    }

    /**
     * @see org.jaxen.Navigator#getNamespaceStringValue(Object)
     */
    public String getNamespaceStringValue( Object node )
    {
        if ((node instanceof CNode))
        {
            if(((CNode)node).getName().startsWith("md:"))
            {
                return "mellano.com";
            }
        }
        return getJdomNavigator().getNamespaceStringValue(node);
    }

    /**
     * @see org.jaxen.Navigator#getParentAxisIterator(Object)
     */
    public Iterator getParentAxisIterator( Object contextNode )
                                        throws UnsupportedAxisException
    {
        CNode configNode = null;
        CNode parentNode = null;
        Iterator retIter = null;

        if( contextNode == null )
        {
            return retIter;
        }
        else if (!(contextNode instanceof CNode))
        {
            return getJdomNavigator().getParentAxisIterator(contextNode);
        }
        else
        {
            configNode = (CNode) contextNode;
            // The overridable getParent decides the parent; it returns null both at the top and
            // after a logged failure, and either case gives an empty axis.
            parentNode = getParent(configNode);
            if(parentNode == null)
            {
                // An empty iterator, not null, tells Jaxen the node has no parent.
                retIter = JaxenConstants.EMPTY_ITERATOR;
            }
            else
            {
                ArrayList tmpLst = new ArrayList();
                tmpLst.add(parentNode);
                retIter = tmpLst.iterator();
            }
            return retIter;
        }
    }
    /**
     * @see org.jaxen.Navigator#isProcessingInstruction(Object)
     */
    public boolean isProcessingInstruction(Object node)
    {
        if(getJdomNavigator().isProcessingInstruction(node))
            return true;
        else
            return false;
    }
    /* (non-Javadoc)
     * @see org.jaxen.Navigator#isText(java.lang.Object)
     */
    public boolean isText(Object node)
    {
       // Once JDOM text, config nodes and both attribute kinds are ruled out, any other object is
       // text, such as the String values appended by getChildAxisIterator.
       if(getJdomNavigator().isText(node))
           return true;
        else if ((node instanceof CNode) || (node instanceof ConfigAttribute)
                  || (node instanceof Attribute) )
            return false;
        else // All other objects are treated as text data
            return true;
    }

  /* (non-Javadoc)
     * @see org.jaxen.Navigator#getTextStringValue(java.lang.Object)
     */
    public String getTextStringValue(Object node)
    {

        // For a List, the string values of its non-null items are joined recursively with no
        // separator. For example, ["a", 2.0] gives "a2". A node-set (a List of CNodes), which
        // jaxen's string() hands here before taking its first node, gives the first node's value.
        if( !(node instanceof CDATA) && !(node  instanceof Text))
        {
            if (node instanceof java.util.List)
            {
                List argLst = (List)node;
                if (!argLst.isEmpty() && argLst.get(0) instanceof CNode)
                    return getElementStringValue(argLst.get(0));
                StringBuffer retVal = new StringBuffer();
              
                for (int i = 0; i < argLst.size(); i++)
                {
                    if(argLst.get(i) != null)
                    {
                        retVal.append(getTextStringValue(argLst.get(i)));
                    }
                }
                
                return retVal.toString();
            }
            else if(node instanceof java.lang.Double)
            { 
                // The sign is dropped only for the closeness test; the text is still built from
                // the signed value.
                Double absDoubleVal = Math.abs(((Double)node).doubleValue());
                
                // A value within 0.0001 above a whole number prints as an int: 3.00001 gives "3"
                // and -4.0 gives "-4", while 2.5 and 3.99999 fall through to toString. intValue
                // clamps values beyond int range to Integer.MAX_VALUE or Integer.MIN_VALUE.
                if(absDoubleVal -Math.floor(absDoubleVal )  < 0.0001)
                {
                    return Integer.toString(((Double)node).intValue());
                }
            }
            
            // Every other non-JDOM object, such as a String or Boolean, is rendered by toString.
            return node.toString();
        }
        // Only JDOM CDATA and Text nodes reach the JDOM navigator.
        return getJdomNavigator().getTextStringValue(node);
    }
    /**
     * Parse an XPath string into an XPath expression. This is required
     * when creating an XPath through Navigator method calls.
     *
     * @param xpathExpr The XPath expression.
     * @exception SAXPathException if there is a parsing exception
     *
     * @return The parsed, iterable XPath expression
     */
    public XPath parseXPath(String xpathExpr) throws SAXPathException
    {
        // The subclasses in this package pass themselves as a second argument here; this base
        // class passes only the expression.
        return new ConfigBaseXPath(xpathExpr);
    }

    /**
     * Return the list of child nodes for a given context node.
     *
     * @param configNode the parent node
     *
     * @return The list of children
     *
     * @throws ConfigException if there is a config access error
     */
    protected List getChildren(AbstractNode configNode) throws ConfigException
    {
        // The hook that subclasses override to choose which children appear on the child axis,
        // such as getAllChildren or getAllChildrenNoTemplates.
        return configNode.getChildren();
    }

    /**
     * Return the parent for a given context node.
     *
     * @param configNode the child node
     *
     * @return The parent
     */
    protected CNode getParent(CNode configNode)
    {
        CNode parentNode = null;
        try
        {
            // A ConfigException is logged and turned into a null parent, so callers cannot tell a
            // failure from the top of the tree.
            parentNode = configNode.getParent();
        }
        catch (ConfigException e)
        {
            m_logger.error("config_NavigErrInGettingParentNode", e);
        }
        return parentNode;
    }

    /**
     * Initialize the logger
     */
    private void initLogger() {
        // The logger is named after the runtime class, so each subclass logs under its own name.
        m_logger = ConfigLogManager.getInstance().getLogger(this.getClass().getName());
    }
}
