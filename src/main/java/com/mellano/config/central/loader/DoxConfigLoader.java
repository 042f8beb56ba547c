package com.mellano.config.central.loader;

import com.mellano.config.central.context.ConfigContext;
import com.mellano.config.central.datasource.ConfigDataSource;
import com.mellano.config.central.entry.list.ConfigEntryList;
import com.mellano.config.central.filter.ConfigFilter;
import com.mellano.config.core.exception.ConfigException;

import java.util.List;

/**	
 * This interface represents an implementation of a configuration file loader.
 * Each implementation provides a different type of loading for DOX configuration files.
 */
public interface DoxConfigLoader {

	/**
	 * The context may be null; each implementation decides what null means. Implementations either
	 * substitute a default context or skip context processing.
	 */
	public ConfigEntryList load(ConfigContext context, List<ConfigFilter> filters, ConfigDataSource fetcher) throws ConfigException;

}
