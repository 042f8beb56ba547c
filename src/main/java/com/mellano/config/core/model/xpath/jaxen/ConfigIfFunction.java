package com.mellano.config.core.model.xpath.jaxen;

import com.mellano.config.core.util.logging.ConfigLogManager;
import com.mellano.config.core.util.logging.IConfigLogger;

import java.util.List;

import org.jaxen.Context;
import org.jaxen.Function;
import org.jaxen.FunctionCallException;
import org.jaxen.function.BooleanFunction;

public class ConfigIfFunction implements Function{
	private IConfigLogger m_logger = ConfigLogManager.getInstance().getLogger(this.getClass().getName());
	public ConfigIfFunction() {
	}

	/**
	 * @throws FunctionCallException 
	 * Implements the if function for XPath.
	 * 
	 * Expects an odd number of arguments, at least three: pairs of
	 * condition and value, followed by a default value.
	 * Returns the value of the first pair whose condition is true,
	 * otherwise the default value.
	 * 
	 * if(C,T,D)
	 * if(C,T,...,D) // more than one pair of C,T.
	 * 
	 */
	public Object call(Context ctx, List args) throws FunctionCallException {
		// The argument count must be odd and at least three: condition/value pairs followed by a
		// default.
		if (args.size()<3 || args.size()%2==0 ){
			throw new FunctionCallException(m_logger.format("config_IfFunctionArgumentError"));
		}
		else{
			// Conditions sit at even indexes and values at odd ones. For example, if(false(), 'x',
			// true(), 'y', 'z') returns 'y'.
			for (int i = 0; i < args.size()-1; i+=2) {
				// XPath boolean() rules apply: a non-empty node-set, a non-empty string or a
				// non-zero number counts as true.
				Boolean cond= BooleanFunction.evaluate(args.get(i),ctx.getNavigator());
				if (cond) {
					if (i+1 < args.size()){
						return args.get(i+1);
					}
					break;
				}
			}
			//return last <T>
			return args.get(args.size()-1);
		}
	}
}
