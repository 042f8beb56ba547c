package com.mellano.config.core.externalvalidation.data;

/**
 * Represents the external validation data connection stored in configuration.
 * This class holds the connection information of DB type used as part of the external validation.
 * This class implements an interface for object that are connection types.
 */
public class ExternalValidationDBConnection implements ExternalValidationConnection {

	/**
	 * Only the JDBC URL is kept here; this class holds no user name or password.
	 */
	private String m_JDBCUrl = null;
	
	
	public String getJDBCUrl() {
		return m_JDBCUrl;
	}

	public void setJDBCUrl(String url) {
		m_JDBCUrl = url;
	}
    

    @Override
    public boolean openConnection()  
    { 
 	   return false;
    } 
    
	@Override
	public boolean closeConnection() {
	   return false;
	}


}
