package com.mellano.config.central.entry.list;

import com.mellano.config.central.entry.PropertiesConfigEntry;

import java.util.ArrayList;
import java.util.List;

/**
 * This object represents a list of properties DOX configuration objects.
 * 
 * 
 * @see ConfigEntryList
 */
public class PropertiesConfigEntryList extends AbstractConfigEntryList
{

    /**
     * Constructor. Constructs an empty list.
     */
    public PropertiesConfigEntryList()
    {
        // Must be assigned here because the base class leaves entriesList null.
        entriesList = new ArrayList();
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
    public List<PropertiesConfigEntry> getList()
    {
        // The live backing list; changes made through it change this object.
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
    public void add(PropertiesConfigEntry entry)
    {
        entriesList.add(entry);
    }
}
