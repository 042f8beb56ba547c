/*
 * Reads a node's custom attributes as name/value string pairs from one of two stores, picked once
 * at construction. When the config manager reports no-metadata mode, the pairs come from a
 * CustomMetaData object attached to the node. Otherwise they come from the node's custom child
 * rows, each holding a "name" child and a "val" child. getCustoms, get and hasAttributes each
 * branch on that flag, and get reuses getAttribute to find the row. Here set, remove and
 * isInherited only throw; MutableCustomAttributesHandler overrides them.
 */
package com.mellano.config.core.util.custom.attributes;

import com.mellano.config.CNode;
import com.mellano.config.core.exception.ConfigException;
import com.mellano.config.core.model.NodeImpl;
import com.mellano.config.core.model.metadata.CustomMetaData;
import com.mellano.config.core.util.ConfigConstants;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CustomAttributesHandler 
{
	public CustomAttributesHandler(CNode f_node) 
	{
		// The cast requires a NodeImpl; any other CNode fails here with ClassCastException.
		node = (NodeImpl) f_node;
		noMetadataMode  = f_node.getConfigManager().isNoMetadataMode();
	}

	// return custom attributes copy
	public Map<String, String> getCustoms () throws ConfigException
	{
		// A new map is built on each call, so callers may change it without touching the node; a
		// name that appears twice keeps the value of its last entry.
		Map<String, String> map = new HashMap<String, String>();

		if (noMetadataMode) 
		{
			CustomMetaData customMD = (CustomMetaData) node.getMetadata(ConfigConstants.MetaDataTypes.CUSTUM);
			if (customMD != null)
			{
				Collection<CustomMetaData.CustomAttribute> attrList = customMD.getCustomAttributeFields();
				for(CustomMetaData.CustomAttribute customAttribute : attrList) 
					map.put(customAttribute.getName(), customAttribute.getValue());
			}
		}
		else
		{
			List<CNode> customs = node.getCustoms();
			for(CNode node : customs) 
				map.put(node.getChildNode("name").getString(), node.getChildNode("val").getString());
		}
        return map;
	}
	
	public String set(String f_name, String f_value) throws  ConfigException
	{
		throw new UnsupportedOperationException();
	}
	
	public CNode getAttribute (String f_name) throws  ConfigException
	{
		// The row lookup covers only the child-row store, so in no-metadata mode this method
		// returns null whatever the name.
		if (noMetadataMode){return null;}
		if (f_name == null) {return null;}

		List<CNode> customsList = node.getCustoms();
		CNode returnCustomAttribute = null;

		if (customsList != null && !customsList.isEmpty())
		{
			for(CNode row : customsList)
			{
				CNode nameProperty = row.getChildNode("name");
				// The first row whose name matches is returned; later rows with the same name are
				// never reached.
				if (f_name.equals(nameProperty.getString()))
				{
					returnCustomAttribute = row;
					break;
				}
			}
		}
		else {return null;}

		return returnCustomAttribute;
	}

	public String get (String f_name) throws  ConfigException
	{
		if (noMetadataMode)
		{
			CustomMetaData customMD = (CustomMetaData) node.getMetadata(ConfigConstants.MetaDataTypes.CUSTUM);
			if (customMD == null) return null;
			return customMD.getCustomAttributeValue(f_name);
		}
		else
		{
			CNode returnCustomAttribute = getAttribute(f_name);
			if (returnCustomAttribute == null) return null;
			else return returnCustomAttribute.getChildNode("val").getString();
		}
	}
	
	public boolean remove(String f_name) throws  ConfigException
	{
		throw new UnsupportedOperationException();
	}

	public boolean isInherited(String f_name) throws ConfigException
	{
		throw new UnsupportedOperationException();
	}

	public boolean hasAttributes() throws ConfigException
	{
		if (noMetadataMode)
		{
			CustomMetaData customMD = (CustomMetaData) node.getMetadata(ConfigConstants.MetaDataTypes.CUSTUM);
			// In no-metadata mode this is true as soon as a custom metadata object is attached,
			// however many attributes it holds.
			if (customMD == null)
				return false;
			else return true;
		}
		else return node.hasCustomFields();
	}

	protected NodeImpl node = null;
	/**
	 * Read once in the constructor, so each handler stays in the mode it started with.
	 */
	protected boolean noMetadataMode = false;
}
