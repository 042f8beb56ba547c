package com.mellano.config.core.model.inheritance;

import com.mellano.config.CNode;
import com.mellano.config.core.exception.ConfigException;
import com.mellano.config.core.model.ExpandedNode;
import com.mellano.config.core.model.ExpandedNodeImpl;
import com.mellano.config.core.model.MutableNode;
import com.mellano.config.core.model.NodeImpl;

import java.util.HashSet;
import java.util.List;

/**
 * Static helpers for walking dependants, physical dependencies and inheritance metadata of
 * expanded nodes.
 */
public class InheritanceUtils {

	/**
	 * Resolves the children (and grandchildren) of every dependant of the node's parent, so that
	 * dynamically added children are reflected in all dependants as well.
	 * @param node
	 * @throws com.mellano.config.core.exception.ConfigException
	 */
    public static void resolveParentDependantsChildren(ExpandedNodeImpl node) throws ConfigException {
    	// Dependants of the node's parent. Null means there are none, and nothing is resolved.
    	List dependants = node.getDependenceMap().getDependants((ExpandedNode) node.getParent());
    	if (dependants != null) {
    		for (int i = 0; i < dependants.size(); i++) {
				ExpandedNodeImpl parentDependant = (ExpandedNodeImpl) dependants.get(i);
				List allChildren = parentDependant.getAllChildren();
				for (int j = 0; j < allChildren.size(); j++) {
					ExpandedNodeImpl child = (ExpandedNodeImpl) allChildren.get(j);
					// Called only to resolve the grandchildren. The returned list is not used.
					child.getAllChildren();
	            }
			}
    	}
    }

	/**
	 * Collects roots only: a node is skipped when it or an ancestor is already in the set. A node
	 * added before its ancestor stays, because nodes reached through dependants can come first.
	 */
	public static HashSet<ExpandedNode> getRootsOfPhysicalDependenciesOnSubtree(ExpandedNode node) throws ConfigException {
		HashSet<ExpandedNode> physicalDependencies = new HashSet<ExpandedNode>();
		collectPhysicalDependenciesOnSubtree(node, physicalDependencies, false);
		return physicalDependencies;
	}
	
	/**
	 * this method returns <b>All Physical dependencies on subtree</b> 
	 * this method is needed for unsyncdescendent testing
	 * @param node
	 * @return and array of nodes
	 * @throws ConfigException
	 */
	public static HashSet<ExpandedNode> getAllPhysicalDependenciesOnSubtree(ExpandedNode node) throws ConfigException {
		HashSet <ExpandedNode> physicalDependencies = new HashSet<ExpandedNode>();
		collectPhysicalDependenciesOnSubtree(node, physicalDependencies,true);
		return physicalDependencies;
	}
	
	/**
	 * Checks the node itself, then each ancestor up to the top of the tree.
	 */
	private static boolean hashContainsParent(CNode node, HashSet<ExpandedNode> physicalDependencies) throws ConfigException{
        CNode nodetoBeChecked = node;
        while(nodetoBeChecked != null){
            if (physicalDependencies.contains(nodetoBeChecked)){
                return true;
            }
            nodetoBeChecked = nodetoBeChecked.getParent();
        }
        return false;
    }
	
	/**
	 * this method puts into the hashset all EN that are dependent Physical and SubTrees  
	 * @param node
	 * @param physicalDependencies
	 * @param offsetSubTrees whether to gather all nodes, including those under an already gathered node
	 * @throws com.mellano.config.core.exception.ConfigException
	 */
	private static void collectPhysicalDependenciesOnSubtree(ExpandedNode node, HashSet<ExpandedNode> physicalDependencies,boolean offsetSubTrees) throws ConfigException {
		
		// Only physical nodes are added, but non-physical nodes are still walked through.
		if(node.isPhysical()){
			// unless all nodes are gathered, a node is skipped when it or one of its ancestors is already in the hash
			if (offsetSubTrees) {
				if (!physicalDependencies.contains(node)) {
					physicalDependencies.add(node);
				}
			} else if (! hashContainsParent(node, physicalDependencies)){
				physicalDependencies.add(node);
			}
		}
		// Dependants are visited before raw children, and this order decides which node counts as
		// a root.
		List<ExpandedNodeImpl> dependencies = node.getDependentNodes();
		
		for (ExpandedNodeImpl expand : dependencies) {
			collectPhysicalDependenciesOnSubtree(expand, physicalDependencies,offsetSubTrees);
		}
		
		List<ExpandedNodeImpl> children = ((ExpandedNodeImpl)node).getAllChildrenRaw();
		for (ExpandedNodeImpl expand : children) {
			collectPhysicalDependenciesOnSubtree(expand, physicalDependencies,offsetSubTrees);
		}
	}

    public static NodeImpl getInheritanceMDNode(MutableNode node) throws ConfigException {
	    if (node == null) {
	        return null;
	    }
        // Checked in the order md:inherit, md:instance, md:customize. The first one present wins.
        NodeImpl tChild =(NodeImpl)node.getChildNode("md:inherit");
        if (tChild == null) { tChild = (NodeImpl)node.getChildNode("md:instance");}
        if (tChild == null) { tChild = (NodeImpl)node.getChildNode("md:customize");}
        return tChild;
    }

	 /**
     * Returns the last node reflected by the given node whose absolute path ends with the node's path,
     * the node itself when it reflects nothing, or null when no such node exists.
     * @param node
     * @return
     * @throws com.mellano.config.core.exception.ConfigException
     * 
     */
    public static ExpandedNode findNodeWithSamePathOnPrevLayer(ExpandedNode node) throws ConfigException {
        String absolutePath;
        List<ExpandedNode> reflectedNode;
        // Null means the node reflects nothing, so the node itself is returned. An empty list
        // gives null.
        reflectedNode = node.getReflectedNode();
        if (reflectedNode == null) {
                 return node;
        }
        //Start from small layers to bigger
        for (int i = reflectedNode.size() - 1; i >= 0; i--) {
            ExpandedNode candidate = reflectedNode.get(i);
            absolutePath = candidate.getAbsolutePath();
            // This is a plain string suffix test: for example, "/root/a/b" matches the path "a/b".
            if (absolutePath.endsWith(node.getPath())){
                return candidate;
            }
        }
        return null;
    }
	 /**
     * copies the virtual array attributes of copyForm onto copyTo and returns copyTo
     * @param copyForm
     * @param copyTo
     * @throws com.mellano.config.core.exception.ConfigException 
     */
	public static ExpandedNodeImpl copyVirtualArrayAttributes(ExpandedNodeImpl copyForm, ExpandedNodeImpl copyTo) throws ConfigException {
        // These flags are only ever set on copyTo, never cleared.
        if (copyForm.isRemovedArrayElement()) {
            copyTo.markElementAsRemovedRaw();
        }
        if (copyForm.isArrayTemplate()){ 
            copyTo.setAsArrayRaw(); // we copy virtual flag
        }
        if ((copyForm.isArrayElement() || copyForm.isArrayTemplate())){
            String overrideID = copyForm.getOverrideID();
            // Falls back to the source's own ID, so the copy keeps the element's identity.
            if (overrideID == null) {
                overrideID = copyForm.getID();
            }
            copyTo.setOverrideID(overrideID);
        }
        // The include is opened before the inheritance attribute and the path on the current layer
        // are read.
        copyForm.openInclude();
        if (copyForm.hasClosestInheritanceAttribute() && copyForm.getPathOnCurrentLayer().equals(copyTo.getPathOnCurrentLayer())){
            // for arrays with dynamic parents the inheritance attribute may not be recalculated yet,
            // so it is copied from the previous layer
            copyTo.setClosestInheritanceAttribute(copyForm.getClosestInheritanceAttribute());
        }
        return copyTo;
    }

}
