/*
 * Holds one boolean, false by default, read from an XML element's text in init and exposed both as
 * a primitive and through the Object-typed metadata accessors. clone copies the value and the
 * physical flag, and merge takes another instance's value only while this one is virtual.
 */
package com.mellano.config.core.model.metadata;

import com.mellano.config.CNode;
import com.mellano.config.core.util.ConfigConstants.MetaDataTypes;

import org.w3c.dom.Node;

public class BooleanMetaData extends AbstractMetaData implements ISimpleMetada {
	
	// The boolean value
	private boolean value = false ;

	
	public BooleanMetaData(MetaDataTypes type){
		super(type);
	}
	
	/**
	 * set the boolean value
	 * @param value
	 */
	public void setValue(boolean value){
		this.value = value;
	}
	
	/**
	 * return the boolean value
	 * @return
	 */
	public boolean getValue(){
		return this.value;
	}

	@Override
	public Object clone() {
		BooleanMetaData bool = new BooleanMetaData(getType());
		bool.setValue(value);
		bool.setPhysical(isPhysical());
		return bool;
	}
	
	/**
	 * Boolean.parseBoolean gives true only for "true" in any case, so empty text (which getText
	 * turns into null) or any other word gives false.
	 */
	public void init(CNode parentNode,Node node) {
		this.setParentNode(parentNode);
		value = Boolean.parseBoolean(getText(node));
	}
	
	

	@Override
	public Object getMetadataValue() {
		return this.value;
	}

	@Override
	public void setMetadataValue(Object value) {
		this.value = (Boolean)value;
	}

	@Override
	public void merge(IMetaData metaData) {
		if((!isPhysical) && metaData instanceof BooleanMetaData){
			this.value = ((BooleanMetaData) metaData).getValue();
		}
	}

}
