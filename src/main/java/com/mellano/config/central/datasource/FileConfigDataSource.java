/*
 * Placeholder file-based data source: fetch takes the usual arguments but always throws the
 * unchecked UnsupportedOperationException, so callers never get entries from it.
 */
package com.mellano.config.central.datasource;

import com.mellano.config.central.context.ConfigContext;
import com.mellano.config.central.entry.list.DataConfigEntryList;
import com.mellano.config.central.filter.ConfigFilter;

import java.util.List;

/**
 * File based config data source; not implemented.
 */
public class FileConfigDataSource extends AbstractConfigDataSource {

	public DataConfigEntryList fetch(List<ConfigFilter> configFilterList, ConfigContext ctx) {
		throw new UnsupportedOperationException("Not implemented yet");
	}

}
