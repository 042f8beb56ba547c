/*
 * Configuration entry whose data is a Properties object, kept alongside the key and metadata from
 * ConfigEntryBase.
 */
package com.mellano.config.central.entry;

import java.util.Properties;

public class PropertiesConfigEntryImpl extends ConfigEntryBase implements
		PropertiesConfigEntry
{

    /**
     * Null until setEntryData is called.
     */
    Properties data;
    
    public PropertiesConfigEntryImpl(String environmentID,
            String componentID, String configurationName, String instanceID, String rootName, String modificationDateTime, boolean isEncrypted)
    {
        super(environmentID,componentID,configurationName,instanceID, rootName, modificationDateTime, isEncrypted);
    }
    
    public void setEntryData(Properties data)
    {
        // Keeps the caller's reference, so later changes the caller makes to the Properties show
        // through getEntryData.
        this.data = data;
    }
    
    public Properties getEntryData()
    {
        return data;
    }

    
}
