/*
 * Merges the subtree found at an include path in every origin layer of a source tree into a target
 * tree and rewrites the path strings it carries so they still resolve from the new place. execute
 * runs three steps in a fixed order: flattenTree attaches or merges the layer subtrees,
 * copySegments carries over the segment references that concern the include, and modifyTreePaths
 * walks the merged nodes to switch their tree context and rewrite paths. The path rewriting reads
 * getPath on the attached nodes, so it only works after the merge has put them under the target
 * location. All steps share the normalized include path, the target location and both tree
 * contexts set in the constructor.
 */
package com.mellano.config.core.importer;

import com.mellano.config.CNode;
import com.mellano.config.core.exception.ConfigException;
import com.mellano.config.core.model.ExpandedNodeImpl;
import com.mellano.config.core.model.NodeImpl;
import com.mellano.config.core.model.TreeContext;
import com.mellano.config.core.model.metadata.ChildTemplateMetadata;
import com.mellano.config.core.model.metadata.ReferenceMetaData;
import com.mellano.config.core.model.metadata.StringMetaData;
import com.mellano.config.core.segment.SegmentList;
import com.mellano.config.core.util.ConfigConstants;
import com.mellano.config.core.util.ConfigUtil;
import com.mellano.config.core.util.logging.ConfigLogManager;
import com.mellano.config.core.util.logging.IConfigLogger;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Each instance holds the state for one include; the fields are set once in the constructor and
 * read by every step of execute.
 */
public class IncludePreparator {

	/**
	 * Cast to ExpandedNodeImpl when its origin layers are read, so it must be of that type.
	 */
	private NodeImpl sourceTreeRoot;
	private NodeImpl targetLocation;
	private IConfigLogger logger = ConfigLogManager.getInstance().getLogger(getClass().getName());
	/**
	 * Always starts with "/" after construction; used both as a lookup path in each layer and as
	 * the prefix of rebuilt source paths.
	 */
	private String sourceIncludePath;
	private TreeContext treeContext;
	private TreeContext sourceTreeContext;
	/**
	 * May be null or empty, in which case no prefix replacement is done when paths are rewritten.
	 */
	private Map<String, String> pathMapping;
	
	public IncludePreparator(NodeImpl sourceTreeRoot, String sourceIncludePath,NodeImpl targetLocation,Map<String, String> pathMapping) {
		this.sourceTreeRoot=sourceTreeRoot;
		this.targetLocation=targetLocation;
		// Normalizes "a/b" to "/a/b" so later prefix checks and path concatenation see one form.
		if(!sourceIncludePath.startsWith("/")) {
			sourceIncludePath="/"+sourceIncludePath;
		}
		this.sourceIncludePath=sourceIncludePath;
		this.treeContext=targetLocation.getTreeContext();
		this.sourceTreeContext=sourceTreeRoot.getTreeContext();
		this.pathMapping = pathMapping;
	}
	
	/**
	 * flattenTree must come first because modifyTreePaths derives each node's source path from its
	 * position under targetLocation.
	 */
	public void execute() throws ConfigException {
		flattenTree(); 
		copySegments();
		modifyTreePaths(targetLocation);
	}
	
	private void flattenTree() throws ConfigException {
		
		@SuppressWarnings("unchecked")
 		List<NodeImpl> roots=getSourcesFromAllLAyers();
		for(int i=0;i<roots.size();i++) {
			@SuppressWarnings("unchecked")
			NodeImpl root=roots.get(i);
			// Each layer subtree is merged under the target's parent, so the node matched there by
			// name is the target location itself or its sibling.
			attachSubTree(root,(NodeImpl)targetLocation.getParent());
		}
		
		// Done after all layers are merged so a md:customize node brought in by any layer is
		// dropped.
		removeMDCustomize();
	
	}
	
	/**
	 * Recursively merges one source node into target: a new node is attached whole, while a
	 * matching node takes over the source's members and value and then merges each source child
	 * into it.
	 */
	@SuppressWarnings("unchecked")
	private void attachSubTree(NodeImpl from,NodeImpl target) throws ConfigException {

		// Include markers are not copied; the merged content already stands in for them.
		if(from.getName().equals("md:include")) {
			return;
		}
			
		NodeImpl match=findMatchingNode(from,target);
		String value=from.getValueRaw();
		if(match==null) {
			NodeImpl newChild=attachChildNode(from,target);
			if(newChild!=null&&!ConfigUtil.isEmptyString(value))
				newChild.setValueRaw(value);
		} else {
			// The source's include is opened before its members are copied, so the match gets the
			// expanded content.
			openIncludedNode(from);
			match.copyNodeMembers(from);
			// A null value leaves the match's value as is, while an empty string clears it through
			// setEmptyValue.
			if(value!=null) setValueRaw(match, value);
			
			List<NodeImpl> children=from.getAllChildrenRaw();
			for(int i=0;i<children.size();i++) {
				NodeImpl child=children.get(i);
				attachSubTree(child,match);
			}
		}
			
		
		
	}

	/**
	 * Strips every include marker from the subtree before it is attached, so the target holds no
	 * unopened includes.
	 */
	private NodeImpl attachChildNode(NodeImpl from, NodeImpl target) throws ConfigException {
		removeOpenedInclude(from);
		return (NodeImpl)target.addChildNode(from);
	}

	@SuppressWarnings("unchecked")
	private void removeOpenedInclude(NodeImpl from) throws ConfigException {
		openIncludedNode(from);
		// In no-metadata mode the include is stored as metadata on the node; otherwise it is a
		// child node named md:include.
		if (from.getConfigManager().isNoMetadataMode()) { 
			if(from.hasMetadataRaw(ConfigConstants.MetaDataTypes.INCLUDE)) {
				from.removeMetadata(ConfigConstants.MetaDataTypes.INCLUDE);
			}
		}
		else {
			NodeImpl child=(NodeImpl)from.getChildNodeRawNoFilter("md:include");
			if(child!=null) child.removeRaw();
		}
		// The cached path is cleared because the node is about to live at a new location.
		from.clearPathCache();
		Iterator<NodeImpl> iter=from.getAllChildrenRaw().iterator();
		while(iter.hasNext()) {
			removeOpenedInclude(iter.next());
		}
		
	}
	
	@SuppressWarnings("unchecked")
	private void openIncludedNode(NodeImpl node) throws ConfigException {
 		if (node.getConfigManager().isNoMetadataMode()) { 
			if(node.hasMetadataRaw(ConfigConstants.MetaDataTypes.INCLUDE)) {
				node.openInclude();
			}
		
 		}
 		else {
			NodeImpl child=(NodeImpl)node.getChildNodeRawNoFilter("md:include");
			if(child!=null) node.openInclude();
 		} 
	}


	/**
	 * Picks the node under target that from should merge into; when several nodes share the name
	 * and an array template exists, the one with a matching ID is chosen, else the first by that
	 * name.
	 */
	@SuppressWarnings("unchecked")
	private NodeImpl findMatchingNode(NodeImpl from, NodeImpl target) throws ConfigException {
		String name=from.getName();
		
		// A layer root is renamed to the target location's name so that it merges into the target
		// node.
		if(isRootOfALayer(from)) {
			name=targetLocation.getName();
		}
		List<NodeImpl> childrenWithSameName = target.getChildrenRawNoFilter(name);
		
		if(childrenWithSameName.isEmpty())
			return null;

		// Without an array template, same-named nodes are not told apart and the first one wins.
		if(from.getParentPastEffRoot().getArrayTemplateRaw(name)==null) {
			return childrenWithSameName.get(0);
		}else {
			return(NodeImpl)findMatchingArrayElement(childrenWithSameName,from);
		}
	
	}

	/**
	 * When the absolute root equals the root, no separate layer roots exist, so the answer is
	 * false.
	 */
	private boolean isRootOfALayer(NodeImpl from) {
		if(from.getConfigManager().getAbsoluteRoot()==from.getConfigManager().getRoot()) {
			return false;
		}
		return from.getConfigManager().getLayersRoots().contains(from);
		
	}

	/**
	 * Collects the node at the include path from each origin layer, skipping layers where the path
	 * is absent.
	 */
	@SuppressWarnings("unchecked")
	private List<NodeImpl> getSourcesFromAllLAyers() throws ConfigException {
		List<NodeImpl> roots=new ArrayList<>();
		List<NodeImpl> desiredLayerRoots = ((ExpandedNodeImpl)sourceTreeRoot).getOrigins();
		String relativePath=sourceIncludePath;
		if(relativePath.startsWith("/")) {
			relativePath=relativePath.substring(1);
		}
		// Walks the origins from last to first, so earlier origins are merged later and their
		// non-null values overwrite those merged before.
		for(int i=desiredLayerRoots.size();i>0;i--) {
			NodeImpl root = desiredLayerRoots.get(i - 1);
			root = (NodeImpl)root.getRawNodeByPath(relativePath);
			if(root!=null) {
				roots.add(root);
			}
		}
		return roots;
	}
	
	/**
	 * Depth-first walk over the merged tree that stops below any node for which modifyNodePaths
	 * returns false.
	 */
	private void modifyTreePaths(NodeImpl source) throws ConfigException {
	
		boolean continueRecursion=modifyNodePaths(source);
		if(continueRecursion==false) return;
		Iterator<NodeImpl> childs=null;
		@SuppressWarnings("unchecked")
		List<NodeImpl> children=source.getAllChildrenRaw();
		childs=children.iterator();
		NodeImpl child=null;
		while(childs.hasNext()) {
			child=childs.next();
			modifyTreePaths(child);
		}
	}
	
	/**
	 * The override ID is preferred; the plain ID is used only when no override exists.
	 */
	private CNode findMatchingArrayElement(List<NodeImpl> nodesWithTheSameName,NodeImpl node) throws ConfigException {
		String idToSearch=node.getOverrideID();
		if(idToSearch==null) idToSearch=node.getID();
		return findMatchingNodeByID(nodesWithTheSameName,idToSearch);		
	}
	
	/**
	 * Returns null when no candidate has a matching override ID or ID; a candidate matches on
	 * either.
	 */
	private NodeImpl findMatchingNodeByID(
			List<NodeImpl> nodesWithTheSameName, String idToSearch) {
		for(int i=0;i<nodesWithTheSameName.size();i++) {
			NodeImpl candidate=nodesWithTheSameName.get(i);
			if(idToSearch.equals(candidate.getOverrideID())) 
				return candidate;
			if(idToSearch.equals(candidate.getID())) 
				return candidate;
		}
		return null;
	}

	// boolean returned= false if recursion should stop.
	private boolean modifyNodePaths(NodeImpl source) throws ConfigException {
		// The tree context is set before the md:inherit, md:instance and md:include check, so
		// those nodes also move to the target context, though their children are not visited.
		if(source==null) return false;
		
		source.setTreeContext(treeContext);
		
		if(source.getName().equals("md:inherit") 
				|| source.getName().equals("md:instance")
				|| source.getName().equals("md:include") ) {
			return false;
		}
		
		// These children are only read in the metadata-node branch below.
		NodeImpl sourceMdInherit = (NodeImpl)source.getChildNodeRawNoFilter("md:inherit");
		NodeImpl sourceMdInstance = (NodeImpl)source.getChildNodeRawNoFilter("md:instance");

		if (source.getConfigManager().isNoMetadataMode())
		{
			StringMetaData inhrtMD = (StringMetaData) source.getMetadataRaw(ConfigConstants.MetaDataTypes.INHERIT);
			StringMetaData instMD = (StringMetaData) source.getMetadataRaw(ConfigConstants.MetaDataTypes.INSTANCE);
			StringMetaData exprMD = (StringMetaData) source.getMetadataRaw(ConfigConstants.MetaDataTypes.EXPRESSION);
			ChildTemplateMetadata childTemplateMD = (ChildTemplateMetadata)source.getMetadataRaw(ConfigConstants.MetaDataTypes.CHILDTEMPLATE);
			ReferenceMetaData refMD = (ReferenceMetaData)source.getMetadataRaw(ConfigConstants.MetaDataTypes.REFERENCE);
			
			if (exprMD != null) {
				// Maps the node back to where it sat in the source: with include "/a/b", target
				// "/x/y" and node "/x/y/c", this gives "/a/b/c".
				String sourceNodePath = sourceIncludePath + source.getPath().substring(targetLocation.getPath().length());
				setValueRaw(source, adjustPathsForInclude(exprMD.getValue(), sourceNodePath, sourceIncludePath, targetLocation.getPathOnCurrentLayer()));
			}

			if (childTemplateMD != null) {
				String sourceNodePath = sourceIncludePath + source.getPath().substring(targetLocation.getPath().length());
				String selectFromPath = adjustPathsForInclude(childTemplateMD.getSelectFromString(), sourceNodePath, sourceIncludePath, targetLocation.getPathOnCurrentLayer());
				String excludePath = adjustPathsForInclude(childTemplateMD.getExcludeString(), sourceNodePath, sourceIncludePath, targetLocation.getPathOnCurrentLayer());
				childTemplateMD.setSelectFromString(selectFromPath);
				childTemplateMD.setExcludeString(excludePath);				
			}
			
			if (refMD != null) {
				String sourceNodePath = sourceIncludePath + source.getPath().substring(targetLocation.getPath().length());
				String selectFromPath = adjustPathsForInclude(refMD.getSelectFromString(), sourceNodePath, sourceIncludePath, targetLocation.getPathOnCurrentLayer());
				String excludePath = adjustPathsForInclude(refMD.getExcludeString(), sourceNodePath, sourceIncludePath, targetLocation.getPathOnCurrentLayer());
				refMD.setSelectFromString(selectFromPath);
				refMD.setExcludeString(excludePath);
				
				// In reference metadata the node's own value also holds a path, so it is rewritten
				// too.
				String importedRefParamValue = adjustPathsForInclude(source.getValueRaw(), sourceNodePath, sourceIncludePath, targetLocation.getPathOnCurrentLayer());
				source.setValueRaw(importedRefParamValue);

			}
			
			if(inhrtMD != null) {
				String sourceNodePath = sourceIncludePath + source.getPath().substring(targetLocation.getPath().length());
				String fromPath = adjustPathsForInclude(inhrtMD.getValue(), sourceNodePath, sourceIncludePath, targetLocation.getPathOnCurrentLayer());
				inhrtMD.setValue(fromPath);
			}

			if(instMD != null) {
				String sourceNodePath = sourceIncludePath + source.getPath().substring(targetLocation.getPath().length());
				String fromPath = adjustPathsForInclude(instMD.getValue(), sourceNodePath, sourceIncludePath, targetLocation.getPathOnCurrentLayer());
				instMD.setValue(fromPath);
			}
		}
		else 
		{
			// An md:expression under md:extend, md:selectfrom or md:exclude takes its source path
			// from the node that owns that wrapper, not from the wrapper.
			if (source.getName().equals("md:expression")) {
				NodeImpl parent = (NodeImpl)source.getParent();
				if (parent.getName().equals("md:extend") || 
						parent.getName().equals("md:selectfrom") ||
						parent.getName().equals("md:exclude")) {
					parent=(NodeImpl)parent.getParent();
				}
				String sourceNodePath = sourceIncludePath + parent.getPath().substring(targetLocation.getPath().length());			
				setValueRaw(source, adjustPathsForInclude(source.getValueRaw(), sourceNodePath, sourceIncludePath, targetLocation.getPathOnCurrentLayer()));
			} else if (source.getName().equals("md:extend") || 
					source.getName().equals("md:selectfrom") ||
					source.getName().equals("md:exclude")) { 
				NodeImpl sourceParent = (NodeImpl)source.getParent();
				// For a reference, the grandparent holds the referenced path as its value and is
				// rewritten here; sourceParent then points to it for the selectfrom and exclude
				// step.
				if (sourceParent.getName().equals("md:reference"))
				{
					NodeImpl importedRefParam = (NodeImpl)sourceParent.getParent();
					String importedRefParamValue = importedRefParam.getValueRaw();
					sourceParent = (NodeImpl)sourceParent.getParent();
					String sourceNodePath = sourceIncludePath + importedRefParam.getPath().substring(targetLocation.getPath().length());
					importedRefParamValue = adjustPathsForInclude(importedRefParam.getValueRaw(), sourceNodePath, sourceIncludePath, targetLocation.getPathOnCurrentLayer());
					sourceParent.setValueRaw(importedRefParamValue);				
				}
				// Only md:selectfrom and md:exclude values are rewritten; an md:extend value is
				// written back as it is.
				String fromPath = source.getValueRaw();
				if(fromPath == null) {
					return true;
				}
			
				if (source.getName().equals("md:selectfrom") || 
						source.getName().equals("md:exclude")) {
					String sourceNodePath = sourceIncludePath + sourceParent.getPath().substring(targetLocation.getPath().length());
					fromPath = adjustPathsForInclude(source.getValueRaw(), sourceNodePath, sourceIncludePath, targetLocation.getPathOnCurrentLayer());
				}
				source.setValueRaw(fromPath);
			
			} else {
				// md:inherit is handled before md:instance, so a node with both only has its
				// inherit path rewritten.
				if(sourceMdInherit != null) {
					String sourceNodePath = sourceIncludePath + source.getPath().substring(targetLocation.getPath().length());
					String fromPath = adjustPathsForInclude(sourceMdInherit.getValueRaw(), sourceNodePath, sourceIncludePath, targetLocation.getPathOnCurrentLayer());
					sourceMdInherit.setValueRaw(fromPath);
				} else if(sourceMdInstance != null) {
					String sourceNodePath = sourceIncludePath + source.getPath().substring(targetLocation.getPath().length());
					String fromPath = adjustPathsForInclude(sourceMdInstance.getValueRaw(), sourceNodePath, sourceIncludePath, targetLocation.getPathOnCurrentLayer());
					sourceMdInstance.setValueRaw(fromPath);
				}	
			}
		}
		return true;
	}
	
	
	/**
	 * Copies the source's segment references whose path lies on the include path, either as an
	 * ancestor or a descendant, plus top-level ones, then adds the whole source list's external
	 * references.
	 */
	private void copySegments() throws ConfigException {
		
		SegmentList oldSegmentList = sourceTreeContext.getSegmentListRaw();
		SegmentList mySegmentList = treeContext.getSegmentListRaw();
		for (String path : oldSegmentList.keySet()) {
			
			// The root segment "/" is skipped.
			if(path.equals("/")) {
				continue;
			}

			// The first path part is the layer name: "/base" has no second slash and counts as a
			// layer root, while "/base/a/b" is compared as "/a/b".
			int indexAfterLayerName=path.indexOf("/", 1);
			if(indexAfterLayerName==-1) { //root 
				mySegmentList.addExternalReference(oldSegmentList.getIncludeValue(path), oldSegmentList.getResource(path));

			} else {
				
			
				String pathNoLayer = path.substring(indexAfterLayerName);
				// With include "/a", both "/a/b" and "/" pass, while "/c" is skipped.
				if (!(sourceIncludePath.startsWith(pathNoLayer) || pathNoLayer.startsWith(sourceIncludePath))) {
					continue;
				}
				mySegmentList.addExternalReference(oldSegmentList.getIncludeValue(path), oldSegmentList.getResource(path));
				
			}
			
		}

		mySegmentList.addExternalReferences(oldSegmentList);
		
	}
	
	/**
	 * Rewrites each "|"-separated path in expressionsStr; absolute paths, and relative paths that
	 * resolve inside sourceRootPath, are kept unchanged because they still fit once the subtree
	 * has moved.
	 */
	private String adjustPathsForInclude(String expressionsStr, String sourcePath, String sourceRootPath, String rootTargetLocation) throws ConfigException {
		// Null and empty input are returned as they are.
		if (expressionsStr == null || expressionsStr.equals("")) {
			return expressionsStr;
		}
		String returnValue = "";
		List<String> xPathList = ConfigUtil.xPathSeparator(expressionsStr);
		for(String path:xPathList) {
			if(!returnValue.equals("")) {
				returnValue = returnValue+"|";
			}
			if(ConfigUtil.isRelative(path)) {
					String fixedPath = path;
					String absPath = ConfigUtil.relativeToAbsoluteConfig(sourcePath, fixedPath);
					fixedPath = ConfigUtil.getPathNoCarrets(absPath);
					// Only a relative path that escapes the included subtree has to be re-aimed
					// from the node's new position.
					if(!fixedPath.startsWith(sourceRootPath)) {
						// make relative again to the targetLocation
						String shortSourcePath=sourcePath.substring(sourceRootPath.length());
						
						// Only the first key returned by the map's iterator is tried, and
						// replaceFirst reads that key as a regular expression.
						if (pathMapping != null && !pathMapping.isEmpty()) {
							Iterator<String> keyIterator = pathMapping.keySet().iterator();
							String key = keyIterator.next();
							if (absPath.startsWith(key)) {
								absPath = absPath.replaceFirst(key, pathMapping.get(key));
							}
						}

						// The node's new location is the target root plus its offset inside the
						// source: sourcePath "/a/b/c" with root "/a/b" and target "/x/y" gives
						// "/x/y/c".
						String targetLocation=rootTargetLocation+shortSourcePath;
						path=ConfigUtil.absoluteToRelativeConfig(targetLocation, absPath);

					}
	
			}
			returnValue = returnValue+path;
		}
		return returnValue;

	}
	
	/**
	 * An empty string is stored through setEmptyValue rather than as a raw value.
	 */
	private static void setValueRaw(NodeImpl node, String value) {

		if (ConfigUtil.isEmptyString(value)) {
			node.setEmptyValue();
		} else {
			node.setValueRaw(value);
		}
	}
	
	/**
	 * Removes the md:customize child that the merge may have put on the target location.
	 */
	private void removeMDCustomize() {
		NodeImpl custMD=(NodeImpl)targetLocation.getChildNodeRawNoFilter("md:customize");
		if(custMD!=null) custMD.removeRaw();
	}

}
