/*
 * Builds metadata objects from an XML node, a type or a name, using the type's getMetadata to make
 * each new instance. Only the node overload runs init on the new object; the other two set just
 * the parent node.
 */
package com.mellano.config.core.model.metadata;

import com.mellano.config.CNode;
import com.mellano.config.core.util.ConfigConstants;
import com.mellano.config.core.util.ConfigUtil;

import org.w3c.dom.Node;

public class MetaDataFactory {

	/**
	 * Creates metadata object by node.
	 */
	public static IMetaData createMetadata(CNode parentNode, Node node) {
		ConfigConstants.MetaDataTypes type = ConfigUtil.getMetadataType(node.getNodeName());
		// A node can hold several validation children, and all of them go into one
		// ValidationMetaData per parent node: the first call creates and registers it, and later
		// calls add to it and return that same object.
		if (type == ConfigConstants.MetaDataTypes.VALIDATION_MD) { // Validation MetaData
			ValidationMetaData validationMD = (ValidationMetaData) parentNode
					.getMetadataRaw(ConfigConstants.MetaDataTypes.VALIDATION_MD);
			if (validationMD == null) {
				validationMD = (ValidationMetaData) createMetadata(parentNode,
						ConfigConstants.MetaDataTypes.VALIDATION_MD);
				parentNode.addMetadata(validationMD);
			}
			validationMD.addValidation(parentNode, node);
			return validationMD;
		} else { // Other MetaData
			IMetaData metadata = type.getMetadata();
			metadata.init(parentNode, node);
			return metadata;
		}
	}

	/**
	 * Creates metadata object by Type.
	 */
	public static IMetaData createMetadata(CNode parentNode, ConfigConstants.MetaDataTypes type) {
		IMetaData metadata = type.getMetadata();
		metadata.setParentNode(parentNode);
		return metadata;
	}

	/**
	 * Creates metadata object by name.
	 */
	public static IMetaData createMetadata(CNode parentNode, String mdName) {
		ConfigConstants.MetaDataTypes type = ConfigUtil.getMetadataType(mdName);

		// A name that maps to no type yields null instead of metadata.
		if (type == null) {
			return null;
		}

		IMetaData metadata = type.getMetadata();
		metadata.setParentNode(parentNode);
		return metadata;

	}

}
