/*
 * Static entry points that fetch configuration entries of three kinds: data, properties and tree.
 * Each kind has four overloads that all end in its filters-plus-context variant. The
 * componentID/configName overloads wrap the pair in a one-element ConfigFilterImpl list, and the
 * overloads without a context pass a fresh default context implementation. The
 * filters-plus-context variant gets a data source from ConfigDataSourceFactory, builds a new
 * loader for the call and casts the loader's result to the kind's entry list. The properties and
 * tree variants also set the type code on every filter they receive, so the caller's filter
 * objects are changed.
 */
package com.mellano.config.central;

import com.mellano.config.central.context.ASCConfigContext;
import com.mellano.config.central.context.ASCConfigContextImpl;
import com.mellano.config.central.context.DataConfigContext;
import com.mellano.config.central.context.DataConfigContextImpl;
import com.mellano.config.central.context.PropertiesConfigContext;
import com.mellano.config.central.context.PropertiesConfigContextImpl;
import com.mellano.config.central.datasource.ConfigDataSource;
import com.mellano.config.central.datasource.ConfigDataSourceFactory;
import com.mellano.config.central.entry.list.ASCConfigEntryList;
import com.mellano.config.central.entry.list.DataConfigEntryList;
import com.mellano.config.central.entry.list.PropertiesConfigEntryList;
import com.mellano.config.central.exceptions.DoxConfigException;
import com.mellano.config.central.filter.ConfigFilter;
import com.mellano.config.central.filter.ConfigFilterImpl;
import com.mellano.config.central.loader.DoxConfigASCTreeLoader;
import com.mellano.config.central.loader.DoxConfigDataLoader;
import com.mellano.config.central.loader.DoxConfigPropertiesLoader;
import com.mellano.config.core.exception.ConfigException;

import java.util.ArrayList;
import java.util.List;

/**
 * ConfigurationProvider provides, through static methods, the configuration needed by the client. <br>
 * client should provide filters or a componentID and configuration name, and optionally a context.
 */

public class ConfigurationProvider {

    public static DataConfigEntryList getConfigurationData(List<ConfigFilter> filters) throws DoxConfigException{
        // A fresh DataConfigContextImpl starts with no security context set, so
        // ConfigContextImpl.getDataByContext would take its internal decryption path for encrypted
        // data.
        return getConfigurationData(filters, new DataConfigContextImpl());
    }

    public static DataConfigEntryList getConfigurationData(List<ConfigFilter> filters, DataConfigContext context) throws DoxConfigException{
        // The data source is requested from the factory on every call, and a new loader is created
        // each time, so no state is kept in this class between calls.
        ConfigDataSource dbSource = ConfigDataSourceFactory.getConfigDataSource();
        DoxConfigDataLoader dataLoader = new DoxConfigDataLoader();
        // The cast holds only if the data loader returns a DataConfigEntryList; any other result
        // type fails here with a ClassCastException.
        return ((DataConfigEntryList) dataLoader.load(
            context, filters, dbSource));
    }

    public static DataConfigEntryList getConfigurationData(String componentID, String configName, DataConfigContext context) throws DoxConfigException{
        // Builds a one-element filter list, so one component and configuration name pair reaches
        // the list-based loader path unchanged, including null values.
        List<ConfigFilter> filters = new ArrayList<ConfigFilter>();
        ConfigFilterImpl filter = new ConfigFilterImpl();
        filter.setComponentId(componentID);
        filter.setConfigurationName(configName);
        filters.add(filter);
        return getConfigurationData(filters, context);
    }

    public static DataConfigEntryList getConfigurationData(String componentID, String configName) throws DoxConfigException{
        return getConfigurationData(componentID, configName, new DataConfigContextImpl());
    }

    //--------------------------------------------------------------------------------------------------------
    // Get Properties.

    public static PropertiesConfigEntryList getConfigurationProperties(List<ConfigFilter> filters) throws DoxConfigException {
        return getConfigurationProperties(filters, new PropertiesConfigContextImpl());
    }

    public static PropertiesConfigEntryList getConfigurationProperties(List<ConfigFilter> filters, PropertiesConfigContext context) throws DoxConfigException {

        // Overwrites the type of every caller-supplied filter with the properties code, replacing
        // any earlier type. An empty list reaches the loader with no filters, and a null list
        // throws NullPointerException here.
        for (ConfigFilter configFilter : filters) {
            configFilter.setConfigurationType(DoxConfigUtils.PROPERTIES_TYPE_STRING);
        }
        ConfigDataSource dbSource = ConfigDataSourceFactory.getConfigDataSource();
        DoxConfigPropertiesLoader propLoader = new DoxConfigPropertiesLoader();

        return ((PropertiesConfigEntryList) propLoader.load(
            context, filters, dbSource));
    }

    public static PropertiesConfigEntryList getConfigurationProperties(String componentID, String configName, PropertiesConfigContext context) throws DoxConfigException {
        List<ConfigFilter> filters = new ArrayList<ConfigFilter>();
        ConfigFilterImpl filter = new ConfigFilterImpl();
        filter.setComponentId(componentID);
        filter.setConfigurationName(configName);
        // The type is set here and then set again by the loop in the list-based overload, so both
        // paths end with the same value.
        filter.setConfigurationType(DoxConfigUtils.PROPERTIES_TYPE_STRING);
        filters.add(filter);
        return getConfigurationProperties(filters, context);
    }

    public static PropertiesConfigEntryList getConfigurationProperties(String componentID, String configName) throws DoxConfigException {
        return getConfigurationProperties(componentID, configName, new PropertiesConfigContextImpl());
    }

    /**
     * Get TREE config.
     */

    public static ASCConfigEntryList getConfigurationTree(List<ConfigFilter> filters) throws ConfigException {
        return getConfigurationTree(filters, new ASCConfigContextImpl());
    }

    public static ASCConfigEntryList getConfigurationTree(List<ConfigFilter> filters, ASCConfigContext context) throws ConfigException {
        // Same stamping as the properties path, but with the tree type code. The caller's filters
        // keep this type after the call returns.
        for (ConfigFilter configFilter : filters) {
            configFilter.setConfigurationType(DoxConfigUtils.ASC_CONFIGURATION_TYPE_STRING);
        }
        ConfigDataSource dbSource = ConfigDataSourceFactory.getConfigDataSource();
        DoxConfigASCTreeLoader ascLoader = new DoxConfigASCTreeLoader();
        // Assumes the tree loader returns an ASCConfigEntryList; this method and its overloads
        // declare ConfigException rather than DoxConfigException.
        return ((ASCConfigEntryList) ascLoader.load(context,
            filters, dbSource));
    }


    public static ASCConfigEntryList getConfigurationTree(String componentID, String configName, ASCConfigContext context) throws ConfigException {
        List<ConfigFilter> filters = new ArrayList<ConfigFilter>();
        ConfigFilterImpl filter = new ConfigFilterImpl();
        filter.setComponentId(componentID);
        filter.setConfigurationName(configName);
        filter.setConfigurationType(DoxConfigUtils.ASC_CONFIGURATION_TYPE_STRING);
        filters.add(filter);
        return getConfigurationTree(filters, context);
    }

    public static ASCConfigEntryList getConfigurationTree(String componentID, String configName) throws ConfigException {
        return getConfigurationTree(componentID, configName, new ASCConfigContextImpl());
    }

}
