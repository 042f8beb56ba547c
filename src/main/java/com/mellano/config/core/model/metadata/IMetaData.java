/*
 * Contract shared by every metadata kind: a type, a parent node and a physical flag, filled from
 * XML by init, copied by clone and layered by merge.
 */
package com.mellano.config.core.model.metadata;

import com.mellano.config.CNode;
import com.mellano.config.core.util.ConfigConstants;

import org.w3c.dom.Node;

public interface IMetaData {

	public void setParentNode(CNode node);

	public CNode getParentNode();

	public ConfigConstants.MetaDataTypes getType();

	public void setPhysical(boolean isPhysical);

	public boolean isPhysical();

	public Object clone();

	public void merge(IMetaData metaData);

	public void init(CNode parentNode, Node node);
}
