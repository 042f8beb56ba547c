/*
 * Configuration entry whose data is a ConfigManager rather than text or properties.
 */
package com.mellano.config.central.entry;

import com.mellano.config.ConfigManager;

public interface ASCConfigEntry extends ConfigEntry {
    public void setEntryData( ConfigManager mngr );

    public ConfigManager getEntryData();
}
