/*
 * Adds writing to the custom attribute handler: set adds or updates, remove deletes, and
 * isInherited reports whether an attribute comes from elsewhere. Each branches on the same
 * no-metadata flag as the base class. In the row store the node must be a MutableNodeImpl and
 * matched rows MutableNode, or the casts throw.
 */
package com.mellano.config.core.util.custom.attributes;

import com.mellano.config.CNode;
import com.mellano.config.core.exception.ConfigException;
import com.mellano.config.core.model.ExpandedNodeImpl;
import com.mellano.config.core.model.MutableNode;
import com.mellano.config.core.model.MutableNodeImpl;
import com.mellano.config.core.model.metadata.CustomMetaData;
import com.mellano.config.core.util.ConfigConstants;

import java.util.List;

public class MutableCustomAttributesHandler extends CustomAttributesHandler
{
	public MutableCustomAttributesHandler(CNode f_node)
	{
		super(f_node);
	}
	
	// set
	public String set(String f_name, String f_value) throws  ConfigException
	{

		String oldValue = null;
		if (noMetadataMode)
		{
			CustomMetaData custMD = (CustomMetaData) node.getMetadata(ConfigConstants.MetaDataTypes.CUSTUM);
			if (custMD == null) 
			{
				custMD = new CustomMetaData();
				// The object returned by addMetadata is kept and written to, not the one just
				// created.
				custMD = (CustomMetaData) node.addMetadata(custMD);
			}
			// add or update 
			oldValue = custMD.getCustomAttributeValue(f_name);
			custMD.add(f_name, f_value);
		}
		else
		{
			MutableNode customNode = (MutableNode) getAttribute(f_name);
			// A new row leaves oldValue null, so set returns null both for new attributes and for
			// ones whose old value was null.
			if (customNode == null) ((MutableNodeImpl)node).addCustomAttribute(f_name, f_value);
			else
			{
				oldValue = customNode.getChildNode("val").getString();
				customNode.getChildNode("val").setValue(f_value);
			}

		}
		return oldValue;
	}
	
	public boolean remove(String f_name) throws  ConfigException
	{
		if (noMetadataMode)
		{
			CustomMetaData custMD = (CustomMetaData) node.getMetadata(ConfigConstants.MetaDataTypes.CUSTUM);
			if (custMD == null) return false;
			else
			{
				// Returns true only when a field was actually removed; an unknown name gives
				// false, not an exception.
				if (custMD.removeCustomAttributeField(f_name) != null)  return true;
				else return false;
			}
			
		}
		else return ((MutableNodeImpl) node).removeCustomAttribute(f_name);
	}

	public boolean isInherited(String f_name) throws ConfigException
	{
		if (noMetadataMode)
		{
			CustomMetaData custMD = (CustomMetaData) node.getMetadata(ConfigConstants.MetaDataTypes.CUSTUM);
			if (custMD == null) throw new ConfigException("No Such Attribute");

			CustomMetaData.CustomAttribute attr =  custMD.getCustomAttribute(f_name);
			if (attr == null) throw new ConfigException("No Such Attribute");

			// A non-physical attribute counts as inherited at once. A physical one is inherited
			// only if some origin of the expanded node also defines the name; a physical attribute
			// found on no origin falls through to false.
			if (!attr.isPhysical ()) return true;

			List<CNode> originsList = ((ExpandedNodeImpl)node).getOrigins();
			for (CNode node: originsList)
			{
				CustomMetaData orgCustMD = (CustomMetaData) node.getMetadata(ConfigConstants.MetaDataTypes.CUSTUM);
				if (orgCustMD != null)
					if (orgCustMD.hasCustomAttribute(f_name)) return true;
			}
		}
		else
		{
			MutableNode customNode = (MutableNode) getAttribute(f_name);
			if (customNode == null) throw new ConfigException("No Such Attribute");
			return !customNode.isPrime();
		}

		return false;

	}
}
