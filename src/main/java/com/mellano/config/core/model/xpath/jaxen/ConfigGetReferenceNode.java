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

public class ConfigGetReferenceNode implements Function {
	
	/**
	 * returns the CNode which is referred by the node.
	 * The function may get 0 or 1 parameters.  
	 * If there is no parameter passed to the function then the node referred by the current node returned.
	 * If there is 1 parameter it must be CNode, and the function returns the node referred by this CNode.
	 */
	@SuppressWarnings("unchecked")
	public Object call(Context context, List args) throws FunctionCallException {
		
		IConfigLogger logger = ConfigLogManager.getInstance().getLogger(this.getClass().getName());
		if (args.size() > 1){
            throw new FunctionCallException(logger.format("config_Function_ArgumentError", new Object[] {"getreferencenode"}));
		}
		ExpandedNode node = ConfigGetSourceId.getNode(context,args);
		CNode referencedNode=null;
		try {
			
			if(!node.isReference()) /*check if the node is a reference*/
				return null;
			
			String nodePath =node.getString();
			
			if(nodePath==null)
				return null;
						
			referencedNode = node.getNode(nodePath);
		} catch (ConfigException e) {
            throw new FunctionCallException(logger.format("config_Function_Exception", new Object[] {"getreferencenode",e.getMessage()}));

		}
		return referencedNode;
	}

}
