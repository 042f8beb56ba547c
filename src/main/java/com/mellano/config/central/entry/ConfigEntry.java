package com.mellano.config.central.entry;

/**
 * This object represents a single DOX configuration
 * 
 * 
 * @see DataConfigEntry
 * @see PropertiesConfigEntry
 * @see ASCConfigEntry
  */
public interface ConfigEntry
{
    public String getComponentId();
    public String getConfigurationName();
    public String getInstanceId();
    public String getRootConfigurationName();
    /**
     * The DoxConfigKey implementation also ends the result with the delimiter.
     */
    public String toString(String delimiter);
    public String getModificationDateTime();
    public String getEnvironmentID( );
    public boolean isEncrypted( );
}
