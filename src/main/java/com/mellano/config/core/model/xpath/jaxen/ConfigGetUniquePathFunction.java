/*
 * XPath function returning the unique path of a config node, taken from its single argument or,
 * with no argument, from the first context node via ConfigGetSourceId.getNode. The logger is
 * created once per instance in the constructor. A ConfigException from getUniquePath is rethrown
 * as a FunctionCallException that names uniquepath and carries the original message.
 */
package com.mellano.config.core.model.xpath.jaxen;

import com.mellano.config.core.exception.ConfigException;
import com.mellano.config.core.model.ExpandedNode;
import com.mellano.config.core.util.logging.ConfigLogManager;
import com.mellano.config.core.util.logging.IConfigLogger;

import java.util.List;

import org.jaxen.Context;
import org.jaxen.Function;
import org.jaxen.FunctionCallException;

public class ConfigGetUniquePathFunction implements Function {

	private IConfigLogger m_logger;
	
	public ConfigGetUniquePathFunction() {
		m_logger = ConfigLogManager.getInstance().getLogger(this.getClass().getName());
	}
	
	public Object call(Context context, List args) throws FunctionCallException 
	{
		// More than one argument is rejected before any node lookup, with uniquepath named in the
		// message.
		if (args.size() > 1){
			throw new FunctionCallException(m_logger.format("config_Function_ArgumentError", new Object[] {"uniquepath"}));
		}
		ExpandedNode node = ConfigGetSourceId.getNode(context,args);
		String uniquePath = "";
		// The empty-string default is kept only if node is null; getNode throws for arguments that
		// are not ExpandedNode instances.
		if (node != null){
			try {
				uniquePath = node.getUniquePath();
			} catch (ConfigException e) {
				throw new FunctionCallException(m_logger.format("config_Function_Exception", new Object[] {"uniquepath",e.getMessage()}));
			}
		}
		return uniquePath;
	}

}
