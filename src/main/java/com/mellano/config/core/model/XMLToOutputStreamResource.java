/*
 * An XMLToResource that can only write. It wraps an OutputStream supplied by the caller, and
 * saveXML passes this object as the target to Dumper.dumpTree. Reads are refused: getXMLBytes
 * throws ConfigException, while getXMLInputStream and the URL and location setters throw
 * UnsupportedOperationException. The rest return fixed answers: saving always reported possible,
 * existence and segment checks always false, and a timestamp of 0.
 */
package com.mellano.config.core.model;

import com.mellano.config.core.exception.ConfigException;
import com.mellano.config.core.util.Dumper;
import com.mellano.config.core.util.logging.ConfigLogManager;
import com.mellano.config.core.util.logging.IConfigLogger;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.URL;

public class XMLToOutputStreamResource implements XMLToResource
{

	/**
	 * Set only by the constructor and owned by the caller; no method here closes it.
	 */
	private OutputStream out;
	protected IConfigLogger m_logger;
 
	public XMLToOutputStreamResource(OutputStream out)
	{
		super();
		this.out = out;
		m_logger = ConfigLogManager.getInstance().getLogger(this.getClass().getName());
	}

	/* (non-Javadoc)
	 * @see com.mellano.config.core.model.XMLToResource#canSave(java.lang.String)
	 */
	public boolean canSave(String relativePath)
	{
		// Any relative path counts as saveable, because every write goes to the one wrapped
		// stream.
		return true;
	}

	/* (non-Javadoc)
	 * @see com.mellano.config.core.model.XMLToResource#canSaveURL()
	 */
	public boolean canSaveURL() throws ConfigException
	{
		return true;
	}

	/* (non-Javadoc)
	 * @see com.mellano.config.core.model.XMLToResource#checkSegmentLocation(com.mellano.config.core.model.XMLToResource)
	 */
	public boolean checkSegmentLocation(XMLToResource rootResource)
	{
		// A bare stream has no location, so it is never reported as lying under a root resource.
		return false;
	}

	/* (non-Javadoc)
	 * @see com.mellano.config.core.model.XMLToResource#createResource(java.lang.String)
	 */
	public XMLToResource createResource(String relativePath) throws ConfigException
	{
		// Returns itself, so every resource created from this one writes into the same stream.
		return this;
	}

	/* (non-Javadoc)
	 * @see com.mellano.config.core.model.XMLToResource#exists()
	 */
	public boolean exists()
	{
		return false;
	}

	/* (non-Javadoc)
	 * @see com.mellano.config.core.model.XMLToResource#exists(java.lang.String)
	 */
	public boolean exists(String fileName) throws ConfigException
	{
		return false;
	}

	/* (non-Javadoc)
	 * @see com.mellano.config.core.model.XMLToResource#getEncoding()
	 */
	public String getEncoding()
	{
		// Fixed charset; getOutputStreamWriter encodes with this name.
		return "UTF-8";
	}

	/* (non-Javadoc)
	 * @see com.mellano.config.core.model.XMLToResource#getOutputStream()
	 */
	public OutputStream getOutputStream() throws ConfigException
	{
		return out;
	}
	
	/* (non-Javadoc)
	 * @see com.mellano.config.core.model.XMLToResource#getOutputStreamWriter()
	 */
	public OutputStreamWriter getOutputStreamWriter()
	throws ConfigException
	{
		try
		{
			// A null stream given to the constructor yields a null writer here instead of an
			// exception.
			if (getOutputStream() == null)
			return null;
			// Each call builds a new writer over the same stream, so output buffered in an earlier
			// writer is not shared with a later one.
			return new OutputStreamWriter(out, getEncoding());
		}
		catch (IOException e)
		{
			getLogger().error("config_FileSaveIOException", getXMLURL().toString());
			String message = getLogger().format("config_FileSaveIOException", getXMLURL().toString());
			throw new ConfigException(message, e);
		}
	}	

	/**
	 * Gets the logger for the class.
	 * @return the logger
	 */
	public IConfigLogger getLogger()
	{
		return m_logger;
	}
	
	/* (non-Javadoc)
	 * @see com.mellano.config.core.model.XMLToResource#getResourceName()
	 */
	public String getResourceName() throws ConfigException
	{
		return null;
	}

	/* (non-Javadoc)
	 * @see com.mellano.config.core.model.XMLToResource#getXMLBytes()
	 */
	public byte[] getXMLBytes() throws ConfigException
	{
		// Refused with the checked ConfigException, unlike getXMLInputStream, which throws an
		// unchecked exception.
		String message = getLogger().format("This is an XMLTOOutputStreamResource. It doesn't support read operations");
		throw new ConfigException(message);
	}

	/* (non-Javadoc)
	 * @see com.mellano.config.core.model.XMLToResource#getXMLInputStream()
	 */
	public InputStream getXMLInputStream() throws ConfigException
	{
		String message = getLogger().format("This is an XMLTOOutputStreamResource. It doesn't support read operations");
		throw new UnsupportedOperationException(message);
	}

	/* (non-Javadoc)
	 * @see com.mellano.config.core.model.XMLToResource#getXMLLocation()
	 */
	public String getXMLLocation()
	{
		// No path exists, so the stream's own toString stands in for a location in messages.
		return out.toString();
	}

	/* (non-Javadoc)
	 * @see com.mellano.config.core.model.XMLToResource#getXMLURL()
	 */
	public URL getXMLURL()
	{
		String message = getLogger().format("This is an XMLTOOutputStreamResource. It doesn't support URL");
		throw new UnsupportedOperationException(message);

	}

	/* (non-Javadoc)
	 * @see com.mellano.config.core.model.XMLToResource#isUpToDate()
	 */
	public boolean isUpToDate() throws ConfigException
	{
		// No source exists to compare against, so the content is always reported current.
		return true;
	}

	/* (non-Javadoc)
	 * @see com.mellano.config.core.model.XMLToResource#lastModifiedDate()
	 */
	public long lastModifiedDate() throws ConfigException
	{
		// Always 0, because there is no timestamp for a stream.
		return 0;
	}

	/* (non-Javadoc)
	 * @see com.mellano.config.core.model.XMLToResource#saveXML(com.mellano.config.core.model.ExpandedNode)
	 */
	public void saveXML(ExpandedNode root) throws ConfigException
	{
		// Defaults match the file resource: no flattening and no expansion.
		saveXML(root,false,false);
	}

	/* (non-Javadoc)
	 * @see com.mellano.config.core.model.XMLToResource#saveXML(com.mellano.config.core.model.ExpandedNode, boolean, boolean)
	 */
	public void saveXML(ExpandedNode root,boolean flattenIncludeStatements,boolean expand) throws ConfigException
	{
		// Include statements are not written on this path.
		saveXML(root,flattenIncludeStatements,false,expand);
	}

	/* (non-Javadoc)
	 * @see com.mellano.config.core.model.XMLToResource#saveXML(com.mellano.config.core.model.ExpandedNode, boolean, boolean, boolean)
	 */
	public void saveXML(ExpandedNode root, boolean flattenIncludeStatements,
			boolean writeIncludeStatements, boolean expand)
			throws ConfigException
	{
		// Only IOException is translated into a ConfigException; any other exception from dumpTree
		// passes through unchanged.
		try
		{
			// Same root-name switch as the file resource: "MellanoConfig" is written through its
			// config manager.
			if (root.getName().equals("MellanoConfig"))
			{
				// A root named "MellanoConfig" is written through its config manager, as in the
				// file resource.
				Dumper.dumpTree(this, root.getConfigManager(), flattenIncludeStatements, writeIncludeStatements, expand);
			}
			else
			{
				Dumper.dumpTree(this, root, flattenIncludeStatements, writeIncludeStatements, expand);    
			}
		}
		catch (IOException e)
		{
			// The stream's toString is appended directly to the text, so the message is a literal
			// sentence, not a message key.
			m_logger.error("Cannot write into specified stream" + out );
			String message = m_logger.format("Cannot write into specified stream" + out );
			throw new ConfigException(message,e);
		}
	}

	/* (non-Javadoc)
	 * @see com.mellano.config.core.model.XMLToResource#setXMLLocation(java.lang.String)
	 */
	public void setXMLLocation(String location) throws ConfigException
	{
		// The write target is fixed at construction, so locations and URLs cannot be changed.
		throw new UnsupportedOperationException("This is an XMLTOOutputStreamResource. It doesn't support URL");
	}

	/* (non-Javadoc)
	 * @see com.mellano.config.core.model.XMLToResource#setXMLURL(java.net.URL)
	 */
	public void setXMLURL(URL url)
	{
		throw new UnsupportedOperationException("This is an XMLTOOutputStreamResource. It doesn't support URL");
	}

}
