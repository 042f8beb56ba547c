/*
 * Contract for any source of configuration entries: a caller passes a list of filters and a
 * context, and gets back the matching entries as a DataConfigEntryList or a DoxConfigException.
 */
package com.mellano.config.central.datasource;

import com.mellano.config.central.context.ConfigContext;
import com.mellano.config.central.entry.list.DataConfigEntryList;
import com.mellano.config.central.exceptions.DoxConfigException;
import com.mellano.config.central.filter.ConfigFilter;

import java.util.List;

public interface ConfigDataSource {

	/**
	 * Fetch the configuration entries matching the given filters
	 * @throws com.mellano.config.central.exceptions.DoxConfigException
	 */
    public DataConfigEntryList fetch(List<ConfigFilter> configFilterList, ConfigContext ctx) throws DoxConfigException;

}
