/*
 * Base for configuration data sources: it holds the logger that subclasses set and use, and leaves
 * fetch abstract so each subclass supplies its own lookup of entries.
 */
package com.mellano.config.central.datasource;

import com.mellano.config.central.context.ConfigContext;
import com.mellano.config.central.entry.list.DataConfigEntryList;
import com.mellano.config.central.exceptions.DoxConfigException;
import com.mellano.config.central.filter.ConfigFilter;
import com.mellano.config.core.util.logging.IConfigLogger;

import java.util.List;

public abstract class AbstractConfigDataSource implements ConfigDataSource {

    protected IConfigLogger m_logger;

    public abstract DataConfigEntryList fetch(
        List<ConfigFilter> configFilterList,
        ConfigContext ctx)
        throws DoxConfigException;

}
