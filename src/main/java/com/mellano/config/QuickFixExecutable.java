package com.mellano.config;

import com.mellano.config.core.exception.ConfigException;

import java.util.Map;

/**
 * Interface to be implemented by console executed functions such as quick fixes onSave etc.
 * 
 */
public interface QuickFixExecutable {
	/**
	 * Function to be invoked by the implementor from the console execution
	 * 
	 * @param type final form added to quick fixes list for validation
	 * @param node node on which this function should run and do it's work
	 * @param args set of parameters passed to the function.
	 * @return return value from the function execution. usually this will be a string to be logged as execution feedback
	 * @throws com.mellano.config.core.exception.ConfigException when things fail.
	 */
	public Object run(int type, CNode node, Map args) throws ConfigException;	
}
