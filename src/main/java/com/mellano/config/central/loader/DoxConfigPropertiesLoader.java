package com.mellano.config.central.loader;

import com.mellano.config.central.context.ConfigContext;
import com.mellano.config.central.context.PropertiesConfigContextImpl;
import com.mellano.config.central.datasource.ConfigDataSource;
import com.mellano.config.central.entry.ConfigEntry;
import com.mellano.config.central.entry.DataConfigEntry;
import com.mellano.config.central.entry.PropertiesConfigEntryImpl;
import com.mellano.config.central.entry.list.ConfigEntryList;
import com.mellano.config.central.entry.list.DataConfigEntryList;
import com.mellano.config.central.entry.list.PropertiesConfigEntryList;
import com.mellano.config.central.exceptions.DoxConfigException;
import com.mellano.config.central.filter.ConfigFilter;
import com.mellano.config.core.util.logging.ConfigLogManager;
import com.mellano.config.core.util.logging.IConfigLogger;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.util.List;
import java.util.Properties;

/**
 * This implementation of {@link DoxConfigLoader} loads configuration data using a Properties implementation.
 */
public class DoxConfigPropertiesLoader implements DoxConfigLoader {

	protected IConfigLogger m_logger =
	        ConfigLogManager.getInstance().getLogger(this.getClass().getName());
	private ConfigContext mContext;

	/**
	 * Implemented method for this loader type. 
	 */
	@Override
	public ConfigEntryList load(ConfigContext context, List<ConfigFilter> filters, ConfigDataSource fetcher) throws DoxConfigException{

		// The fetch receives the caller's context, possibly null, before the default is
		// substituted. Only the conversion below uses the substituted context.
		DataConfigEntryList configEntryList = fetcher.fetch( filters, context);

		// Stored in a field read by convertDataToProperties; each call replaces it.
		if(context != null) mContext = context;
		else mContext = new PropertiesConfigContextImpl();

		return resolve(configEntryList);
	}

	/**
	 * Resolve the DataConfigEntry objects into PropertiesConfigEntry oblects for Properties files creation.
	 * @param dataConfigEntries - a list of data entries loaded by the data source.
	 * @return - List of {@link ConfigEntry} objects.
	 * @throws DoxConfigException
	 */
	private ConfigEntryList resolve(DataConfigEntryList dataConfigEntries) throws DoxConfigException {

		// Builds one properties entry per data entry. An IOException on any entry aborts the whole
		// list.
		ConfigEntryList propertiesConfigEntriesList = new PropertiesConfigEntryList();
		for (DataConfigEntry configDataEntry : dataConfigEntries.getList()) {

			ConfigEntry propertiesEntry = convertDataToProperties(configDataEntry);
			propertiesConfigEntriesList.add(propertiesEntry);
		}

		return propertiesConfigEntriesList;
	}

	/**
	 * Convert the data model to the required data model in order to create properties files.
	 * @param configDataEntry - a data object to convert.
	 * @return A {@link PropertiesConfigEntryImpl} object.
	 * @throws DoxConfigException - wrapper exception.
	 */
	private ConfigEntry convertDataToProperties(DataConfigEntry configDataEntry) throws DoxConfigException {

		// The argument order starts with the environment, unlike the ASC entry constructor, which
		// starts with the component.
		ConfigEntry propertiesEntry = new PropertiesConfigEntryImpl(
				configDataEntry.getEnvironmentID(),
				configDataEntry.getComponentId(), 
				configDataEntry.getConfigurationName(),
				configDataEntry.getInstanceId(),
				configDataEntry.getRootConfigurationName(),
				configDataEntry.getModificationDateTime(),
				configDataEntry.isEncrypted());
		try {

			String data = mContext.getEntryDataByContext(configDataEntry);
			// Null data loads as an empty Properties. The text is read as characters through
			// Properties.load(Reader), so no charset conversion takes place.
			Reader is = new StringReader(data == null ? "" : data);
			Properties properties = new Properties();
			properties.load(is);
			((PropertiesConfigEntryImpl)propertiesEntry).setEntryData(properties);

		} catch (IOException e) {

			// The entry is identified in the message by its fields joined with commas.
			m_logger.error("DoxConfigPropertiesLoader_errorLoadProperties", configDataEntry.toString(","));
			String message = m_logger.format("DoxConfigPropertiesLoader_errorLoadProperties", configDataEntry.toString(","));
			throw new DoxConfigException(message,e);
		}

		return propertiesEntry;
	}
	


}
