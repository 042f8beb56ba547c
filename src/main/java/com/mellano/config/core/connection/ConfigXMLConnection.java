/*
 * Caches one parsed JDOM document with its source file's modification time; touch resets the idle
 * clock, and canBeClosed reports true after ten minutes without a touch.
 */
package com.mellano.config.core.connection;

import org.jdom.Document;

public class ConfigXMLConnection
{
	private long m_lastModified;
	private Document m_doc;
	private long m_lastTouch;

	
	public ConfigXMLConnection(long lastModified, Document doc)
	{
		m_lastModified = lastModified;
		m_doc = doc;
		m_lastTouch = System.currentTimeMillis();
	}
	
	public Document getDocument()
	{
		return m_doc;
	}
	
	public long getLastModified()
	{
		return m_lastModified;
	}

	public void touch()
	{
		m_lastTouch = System.currentTimeMillis();
	}
	
	public boolean canBeClosed()
	{
		if (System.currentTimeMillis() - m_lastTouch >= 600000L)
			return true;
		return false;
	}

	protected void finalize() throws Throwable
	{
		m_doc = null;
		super.finalize();
	}
}
