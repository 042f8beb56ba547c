package com.mellano.config;

import com.mellano.config.core.exception.UnresolvableXPathException;

import java.util.List;

/**
 * an interface which should be implemented by custom implementations to allows the xpath engine to query
 * for values.
 *
 */

public interface XPathVariablesResolver {

	/**
	 * Returns a list of the variables the input extension context should resolve in case of $myParam
	 * the list would be at least containing myParam but can also have others in it if the extension
	 * context allows for more params to be set and used.
	 * @param context context to query for available parameters for.
	 * @return a list of the parameters (leading character $ removed) if 
	 * null or empty will not be asked for the get value.
	 */
	public List<String> getAvailableVariables(Object context);

	/**
	 * called when an xpath expression is executed on a node, and the node ${xxxx} syntax is used, in case of $myParam the
	 * given params string would be myParam (leading $ removed).
	 * @param phrase the param string as it was given, without the leading $ sign.
	 * @param context the extension context (class instance from which the parse.execute started from).
	 * @return value of the requested variable.
	 * @throws UnresolvableXPathException when the resolving of the given phrase is not possible since the phrase is invalid.
	 */
	 public Object getVariableValue(String phrase, Object context) throws UnresolvableXPathException;

}
