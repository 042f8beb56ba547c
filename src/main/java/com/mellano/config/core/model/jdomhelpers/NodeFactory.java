/*
 * Decides which CNode implementation ConfigJDomFactory pairs with each element it creates.
 */
package com.mellano.config.core.model.jdomhelpers;

import com.mellano.config.CNode;

public interface NodeFactory  {

	public CNode newNode(IConfigJDomNode node);

}
