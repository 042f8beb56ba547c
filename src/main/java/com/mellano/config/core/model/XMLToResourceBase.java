package com.mellano.config.core.model;

import com.mellano.config.core.exception.ConfigException;
import com.mellano.config.core.exception.ConfigResourceNotFoundException;
import com.mellano.config.core.model.protocols.ejb.Handler;
import com.mellano.config.core.util.ConfigUtil;
import com.mellano.config.core.util.ShellCommands;
import com.mellano.config.core.util.logging.ConfigLogManager;
import com.mellano.config.core.util.logging.IConfigLogger;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.JarURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

/**
 * 
 * This class represent a resource. A resource can be stand alone XML file, an
 * XML CLOB inside a database or XML read from the EJB.
 * 
 *
 */
public class XMLToResourceBase implements XMLToResource {

	/**
	 * Null until a location is set; every read path rejects a null URL with
	 * config_CoreLocationNotInit.
	 */
	protected URL m_inputURL = null;	
	protected OutputStream out = null;
	protected IConfigLogger m_logger;
	protected String m_encoding = "UTF-8";

	/**
	 * Last-modified time recorded at the most recent getXMLInputStream call; -1 means never
	 * loaded.
	 */
	protected long m_lastLoadTime = -1;

	public XMLToResourceBase(URL url) {

		m_inputURL = url;
		m_logger = ConfigLogManager.getInstance().getLogger(this.getClass().getName());

	}


	public XMLToResourceBase() {
		m_logger = ConfigLogManager.getInstance().getLogger(this.getClass().getName());
	}


	/**
	 * Throws ConfigException when the location is not a parseable URL, which the factory uses to
	 * fall back to a file resource.
	 */
	public XMLToResourceBase(String location) throws ConfigException {

		m_logger = ConfigLogManager.getInstance().getLogger(this.getClass().getName());

		this.setXMLLocation(location);
	}

	/**
	 * convert the url name to file name.
	 */
	public String getFileName() throws ConfigException {
		// Rejects an unset URL instead of throwing a NullPointerException.
		if(m_inputURL == null)
		{
			m_logger.error("config_CoreLocationNotInit");
			String message = m_logger.format("config_CoreLocationNotInit");
			throw new ConfigException(message);
		}

		String rootPath = m_inputURL.toString();

		// Backslashes are normalized so the last path segment is found for Windows-style paths
		// too, e.g. "file:C:\conf\a.conf" gives "a.conf".
		String fileName = rootPath.replace('\\', '/');

		fileName = fileName.substring(fileName.lastIndexOf('/') + 1);

		return fileName;
	}

	/**
	 * Get the logger of this class
	 */
	public IConfigLogger getLogger()
	{
		return m_logger;
	}

	/**
	 * 
	 * Get the XML from the resource
	 * @return a stream of the xml
	 */
	public InputStream getXMLInputStream() throws ConfigException {
		try {
			if(m_inputURL == null)
			{
				m_logger.error("config_CoreLocationNotInit");
				String message = m_logger.format("config_CoreLocationNotInit");
				throw new ConfigException(message);
			}
			// The timestamp is taken before the stream is opened, so isUpToDate compares against
			// the version current at load time.
			m_lastLoadTime =  lastModifiedOf(m_inputURL);
			return m_inputURL.openStream();
		} catch (FileNotFoundException e) {
			// A missing resource becomes ConfigResourceNotFoundException so callers can tell it
			// apart from other I/O failures.
			m_logger.warning("config_FileNotFound", new Object[]{ m_inputURL.toString()}, e);
			String message = m_logger.format("config_FileNotFound", m_inputURL.toString());
			throw new ConfigResourceNotFoundException(message);
		} catch (IOException e) {
			ConfigException err = new ConfigException(e.getMessage());
			throw err;
		}
	}


	/**
	 * Get the XML from the resource
	 * @return a byte array representing the xml
	 */
	public byte[] getXMLBytes() throws ConfigException  {

		InputStream in;
		byte[] b;
		in = getXMLInputStream();

		try {
			ByteArrayOutputStream buffer = new ByteArrayOutputStream();
			b = new byte[4096];
			int n;
			while ((n = in.read(b)) != -1) {
				buffer.write(b, 0, n);
			}
			return buffer.toByteArray();
		} catch (IOException e) {
			ConfigException err = new ConfigException(e.getMessage());
			throw err;
		} finally {
			try {
				in.close();
			} catch (IOException e) {
				// nothing more to release
			}
		}

	}

	/**
	 * Set the location of the resource
	 * @param location the location as s string
	 */
	public void setXMLLocation(String location) throws ConfigException  {
		try {
			setXMLURL(new URL(location));
		} catch (MalformedURLException e) {
			ConfigException err = new ConfigException(e.getMessage());
			throw err;
		}
	}

	/**
	 * Get the location of the resource as string
	 * @return the location of the resource as string
	 */
	public String getXMLLocation() {
		if(m_inputURL == null)
			return null;
		// Returns only the path part of the URL, without scheme or host.
		return m_inputURL.getFile();
	}


	/**
	 * Set the URL of the resource
	 * @param url the url of the resource
	 */
	public void setXMLURL(URL url){
		m_inputURL = url;
	}


	/**
	 * Get the URL of the resource
	 * @return the location of the resource as URL
	 */
	public URL getXMLURL(){
		return m_inputURL;
	}


	public XMLToResource createResource(String path) throws ConfigException {
		// An empty path resolves to this resource's own URL; a path without ':' is resolved
		// against this URL; anything else goes through the factory.
		if(ConfigUtil.isEmptyString(path) || isRelativeLocation(path)){
			return createRelativeResource(path);
		}
		else
		{
			return XMLToResourceFactory.newInstance(path);
		}
	}


	/**
	 * This method will create a resource from the given relative path
	 * This will help to create relative resource
	 * @param relativePath the relative path
	 * @return a new resource  XMLToResource
	 */
	public XMLToResource createRelativeResource(String relativePath) throws ConfigException {
		URL newUrl = getURL(relativePath);
		return XMLToResourceFactory.newInstance(newUrl);
	}
	
	public URL getURL(String relativePath) throws ConfigException
	{
		// Reads the URL and logger through the getters, so subclass overrides of getXMLURL and
		// getLogger apply here.
		URL m_inputURL = getXMLURL();
		IConfigLogger m_logger = getLogger();
		if(m_inputURL  == null)
		{
			m_logger.error("config_CoreLocationNotInit");
			String message = m_logger.format("config_CoreLocationNotInit");
			throw new ConfigException(message);
		}
		
		try {

			// A null path yields this resource's own URL unchanged.
			if (relativePath == null) return m_inputURL;

			// Passing the Handler lets URL accept schemes that have no registered stream handler.
			if(isRelativeLocation(relativePath))
				return new URL(getXMLURL(), relativePath, new Handler());
			else
				return new URL(null, relativePath, new Handler());
			
		} catch (MalformedURLException e) {
			m_logger.error("config_MalformedURL", m_inputURL.toString());
			String message = m_logger.format("config_MalformedURL", m_inputURL.toString());			
			throw new ConfigException(message,e);
		}
	}


	/**
	 * This method should check if the resource exists or not. If the given location is related of the xmlRoot it should return true.
	 * @param name location of the resource
	 * @return true is resource exists, false otherwise.
	 */
	public boolean exists(String name) throws ConfigException {
		// Builds a resource for the name (relative to this one when it has no ':') and asks that
		// resource, not this one.
		XMLToResource resource = createResource(name);
		return resource.exists();
	}


	private boolean isRelativeLocation(String location) {
		// any location containing ':' (a scheme or a drive letter) is treated as absolute
		if(location.indexOf(":") != -1)
			return false;

		return true;
	}

	/**
	 * 
	 * @return last modified date
	 */
	public long lastModifiedDate() throws ConfigException {
		// Opens a new connection each call; a URL type that cannot report a time gives 0.
		if(m_inputURL == null)
		{
			m_logger.error("config_CoreLocationNotInit");
			String message = m_logger.format("config_CoreLocationNotInit");
			throw new ConfigException(message);
		}
		try
		{
			return lastModifiedOf(m_inputURL);
		}
		catch(IOException e)
		{
			throw new ConfigException(e.getMessage());
		}
	}

	/**
	 * Reading a connection's time may open its stream, which is closed here. A jar: URL takes the
	 * time of its jar file, read the same way, as its own connection would leave the file open.
	 */
	private static long lastModifiedOf(URL url) throws IOException {
		URLConnection connection = url.openConnection();
		if (connection instanceof JarURLConnection) {
			return lastModifiedOf(((JarURLConnection) connection).getJarFileURL());
		}
		long modified = connection.getLastModified();
		try {
			connection.getInputStream().close();
		} catch (IOException e) {
			// no stream was opened for this connection
		}
		return modified;
	}

	/**
	 * Save the conf file to a specified URL, not same as the one store in this IResource
	 * @param root data source node to be saved as
	 */
	public void saveXML(ExpandedNode root) throws ConfigException {
		// The base resource is read-only; all saveXML variants throw the unchecked
		// UnsupportedOperationException.
		throw new UnsupportedOperationException();
	}

	public OutputStreamWriter getOutputStreamWriter() throws ConfigException
	{
		try {
			OutputStream s = getOutputStream();
			// Null when this resource type has no output stream, as in this base class.
			if (s == null) return null;
		
			return new OutputStreamWriter(out, m_encoding);
		} catch (IOException e) {
			getLogger().error("config_FileSaveIOException", getXMLURL().toString());
			String message = getLogger().format("config_FileSaveIOException", getXMLURL().toString());			
			throw new ConfigException(message, e);
		}
		
	}
	public OutputStream getOutputStream() throws ConfigException {
		return null;
	}

	public String getEncoding()
	{
		return m_encoding;
		
	}

	public boolean isUpToDate() throws ConfigException
	{
		// True when the resource has not changed since the last load. Before any load
		// m_lastLoadTime is -1, so the result is false whenever lastModifiedDate returns 0 or
		// more.
		return !(m_lastLoadTime < lastModifiedDate());
	}

	
	/*
	 * This function extracts the XML encoding from an already loaded XML file
	 * 
	 * If it fails to find an encoding it returns null
	 */
	protected static String extractXMLEncoding(String xml) {

		// Extract the encoding value from the xml encoding attribute
		int encodingStartIx = xml.indexOf("encoding=");
		if (encodingStartIx < 0) {

			// if there is no encoding defined for this xml we use the default
			// encoding.
			return null;
		}

		// Skips past "encoding=" and the opening quote; for <?xml version="1.0" encoding="UTF-8"?>
		// the index lands on 'U' and "UTF-8" is returned.
		encodingStartIx += "encoding=".length() + 1;

		// Only a quoted value is accepted; encoding=UTF-8 without quotes returns null.
		if (xml.charAt(encodingStartIx - 1) != '\''
				&& xml.charAt(encodingStartIx - 1) != '"') {
			return null;
		}

		int encodingEndIx;

		/*
		 * Valid xml should have an ending similarly to the beginning so if the
		 * beginning was a ' then the end is with a '
		 */
		encodingEndIx = xml.indexOf(xml.charAt(encodingStartIx - 1),
				encodingStartIx);

		String encodingAttrVal = xml.substring(encodingStartIx, encodingEndIx);
		// encoding="" yields null, the same as no encoding at all.
		if (encodingAttrVal.length() == 0) {
			return null;
		}
		return encodingAttrVal;
	}
	
	/**
	 * Lookup order: system property mellano.config.root, then environment variable CONF_ROOT, then
	 * "root".
	 */
	protected static final String getRootFileNameFromEnv() {

		// check if root file was provided
		String rootFile = System.getProperty("mellano.config.root");
		try {
			if (rootFile == null)
				rootFile = ShellCommands.getEnvVar("CONF_ROOT");
		} catch (ConfigException ce) {
			// A failed environment lookup counts as unset.
			rootFile = null;
		}
		if (rootFile == null) {
			// default to root.conf
			rootFile = "root";
		}

		int rootSuffixPos = rootFile.lastIndexOf(".conf");
		// ".conf" is appended unless the name already ends with it: "app" becomes "app.conf",
		// "app.conf" is kept, "a.conf.bak" becomes "a.conf.bak.conf".
		if (rootSuffixPos == -1
				|| rootSuffixPos != (rootFile.length() - ".conf"
						.length())) {
			// root name doesn't contain "conf" at the end, add it
			rootFile = rootFile + ".conf";
		}

		return rootFile;
	}
	
    /**
     * Returns true if this instance can save to the supplied URL.
     * The supplied URL may be absolute or relative (in which case it is 
     * appended to this Resource's URL). 
     * 
     * @param relativePath  URL to verify is save-able. Can be relative to this resources URL.  
     * @return true when supplied URL may be saved.  
     */
    public boolean canSave(String relativePath) {
        // Any failure to build the target resource is reported as not save-able rather than
        // thrown.
        try {
            XMLToResource resource = createResource(relativePath);
            return resource.canSaveURL();
        } catch (ConfigException e) {
            return false;
        }
    }


    public boolean checkSegmentLocation(XMLToResource xmlToResource) {
        return false;
    }


    public boolean canSaveURL() throws ConfigException {
        return false;
    }
    
    public boolean exists() {

			try {
				
				URLConnection openConnection = m_inputURL.openConnection();
				// Bypasses URL connection caches so a cached response cannot make a removed
				// resource look present.
				openConnection.setUseCaches(false);
				openConnection.getInputStream().close();
				
			} catch (IOException e) {
				// Any I/O failure, not only a missing file, counts as not existing.
				return false;
			}
			return true;
    }
    
	public String getResourceName() throws ConfigException 
	{
		return getFileName();
	}
	
	public void saveXML(ExpandedNode root, boolean flattenInclude, boolean expand) throws ConfigException 
	{
		throw new UnsupportedOperationException();
	}


	public void saveXML(ExpandedNode root, boolean flattenInclude, boolean writeInclude, boolean expand) throws ConfigException 
	{
		throw new UnsupportedOperationException();
	}


}
