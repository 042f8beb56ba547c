/*
 * Configuration entry whose data is one text string, held next to the key and metadata kept by
 * ConfigEntryBase.
 */
package com.mellano.config.central.entry;

public class DataConfigEntryImpl extends ConfigEntryBase implements
		DataConfigEntry
{

    /**
     * Package-visible, and null until setEntryData is called.
     */
    String data;
    
    public DataConfigEntryImpl(String envID, String componentID,
            String configurationName, String instanceID, String rootConfigName, String modificationDateTime, boolean isEncrypted)
    {
        // Arguments pass straight through in the base order, environment first.
        super(envID, componentID, configurationName, instanceID, rootConfigName, modificationDateTime, isEncrypted);
    }
    
    public void setEntryData(String data)
    {
        this.data = data;
    }
    
    public String getEntryData()
    {
        return data;
    }
}
