package com.mellano.config.core.model.db;

import com.mellano.config.core.exception.ConfigException;

import java.sql.Connection;

/**
 * Supplies and releases JDBC connections for configurations stored in a database.
 */
public interface DButilFactory 
{

	//URL prefix for DB based configurations, a string that begins with DB_URL_PFX indicates that the configuration is found in a repository
	public static final String DB_URL_PFX = "db:";
		
	//the following 2 constants are used for xml loading from db string
	// jdbc prefix. (will be added after the DB_URL_PFX).
	public static final String DEF_ORACLE_URL_PFX = "jdbc:oracle:thin:@";
	public static final String DEF_SQL_SERVER_URL_PFX = "jdbc:sqlserver://";
		
	public static final String ASC_URL_START_CHAR = "!"; //the DB URL ends before the first occurrence of this character



	/**
	 * Get db connection. 
	 * @return jdbc connection to the database.
	 */
	public Connection getConnection() throws ConfigException ;

	/**
	 * Close (free) jdbc connection. 
	 * @param con jdbc connection. 
	 */
	public void freeConnection(Connection con) ;
	
	/**
	 * Returns a key for a new stored configuration.
	 */
	public long generateKey() throws ConfigException  ;

}
