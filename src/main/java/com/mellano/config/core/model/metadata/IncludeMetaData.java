/*
 * String metadata whose value is the node's own text, plus a customize-locally flag and a
 * key-to-value path mapping table. Both are read from md:customizelocally and md:prefixmapping
 * children. merge, clone and setSubMetadata put mappings into a fresh HashMap, so the two objects
 * do not share one table. setPathMappings, by contrast, stores the map it is given.
 */
package com.mellano.config.core.model.metadata;

import com.mellano.config.CNode;
import com.mellano.config.core.util.ConfigConstants;
import com.mellano.config.core.util.ConfigUtil;

import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class IncludeMetaData extends StringMetaData implements IComplexMetaData {
	/**
	 * Held as its own BooleanMetaData so getSubMetadata can hand it out; the constructor sets it
	 * to true until a node or caller changes it.
	 */
	private BooleanMetaData customizeLocally = new BooleanMetaData(
			ConfigConstants.MetaDataTypes.CUSTOMIZE_LOCALLY);
	private Map<String, String> pathMappings;

	public IncludeMetaData() {
		super(ConfigConstants.MetaDataTypes.INCLUDE);
		pathMappings = new HashMap<String, String>();
		customizeLocally.setValue(true);
	}

	public void setCustomizeLocally(boolean isCustomizeLocally) {
		customizeLocally.setValue(isCustomizeLocally);
	}

	public boolean isCustomizeLocally() {
		return customizeLocally.getValue();
	}

	@Override
	public void init(CNode parentNode, Node node) {
		this.setParentNode(parentNode);

		NodeList nodeList = node.getChildNodes();
		for (int i = 0; i < nodeList.getLength(); i++) {
			Node subElem = nodeList.item(i);
			if ("md:customizelocally".equals(subElem
					.getNodeName())) {
				// The flag's own init reads its value from this child and gets the same parent
				// node.
				customizeLocally.init(parentNode, subElem);

			} else if ("md:prefixmapping".equals(subElem
					.getNodeName())) {
				Node row;
				NodeList rows = subElem.getChildNodes();
				for (int j = 0; j < rows.getLength(); j++) {
					// Non-element rows have no children, so getChildValue returns null for both
					// key and val.
					row = rows.item(j);
					String key = getChildValue(row, "key"); //$NON-NLS-1$
					String value = getChildValue(row, "val"); //$NON-NLS-1$ 
					// Keys that ConfigUtil.isEmptyString rejects are dropped; a repeated key keeps
					// the last row's value.
					if (!ConfigUtil.isEmptyString(key)) {
						pathMappings.put(key, value);
					}
				}
			}

			// Text directly under the include node becomes the value; with several non-empty text
			// nodes the last one wins.
			if (Node.TEXT_NODE == subElem.getNodeType()) {
				String textContent = getText(subElem);
				if (!ConfigUtil.isEmptyString(textContent))
					this.setValue(textContent);
			}
		}
	}

	/**
	 * Returns the text of the first child with this name, or null when there is none.
	 */
	private String getChildValue(Node node, String childName) {
		NodeList nodeList = node.getChildNodes();

		for (int i = 0; i < nodeList.getLength(); i++) {
			Node subElem = nodeList.item(i);
			if (childName.equals(subElem.getNodeName())) {
				return getText(subElem);
			}
		}
		return null;
	}

	@Override
	public void merge(IMetaData includeMD) {
		// A physical include is left entirely unchanged; otherwise the string value goes through
		// the superclass merge and the flag and mappings are taken from the other object.
		if (!this.isPhysical && includeMD instanceof IncludeMetaData) {
			super.merge(includeMD);
			this.setCustomizeLocally(((IncludeMetaData) includeMD)
					.isCustomizeLocally());
			this.setPathMappings(new HashMap<String, String>(
					((IncludeMetaData) includeMD).getPathMappings()));

		}
	}

	@Override
	public IMetaData getSubMetadata(String mdName) {
		// Only the flag is exposed as sub-metadata; path mappings are reached through
		// getPathMappings.
		if ("md:customizelocally".equals(mdName)) {
			return customizeLocally;
		}
		return null;
	}

	@Override
	public void setSubMetadata(String mdName, Object value) {
		if ("md:customizelocally".equals(mdName)) {
			if (value instanceof String) {
				// Boolean.parseBoolean gives true only for "true" in any letter case, so any other
				// string clears the flag; values that are not Strings are ignored.
				customizeLocally.setValue(Boolean
						.parseBoolean((String) value));
			}
		} else if ("md:prefixmapping".equals(mdName)) {
			if (value instanceof Map<?, ?>)
				pathMappings = new HashMap<String, String>(
						(Map<String, String>) value);
		}
	}

	@Override
	public Object clone() {
		// The factory creates a blank instance of the same type with this parent node, and the
		// fields are then copied onto it.
		IncludeMetaData cIncludeMD = (IncludeMetaData) MetaDataFactory
				.createMetadata(parentNode, this.type);
		cIncludeMD.setValue(this.getValue());
		cIncludeMD.setCustomizeLocally(this.isCustomizeLocally());
		cIncludeMD.setPhysical(this.isPhysical());
		cIncludeMD.setPathMappings(new HashMap<String, String>(
				this.getPathMappings()));

		return cIncludeMD;
	}

	public Map<String, String> getPathMappings() {
		return pathMappings;
	}

	public void setPathMappings(Map<String, String> pathMapping) {
		this.pathMappings = pathMapping;
	}
}
