/*
 * Configuration entry that keeps its key and metadata in ConfigEntryBase and holds a ConfigManager
 * as its data, supplied after construction through setEntryData.
 */
package com.mellano.config.central.entry;

import com.mellano.config.ConfigManager;

public class ASCConfigEntryImpl extends ConfigEntryBase implements
		ASCConfigEntry 
{

    private ConfigManager mngr;
    
    public ASCConfigEntryImpl(String componentID, String instanceID,
            String configurationName, String environmentID, String rootConfName, String modificationDateTime, boolean isEncrypted)
    {
        // The constructor takes componentID first, but the base expects environmentID first, so
        // the arguments are reordered here.
        super(environmentID,componentID,configurationName,instanceID, rootConfName, modificationDateTime, isEncrypted);
    }
    
    public void setEntryData(ConfigManager mngr)
    {
       this.mngr = mngr;
    }

    public ConfigManager getEntryData()
    {
        // Returns null until setEntryData has been called.
        return mngr;
    }

}
