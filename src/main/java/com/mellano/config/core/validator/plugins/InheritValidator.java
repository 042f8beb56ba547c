/*
 * Checks an md:inherit node. Its value must resolve, from the owning node, to a path starting with
 * "..". It must not name the owner or one of the owner's ancestors, and the inherited subtree must
 * not lead back into the chain above the owner. validate keeps only expanded nodes and passes them
 * to the public static svalidate. svalidate resolves the path and builds the ancestor list with
 * getParents. validateLoop then searches for those ancestors, depth first, through children and
 * same-layer reflected nodes.
 */
package com.mellano.config.core.validator.plugins;

import com.mellano.config.CNode;
import com.mellano.config.core.exception.ConfigException;
import com.mellano.config.core.model.ExpandedNode;
import com.mellano.config.core.util.ConfigUtil;
import com.mellano.config.core.validator.FixableErrorList;
import com.mellano.config.core.validator.MdNameValidatorPlugin;
import com.mellano.config.core.validator.NoChildrenPlugin;
import com.mellano.config.core.validator.Validator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 *
 * This validator class validate the md:inherit nodes
 *
 */

public class InheritValidator extends MdNameValidatorPlugin {

    @Override
    public void validate(Validator parent, CNode subtree,
            FixableErrorList retList, int options)
            throws ConfigException {

        // Only expanded nodes have the parent, layer and reflection data that the checks read.
        if (!(subtree instanceof ExpandedNode)) {
            return;
        }

    	svalidate(subtree, retList, options);
    }

	/**
	 * subtree is the md:inherit node itself. Its parent is the node that inherits, and it is cast
	 * to ExpandedNode without a check.
	 */
	public static void svalidate(CNode subtree, FixableErrorList retList, int options)
			throws ConfigException {
		NoChildrenPlugin.svalidate(subtree, retList, options);

    	String val = subtree.getString();
    	// A missing value stops every later check, because path resolution needs a string.
    	if (val == null) {
    		retList.addError("config_ValidateMustHaveValue", new Object[0],
    				subtree, 13);
    		return;
    	}
    	ExpandedNode parent = (ExpandedNode)subtree.getParent();
        CNode inheritFrom = null;
        try {
            // The path is resolved from the owning node, not from the md:inherit node.
            inheritFrom = parent.getNodePastEffRoot(val);
        } catch (ConfigException e) {
            String msg = e.getMessage();
            retList.addError(msg, subtree, 13);
        }

        if (inheritFrom == null) {
            retList.addError("config_ValidateInheritDoesntPointToValidNode",
                    new Object[] {val}, subtree, 13);
        }
        // An absolute path is accepted with a warning, which carries a relative form computed from
        // the owner's absolute path. A path starting with neither "/" nor ".." is an error.
        if (val.startsWith("/")) {
            String rel = ConfigUtil.absoluteToRelativeConfig(
                    parent.getAbsolutePath(), val);
            retList.addWarning("config_ValidateInheritAbsolute",
                    new Object[] {val, rel}, subtree, 13);
        } else if (!val.startsWith("..")) {
            retList.addError("config_ValidateInheritChildNode", new Object[0],
                    subtree, 13);
        }
        // Walks from the md:inherit node up to the root. A target equal to any node on that walk
        // is an error, which covers the owner and each of its ancestors.
        CNode p = subtree;
        while (p != null) {
            if (p == inheritFrom) {
                retList.addError("config_ValidateInheritParentNode",
                        new Object[0], subtree, 13);
            }
            p = p.getParent();
        }
        //check for loops
        CNode parentNode = subtree.getParent().getParent();
        List parents = getParents(parentNode);

        // The loop search starts from the owner's inherited node as the model reports it, not from
        // inheritFrom resolved above.
        ExpandedNode inheritedNode = ((ExpandedNode)((ExpandedNode)subtree.getParent()).getInheritedNode());
        if (inheritedNode == null) return;

        if (parentNode == null){
        	return;
        }

        // The loop search runs only when the owner's parent and the inherited node share the same
        // layer representation object.
        if (((ExpandedNode)parentNode).getLayerRepresentation() == inheritedNode.getLayerRepresentation()) {
            validateLoop(inheritedNode, parents, retList);
        }
    }

    /**
     * Each top-level call gets a fresh visited map. Returns false when a loop was found and
     * reported.
     */
    public static boolean validateLoop(CNode node, List parents, FixableErrorList retList) throws ConfigException {
        return validateLoop(node, parents, retList, new HashMap());
    }

    /**
     * A node already in visited returns true at once. A node found in parents gets the loop error
     * and returns false. That false propagates upward without visiting any remaining siblings, so
     * one call reports at most one loop.
     */
    private static boolean validateLoop(CNode node, List parents, FixableErrorList retList, HashMap visited) throws ConfigException {
        if (visited.containsKey(node)) {
            return true;
        }
        if (parents.contains(node)) {
            retList.addError("Inherit from the selected node causes a loop", node, 13);
            return false;
        }
        List children = ((ExpandedNode)node).getChildren();
        ExpandedNode child = null;
         if (children.size() > 0) {
            Iterator iter = children.iterator();
            while (iter.hasNext()) {
                child = (ExpandedNode)iter.next();
                boolean valid = validateLoop(child, parents, retList, visited);
                if (!valid) return valid;
            }
        }
        // Reflected entry 0 is skipped. Later entries are followed only when they share node's
        // layer representation.
        List reflectedNodes = ((ExpandedNode)node).getReflectedNode();
        ExpandedNode reflected = null;
         if ((reflectedNodes != null) && (reflectedNodes.size() > 1)) {
            for (int i = 1; i < reflectedNodes.size(); i++) {
                reflected = (ExpandedNode)reflectedNodes.get(i);

                // we must be in the same layer
                if (((ExpandedNode)node).getLayerRepresentation() == reflected.getLayerRepresentation()) {
                    boolean valid = validateLoop(reflected, parents, retList, visited);
                    if (!valid) return valid;
                }
            }
        }
        // A node is recorded only after all its children and reflected nodes pass, so a node that
        // led to a loop is never marked visited.
        visited.put(node, null);
        return true;
    }

    /**
     * Returns node and each of its ancestors up to the root, nearest first. A null node gives an
     * empty list.
     */
    public static List getParents(CNode node) throws ConfigException {
        List parents = new ArrayList();
        while (node != null) {
            parents.add(node);
            node = node.getParent();
        }
        return parents;
    }
}
