/*
 * Creates an ExpandedNodeImpl for each element, and every one is bound to the TreeContext given at
 * construction.
 */
package com.mellano.config.core.model.jdomhelpers;

import com.mellano.config.CNode;
import com.mellano.config.core.model.ExpandedNodeImpl;
import com.mellano.config.core.model.TreeContext;

public class ExpandedNodeFactory implements NodeFactory {

	private TreeContext m_treeContext;

	public ExpandedNodeFactory(TreeContext treeContext) {
        m_treeContext = treeContext;
	}

	public CNode newNode(IConfigJDomNode node) {
		return new ExpandedNodeImpl(node, m_treeContext);
	}

}
