/*
 * XPath function that returns the value of a named JVM system property or, failing that, the
 * environment variable of the same name. The argument must already be a string object; a node-set
 * or number is rejected rather than converted. A name that is set in neither place is an error,
 * never an empty result.
 */
package com.mellano.config.core.model.xpath.jaxen;

import com.mellano.config.core.util.logging.ConfigLogManager;
import com.mellano.config.core.util.logging.IConfigLogger;

import java.util.List;

import org.jaxen.Context;
import org.jaxen.Function;
import org.jaxen.FunctionCallException;

public class ConfigGetEnvFunction implements Function {

	/**
	 * The function needs one string parameter, the name of the variable.
	 * Returns the system property of that name, or the environment variable if no such property exists.
	 */
	@SuppressWarnings("unchecked")
	public Object call(Context context, List args) throws FunctionCallException 
	{
        String variable = "";
        IConfigLogger logger = ConfigLogManager.getInstance().getLogger(this.getClass().getName());

        // No string() conversion is applied here, so an argument given as a path expression fails
        // this check.
        if (args.size()!=1 || !(args.get(0) instanceof String)) {
                throw new FunctionCallException(logger.format("config_GetEnv_Function_ArgumentError"));
        }
        String variableName = (String) args.get(0);
        try{
        	variable = System.getProperty(variableName);
        	if (variable == null){
        		variable = System.getenv(variableName);
        	}
        } catch (Exception e){
        	// Lookup errors are reported with the exception message and the variable name; for
        	// example, an empty name makes System.getProperty throw IllegalArgumentException.
        	throw new FunctionCallException(logger.format("config_GetEnv_Function_Exception", new Object[] {e.getMessage(), variableName}));
        }
        if (variable == null){
            // Reached only when neither the system properties nor the environment define the name.
            throw new FunctionCallException(logger.format("config_GetEnv_Function_NotExist", new Object[] {variableName}));
        }
        return variable;
    }

}
