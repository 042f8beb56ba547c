package com.mellano.config.core.model;

import com.mellano.config.ConfigManager;
import com.mellano.config.core.exception.ConfigException;
import com.mellano.config.core.model.db.XMLClobToResourceImpl;
import com.mellano.config.core.model.ejb.XMLConfigURLToResourceImpl;
import com.mellano.config.core.util.ConfigUtil;
import com.mellano.config.core.util.logging.ConfigLogManager;
import com.mellano.config.core.util.logging.IConfigLogger;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Properties;

/**
 * 
 * Factory for XMLToResource Implementers.
 * 
 *
 */
public class XMLToResourceFactory {

	/**
	 * Shared by all factory methods to log an empty-location error before throwing.
	 */
	private static IConfigLogger m_logger = ConfigLogManager.getInstance().getLogger(XMLToResourceFactory.class.getName());
	
	/**
	 * A factory method which creates an XMLToResource implementation according to the given location format
	 * @param location
	 * @return XMLToResource implementaion
	 * @throws ConfigException
	 */
	public static XMLToResource newInstance(String location) throws ConfigException {
		XMLToResource resource;

		// location must not be null; it is dereferenced here, before the empty check.
		location = location.replace('\\', '/');

		if (!ConfigUtil.isEmptyString(location))
		{
			//first let's check if this is a file url
			if (location.startsWith("file:"))
			{
				try {
					resource = new XMLFileToResourceImpl(new URL(location));
				} catch (MalformedURLException e)
				{
					resource = new XMLFileToResourceImpl(location);
				}

			} else if(location.startsWith("db:jdbc:")) {
				// An empty mapping is passed, so this overload gives the CLOB resource no mapping
				// properties.
				resource = new XMLClobToResourceImpl(location, new Properties()); 

			}
			else if (location.startsWith("ejb:")) 
			{
				resource = new XMLConfigURLToResourceImpl(location, new Properties()); 
			}
			else
			{
				try 
				{ 
					resource = new XMLToResourceBase(location); 
				}
				catch (ConfigException e) 
				{ 
					// A location with no URL scheme, such as "conf/root.conf", fails URL parsing
					// and is treated as a file path.
					resource = new XMLFileToResourceImpl(location); 
				}
			}
		}
		else
		{
			m_logger.error("config_CoreResourceLocationEmptyError", new Object[]{});
			throw new ConfigException(m_logger.format("config_CoreResourceLocationEmptyError"));
		}
		
		return resource;
	}
	
	/**
	 * A factory method which creates an XMLToResource implementation according to the given location format
	 * @param url
	 * @return XMLToResource implementation
	 * @throws ConfigException
	 */
	public static XMLToResource newInstance(URL url) throws ConfigException 
	{
		// url must not be null.
		String location = url.toString();
		
		return newInstance(location);
		
	}
	
	/**
	 * A factory method which creates an XMLToResource implementation according to the given location format
	 * @param location
	 * @return XMLToResource implementaion
	 * @throws ConfigException
	 */
	public static XMLToResource newInstance(String location, Properties mappingProperties) throws ConfigException {
		XMLToResource resource;
		
		// Unlike the single-argument overload, backslashes are not normalized and ejb: has no
		// branch, so ejb: and plain URLs become file resources.
		if (!ConfigUtil.isEmptyString(location))
		{
			//first let's check if this is a file url
			if (location.startsWith("file:"))
			{
				try {
					resource = new XMLFileToResourceImpl(new URL(location));
				} catch (MalformedURLException e)
				{
					resource = new XMLFileToResourceImpl(location);
				}

			} else if(location.startsWith("db:jdbc:")) {
				resource = new XMLClobToResourceImpl(location, mappingProperties);
			}
			else
			{
				resource = new XMLFileToResourceImpl(location);
			}
		}
		else
		{
			m_logger.error("config_CoreResourceLocationEmptyError", new Object[]{});
			throw new ConfigException(m_logger.format("config_CoreResourceLocationEmptyError"));
		}
		
		return resource;
	}
	
	/**
	 * A factory method which first looks up an existing cached resource in the Resource-LookUp and creates a new XMLToResource only if none is found
	 * @param location
	 * @param mgr
	 * @param baseResource
	 * @return new or cached XMLToResource object
	 * @throws ConfigException
	 */
	public static XMLToResource newInstance(String location, ConfigManager mgr, XMLToResource baseResource) throws ConfigException 
	{
		// A cached resource always wins; with no cache hit and no base resource the result is
		// null.
		XMLToResource resource = mgr.getConfigLookUp().getResource(location);
		if(resource == null && baseResource != null){
			resource = baseResource.createResource(location);
		}
		return resource;
	}


}
