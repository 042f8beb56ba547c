package com.mellano.config.core.model.db;

import com.mellano.config.core.exception.ConfigException;
import com.mellano.config.core.exception.DbStringFormatException;
import com.mellano.config.core.util.ConfigUtil;
import com.mellano.config.core.util.logging.ConfigLogManager;
import com.mellano.config.core.util.logging.IConfigLogger;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Logger;

/**
 * Builds a JDBC URL and registers a driver either from explicit properties or from a "db:"
 * location string.
 */
public class DButilFactoryImpl  implements DButilFactory
{

	private Driver dbDrv = null; 
	private static final Set<String> s_registeredDrivers = new HashSet<String>();
	private static final AtomicLong s_lastKey = new AtomicLong();
	private IConfigLogger m_logger;
	private Properties m_conProps = null;
	private String m_dbUrl;

	
	// keys for configuration properties:
	public static final String USER     = "user";
	public static final String PASSWORD = "password";
	public static final String SERVER   = "server";
	public static final String DB_NAME   = "db_name";
	public static final String DB_TYPE   = "db_type";
	public static final String ORACLE_DB_TYPE   = "oracle";
	public static final String SQL_SERVER_DB_TYPE   = "sqlserver";
	public static final String DB_PORT    = "port";
	public static final String DB_HOST    = "host";



	/**
	 * Creates instance of DButilFactory, given a properties object.
	 * @param conProps configuration properties, Example:
	 * 
	 *    user=<user>
	 *    password=<password>
	 *    server=<server>
	 *    db_name=<database name>
	 * 	  db_type=sqlserver | oracle
	 * 	  port=1433 (typically for SQL Server) 
	 * 		port=1521 (typically for Oracle)
	 * 	  // in case of oracle db_type, the following properties are used:		
	 * 	  host=<host>
	 *        
	 */
	public DButilFactoryImpl(Properties conProps) 	
	{
		
		init(conProps);

	}




	/**
	 * Creates instance of DButilFactory, given a receivedlocation (URL).
	 * @param dbUrlLocation the Configuration url. Example:
	 * 
	 *    db:jdbc:sqlserver://<server>:1433;DatabaseName=<database name>;user=<user>;password=!<password>  (user/password part is optional)
	 * 
	 * @throws DbStringFormatException 
	 */
	public DButilFactoryImpl(String dbUrlLocation) throws DbStringFormatException 
	{
		// parseDbUrlCred sets m_dbUrl before init, so formatDbUrlUseProperties reuses that URL
		// instead of building one from properties.
		init(parseDbUrlCred( dbUrlLocation));
	}


	/**
	 * Returns null when connecting fails; the SQLException is only logged.
	 */
	public Connection getConnection() 
	{
		return getPropertyConnection();
	}


	public void freeConnection (Connection con) 
	{
		try
		{
			// Null or already closed connections are ignored.
			if ((con!= null) &&  (!con.isClosed()))
			{
				con.close();    
			}
		}
		catch (SQLException e)
		{
			m_logger.error("config_DbError", new Object[]{ e.getMessage()});
		}						
	}



	/*
	 * (non-Javadoc)
	 * @see com.mellano.config.core.model.db.DButilFactory#generateKey()
	 */
	public long generateKey() throws ConfigException 
	{
		//We might need to generate a key not randomly but per something that is strongly correlated to the xml to fear less probability of a clash
		long now = System.currentTimeMillis();
		while (true)
		{
			long prev = s_lastKey.get();
			long next = Math.max(now, prev + 1);
			if (s_lastKey.compareAndSet(prev, next))
			{
				return next;
			}
		}
	}




	/**
	 * Get jdbc connection. (According to <code> m_conProps </code> (should be initialized))
	 * @return jdbc connection to the database. 
	 */
	private Connection getPropertyConnection() 
	{
		Connection jdbcCon = null;
		try {

			String user     = m_conProps.getProperty(USER, "");
			String password = m_conProps.getProperty(PASSWORD, "");

			// Credentials are passed separately only when both are non-empty; otherwise the URL
			// alone must carry them.
			if( !(ConfigUtil.isEmptyString(user)) && !(ConfigUtil.isEmptyString(password)))
			{
				jdbcCon = DriverManager.getConnection(formatDbUrlUseProperties(), m_conProps.getProperty(USER, ""), m_conProps.getProperty(PASSWORD, ""));
			}
			else
			{
				jdbcCon = DriverManager.getConnection(formatDbUrlUseProperties());
			}
		}
		catch (SQLException e) 
		{
			m_logger.error("config_DbError", new Object[]{ e.getMessage()});
		}

		return jdbcCon;
	}




	/**
	 * Formats a jdbc url. (ex:<code>jdbc:sqlserver://&lt;server&gt;:1433;DatabaseName=&lt;database name&gt;</code>, or 
	 * 						 jdbc:oracle:thin:@&lt;host&gt;:1521:&lt;server&gt;<br>
	 *           this method uses <b><code>conProps</code></b>.
	 * @return jdbc url
	 */
	private String formatDbUrlUseProperties() 
	{		
		String retVal = null;
		// First call builds the URL from properties and caches it with the "db:" prefix; later
		// calls reuse the cache.
		if (m_dbUrl == null)
		{						
			
			String dbType = ( String)m_conProps.get(DB_TYPE);
			String jdbcStr = null;
			
			// The URL of a Microsoft SQL Server typically looks like:
			//       jdbc:sqlserver://<server>:1433;DatabaseName=<database name>
			if (dbType != null && dbType.equalsIgnoreCase(SQL_SERVER_DB_TYPE))
			{
				jdbcStr = DEF_SQL_SERVER_URL_PFX + 
							( String)m_conProps.get( SERVER) + ':' + 
							( String)m_conProps.get(DB_PORT) + ';' + 
							"DatabaseName="                  + 
							( String)m_conProps. get(DB_NAME);
				retVal = jdbcStr;
			}
			//The URL of an Oracle typically looks like:
			//       jdbc:oracle:thin:@<host>:1521:<server>
			else if (dbType != null && dbType.equalsIgnoreCase(ORACLE_DB_TYPE))
			{
				// E.g. host=h, port=1521, server=orcl gives "jdbc:oracle:thin:@h:1521:orcl".
				jdbcStr = DEF_ORACLE_URL_PFX + (String)m_conProps.get(DB_HOST) 
						+ ":" + (String)m_conProps.get(DB_PORT) + ":" + 
						( String)m_conProps.get(SERVER);	
				retVal = jdbcStr;
				
			}
			else
			{
				throw new UnsupportedOperationException(" !!! Ilegal DB_TYPE: "  + dbType + " is not supported !!!");  			
			}
			m_dbUrl = DB_URL_PFX + jdbcStr;
		}
		else
		{
			
			//remove the db prefix and the user ans password if exists
			retVal = m_dbUrl.toString().substring(DB_URL_PFX.length());
			if (m_conProps != null)
			{
				if (!m_conProps.getProperty(USER, "").equals(""))
				{
					// When a user is set it is passed as an argument, so the ";user=..." tail is
					// cut from the URL: "...;DatabaseName=d;user=u;password=" becomes
					// "...;DatabaseName=d".
					if (retVal.toString().indexOf(";user=") > 0)
						{
						retVal = retVal.substring(0, retVal.toString().indexOf(";user="));
						}
				}
				
			}
		}
			
		return retVal;

	}



	/**
	 * Auxiliary method for construction
	 * @param conProps - the A set of properties regarding, driver, DB etc...
	 */
	private void init(Properties conProps)
	{
		m_logger = ConfigLogManager.getInstance().getLogger(this.getClass().getName());

		m_conProps = conProps;
				
		// Throws UnsupportedOperationException for a db_type other than oracle or sqlserver; a
		// null driver (class not found) is not registered.
		this.dbDrv = newDbDriverInst();
		try 
		{
			if (this.dbDrv != null)
			{
				synchronized (s_registeredDrivers)
				{
					String drvName = ((DriverWrap) this.dbDrv).driver.getClass().getName();
					if (!s_registeredDrivers.contains(drvName))
					{
						DriverManager.registerDriver(this.dbDrv);
						s_registeredDrivers.add(drvName);
					}
				}
			}
		}
		catch (SQLException e)
		{
			m_logger.error("config_DbError", new Object[]{ e.getMessage()});
		}


	}




	/**
	 * 
	 * @return new DB driver instance.
	 */
	private Driver newDbDriverInst()
	{
		String dbType = ( String)m_conProps.get( DB_TYPE);
		String drvClsName = null;
		Driver retVal = null;
		
		if (dbType != null && dbType.equalsIgnoreCase(SQL_SERVER_DB_TYPE))
		{
			drvClsName = "com.microsoft.sqlserver.jdbc.SQLServerDriver";
		}
		else if (dbType != null && dbType.equalsIgnoreCase(ORACLE_DB_TYPE))
		{
			drvClsName = "oracle.jdbc.OracleDriver";
			
		}
		else
		{
			throw new UnsupportedOperationException(" !!! Ilegal DB_TYPE: "  + dbType + " is not supported !!!");  			
		}
		
		try 
		{
			Class drvClass = Class.forName(drvClsName);
			retVal = (Driver) drvClass.newInstance();

		}
		catch (ClassNotFoundException e)
		{
			m_logger.error("config_DbDriverNotFound", new Object[]{ drvClsName});
		}
		catch (Exception e)
		{
			m_logger.error("config_DbDriverNotCreated", new Object[]{ drvClsName});
		}

		if (retVal != null)
		{
			// Registering this wrapper, whose class comes from this code's class loader, lets
			// DriverManager hand out the driver even when DriverManager would not accept the
			// wrapped driver's own class as visible to the caller.
			return new DriverWrap(retVal);
		}
		else
		{
			return null;
		}


	}


	/**
	 * Delegates every call unchanged to the wrapped driver.
	 */
	class DriverWrap implements Driver
	{

		private Driver driver;

		DriverWrap(Driver d)
		{
			this.driver = d;
		}


		public int getMajorVersion() 
		{
			return driver.getMajorVersion();

		}

		public int getMinorVersion() 
		{
			return driver.getMinorVersion();
		}

		public DriverPropertyInfo[] getPropertyInfo(String u, Properties p)
		throws SQLException 
		{
			return driver.getPropertyInfo(u, p);
		}

		public boolean acceptsURL(String u) throws SQLException
		{
			return driver.acceptsURL(u);
		}

		public Connection connect(String u, Properties p) throws SQLException
		{
			return driver.connect(u,p);
		}

		public boolean jdbcCompliant()
		{
			return driver.jdbcCompliant();
		}

		public Logger getParentLogger() throws SQLFeatureNotSupportedException
		{
			return driver.getParentLogger();
		}

	}

	private Properties parseDbUrlCred( String location) throws DbStringFormatException 
	{
		
		int bangStartIx = location.indexOf(ASC_URL_START_CHAR);
		if(bangStartIx < 0)
		{
		
			// With no '!' the whole location, "db:" prefix included, is the URL.
			m_dbUrl = location; 
		}			
		else
		{
		
			m_dbUrl = location.substring(0, location.indexOf(ASC_URL_START_CHAR));
		}			
		m_conProps = new Properties();

		// Database type is inferred from the JDBC prefix anywhere in the location; other types
		// throw.
		if (location.indexOf(DEF_ORACLE_URL_PFX) >=0)
		{
			m_conProps.put(DB_TYPE, ORACLE_DB_TYPE);
		}
		else if (location.indexOf(DEF_SQL_SERVER_URL_PFX) >=0)
		{
			m_conProps.put(DB_TYPE, SQL_SERVER_DB_TYPE);			
		}
		else
		{
			throw new UnsupportedOperationException (" !!! Ilegal DB_TYPE: "  + location +
			                                         " driver or DB is not supported !!!" +
			                                        " use one of the following drivers :" + DEF_SQL_SERVER_URL_PFX + 
			                                        "  or " + DEF_ORACLE_URL_PFX );
		}				
		// Credentials come from the shared CLOB mapping properties, not from the location; its
		// "username" key is stored as "user".
		if(XMLClobToResourceImpl.m_mappingProperties != null)
		{
			m_conProps.put("password", XMLClobToResourceImpl.m_mappingProperties.getProperty("password", ""));
			m_conProps.put("user", XMLClobToResourceImpl.m_mappingProperties.getProperty("username", ""));
		}
		return m_conProps;
	}		
	}
