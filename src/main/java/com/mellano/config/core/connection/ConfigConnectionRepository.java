/*
 * Caches parsed XML documents, loaded property files and JDBC connections in one process-wide
 * instance, keyed by absolute file path or by URL plus credentials. Callers obtain the instance
 * through getInstance and then use the get methods. File entries are reloaded when the file's
 * modification time changes. A background timer calls cleanRepository every ten minutes to drop
 * entries whose canBeClosed reports them idle. Every instance method synchronizes on the one
 * instance, so the maps are read and changed under that lock.
 */
package com.mellano.config.core.connection;

import com.mellano.config.core.exception.ConfigException;
import com.mellano.config.core.model.db.ConnectionDriver;
import com.mellano.config.core.model.jdomhelpers.JaxenXPath;
import com.mellano.config.core.util.ConfigUtil;
import com.mellano.config.core.util.logging.ConfigLogManager;
import com.mellano.config.core.util.logging.IConfigLogger;
import org.jdom.Document;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;
import org.jdom.xpath.XPath;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.Timer;

public class ConfigConnectionRepository
{
	private static ConfigConnectionRepository m_repository = null;

	private IConfigLogger logger = ConfigLogManager.getInstance().getLogger(getClass().getName());
	private Map<String, ConfigXMLConnection> m_cachedXMLConnection;
	private Map<String, ConfigDBConnection> m_cachedDBConnection;
	private Map<String, ConfigPropertyConnection> m_cachedPropertyConnection;
	
	private ConfigConnectionRepository()
	{
		// The third argument makes the maps access-ordered, so each get moves its entry to the
		// end; 100 is only the initial capacity, not a size limit.
		m_cachedXMLConnection = new LinkedHashMap<String, ConfigXMLConnection> (100, 0.75f, true);
		m_cachedDBConnection = new LinkedHashMap<String, ConfigDBConnection> (100, 0.75f, true);
		m_cachedPropertyConnection = new LinkedHashMap<String, ConfigPropertyConnection> (100, 0.75f, true);

		// A daemon timer does not keep the JVM alive; the first clean runs 600000 ms (ten minutes)
		// after construction and then repeats at that interval.
		Timer configCleanRepositoryTimer = new Timer(true);
		configCleanRepositoryTimer.schedule(new ConfigCleanRepositoryTimerTask(), 600000L, 600000L);
	}

	/**
	 * The first call builds the instance and therefore starts the clean timer; later calls return
	 * the same object.
	 */
	public static synchronized ConfigConnectionRepository getInstance()
	{
		if (m_repository == null)
			m_repository = new ConfigConnectionRepository();

		return m_repository;
	}

	public synchronized ConfigDBConnection getDBConnection(String jdbcURL, String username, String password) throws ConfigException
	{
		// The cache key and the driver lookup use the URL with a db: prefix, which is stripped
		// again before DriverManager sees it; for example jdbc:x with user u and password p is
		// cached under db:jdbc:xup.
		if (!jdbcURL.startsWith("db:"))
			jdbcURL = "db:" + jdbcURL;

		// A cached DB entry is returned without any freshness check and leaves the cache only
		// through cleanRepository.
		ConfigDBConnection confDBConnection = m_cachedDBConnection.get(jdbcURL + username + password);
		if (confDBConnection == null)
		{
			try
			{
				String connectionDriver = getConnectionDriver(jdbcURL);
				Class.forName(connectionDriver);
			
				Connection con = DriverManager.getConnection(jdbcURL.substring("db:".length()),
						username,
						password);
				confDBConnection = new ConfigDBConnection(con);
				m_cachedDBConnection.put(jdbcURL + username + password, confDBConnection);
			}
			catch (ClassNotFoundException e) {
				// Both failures become a ConfigException carrying only the cause's message;
				// nothing is cached, so the next call tries again.
				throw new ConfigException(logger.format("config_GetDBValue_Function_FaildLoadDriverError", new Object[]{ e.getMessage() }));
			}
			catch (SQLException e) {
				throw new ConfigException(logger.format("config_DBConnectionProblem", new Object[]{ e.getMessage() }));
			}
		}

		return confDBConnection;
	}

	public synchronized ConfigXMLConnection getXMLConnection(File file) throws JDOMException, IOException
	{
		ConfigXMLConnection confXMLConnection = m_cachedXMLConnection.get(file.getAbsolutePath());
		// Reparse when nothing is cached or when the file's modification time differs from the
		// recorded one in either direction; a hit only refreshes the idle clock.
		if ( (confXMLConnection == null) || (confXMLConnection.getLastModified() != file.lastModified()) )
		{
			XPath.setXPathClass(JaxenXPath.class);

			SAXBuilder builder = new SAXBuilder();
			builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
			builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			// A parse failure propagates as JDOMException or IOException and leaves any older
			// cache entry in place.
			Document doc = builder.build(file);
			
			confXMLConnection = new ConfigXMLConnection(file.lastModified(), doc);
			m_cachedXMLConnection.put(file.getAbsolutePath(), confXMLConnection);
		}
		else
			confXMLConnection.touch();

		return confXMLConnection;
	}

	public synchronized ConfigPropertyConnection getPropertyConnection(File file) throws ConfigException
	{
		ConfigPropertyConnection confPropertyConnection = m_cachedPropertyConnection.get(file.getAbsolutePath());
		if ( (confPropertyConnection == null) || (confPropertyConnection.getLastModified() != file.lastModified()) )
		{
			Properties properties = new Properties();
			try
			{
				// Load errors are rethrown as ConfigException with only their message, and the
				// cache is not updated.
				ConfigUtil.loadPropertiesFromPropertiesFile(properties, file);
			}
			catch (FileNotFoundException e) {
				throw new ConfigException(e.getMessage());
			}
			catch (IOException e) {
				throw new ConfigException(e.getMessage());
			}
			
			confPropertyConnection = new ConfigPropertyConnection(file.lastModified(), properties);
			m_cachedPropertyConnection.put(file.getAbsolutePath(), confPropertyConnection);
		}
		else
			confPropertyConnection.touch();

		return confPropertyConnection;
	}

	/**
	 * Looks up the driver class name for the prefixed URL; a null answer means no known driver.
	 */
	private synchronized String getConnectionDriver(String jdbcURL) throws ConfigException
	{
		ConnectionDriver instance = ConnectionDriver.getInstance();
		String connectionDriver = instance.getConnectionDriver(jdbcURL);
		if (connectionDriver == null)
			throw new ConfigException(ConfigLogManager.getInstance().getLogger(getClass().getName()).format("config_GetDBValue_Function_FaildLoadDriverError"));
		return connectionDriver;
	}

	/**
	 * Removes each entry whose canBeClosed is true, which is untouched for ten minutes for file
	 * entries and ten minutes with no live proxies for DB entries; only the map entry is removed
	 * here.
	 */
	public synchronized void cleanRepository()
	{
		String conKey;
		Set<String> set;
		
		// iterate over a copy of the keys: the maps are access-ordered, so get() and remove() modify them
		set = new HashSet<String>(m_cachedXMLConnection.keySet());
		for (Iterator<String> iter = set.iterator(); iter.hasNext();)
		{
			conKey = iter.next();
			if (m_cachedXMLConnection.get(conKey).canBeClosed())
				m_cachedXMLConnection.remove(conKey);
		}

		set = new HashSet<String>(m_cachedDBConnection.keySet());
		for (Iterator<String> iter = set.iterator(); iter.hasNext();)
		{
			conKey = iter.next();
			if (m_cachedDBConnection.get(conKey).canBeClosed())
				m_cachedDBConnection.remove(conKey);
		}
		
		set = new HashSet<String>(m_cachedPropertyConnection.keySet());
		for (Iterator<String> iter = set.iterator(); iter.hasNext();)
		{
			conKey = iter.next();
			if (m_cachedPropertyConnection.get(conKey).canBeClosed())
				m_cachedPropertyConnection.remove(conKey);
		}
	}
}
