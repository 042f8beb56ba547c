package com.mellano.config.core.model;

import com.mellano.config.core.exception.ConfigException;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.URL;

/* ************************************************************
 * The interface of XMLFIle Resource. 
 * Defines the methods the extending classes should implement
 * for reading from and writing into a xml file.
 * ************************************************************
 */
public interface XMLToResource
{
	/* ************************************************************
	 * Returns the XML content encoding.
	 * ************************************************************
	 */
	String getEncoding();

	/* ************************************************************
	 * Returns true if the xml resource is up to date .
	 * @throws ConfigException
	 * ************************************************************
	 */
	boolean isUpToDate() throws ConfigException;
  
	/* ************************************************************
	 * Returns an input stream for reading the XML content.
	 * 
	 * @return	The InputStream object for reading the XML content.
	 * @throws ConfigException
	 * ************************************************************
	 */
	InputStream getXMLInputStream()
	throws ConfigException;

	/* ************************************************************
	 * Returns a byte array corresponding to the XML content resource.
	 * Note: Repeated calls to this method, can have an adverse impact on performance.
	 * 
   * @return		byte array with XML content.
   * @throws ConfigException
	 * ************************************************************
	 */
	byte[] getXMLBytes()
	throws ConfigException;

	/* ************************************************************
	 * Sets the XML content resource Location.
	 * 
	 * @param	xmlLocation String with the path of the XML content location.
	 * @throws ConfigException
	 * ************************************************************
	 */
	void setXMLLocation(String xmlLocation)
	throws ConfigException;

  /* ************************************************************
   * Gets the XML content location.
   * 
   * @return	The XML content location.
   * ************************************************************
   */
	String getXMLLocation();

  /* ************************************************************
   * Sets the XML content URL.
   * 
   * @param	url URL of the XML content.
   * ************************************************************
   */
	void setXMLURL(URL url);

  /* ************************************************************
   * Gets the XML content URL.
   * 
   * @return	URL of the XML content.
   * ************************************************************
   */
	URL getXMLURL();

	/**
   * Returns true if self can be saved.
   * @param relativePath relative path of the resource
   * @return boolean
   */   
  public boolean canSave(String relativePath);

  /**
   * Creates XMLToResource for resource by instantiating appropriate XMLToResource 
   * This resource may not exist at the time when the call is made. 
   * For the check of existance uses the @method exists()
   * @param relativePath relative path of the resource
   * @return the created resource
   */   
	public XMLToResource createResource(String relativePath) throws ConfigException; 
  
  /**
   * returns the last modification date of the resource as milliseconds since January 1, 1970.
   * @return the date as a long
   * @throws ConfigException
   */
  long lastModifiedDate()
  throws ConfigException;
  
  /* ************************************************************
   * Saves an XML content file.
   * 
   * @param	root The root ExpandedNode to use for build the XML content file.
   * @throws ConfigException
   * ************************************************************
   */
  void saveXML(ExpandedNode root)
  throws ConfigException;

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
  void saveXML(ExpandedNode root,
               boolean flattenIncludeStatements,
               boolean expand)
  throws ConfigException;
  
  /* ************************************************************
   * Saves an XML content file.
   * 
   * @param	root The root ExpandedNode to use for build the XML content file.
   * @param	flattenIncludeStatements When true flatten the include statements
   * @param	writeIncludeStatements When true include statements will be emitted
   * @param expand       if true expand out substituted attributes to the text
   *                     in an ExpandedNode
   * @throws ConfigException
   * ************************************************************
   */
  void saveXML(ExpandedNode root,
               boolean flattenIncludeStatements,
               boolean writeIncludeStatements,
               boolean expand)
  throws ConfigException;
  
	/**
   * Check existance of resource 
   * @return true if resource exists else false   
   */
	public boolean exists();
  /**
   * Check if segment's location is relative to rootResource
   * @param  rootResource 
   * @return true if segment is relative else false  
   */
	public boolean checkSegmentLocation(XMLToResource rootResource);

	/**
   * Check if file exists
   * @param  fileName the file name
   * @return true if file is found else false    
   */
	public boolean exists(String fileName)  throws ConfigException; 

	/**
   * Gets the Resource name
   * @return the resource name 
   */
	public String getResourceName() throws ConfigException;
	
	 /* ************************************************************
   * Checks whether a file resource is saveable.
   * 
   * @return	Writable(true) or Not Writable(false).
   * @throws ConfigException.
   * ************************************************************
   */
	public boolean canSaveURL()
	throws ConfigException ;
  
	 /* ************************************************************
   * Returns an OutputStreamWriter to write the resource.
   * 
   * @return	The OutputStreamWriter to write the resource.
   * @throws ConfigException
   * ************************************************************
   */
	 public OutputStreamWriter getOutputStreamWriter()
	 throws ConfigException; 
	 
	   /* ************************************************************
	   * Returns an OutputStream to write the resource.
	   * 
	   * @return	The OutputStream to write the resource.
	   * @throws ConfigException
	   * ************************************************************
	   */
		public OutputStream getOutputStream()
		throws ConfigException;

}
