/*
 * Resolves merge layers in the configuration model. It gathers a layer's physical nodes keyed by
 * path and accepts the core version of a merge-layer node or recreates its deletion. It also
 * detects inherited remove diffs, finds a node's prime origin, matches children by ID or by prime
 * ID, and maps a quick fix ID to a DiffActionsProcessor action. recreateDeletion passes the map
 * from createSetOfPhysicalNodes to recreateSubtreeInDifferentLayer and then unresolves inheritance
 * on each node it returns. findChildWithMatchingSourceID is built on getMergePrimeNode and
 * isOnMergeLayer.
 */
package com.mellano.config.core.diff;

import com.mellano.config.CNode;
import com.mellano.config.core.exception.ConfigException;
import com.mellano.config.core.model.ExpandedNode;
import com.mellano.config.core.model.ExpandedNodeImpl;
import com.mellano.config.core.model.MutableNode;
import com.mellano.config.core.model.MutableNodeImpl;
import com.mellano.config.core.model.NodeImpl;
import com.mellano.config.core.model.inheritance.InheritanceUtils;
import com.mellano.config.core.quickfix.QuickFix;
import com.mellano.config.core.quickfix.QuickFixAction;
import com.mellano.config.core.validator.FixableErrorList;
import com.mellano.config.core.validator.Validator;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

public class MergeUtils {
	
	
	// Collects the physical nodes of the root's layer (children and dependants), keyed by their unique path on that layer
	public static HashMap<String, ExpandedNodeImpl> createSetOfPhysicalNodes(ExpandedNodeImpl root) throws ConfigException {
		HashMap<String, ExpandedNodeImpl> paths = new HashMap<String, ExpandedNodeImpl>();
		
		// A root without a dependence map gets an empty map and no walk at all.
		if (root.getDependenceMap() == null){
			return paths;
		}
		// The root's own layer becomes the walk's fixed layer, so every node reached on another
		// layer is cut off.
		return createSetOfPhysicalNodes(root, paths, root.getLayerRepresentation());		
	}
	
	/**
	 * Walks only nodes on the starting layer. A visited set is kept alongside the map, so a node
	 * reached again through a dependant is not walked twice.
	 */
	private static HashMap<String, ExpandedNodeImpl> createSetOfPhysicalNodes(ExpandedNodeImpl root, HashMap<String, ExpandedNodeImpl> paths, int layer) throws ConfigException {
		return createSetOfPhysicalNodes(root, paths, layer, new HashSet<ExpandedNodeImpl>());
	}

	private static HashMap<String, ExpandedNodeImpl> createSetOfPhysicalNodes(ExpandedNodeImpl root, HashMap<String, ExpandedNodeImpl> paths, int layer, HashSet<ExpandedNodeImpl> visited) throws ConfigException {
		// This test comes before visited.add, so an off-layer node is never marked visited, and
		// its children and dependants are not explored from here.
		if (root.getLayerRepresentation() != layer){
			return paths;
		}
		// HashSet.add returns false for a node already seen, which ends repeated visits and cycles
		// through dependants.
		if (!visited.add(root)){
			return paths;
		}
		// Only physical nodes enter the map, but non-physical nodes are still descended into
		// below. A second node with the same key replaces the first.
		if (root.isPhysical() == true) {
			// md:inherit, md:instance and md:customize are all keyed as the parent's path plus
			// "/md:inheritance_all", e.g. parent "/a/b" gives "/a/b/md:inheritance_all". Any of
			// the three under one parent therefore share one key, and the last one walked wins.
			if (isInheritenceMetadata(root) == true){
				paths.put(((NodeImpl)root.getParent()).getUniquePathOnCurrentLayer() + "/" + "md:inheritance_all", root);
			} else {
				paths.put(root.getUniquePathOnCurrentLayer(), root);
			}
		}
		Iterator iter = root.getAllChildren().iterator();
		while (iter.hasNext()) {
			createSetOfPhysicalNodes((ExpandedNodeImpl)iter.next(), paths, layer, visited);
		}
		// Runs after the children are walked and before getDependentNodes is read, so the
		// dependants walked below are the list as it stands once InheritanceUtils has processed
		// this root.
		InheritanceUtils.resolveParentDependantsChildren(root);

		List<ExpandedNodeImpl> dependants = root.getDependentNodes();
		if (dependants == null){
			return paths;
		}
		for (ExpandedNodeImpl dependant : dependants){
			createSetOfPhysicalNodes(dependant, paths, layer, visited);
		}
		return paths;
	}

	private static boolean isInheritenceMetadata(ExpandedNodeImpl root) {
		// The three names are matched exactly and case-sensitively; any other name is ordinary
		// content.
		if (root.getName().equals("md:inherit")){
			return true;
		}
		if (root.getName().equals("md:instance")){
			return true;
		}
		if (root.getName().equals("md:customize")){
			return true;
		}
		return false;
	}
	
	
	/**
	 * Accepts the core version of a node on a merge layer: marks the node and its
	 * parent as dirty and removes the node's prime node.
	 * @param nodeInMerge - node object on a merge layer
	 * @throws ConfigException 
	 */
	public static void acceptCore(MutableNode nodeInMerge) throws ConfigException{
		// Acts only when the path starts with "/merge/" or the node itself is named "merge". A
		// node at "/core/x" returns with nothing changed.
		if (!((nodeInMerge.getAbsolutePath().startsWith("/merge/")) || nodeInMerge.getName().equals("merge"))){
			return;
		}
		//only if node belong to a merge layer
		ExpandedNodeImpl parent = (ExpandedNodeImpl)nodeInMerge.getParentPastEffRoot();
		// The node and its parent past the effective root are both marked dirty before the prime
		// node is removed. A null parent is simply skipped.
		nodeInMerge.getConfigManager().getSegmentListRaw().setDirty((NodeImpl)nodeInMerge);
		if (parent != null){
			nodeInMerge.getConfigManager().getSegmentListRaw().setDirty(parent);
		}
		((ExpandedNodeImpl)nodeInMerge).removePrimeNode(false);
	}


	/**
	 * Recreates a deletion for a node on a merge layer: marks the node and its
	 * parent as dirty, recreates the node's physical subtree in its layer and
	 * unresolves the inheritance of the affected nodes.
	 * @param nodeInMerge - node object on a merge layer
	 * @throws ConfigException 
	 */
	public static void recreateDeletion(MutableNode nodeInMerge) throws ConfigException{
		if (!((nodeInMerge.getAbsolutePath().startsWith("/merge/")) || nodeInMerge.getName().equals("merge"))){
			return;
		}
		//only if node belong to a merge layer
		ExpandedNodeImpl parent = (ExpandedNodeImpl)nodeInMerge.getParentPastEffRoot();
		nodeInMerge.getConfigManager().getSegmentListRaw().setDirty((ExpandedNodeImpl)nodeInMerge);
		if (parent != null){
			nodeInMerge.getConfigManager().getSegmentListRaw().setDirty(parent);
		}
		// The map holds the physical nodes of the node's own layer, keyed by unique path.
		// recreateSubtreeInDifferentLayer receives it with a fresh empty set and returns the nodes
		// whose inheritance must then be unresolved.
		HashMap<String, ExpandedNodeImpl> nodesPhysicalInMerge = MergeUtils.createSetOfPhysicalNodes((ExpandedNodeImpl)nodeInMerge);
		HashSet<ExpandedNodeImpl> nodesToUnresolve = ((ExpandedNodeImpl)nodeInMerge).recreateSubtreeInDifferentLayer(nodesPhysicalInMerge, new HashSet<ExpandedNodeImpl>(), nodeInMerge.getLayerRepresentation());
		for(ExpandedNodeImpl node : nodesToUnresolve){
			node.unresolveInheritance();
		}
	}


	/**
	 * Processes the node before its descendants, at any depth. For each one it clears origins and
	 * dependencies, then removes it as an origin from the dependence map.
	 */
	public static void removeSubTreeFromDependenceMap(ExpandedNodeImpl node) throws ConfigException {
		node.clearOriginsAndDependencies();
		node.getDependenceMap().removeOrigin(node);
		
		Iterator iter = node.getAllChildren().iterator();
		while(iter.hasNext()){
			removeSubTreeFromDependenceMap((ExpandedNodeImpl)iter.next());
		}
	}


	/**
	 * True when the node, any ancestor, or any reflected node other than the node itself has an
	 * md:diff child whose raw value is "remove". Each ancestor and origin is checked with this
	 * same recursive test.
	 */
	public static boolean isOriginsHasRemoveDiff(ExpandedNode node) throws ConfigException {
		MutableNode originDiff = (MutableNode) node.getChildNode("md:diff");
		if ((originDiff != null) && ("remove".equals(originDiff.getValueRaw()))){
			return true;
		}
		ExpandedNode parent = (ExpandedNode)node.getParent();
		while(parent != null){
			if (isOriginsHasRemoveDiff(parent)){
				return true;
			}
			parent = (ExpandedNode)parent.getParent();
		}
		List<ExpandedNode> origins = node.getReflectedNode();
		if (origins != null){
			for (ExpandedNode origin : origins){
				// Skipping the node itself keeps it from recursing straight back into the same
				// check.
				if (origin == node){
					continue;
				}
				if (isOriginsHasRemoveDiff(origin)){
					return true;
				}
			}		
		} 
		return false;
	}
	
	
	
	/**
	 * Scans origins from last to first and returns the first whose name equals the node's; with
	 * currentLayerOnly, origins on other layers are skipped. For array templates and elements the
	 * origin's ID must equal the node's override ID. When there is no override ID the node itself
	 * is returned. Example: origins [A on layer 1, B on layer 2], both named like a non-array node
	 * on layer 1: false gives B, true gives A. No match gives null.
	 */
	public static MutableNode getMergePrimeNode(MutableNodeImpl node, boolean currentLayerOnly) throws ConfigException {
		MutableNode primeNode = null;
		List m_origins = node.getOrigins();
		for (int i = m_origins.size() - 1; i >= 0; i--) {
			primeNode = (MutableNode) m_origins.get(i);
			if (currentLayerOnly && (primeNode.getLayerRepresentation() != node.getLayerRepresentation())){
				continue;
			}
			if (node.getName().equals(primeNode.getName())){
				if (node.isArrayTemplate() || node.isArrayElement()){
					if (node.getOverrideID() == null){
						return node;
					}
					if (((ExpandedNodeImpl)primeNode).getID().equals(node.getOverrideID())){
						return primeNode;
					} else {
						continue;
					}
				} else {
					return primeNode;
				}
			}
		}
		return null;
	}
	


	public static void applyMergeQuickFix(QuickFix quickFix, int fixID, MutableNode node) throws ConfigException {
		// An ID with no action returns without changes; the switch then uses the action's own ID.
		QuickFixAction quickFixNode = quickFix.getQuickFixByID(fixID);
		if (quickFixNode == null){
			return;
		}
		
		int selectedFix = quickFixNode.getId();
		String nodePath = node.getPath();
		nodePath = nodePath.substring(0, nodePath.lastIndexOf("/"));
		if (nodePath.equals("")){
			nodePath = "/";
		}

		// This md:diff child is what cases 1 and 6 act on.
		MutableNode diffNode = (MutableNode) node.getChildNode("md:diff");
		switch (selectedFix) {
		case 0:{
			DiffActionsProcessor.resetToCoreAction(node);
			break;
		}
		case 1:{
			// A diff of "remove" is accepted as a removal; any other diff value is accepted as a
			// change.
			if (diffNode.getString().equals("remove")){
				DiffActionsProcessor.acceptChangesWhenRemove(node);
			} else {
				DiffActionsProcessor.acceptChangeAction(diffNode);
			}
			break;
		}
		case 2:{
			// An md:customize node is reset entirely; any other node has only its value reset.
			if (node.getName().equals("md:customize")){
				DiffActionsProcessor.resetToCoreAction(node);
			} else {
				DiffActionsProcessor.resetToCoreValueAction(node);
			}
			break;
		}
		case 4:{
			DiffActionsProcessor.recreateCoreDeletionAction(node);
			break;
		}
		case 5:{
			if (node.isArrayElement()){
				DiffActionsProcessor.acceptElementChangeFromCoreAction(node);
			} else {
				DiffActionsProcessor.acceptChangeAction(node);
			}
			break;
		}
		case 6:{
			DiffActionsProcessor.acceptChangeAction(diffNode);
			break;
		}
		case 7:{
			DiffActionsProcessor.acceptRenameFromCoreAction(node);
			break;
		}
		case 8:{
			DiffActionsProcessor.resetToCoreAction(node);
			// Case 8 resets to core first, validates the node at 0, then runs quick fixes on
			// whatever errors that finds.
			Validator validator = new Validator();
			FixableErrorList errorList = validator.validate(node, 0);
			DiffActionsProcessor.runQuickFixOnErrors(node, errorList);
			break;
		}
		case 9:{
			DiffActionsProcessor.keepCoreElementAndRemoveCurrent(node);
			break;
		}
		case 10:{
			DiffActionsProcessor.removePhysicalRenamedAndRenameOld(node);
			break;
		}
		
		case 11:{
			DiffActionsProcessor.resetPrimeNodes(node);
			break;
		}
		case 12:{
			DiffActionsProcessor.acceptCore(node, false);
			break;
		}
		case 13:{
			DiffActionsProcessor.recreateDeletion(node);
			break;
		}
		case 14:{
			DiffActionsProcessor.acceptCore(node, true);
			break;
		}
		// Cases 16 and 25 take the action's own diff node rather than the md:diff child.
		case 16:
			DiffActionsProcessor.copyAddedNode(node, (MutableNode) quickFixNode.getDiffNode());
			break;
		case 17:
			DiffActionsProcessor.removeThisNode(node);
			break;
		case 21:
			DiffActionsProcessor.removeUnderParam(node);
			break;
		case 25:
			DiffActionsProcessor.removePrimeMD((MutableNode) quickFixNode.getDiffNode());
			break;
		// IDs with no case here, such as 3 or 15, do nothing.
		default:
			break;
		}
	}





	public static CNode findMatchingArrayChildWithSameName(ExpandedNodeImpl parentNode, ExpandedNode matchToNode) throws ConfigException {
		// The same-name children are fetched first; non-array nodes then return null without a
		// search.
		List myChildrenwithSameName = parentNode.getAllChildren(matchToNode.getName());
		if (!(matchToNode.isArrayElement() || matchToNode.isArrayTemplate())){
			return null;
		}
		// The override ID is used when present, otherwise the node's own ID.
		String idToSearch = ((ExpandedNodeImpl)matchToNode).getOverrideID();
		if (idToSearch == null){
			idToSearch = ((ExpandedNodeImpl)matchToNode).getID();
		}
		return parentNode.findMatchingNodeByID(myChildrenwithSameName, idToSearch);
	}
	
	public static CNode findMatchingNodeWithAnyName(ExpandedNodeImpl parentNode, ExpandedNode matchToNode) throws ConfigException {
		// Unlike the same-name search, this looks across all children and has no array check.
		List myChildrenwithSameName = parentNode.getAllChildren();
		String idToSearch = ((ExpandedNodeImpl)matchToNode).getOverrideID();
		if (idToSearch == null){
			idToSearch = ((ExpandedNodeImpl)matchToNode).getID();
		}
		return parentNode.findMatchingNodeByID(myChildrenwithSameName, idToSearch);
	}
	
	/**
	 * Finds the child of parentNode whose prime node has the same ID as matchToNode's prime. The
	 * child with matchToNode's name is tried before the full child list. Which prime of
	 * matchToNode is used depends on the layers involved.
	 */
	public static MutableNode findChildWithMatchingSourceID(MutableNodeImpl parentNode, MutableNodeImpl matchToNode) throws ConfigException {
		MutableNode primeOfMatchTo, prime;
		MutableNode absolutePrimeOfMatchTo = null, primeOfMatchToOnCurrent = null;
		boolean onTheSameLayer, isMatchToOnMergeLayer = isOnMergeLayer(matchToNode),  isParentOnMergeLayer = isOnMergeLayer(parentNode);
		if (isParentOnMergeLayer){
			onTheSameLayer = false;
			primeOfMatchTo = null;
			MutableNode childWithSameName = (MutableNode) parentNode.getChildNode(matchToNode.getName());
			if (childWithSameName != null){
				prime = (MutableNode) childWithSameName.getPrimeNode();
				// A child whose prime lies on its own layer is compared with matchToNode's
				// current-layer prime; otherwise the prime from any layer is used.
				onTheSameLayer =  (prime.getLayerRepresentation() == childWithSameName.getLayerRepresentation());
				if (onTheSameLayer){
					primeOfMatchToOnCurrent = getMergePrimeNode(matchToNode, true);
					primeOfMatchTo = primeOfMatchToOnCurrent;
				} else {
					absolutePrimeOfMatchTo = getMergePrimeNode(matchToNode, false);
					primeOfMatchTo = absolutePrimeOfMatchTo;
				}
				if ((prime.getID()).equals(primeOfMatchTo.getID())) {
					return childWithSameName;
				}				
			}
			List<MutableNode> children = parentNode.getChildren();
			for (MutableNode child : children){
				prime = (MutableNode) child.getPrimeNode();
				onTheSameLayer =  (prime.getLayerRepresentation() == child.getLayerRepresentation());
				// In this loop the current-layer prime is chosen only when matchToNode is also on
				// a merge layer. Both prime variants are looked up once and reused for later
				// children.
				if (isMatchToOnMergeLayer && onTheSameLayer){
					if (primeOfMatchToOnCurrent == null){
						primeOfMatchToOnCurrent = getMergePrimeNode(matchToNode, true);
					}
					primeOfMatchTo = primeOfMatchToOnCurrent;
				} else {
					if (absolutePrimeOfMatchTo == null){
						absolutePrimeOfMatchTo = getMergePrimeNode(matchToNode, false);
					}
					primeOfMatchTo = absolutePrimeOfMatchTo;
				}
				if ((prime.getID()).equals(primeOfMatchTo.getID())) {
					return child;
				}
			}
			return null;
		} else {
			// With a non-merge parent, matchToNode's prime is taken from any layer.
			primeOfMatchTo = getMergePrimeNode(matchToNode, false);
			onTheSameLayer = false;
			if (isMatchToOnMergeLayer){
				// Becomes true only for a merge-layer matchToNode whose prime is on its own layer;
				// the children's primes are then searched on their current layer only.
				onTheSameLayer =  (matchToNode.getLayerRepresentation() == primeOfMatchTo.getLayerRepresentation());
			}
			MutableNodeImpl childWithSameName = (MutableNodeImpl) parentNode.getChildNode(matchToNode.getName());
			if (childWithSameName != null){
				prime = null;
				prime = getMergePrimeNode(childWithSameName, onTheSameLayer);
				if ((prime.getID()).equals(primeOfMatchTo.getID())) {
					return childWithSameName;
				}
			}
			// The full scan includes the same-name child again and returns the first child whose
			// prime ID matches.
			List<MutableNodeImpl> children = parentNode.getChildren();
			for (MutableNodeImpl child : children){
				prime = null;
				prime = getMergePrimeNode(child, onTheSameLayer);
				if ((prime.getID()).equals(primeOfMatchTo.getID())) {
					return child;
				}
			}
			return null;
		}
	}

	private static boolean isOnMergeLayer(MutableNodeImpl matchToNode) throws ConfigException {
		// A layer counts as a merge layer when its root node is named "merge". A node outside any
		// layer (layer 0, which has no root node) is not on it.
		CNode layerRoot = matchToNode.getConfigManager().getLayerRootNodeByRepresentation(matchToNode.getLayerRepresentation());
		return layerRoot != null && layerRoot.getName().equals("merge");
	}

}
