package com.mellano.config.central.entry;

/**
 * <P>
 * <B>Description: </B><BR>
 * 
 * This class represents the DOX configuration key object.
 * </P>
 * 
 * 
 * @see com.mellano.config.central.entry.list.ASCConfigEntryList
 * @see com.mellano.config.central.entry.list.DataConfigEntryList
 * @see com.mellano.config.central.entry.list.PropertiesConfigEntryList
 */
public class DoxConfigKey
{
    /**
     * This class does not override equals or hashCode, so lists and maps compare keys by identity,
     * not by field values.
     */
    private String componentID;

    private String instanceID;

    private String configurationName;

    private String environmentID;

    /**
     * <P>
     * Constructor for the DoxConfigKey.
     * </P>
     * 
     * @param environmentID 
     * @param componentID 
     * @param configurationName
     * @param instanceID 
     */
    public DoxConfigKey(String environmentID, String componentID,
            String configurationName, String instanceID)
    {
        // No null checks: any field may be null, and toString then prints the word null for it.
        this.componentID = componentID;
        this.instanceID = instanceID;
        this.configurationName = configurationName;
        this.environmentID = environmentID;
    }

    /**
     * <P>
     * This method retrieves the component identifier for this entry.
     * </P>
     * 
     * @return String 
     * This String represents the component ID for this entry.
     * 
     */
    public String getComponentId()
    {
        return componentID;
    }

    /**
     * <P>
     * This method retrieves the configuration name of this Entry.
     * </P>
     * 
     * @return  String 
     * A String which represents the Configuration Name of this Entry.
     * 
     */
    public String getConfigurationName()
    {
        return configurationName;
    }

    /**
     * <P>
     * This method retrieves the instance identifier for this entry.
     * </P>
     * 
     * @return String 
     * This String represents the instance ID for this entry.
     * 
     */
    public String getInstanceId()
    {
        return instanceID;
    }
    /**
     * 
     * @return
     * The environment id for the configuration 
     */
    public String getEnvironmentID( )
    {
        return environmentID;
    }

    /**
     * <P>
     * This method performs String concatenation .
     * </P>
     * 
     * @param delimiter 
     *  The delimiter
     * 
     * @return String 
     * This String represents the concatenated String
     */
    public String toString(String delimiter)
    {
        return environmentID
        + delimiter
                + componentID
                + delimiter
                + configurationName
                + delimiter
                + instanceID
                + delimiter;
    }
}
