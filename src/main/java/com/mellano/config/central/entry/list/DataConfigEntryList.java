package com.mellano.config.central.entry.list;

import com.mellano.config.central.entry.DataConfigEntry;

import java.util.ArrayList;
import java.util.List;

/**
 * This object represents a list of data DOX configuration objects.
 * 
 * 
 * @see ConfigEntryList
 */
public class DataConfigEntryList extends AbstractConfigEntryList
{

    /**
     * Constructor. Will construct an empty list.
     */
    public DataConfigEntryList()
    {
        entriesList = new ArrayList();
    }

    /**
     * Constructor.
     * 
     * @param configEntries
     * The List containing the entries
     * 
     */
    public DataConfigEntryList(List<DataConfigEntry> configEntries)
    {
        // Copies the references into a new list, so later changes to configEntries do not affect
        // this one. A null argument throws NullPointerException.
        entriesList = new ArrayList();
        for (DataConfigEntry dataConfigEntry : configEntries)
        {
            entriesList.add(dataConfigEntry);
        }
    }

    /**
     * <P>
     * Method to get the Config Entry List.
     * </P>
     * 
     * @return List 
     * A list of DOX configuration entries.
     * 
     */
    public List<DataConfigEntry> getList()
    {
        // Returns the backing list itself, not a copy.
        return entriesList;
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
    public void add(DataConfigEntry entry)
    {
        entriesList.add(entry);
    }
}
