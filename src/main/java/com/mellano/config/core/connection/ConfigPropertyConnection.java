/*
 * Holds properties loaded from one file together with that file's modification time and a
 * last-access time. The repository reloads the entry on a changed modification time and evicts it
 * once canBeClosed finds it untouched for 600000 ms.
 */
package com.mellano.config.core.connection;

import java.util.Properties;

public class ConfigPropertyConnection
{
	private long m_lastModified;
	private Properties m_properties;
	private long m_lastTouch;
	
	public ConfigPropertyConnection(long lastModified, Properties properties)
	{
		m_lastModified = lastModified;
		m_properties = properties;
		m_lastTouch = System.currentTimeMillis();
	}

	public Properties getProperties()
	{
		return m_properties;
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
		m_properties = null;
		super.finalize();
	}
}
