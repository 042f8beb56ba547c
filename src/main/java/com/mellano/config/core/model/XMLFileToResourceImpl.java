package com.mellano.config.core.model;

import com.mellano.config.core.exception.ConfigException;
import com.mellano.config.core.exception.ConfigResourceNotFoundException;
import com.mellano.config.core.exception.IncludeFileNotFoundException;
import com.mellano.config.core.exception.ReadOnlyConfigResourceException;
import com.mellano.config.core.util.ConfigUtil;
import com.mellano.config.core.util.Dumper;
import com.mellano.config.core.util.logging.ConfigLogManager;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.file.Path;

/* ************************************************************
 * The File Resource class. Implements the "XMLToResource" interface 
 * by defining methods to read and write the XML content of a File resource.
 * ************************************************************
 */
public class XMLFileToResourceImpl extends XMLToResourceBase
{

	/* ************************************************************
	 * Constructs an XMLFileToResourceImpl object with the 
	 * specified URL.
	 *
	 * @param	url  XML content URL. 
	 * ************************************************************
	 */
	public XMLFileToResourceImpl(URL url)
	{
		m_inputURL = url;
		m_logger = ConfigLogManager.getInstance().getLogger(this.getClass().getName());
	}

	/* ************************************************************
	 * Constructs an empty XMLFileToResourceImpl object. 
	 * The default constructor.
	 * ************************************************************
	 */
	public XMLFileToResourceImpl()
	{
		m_logger = ConfigLogManager.getInstance().getLogger(this.getClass().getName());
	}

	/* ************************************************************
	 * Constructs an XMLFileToResourceImpl object with the specified location.
	 *
	 * @param	xmlLocation XML content location. 
	 * @throws ConfigException
	 * ************************************************************
	 */
	public XMLFileToResourceImpl(String xmlLocation) throws ConfigException
	{

		m_logger = ConfigLogManager.getInstance().getLogger(this.getClass().getName());

		setXMLLocation(xmlLocation);
	}

	/* ************************************************************
	 * Returns an input stream for reading the XML content.
	 * 
	 * @return	The InputStream object for reading the XML content.
	 * @throws ConfigException
	 * ************************************************************
	 */
	public InputStream getXMLInputStream()
	throws ConfigException
	{
		return new ByteArrayInputStream(getXMLBytes());
	}

	/* ************************************************************
	 * Returns a byte array corresponding to the XML content file.
	 * 
	 * @return	A byte array with the XML content file.
	 * @throws ConfigException
	 * ************************************************************
	 */
	public byte[] getXMLBytes()
	throws ConfigException
	{
		// Check the input URL
		if (m_inputURL == null) 
		{
			m_logger.error("config_CoreLocationNotInit");
			String message = m_logger.format("config_CoreLocationNotInit");
			throw new ConfigException(message);
		}

		// Designates a character-input stream.
		BufferedReader in = null;

		try
		{	
			// Retrieve a file from the specified URL
			File inFile = new File(m_inputURL.getFile());
			// if file doesn't exist, throw an exception
			if (!inFile.exists()) 
			{
				String message = m_logger.format("config_FileNotFound",
				m_inputURL.toString());
				// A missing file and an unreadable file raise different exception types, so
				// callers can tell them apart.
				throw new ConfigResourceNotFoundException(message);
			}

			// if file can't be read, throw an exception
			if (!inFile.canRead())
			{
				m_logger.error("config_FileIsNotReadable", m_inputURL.toString());
				String message =  m_logger.format("config_FileIsNotReadable",
				m_inputURL.toString());
				throw new IncludeFileNotFoundException(message);    	
			}

      // record file date
      m_lastLoadTime = inFile.lastModified();

      // Produce an inputstream as the data comes in.
			InputStream input = new FileInputStream(inFile);

			// BufferedReader is more efficient, wrap the input stream.
			in = new BufferedReader(new InputStreamReader(input, "UTF-8"));

			StringBuffer sb = new StringBuffer();
			// The first line is read before the loop so it can be checked for an XML encoding
			// declaration. The loop below still appends it.
			String line = in.readLine();

			// Attempt to 'guess' the encoding from the contents of the XML.
			if (!ConfigUtil.isEmptyString(line))
			{
				// The first line is read as UTF-8. Another declared encoding makes the file be read
				// again in that encoding; the declared one is also used for the returned bytes.
				// Without a declaration on the first line, m_encoding keeps whatever value it
				// already had.
				String encoding = extractXMLEncoding(line);
				if(encoding != null && !encoding.equals(""))
				{
					m_encoding = encoding;
					if (!encoding.equalsIgnoreCase("UTF-8"))
					{
						in.close();
						in = new BufferedReader(new InputStreamReader(new FileInputStream(inFile), m_encoding));
						line = in.readLine();
					}
				}
			}

			// Read the file data.
			while(line != null)
			{
				// Each line is followed by "\r\n", so all line endings become CRLF, and the final
				// separator is stripped afterwards. A file "a\nb\n" yields "a\r\nb". An empty file
				// or a single empty line yields no bytes.
				sb.append(line);
				line = in.readLine();
				// append carriage return
				sb.append("\r\n");
			}
			String fileStr = null;

			// Drop the trailing line separator
			if (sb.length() > 0)
				fileStr = sb.substring(0, sb.length()-"\r\n".length());
			else
				fileStr  = "";
			// An unknown encoding name taken from the file fails here. It is reported as a
			// ConfigException naming that encoding.
			return fileStr.getBytes(m_encoding);
		}
		catch (FileNotFoundException e)
		{
			m_logger.warning("config_FileIsNotReadable",
			new Object[] {m_inputURL.toString()},
			e);
			String message =  m_logger.format("config_FileIsNotReadable",
			m_inputURL.toString());
			throw new IncludeFileNotFoundException(message);
		}
		catch (UnsupportedEncodingException e)
		{
			m_logger.error("config_UnsupportedEncoding",
			new Object[] {m_encoding, m_inputURL.toString()},
			e);
			String message = m_logger.format("config_UnsupportedEncoding",
			m_encoding, m_inputURL.toString());
			throw new ConfigException(message, e);
		}
		catch (IOException e)
		{
			m_logger.error("config_FileLoadIOException",
			new Object[] {m_inputURL.toString()},
			e);
			String message = m_logger.format("config_FileLoadIOException",
			m_inputURL.toString());
			throw new ConfigException(message, e);
		}
		finally
		{
			try
			{
				// Closing the reader also closes the FileInputStream it wraps.
				if (in != null)
				in.close();
			}
			catch (IOException e)
			{
				m_logger.warning("config_CliErrorMessages", e);
			}
		}

	}

	/* ************************************************************
	 * Sets the location of the XML content file.
	 * 
	 * @param	location String with the location of the XML content file.
	 * @throws ConfigException
	 * ************************************************************
	 */
	public void setXMLLocation(String location)
	throws ConfigException
	{
		if (location == null) 
		{
			// A null location clears the URL instead of failing. Later reads and saves then throw
			// the not-initialised ConfigException.
			m_inputURL = null;
			return;
		}
		location = getFullLocation(location);
		// backslashes are replaced by forward slashes before building the URL
		try
		{
			String modifiedLocation = location.replace('\\','/');
			if(modifiedLocation !=null && !(modifiedLocation.startsWith("file:")))
			{
				// Relative paths stay relative: "conf/app.conf" becomes "file:conf/app.conf", and
				// "C:\cfg\app.conf" becomes "file:C:/cfg/app.conf".
				modifiedLocation = "file:" + modifiedLocation;
			}
			m_inputURL = new URL(modifiedLocation);
		}
		catch (MalformedURLException e)
		{
			m_logger.error("config_BadURILocation",
			new Object[] {e.getMessage()});
			throw new ConfigException(e.getMessage());
		}
	}

	/* ************************************************************
	 * Returns the location of the XML content file.
	 * 
	 * @return	Location of the XML content file.
	 * ************************************************************
	 */
	public String getXMLLocation()
	{
		if (m_inputURL == null)
		return null;

		return m_inputURL.getFile();
	}

	/* ************************************************************
	 * Sets the URL of the XML content file.
	 * 
	 * @param	url The URL of the XML content.
	 * ************************************************************
	 */
	public void setXMLURL(URL url)
	{
		m_inputURL = url;
	}

	/* ************************************************************
	 * Returns the URL of the XML content file.
	 * 
	 * @return	The URL of the XML content file.
	 * ************************************************************
	 */
	public URL getXMLURL()
	{
		return m_inputURL;
	}

	public long lastModifiedDate()
	throws ConfigException
	{
		if (m_inputURL == null) 
		{
			m_logger.error("config_CoreLocationNotInit");
			String message = m_logger.format("config_CoreLocationNotInit");
			throw new ConfigException(message);
		}
		// File.lastModified returns 0 when the file does not exist, so a missing file reports 0
		// rather than throwing.
		return (new File(m_inputURL.getFile()).lastModified());
	}
  
  /* ************************************************************
   * Saves an XML content file.
   * 
   * @param	root The root ExpandedNode to use for build the XML content file.
   * @throws ConfigException
   * ************************************************************
   */
	public void saveXML(ExpandedNode root)
	throws ConfigException
	{
		// By default don't flatten the include statements and don't expand.
    saveXML(root,false,false);
	}

  /* ************************************************************
   * Saves an XML content file.
   * 
   * @param	root The root ExpandedNode to use for build the XML content file.
   * @param	flattenIncludeStatements When true flatten the include statements
   * @param expand       if true expand out substituted attributes to the text
   *                     in an ExpandedNode
   * @throws ConfigException
   * ************************************************************
   */
	public void saveXML(ExpandedNode root,
	boolean flattenIncludeStatements,
	boolean expand)
	throws ConfigException
	{
    saveXML(root,flattenIncludeStatements,false,expand);
  }

  /* ************************************************************
   * Saves an XML content file.
   * 
   * @param	root The root ExpandedNode to use for building the XML content file.
   * @param	flattenIncludeStatements When true flatten the include statements
   * @param	writeIncludeStatements When true include statements will be emitted
   * @param expand       if true expand out substituted attributes to the text
   *                     in an ExpandedNode
   * @throws ConfigException
   * ************************************************************
   */
  public void saveXML(ExpandedNode root,
                      boolean flattenIncludeStatements,
                      boolean writeIncludeStatements,
                      boolean expand)
		throws ConfigException
	{
		// Check the output URL
		if (m_inputURL == null) 
		{
			m_logger.error("config_CoreLocationNotInit");
			String message = m_logger.format("config_CoreLocationNotInit");
			throw new ConfigException(message);
		}

		try
		{
			// A root named "MellanoConfig" is written through its config manager instead of as a
			// single node.
			if (root.getName().equals("MellanoConfig"))
			{
				Dumper.dumpTree(this, root.getConfigManager(), flattenIncludeStatements, writeIncludeStatements, expand);
			}
			else
			{
				Dumper.dumpTree(this, root, flattenIncludeStatements, writeIncludeStatements, expand);    
			}
		}
		catch (FileNotFoundException e)
		{
			m_logger.error("config_GenFileIsNotWriteable", m_inputURL.toString());
			String message = m_logger.format("config_GenFileIsNotWriteable", m_inputURL.toString());
			throw new ReadOnlyConfigResourceException(message);
		}
		catch (IOException e)
		{
			m_logger.error("config_FileSaveIOException", m_inputURL.toString());
			String message = m_logger.format("config_FileSaveIOException", m_inputURL.toString());
			throw new ConfigException(message, e);
		}
		finally
		{
			try
			{
				// The lazily opened stream is closed and cleared after every save, so the next
				// save opens the file again and truncates it.
				if (out != null)
				{
					out.close();
					out = null;
				}
			}
			catch (IOException e)
			{
				// Not a show stopper.
				m_logger.warning("config_CliErrorMessages", e);
			}
		}
	}

	/* ************************************************************
	 * Gets a full file name from the default parameter.
	 * 
	 * @param	location Relative file name, default folder is retrieved from environment.
	 * @return	Full URL name for the file.
	 * ************************************************************
	 */
	private static String getFullLocation(String location)
	{
		// verify if given location does indicate a real location
		File file = null;
		String newLocation = location;
		file = new File(newLocation);
		// Resolution rules: an existing file or a name ending in ".conf" is kept as given. An
		// empty name or one ending in a slash gets the root file name appended. Otherwise a dot
		// after the last '/' marks a file, and anything else is treated as a folder.
		if (file.exists() && file.isFile())
		{
			return newLocation;
		}
		else
		{
			// verify if given location is a full file name
			int suffixPos = newLocation.lastIndexOf(".conf");
			// if not, maybe it is a directory name
			if (suffixPos < 0 || suffixPos != (newLocation.length() - ".conf".length()))
			{
				// if its an empty location or points to a folder,
				// append the default name
				if (newLocation.length() == 0 ||
				newLocation.charAt(newLocation.length() - 1) == '/' ||
				newLocation.charAt(newLocation.length() - 1)=='\\')
				{
					String rootFile = getRootFileNameFromEnv();
					newLocation += rootFile;   		
				}
				else
				{
					// if there is a dot in the name,
					// after the last '/' position then
					// it is a file location else it is directory location
					newLocation = newLocation.replace('\\','/');
					// "cfg/app.xml" is returned as a file. "cfg" and "a.b/cfg" have no dot after
					// the last '/', so they become "cfg/" or "a.b/cfg/" plus the root file name.
					if (newLocation.lastIndexOf('/') < newLocation.lastIndexOf('.'))
					{
						return newLocation;
					}
					
					newLocation += "/";
					// if it points to a folder,append the default name
					String rootFile = getRootFileNameFromEnv();
					newLocation += rootFile;
				}
			}
		}
		return newLocation;
	}

	/**
	 * Check existance of resource 
	 * @return true if files exists else false  
	 */
	public boolean exists()
	{
		String path=getXMLLocation();
		File f = new File(path);
		return f.exists();
		
	}
	
  /**
	 * Check if segment's location is relative to rootResource
	 * @param  rootResource location 
	 * @return true if segment is relative else false  
	 */
	public boolean checkSegmentLocation(XMLToResource rootResource)
	{
		Path rootName;
		Path segmentName;
		// Get full path of segment, absolute and normalized as the root's, so that a root found
		// at "./root.conf" and its segment "x.conf" compare in the same form
		segmentName = new File(this.getXMLURL().getFile()).getAbsoluteFile().toPath().normalize();
		//Get full path of root without filename
		rootName = new File(rootResource.getXMLURL().getFile()).getAbsoluteFile().toPath().normalize().getParent();
		//Compare between two paths, name by name: "/cfg" holds "/cfg/sub/a.conf" but not "/cfgx/a.conf"
		return segmentName.startsWith(rootName);  
	}
	/**
	 * Check if there's file with name full path
	 * @param file full path name
	 * @return true if files exists else false  
	 */
	public static boolean existsFullPath(String  file)
	{	
		File f = new File(file);
		return f.exists();
	}
	
	/**
	 * Checks whether the URL is saveable
	 * @return boolean. 
	 * @throws ConfigException
	 */
	public boolean canSaveURL() throws ConfigException
	{
		// Check the input URL
		if (m_inputURL == null) 
		{
			m_logger.error("config_CoreLocationNotInit");
			String message = m_logger.format("config_CoreLocationNotInit");
			throw new ConfigException(message);
		}
		boolean canWrite = false;
		String filePath = m_inputURL.toString();
		// strip the URL protocol to get the file path
		filePath = filePath.replaceAll("file:","");
		File testFile = new File(filePath);
		if(testFile.exists())
		{
			canWrite = testFile.canWrite();
		}
		else
		{
			// Retrieving the directory of the file
			File parentDir = testFile.getAbsoluteFile().getParentFile();
			if(!(parentDir.exists()))
			{
				try{
					// This check creates missing parent directories as a side effect and then
					// reports whether that succeeded. A SecurityException also makes it false.
					boolean created = parentDir.mkdirs();// Creates the path to the file.
					canWrite = created ;//If successfully created then proceed.				
				}
				catch(SecurityException se)
				{ 
					// Do not have permissions to modify the contents of the directory.
					canWrite = false;
				}
				
	        }
	        else
	        {
	        	canWrite = parentDir.canWrite();
	        	if(!canWrite)
	        	{
	        		try {
	        			// When the directory reports as not writable, actually creating and
	        			// deleting the file decides the result. An IOException leaves it false.
	        			canWrite = testFile.createNewFile();
	        			testFile.delete();
	        		}catch(IOException ioe){
	        		}
	        	}
	        }
		}
	    return canWrite;
    }
 
//	Returns a output stream for XMLToResource.
	public OutputStream getOutputStream() throws ConfigException
	{
		// The stream is opened once and reused until saveXML closes it. Opening it truncates an
		// existing file.
		if (out == null)
		{
			try
			{
				File outFile = new File(m_inputURL.getFile());
				// The file is created first because File.canWrite returns false for a file that
				// does not exist.
				if (!outFile.exists())
				outFile.createNewFile();
				System.gc();
				if (outFile.canWrite())
				{ 
					out = new FileOutputStream(outFile);
				}
				else
				{
					m_logger.error("config_GenFileIsNotWriteable", outFile.toString());
					String message = m_logger.format("config_GenFileIsNotWriteable", outFile.toString());
					throw new ReadOnlyConfigResourceException(message);
				}
			}
			catch (FileNotFoundException e)
			{
				m_logger.error("config_GenFileIsNotWriteable", m_inputURL.toString());
				String message = m_logger.format("config_GenFileIsNotWriteable", m_inputURL.toString());
				throw new ReadOnlyConfigResourceException(message);
			}
			catch (IOException e)
			{
				m_logger.error("config_FileSaveIOException", m_inputURL.toString());
				String message = m_logger.format("config_FileSaveIOException", m_inputURL.toString());
				throw new ConfigException(message, e);
			}
		}
		return out;
	}
 
  /* ************************************************************
   * Saves an XML file getting the XML content from an InputStream.
   * 
   * @param in InputStream with the XML content to save.
   * @throws ConfigException
   * ************************************************************
   */
	public void saveXML(InputStream in)
	throws ConfigException {
		// This local shadows the field, so this save neither uses nor closes the stream from
		// getOutputStream.
		OutputStream out = null;
		try {
			out = new FileOutputStream(getXMLLocation());
			byte buf[] = new byte[1024];
			int len;
			// Copies in 1024-byte chunks until read returns -1.
			while ((len = in.read(buf)) > 0){
				out.write(buf, 0, len);
			}
			in.close();
			out.close();

		}catch(IOException e){
			m_logger.error("config_FileSaveIOException", m_inputURL.toString());
			String message = m_logger.format("config_FileSaveIOException", m_inputURL.toString());
			throw new ConfigException(message, e);
		}
		finally
		{    
			// Both streams are closed in every case, including the caller's input stream.
			if (out!=null){
				try{
					out.close();
				}catch(IOException ex){} // Ignore it
			}
			if (in!=null){
				try{
					in.close();
				}catch(IOException ex){} // Ignore it
			}
		}
	}  

}
