/*
 * Looks up the environment variable named by the single argument through ShellCommands.getEnvVar
 * and returns its value. An unset variable is logged with the context node's path and yields null,
 * while a null list or any other argument count is logged and thrown as ConfigException. It
 * overrides the invoke inherited from RunShellCmd and never calls it, so no process is started.
 */
package com.mellano.config.core.model.xpath.exitpoint;

import com.mellano.config.CNode;
import com.mellano.config.core.exception.ConfigException;
import com.mellano.config.core.util.ShellCommands;
import com.mellano.config.core.util.logging.ConfigLogManager;
import com.mellano.config.core.util.logging.IConfigLogger;

import java.util.List;

public class EnvVarValue extends RunShellCmd {
	private IConfigLogger m_logger = ConfigLogManager.getInstance().getLogger(getClass().getName());
	
	 public EnvVarValue() {
	 }

	 public Object invoke(Object contextObj, List args) throws ConfigException {
		String retVal=null;
		 if (args!=null&&args.size()==1){
			 String envVarName = (String)args.get(0);
			 String envVarVal=null;
			 envVarVal= ShellCommands.getEnvVar(envVarName);
			 if(envVarVal !=null){
				 retVal = envVarVal;				
			 }else{
				 String ctxPath=null;
				 // Only a CNode context has a path; any other context is logged with null.
				 if (contextObj instanceof CNode){
					 ctxPath = ((CNode)contextObj).getPath();
				 }
                 m_logger.error("config_XpathExitPointEnvVarNotExistErr" , new Object[] {
                    				 envVarName, ctxPath
                 });             
                		 retVal=null;            	
           	}	
		}else{
            m_logger.error("config_EnvVarOnlyOneArgExpected");
            String message = m_logger.format("config_EnvVarOnlyOneArgExpected");
            throw new ConfigException(message);
		}
		return retVal;
          	}     
}
