/*
 * Loads the properties file whose path is the first argument and returns the value stored under
 * the key given as the second, or null when the key is absent. The file is read anew on each call,
 * and exactly two arguments are required; otherwise the context node's path is logged and
 * ConfigException is thrown.
 */
package com.mellano.config.core.model.xpath.exitpoint;

import com.mellano.config.CNode;
import com.mellano.config.core.exception.ConfigException;
import com.mellano.config.core.util.logging.ConfigLogManager;
import com.mellano.config.core.util.logging.IConfigLogger;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.List;
import java.util.Properties;

public class PropertiesFileValue implements InvokeExitPoint {
	private IConfigLogger m_logger = ConfigLogManager.getInstance().getLogger(getClass().getName());
	
	public PropertiesFileValue() {
	 }

	 public Object invoke(Object contextObj, List args) throws ConfigException {
		String retVal=null;
		 if (args!=null&&args.size()==2){
			try{
				Properties propFile = new Properties();
				// try-with-resources closes the stream before either catch block runs, even when
				// load fails.
				try (FileInputStream propStream = new FileInputStream((String)args.get(0))) {
					propFile.load(propStream) ;
				}
				retVal = propFile.getProperty((String)args.get(1));
			}catch (IOException e){
	            m_logger.error("config_XpathExitPointPropertiesFileValueIOerr" , new Object[] {
	    				 (String)args.get(0), e.getMessage()
	            });
	            String message = m_logger.format("config_XpathExitPointPropertiesFileValueIOerr" , new Object[] {
	            		(String)args.get(0), e.getMessage() 
	          	});
	         	throw new ConfigException(message, e);
			}
			catch (IllegalArgumentException e){
	            m_logger.error("config_XpathExitPointPropertiesFileValueIOerr" , new Object[] {
	    				 (String)args.get(0), e.getMessage()
	            });
	            String message = m_logger.format("config_XpathExitPointPropertiesFileValueIOerr" , new Object[] {
	            		(String)args.get(0), e.getMessage() 
	          	});
	         	throw new ConfigException(message, e);
			}
		}else{
			String pathTonode=null;
			// Only a CNode context supplies a path; others log null.
			if (contextObj instanceof CNode){
				pathTonode=((CNode)contextObj).getPath();
			}
			m_logger.error("config_XpathExitPointPropertiesFileValueArgsErr",new Object[] {pathTonode});
            String message = m_logger.format("config_XpathExitPointPropertiesFileValueArgsErr",new Object[] {pathTonode});
            throw new ConfigException(message);
		}
		 
		 return retVal;
	 }	
}
