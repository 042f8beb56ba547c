package com.mellano.config.core.model.xpath.jaxen;

import com.mellano.config.AbstractNode;
import com.mellano.config.CNode;
import com.mellano.config.core.exception.ConfigException;
import com.mellano.config.core.model.NodeImpl;

import java.util.List;

/**
 * A Jaxen Navigator over config model objects. It will retrieve all children
 * of a node, including the 'template' children, and navigates to parents
 * past the effective root, until it reaches the actual root.
 */
public class ConfigNavigatorPastEffRootAllChildren extends
                                                  ConfigNavigatorPastEffRoot
{

    /** The serial version UID */
    private static final long serialVersionUID = -8459982398456985176L;

    /**
     * The Constructor
     * 
     * @param startNode
     *            The node from which to start navigation.
     */
    public ConfigNavigatorPastEffRootAllChildren(CNode startNode)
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

        // Adds the all-children lookup to the inherited parent navigation past the effective root.
        // The inherited parseXPath passes this instance. The cast holds because
        // getChildAxisIterator checks for NodeImpl first.
        childrenList = ((NodeImpl) configNode).getAllChildren();

        return childrenList;
    }
}
