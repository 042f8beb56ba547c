/*
 * Holds three optional string settings (select-from, exclude and name expression), each as its own
 * StringMetaData child. Each child is created through MetaDataFactory with the matching type and
 * this parent node. init fills the children from non-empty md:selectfrom, md:exclude and
 * md:nameexpr nodes, and setParentNode keeps their parent in step with this one. merge, clone and
 * setSubMetadata all go through the same string setters, and only the select-from setter treats an
 * empty string as absent.
 */
package com.mellano.config.core.model.metadata;

import com.mellano.config.CNode;
import com.mellano.config.core.util.ConfigConstants;
import com.mellano.config.core.util.ConfigUtil;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ProxyMetaData extends ComplexMetaData implements IComplexMetaData {
	/**
	 * Null until a value is set; each getter returns null while its child is null.
	 */
	private StringMetaData selectFrom;
	private StringMetaData excludeMD;
	private StringMetaData nameExpr;

	public ProxyMetaData() {
		super(ConfigConstants.MetaDataTypes.PROXY);
	}

	@Override
	public void init(CNode parentNode, Node node) {
		String nodeName;
		String childStringValue;
		Node child;

		NodeList list = node.getChildNodes();

		for (int i = 0; i < list.getLength(); i++) {
			child = list.item(i);
			nodeName = child.getNodeName();
			childStringValue = getText(child);
			// Children whose text ConfigUtil.isEmptyString rejects are ignored, so their setting
			// stays unset.
			if (!ConfigUtil.isEmptyString(childStringValue)) {
				if (nodeName.equals("md:selectfrom")) {
					selectFrom = (StringMetaData) MetaDataFactory
							.createMetadata(parentNode,
									ConfigConstants.MetaDataTypes.SELECT_FROM_MD);
					selectFrom.setValue(childStringValue);
				} else if (nodeName.equals("md:exclude")) {
					excludeMD = (StringMetaData) MetaDataFactory
							.createMetadata(parentNode,
									ConfigConstants.MetaDataTypes.EXCLUDE);
					excludeMD.setValue(childStringValue);
				} else if (nodeName.equals("md:nameexpr")) {
					nameExpr = (StringMetaData) MetaDataFactory
							.createMetadata(parentNode,
									ConfigConstants.MetaDataTypes.NAME_EXPR);
					nameExpr.setValue(childStringValue);
				}
			}
		}
	}

	@Override
	public void setParentNode(CNode parentNode) {
		// The children were made with the parent node given at the time, so they are updated here
		// to match any later parent.
		super.setParentNode(parentNode);

		if (excludeMD != null) {
			excludeMD.setParentNode(parentNode);
		}
		if (nameExpr != null) {
			nameExpr.setParentNode(parentNode);
		}
		if (selectFrom != null) {
			selectFrom.setParentNode(parentNode);
		}
	}

	public String getSelectFromString() {
		if (selectFrom == null) {
			return null;
		} else {
			return selectFrom.getValue();
		}
	}

	public void setSelectFromString(String selectString) {
		// An empty or null string drops the child, so getSelectFromString then returns null and
		// getSubMetadata returns null for md:selectfrom.
		if (ConfigUtil.isEmptyString(selectString)) {
			selectFrom = null;
		} else {
			if (selectFrom == null) {
				selectFrom = (StringMetaData) MetaDataFactory
						.createMetadata(parentNode,
								ConfigConstants.MetaDataTypes.SELECT_FROM_MD);
			}
			selectFrom.setValue(selectString);
		}
	}

	public String getExcludeString() {
		if (excludeMD == null) {
			return null;
		} else {
			return excludeMD.getValue();
		}
	}

	public void setExcludeString(String excludeString) {
		// Unlike select-from, a null or empty string still creates the child and stores that
		// string as its value.
		if (excludeMD == null) {
			excludeMD = (StringMetaData) MetaDataFactory.createMetadata(
					parentNode, ConfigConstants.MetaDataTypes.EXCLUDE);
		}
		excludeMD.setValue(excludeString);
	}

	public String getNameExpressionString() {
		if (nameExpr == null) {
			return null;
		} else {
			return nameExpr.getValue();
		}
	}

	public void setNameExpressionString(String nameExprStr) {
		if (nameExpr == null) {
			nameExpr = (StringMetaData) MetaDataFactory.createMetadata(
					parentNode, ConfigConstants.MetaDataTypes.NAME_EXPR);
		}
		nameExpr.setValue(nameExprStr);
	}

	@Override
	public void merge(IMetaData metaData) {
		// A physical proxy keeps its own settings. Otherwise all three are replaced, so a setting
		// the other object lacks clears select-from here and leaves exclude and name expression
		// with a null value.
		if (!this.isPhysical && metaData instanceof ProxyMetaData) {
			ProxyMetaData proxyMD = (ProxyMetaData) metaData;

			this.setExcludeString(proxyMD.getExcludeString());
			this.setNameExpressionString(proxyMD.getNameExpressionString());
			this.setSelectFromString(proxyMD.getSelectFromString());
		}
	}

	@Override
	public Object clone() {
		// The factory gives a blank proxy with the same parent node; only the settings that exist
		// here are copied onto it.
		ProxyMetaData cProxyMD = (ProxyMetaData) MetaDataFactory
				.createMetadata(parentNode, this.type);

		if (excludeMD != null) {
			cProxyMD.setExcludeString(excludeMD.getValue());
		}

		if (nameExpr != null) {
			cProxyMD.setNameExpressionString(nameExpr.getValue());
		}

		if (selectFrom != null) {
			cProxyMD.setSelectFromString(selectFrom.getValue());
		}
		cProxyMD.setPhysical(isPhysical());
		return cProxyMD;
	}

	@Override
	public IMetaData getSubMetadata(String mdName) {
		if ("md:selectfrom".equals(mdName)) {
			return selectFrom;
		} else if ("md:exclude".equals(mdName)) {
			return excludeMD;
		} else if ("md:nameexpr".equals(mdName)) {
			return nameExpr;
		}
		return null;
	}

	@Override
	public void setSubMetadata(String mdName, Object obj) {

		// obj must be a String or null for these names, since it is cast directly; other names are
		// ignored.
		if ("md:selectfrom".equals(mdName)) {
			this.setSelectFromString((String) obj);
		} else if ("md:exclude".equals(mdName)) {
			this.setExcludeString((String) obj);
		} else if ("md:nameexpr".equals(mdName)) {
			this.setNameExpressionString((String) obj);
		}
	}
}
