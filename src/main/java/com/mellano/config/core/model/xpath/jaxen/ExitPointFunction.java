/*
 * Implements the exit-point XPath function: it loads the class named by the first argument,
 * creates it with its no-arg constructor and, when the object is an InvokeExitPoint, calls it with
 * the first context node and the remaining arguments, returning its result. Every error path goes
 * through formatAndThrowFunctionException, which logs and always throws, so control never
 * continues past it. A ConfigException raised by the exit point reaches jaxen as a
 * FunctionCallException carrying only its message.
 */
package com.mellano.config.core.model.xpath.jaxen;

import com.mellano.config.CNode;
import com.mellano.config.core.exception.ConfigException;
import com.mellano.config.core.model.xpath.exitpoint.InvokeExitPoint;
import com.mellano.config.core.util.ConfigClassLoader;
import com.mellano.config.core.util.ConfigUtil;
import com.mellano.config.core.util.logging.ConfigLogManager;
import com.mellano.config.core.util.logging.IConfigLogger;

import java.util.List;

import org.jaxen.Context;
import org.jaxen.Function;
import org.jaxen.FunctionCallException;

/**
 * This class lets the user specify an exit point class that is
 * loaded by name and invoked with the current node and the
 * remaining arguments.
 * The class is a concrete implementation for jaxen's Function
 * interface.   
 */
public class ExitPointFunction implements Function
{
	private IConfigLogger m_logger = ConfigLogManager.getInstance().getLogger(getClass().getName());

    /**
     * Passed as the fourth message parameter so every error text can show the expected call form.
     */
    private static final String expUsage =
            "Usage: exit-point('classname', 'stringparam1', 'stringparam2', xpathparam...)";
    

    public Object call(final Context context, final List args) throws FunctionCallException
    {
		try {
	    	Object resObject = null;
	    	Class exPntCls = null;
	    	String exPntClsName = null;
	    	Object exPntObj = null;
	        
	        if (ConfigUtil.isEmptyList(args)) {
	        	formatAndThrowFunctionException(context, null, null,"config_GenMissingXpathArgs");
	        }
	        	
	        // The exit point class is the first argument always!
	        Object obj = args.get(0);
	        // The class name must be a string argument; a node-set or number in first position is
	        // rejected.
	        if (obj instanceof String) {
	        	exPntClsName = (String) args.get(0);
	        }
	        else {
	            formatAndThrowFunctionException(context, null, null,"config_GenMissingXpathArgsQuotes");
	        }
	        
	        // try loading the class using the classloader
	        try {
				// The first attempt uses the loader that defined this class; only a
				// ClassNotFoundException triggers the fallback to ConfigClassLoader below.
				exPntCls = Class.forName(exPntClsName);
				exPntObj = exPntCls.newInstance();
	        } catch(java.lang.ClassNotFoundException e1) {
	        	try {
		        	// The false flag delays static initialisation, but newInstance still triggers
		        	// it before the object is created.
		        	exPntObj = Class.forName(exPntClsName,
		        				false,
		        				ConfigClassLoader.getInstance()).newInstance();
	        	}catch (LinkageError e) {
					formatAndThrowFunctionException(context, exPntClsName, e,"config_XpathExitPointClassLinkageErr");
				} catch (InstantiationException e) {
					formatAndThrowFunctionException(context, exPntClsName, e,"config_XpathExitPointClassInstanceErr");
				} catch (IllegalAccessException e) {
					formatAndThrowFunctionException(context, exPntClsName, e,"config_XpathExitPointClassIllegalAccessErr");
				} catch (ClassNotFoundException e) {
					formatAndThrowFunctionException(context, exPntClsName, e,"config_XpathExitPointClassNotFoundErr");
				}
			} catch (LinkageError e) {
				formatAndThrowFunctionException(context, exPntClsName, e,"config_XpathExitPointClassLinkageErr");
			} catch (InstantiationException e) {
				formatAndThrowFunctionException(context, exPntClsName, e,"config_XpathExitPointClassInstanceErr");
			} catch (IllegalAccessException e) {
				formatAndThrowFunctionException(context, exPntClsName, e,"config_XpathExitPointClassIllegalAccessErr");
			}
			
	        if (exPntObj instanceof InvokeExitPoint) {
	        	//remove the first argument which is the exit point class
	        	args.remove(0);
	        	// Only the first node of the context node-set is passed, and it must be a CNode.
	        	resObject = ((InvokeExitPoint) exPntObj).invoke((CNode)context.getNodeSet().get(0), args);
	        }
	        else {
	        	formatAndThrowFunctionException(context, exPntClsName, null,"config_XpathExitPointClassImplErr");
	        }
	        
	        return resObject;
        	
		} catch (ConfigException e) {
			throw new FunctionCallException(e.getMessage());
		}
    }
    
	void formatAndThrowFunctionException(final Context context, 
								String exPntClsName, Throwable e,
								final String messageId) throws FunctionCallException {
		
     	// Get node that is being currently processed  
        CNode node = ((CNode)context.getNodeSet().get(0));
        // Parameter order the message texts rely on: class name, path of the current node, cause
        // message or empty text, usage string.
        Object[] msgPrm = new Object[4];
    	msgPrm[0] = exPntClsName;
    	msgPrm[1] = node.getPath();
    	msgPrm[2] = (e != null)?e.getMessage():"";
    	msgPrm[3] = expUsage;
    	
    	// The message is logged before the throw, so the failure is recorded even when the caller
    	// discards the exception.
    	m_logger.error(messageId, msgPrm);
   		String message = m_logger.format(messageId, msgPrm);
   		
		throw new FunctionCallException(message);
	}
}
