package com.mellano.config.core.model.xpath.jaxen;

import com.mellano.config.CNode;
import com.mellano.config.core.util.logging.ConfigLogManager;
import com.mellano.config.core.util.logging.IConfigLogger;

import java.util.List;

import org.jaxen.Context;
import org.jaxen.Function;
import org.jaxen.FunctionCallException;

/**
 * Function for Config.
 * 
 * isuniquename(arg1, [arg2])
 * 
 * With one argument it is the List of nodes to compare the context node with.
 * With two arguments the first is the CNode (or a List holding it) to check
 * and the second is the List of nodes to compare it with.
 * 
 * -- if not found nodes in list with same name then return true even if the
 * uniquname is empty
 * 
 */
public class ConfigIsUniqueNameFunction implements Function {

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
		if (args.size() < 1 || args.size() > 2)
			throw new FunctionCallException(_logger.format(
					"config_Function_ArgumentWrong",
					new Object[] { "isuniquename" }));

		// The context node is the node checked unless the two-argument form supplies another.
		CNode context = (CNode) xpathContext.getNodeSet().get(0);
		List allnodes = null; // x/../..

		//check argument
		if(args.size()==1) { 
			if(!(args.get(0) instanceof List))
				throw new FunctionCallException(_logger.format("config_Function_ArgumentWrong",new Object[]{"isuniquename"}));
			allnodes = (List) args.get(0);
		}
		else {
			if(!(args.get(0) instanceof CNode) && !(args.get(0) instanceof List))
				throw new FunctionCallException(_logger.format("config_Function_ArgumentWrong",new Object[]{"isuniquename"}));
			if(args.get(0) instanceof CNode)
				context = (CNode) args.get(0);
			else if( args.get(0) instanceof List){
				List  l = (List)args.get(0);
				if(l == null || l.size() == 0)
					throw new FunctionCallException(_logger.format("config_Function_ArgumentWrong",new Object[]{"isuniquename"}));
				// Only the first node of the list is checked; the rest are ignored.
				context = (CNode) l.get(0);
			}
			
			if(!(args.get(1) instanceof List))
				throw new FunctionCallException(_logger.format("config_Function_ArgumentWrong",new Object[]{"isuniquename"}));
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
	if(cn == context)
		continue;
	// Names are compared with case-sensitive equals. For example, with names [a, b, a] and context
	// being the first a, the second a makes the result false.
	if (cn.getName().equals(context.getName())) 
			isUnique = false;
				// Stops at the first duplicate, because the result cannot change back to true.
				if( isUnique == false)
					break;
			}
		}
		return isUnique;
	}
	
}
