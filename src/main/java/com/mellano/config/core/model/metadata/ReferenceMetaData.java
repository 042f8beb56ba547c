/*
 * Holds the settings of a reference as optional children made by MetaDataFactory: four strings
 * (select-from, exclude, name expression and action name) and one boolean display-as-enum flag.
 * init fills them from md: child elements, and getSubMetadata and setSubMetadata address them by
 * the same element names. The public getters return null, or false for the flag, when a child is
 * absent. Setters create a child on its first write using the current parentNode, which
 * setParentNode also pushes down to existing children. merge and clone both rebuild values through
 * those setters.
 */
package com.mellano.config.core.model.metadata;

import com.mellano.config.CNode;
import com.mellano.config.core.util.ConfigConstants;
import com.mellano.config.core.util.ConfigUtil;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ReferenceMetaData extends ComplexMetaData implements IComplexMetaData {
	private StringMetaData selectFrom;
	private StringMetaData excludeMD;
	private StringMetaData nameExpr;
	private StringMetaData actionName;
	private BooleanMetaData displayAsEnum;

	public ReferenceMetaData() {
		super(ConfigConstants.MetaDataTypes.REFERENCE);
	}

	/**
	 * Matches child element names exactly, including the spelling md:dispalyasenum, and skips
	 * children whose text content is empty. The flag is parsed after trimming, so " TRUE " gives
	 * true while "yes" gives false.
	 */
	public void init(CNode parentNode, Node node) {
		NodeList list = node.getChildNodes();
		for (int i = 0; i < list.getLength(); i++) {
			Node child = list.item(i);
			String nodeName = child.getNodeName();
			String childStringValue = child.getTextContent();
			if (!ConfigUtil.isEmptyString(childStringValue)) {
				if (nodeName.equals("md:selectfrom")) {
					selectFrom = (StringMetaData) MetaDataFactory.createMetadata(parentNode,
							ConfigConstants.MetaDataTypes.SELECT_FROM_MD);
					selectFrom.setValue(childStringValue);
				} else if (nodeName.equals("md:exclude")) {
					excludeMD = (StringMetaData) MetaDataFactory.createMetadata(parentNode,
							ConfigConstants.MetaDataTypes.EXCLUDE);
					excludeMD.setValue(childStringValue);
				} else if (nodeName.equals("md:nameexpr")) {
					nameExpr = (StringMetaData) MetaDataFactory.createMetadata(parentNode,
							ConfigConstants.MetaDataTypes.NAME_EXPR);
					nameExpr.setValue(childStringValue);
				} else if (nodeName.equals("md:actionname")) {
					actionName = (StringMetaData) MetaDataFactory.createMetadata(parentNode,
							ConfigConstants.MetaDataTypes.NAME_EXPR_DISP);
					actionName.setValue(childStringValue);
				} else if (nodeName.equals("md:dispalyasenum")) {
					displayAsEnum = (BooleanMetaData) MetaDataFactory.createMetadata(parentNode,
							ConfigConstants.MetaDataTypes.DISPLAY_AS_ENUM);
					displayAsEnum.setValue(Boolean.parseBoolean(childStringValue.trim()));
				}
			}
		}
	}

	/**
	 * Pushes the new parent down to every child that exists, so the children and this object refer
	 * to the same node. Children that are absent now are created later with whatever parentNode
	 * holds at that time.
	 */
	@Override
	public void setParentNode(CNode parentNode) {
		super.setParentNode(parentNode);
		if (this.displayAsEnum != null) {
			this.displayAsEnum.setParentNode(parentNode);
		}
		if (this.excludeMD != null) {
			this.excludeMD.setParentNode(parentNode);
		}
		if (this.nameExpr != null) {
			this.nameExpr.setParentNode(parentNode);
		}
		if (this.selectFrom != null) {
			this.selectFrom.setParentNode(parentNode);
		}
		if (this.actionName != null) {
			this.actionName.setParentNode(parentNode);
		}
	}

	/**
	 * An absent flag reads as false, so callers cannot tell an unset flag from false.
	 */
	public boolean isDisplayAsEnum() {
		if (displayAsEnum == null) {
			return false;
		}
		return displayAsEnum.getValue();
	}

	public void setDisplayAsEnum(boolean isDisplayAsEnum) {
		if (this.displayAsEnum == null) {
			this.displayAsEnum = (BooleanMetaData) MetaDataFactory.createMetadata(this.parentNode,
					ConfigConstants.MetaDataTypes.DISPLAY_AS_ENUM);
		}
		this.displayAsEnum.setValue(isDisplayAsEnum);
	}

	public String getSelectFromString() {
		if (selectFrom == null) {
			return null;
		}
		return selectFrom.getValue();
	}

	/**
	 * An empty string clears selectFrom instead of storing it, so both getSelectFromString and
	 * getSubMetadata for md:selectfrom then return null. The other setters below keep a child even
	 * for null or empty input.
	 */
	public void setSelectFromString(String selectString) {
		if (ConfigUtil.isEmptyString(selectString)) {
			this.selectFrom = null;
		} else {
			if (this.selectFrom == null) {
				this.selectFrom = (StringMetaData) MetaDataFactory.createMetadata(this.parentNode,
						ConfigConstants.MetaDataTypes.SELECT_FROM_MD);
			}
			this.selectFrom.setValue(selectString);
		}
	}

	public String getExcludeString() {
		if (excludeMD == null) {
			return null;
		}
		return excludeMD.getValue();
	}

	public void setExcludeString(String excludeString) {
		if (this.excludeMD == null) {
			this.excludeMD = (StringMetaData) MetaDataFactory.createMetadata(this.parentNode,
					ConfigConstants.MetaDataTypes.EXCLUDE);
		}
		this.excludeMD.setValue(excludeString);
	}

	public String getNameExpressionString() {
		if (nameExpr == null) {
			return null;
		}
		return nameExpr.getValue();
	}

	public void setNameExpressionString(String nameExprStr) {
		if (this.nameExpr == null) {
			this.nameExpr = (StringMetaData) MetaDataFactory.createMetadata(this.parentNode,
					ConfigConstants.MetaDataTypes.NAME_EXPR);
		}
		this.nameExpr.setValue(nameExprStr);
	}

	public String getActionNameString() {
		if (actionName == null) {
			return null;
		}
		return actionName.getValue();
	}

	public void setActionNameString(String actionNameStr) {
		if (this.actionName == null) {
			this.actionName = (StringMetaData) MetaDataFactory.createMetadata(this.parentNode,
					ConfigConstants.MetaDataTypes.NAME_EXPR_DISP);
		}
		this.actionName.setValue(actionNameStr);
	}

	/**
	 * Only a non-physical reference takes values, and every field is overwritten from the source.
	 * The flag becomes false when the source has none, and selectFrom is cleared when the source's
	 * value is null or empty. The three other strings get a child holding the source value, even
	 * when that value is null.
	 */
	@Override
	public void merge(IMetaData metaData) {
		if (!this.isPhysical && (metaData instanceof ReferenceMetaData)) {
			ReferenceMetaData refMD = (ReferenceMetaData) metaData;
			setDisplayAsEnum(refMD.isDisplayAsEnum());
			setExcludeString(refMD.getExcludeString());
			setNameExpressionString(refMD.getNameExpressionString());
			setSelectFromString(refMD.getSelectFromString());
			setActionNameString(refMD.getActionNameString());
		}
	}

	/**
	 * Copies only the children that exist. Because setSelectFromString drops an empty value, an
	 * empty selectFrom in the source leaves the copy without that child.
	 */
	@Override
	public Object clone() {
		ReferenceMetaData clone = (ReferenceMetaData) MetaDataFactory.createMetadata(parentNode, this.type);
		if (this.displayAsEnum != null) {
			clone.setDisplayAsEnum(this.displayAsEnum.getValue());
		}
		if (this.excludeMD != null) {
			clone.setExcludeString(this.excludeMD.getValue());
		}
		if (this.nameExpr != null) {
			clone.setNameExpressionString(this.nameExpr.getValue());
		}
		if (this.selectFrom != null) {
			clone.setSelectFromString(this.selectFrom.getValue());
		}
		if (this.actionName != null) {
			clone.setActionNameString(this.actionName.getValue());
		}

		return clone;
	}

	@Override
	public IMetaData getSubMetadata(String mdName) {
		if ("md:selectfrom".equals(mdName)) {
			return selectFrom;
		} else if ("md:exclude".equals(mdName)) {
			return excludeMD;
		} else if ("md:nameexpr".equals(mdName)) {
			return nameExpr;
		} else if ("md:actionname".equals(mdName)) {
			return actionName;
		} else if ("md:dispalyasenum".equals(mdName)) {
			return displayAsEnum;
		}
		return null;
	}

	/**
	 * The flag is set only from a String value, parsed without trimming, and any other value type
	 * for md:dispalyasenum is ignored. For the string keys, a non-String value throws
	 * ClassCastException at the cast.
	 */
	@Override
	public void setSubMetadata(String mdName, Object value) {
		if ("md:selectfrom".equals(mdName)) {
			setSelectFromString((String) value);
		} else if ("md:exclude".equals(mdName)) {
			setExcludeString((String) value);
		} else if ("md:nameexpr".equals(mdName)) {
			setNameExpressionString((String) value);
		} else if ("md:actionname".equals(mdName)) {
			setActionNameString((String) value);
		} else if ("md:dispalyasenum".equals(mdName) && (value instanceof String)) {
			setDisplayAsEnum(Boolean.parseBoolean((String) value));
		}
	}
}
