/*
 * Implements instance(node, templateNode) for Jaxen. call unwraps both arguments to ExpandedNode
 * through getNode. It returns Boolean.TRUE only when the second node is in the first node's
 * reflected-node list, compared with List.contains, and otherwise Boolean.FALSE. Any exception on
 * that path, including a missing argument, is wrapped as a FunctionCallException.
 */
package com.mellano.config.core.model.xpath.jaxen;

import com.mellano.config.CNode;
import com.mellano.config.core.model.ExpandedNode;
import com.mellano.config.core.util.logging.ConfigLogManager;

import java.util.List;

import org.jaxen.Context;
import org.jaxen.Function;
import org.jaxen.FunctionCallException;

/**
 * Instance(node, templateNode)
 * 			Returns true if templateNode is one of the reflected nodes
 * 			of node, otherwise false.
 *
 */
public class ConfigInstanceFunction implements Function {
	
	public Object call(Context ctx, List parms) throws FunctionCallException {
		try {
			ExpandedNode node = getNode(parms.get(0));
			ExpandedNode templateNode = getNode(parms.get(1));
			List reflectedNodes= node.getReflectedNode(); 
			if(reflectedNodes == null)
				return Boolean.FALSE;
			
			if(reflectedNodes.contains(templateNode))
				return Boolean.TRUE;
			else 
				return Boolean.FALSE;
		} catch (Exception e) {
			// A call with fewer than two arguments fails at parms.get with an
			// IndexOutOfBoundsException, which is wrapped here like argument errors.
			throw new FunctionCallException(e);
		}
	}

	private ExpandedNode getNode(Object obj) throws FunctionCallException  {
		if (obj instanceof ExpandedNode) {
			return (ExpandedNode) obj;
		} else if (obj instanceof CNode) {
			throw new FunctionCallException(ConfigLogManager.getInstance()
					.getLogger(this.getClass().getName())
					.format("config_IsInstanceNodeImplNotSupported"));
		} else if (obj instanceof List) {
			List l = (List) obj;
			// A node-set argument is reduced to its first node; an empty list throws here and is
			// wrapped in call.
			Object o=l.get(0);
			return getNode(o);
		}
		throw new FunctionCallException(ConfigLogManager.getInstance()
				.getLogger(this.getClass().getName())
				.format("config_IsInstanceArgumentNotSupported"));
	}
}
