package com.mellano.config.core.model;

import com.mellano.config.core.model.jdomhelpers.IConfigJDomNode;

import java.util.AbstractList;
import java.util.List;

/**
 * JDomListWrapper
 * A read-only view of a list of JDOM nodes as their CNodes. Each get and size reads the wrapped
 * list, so the view follows its changes. Content that is not an IConfigJDomNode (JDOM Comment or
 * Text) is returned as it is.
 * 
 */
class JDomListWrapper extends AbstractList
{
	private List m_jdomNodes;

	JDomListWrapper(List jdomNodes)
	{
		m_jdomNodes = jdomNodes;
	}

	public Object get(int index)
	{
		Object element = m_jdomNodes.get(index);
		if (element instanceof IConfigJDomNode)
		{
			return ((IConfigJDomNode) element).getCNode();
		}
		return element;
	}

	public int size()
	{
		return m_jdomNodes.size();
	}
}
