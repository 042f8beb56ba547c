/*
 * Subtype of DoxConfigException, so handlers catching DoxConfigException also receive it; it adds
 * only the same message and cause constructors.
 */
package com.mellano.config.central.exceptions;

public class MultipleConfigurationsException  extends DoxConfigException{

    private static final long serialVersionUID = 7241340648328945373L;
    
    public MultipleConfigurationsException(String message)
    {
        super(message);
    }
    
    public MultipleConfigurationsException(String message, Throwable cause)
    {
        super(message,cause);
    }
    
}
