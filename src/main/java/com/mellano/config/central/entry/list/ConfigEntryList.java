package com.mellano.config.central.entry.list;

import com.mellano.config.central.entry.ConfigEntry;

import java.util.List;

/**
 * <P>
 * <B>Description: </B><BR>
 * 
 * This interface represents a list of DOX configuration objects.
 * </P>
 * 
 * 
 * @see ASCConfigEntryList
 * @see DataConfigEntryList
 * @see PropertiesConfigEntryList
 */
public interface ConfigEntryList
{

    /**
     * <P>
     * This method returns a list of DOX configuration objects.
     * </P>
     * 
     * @return List 
     * A list of DOX configuration entries.
     * 
     */
    public List getList();

    /**
     * <P>
     * This method returns the list size.
     * </P>
     * 
     * @return int 
     * An int which represents the number of configuration entries on the list.
     * 
     */
    public int getSize();

    /**
     * <P>
     * This method adds an instance of ConfigEntry to the list.
     * </P>
     * 
     * @param entry 
     * An object representing the entry to be added to the list.
     * 
     */
    public void add(ConfigEntry entry);

    /**
     * <P>
     * This method removes a ConfigEntry object from the list.
     * </P>
     * 
     * @param entry 
     * A ConfigEntry object representing the entry which should be removed from the list.
     * 
     */
    public void remove(ConfigEntry entry);
}
