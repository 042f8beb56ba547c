package com.mellano.config.core.model.jdomhelpers;

import org.jdom.Attribute;

/**
 * An attribute that ConfigNavigator builds for a config node on the XPath attribute axis (ID,
 * overrideid, removed). It is a JDOM Attribute, so name(@ID) also works where ConfigNavigator
 * hands it to the JDOM navigator. JDOM checks the name and rejects a null value.
 */
public class ConfigAttribute extends Attribute {

	private static final long serialVersionUID = -6519440815731624850L;

	public ConfigAttribute(String name, String value) {
		super(name, value);
	}

	public String getAttrName() {
		return getName();
	}

	public String getAttrVal() {
		return getValue();
	}
}
