/*
 * Creates a MutableNodeImpl for each element, and every one is bound to the TreeContext passed to
 * the constructor.
 */
package com.mellano.config.core.model.jdomhelpers;

import com.mellano.config.CNode;
import com.mellano.config.core.model.MutableNodeImpl;
import com.mellano.config.core.model.TreeContext;

public class MutableNodeFactory implements NodeFactory {
	
	private TreeContext m_treeContext = null;
	
    public MutableNodeFactory(TreeContext treeContext){
    	m_treeContext = treeContext;
    }

	public CNode newNode(IConfigJDomNode node) {
		return new MutableNodeImpl(node, m_treeContext);
	}
}
