/*
 * Collects a list of validation entries, each with optional rule, ignore-class, description and
 * severity strings held as StringMetaData children. init sets the parent node and appends one
 * entry parsed from the given DOM node, so repeated init or addValidation calls keep appending.
 * merge appends non-physical copies of another object's entries. clone builds a new object through
 * MetaDataFactory that holds copies of every entry.
 */
package com.mellano.config.core.model.metadata;

import com.mellano.config.CNode;
import com.mellano.config.core.util.ConfigConstants;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ValidationMetaData extends ListMetaData implements IListMetadata {

	/**
	 * Null until the first entry is added. getValidations returns this list itself, so callers get
	 * null when nothing has been added.
	 */
	private List<ValidationElem> validations;

	public ValidationMetaData() {
		super(ConfigConstants.MetaDataTypes.VALIDATION_MD);
	}

	@Override
	public void init(CNode parentNode, Node node) {
		setParentNode(parentNode);
		addValidation(parentNode, node);
	}

	/**
	 * Appends regardless of this object's physical flag, so merging the same source twice adds its
	 * entries twice. Each added copy is marked non-physical.
	 */
	@Override
	public void merge(IMetaData metaData) {
		if (metaData instanceof ValidationMetaData) {
			ValidationMetaData validationMD = (ValidationMetaData) metaData;
			List<ValidationElem> validationList = validationMD.getValidations();
			if (validationList != null) {
				for (ValidationElem validationElem : validationList) {
					ValidationElem clone = validationElem.clone();
					clone.setPhysical(Boolean.FALSE);
					addValidation(clone);
				}
			}
		}
	}

	public List<ValidationElem> getValidations() {
		return validations;
	}

	@Override
	public Object clone() {
		ValidationMetaData clone = (ValidationMetaData) MetaDataFactory.createMetadata(this.parentNode, this.type);
		if (this.validations != null) {
			for (ValidationElem validationElem : this.validations) {
				clone.addValidation(validationElem.clone());
			}
		}
		return clone;
	}

	/**
	 * Only element children are examined. An md:isarray element stops the scan and drops the whole
	 * entry, even if a rule or severity was already read. Unknown elements are ignored, and a
	 * repeated name keeps its last value. An entry with no known children is still added.
	 */
	public void addValidation(CNode parentNode, Node node) {
		ValidationElem validationElem = new ValidationElem();
		NodeList children = node.getChildNodes();
		boolean skip = false;
		for (int i = 0; i < children.getLength(); i++) {
			Node elem = children.item(i);
			if (elem.getNodeType() == Node.ELEMENT_NODE) {
				if (elem.getNodeName().equals("md:isarray")) {
					skip = true;
					break;
				} else if (elem.getNodeName().equals("md:description")) {
					validationElem.description = (StringMetaData) MetaDataFactory.createMetadata(parentNode,
							ConfigConstants.MetaDataTypes.VALIDATION_DESC_MD);
					validationElem.description.setValue(getText(elem));
				} else if (elem.getNodeName().equals("md:ignoreclass")) {
					validationElem.ignoreClass = (StringMetaData) MetaDataFactory.createMetadata(parentNode,
							ConfigConstants.MetaDataTypes.VALIDATION_IGN_MD);
					validationElem.ignoreClass.setValue(getText(elem));
				} else if (elem.getNodeName().equals("md:rule")) {
					validationElem.rule = (StringMetaData) MetaDataFactory.createMetadata(parentNode,
							ConfigConstants.MetaDataTypes.VALIDATION_RULE_MD);
					validationElem.rule.setValue(getText(elem));
				} else if (elem.getNodeName().equals("md:severity")) {
					validationElem.severity = (StringMetaData) MetaDataFactory.createMetadata(parentNode,
							ConfigConstants.MetaDataTypes.VALIDATION_SEV_MD);
					validationElem.severity.setValue(getText(elem));
				}
			}

		}
		if (!skip) {
			addValidation(validationElem);
		}
	}

	private void addValidation(ValidationElem validationElem) {
		if (validations == null) {
			validations = new ArrayList<ValidationMetaData.ValidationElem>();
		}
		validations.add(validationElem);
	}

	/**
	 * This is a non-static inner class, so its setters create children with the enclosing
	 * ValidationMetaData's parentNode.
	 */
	public class ValidationElem {
		private StringMetaData rule;
		private StringMetaData ignoreClass;
		private StringMetaData description;
		private StringMetaData severity;
		/**
		 * Defaults to true for entries parsed from XML; merge sets it to false on the copies it
		 * adds.
		 */
		private boolean isPhysical = true;

		public void setDescription(String description) {
			if (this.description == null) {
				this.description = (StringMetaData) MetaDataFactory.createMetadata(parentNode,
						ConfigConstants.MetaDataTypes.VALIDATION_DESC_MD);
			}
			this.description.setValue(description);
		}

		public String getDescription() {
			if (description == null) {
				return null;
			}
			return description.getValue();
		}

		public void setIgnoreClass(String ignoreClass) {
			if (this.ignoreClass == null) {
				this.ignoreClass = (StringMetaData) MetaDataFactory.createMetadata(parentNode,
						ConfigConstants.MetaDataTypes.VALIDATION_IGN_MD);
			}
			this.ignoreClass.setValue(ignoreClass);
		}

		public String getIgnoreClass() {
			if (ignoreClass == null) {
				return null;
			}
			return ignoreClass.getValue();
		}

		public void setRule(String rule) {
			if (this.rule == null) {
				this.rule = (StringMetaData) MetaDataFactory.createMetadata(parentNode,
						ConfigConstants.MetaDataTypes.VALIDATION_RULE_MD);
			}
			this.rule.setValue(rule);
		}

		public String getRule() {
			if (rule == null) {
				return null;
			}
			return rule.getValue();
		}

		public void setSeverity(String severity) {
			if (this.severity == null) {
				this.severity = (StringMetaData) MetaDataFactory.createMetadata(parentNode,
						ConfigConstants.MetaDataTypes.VALIDATION_SEV_MD);
			}
			this.severity.setValue(severity);
		}

		public String getSeverity() {
			if (severity == null) {
				return null;
			}
			return severity.getValue();
		}

		/**
		 * Deep-copies each child through StringMetaData.clone, which keeps each child's own
		 * physical flag. The copy is created with new ValidationElem() inside this entry, so its
		 * enclosing instance is this entry's owner, not the object it is later added to.
		 */
		public ValidationElem clone() {
			ValidationElem clone = new ValidationElem();
			if (this.description != null) {
				clone.description = (StringMetaData) this.description.clone();
			}
			if (this.ignoreClass != null) {
				clone.ignoreClass = (StringMetaData) this.ignoreClass.clone();
			}
			if (this.rule != null) {
				clone.rule = (StringMetaData) this.rule.clone();
			}
			if (this.severity != null) {
				clone.severity = (StringMetaData) this.severity.clone();
			}
			clone.isPhysical = this.isPhysical;
			return clone;
		}

		public void setPhysical(boolean isPhysical) {
			this.isPhysical = isPhysical;

		}

		public boolean isPhysical() {
			return this.isPhysical;
		}
	}

}
