package com.mellano.config.core.model.xpath.jaxen;

import com.mellano.config.CNode;
import com.mellano.config.core.exception.ConfigException;
import com.mellano.config.core.model.ExpandedNode;
import com.mellano.config.core.util.logging.ConfigLogManager;
import com.mellano.config.core.util.logging.IConfigLogger;

import java.util.List;

import org.jaxen.Context;
import org.jaxen.Function;
import org.jaxen.FunctionCallException;

public class ConfigGetSourceId implements Function {

	/**
	 * The function may get 0 or 1 parameters.  
	 * If there is no parameter passed to the function then the source id of the 
	 * current node returned.
	 * If there is 1 parameter it must be a node or a set of exactly one node.
	 */
	@SuppressWarnings("unchecked")
	public Object call(Context context, List args) throws FunctionCallException 
	{
		IConfigLogger logger = ConfigLogManager.getInstance().getLogger(this.getClass().getName());
		if (args.size() > 1){
            throw new FunctionCallException(logger.format("config_Function_ArgumentError", new Object[] {"sourceid"}));
		}
		ExpandedNode node = getNode(context,args);
		String sourceId = null;
		try {
			sourceId = node.getSourceId();
		} catch (ConfigException e) {
            throw new FunctionCallException(logger.format("config_Function_Exception", new Object[] {"sourceid",e.getMessage()}));
		}
		return sourceId;
	}

	public static ExpandedNode getNode(Context context, List nodeArgs) throws FunctionCallException {
		IConfigLogger logger = ConfigLogManager.getInstance().getLogger(ConfigGetSourceId.class.getName());
		Object args=null;
		if (nodeArgs.size()>0){
			args = nodeArgs.get(0);
			if (args instanceof List){
				List argList = (List)args;
				if (argList.size() != 1){
					throw new FunctionCallException(logger.format("config_Function_ArgumentWrong"));
				}
				args = argList.get(0);
			}
		}
		else{
			List l = context.getNodeSet();
			args = (CNode)l.get(0);
		}
		if (!(args instanceof ExpandedNode)){
			throw new FunctionCallException(logger.format("config_Function_ArgumentWrong"));
		}
		return (ExpandedNode)args;
	}
}
