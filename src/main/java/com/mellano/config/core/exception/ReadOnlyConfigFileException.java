/*
 * ConfigException subclass that is constructed from a message alone, without a cause.
 */
package com.mellano.config.core.exception;

public class ReadOnlyConfigFileException extends ConfigException{
    
    private static final long serialVersionUID = -700649818188513809L;

	public ReadOnlyConfigFileException (String message){
        super(message);
    }
}
