/*
 * Fetches raw data entries. With no context it returns them unchanged; with a context it replaces
 * each entry's data in place by the text the context derives from that entry.
 */
package com.mellano.config.central.loader;

import com.mellano.config.central.context.ConfigContext;
import com.mellano.config.central.datasource.ConfigDataSource;
import com.mellano.config.central.entry.DataConfigEntry;
import com.mellano.config.central.entry.list.ConfigEntryList;
import com.mellano.config.central.entry.list.DataConfigEntryList;
import com.mellano.config.central.exceptions.DoxConfigException;
import com.mellano.config.central.filter.ConfigFilter;

import java.util.List;

public class DoxConfigDataLoader implements DoxConfigLoader {

		@Override
		public ConfigEntryList load(ConfigContext context, List<ConfigFilter> filter, ConfigDataSource fetcher)
				throws DoxConfigException {
			
			DataConfigEntryList list = fetcher.fetch(filter,  context);
			
			// The null check runs after the fetch, so the data source also receives a null
			// context.
			if(context == null) {
				return list;
			}
			
			for (DataConfigEntry entry : list.getList()) {
				
				String data = context.getEntryDataByContext(entry);
				
				entry.setEntryData(data);
				
			}
			
			return list;
		}

	
	


}
