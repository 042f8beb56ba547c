package com.mellano.config.core.model.inheritance;

import com.mellano.config.core.exception.ConfigException;
import com.mellano.config.core.model.ExpandedNode;
import com.mellano.config.core.model.ExpandedNodeImpl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/**
 * builds the map where the m_key includes all the physical nodes names in the tree with their respective nodes
 * and dependency of each node (by name). It will use later when creating the aggregations of data patterns -
 * when we will go on all nodes and create new data pattern instances for each 
 */
public class PhysicalDependenceMapBuilder {
	ExpandedNodeImpl m_root;
	PhysicalDependenceMap m_physicalDependenceMap;
	
	public PhysicalDependenceMapBuilder(ExpandedNodeImpl data) {
		m_root = data;
		m_physicalDependenceMap = new PhysicalDependenceMap();
	}
	
	public PhysicalDependenceMap buildMap() throws ConfigException {
		buildMap(m_root);
		return m_physicalDependenceMap;
	}
	
	/**
	 * Metadata nodes are not recorded, but their children are still walked.
	 */
	private void buildMap(ExpandedNodeImpl root) throws ConfigException {
		if (!root.isMetadata()) {
			// Nodes under /merge are recorded even when they are not physical.
			if (root.isPhysical() || root.getAbsolutePath().startsWith("/merge")) {//to get all merge nodes
				m_physicalDependenceMap.addNodeWithName(root);
			}
			String originPath = root.getInheritancePathMDNode();
			
			if(originPath != null) {
				// Keeps the last segment only: "/a/b/Base" gives "Base". A path with no "/" is
				// kept whole, since lastIndexOf returns -1 and -1+1 is 0.
				String originName = originPath.substring(originPath.lastIndexOf("/")+1);
				m_physicalDependenceMap.addDepend(originName, root.getName());
			}
		
		}		
		List children = root.getAllChildrenRawWithInclude(false);
		for (int i=0; i < children.size(); i++) {
			ExpandedNodeImpl child = (ExpandedNodeImpl)children.get(i);
			buildMap(child);
		}
		
	}


	public class PhysicalDependenceMap {
		
		/**
		 * Keyed by plain node name, so nodes with the same name in different places share one
		 * entry.
		 */
		HashMap m_map = new HashMap();
		
		private void addNodeWithName( ExpandedNode node) {
			DependenceData set = (DependenceData) m_map.get(node.getName());
			if (set == null ) {
				set = new DependenceData();
				m_map.put(node.getName(), set);
			}
			set.addNode(node);
		}
		
		private void addDepend(String origin, String depend) {
			// A node that names itself as its origin is not recorded.
			if (origin.equals(depend)) {
				return;
			}
			DependenceData set = (DependenceData) m_map.get(origin);
			if (set == null) {
				set = new DependenceData();
				m_map.put(origin, set);
			}
			// Repeated names are kept, not removed.
			set.addDepend(depend);
		}
		
		/**
		 * gets all the nodes that have the same name
		 * @param name
		 * @return returns a list of ExpandedNodeImpl
		 */
		public List getNodesWithName(String name) {
			DependenceData dependenceData = (DependenceData) m_map.get(name);
			if (dependenceData != null) {
				return dependenceData.getNodes();
			} else {
				// Collections.EMPTY_LIST cannot be modified, so callers must not add to it.
				return Collections.EMPTY_LIST;
			}
		}
		
		public List getDepends(String origin) {
			DependenceData dependenceData = (DependenceData) m_map.get(origin);
			if (dependenceData != null) {
				return dependenceData.getDepends();
			} else {
				return Collections.EMPTY_LIST;
			}
		}
        public void removeNode(ExpandedNodeImpl node){
            if (m_map.containsKey(node.getName())){
                List nodesWithName = getNodesWithName(node.getName());
                // Removes the node from the stored list itself, not from a copy.
                nodesWithName.remove(node);
            }
        }
		private class DependenceData{
			ArrayList m_dependNames;
			ArrayList nodes;
			
			private void addNode(ExpandedNode node) {
				if (nodes == null) {
					nodes = new ArrayList();
				}
				nodes.add(node);
			}
			
			private void addDepend(String name) {
				if (m_dependNames == null) {
					m_dependNames = new ArrayList();
				}
				m_dependNames.add(name);
			}
			
			private List getNodes() {
				if (nodes != null) {
					return nodes;
				} else {
					return Collections.EMPTY_LIST;
				}
			}
			private List getDepends() {
				if (m_dependNames != null) {
					return m_dependNames;
				} else {
					return Collections.EMPTY_LIST;
				}
			}
		}
	}
}
