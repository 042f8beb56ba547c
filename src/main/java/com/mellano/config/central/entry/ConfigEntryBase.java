package com.mellano.config.central.entry;

/**
 * This class represents the basic DOX configuration properties, and is
 * used as a base for all the DOX configuration types.
 * 
 * 
 * @see ASCConfigEntry
 * @see DataConfigEntry
 * @see PropertiesConfigEntry 
 */
public class ConfigEntryBase extends DoxConfigKey
{

    /**
     * The root configuration name is stored as given and may be null.
     */
    private String rootConfName;
    /**
     * Kept as the string it was given; no date parsing or format check happens here.
     */
    private String modificationDateTime;
    private boolean isEncrypted;

    /**
     * Constructor for the ConfigEntryBase.
     * 
     * @param environmentID 
     * @param componentID 
     * @param configurationName 
     * @param instanceID 
     * @param rootConfName 
     * @param modificationDateTime 
     * @param isEncrypted 
     * 
     */
    public ConfigEntryBase(String environmentID,String componentID,
            String configurationName, String instanceID, String rootConfName,
            String modificationDateTime, boolean isEncrypted)
    {
        // The four key fields go to DoxConfigKey in its own order: environment, component, name,
        // instance.
        super(environmentID, componentID, configurationName, instanceID);
        this.rootConfName = rootConfName;
        this.modificationDateTime = modificationDateTime;
        this.isEncrypted = isEncrypted;
    }

    /**
     * This method returns a String which represents the root configuration of this entry.
     * 
     * @return String 
     * 
     */
    public String getRootConfigurationName()
    {
        return rootConfName;
    }

    /**
     * This method returns the date in which this entry has been modified for the last time.
     * 
     * @return String 
     * 
     */
    public String getModificationDateTime()
    {
        return modificationDateTime;
    }
    /**
     * 
     * @return
     * true 
     * data of this configuration entry is encrypted
     * false 
     * otherwise
     */
    public boolean isEncrypted( )
    {
        return isEncrypted;
    }
}
