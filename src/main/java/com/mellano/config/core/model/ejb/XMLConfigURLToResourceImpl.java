package com.mellano.config.core.model.ejb;

import com.mellano.config.core.connection.ConfigURLConnection;
import com.mellano.config.core.exception.ConfigException;
import com.mellano.config.core.exception.ReadOnlyConfigResourceException;
import com.mellano.config.core.model.ExpandedNode;
import com.mellano.config.core.model.XMLToResourceBase;
import com.mellano.config.core.model.protocols.ejb.Handler;
import com.mellano.config.core.util.Dumper;
import com.mellano.config.core.util.logging.ConfigLogManager;
import com.mellano.config.core.util.logging.IConfigLogger;

import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Properties;

/**
 * Reads and writes configuration XML through a URL that uses the ejb protocol Handler. During a
 * save, Dumper writes through the writer returned by getOutputStreamWriter.
 */
public class XMLConfigURLToResourceImpl extends XMLToResourceBase {
	private static final String CONFIG_FILE_NAME = "root_file_name";
	private Properties m_properties;
	private URL m_inputURL;
	private IConfigLogger m_logger;
	private OutputStreamWriter out = null;
	
	public XMLConfigURLToResourceImpl() throws ConfigException{
		// Starts with no location. saveXML, getXMLBytes and canSaveURL throw ConfigException until
		// a location is set.
		this(null, new Properties());		
	}
	
	public XMLConfigURLToResourceImpl(String location, Properties properties) throws ConfigException {
		setXMLLocation(location);
		m_properties = properties;
		m_logger = ConfigLogManager.getInstance().getLogger(this.getClass().getName());
		// Fills root_file_name only when the caller left it out. The caller's Properties object is
		// stored and changed in place.
		if (m_properties.getProperty(CONFIG_FILE_NAME) == null) {
			m_properties.setProperty(CONFIG_FILE_NAME, getRootFileNameFromEnv());
		}
	}
	
	public void setXMLURL(URL location) {
	    m_inputURL = location;
	}
	public void setXMLLocation(String location) throws ConfigException {
	    if (location == null) {
	        m_inputURL = null;
	        return;
	    }
		try {
			// The Handler is passed in directly, so this URL uses it. A malformed location throws
			// ConfigException.
			m_inputURL = new URL(null, location, new Handler());
		} catch (MalformedURLException e) {
			e.printStackTrace();
			throw new ConfigException(e.getMessage(), e);
		}
	}

    public String getXMLLocation() {
        // Requires a location to be set first.
        return m_inputURL.toExternalForm();
    }
	
	
	public void saveXML(ExpandedNode root) throws ConfigException {
		//TODO - what to do with inheritance in ejb?
		saveXML(root, false, false);
	}

	public void saveXML(ExpandedNode root, boolean flattenInclude, boolean expand) throws ConfigException {
		//TODO - what to do with inheritance in ejb?
        saveXML(root,flattenInclude,false,expand);
	}
    public void saveXML(ExpandedNode root, boolean flattenInclude, boolean contentOnly, boolean expand) throws ConfigException {
        //TODO - what to do with inheritance in ejb?
        if (m_inputURL == null) {
            m_logger.error("config_CoreLocationNotInit");
            String msg = m_logger.format("config_CoreLocationNotInit");
            throw new ConfigException(msg);
            
        }
        try {
            // Each save opens a new connection.
            URLConnection connection = m_inputURL.openConnection();
            connection.connect();

            // Kept in a field because Dumper receives this object, not the writer. It must be
            // assigned before dumpTree runs.
            out = new OutputStreamWriter(connection.getOutputStream());
            // An MellanoConfig root is dumped from its config manager rather than from the node
            // itself.
            if (root.getName().equals("MellanoConfig")) {
                Dumper.dumpTree(this, root.getConfigManager(),flattenInclude, contentOnly, expand);
                
            }
            else {
                Dumper.dumpTree(this, root,flattenInclude, contentOnly, expand);
            }
        } catch (FileNotFoundException e) {
            m_logger.error("config_GenFileIsNotWriteable", m_inputURL.toString());
            String msg = m_logger.format("config_GenFileIsNotWriteable", m_inputURL.toString());
            throw new ReadOnlyConfigResourceException(msg);
        } catch (IOException e) {
            m_logger.error("config_FileSaveIOException", m_inputURL.toString());
            String msg = m_logger.format("config_FileSaveIOException", m_inputURL.toString());
            throw new ConfigException(msg, e);

        } finally {
                    // Closing flushes what Dumper wrote. A failure to close is only logged.
                    if (out != null) {
                        try {
                            out.close();
                        } catch (IOException e1) {
                            m_logger.warning("config_CliErrorMessages",e1);
                        }
                    }
        }
    }
	
	public URL getXMLURL()
	{
	    return m_inputURL;
	}
				
	/**
	 * Tells whether this path represents a existing, physical, file or URL 
	 * object.
	 */
	public boolean exists() {
	    // An unset location is logged here and reported as not existing.
	    if (m_inputURL == null) {
	        m_logger.error("config_CoreLocationNotInit");
	        return false;
	    }
		try {
            ConfigURLConnection connection = (ConfigURLConnection)m_inputURL.openConnection();
            connection.connect();
            // Reports whether the URL can be saved to, not whether it can be read.
            return  connection.canSaveURL();
		} catch (IOException e) {
		    //If 404 then the URL may still be legal for write , 
            //but a sanity of protocol will reveal other bugs at that .            
            return true;
		}
	}

	/**
	 * Resource name is only relevant to a <b>key-value</b> database , 
	 * throwing Exception 
	 * @exception UnsupportedOperationException
	 *            when class derived from this is not with KV db semantics 
	 */
	public String getResourceName() throws ConfigException {    
        throw new UnsupportedOperationException();		
	}

	public OutputStreamWriter getOutputStreamWriter() {
		return out;
	}

	public long lastModifiedDate() throws ConfigException {
		throw new UnsupportedOperationException();
	}

	public InputStream getXMLInputStream() throws ConfigException {
	    return new ByteArrayInputStream(getXMLBytes());
	}
	
	/**
	 * Throws ConfigException when reading fails with an IOException.
	 */
	public byte[] getXMLBytes() throws ConfigException {
        if (m_inputURL == null) {
            m_logger.error("config_CoreLocationNotInit");
            String msg = m_logger.format("config_CoreLocationNotInit");
            throw new ConfigException(msg);
            
        }
        try {
            ConfigURLConnection conneciton = (ConfigURLConnection)m_inputURL.openConnection();
            conneciton.connect();
            return conneciton.getBytes();
        } catch (IOException e) {            
            e.printStackTrace();
            throw new ConfigException(e.getMessage(), e);
        }
    }

	public IConfigLogger getLogger() {
		return m_logger;
	}

    /* (non-Javadoc)
     * @see com.mellano.config.core.model.XMLToResourceInterface#canSaveURL()
     */
    public boolean canSaveURL() throws ConfigException {
        if (m_inputURL == null) {
            m_logger.error("config_CoreLocationNotInit");
            String msg = m_logger.format("config_CoreLocationNotInit");
            throw new ConfigException(msg);
        }
        try {
            ConfigURLConnection connection = (ConfigURLConnection)m_inputURL.openConnection();
            connection.connect();
            return  connection.canSaveURL();
        } catch (IOException e) {
            throw new ConfigException("TODO");
        }
    }

    /* (non-Javadoc)
     * @see com.mellano.config.core.model.XMLToResourceBase#getOutputStream()
     */
    public OutputStream getOutputStream() {
        // Always null. Writing goes through getOutputStreamWriter instead.
        return null;
    }
	
}
