/*
 * Static helpers for W3C DOM nodes that keep no state. suportedMetadata checks whether a node's
 * name maps to a metadata type in a fixed accepted set. setMetadata turns such a node into a
 * metadata object through MetaDataFactory and attaches it to a CNode.
 */
package com.mellano.config.core.model.jdomhelpers;

import com.mellano.config.CNode;
import com.mellano.config.core.model.metadata.MetaDataFactory;
import com.mellano.config.core.util.ConfigConstants;
import com.mellano.config.core.util.ConfigUtil;

import org.w3c.dom.Node;

public class NoMetadataMode {

	/**
	 * Maps the node name to a metadata type with ConfigUtil.getMetadataType; a name with no type
	 * returns false.
	 */
	public static boolean suportedMetadata(Node node) {

		ConfigConstants.MetaDataTypes metadata =
			ConfigUtil.getMetadataType(node.getNodeName()) ;
		if (metadata == null) {
		   return false;
		}

		// Returns true only when the type is one of the listed constants; a name that maps to a
		// type outside the list still returns false.
		if (!metadata.equals(ConfigConstants.MetaDataTypes.IS_HIDDEN) &&
			!metadata.equals(ConfigConstants.MetaDataTypes.IS_GROUP) &&
			!metadata.equals(ConfigConstants.MetaDataTypes.IS_CUST) &&
			!metadata.equals(ConfigConstants.MetaDataTypes.IS_ARRAY) &&
			!metadata.equals(ConfigConstants.MetaDataTypes.IS_ATTRIBUTE) &&
			!metadata.equals(ConfigConstants.MetaDataTypes.IS_MANDATORY) &&
			!metadata.equals(ConfigConstants.MetaDataTypes.IS_READONLY) &&
			!metadata.equals(ConfigConstants.MetaDataTypes.IS_STICKY) &&
			!metadata.equals(ConfigConstants.MetaDataTypes.IS_SYSTEM) &&
			!metadata.equals(ConfigConstants.MetaDataTypes.DISPLAY_AS_ENUM) &&
			!metadata.equals(ConfigConstants.MetaDataTypes.TYPE) &&
			!metadata.equals(ConfigConstants.MetaDataTypes.DESCRIPTION) &&
			!metadata.equals(ConfigConstants.MetaDataTypes.COMMENT) &&
			!metadata.equals(ConfigConstants.MetaDataTypes.DISPLAY) &&
			!metadata.equals(ConfigConstants.MetaDataTypes.EXPRESSION) &&
			!metadata.equals(ConfigConstants.MetaDataTypes.INCLUDE) &&
			!metadata.equals(ConfigConstants.MetaDataTypes.CHILDTEMPLATE) &&
			!metadata.equals(ConfigConstants.MetaDataTypes.ENUM) &&
			!metadata.equals(ConfigConstants.MetaDataTypes.CUSTUM) &&
			!metadata.equals(ConfigConstants.MetaDataTypes.REFERENCE) &&
			!metadata.equals(ConfigConstants.MetaDataTypes.PROXY) &&
			!metadata.equals(ConfigConstants.MetaDataTypes.INSTANCE) &&
			!metadata.equals(ConfigConstants.MetaDataTypes.INHERIT) &&
			!metadata.equals(ConfigConstants.MetaDataTypes.CUSTOMIZE) &&
			!metadata.equals(ConfigConstants.MetaDataTypes.IS_ARRAY_AS_NODE) &&
			!metadata.equals(ConfigConstants.MetaDataTypes.EFFECTIVE_ROOT) &&
			!metadata.equals(ConfigConstants.MetaDataTypes.RANGE) &&
			!metadata.equals(ConfigConstants.MetaDataTypes.VALIDATION_MD) &&
		    !metadata.equals(ConfigConstants.MetaDataTypes.REFERENCE_TYPE)){
		   return false;
		} else {
		   return true;
		}

	}

	  
	  /**
	   * Creates a metadata element from the xml node and adds it to the node
	   * 
	   * @param ascNode - the node the metadata is added to
	   * @param node - xml node that represents the m-d element
	   */
	  public static void setMetadata(CNode ascNode, Node node) {
			  // MetaDataFactory receives both the target CNode and the XML node and builds the
			  // metadata, which addMetadata then attaches to ascNode.
			  ascNode.addMetadata(MetaDataFactory.createMetadata(ascNode, node));
	  }

	
}
