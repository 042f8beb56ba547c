/*
 * Runs the command line given as the single argument and returns its standard output when the
 * process exits with 0. invoke stores the text in m_scriptCmdName, splits it and starts the
 * process; formatScriptOutput then reads the output, waits for the exit code and turns a non-zero
 * exit or a read failure into a logged null. WinRegistryValue reuses formatScriptOutput after
 * setting m_scriptCmdName itself.
 */
package com.mellano.config.core.model.xpath.exitpoint;

import com.mellano.config.CNode;
import com.mellano.config.core.exception.ConfigException;
import com.mellano.config.core.util.logging.ConfigLogManager;
import com.mellano.config.core.util.logging.IConfigLogger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.List;

public class RunShellCmd implements InvokeExitPoint {
	 /**
	  * formatScriptOutput reads this only for its log messages, so it must hold the current
	  * command before that method is called.
	  */
	 protected String m_scriptCmdName=null;
     private IConfigLogger m_logger = ConfigLogManager.getInstance().getLogger(getClass().getName());
       
	 public RunShellCmd() {
	 }

	 public Object invoke(Object contextObj, List args) throws ConfigException {
		String[] cmdArr=null;
		 if (args!=null&&args.size()==1){
			m_scriptCmdName =(String) args.get(0);
			try{
				Process scriptProcess=null;
				// The command line is split on white space into program and arguments.
				cmdArr = m_scriptCmdName.trim().split("\\s+");
				scriptProcess=Runtime.getRuntime().exec(cmdArr,null);
				return (formatScriptOutput(scriptProcess, contextObj) ); 
			}catch(IOException e){
	            m_logger.error("config_XpathExitPointRunShellCmdScriptError" , new Object[] {
	   				 m_scriptCmdName
	                });
				String message =m_logger.format("config_XpathExitPointRunShellCmdScriptError" , new Object[] { 
	   				 m_scriptCmdName
				});
	            throw new ConfigException(message, e);				
			}
		}else{
	         String clsName = getClass().getName();
             m_logger.error("config_XpathExitPointOneArgErr", new Object[] {clsName});
			 String message = m_logger.format("config_XpathExitPointOneArgErr", new Object[] {clsName});
			 throw new ConfigException(message);
		}
	 }
	 
	Object formatScriptOutput(Process proc, Object contextObj) {
		InputStreamReader iStreamReader = new InputStreamReader(proc.getInputStream());
		BufferedReader br= new BufferedReader(iStreamReader);
		StringBuffer processResult= new StringBuffer();
		String line =null;
		
		try {
			// Only standard output is read, fully, before waitFor; every line gets CRLF whatever
			// the platform, so lines a and b give "a\r\nb\r\n".
			while ((line=br.readLine())!=null){
				processResult.append(line+"\r\n");
			}
			int exitVal=proc.waitFor();
			if (exitVal==0){
				return processResult.toString();
			}else{
				String ctxPath=null;
				if (contextObj instanceof CNode)
					ctxPath = ((CNode)contextObj).getPath();
		        m_logger.error("config_XpathExitPointRunShellCmdEndedWithError" , new Object[] {
	   					m_scriptCmdName, Integer.toString(exitVal), ctxPath
		        });				
				return null;
			}
		} catch (Exception e) {
			String ctxPath=null;
			if (contextObj instanceof CNode)
				ctxPath = ((CNode)contextObj).getPath();
            m_logger.error("config_XpathExitPointRunShellCmdFormatError" , new Object[] {
					m_scriptCmdName, e.getMessage(), ctxPath
               	});
			return null;
		}
	}	
}
