package com.mellano.config.core.model.xpath.jaxen;

import com.mellano.config.CNode;
import com.mellano.config.core.exception.ConfigException;
import com.mellano.config.core.util.logging.ConfigLogManager;
import com.mellano.config.core.util.logging.IConfigLogger;

import java.util.List;

import org.jaxen.Context;
import org.jaxen.Function;
import org.jaxen.FunctionCallException;

/**
 * Function for Config.
 * 
 * isuniquevalue(arg1, [arg2])
 * 
 * With one argument it is the List of nodes to compare the context node with.
 * With two arguments the first is the CNode (or a List holding it) to check
 * and the second is the List of nodes to compare it with.
 * 
 * -- if not found nodes in list with same value then return true even if the
 * uniqueValue is empty
 * 
 */
public class ConfigIsUniqueValueFunction implements Function {

	private IConfigLogger _logger;

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.jaxen.Function#call(org.jaxen.Context, java.util.List)
	 */
	public Object call(Context xpathContext, List args)
			throws FunctionCallException {
		_logger = ConfigLogManager.getInstance().getLogger(
				this.getClass().getName());

		// Takes one or two arguments.
		if (args.size() > 2 || args.size() < 1)
			throw new FunctionCallException(_logger.format(
					"config_Function_ArgumentWrong",
					new Object[] { "isuniquevalue" }));

		// The context node is the node checked unless the two-argument form supplies another.
		CNode context = (CNode) xpathContext.getNodeSet().get(0);
		List allnodes = null; // x/../..

		//check argument
		if(args.size()==1) { 
			if(!(args.get(0) instanceof List))
				throw new FunctionCallException(_logger.format("config_Function_ArgumentWrong",new Object[]{"isuniquevalue"}));
			allnodes = (List) args.get(0);
		}
		else {
			if(!(args.get(0) instanceof CNode) && !(args.get(0) instanceof List))
				throw new FunctionCallException(_logger.format("config_Function_ArgumentWrong",new Object[]{"isuniquevalue"}));
			if(args.get(0) instanceof CNode)
				context = (CNode) args.get(0);
			else if( args.get(0) instanceof List){
				List  l = (List)args.get(0);
				if(l == null || l.size() == 0)
					throw new FunctionCallException(_logger.format("config_Function_ArgumentWrong",new Object[]{"isuniquevalue"}));
				// Only the first node of the list is checked; the rest are ignored.
				context = (CNode) l.get(0);
			}
			
			if(!(args.get(1) instanceof List))
				throw new FunctionCallException(_logger.format("config_Function_ArgumentWrong",new Object[]{"isuniquevalue"}));
			allnodes = (List) args.get(1);
		}
		
	

		boolean isUnique = true;
		// An empty comparison list always gives true.
		if (allnodes != null) {
			for (int i = 0; i < allnodes.size(); i++) {
				CNode cn = (CNode) allnodes.get(i);
				// should be that the current context is not compared to it
				// itself, so identity is the best measure to avoid sub or super
				// equal situations
				if (cn == context)
					continue;
				// If either value cannot be read, the error is logged and that node does not count
				// as a duplicate. The loop then goes on.
				try {
					// String values are compared exactly. For example, "10" and "10 " are
					// different values.
					if (cn.getString().equals(context.getString())) {
						isUnique = false;
					}
				} catch (ConfigException e) {
					_logger.error("config_Function_Exception", new Object[] {"isuniquevalue"}, e);
				}
				// Stops at the first duplicate, because the result cannot change back to true.
				if (isUnique == false)
					break;
			}
		}
		return isUnique;
	}
	
}
