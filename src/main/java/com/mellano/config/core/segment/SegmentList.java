/*
 * Tracks the segments (included configuration files) of a configuration tree, keyed by the
 * absolute path of the nearest include-bearing parent node, plus a separate set of external
 * reference segments tied to no node. Callers look up by CNode, which is turned into that path
 * through getParentWithInclude, or by the path string itself. Dirty, new and local-customization
 * flags live on each Segment and are read or changed here, while the filter methods split mapped
 * segments into local and external ones. copySegmentListToAnotherLocation clones every mapped
 * segment onto resources under a new root and shares the external set with the copy.
 */
package com.mellano.config.core.segment;

import com.mellano.config.CNode;
import com.mellano.config.core.exception.ConfigException;
import com.mellano.config.core.model.NodeImpl;
import com.mellano.config.core.model.XMLToResource;
import com.mellano.config.core.model.XMLToResourceFactory;
import com.mellano.config.core.util.ConfigUtil;
import com.mellano.config.core.util.logging.ConfigLogManager;
import com.mellano.config.core.util.logging.IConfigLogger;

import java.net.URL;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

	public class SegmentList{
	
		// maps node paths to segments
		private HashMap<String, Segment> mapNodeToSegment = null;

		/**
		 * Segments registered through addExternalReference; they have no node path, are searched
		 * last by getFirstResourceByName and are merged into the "included" and "externally
		 * included" result sets.
		 */
		private HashSet<Segment> externalReferencesSegments = null;
	
		/**
		 * Used only to log the failure in canCustomizeLocally(String) before it throws.
		 */
		private IConfigLogger m_logger;
		
		public SegmentList()
		{
			mapNodeToSegment = new HashMap<String, Segment>();
			m_logger = ConfigLogManager.getInstance().getLogger(this.getClass().getName());
		    externalReferencesSegments = new HashSet<Segment>();
		}

		/**
		 * Same as the six-argument add with isRoot false.
		 */
		public void add(String mdIncludeVal, CNode node, XMLToResource resource, boolean isNew, boolean canCustomizeLocally)
		{
			add(mdIncludeVal,node,resource,isNew,canCustomizeLocally,false);
		}

		/**
		 * The segment name is the file path derived from the include value, while the include
		 * value itself is kept as given. A second add for the same parent path replaces the
		 * earlier segment.
		 */
		public void add(String mdIncludeVal, CNode node, XMLToResource resource, boolean isNew, boolean canCustomizeLocally, boolean isRoot)
		{
			String confFilePath = ConfigUtil.getIncludeFilePath(mdIncludeVal);
			Segment segment = new Segment(confFilePath,mdIncludeVal,resource, isNew, canCustomizeLocally, isRoot);
		    // The node and its include parent must be NodeImpl instances or the casts fail; the
		    // key uses getAbsolutePathNoCache, while lookups use getAbsolutePath, so both must
		    // give the same string for later lookups to find this segment.
		    String absolutePath = ((NodeImpl) ((NodeImpl)node).getParentWithInclude()).getAbsolutePathNoCache();
		    mapNodeToSegment.put(absolutePath,segment);
		}
		
		/**
		 * Unlike the private add(String, Segment), this overwrites any segment already mapped to
		 * that path.
		 */
		public void add(CNode node, Segment segment){	
			mapNodeToSegment.put(getParentWithInclude(node),segment);
		}
		
		/**
		 * Both segment name and include value are set to the derived file path, and both boolean
		 * flags are false.
		 */
		public void addExternalReference(String mdIncludeVal, XMLToResource resource){
			if(externalReferencesSegments==null)
				externalReferencesSegments = new HashSet<Segment>();
			String confFilePath = ConfigUtil.getIncludeFilePath(mdIncludeVal);
			Segment segment = new Segment(confFilePath,confFilePath,resource, false, false);// always false since we are not dealing with local customization
			externalReferencesSegments.add(segment); 
		}
		
		/**
		 * Adds the source's external segments into this list's set; the Segment objects themselves
		 * are shared, not cloned.
		 */
		public void addExternalReferences(SegmentList source){
			externalReferencesSegments.addAll(source.externalReferencesSegments);
		}
		
		/**
		 * Marks the segment as new (isNew true).
		 */
		public void addSegmentToList(String relRootPath, CNode node, XMLToResource resource,boolean canCustomizeLocally)
		{
		    add(relRootPath,node, resource, true, canCustomizeLocally);
		}
		
		/**
		 * Marks the segment as not new.
		 */
		public void add(String mdIncludeVal, CNode node, XMLToResource resource,boolean canCustomizeLocally)
		{
			add(mdIncludeVal,node, resource, false, canCustomizeLocally);
		}  
		
		/**
		 * An unmapped path yields false rather than an exception.
		 */
		public boolean isNew(String nodePath){
			if(!containsSegment(nodePath)){
				return false;
			}
			Segment segment = getSegment(nodePath);
		    return segment.getIsNew();
		}
		
		/**
		 * Only locally customizable segments are counted; for example two local segments named
		 * a.xml give true, but one local and one external a.xml give false.
		 */
		public boolean isDuplicate(String segmentName){
			
			int countFound = 0;
			for(Segment segment:mapNodeToSegment.values()){
				if(segment.getSegmentName().equals(segmentName)){
					if(segment.canCustomizeLocally()){
						countFound++;
					}
				}
			}
		    return countFound>1;
		}
		
		public boolean isDirty(CNode node){
			return isDirty(getParentWithInclude(node));
		}
		
		/**
		 * An unmapped path counts as dirty (true), the opposite default to isNew.
		 */
		public boolean isDirty(String nodePath){
			if(!mapNodeToSegment.containsKey(nodePath))
					return true;	
			return getSegment(nodePath).isDirty();
		}
		
		public void setDirty(CNode node){
			setDirty(getParentWithInclude(node));
		}
		
		/**
		 * Unmapped paths are silently ignored.
		 */
		public void setDirty(String nodePath){
			if(containsSegment(nodePath))
			    getSegment(nodePath).setDirty();
		}
		
		/**
		 * Returns null when the path is not mapped.
		 */
		public Segment getSegment(String nodePath)
		{
		    return mapNodeToSegment.get(nodePath);
		}
		
		/**
		 * Clears the flag on every mapped segment; external reference segments are not touched.
		 */
		public void resetDirty()
		{
		    Iterator iter = mapNodeToSegment.keySet().iterator();
		    while (iter.hasNext())
		    {
		        String path = (String) iter.next();
		        getSegment(path).resetDirty();
		    }        
		}
		
		public int size()
		{
		    return mapNodeToSegment.size();
		}
		
		public void remove(CNode node)
		{
		    mapNodeToSegment.remove(getParentWithInclude(node));
		}
		
		/**
		 * Returns the map's live key view, so removing a key through it removes that segment.
		 */
		public Set<String> keySet()
		{
		    return mapNodeToSegment.keySet();
		}
		
		public boolean isNewSegment(CNode node)
		{   
			return isNew(getParentWithInclude(node));
		}  

		/**
		 * The include value is reduced to a file path first, and only one mapping with that name
		 * is removed; which one follows HashMap iteration order, and any others stay.
		 */
		public void removeSegmentFromList(String includeValue)
		{
			String segmentName = ConfigUtil.getIncludeFilePath(includeValue);
			
   			if(containsSegmentName(segmentName))
   			{
   			     String nodePath = getFirstNodePathBySegmentName(segmentName);
   			     mapNodeToSegment.remove(nodePath);
   			}
		}
		
		public boolean containsKey(CNode node){
			return  containsKey( getParentWithInclude(node));
		}
		
		public boolean containsKey(String nodePath){
			return  mapNodeToSegment.containsKey(nodePath);
		}
		
		/**
		 * Only node-path mappings are cleared; external reference segments remain.
		 */
		public void clearSegmentList()
		{
			if(mapNodeToSegment!=null)
				mapNodeToSegment.clear();
		}
		
		/**
		 * The old resource is disposed and the mapping removed before the check below; when the
		 * target URL's string already names a segment, the method returns false and keyNodePath is
		 * left without a segment.
		 */
		public boolean replaceSegmentLocation(String keyNodePath, URL targetUrl, String newSegmentName) throws ConfigException 
		{
			if(containsSegment(keyNodePath))
			{
				Segment segment = getSegment(keyNodePath);
				segment.disposeResource();
				
				mapNodeToSegment.remove(keyNodePath);
				
				XMLToResource includedResource  = XMLToResourceFactory.newInstance(targetUrl);
			    
				if(!(containsSegmentName(targetUrl.toString()))) {
					segment.setResource(includedResource);
					segment.setSegmentName(newSegmentName);
					// Passing the same segment twice rebuilds the include value from the new name
					// and the segment's own included node path.
					setIncludeValue(segment,segment);
					mapNodeToSegment.put(keyNodePath, segment);
					return true;
				}
			}
			
			return false;
		}
		
		public XMLToResource getResource(CNode node)
		{
			return 	getResource(getParentWithInclude(node));
		}
		
		/**
		 * Returns null for an unmapped path.
		 */
		public XMLToResource getResource(String nodePath){	
			if(containsSegment(nodePath))
				return getSegment(nodePath).getResource();
		    return null;
		}
		
		public String getSegmentName(String nodePath){
			if(containsSegment(nodePath))
				return getSegment(nodePath).getSegmentName();
		    return null;
		}
		
		public String getIncludeValue(String nodePath){
			if(containsSegment(nodePath))
				return getSegment(nodePath).getIncludeValue();
		    return null;
		}

		public boolean containsSegment(String nodePath)
		{
			return mapNodeToSegment.containsKey(nodePath);
		}

		/**
		 * Casts like add does; the path returned here is the map key used by every CNode-based
		 * method.
		 */
		public String getParentWithInclude(CNode node)
		{
		    return ((NodeImpl)((NodeImpl) node).getParentWithInclude()).getAbsolutePath();
		}

		/*
		 *  Looks for a segment with the given name; returns false if no such segment is found.
		 */
		public boolean containsSegmentName(String segmentName)  {
			
			// Linear scan over mapped segments only; external reference segments are not searched.
			Iterator iter = mapNodeToSegment.values().iterator();
			while(iter.hasNext()) {
				Object segment =  iter.next();
		    	
				if( ((Segment)segment).getSegmentName().equals(segmentName) ) {
					return true;
				}	
		    }
			return false;
		}
		
		/*
		 * 	method returns the first found node path whose segment has the supplied include value.
		 */
		public String getFirstNodePathByIncludeValue(String mdIncludeValue){
		    
			// With several matches the result depends on HashMap iteration order.
			for(String nodePath:mapNodeToSegment.keySet()){
				if(getSegment(nodePath).getIncludeValue().equals(mdIncludeValue)){
		    		return nodePath;
		    	}	
		    }
		    return null;
		}
		
		/*
		 * 	method returns the first found node path whose segment has the supplied segment name.
		 */
		public String getFirstNodePathBySegmentName(String segmentName){
		    
			for(String nodePath:mapNodeToSegment.keySet()){
				if(getSegment(nodePath).getSegmentName().equals(segmentName)){
		    		return nodePath;
		    	}	
		    }
		    return null;
		}
		
   		/**
   		 * Mapped segments are searched before external references, so a mapped segment wins when
   		 * both carry the same name.
   		 */
   		public XMLToResource getFirstResourceByName(String segmentName){
	
			for(String key:mapNodeToSegment.keySet()){
				Segment segment = getSegment(key);
				if(segment.getSegmentName().equals(segmentName)){
					return segment.getResource();
				}
			}
			for(Segment segment:externalReferencesSegments){
				if(segment.getSegmentName().equals(segmentName)){
					return segment.getResource();
				}
			}

		    return null;
		}

		/*
		 * 	Copies the segment list to a target location.
		 */
		public SegmentList copySegmentListToAnotherLocation(XMLToResource targetRootResource) throws ConfigException{
		 
	 	   	// The copy gets its own map but at the end receives this list's external set by
	 	   	// reference, so later external additions through either list show up in both.
	 	   	SegmentList segmentList = new SegmentList();
		    
		    for(String nodePath:mapNodeToSegment.keySet()){
		        Segment oldSegment = getSegment(nodePath);
		    	Segment newSegment = copySegment(targetRootResource, nodePath, oldSegment);
		    	// Keys from a map are unique, so the private add never skips here.
		    	segmentList.add(nodePath,newSegment);
		    }
		    
		    segmentList.externalReferencesSegments = this.externalReferencesSegments;
		    return segmentList;
		}

		private Segment copySegment(XMLToResource targetRootResource, String nodePath,Segment oldSegment) throws ConfigException {
			
			// Cloning keeps the flags; name, include value and resource are then replaced for the
			// new location.
			Segment newSegment = (Segment)(oldSegment).clone();
			XMLToResource targetResource;
			
			// The root path "/" takes the target root itself and is renamed to its URL string;
			// every other segment gets a resource created from the target root using its unchanged
			// segment name.
			if(nodePath.equals("/")){ // in case this is a root resource
				targetResource = targetRootResource;
				newSegment.setSegmentName(targetRootResource.getXMLURL().toString());
			}else{
				targetResource = targetRootResource.createResource(newSegment.getSegmentName()); 
			}
			// Must run after the name change above, since the include value is built from the new
			// segment's name.
			setIncludeValue(oldSegment, newSegment);
			newSegment.setResource(targetResource);
			
			return newSegment;
		}

		/*
		 *  Sets the include value: locally customizable segments use the segment name; other segments
		 *  also keep the included node path after '#' when it differs from the segment name.
		 */
		private void setIncludeValue(Segment oldSegment, Segment newSegment) {
			
			// Example: a non-local segment renamed to b.xml whose old name a.xml differs from its
			// included node path /x gets include value "b.xml#/x"; if the old name equalled the
			// included path it would get just "b.xml".
			if(newSegment.canCustomizeLocally()){	
				newSegment.setIncludeValue(newSegment.getSegmentName());		
			}else{
				//keep the included node path as part of the include value
				if(!oldSegment.getSegmentName().equals(oldSegment.getIncludedNodePath())){
					newSegment.setIncludeValue(newSegment.getSegmentName()+"#"+oldSegment.getIncludedNodePath());
				}else{
					newSegment.setIncludeValue(newSegment.getSegmentName());
				}
			}
		}
		
		/**
		 * Keeps the first segment mapped to a path instead of replacing it.
		 */
		private void add(String nodePath, Segment newSegment){	
			if(!containsKey(nodePath))
				mapNodeToSegment.put(nodePath,newSegment);
		}
		
		public boolean canCustomizeLocally(CNode node) throws ConfigException {
			return canCustomizeLocally( getParentWithInclude(node));
		}
		
		/**
		 * An unmapped path is logged and raised as ConfigException; the filter methods below only
		 * pass keys from the map.
		 */
		public boolean canCustomizeLocally(String nodePath) throws ConfigException {
			if(containsKey(nodePath)){
				return getSegment(nodePath).canCustomizeLocally();
			}else{
				m_logger.error("config_GenNullParameter", new Object[] { "first"});
		        String message = m_logger.format("SegmentList_MissingSegmentForNodePath", new Object[] { nodePath, "canCustomizeLocally"});
				throw new ConfigException(message);
			}
		}

		public HashSet<Segment> getExternalReferencesSegments() {
			return externalReferencesSegments;
		}

		public void setExternalReferencesSegments(
				HashSet<Segment> externalReferencesSegments) {
			this.externalReferencesSegments = externalReferencesSegments;
		}
		
		/**
		 * Returns the included resources including external ones 
		 * @return the included resources in this layer
		 * @throws ConfigException 
		 */
		public Set<XMLToResource> getIncludedResources() throws ConfigException{
			// Union of local and external resources; the HashSet merges duplicates by equals.
			HashSet<XMLToResource> includedResources = new HashSet<XMLToResource>();
			//adding the local includes
			includedResources.addAll(getLocallyIncludedResources());
			//adding the external includes
			includedResources.addAll(getExternallyIncludedResources());
			
			return includedResources;
		}
		
		/**
		 * Returns the included resources excluding external ones 
		 * @return the included resources in this layer
		 * @throws ConfigException 
		 */
		public Set<XMLToResource> getLocallyIncludedResources() throws ConfigException{
			Set<XMLToResource> includedResources = new HashSet<XMLToResource>();
			
			Iterator iter = keySet().iterator();
			while(iter.hasNext()){
				String key = (String) iter.next();
				XMLToResource includedResource  = getResource(key);
				// Segments whose resource is null are skipped.
				if(includedResource != null && canCustomizeLocally(key)){//adding only local segments
					includedResources.add(includedResource);
				}
			}
			return includedResources;
		}
		
		/**
		 * Returns the included segments but excluding external ones 
		 * @return the included segments in this layer
		 * @throws ConfigException 
		 */
		public Set<Segment> getLocallyIncludedSegments() throws ConfigException{
			Set<Segment> includedSegments = new HashSet<Segment>();
			
			Iterator iter = keySet().iterator();
			while(iter.hasNext()){
				String key = (String) iter.next();
				Segment includedSegment  = getSegment(key);
				if(includedSegment != null && canCustomizeLocally(key)){//adding only local segments
					includedSegments.add(includedSegment);
				}
			}
			return includedSegments;
		} 
		
		/**
		 * Returns the included segments including external ones 
		 * @return the included segments in this layer
		 * @throws ConfigException 
		 */
		public Set<Segment> getIncludedSegments() throws ConfigException{
			// Takes every mapped segment regardless of its local flag, then all external
			// references.
			Set<Segment> includedSegments = new HashSet<Segment>();
			
			Iterator iter = keySet().iterator();
			while(iter.hasNext()){
				String key = (String) iter.next();
				Segment includedSegment  = getSegment(key);
				if(includedSegment != null){ 
					includedSegments.add(includedSegment);
				}
			}
			//adding the external includes
			includedSegments.addAll(externalReferencesSegments);
			return includedSegments;
		}

		/**
		 * Returns the locally included segments in a map: node path as key and the segment as the value 
		 * @throws ConfigException 
		 */
		public Map<String, Segment> getLocallyIncludedSegmentsMap() throws ConfigException {
			Map<String, Segment> localSegments = new HashMap<String, Segment>();
			
			Iterator<String> iter = keySet().iterator();
			while(iter.hasNext()){
				String nodePath = iter.next();
				Segment includedSegment = getSegment(nodePath);
				if(includedSegment != null && canCustomizeLocally(nodePath)){//adding only local segments
					localSegments.put(nodePath, includedSegment);
				}
			}
			return localSegments;
		}

		/**
		 * Returns the external segments in a map: node path as key and the segment as the value 
		 * @throws ConfigException 
		 */
		public Map<String, Segment> getExternallyIncludedUpperSegmentsMap() throws ConfigException {
			// Only mapped non-local segments are returned; external reference segments are not in
			// this map, unlike getExternallyIncludedSegments.
			Map<String, Segment> externalSegments = new HashMap<String, Segment>();
			
			Iterator<String> iter = keySet().iterator();
			while(iter.hasNext()){
				String nodePath = iter.next();
				Segment includedSegment = getSegment(nodePath);
				if(!canCustomizeLocally(nodePath)){
					externalSegments.put(nodePath, includedSegment);
				}
			}
			return externalSegments;
		}

		
		/**
		 * Returns the external segments set
		 * @throws ConfigException 
		 */
		public Set<Segment> getExternallyIncludedSegments() throws ConfigException {
			Set<Segment> includedSegments = new HashSet<Segment>();
			
			// External references go in first, then mapped segments that cannot be customized
			// locally.
			includedSegments.addAll(externalReferencesSegments);
			
			Iterator iter = keySet().iterator();
			while(iter.hasNext()){
				String nodePath  = (String) iter.next();
				Segment segment = getSegment(nodePath);
				if(segment != null && !canCustomizeLocally(nodePath)){ //adding only external segments
					includedSegments.add(segment);
				}
			}
			return includedSegments;
		}
		
		
		/**
		 * Returns the external resources set
		 * @throws ConfigException 
		 */
		public Set<XMLToResource> getExternallyIncludedResources() throws ConfigException{
			Set<XMLToResource> includedResources = new HashSet<XMLToResource>();
			
			// External segments without a resource are skipped.
			for(Segment segment:externalReferencesSegments){ 
				XMLToResource resource = segment.getResource();
				if(resource!=null)
					includedResources.add(resource);
			}
			
			Iterator iter = keySet().iterator();
			while(iter.hasNext()){
				String key  = (String) iter.next();
				XMLToResource includedResource = getResource(key);
				// Mapped segments are added only when they have a resource and are not locally
				// customizable.
				if(includedResource != null && !canCustomizeLocally(key)){ //adding only external segments
					includedResources.add(includedResource);
				}
			}
			return includedResources;
		}
	}
