/*
 * Implements isparameter([node]) for Jaxen. call rejects more than one argument, getNode picks the
 * node to test, and ConfigUtil.isParameter gives the value returned to XPath. With no argument the
 * first context node is tested. With one argument, it must be an ExpandedNode or a list holding
 * exactly one.
 */
package com.mellano.config.core.model.xpath.jaxen;

import com.mellano.config.CNode;
import com.mellano.config.core.model.ExpandedNode;
import com.mellano.config.core.util.ConfigUtil;
import com.mellano.config.core.util.logging.ConfigLogManager;
import com.mellano.config.core.util.logging.IConfigLogger;

import java.util.List;

import org.jaxen.Context;
import org.jaxen.Function;
import org.jaxen.FunctionCallException;

public class ConfigIsParameterFunction implements Function {

	/**
	 * Set at the start of each call before getNode runs, because getNode formats its errors with
	 * it.
	 */
	private IConfigLogger _logger;
	/*
	 * (non-Javadoc)
	 * 
	 * @see org.jaxen.Function#call(org.jaxen.Context, java.util.List)
	 */
	public Object call(Context xpathContext, List list)
			throws FunctionCallException {
		_logger = ConfigLogManager.getInstance().getLogger(
				this.getClass().getName());

		if (list.size() > 1)
			throw new FunctionCallException(_logger.format(
					"config_Function_ArgumentError",new Object[]{"isparameter"}));

		//check argument
		CNode n;
		n = getNode(xpathContext, list); 

		return ConfigUtil.isParameter(n);

	}

	private CNode getNode(Context xpathContext, List list)
			throws FunctionCallException {
		Object obj = null;
		CNode n = null;
		 
		if (list.size() > 0) {
			obj = list.get(0);
			if (obj instanceof List){
				List l = (List)obj;
				// A node-set of zero or several nodes is rejected rather than reduced to its first
				// node.
				if (l.size() != 1)
					throw new FunctionCallException(_logger.format("config_Function_ArgumentWrong"));
				obj = l.get(0);
			}
		} else {
			// With no argument, the function tests the first node of the evaluation context.
			obj = (CNode) xpathContext.getNodeSet().get(0);
		}

		if (!(obj instanceof ExpandedNode))
			throw new FunctionCallException(_logger
					.format("config_Function_ArgumentWrong"));
		n = (ExpandedNode) obj;
		return n;
	}
}
