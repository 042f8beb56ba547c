/*
 * Maps a "db:"-prefixed JDBC location to a driver class name: getInstance creates the single
 * instance and fills the static map on first call, and getConnectionDriver chooses a key from the
 * location's prefix and looks it up, giving null when no prefix matches.
 */
package com.mellano.config.core.model.db;

import java.util.HashMap;
import java.util.Map;

public class ConnectionDriver {
	
	public static final String DB_URL_PFX = "db:";
	
	private static final String ORACLE_URL_PREFIX = "jdbc:oracle:thin:@";
	private static final String ORACLE_DRIVER_NAME = "oracle.jdbc.OracleDriver";
	
	private static final String SQL_SERVER_URL_PREFIX = "jdbc:sqlserver://";
	private static final String SQL_SERVER_DRIVER_NAME = "com.microsoft.sqlserver.jdbc.SQLServerDriver";
	
	private static final String SQL_SERVER_KEY = "sqlserver";
	private static final String ORACLE_KEY = "oracle";
	
	private  static ConnectionDriver _instance = null;
	/**
	 * Stays null until getInstance runs initMap.
	 */
	private  static Map _driverMap = null; 
	
	public static  ConnectionDriver getInstance(){
		
		if (_instance == null){
			_instance = new ConnectionDriver();
			initMap();
		}
			
		return _instance;
	}
	
	private static void initMap(){
		 _driverMap = new HashMap();
		 _driverMap.put(ORACLE_KEY, ORACLE_DRIVER_NAME);
		 _driverMap.put(SQL_SERVER_KEY, SQL_SERVER_DRIVER_NAME);
		
	}
	
	public String getConnectionDriver(String jdbc){
		
		String connectionDriver = null;
		String dataBaseName=getDataBaseName(jdbc);
		if (dataBaseName != null) connectionDriver= (String)_driverMap.get(dataBaseName);
		return connectionDriver;
		
	}

	private String getDataBaseName(String jdbc) {
	
		if (jdbc.startsWith(DB_URL_PFX + ORACLE_URL_PREFIX)) return ORACLE_KEY;
		else if (jdbc.startsWith(DB_URL_PFX +SQL_SERVER_URL_PREFIX  )) return SQL_SERVER_KEY;
		
		else return null;
		
	}
	
	

}
