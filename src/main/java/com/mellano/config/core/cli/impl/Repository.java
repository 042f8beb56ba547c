package com.mellano.config.core.cli.impl;

import com.mellano.config.core.cli.CommandBase;
import com.mellano.config.core.cli.FlagInfo;
import com.mellano.config.core.cli.ReturnCodes;
import com.mellano.config.core.exception.ConfigException;
import com.mellano.config.core.model.MutableConfigManager;
import com.mellano.config.core.model.XMLFileToResourceImpl;
import com.mellano.config.core.model.XMLToResource;
import com.mellano.config.core.util.ConfigUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Iterator;
import java.util.List;

/**
 * Repository command.
 * @formatter:off
 * <code>
 *  acfg_repository
 *              <path to acfg_repository directory>
 *
 * Note: if the <path to acfg_repository directory> is not an existing directory,
 * the command creates all the missing directories in it's path
 *
 * Options:
 *
 *    -v, --version          Display the product version and exit
 *    -?, --help             Display a short form help message and exit
 *    -m, --manual           Display a detailed help manual
 *    -c, --conf=<conf File>                                   Edit the ACFG_PATH in the specified file(s)
 *    -n, --nocreate                                           Do not create directories. This is useful in order
 *                                                             only to edit ACFG_PATH using --conf
 *                                                             should be used only with --conf
 *
 * Examples:
 *
 *   acfg_repository /home/user/configuration
 *   creates directory /home/user/configuration
 *
 *   acfg_repository -n -c ~/.profile /home/user/configuration
 *   updates the ACFG_PATH in ~/.profile
 * </code>
 *  formatter:on
 */
public class Repository extends CommandBase {

	/**
	 * default configuration files location. 
	 */
	public static final String DEFAULT_CONFIG_FILES_LOCATION = "./ConfigTemplateFiles/root.conf";
	
	/**
	 * Update script flag.
	 */
	public static final String UPDATE_SCRIPT_SHORT = "-c";	
	/**
	 * Update script long flag.
	 */
	public static final String UPDATE_SCRIPT_LONG = "--conf";
	
	/**
	 * No creation of body directory. Update script option only.
	 */
	public static final String NO_CREATE_SHORT = "-n";
	
	/**
	 * No creation of body directory. Long form.
	 */
	public static final String NO_CREATE_LONG = "--nocreate";
	/** Help line header */
	public static final String HELP_LINE_HEADER = "Usage: acfg_repository [options] <dir>";
	
	/** Reg exp of acfg_path. */
	public static final String ACFG_PATH_REGEXP = "ACFG_PATH=(.*)";
	
	
	/**
	 * Constructor of Repository Command.
	 * @param argsLine -
	 *           configuration command options
	 */
	public Repository(String[] argsLine) {
		super(argsLine);
	}
	
	@Override
	public String getHelpLineHeader() {
		return HELP_LINE_HEADER;
	}
	
	@Override
	public FlagInfo[] getValidArgs() {
		return new FlagInfo[] {
		  	new FlagInfo(UPDATE_SCRIPT_LONG, UPDATE_SCRIPT_SHORT, 
		  			true, false, null, m_cliLogger
		            .format("config_CliUpdateScriptFlagDesc"), null, true),
		                      
		    new FlagInfo(NO_CREATE_LONG, NO_CREATE_SHORT, 
				  			false, false, null, m_cliLogger
				            .format("config_CliNoCreateRepositoryFlagDesc"))
			   };		
	}

	@Override
	public int executeImpl() {
		int retCode = 0;

		// Exactly one unnamed path is required. None means no arguments, and more than one is an
		// error; both return 100.
		List dirName = m_validOptions.getUnnamedPrmPathLst();
		if (!ConfigUtil.isEmptyList(dirName)) {
			if (dirName.size() == 1) {
				// Obtained here because copyConfigFiles initializes this manager from the template
				// root file.
				m_configMng = MutableConfigManager.getInstance();
				retCode = createRepository((String)dirName.get(0));
			}
			else {
				m_cliLogger.error("config_MissingOrMultipleDir");										
				retCode = 100;
			}							
		}
		else {
			m_cliLogger.error("config_CliNoFlagsWereSpecified");
			retCode = 100;
		}
		return retCode;
	}

	/**
	 * createRepository - creates the repository directory if needed.
	 * @param path - repository path
	 * @return int - error code, if exists
	 */
	private int createRepository(String path) {
		
		if (ConfigUtil.isEmptyString(path)) {
		    return 100;
		}
		
		int retCode = 0;
		
		File fName = new File(path);
		// Filesystem problems exit with 31; argument problems exit with 100.
		boolean isExist = fName.exists();
		boolean isDir = fName.isDirectory();
		
		//The file or directory alreadyExists								
		if (isExist) {
			if (!isDir) {
				m_cliLogger.error("config_FilePathInsteadOfDirectory", new Object[]
				                       					  { path });
				retCode = ReturnCodes.UNABLE_TO_CREATE_REPOSITORY;
			}						
			else {
				// An existing directory is accepted only with -n, so that just the script update
				// runs.
				if (!m_validOptions.isFlagUsedInCommand(NO_CREATE_SHORT)) {
					m_cliLogger.error("config_RepositoryExists", new Object[]
				                       					  { path });							
					retCode = ReturnCodes.UNABLE_TO_CREATE_REPOSITORY;
				}
			}
		}
		//Create the directory, unless the user specified no-create option.
		else {
			if (!m_validOptions.isFlagUsedInCommand(NO_CREATE_SHORT)) {
				// mkdirs also creates missing parents. The template is copied only into a
				// directory created here.
				if (fName.mkdirs()) { //create the repository directory
					//If the directory was created, copy the default configuration into it
					// (passed with a trailing separator, so that a dot in its name does not make it a file)
					try {
						copyConfigFiles(DEFAULT_CONFIG_FILES_LOCATION, fName.getPath() + File.separator);
					} catch (ConfigException e) {
						m_cliLogger.error("config_CreateRepositoryFileFailed", new Object[]
                    					  { path, e.getMessage() }, e);
						retCode = ReturnCodes.UNABLE_TO_CREATE_REPOSITORY;
					}
				}
				else { //fail to create the repository directory
					m_cliLogger.error("config_RepositoryCreatedFail", new Object[]
			                    					  { path });
					retCode = ReturnCodes.UNABLE_TO_CREATE_REPOSITORY;
				}
			}
			else {
				//Print that the no-create option did nothing...
				m_cliLogger.info("config_RepositoryNoExist", new Object[]
			                       					  { path });
				// With -n and no directory, 31 stops the scripts from being pointed at a missing
				// repository.
				retCode = ReturnCodes.DIRECTORY_DOESNT_EXIST;
			}				
		}
		
		// Let's update the scripts files with new repostitory!
		if ((retCode == 0) && m_validOptions.isFlagUsedInCommand(UPDATE_SCRIPT_SHORT)) {			
			// Scripts are touched only if the repository step ended with 0.
			retCode = updateScriptWithAcfgPath(path);			
		}

		return retCode;
	}
	
	/**
	 * updateScriptWithAcfgPath - Go over the array of scripts and for each one of them -- 
	 * Open it, search the ACFG_PATH and replace it with new path.
	 * 
	 * @param path - the new path to insert
	 * @return retCode = int - exit code (Error Code if relevant).
	 */
	private int updateScriptWithAcfgPath(String path) {
		int retCode = 0;//flags if there was an error		 					

		FileInputStream fileIn = null;
		FileOutputStream fileOut = null;
		
		// This string is passed to replaceAll as a replacement, so any '$' or '\' in it is treated
		// as a group reference or escape.
		path = "ACFG_PATH=" + ConfigUtil.addBackSlashToPath(path);				

		List scriptsNames = m_validOptions.getPrm(UPDATE_SCRIPT_SHORT);
		if (ConfigUtil.isEmptyList(scriptsNames)) {
			m_cliLogger.error("config_EmptyScriptName");		
			retCode = 100;
		}
		else {
			Iterator iter = scriptsNames.iterator();
			String scriptName = "";
			while(iter.hasNext()) {
				scriptName = (String)iter.next();
				
				File scriptFile = new File(scriptName);
				try {
					// All four conditions must hold. The else branch reports whichever one failed.
					if (scriptFile.exists() && scriptFile.isFile() && scriptFile.canRead() && scriptFile.canWrite()) {												
						fileIn = new FileInputStream(scriptFile);
						StringBuffer out = new StringBuffer("");						
						BufferedReader br = new BufferedReader(new InputStreamReader(fileIn));
						String in = "";	
						if (br != null) {
							while ((in = br.readLine()) != null) {								
								// The pattern matches from "ACFG_PATH=" to end of line, so
								// anything after it on that line is replaced. For example, "export
								// ACFG_PATH=/old" becomes "export ACFG_PATH=" plus the new path.
								// Every line is rewritten with the platform line separator, whatever
								// the original line ending was.
								out.append(in.replaceAll(ACFG_PATH_REGEXP, path)).append(System.getProperty("line.separator"));						
							}
						} 							
						// An empty script is left untouched.
						if (out.length() > 0) {
							fileOut = new FileOutputStream(scriptFile);
							// The text is encoded with the platform default charset.
							fileOut.write(out.toString().getBytes());
						}
					}
					else {
						if (!scriptFile.exists()) {
							// A missing script or a directory stops processing of the remaining
							// scripts. Unreadable or unwritable files only set 31 and continue.
							m_cliLogger.error("config_GenFileDoesntExist", new Object[] {scriptName});
							
							//Return immediately, cause it's impossible to write a non existing file
							return ReturnCodes.FAIL_TO_UPDATE_SCRIPT;
						}
						else if (scriptFile.isFile()) {
							if (!scriptFile.canRead()) {
								m_cliLogger.error("config_FileIsNotReadable", new Object[] {scriptName});
								retCode = ReturnCodes.FAIL_TO_UPDATE_SCRIPT;
							}							
							
							if (!scriptFile.canWrite()) {
								m_cliLogger.error("config_GenFileIsNotWriteable", new Object[] {scriptName});
								retCode = ReturnCodes.FAIL_TO_UPDATE_SCRIPT;
							}
						}
						else {
							m_cliLogger.error("config_DirectoryInsteadOfFile", new Object[] {scriptName});
							
							//Return immediately, cause it's impossible to write to a directory
							return ReturnCodes.FAIL_TO_UPDATE_SCRIPT;
						}
					}
				}
				catch (IOException e) {
					//Print the error to the user and continue read errors
					m_cliLogger.error("config_CliFailedToUpdateScript", new Object[] {scriptName}, e);
					
					//Return with the right failure error code
					retCode = ReturnCodes.FAIL_TO_UPDATE_SCRIPT;
				}
				finally {
					if (fileIn != null) {
						try {
							fileIn.close();	
						} catch (IOException e) {
							m_cliLogger.warning("config_GenExceptionMessage", e);
						}											
					}
					
					if (fileOut != null) {
						try {
							fileOut.close();	
						} catch (IOException e) {
							m_cliLogger.warning("config_GenExceptionMessage", e);
						}	
					}
				}
			}
		}
		
		return retCode;		
	}	

	/**
	 * copyConfigFiles - copy the contents from the source config file (to which
	 * the root.conf is expected to point) to a contiguous file.
	 * @param fileSourceName - the name of the source file
	 * @param fileTargetName - the name of the destination file
	 * @throws ConfigException in case it fails to copy
	 */
	private void copyConfigFiles(String fileSourceName,
			String fileTargetName) throws ConfigException {
		// Missing segment files are ignored, so the template root loads even if segments it names
		// are absent.
		m_configMng.setIgnoreMissingSegmentFiles(true);
		m_configMng.setRootXmlLocation(fileSourceName);
		m_configMng.initialize();
		XMLToResource outputResource = new XMLFileToResourceImpl(fileTargetName); 
		((MutableConfigManager)m_configMng).saveAs(outputResource);
	}

}
