package com.mellano.config.core.model.xpath.jaxen;

import com.mellano.config.CNode;
import com.mellano.config.core.model.NodeImpl;
import com.mellano.config.core.validator.DummyMutableNode;

import org.jaxen.XPath;
import org.jaxen.saxpath.SAXPathException;

/**
 * A Jaxen Navigator over config model objects. It navigates to parents past
 * the effective root, until it reaches the actual root.
 */
public class ConfigNavigatorPastEffRoot extends ConfigNavigator
{

    /** The serial version UID */
    private static final long serialVersionUID = 913113527277997576L;

    /**
     * The Constructor
     * 
     * @param startNode
     *            The node from which to start navigation.
     */
    public ConfigNavigatorPastEffRoot(CNode startNode)
    {
        super(startNode);
    }

    /**
     * @see org.jaxen.Navigator#isDocument(Object)
     */
    public boolean isDocument(Object node)
    {
        // Only an MellanoConfig node with no parent past the effective root is the document. Every
        // non-CNode gives false without asking the JDOM navigator.
        if (node instanceof CNode)
        {
            if (((CNode) node).getName().equals("MellanoConfig")
                && (getParent((CNode) node)) == null)
                return true;
            else
                return false;
        }
        else
        {
            return false;
        }
    }

    /**
     * @see org.jaxen.Navigator#getDocumentNode(Object)
     */
    public Object getDocumentNode(Object contextNode)
    {

        // Walks up through getParent until it reaches a node named MellanoConfig, so such an
        // ancestor must exist. If getParent returns null first, the next getName call throws
        // NullPointerException. The recursive call returns the document node, so the loop exits on
        // the next check.
        Object node = contextNode;
        while (true)
        {
            if (((CNode) node).getName().equals("MellanoConfig"))
                break;
            node = getParent((CNode) node);
            node = getDocumentNode(node);
        }
        return node;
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
        return new ConfigBaseXPath(xpathExpr, this);
    }

    /**
     * Return the parent for a given context node (override).
     * 
     * @param configNode
     *            the child node
     * 
     * @return The parent
     */
    protected CNode getParent(CNode configNode)
    {
        // Any other CNode type gets null, so it has no parent axis and cannot reach a document
        // node.
        if (configNode instanceof NodeImpl)
        {
            NodeImpl node = (NodeImpl) configNode;
            return node.getParentPastEffRoot();
        }
        else if (configNode instanceof DummyMutableNode)
        {
            DummyMutableNode node = (DummyMutableNode) configNode;
            return node.getParentPastEffRoot();
        }
        else
        {
            return null;
        }
    }
}
