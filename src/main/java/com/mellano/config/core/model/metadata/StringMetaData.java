/*
 * Wraps a single string value for one metadata type, which init reads from a DOM node's text after
 * setting the parent node. clone copies the value, the type and the physical flag. merge takes the
 * other object's value when this one is not physical or still has no value.
 */
package com.mellano.config.core.model.metadata;

import com.mellano.config.CNode;
import com.mellano.config.core.util.ConfigConstants;

import org.w3c.dom.Node;

public class StringMetaData extends AbstractMetaData implements ISimpleMetada {
	private String value;

	public StringMetaData(ConfigConstants.MetaDataTypes type) {
		super(type);
	}

	public void setValue(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}

	@Override
	public Object clone() {
		StringMetaData str = new StringMetaData(this.getType());
		str.setValue(this.value);
		str.setPhysical(this.isPhysical());
		return str;
	}

	@Override
	public void init(CNode parentNode, Node node) {
		setParentNode(parentNode);
		this.value = getText(node);
	}

	@Override
	public Object getMetadataValue() {
		return this.value;
	}

	@Override
	public void setMetadataValue(Object value) {
		this.value = (String) value;
	}

	@Override
	public void merge(IMetaData metaData) {
		if ((!this.isPhysical || this.value == null) && (metaData instanceof StringMetaData)) {
			this.value = ((StringMetaData) metaData).getValue();
		}

	}

}
