/*
 * Holds a range as three optional string children (minimum, maximum and increment), each a
 * StringMetaData made by MetaDataFactory. init fills them from md:min, md:max and md:increment
 * child elements. getSubMetadata and setSubMetadata address the children by those same element
 * names, and the private setters create a child on its first write. merge copies all three values
 * from another range only when this one is not physical. clone rebuilds a new instance through the
 * factory from the current values.
 */
package com.mellano.config.core.model.metadata;

import com.mellano.config.CNode;
import com.mellano.config.core.util.ConfigConstants;
import com.mellano.config.core.util.ConfigUtil;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class RangeMetaData extends ComplexMetaData implements IComplexMetaData {
	private StringMetaData min;
	private StringMetaData max;
	private StringMetaData increment;

	public RangeMetaData() {
		super(ConfigConstants.MetaDataTypes.RANGE);
	}

	/**
	 * Scans each DOM child of node and skips those whose text ConfigUtil.isEmptyString reports as
	 * empty. A repeated element name replaces the earlier child with a new one, so the last
	 * non-empty md:min, md:max or md:increment wins; other names and text nodes are ignored.
	 */
	public void init(CNode parentNode, Node node) {
		NodeList list = node.getChildNodes();
		for (int i = 0; i < list.getLength(); i++) {
			Node child = list.item(i);
			String nodeName = child.getNodeName();
			String childStringValue = getText(child);
			if (!ConfigUtil.isEmptyString(childStringValue)) {
				if (nodeName.equals("md:increment")) {
					increment = (StringMetaData) MetaDataFactory.createMetadata(parentNode,
							ConfigConstants.MetaDataTypes.RANGE_INC_MD);
					increment.setValue(childStringValue);
				} else if (nodeName.equals("md:max")) {
					max = (StringMetaData) MetaDataFactory.createMetadata(parentNode,
							ConfigConstants.MetaDataTypes.RANGE_MAX_MD);
					max.setValue(childStringValue);
				} else if (nodeName.equals("md:min")) {
					min = (StringMetaData) MetaDataFactory.createMetadata(parentNode,
							ConfigConstants.MetaDataTypes.RANGE_MIN_MD);
					min.setValue(childStringValue);
				}
			}
		}
	}

	@Override
	public IMetaData getSubMetadata(String mdName) {
		if (mdName == null) {
			return null;
		}
		if ("md:increment".equals(mdName)) {
			return increment;
		} else if ("md:max".equals(mdName)) {
			return max;
		} else if ("md:min".equals(mdName)) {
			return min;
		}
		return null;
	}

	/**
	 * The keys are checked with separate ifs, but since they differ at most one branch runs. The
	 * value must be a String, or the cast throws ClassCastException.
	 */
	@Override
	public void setSubMetadata(String mdName, Object value) {
		if (mdName == null) {
			return;
		}
		if ("md:increment".equals(mdName)) {
			setIncrement((String) value);
		}
		if ("md:max".equals(mdName)) {
			setMaximum((String) value);
		}
		if ("md:min".equals(mdName)) {
			setMinimum((String) value);
		}
	}

	private void setIncrement(String inc) {
		if (increment == null) {
			increment = (StringMetaData) MetaDataFactory.createMetadata(this.parentNode,
					ConfigConstants.MetaDataTypes.RANGE_INC_MD);
		}
		increment.setValue(inc);

	}

	private String getIncrement() {
		if (increment == null) {
			return null;
		}
		return increment.getValue();
	}

	private void setMaximum(String maximum) {
		if (max == null) {
			max = (StringMetaData) MetaDataFactory.createMetadata(this.parentNode,
					ConfigConstants.MetaDataTypes.RANGE_MAX_MD);
		}
		max.setValue(maximum);
	}

	private String getMaximum() {
		if (max == null) {
			return null;
		}
		return max.getValue();
	}

	private void setMinimum(String minimum) {
		if (min == null) {
			min = (StringMetaData) MetaDataFactory.createMetadata(this.parentNode,
					ConfigConstants.MetaDataTypes.RANGE_MIN_MD);
		}
		min.setValue(minimum);
	}

	private String getMinimum() {
		if (min == null) {
			return null;
		}
		return min.getValue();
	}

	/**
	 * Only a non-physical range takes values. Each setter creates its child even when the source
	 * value is null, so after a merge all three children exist, some possibly holding null.
	 */
	@Override
	public void merge(IMetaData metaData) {
		if (!this.isPhysical && (metaData instanceof RangeMetaData)) {
			RangeMetaData rangeMD = (RangeMetaData) metaData;
			setMinimum(rangeMD.getMinimum());
			setMaximum(rangeMD.getMaximum());
			setIncrement(rangeMD.getIncrement());
		}
	}

	/**
	 * Absent children stay absent in the copy, so its getSubMetadata returns null for the same
	 * names as the source's.
	 */
	@Override
	public Object clone() {
		RangeMetaData clone = (RangeMetaData) MetaDataFactory.createMetadata(parentNode, this.type);
		if (this.increment != null) {
			clone.setIncrement(this.increment.getValue());
		}
		if (this.min != null) {
			clone.setMinimum(this.min.getValue());
		}
		if (this.max != null) {
			clone.setMaximum(this.max.getValue());
		}
		return clone;
	}

}
