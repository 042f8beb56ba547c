/*
 * Validates nodes that carry an md:instance child, either directly or on a reflected node. match
 * selects those nodes. validate first requires every non-metadata descendant to have a reflected
 * node, via checkInstanceSubNodes. It then checks the md:instance path the way InheritValidator
 * checks md:inherit: resolution, absolute-path warning, no ancestor target. Next it searches the
 * instantiated subtree for the node's ancestors, and only then validates the children.
 * checkInstanceSubNodes is public and static and is also called by IsArrayValidator on array
 * elements.
 */
package com.mellano.config.core.validator.plugins;

import com.mellano.config.CNode;
import com.mellano.config.core.diff.DiffActionsProcessor;
import com.mellano.config.core.exception.ConfigException;
import com.mellano.config.core.model.ExpandedNode;
import com.mellano.config.core.model.xpath.ConfigXPathEng;
import com.mellano.config.core.quickfix.QuickFix;
import com.mellano.config.core.util.ConfigUtil;
import com.mellano.config.core.validator.DefaultValidatorPlugin;
import com.mellano.config.core.validator.DummyMutableNode;
import com.mellano.config.core.validator.FixableErrorList;
import com.mellano.config.core.validator.Validator;
import com.mellano.config.core.validator.ValidatorPlugin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 *
 * This validator class validate the md:instance nodes
 *
 */

public class InstanceValidator extends ValidatorPlugin{

	public InstanceValidator() {
	}

	public String getMatchedNodeName() {
		return null;
	}

	public boolean match(CNode tree){
		if (!(tree instanceof ExpandedNode)) {
			return false;
		}

		// Any lookup failure counts as no match instead of being thrown.
		try {
			return hasMdInstance((ExpandedNode)tree);
		} catch (ConfigException e) {
			return false;
		}
	}
	
	/**
	 * The node's own child is looked up with getChildNode. Reflected nodes, starting at entry 0,
	 * are looked up with getChildNodeRawNoFilter. The first hit returns true.
	 */
	private boolean hasMdInstance(ExpandedNode node) throws ConfigException {

		ExpandedNode reflected = node;
		if (reflected.getChildNode("md:instance") != null) {
            return true;
        }
        List reflectedNodes = reflected.getReflectedNode();
		if (reflectedNodes == null) {
			return false;
		}
		for (int i = 0; i < reflectedNodes.size(); i++) {
			reflected = (ExpandedNode)reflectedNodes.get(i);
			if (reflected.getChildNodeRawNoFilter("md:instance") != null) {
                return true;
			}
		}
        return false;
    }

	public void validate(Validator parent, CNode subtree,
			FixableErrorList retList, int options)
			throws ConfigException {

		// match accepts only ExpandedNode instances, so this cast holds for every node that match
		// selects.
		ExpandedNode node = (ExpandedNode)subtree;

        // Runs before the md:instance lookup, so sub-node errors are reported even when
        // md:instance exists only on a reflected node.
        checkInstanceSubNodes(node, node, retList, "config_ValidateInstanceExtrachild", false);

        CNode instanceMD = subtree.getChildNode("md:instance");
        // When md:instance comes only from a reflected node, nothing else is checked. The one
        // exception is during a diff merge: children are still validated if an md:diff exists at
        // or below this node within the effective root.
        if (instanceMD == null) {
        	if(subtree.getConfigManager().isDuringDiffMerge()){
        		List mdDiffList = ConfigXPathEng.selectNodeListWithinEffRootAllChildren(subtree, "descendant-or-self::md:diff", false);
        		if(!mdDiffList.isEmpty()){
        			DefaultValidatorPlugin.validateChildren(parent, subtree, retList, options);
        		}
        	}
			return;
        }

    	// Unlike md:inherit, the path is resolved from the node that carries md:instance, which is
    	// subtree itself.
    	String val = instanceMD.getString();
    	if (val == null) {
    		retList.addError("config_ValidateMustHaveValue", new Object[0],
    				subtree, 13);
    		return;
    	}
        CNode inheritFrom = null;
        try {
            inheritFrom = ((ExpandedNode)subtree).getNodePastEffRoot(val);
        } catch (ConfigException e) {
            // A resolution failure is reported with the exception message and leaves inheritFrom
            // null. Unlike InheritValidator, no separate "does not point to a valid node" error
            // follows.
            String msg = e.getMessage();
            retList.addError(msg, subtree, 13);
        }


        // Same path rules as md:inherit. An absolute path gives a warning with a relative
        // suggestion built from subtree's absolute path. Any other path must start with "..".
        if (val.startsWith("/")) {
            ExpandedNode curExp = (ExpandedNode)subtree;
            String rel = ConfigUtil.absoluteToRelativeConfig(
            		curExp.getAbsolutePath(), val);
            retList.addWarning("config_ValidateInheritAbsolute",
                    new Object[] {val, rel}, subtree, 13);
        } else if (!val.startsWith("..")) {
            retList.addError("config_ValidateInstanceChildNode", new Object[0],
                    subtree, 13);
        }
        // A target equal to subtree or to any of its ancestors is an error.
        CNode p = subtree;
        while (p != null) {
            if (p == inheritFrom) {
                retList.addError("config_ValidateInstanceParentNode",
                        new Object[0], subtree, 13);
            }
            p = p.getParent();
        }

        //check for loops
        CNode parentNode = subtree.getParent();
        // parents is built before the DummyMutableNode step. A dummy parent therefore stays in the
        // list, while the layer comparison below uses the dummy's own parent.
        List parents = getParents(parentNode);
        if (parentNode instanceof DummyMutableNode) {
            parentNode = parentNode.getParent();
        }

        ExpandedNode inheritedNode = ((ExpandedNode)((ExpandedNode)subtree).getInheritedNode());
        // Returning here, or on a null parent below, also skips validateChildren. Children are
        // validated only on the path that reaches the loop step.
        if (inheritedNode == null) return;

        if (parentNode == null) {
        	return;
        }

        if (((ExpandedNode)parentNode).getLayerRepresentation() == inheritedNode.getLayerRepresentation()) {
            validateLoop(inheritedNode, parents, retList);
        }
        // Runs whether or not the layers matched and whether or not a loop was found.
        DefaultValidatorPlugin.validateChildren(parent, subtree, retList, options);
    }

    /**
     * Each call gets a fresh visited map. Returns false when a loop was found and reported.
     */
    private static boolean validateLoop(CNode node, List parents, FixableErrorList retList) throws ConfigException {
        return validateLoop(node, parents, retList, new HashMap());
    }

    /**
     * A node already in visited returns true. A node found in parents gets the instantiate-loop
     * error and returns false, which stops the remaining walk. Children are walked first, then
     * same-layer reflected nodes from entry 1.
     */
    private static boolean validateLoop(CNode node, List parents, FixableErrorList retList, HashMap visited) throws ConfigException {
        if (visited.containsKey(node)) {
            return true;
        }
        if (parents.contains(node)) {
            retList.addError("instantiate from the selected node causes a loop", node, 13);
            return false;
        }

        List children = ((ExpandedNode)node).getChildren();
        if (children.size() > 0) {
            Iterator iter = children.iterator();
            while (iter.hasNext()) {
                ExpandedNode child = (ExpandedNode)iter.next();
                boolean valid = validateLoop(child, parents, retList, visited);
                if (!valid) return valid;
            }
        }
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
        // Recorded only after the whole subtree below the node passed.
        visited.put(node, null);
        return true;
    }

    /**
     * Returns node and each of its ancestors, nearest first. A null node gives an empty list.
     */
    private static List getParents(CNode node) throws ConfigException {
        List parents = new ArrayList();
        while (node != null) {
            parents.add(node);
            node = node.getParent();
        }
        return parents;
    }

    /**
     * Each error is attached to the offending child, with rootInstance's path as the message
     * argument and a quick fix. Returns true only when exitOnFirstError is set and an error was
     * found. Otherwise it walks the whole tree and returns false.
     */
    public static boolean checkInstanceSubNodes(CNode rootInstance, ExpandedNode node, FixableErrorList retList, String errorId, boolean exitOnFirstError) throws ConfigException {

        Iterator childs = node.getAllChildren().iterator();
        while (childs.hasNext()) {
            ExpandedNode child = (ExpandedNode)childs.next();
            // These metadata children are skipped together with everything below them.
            if ((child.getName().equals("md:inherit")) ||
                    (child.getName().equals("md:instance")) ||
                    (child.getName().equals("md:diff")) ||
                    (child.getName().equals("md:include")) ||
                    (child.getName().equals("md:display")) ||
                    (child.getName().equals("md:description")) ||
                    (child.getName().equals("md:comment")) ||
                    (child.getName().equals("md:expression"))) {
                continue;
            }
            // md:stickyreference is exempt from needing a reflected node, but its children are
            // still checked through the recursive branch. A child that fails is not descended
            // into.
            if (!child.hasReflectedNode() && !child.getName().equals("md:stickyreference")) {
                QuickFix quickFix = DiffActionsProcessor.getQuickFix(9, child);
                retList.addError(errorId,
                        new Object[] {rootInstance.getPath()}, child, 15,
                        quickFix);
                if (exitOnFirstError) return true;
            }
            else if (checkInstanceSubNodes(rootInstance, child, retList, errorId, exitOnFirstError) && exitOnFirstError) {
                    return true;
            }
        }
        return false;
    }

	public String getName() {
		return "instance";
	}

}
