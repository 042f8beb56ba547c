package com.mellano.config.central.entry;

/**
 * This interface represents a DOX configuration that is held in the DOX 
 * repository as a text line.
 * 
 * 
 * @see ConfigEntry
 */
public interface DataConfigEntry extends ConfigEntry
{
    /**
     * Sets a String which represents the data to the configuration.
     * 
     * 
     * @param data 
     * A String which represents the data.
     * 
     */
    public void setEntryData(String data);

    /**
     * This method returns a String that represents the entry data.
     * 
     * @return String 
     * A String that represents the entry data.
     * 
     */
    public String getEntryData();
}
