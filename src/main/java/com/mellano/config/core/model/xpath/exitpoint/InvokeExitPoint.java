/*
 * Contract for exit points: invoke maps a context object and argument list to a value.
 */
package com.mellano.config.core.model.xpath.exitpoint;

import com.mellano.config.core.exception.ConfigException;

import java.util.List;

public interface InvokeExitPoint {
	public Object invoke(Object contextObj, List args)
			throws ConfigException;
}
