/*
 * Returns the Java system property named by the single argument, or null when that property is not
 * set.
 */
package com.mellano.config.core.model.xpath.exitpoint;

import com.mellano.config.core.exception.ConfigException;
import com.mellano.config.core.util.logging.ConfigLogManager;
import com.mellano.config.core.util.logging.IConfigLogger;

import java.util.List;

public class JavaSysProp implements InvokeExitPoint {
	private IConfigLogger m_logger = ConfigLogManager.getInstance().getLogger(getClass().getName());
	
	 public JavaSysProp() {
	 }

     /*
      * obtains the value of a Java system property
      */
	 public Object invoke(Object contextObj, List args) throws ConfigException {
		String retVal=null;
		String sysPropStr=null;
		 if (args!=null&&args.size()==1){
			// Any failure here, such as a non-String argument or System.getProperty rejecting a
			// null or empty name, is logged and rethrown as ConfigException with the cause kept.
			try{
				sysPropStr = (String)args.get(0);
			 	retVal = System.getProperty(sysPropStr);
			}catch (Throwable e){
	            m_logger.error("config_XpathExitPointJavaSysPropErr" , new Object[] {
	   				 sysPropStr, e.getMessage()
	                });
	            String message = m_logger.format("config_XpathExitPointJavaSysPropErr" , new Object[] {
	            		sysPropStr, e.getMessage() 
	            });
	            throw new ConfigException(message, e);
			}
		}else{
            // A null list or any count other than one is reported with this class's name.
            m_logger.error("config_XpathExitPointOneArgErr", new Object[] {getClass().getName()});
			String message = m_logger.format("config_XpathExitPointOneArgErr", new Object[] {getClass().getName()});
			throw new ConfigException(message);

		}
		 
		 return retVal;
	 }
}
