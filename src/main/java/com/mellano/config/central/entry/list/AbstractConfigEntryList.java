package com.mellano.config.central.entry.list;

import com.mellano.config.central.entry.ConfigEntry;

import java.util.List;

/**
 * This abstract class represents a list of DOX configuration objects.
 * 
 * 
 * @see  ASCConfigEntryList
 * @see  DataConfigEntryList
 * @see  PropertiesConfigEntryList
 */
public abstract class AbstractConfigEntryList implements ConfigEntryList
{

    /**
     * Null here; each subclass constructor must assign a list before getSize, add or remove are
     * used, or they throw NullPointerException.
     */
    protected List entriesList = null;

    /**
     * Method to get the Config Entry List.
     * 
     * @return List 
     * A list of DOX configuration entries.
     * 
     */
    public abstract List getList();

    /**
     * Method to get the size of the list.
     * 
     * @return int 
     * An int which represents the size of this List.
     * 
     */
    public int getSize()
    {
        return entriesList.size();
    }

    /**
     * <P>
     * Method to add an instance of ConfigEntry to the list.
     * </P>
     * 
     * @param entry
     * An object representing the entry to be added to the list.
     * 
     */
    public void add(ConfigEntry entry)
    {
        entriesList.add(entry);
    }

    /**
     * <P>
     * This method removes a ConfigEntry object from the list.
     * </P>
     * 
     * @param entry 
     * A ConfigEntry object representing the entry to remove from the list.
     * 
     */
    public void remove(ConfigEntry entry)
    {
        // Removes the first equal element; the entry classes do not override equals, so only the
        // same instance matches.
        entriesList.remove(entry);
    }
}
