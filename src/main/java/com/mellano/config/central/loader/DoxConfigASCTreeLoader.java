/*
 * Builds one ASC configuration entry per root configuration that the data source returns, and
 * gives each root that has data an initialized ConfigManager. The context-taking load stores the
 * chosen context in mContext, fetches data entries with the given filters and keeps only entries
 * whose configuration name equals their root name. For each root with data it creates an
 * XMLDoxConfigToResource, and loadFilter turns that into an initialized ConfigManager held as the
 * entry's data. Entries that raise KeyNotFoundException are left out of the result rather than
 * failing the whole load.
 */
package com.mellano.config.central.loader;

import com.mellano.config.ConfigManager;
import com.mellano.config.central.context.ASCConfigContextImpl;
import com.mellano.config.central.context.ConfigContext;
import com.mellano.config.central.datasource.ConfigDataSource;
import com.mellano.config.central.entry.ASCConfigEntryImpl;
import com.mellano.config.central.entry.DataConfigEntry;
import com.mellano.config.central.entry.DataConfigEntryImpl;
import com.mellano.config.central.entry.list.ASCConfigEntryList;
import com.mellano.config.central.entry.list.ConfigEntryList;
import com.mellano.config.central.entry.list.DataConfigEntryList;
import com.mellano.config.central.exceptions.DoxConfigException;
import com.mellano.config.central.exceptions.KeyNotFoundException;
import com.mellano.config.central.filter.ConfigFilter;
import com.mellano.config.core.exception.ConfigException;
import com.mellano.config.core.util.logging.ConfigLogManager;
import com.mellano.config.core.util.logging.IConfigLogger;

import java.util.List;

/**
 * This implementation of {@link DoxConfigLoader} loads configuration data using the
 * ConfigManager implementation.
 */
public class DoxConfigASCTreeLoader   implements DoxConfigLoader {
	
	protected IConfigLogger m_logger =
	        ConfigLogManager.getInstance().getLogger(this.getClass().getName());
	
	/**
	 * Holds the context of the latest load call and is overwritten on every call, so two loads
	 * running on one instance share it.
	 */
	private ConfigContext mContext;
	/**
	 * Loads a {@link ConfigManager} instance per each configuration file that will be loaded using the {@link XMLDoxConfigToResource} mechanism.
	 * @throws ConfigException 
     */
	public ConfigEntryList load(List<ConfigFilter> filters, ConfigDataSource fetcher) throws ConfigException {
		// by default, load the configuration with regular context.
		return load(null , filters, fetcher);
	}
	
	@Override
	public ConfigEntryList load(ConfigContext context, List<ConfigFilter> filters, ConfigDataSource fetcher) throws ConfigException {
		ConfigEntryList configuration = new ASCConfigEntryList();

		// A null context becomes a fresh ASCConfigContextImpl, because the casts below and the
		// ConfigManager lookups need a context of that type.
		if (context == null)
			mContext = new ASCConfigContextImpl();
		else 
		mContext = context;
		
		
		DataConfigEntryList allResultsList = fetcher.fetch(filters, mContext);
		
		for (DataConfigEntry dataEntry : allResultsList.getList()) {
				
			try {
				ASCConfigEntryImpl ascEntry = new ASCConfigEntryImpl(dataEntry.getComponentId(),dataEntry.getInstanceId(),
						dataEntry.getConfigurationName(), dataEntry.getEnvironmentID(), 
						dataEntry.getRootConfigurationName(), dataEntry.getModificationDateTime(), dataEntry.isEncrypted());

				// Only root entries are added to the result; entries whose configuration name
				// differs from their root name are never added here.
				if (dataEntry.getConfigurationName().equals(dataEntry.getRootConfigurationName())) {
					// A root entry with null data is still added, but it carries no ConfigManager.
					if (dataEntry.getEntryData() != null) {		
						// Unless the context is independent, only one root with data may be
						// loaded. The size check counts every entry already added, including roots
						// without data, so a data-less root followed by a root with data also
						// throws.
						if (configuration.getSize() > 0 && !((ASCConfigContextImpl)mContext).isIndependent()) {
							m_logger.error("DoxConfigASCTreeLoader_OneInstanceOfConfigManagerForMultipleConfigurations");
		                    String message = m_logger.format("DoxConfigASCTreeLoader_OneInstanceOfConfigManagerForMultipleConfigurations");
		                    throw new DoxConfigException(message);
		                }
						
						XMLDoxConfigToResource xml = new XMLDoxConfigToResource((DataConfigEntryImpl)dataEntry, fetcher, mContext);
						ascEntry = loadFilter(mContext, xml, ascEntry);
					}
					configuration.add(ascEntry);
					
				}

			} catch (KeyNotFoundException e) {
				// entries whose key is not found are skipped
			}
		}

		return configuration;
	}

	/**
	 * Takes an independent ConfigManager or the instance for the context, depending on the
	 * context's flag. It points the manager at the XML resource, initializes it and stores it as
	 * the entry's data. Any initialization failure is rethrown as a DoxConfigException that names
	 * the XML location.
	 */
	private ASCConfigEntryImpl loadFilter(ConfigContext context, XMLDoxConfigToResource xml, ASCConfigEntryImpl configEntry) throws ConfigException {
		
		ASCConfigContextImpl inputContext = (ASCConfigContextImpl)context;
		ConfigManager mgr;
		
		if (inputContext.isIndependent())
			mgr = ConfigManager.getIndependentInstance(null, inputContext.getContext());
		else
			mgr  = ConfigManager.getInstance(inputContext.getContext());
		
		

		try {
			// The missing-segment setting and the resource are applied before initialize() is
			// called on the same manager.
			mgr.setIgnoreMissingSegmentFiles(inputContext.isIgnoreMissingFiles());
			mgr.setXMLToResourceImpl(xml);
			mgr.initialize();

		} catch (ConfigException e) {
			m_logger.error("DoxConfigASCTreeLoader_errorInitializingConfigurationTree",xml.getXMLLocation());
			String message = m_logger.format("DoxConfigASCTreeLoader_errorInitializingConfigurationTree",xml.getXMLLocation());
			throw new DoxConfigException(message,e);
		
		}
		
		configEntry.setEntryData(mgr);
		return configEntry;
	}

}
