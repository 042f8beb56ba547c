package com.mellano.config.core.util;

import com.mellano.config.CNode;
import com.mellano.config.core.exception.ConfigException;
import com.mellano.config.core.model.XMLToResource;
import com.mellano.config.core.util.logging.ConfigLogManager;
import com.mellano.config.core.util.logging.IConfigLogger;

import java.io.File;

/**
 * Utility class to search for files.
 */
public class ConfigFileUtils
{
    /**
     * Configuration logger.
     */
    private static IConfigLogger m_logger = null;

    static
    {
        m_logger = ConfigLogManager.getInstance().getLogger(ConfigFileUtils.class.getName());
    }
    
    /**
     *  Try to find the file using only its path, or relative to the directory
     *  of the XML URL of the given node's config manager.
     *  If not found in here or there throws an exception
     * @param pathName name of the file
     * @param context the node to search for the file relative to
     * @return existing File
     * @throws ConfigException if the file was not found
     */
    public static File getFile(String pathName, CNode context) throws ConfigException
    {
        File        file = new File(pathName);
        
        // The path is tried as given first, either absolute or relative to the working directory.
        // A directory at that path does not count.
        if (file != null && file.exists() && file.isFile())
        {
            return file;
        }
        
        XMLToResource xmlToResource = context.getConfigManager()
                .getXmlToResource();
        String location = xmlToResource.getXMLURL().getFile();
        // The XML URL's path is cut after its last "/", so "/conf/app.xml" becomes "/conf/".
        // pathName is then resolved against that folder.
        location = location.substring(0, location.lastIndexOf('/') + 1);

        location = location + pathName;
        file = new File (location);
        
        if (file != null && file.exists() && file.isFile())
        {
            return file;
        }
        
        // Only pathName is reported, not the second location tried.
        throw new ConfigException(m_logger.format("config_ConfigFileUtils_FileNotFound",new Object[]{pathName}));
    }
}
