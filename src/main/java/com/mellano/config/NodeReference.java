package com.mellano.config;

import com.mellano.config.core.exception.ConfigException;
import com.mellano.config.core.model.ExpandedNode;
import com.mellano.config.core.model.ExpandedNodeImpl;
import com.mellano.config.core.model.xpath.ConfigXPathEng;
import com.mellano.config.core.util.ConfigConstants;
import com.mellano.config.core.util.ConfigUtil;
import com.mellano.config.core.util.logging.ConfigLogManager;
import com.mellano.config.core.util.logging.IConfigLogger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

/**
 * This class wraps CNode as Reference, makes it easier to work with.
 *
 */
public class NodeReference {
	/**
	 * The node whose value holds the reference path and whose md:reference metadata configures it.
	 * It is not null-checked, and every instance method dereferences it.
	 */
	private CNode m_node;

	private static IConfigLogger logger = ConfigLogManager.getInstance().getLogger(NodeReference.class.getName());


	public NodeReference(CNode node) 
    {
    	m_node = node;
    }
    
	/**
	 * Get displayed string based on name attribute and evaluation
	 * of md:nameexpr if such exist.
	 * 
	 * @param ref effective reference node (null gives null)
	 * @return String
	 * @throws com.mellano.config.core.exception.ConfigException
	 */
    public String getDisplay(CNode ref) throws ConfigException {
        if (ref == null) return null;
		// With no md:nameexpr the referenced node's own name is shown. Otherwise the expression is
		// evaluated against the referencing node, with the target bound as the "selected"
		// parameter.
		String nameexpr = getChildStr("md:nameexpr");
		if (nameexpr == null) {
			return ref.getName();
		}
		HashMap params = new HashMap();
		params.put("selected", ref);
		// String.valueOf turns a null evaluation result into the text "null" rather than returning
		// null.
		return String.valueOf(ConfigXPathEng.evaluateXPath(nameexpr, m_node, params));
    }
    
	/**
	 * Get displayed string based on name attribute and evaluation
	 * of md:nameexpr if such exist.
	 * 
	 * @return String
	 * @throws com.mellano.config.core.exception.ConfigException
	 */
    public String getDisplay() throws ConfigException {
        return getDisplay(getRef());       
    }

	public static boolean isIt(CNode node) {
	    try {
	    	return (node.getChildNode("md:reference") != null) || node.hasMetadata(ConfigConstants.MetaDataTypes.REFERENCE);
	    }
	    catch(ConfigException e) {
	    	return false;
	    }
    }
	
	/**
     * Set reference to different node. Implementation will set value properly.
     * Value is delta between this and refNode paths (via XPath).
     * 
     * @param   ref is a reference node
     * @exception com.mellano.config.core.exception.ConfigException
     */
    public void setRef(CNode ref) throws ConfigException {
        // Stores the path relative to this node, so getRef can resolve it with m_node.getNode. A
        // null ref throws before any value is set.
        String val = ConfigUtil.absoluteToRelativeConfig(m_node.getPath(), ref.getPath());
        m_node.setValue(val);
    }

    /**
     * Returns currently selected node without any security checks.
     * 
     * @return registry entry node.
     * @exception com.mellano.config.core.exception.ConfigException
     */
    public CNode getRef() throws ConfigException {
        String val = m_node.getString();
        if (val == null) return null;
        return m_node.getNode(val);
    }
    
	/**
	 * Returns registry node to select options from.
	 * 
	 * @return List of Select From/Exclude should not contain duplicates.
	 * @throws ConfigException if config does not match dtd contraints.
	 */
	public List getSelectFromNodes() throws ConfigException {
		// first get selectfrom
		String selectedStr = getChildStr("md:selectfrom");
		List ret = m_node.getNodes(selectedStr);
		// check if anything has to be excluded
		String excludedStr = getChildStr("md:exclude");
		if (excludedStr != null) {
			// Removal relies on the nodes' equals and hashCode and keeps the order of the
			// select-from list. Without md:exclude, the list from getNodes is returned as is.
			HashSet excluded = new HashSet(m_node.getNodes(excludedStr));
			ArrayList notExcluded = new ArrayList();
			Iterator iter = ret.iterator();
			while (iter.hasNext()) {
				CNode iterNode = (CNode)iter.next();
				if (!excluded.contains(iterNode)) {
					notExcluded.add(iterNode);
				}
			}
			return notExcluded;
		}	
		return ret;
	}

	private String getChildStr(String childName) throws ConfigException{
		return m_node.getMetadataChildString("md:reference",childName);
	}

	
	/**
	 * Fix all of the implicit references if a name of a node hsa changed.
	 * 
	 * @param renamedNode the node that was renamed
	 * @param newName the new name of the node
	 * @param nodesWithPaths affected nodes list with their path.
	 */
	public static void fixReferencesOnRename(ExpandedNode renamedNode, String newName,List<CNode> nodesWithPaths)
	{
		try 
		{
			for (CNode  nodeWithPath : nodesWithPaths) {
				CNode context = null;
				// A REFERENCE-typed node resolves its own value relative to itself. A metadata
				// child such as md:selectfrom resolves relative to the owning node. For example,
				// X/md:reference/md:selectfrom gives context X, because the md:reference wrapper
				// is skipped.
				if (nodeWithPath.getValueType() == CNode.REFERENCE)
				{
					context = nodeWithPath;
				} else {
					context = nodeWithPath.getParent();
					if (context.getName().equals("md:reference"))
					{
						context = context.getParent();
					}
				}
				updateReference(renamedNode, newName, nodeWithPath, context);
			}		
		} 
		catch (Throwable e) {
			// The loop sits inside this try, so a failure while choosing a context stops all
			// remaining nodes. Failures inside updateReference are caught and logged per node.
			logger.warning("config_RenameFixReferences_FailedToRenameReferenceGeneral",new Object[] {renamedNode.getName(), e.getMessage()});				
		}		
	}
	
	
	/**
	 * Rewrites the "|" separated paths in the candidate value whose section
	 * resolving to the renamed node still holds the old name.
	 */
	private static void updateReference(ExpandedNode renamedNode, String newName, CNode candidate, CNode context)
	{
		String name = renamedNode.getName();
		String nameSection = "/"+name;
		
		try{
			
			String reference  = candidate.getString(); 
			List<String> referenceStrings = Collections.EMPTY_LIST;
			boolean needToUpdate  = false;
			
			if (reference != null){
				// The value may list several paths separated by "|". Arrays.asList allows set but
				// not add, which is all the rewrite below needs. Rejoining with " | " happens only
				// when something changed, so untouched values keep their spacing.
				referenceStrings =  Arrays.asList(reference.split("\\|"));
			}
				for (int i = 0; i< referenceStrings.size(); i++) {
					String referenceString = (referenceStrings.get(i)).trim();

					// contains is only a quick filter. A real match needs "/name", or the name at
					// the start, followed by the
					// end of the string, "/" or "[", so "/Old" does not match "/OldX".
					if (referenceString != null && referenceString.contains(name))
					{
						int startCharIndex = 0;
						boolean atStart = referenceString.startsWith(name);
						while(startCharIndex != -1) {
							int sectionBegin = atStart ? -1 : referenceString.indexOf(nameSection,startCharIndex);
							boolean leading = atStart;
							atStart = false;
							int sectionEnd = sectionBegin + nameSection.length();
							String filter ="";
							String relativePath;
							String suffix;
							if ((sectionBegin != -1 || leading) && (referenceString.length() == sectionEnd || referenceString.charAt(sectionEnd) == "/".charAt(0) || referenceString.charAt(sectionEnd) == '[') ) 
							{
								// A filter after the name is carried over. For "a/Old[@x=1]/b":
								// sectionBegin=1, ']' is at 10 so sectionEnd=11, filter="[@x=1]",
								// suffix="/b", prefix="a/". The result is "a/New[@x=1]/b".
								// Math.max keeps sectionEnd when no ']' exists.
								if (referenceString.length() > sectionEnd && referenceString.charAt(sectionEnd) == '[')
								{
								//if reference contains filter we will need to use its index in the substring ahead for replace, move forward
									sectionEnd =  Math.max(sectionEnd,referenceString.indexOf(']', sectionEnd )+1);
									
									filter =referenceString.substring(sectionBegin+name.length()+1, sectionEnd);
								}
								 suffix  = referenceString.substring(sectionEnd, referenceString.length());
								 
								 relativePath = referenceString.substring(0, sectionEnd);
								 CNode referencedNode = context.getNode(relativePath);
								 // Only an occurrence that resolves to the renamed node itself is
								 // rewritten. Otherwise the search resumes at sectionBegin+1, so a
								 // same-named node elsewhere in the path stays unchanged.
								 if (referencedNode == renamedNode ){
									 
									 //can replace the name in the reference
									 String prefix = relativePath.substring(0,relativePath.length() - (sectionEnd - sectionBegin  -1));
									 String newReferenceString = prefix + newName + filter +  suffix;
									 referenceStrings.set(i,newReferenceString);
									 needToUpdate = true;
									 // At most one occurrence per path alternative is rewritten.
									 break; 
								 } else if (sectionBegin == -1 && !leading)
								 {
									 break;
								 }
								 
							} else if (!leading) {break;}
							
							startCharIndex = sectionBegin+1;	
						}
					}
				}
				
				if (needToUpdate){
					StringBuffer buffer = new StringBuffer();
					for (int i=0; i < referenceStrings.size(); i++){
						String referenceString = (referenceStrings.get(i)).trim();
						if (i > 0 ){buffer.append(" | ");}
						buffer.append(referenceString);
					}
					
					candidate.setValue(buffer.toString());
				}	
		}catch(Throwable e){
			logger.warning("config_RenameFixReferences_FailedToRenameReference",new Object[] {candidate.getPath(),renamedNode.getName(), e.getMessage()});				
		}
	}
	
	
	public static List<CNode> getReferenceList(ExpandedNodeImpl node , List<CNode> referenceList, int currentLayer) throws ConfigException{
		// Layer 0 is never pruned. A node on a nonzero layer below currentLayer cuts off its whole
		// subtree.
		if (node.getLayerRepresentation() != 0 && node.getLayerRepresentation() < currentLayer){
			return referenceList; // we are on a lower layer, no need to go deeper
		}
		
		String name = node.getName() ;
		
		// The raw lookup without filtering also sees include tags. Nodes typed as references and
		// the md:selectfrom, md:exclude and md:extend nodes are collected into the caller's list,
		// which is filled in place and returned.
		ExpandedNodeImpl type = (ExpandedNodeImpl)node.getChildNodeRawNoFilter("md:type");
		if (type != null && 
				ConfigUtil.convertTypeStringToInt(type.getString())  == CNode.REFERENCE)
		{
				referenceList.add(node);
		}
			
		if (name.equals("md:selectfrom") ||
				name.equals("md:exclude") ||
				name.equals("md:extend") )
		{
			referenceList.add(node);
		}
		
		List children = node.getAllChildrenRawWithInclude();
		Iterator iter = children.iterator();
		while (iter.hasNext()){
			getReferenceList((ExpandedNodeImpl)iter.next(), referenceList, currentLayer);
		}
		return referenceList;
	}

}
