package com.mellano.config.core.externalvalidation.data;

/**
 * Represents the external validation data stored in configuration.
 * This class holds the connection needed information used as part of the external validation.
 * This class is an interface for objects that are connection types.
 */
public interface ExternalValidationConnection {

	/**
	 * Both methods report the outcome as a boolean instead of throwing.
	 */
	public boolean openConnection() ;
	
	
	public boolean closeConnection();
	

}
