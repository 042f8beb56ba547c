package com.mellano.config.central.entry;

import java.util.Properties;

/**
 * This interface represents a properties DOX configuration entry.
 * 
 * 
 * @see ConfigEntry
 */
public interface PropertiesConfigEntry extends ConfigEntry
{

    /**
     * Sets a Properties object which represents the configuration entry data.
     * 
     * @param data 
     * A Properties object which represents the Entry Data.
     * 
     */
    public void setEntryData(Properties data);

    /**
     * This method returns a Properties object that represents the entry data.
     * 
     * @return Properties 
     * A Properties object that represents the entry data.
     * 
     */
    public Properties getEntryData();
}
