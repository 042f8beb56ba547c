package com.mellano.config.core.cli;

import com.mellano.config.core.util.ConfigUtil;
import com.mellano.config.core.util.logging.CliConsoleLogDispatcher;
import com.mellano.config.core.util.logging.ConfigLogManager;
import com.mellano.config.core.util.logging.IConfigLogger;
import com.mellano.config.core.util.logging.log4j.Log4jLogger;

import java.io.File;
import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.jar.Attributes;
import java.util.jar.JarFile;

/** 
 * the main of the commands. 
 * 	should first try to initiate the command 
 * 
 ***/

public class CommandMain {

	private CommandBase m_commObj = null;
	private IConfigLogger  m_cliLogger = null;
	private static final CliConsoleLogDispatcher CONSOLE_DISPATCHER = new CliConsoleLogDispatcher();
	public static final String GET_NODE = "acfg_getnode";
	public static final String SET_NODE = "acfg_setnode";
	public static final String DEPLOY = "acfg_deploy";
	public static final String PACKAGE = "acfg_package";
	public static final String REPOSITORY = "acfg_repository";
	public static final String DEL_NODE = "acfg_delnode";
	public static final String VALIDATE = "acfg_validate";
	public static final String INSTALL = "acfg_install";
	public static final String EXPORT = "acfg_export";
	public static final String IMPORT = "acfg_import";
	public static final String DIFF = "acfg_diff";
	public static final String EXTVALIDATE = "acfg_extvalidate";
	public static final String CUSTOM_FIELD = "acfg_customfield";
	public static final String GET_DOX_CONFIG_PARAM = "acfg_getdoxconfigparam";
	
	/**
	 * Stays -1 when argsLine[0] is empty, because no command is then created and no error code is
	 * set.
	 */
	private int m_commandStatus = -1;
	
	public CommandMain(String[] argsLine) {

		// loading routine
		// according to the first arg (should be cmd name) try to load the desired class
		// most of the class loading code is in generateCommandBase
		// at end if the class loaded successfully invokeCommand is to run it. 

		m_cliLogger = ConfigLogManager.getInstance().getLogger(this.getClass().getName());
		// Registered before the command class is loaded, so it is in place for errors logged
		// during loading. The one shared dispatcher counts once however many commands run.
		ConfigLogManager.getInstance().registerLogDispatcher(CONSOLE_DISPATCHER);
		m_commObj = generateCommandBase(argsLine);		
		// The whole command runs inside the constructor. getCommandStatus only reports the result
		// afterwards.
		m_commandStatus = invokeCommand(m_commObj);
	
		
	}
	
	public static void main(String[] args) {

		if (args.length > 0 && args[0].equals("-version")){
			try {
				// Works only when java.class.path names a single jar. Any other class path, or a
				// jar without a manifest, ends in the catch below.
				JarFile jf = new JarFile(new File(System.getProperty("java.class.path")));
				Attributes attrs =jf.getManifest().getMainAttributes();
				System.out.println("Product:" + attrs.getValue("Implementation-Title") + 
					" Version:" + attrs.getValue("Implementation-Version") 
					+ " Build-Date:" + attrs.getValue("Build-Date"));
				System.exit(0);
			}catch (Exception e) {
				e.printStackTrace();
				System.err.println(" Version information is not available. The jar file or manifest is corrupted");
				System.exit(1);
			}
		}else {
			CommandMain command = new CommandMain(args);
				// The exit code is the command's own status, or CLI_SYNTAX_ERROR when the command
				// could not be created.
				System.exit(command.getCommandStatus());
		}
	}

	/**
	 * The return value of the command.
	 * @return exit code
	 */
	public int getCommandStatus() {
		return m_commandStatus;
	}
	
	
	/**
	 * Get the output message
	 * @return The message from the OutputResult message or empty string
	 */
	public String getCommandOutput(){
		String txt = null;
		//For the main should check if log store output result.
		if(this.m_cliLogger instanceof Log4jLogger)
		{
			// Output stored in the log takes precedence. It is reset after reading, so a second
			// call falls back to the command's result.
			txt = ((Log4jLogger)this.m_cliLogger).getOutputMessage();
			
			//clear the output message stored in the log
			((Log4jLogger)this.m_cliLogger).resetOutputMsg();
		}
		//Else command not stored output message in the log dispatcher
		if(txt == null || txt.equals(""))
			txt = (this.m_commObj != null) ? this.m_commObj.getM_outputRes().toString() : "";
		return txt;
	}

	/**
	 * instantiates the command implementation according to the command
	 * name provided. if the command name is incorrect or not found logs an error.
	 * @return           returns the appropriate CommandBase instance
	 */
	private CommandBase generateCommandBase(String[] argsLine) {

		CommandBase retVal = null;
		String commImplClassName = null;

		//get the class name the handles this command
		if (argsLine.length == 0) {
			m_commandStatus = ReturnCodes.CLI_SYNTAX_ERROR;
		} else if (ConfigUtil.isEmptyString(argsLine[0]) == false) {
			// Matched by exact command name, e.g. "acfg_getnode". Unknown names give
			// CLI_SYNTAX_ERROR.
			commImplClassName = (String)m_commNameClassMap.get(argsLine[0]);       	  
			// initialize the class:
			if (!ConfigUtil.isEmptyString(commImplClassName)) { 
				try {
					Class clsClass = null;
					clsClass = Class.forName(commImplClassName);
					// Every implementation needs a public constructor taking String[], and it
					// receives the full line including the command name. Any reflection or
					// constructor failure is logged as a loading failure with CLI_SYNTAX_ERROR.
					Constructor commConstruct =  clsClass.getConstructor(new Class[]{String[].class});

					//append the arguments line to the constructor. 
					// the first item must be the command name. 
					retVal = (CommandBase)commConstruct.newInstance(new Object[]{argsLine});
				}catch (Exception e) {
					m_cliLogger.error("config_ClassLoaderFailure", new Object[] {commImplClassName},e);
					m_commandStatus = ReturnCodes.CLI_SYNTAX_ERROR;
				}
			} 	//the class was not found
			else {
				m_cliLogger.error("config_CommandDoesntExist", new Object[] {argsLine[0]});
				m_commandStatus = ReturnCodes.CLI_SYNTAX_ERROR;
			} 
		}	    	

		return retVal;	
	}

	/**
	 * invoke a command class instance
	 * @param command
	 * @return program return value
	 */
	private int invokeCommand(CommandBase command) {

		if (command != null) {
			return command.execute();
		}	    

		//if we got here, reached an error 
		return m_commandStatus;
	}

	/**
	 * Maps command names to implementation classes, which are loaded by name only when that
	 * command runs. A new command needs an entry here.
	 */
	private static HashMap m_commNameClassMap =  new HashMap();    

	static {
		m_commNameClassMap.put(GET_NODE,     "com.mellano.config.core.cli.impl.GetNode");
		m_commNameClassMap.put(SET_NODE,     "com.mellano.config.core.cli.impl.SetNode");
		m_commNameClassMap.put(DEPLOY,       "com.mellano.config.core.cli.impl.Deploy");
		m_commNameClassMap.put(PACKAGE,      "com.mellano.config.core.cli.impl.Package");
		m_commNameClassMap.put(REPOSITORY,   "com.mellano.config.core.cli.impl.Repository");
		m_commNameClassMap.put(DEL_NODE,     "com.mellano.config.core.cli.impl.DeleteNode");
		m_commNameClassMap.put(VALIDATE,     "com.mellano.config.core.cli.impl.Validate");
		m_commNameClassMap.put(INSTALL,      "com.mellano.config.core.cli.impl.Install");
		m_commNameClassMap.put(EXPORT,       "com.mellano.config.core.cli.impl.Export");
		m_commNameClassMap.put(IMPORT,       "com.mellano.config.core.cli.impl.Import");
		m_commNameClassMap.put(DIFF,         "com.mellano.config.core.cli.impl.Diff");
		m_commNameClassMap.put(EXTVALIDATE,     "com.mellano.config.core.cli.impl.ExtValidate");
		m_commNameClassMap.put(CUSTOM_FIELD, "com.mellano.config.core.cli.impl.CustomField");
		m_commNameClassMap.put(GET_DOX_CONFIG_PARAM, "com.mellano.config.core.cli.impl.GetDoxConfigParam");
	}	    

}
