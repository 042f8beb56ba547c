/*
 * XPath function returning the path of a config node, taken from its single argument node or, with
 * no argument, from the first context node.
 */
package com.mellano.config.core.model.xpath.jaxen;

import com.mellano.config.core.model.ExpandedNode;
import com.mellano.config.core.util.logging.ConfigLogManager;
import com.mellano.config.core.util.logging.IConfigLogger;

import java.util.List;

import org.jaxen.Context;
import org.jaxen.Function;
import org.jaxen.FunctionCallException;

public class ConfigGetPathFunction implements Function {

	private IConfigLogger m_logger;
	
	public ConfigGetPathFunction() {
		m_logger = ConfigLogManager.getInstance().getLogger(this.getClass().getName());
	}
	
	public Object call(Context context, List args) throws FunctionCallException 
	{
		if (args.size() > 1){
			// More than one argument is rejected before any node lookup, with getpath named in the
			// message.
			throw new FunctionCallException(m_logger.format("config_Function_ArgumentError", "getpath"));
		}
		ExpandedNode node = ConfigGetSourceId.getNode(context,args);
		String pathNode = "";
		// The empty-string default is kept only if node is null; getNode throws for anything that
		// is not an ExpandedNode.
		if (node != null){
			pathNode = node.getPath();
		}
		return pathNode;
	}

}
