/*
 * Creates a plain NodeImpl for each element, and every one is bound to the TreeContext given at
 * construction.
 */
package com.mellano.config.core.model.jdomhelpers;

import com.mellano.config.CNode;
import com.mellano.config.core.model.NodeImpl;
import com.mellano.config.core.model.TreeContext;

public class NodeImplFactory implements NodeFactory {
	
	private TreeContext m_treeContext = null;
	
    public NodeImplFactory(TreeContext treeContext){
    	m_treeContext = treeContext;
    }

	public CNode newNode(IConfigJDomNode node) {
		return new NodeImpl(node, m_treeContext);
	}
}
