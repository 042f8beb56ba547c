/*
 * Base for metadata objects: it holds the owning CNode, a type fixed at construction, and a
 * physical flag that starts true and that the merge methods below check before taking another
 * object's values. Its helpers read a DOM node's text and identifier for the subclasses' init
 * methods.
 */
package com.mellano.config.core.model.metadata;

import com.mellano.config.CNode;
import com.mellano.config.core.util.ConfigConstants.MetaDataTypes;
import com.mellano.config.core.util.ConfigUtil;

import org.w3c.dom.Node;

public abstract class AbstractMetaData implements IMetaData{
	
	protected CNode parentNode = null;
	protected boolean isPhysical = true;
	protected MetaDataTypes type = null;
	
	public AbstractMetaData(MetaDataTypes type){
		this.type = type;
	}
	
	@Override
	public void setParentNode(CNode parentNode) {
		this.parentNode = parentNode;
	}
	
	@Override
	public CNode getParentNode(){
		return this.parentNode;
	}
	
	@Override
	public MetaDataTypes getType(){
		return type;
	}
	
	@Override
	public void setPhysical(boolean isPhysical){
		this.isPhysical = isPhysical;
	}
	
	@Override
	public boolean isPhysical() {
		return this.isPhysical;
	}

	@Override
	public Object clone() {
		return null;
	}
	
	/**
	 * Returns null for text that ConfigUtil.isEmptyString rejects. Text opening with the marker
	 * becomes "", so anything after the marker is dropped. Other text comes back trimmed, e.g. "
	 * on " gives "on".
	 */
	protected String getText(Node xmlNode){
		String textContent = xmlNode.getTextContent();
		if(ConfigUtil.isEmptyString(textContent))
			return null;
		// a leading NUL symbol marks an explicitly empty value
		if(textContent.charAt(0) == '\u2400'){
			textContent = "";
		}
		return textContent.trim();
	}
	
	/**
	 * The overrideid attribute wins over ID. When a node has neither attribute, the second lookup
	 * gets null and the call throws.
	 */
	protected String getID(Node node){
		Node overrideID  = node.getAttributes().getNamedItem("overrideid") ;
		if (overrideID != null)
			return overrideID.getNodeValue();
		else
			return node.getAttributes().getNamedItem("ID").getNodeValue();
	}
}
