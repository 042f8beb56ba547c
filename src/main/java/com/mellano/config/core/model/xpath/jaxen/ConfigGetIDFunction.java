/*
 * XPath function returning the ID of a config node: either the node given as its single argument
 * or, with no argument, the first context node, as resolved by ConfigGetSourceId.getNode.
 */
package com.mellano.config.core.model.xpath.jaxen;

import com.mellano.config.core.model.ExpandedNode;
import com.mellano.config.core.model.NodeImpl;
import com.mellano.config.core.util.logging.ConfigLogManager;
import com.mellano.config.core.util.logging.IConfigLogger;
import com.mellano.config.core.validator.DummyMutableNode;

import java.util.List;

import org.jaxen.Context;
import org.jaxen.Function;
import org.jaxen.FunctionCallException;

public class ConfigGetIDFunction implements Function {

	private IConfigLogger m_logger;
	
	public ConfigGetIDFunction() {
		m_logger = ConfigLogManager.getInstance().getLogger(this.getClass().getName());
	}
	
	public Object call(Context context, List args) throws FunctionCallException 
	{
		// Zero or one argument is allowed; more than one is rejected with getid named in the
		// message.
		if (args.size() > 1){
			throw new FunctionCallException(m_logger.format("config_Function_ArgumentError", new Object[] {"getid"}));
		}
		ExpandedNode node = ConfigGetSourceId.getNode(context,args);
		String id = null;
		//dummyMutableNode
		if (node instanceof DummyMutableNode){
			// Dummy nodes supply their ID through getIdNotNull; any other node must be a NodeImpl,
			// since the cast below is unchecked.
			id = ((DummyMutableNode)node).getIdNotNull();
		}
		else {
			id = ((NodeImpl)node).getID();
		}
		return id;
	}

}
