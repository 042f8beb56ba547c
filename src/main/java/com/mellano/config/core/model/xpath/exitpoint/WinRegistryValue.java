/*
 * Runs REG QUERY for the registry key in the first argument, narrowed to one named value when a
 * non-empty second argument is given, and returns the command's full text output through the
 * inherited formatScriptOutput. Non-Windows systems and argument counts other than one or two
 * throw ConfigException, while a command that cannot be started is logged and yields null.
 */
package com.mellano.config.core.model.xpath.exitpoint;

import com.mellano.config.CNode;
import com.mellano.config.core.exception.ConfigException;
import com.mellano.config.core.util.ConfigUtil;
import com.mellano.config.core.util.logging.ConfigLogManager;
import com.mellano.config.core.util.logging.IConfigLogger;

import java.io.IOException;
import java.util.List;

public class WinRegistryValue extends RunShellCmd {
	/**
	 * Slot 2 receives a readable form of each query from formatWinCmdLine, which invoke copies
	 * into m_scriptCmdName for log messages.
	 */
	private final String[] WIN_CMD_ARR={"cmd","/C",null};
	private IConfigLogger m_logger = ConfigLogManager.getInstance().getLogger(getClass().getName());
	private static final String REG_CMD = "REG QUERY ";

	 public WinRegistryValue() {
	 }

	 public Object invoke(Object contextObj, List args) throws ConfigException {
		String retVal=null;
		if (args!=null&&(args.size()==1 || args.size()==2)){
			String osName = System.getProperty("os.name");
			String[] cmdArr=null;
			String keyName=(String)args.get(0);
			String valueName=null;
			if(args.size()==2){
				 valueName=(String)args.get(1);
			}
			try{
				Process scriptProcess=null;				
				String scriptOutput=null;
				// The ConfigException thrown here is not an IOException, so it passes the catch
				// below and reaches the caller.
				if(!osName.startsWith("Windows")){
					String ctxPath=null;
					if (contextObj instanceof CNode)
						ctxPath = ((CNode)contextObj).getPath();
		            m_logger.error("config_XpathExitPointWinRegistryValueOsErr" , new Object[] {
		           			 ctxPath
		            });
					String message = m_logger.format("config_XpathExitPointWinRegistryValueOsErr" , new Object[] {ctxPath});
					throw new ConfigException(message);
				}
				cmdArr = formatWinCmdLine(keyName, valueName);
				scriptProcess=Runtime.getRuntime().exec(cmdArr);
				// Set before formatScriptOutput so its error logs name this query.
				m_scriptCmdName=WIN_CMD_ARR[2];				
				scriptOutput=(String)formatScriptOutput(scriptProcess, contextObj);
				retVal= scriptOutput;						
			}catch(IOException e){
				String ctxPath=null;
				if (contextObj instanceof CNode)
					ctxPath = ((CNode)contextObj).getPath();
	            m_logger.error("config_XpathExitPointWinRegistryValueCmdErr" , new Object[] {
	   					keyName+"/"+valueName, ctxPath
	                });
				return null;		
			}
		}else{
			String ctxPath=null;
			if (contextObj instanceof CNode)
				ctxPath = ((CNode)contextObj).getPath();
			m_logger.error("config_XpathExitPointWinRegistryArgsError",new Object[] {ctxPath});
            String message = m_logger.format("config_XpathExitPointWinRegistryArgsError" , new Object[] {
            		ctxPath
			});
 			throw new ConfigException(message);			    	
		}
		return retVal;
	 }
		
		private String[] formatWinCmdLine(String keyName,String valueName) {
			// With one argument valueName is null here; with key K and value V the process gets
			// {"REG", "QUERY", K, "/v", V}, each part a separate argument so spaces in K stay
			// intact.
			if(ConfigUtil.isEmptyString(valueName)){
				WIN_CMD_ARR[2] = REG_CMD + " "  + keyName;
				return new String[] {"REG", "QUERY", keyName};
			}else{
				 StringBuilder commandString = new StringBuilder(REG_CMD).append (' ')
	                .append (keyName).append (' ')
	                .append ("/v").append (' ')
	                .append (valueName);		            
				WIN_CMD_ARR[2] =commandString.toString();
				return new String[] {"REG", "QUERY", keyName, "/v", valueName};
			}
		}
		

	
}
