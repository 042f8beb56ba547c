package com.mellano.config.central.entry.list;

import com.mellano.config.central.entry.ASCConfigEntry;

import java.util.ArrayList;
import java.util.List;

/**
 * This object represents a list of ASC DOX configuration objects.
 * 
 * 
 * @see ConfigEntryList
 */
public class ASCConfigEntryList extends AbstractConfigEntryList
{

    /**
     * Constructor. Will construct an empty list.
     */
    public ASCConfigEntryList()
    {
        // getList hands out this same list, so changes made through it alter this object's
        // contents.
        entriesList = new ArrayList();
    }

    /**
     * Method to get the Config Entry List.
     * 
     * @return List 
     * A list of DOX configuration entries.
     * 
     */
    public List<ASCConfigEntry> getList()
    {
        return entriesList;
    }

    /**
     * <P>
     * Method to add an DOX ASC config entry into the list.
     * </P>
     * 
     * @param entry
     * An object representing the entry to be added to the list.
     * 
     */
    public void add(ASCConfigEntry entry)
    {
        // Overloads the base add(ConfigEntry); an argument typed ASCConfigEntry picks this one,
        // with the same effect.
        entriesList.add(entry);
    }
}
