/*
 * Configuration failure type; FilterStatementBuilder throws it with a logged, formatted message
 * when a filter lacks an instance or environment ID.
 */
package com.mellano.config.central.exceptions;

import com.mellano.config.core.exception.ConfigException;

public class DoxConfigException  extends ConfigException{

    private static final long serialVersionUID = 7241340648328945373L;
    
    public DoxConfigException(String message)
    {
        super(message);
    }
    
    public DoxConfigException(String message, Throwable cause)
    {
        super(message,cause);
    }
    
}
